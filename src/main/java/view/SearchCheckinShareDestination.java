/*
 * Lets the user search for the destination of a location share. The text passed in under
 * "destination_address" is the starting query. Each change of the query asks the place
 * autocomplete service for suggestions and lists them. Picking one returns its description under
 * "destination_address" and its place id under "place_id" as a RESULT_OK result. The up arrow
 * closes without a result. SearchGeofenceCreateLocation is the same screen under other names.
 */
package view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradaren.funa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import adapter.PlacesAutoCompleteAdapter;
import model.Const;

public class SearchCheckinShareDestination extends AppCompatActivity {
    private static final String TAG = "search-share-destination";
    /**
     * Path under the maps API base URL. doInBackground appends it to the base read from
     * preferences, so the base must end with a slash.
     */
    private static final String PLACES_AUTOCOMPLETE = "place/autocomplete/json";

    /** The title, and the extras the query comes in and the pick goes back under. */
    protected int mTitle = R.string.title_search_checkin_share_destination;
    /**
     * These are fields rather than constants so that a subclass constructor can change them. The
     * constructor runs before onCreate reads mTitle and mNameExtra, and the click listener reads
     * the extra names only when a pick is made.
     */
    protected String mNameExtra = "destination_address";
    protected String mIdExtra = "place_id";

    private Toolbar mToolbar;
    private EditText search_destination_editor;
    private ProgressBar search_destination_progress;
    private ListView search_destination_results;

    /**
     * Parallel lists of the suggestions shown: secondary text and main text feed the adapter,
     * descriptions and place ids are what a pick returns.
     */
    private ArrayList<String> mResultList = new ArrayList<String>();
    private ArrayList<String> mResultTitleList = new ArrayList<String>();
    private ArrayList<String> mDescriptionList = new ArrayList<String>();
    private ArrayList<String> mPlaceIdList = new ArrayList<String>();

