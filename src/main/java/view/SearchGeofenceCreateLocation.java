/*
 * Search screen for the place of a new location alert. GeofenceLocationSettings starts it for a
 * result with the current search bar text under "LOCATION_NAME". Each change of the query asks
 * the place autocomplete service for suggestions and lists them through PlacesAutoCompleteAdapter.
 * Picking one returns its description under "LOCATION_NAME" and its place id under "LOCATION_ID"
 * as a RESULT_OK result; the caller resolves the place id to a coordinate itself. The up arrow
 * closes without a result.
 */
package view;

import adapter.PlacesAutoCompleteAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradaren.funa.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import model.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGeofenceCreateLocation extends AppCompatActivity {

    private static final String TAG = "search-geo-location";
    private static final String PLACES_AUTOCOMPLETE = "place/autocomplete/json";

    private Toolbar mToolbar;
    private EditText mSearchEditor;
    private ListView mResultListView;

    /**
     * Parallel lists indexed by row: the secondary line and the main text feed the adapter, the
     * descriptions and place ids are what a pick returns.
     */
    private ArrayList<String> mResultList = new ArrayList<>();
    private ArrayList<String> mResultTitleList = new ArrayList<>();
    private ArrayList<String> mDescriptionList = new ArrayList<>();
    private ArrayList<String> mPlaceIdList = new ArrayList<>();

    private PlacesAutoCompleteAdapter mAdapter;
    private SearchLocationTask mSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is a toolbar, a search field and the result list, one under the other.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TypedValue actionBarSize = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true);
        mToolbar = new Toolbar(this);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        mToolbar.setTitleTextColor(0xFFFFFFFF);
        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics())));

        mSearchEditor = new EditText(this);
        mSearchEditor.setHint(getString(R.string.geofence_search_location));
        mSearchEditor.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchEditor.setSingleLine(true);
        root.addView(mSearchEditor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mResultListView = new ListView(this);
        root.addView(mResultListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        mToolbar.setTitle(getString(R.string.geofence_search_location));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAdapter = new PlacesAutoCompleteAdapter(this, mResultList, mResultTitleList);
        mResultListView.setAdapter(mAdapter);

        mSearchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchLocation(s.toString().trim());
            }
        });

        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent replyIntent = new Intent();
                replyIntent.putExtra("LOCATION_NAME", mDescriptionList.get(position));
                replyIntent.putExtra("LOCATION_ID", mPlaceIdList.get(position));
                setResult(RESULT_OK, replyIntent);
                finish();
            }
        });

        // GeofenceLocationSettings passes the search bar's text as a CharSequence.
        CharSequence locationName = getIntent().getCharSequenceExtra("LOCATION_NAME");
        if (locationName != null) {
            mSearchEditor.setText(locationName);
            mSearchEditor.setSelection(mSearchEditor.getText().length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Only the latest query counts: a search still running is cancelled, and an empty query just
     * clears the list.
     */
    private void searchLocation(String pQuery) {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        if (pQuery.length() == 0) {
            showPredictions(new JSONArray());
        } else {
            mSearchTask = new SearchLocationTask(pQuery);
            mSearchTask.execute();
        }
    }

    private void showPredictions(JSONArray pPredictions) {
        mResultList.clear();
        mResultTitleList.clear();
        mDescriptionList.clear();
        mPlaceIdList.clear();
        for (int i = 0; i < pPredictions.length(); i++) {
            JSONObject prediction = pPredictions.optJSONObject(i);
            if (prediction == null) {
                continue;
            }
            String description = prediction.optString("description", "");
            JSONObject formatting = prediction.optJSONObject("structured_formatting");
            String mainText = description;
            String secondaryText = "";
            if (formatting != null) {
                mainText = formatting.optString("main_text", description);
                secondaryText = formatting.optString("secondary_text", "");
            }
            mResultTitleList.add(mainText);
            mResultList.add(secondaryText);
            mDescriptionList.add(description);
            mPlaceIdList.add(prediction.optString("place_id", ""));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the place autocomplete service for the query and hands its predictions to the list.
     * A failed request or a status other than OK leaves an empty list.
     */
    class SearchLocationTask extends AsyncTask<Void, Void, JSONArray> {

        private String mQuery;

        SearchLocationTask(String pQuery) {
            mQuery = pQuery;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            HttpURLConnection conn = null;
            StringBuilder jsonResult = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(getSharedPreferences("config", 0)
                        .getString(Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + PLACES_AUTOCOMPLETE);
                sb.append("?input=" + URLEncoder.encode(mQuery, "utf8"));
                sb.append("&key=" + getResources().getString(R.string.place_api_key));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResult.append(buff, 0, read);
                }
            } catch (IOException e) {
                Log.d(TAG, "Error connecting to Places API", e);
                return new JSONArray();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonResult.toString());
                String status = jsonObj.getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    return jsonObj.getJSONArray("predictions");
                }
                Log.d(TAG, "Status code=" + status);
            } catch (JSONException e) {
                Log.d(TAG, "Cannot process JSON results", e);
            }
            return new JSONArray();
        }

        @Override
        protected void onPostExecute(JSONArray pPredictions) {
            if (!isCancelled()) {
                showPredictions(pPredictions);
            }
        }
    }
}