    /**
     * Built in onCreate over mResultList and mResultTitleList. showSuggestions refills those same
     * lists in place and then calls notifyDataSetChanged.
     */
    private PlacesAutoCompleteAdapter mAdapter;
    /**
     * The search in flight, or null. searchDestination cancels it before starting another, and
     * onDestroy cancels it when the screen goes.
     */
    private SearchDestinationTask mSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_checkin_share_destination);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(mTitle));
        setSupportActionBar(mToolbar);
        // Shows the up arrow. Its android.R.id.home tap is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        search_destination_editor = (EditText) findViewById(R.id.search_destination_editor);
        search_destination_progress = (ProgressBar) findViewById(R.id.search_destination_progress);
        search_destination_results = (ListView) findViewById(R.id.search_destination_results);
        mAdapter = new PlacesAutoCompleteAdapter(this, mResultList, mResultTitleList);
        search_destination_results.setAdapter(mAdapter);

        search_destination_editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the search with the trimmed text. Typing only spaces
                // therefore counts as an empty query and clears the list.
                searchDestination(s.toString().trim());
            }
        });

        search_destination_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                // position indexes the four lists together. showSuggestions appends to each list
                // once per prediction, so the description and place id at position belong to the
                // row that was tapped.
                returnIntent.putExtra(mNameExtra, mDescriptionList.get(position));
                returnIntent.putExtra(mIdExtra, mPlaceIdList.get(position));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // The caller passes its search bar's text, which is empty before the first pick.
        CharSequence destination = getIntent().getCharSequenceExtra(mNameExtra);
        // setText fires the TextWatcher registered above, so the search for the passed text starts
        // at once; that only works because the watcher is added first. The selection then puts the
        // cursor after the last character.
        if (destination != null) {
            search_destination_editor.setText(destination);
            search_destination_editor.setSelection(search_destination_editor.getText().length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not call onPostExecute, so no results are written into the
        // views of a finished activity.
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
    private void searchDestination(String pQuery) {
        // Dropping the older task keeps a slow earlier reply from overwriting the list for the
        // newer query, because a cancelled AsyncTask skips onPostExecute.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        if (pQuery.length() == 0) {
            showSuggestions(new ArrayList<JSONObject>());
            // The cancelled task will not reach onPostExecute to hide the spinner, so it is hidden
            // here.
            search_destination_progress.setVisibility(View.GONE);
        } else {
            // A new task is made each time, because an AsyncTask instance can be executed only
            // once. Its onPreExecute shows the spinner.
            mSearchTask = new SearchDestinationTask(pQuery);
            mSearchTask.execute();
        }
    }

    private void showSuggestions(ArrayList<JSONObject> pPredictions) {
        mResultList.clear();
        mResultTitleList.clear();
        mDescriptionList.clear();
        mPlaceIdList.clear();
        for (JSONObject prediction : pPredictions) {
            // structured_formatting may be absent. In that case the description serves as the
            // title and the secondary line is empty.
            JSONObject formatting = prediction.optJSONObject("structured_formatting");
            String description = prediction.optString("description", "");
            mDescriptionList.add(description);
            // Missing fields become empty strings, so every list gains exactly one entry per
            // prediction and the four lists stay aligned.
            mPlaceIdList.add(prediction.optString("place_id", ""));
            if (formatting != null) {
                // If main_text is missing, the title falls back to the whole description.
                mResultTitleList.add(formatting.optString("main_text", description));
                mResultList.add(formatting.optString("secondary_text", ""));
            } else {
                mResultTitleList.add(description);
                mResultList.add("");
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the place autocomplete service for the query. Any network, URL or JSON failure, or a
     * status other than OK, gives an empty list.
     */
    private class SearchDestinationTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
        private String mQuery;

        SearchDestinationTask(String pQuery) {
            mQuery = pQuery;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner appears before the
            // network call begins.
            search_destination_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(Void... params) {
            ArrayList<JSONObject> predictions = new ArrayList<JSONObject>();
            HttpURLConnection conn = null;
            StringBuilder jsonResult = new StringBuilder();
            try {
                // The base URL comes from the config preferences under Const.MAPS_API_URL, with
                // the public maps API as the default. The autocomplete path is appended to it.
                StringBuilder sb = new StringBuilder(getSharedPreferences("config", 0).getString(Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + PLACES_AUTOCOMPLETE);
                // URLEncoder form-encodes the query as UTF-8, so "Jalan Ampang" is sent as
                // input=Jalan+Ampang.
                sb.append("?input=" + URLEncoder.encode(mQuery, "utf8"));
                sb.append("&key=" + getResources().getString(R.string.place_api_key));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

                int read;
                char[] buff = new char[1024];
                // Reads up to 1024 chars at a time until read returns -1 at the end of the stream.
                // Only the count actually read is appended each time.
                while ((read = in.read(buff)) != -1) {
                    jsonResult.append(buff, 0, read);
                }
            } catch (IOException e) {
                Log.d(TAG, "Error connecting to the place autocomplete service", e);
                // The finally block still disconnects before this empty list is returned.
                // onPostExecute then clears the suggestions.
                return predictions;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonResult.toString());
                String statusCode = jsonObj.getString("status");
                // The status is matched without regard to case. Any other status is logged and the
                // list stays empty.
                if (statusCode.equalsIgnoreCase("OK")) {
                    JSONArray predictionArray = jsonObj.getJSONArray("predictions");
                    for (int i = 0; i < predictionArray.length(); i++) {
                        predictions.add(predictionArray.getJSONObject(i));
                    }
                } else {
                    Log.d(TAG, "Status code=" + statusCode);
                }
            } catch (JSONException e) {
                Log.d(TAG, "Cannot process JSON results", e);
            }
            return predictions;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> pPredictions) {
            // Runs on the UI thread. Hiding the spinner first covers an empty or failed result
            // too.
            search_destination_progress.setVisibility(View.GONE);
            showSuggestions(pPredictions);
        }
    }
}
