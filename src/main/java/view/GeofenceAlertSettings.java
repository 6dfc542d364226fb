/*
 * Shows and edits the settings of one geofence before it is created or updated: the zone name, a
 * map preview that ignores taps and is centred on the zone, its resolved address and its member
 * list. The geofence arrives as a JSON string in the launching intent, together with a mode
 * string, "create" or "edit", which decides whether saving runs PutCreatedGeofence or
 * PostUpdatedGeofence. Typing in the name field sets a dirty flag in the "geofenceEdit"
 * preferences, and leaving through Up or Back with that flag set asks whether to save first. The
 * map edit icon opens GeofenceLocationSettings for a result that replaces the geofence and
 * refreshes the address and camera. When the geofence has no address, GetLocationName looks one up
 * in the background, first with the platform Geocoder and then with the public Google geocoding
 * web service.
 */
package view;

import adapter.GeofenceMemberAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.FunaDB;
import model.Geofence;
import model.GeofenceMember;
import model.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CreatedGeofenceManager;
import util.NetworkUtil;
import util.PostUpdatedGeofence;
import util.PutCreatedGeofence;

public class GeofenceAlertSettings extends AppCompatActivity{
    private static final String TAG = "geo-alert-settings";

    //instance variables
    private Toolbar mToolbar;
    private EditText zoneNameEditor;
    private TextView locationName;
    private MapView mapView;
    private ImageView mapViewEdit;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Geofence geofenceData;
    private String geofenceMode;
    private Boolean editGeofenceAreaDetails;
    private Gson mGson = new Gson();
    /**
     * Taken by reference from the geofence parsed in onCreate and handed straight to the adapter,
     * which renders this same list object.
     */
    private ArrayList<GeofenceMember> geofenceMemberList;                 //data source
    /**
     * Preferences file holding the geofence_edit_changes dirty flag. It outlives this activity
     * instance and is reset only by the clear() calls after a save attempt that passes validation,
     * or after a discard.
     */
    private SharedPreferences geofenceEditChanges;
    /**
     * Request code that ties the GeofenceLocationSettings launch to its result in
     * onActivityResult.
     */
    private static final int UPDATE_GEOFENCE_DATA_REQUEST = 1;
    /**
     * Progress dialog handed to the create and update tasks. It is kept as a field so that
     * onDestroy can dismiss it if it is still showing.
     */
    private ProgressDialog pDialog;
    /**
     * Users parsed from the "client" preference. createGeofence takes the uid of the first entry
     * as the zone creator.
     */
    private ArrayList<User> creator;
    private SharedPreferences user_prefs;
    private FunaDB db;
    /**
     * The dialog currently shown by GetLocationName, kept so that onDestroy can dismiss it.
     */
    private ProgressDialog locationDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_new_settings);

        geofenceEditChanges = getSharedPreferences("geofenceEdit", Context.MODE_PRIVATE);

        // The mode is compared against "create" and "edit" on save and on exit. Any other value
        // makes those actions do nothing.
        geofenceMode = getIntent().getStringExtra("geofenceManageMode");
        // The geofence travels as a Gson JSON string, and the map edit flow sends it back in the
        // same form.
        geofenceData = mGson.fromJson(getIntent().getStringExtra("geofenceData"),Geofence.class);
        editGeofenceAreaDetails = getIntent().getBooleanExtra("editGeofenceAreaDetails", false);
        geofenceMemberList = geofenceData.getZoneMembers();

        zoneNameEditor = (EditText) findViewById(R.id.zoneName);
        locationName = (TextView) findViewById(R.id.locationName);
        mapView = (MapView) findViewById(R.id.mapview);
        mapViewEdit = (ImageView) findViewById(R.id.mapViewEdit);
        //get data for geofence object
        zoneNameEditor.setText(geofenceData.getZoneName());

        // An empty stored address means it was never resolved. The lookup runs only with network
        // access; otherwise a toast is shown and the label keeps its layout text.
        if(geofenceData.getZoneAddress().equals("")){
            if(NetworkUtil.hasInternet(GeofenceAlertSettings.this)) {
                //try open google maps api to get the zone address name
                new GetLocationName(this)
                        .execute(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude());
            } else {
                Toast.makeText(this, getResources().getString(R.string.geofence_getlocationwithoutinternet_toast), Toast.LENGTH_SHORT).show();
            }
        } else {
            locationName.setText(geofenceData.getZoneAddress());
        }

        // MapView gets the activity's creation state forwarded before the map is requested.
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(new OnMapReadyCallback() {
            // Points the preview camera at the zone centre. The empty click listener makes taps do
            // nothing, so the area can change only through mapViewEdit.
            @Override
            public void onMapReady(GoogleMap googleMap) {
                //disable the map toolbar
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                //disable map click
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    // Do nothing
                    }
                });
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude()), 15));
            }
        });

        mapViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current geofence and mode to the location screen with
                // editGeofenceAreaDetails set to true. Its answer comes back under
                // UPDATE_GEOFENCE_DATA_REQUEST.
                Intent i = new Intent(getApplicationContext(), GeofenceLocationSettings.class);
                i.putExtra("geofenceManageMode", geofenceMode);
                i.putExtra("geofenceData", mGson.toJson(geofenceData));
                i.putExtra("editGeofenceAreaDetails", true);
                startActivityForResult(i, UPDATE_GEOFENCE_DATA_REQUEST);
            }
        });

        // Attached only after the name was filled in from geofenceData, so that the first setText
        // does not raise the dirty flag. From here on, every edit does.
        zoneNameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each keystroke sets the flag in both callbacks. commit() writes synchronously, and
            // the log line appears only when the write succeeded.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //keep track of the changes, so that alert user changes are not saved
                if(geofenceEditChanges.edit().putBoolean("geofence_edit_changes", true).commit())
                    Log.d(TAG, "edit changes is true");
            }

            @Override
            public void afterTextChanged(Editable s) {
                //keep track of the changes, so that alert user changes are not saved
                if(geofenceEditChanges.edit().putBoolean("geofence_edit_changes", true).commit())
                    Log.d(TAG, "edit changes is true");
            }
        });

        //Set up the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.title_loc_alert_settings));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // setHasFixedSize(true) tells the RecyclerView that its own size does not depend on the
        // adapter contents, so it can skip a relayout when items change.
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        Log.d(TAG, "members number: " + geofenceMemberList.size());
        mAdapter = new GeofenceMemberAdapter(this, geofenceMemberList);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * A progress dialog still showing when the activity is destroyed would leak its window, so it
     * is dismissed before super. The dialog of GetLocationName is reached through locationDialog.
     */
    @Override
    protected void onDestroy() {
        //clean up
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        if (locationDialog != null && locationDialog.isShowing())
            locationDialog.dismiss();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the location screen is applied. A cancel, or any other
        // request code, leaves the current geofence untouched.
        if (requestCode == UPDATE_GEOFENCE_DATA_REQUEST) {
            if (resultCode == RESULT_OK) {
                //get data for geofence object
                geofenceMode = data.getStringExtra("geofenceManageMode");
                geofenceData = mGson.fromJson(data.getStringExtra("geofenceData"),Geofence.class);
                editGeofenceAreaDetails = data.getBooleanExtra("editGeofenceAreaDetails", false);
                // Same address resolution as in onCreate, so a returned geofence without an
                // address is looked up again.
                if(geofenceData.getZoneAddress().equals("")){
                    if(NetworkUtil.hasInternet(GeofenceAlertSettings.this)) {
                        //try open google maps api to get the zone address name
                        new GetLocationName(this)
                                .execute(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude());
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.geofence_getlocationwithoutinternet_toast), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    locationName.setText(geofenceData.getZoneAddress());
                }
                // Only the camera moves; the toolbar and click settings made in onCreate stay on
                // the same map.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude()), 15));
                    }
                });

            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.geofence_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Always returns true after handling, so the item is treated as consumed even for ids not
     * listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Respond to the action bar's Up/Home and save buttons
        switch (item.getItemId()) {
            // Up behaves exactly like onBackPressed. With unsaved name edits, a non-cancelable
            // dialog forces a choice between saving and discarding; without them it simply
            // finishes.
            case android.R.id.home:
                if (geofenceMode.equals("create")) {
                    if (geofenceEditChanges.getBoolean("geofence_edit_changes", false)) {
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.geofence_exitwithoutcreate_dialog_title))
                                .content(getResources().getString(R.string.geofence_exitwithoutcreate_dialog_content))
                                .cancelable(false)
                                .positiveText(getResources().getString(R.string.yes_dialog_action))
                                .negativeText(getResources().getString(R.string.no_dialog_action))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // Creating may fail validation. In that case a toast
                                        // appears, the flag stays set and the activity stays open.
                                        createGeofence();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        //exit without creating
                                        geofenceEditChanges.edit().clear().commit();
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        finish();
                    }
                } else if (geofenceMode.equals("edit")) {
                    if (geofenceEditChanges.getBoolean("geofence_edit_changes", false)) {
                        new MaterialDialog.Builder(this)
                                .title(getResources().getString(R.string.geofence_exitwithoutupdate_dialog_title))
                                .content(getResources().getString(R.string.geofence_exitwithoutupdate_dialog_content))
                                .cancelable(false)
                                .positiveText(getResources().getString(R.string.yes_dialog_action))
                                .negativeText(getResources().getString(R.string.no_dialog_action))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        updateGeofence();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        //exit without updating
                                        geofenceEditChanges.edit().clear().commit();
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        finish();
                    }
                }
                break;
            // Save does not look at the dirty flag; it validates and submits whatever is on
            // screen.
            case R.id.action_save:
                if (geofenceMode.equals("edit")) {
                    updateGeofence();
                }
                else if (geofenceMode.equals("create")) {
                    Log.d(TAG, "enter create");
                    createGeofence();
                }
                break;
        }
        return true;
    }

    /**
     * Mirrors the Up handling in onOptionsItemSelected. For a mode other than "create" or "edit",
     * Back does nothing at all, because super is never called.
     */
    @Override
    public void onBackPressed() {
        if (geofenceMode.equals("create")) {
            if (geofenceEditChanges.getBoolean("geofence_edit_changes", false)) {
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.geofence_exitwithoutcreate_dialog_title))
                        .content(getResources().getString(R.string.geofence_exitwithoutcreate_dialog_content))
                        .cancelable(false)
                        .positiveText(getResources().getString(R.string.yes_dialog_action))
                        .negativeText(getResources().getString(R.string.no_dialog_action))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                createGeofence();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                //exit without creating
                                geofenceEditChanges.edit().clear().commit();
                                finish();
                            }
                        })
                        .show();
            } else {
                finish();
            }
        } else if (geofenceMode.equals("edit")) {
            if (geofenceEditChanges.getBoolean("geofence_edit_changes", false)) {
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.geofence_exitwithoutupdate_dialog_title))
                        .content(getResources().getString(R.string.geofence_exitwithoutupdate_dialog_content))
                        .cancelable(false)
                        .positiveText(getResources().getString(R.string.yes_dialog_action))
                        .negativeText(getResources().getString(R.string.no_dialog_action))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                updateGeofence();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                //exit without updating
                                geofenceEditChanges.edit().clear().commit();
                                finish();
                            }
                        })
                        .show();
            } else {
                finish();
            }
        }
    }

    /**
     * Validates and submits an edit. The editor text is written into geofenceData before
     * validation, so even a rejected attempt leaves the new name on the object. For example, an
     * empty name shows the missing-name toast, a name with zero members shows the members toast,
     * and otherwise PostUpdatedGeofence runs with the shared pDialog.
     */
    private void updateGeofence() {

        CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(this);
        pDialog = new ProgressDialog(this);
        if(NetworkUtil.hasInternet(GeofenceAlertSettings.this)) {
            geofenceData.setZoneName(zoneNameEditor.getText().toString());

            if(zoneNameEditor.getText().toString().equals("")){
                Toast.makeText(this, getResources().getString(R.string.geofence_updatewithoutlocationname_toast), Toast.LENGTH_SHORT).show();
            } else if(geofenceData.getZoneMembers().size() == 0) {
                Toast.makeText(this, getResources().getString(R.string.geofence_updatewithoutvalidmembers_toast), Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "start updating");
                // execute() returns at once, so the preferences are cleared before the task's
                // outcome is known.
                new PostUpdatedGeofence(this, this, geofenceData, mCreatedGeofenceManager, pDialog).execute();
                //clear shared pref for the changes
                geofenceEditChanges.edit().clear().commit();
            }

        } else {
            Toast.makeText(GeofenceAlertSettings.this, getResources().getString(R.string.geofence_updatewithoutinternet_toast), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same flow as updateGeofence, plus stamping the creator id taken from the user list stored in
     * the "Users" preferences.
     */
    private void createGeofence() {

        CreatedGeofenceManager mCreatedGeofenceManager = new CreatedGeofenceManager(this);
        pDialog = new ProgressDialog(this);
        if(NetworkUtil.hasInternet(GeofenceAlertSettings.this)) {
            user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
            String json = user_prefs.getString("client", "");
            // creator is reassigned only when the stored JSON is non-empty; otherwise the field
            // keeps its previous value.
            if (!json.equals(""))
                creator = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {}.getType());

            // The creator id is set before the name and member checks, so it is on geofenceData
            // whether or not the submission goes ahead.
            geofenceData.setZoneCreatorId(creator.get(0).getUid());
            geofenceData.setZoneName(zoneNameEditor.getText().toString());
            if(zoneNameEditor.getText().toString().equals("")){
                Toast.makeText(this, getResources().getString(R.string.geofence_createwithoutlocationname_toast), Toast.LENGTH_SHORT).show();
            } else if(geofenceData.getZoneMembers().size() == 0) {
                Toast.makeText(this, getResources().getString(R.string.geofence_createwithoutvalidmembers_toast), Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "start creating");
                // The creation task starts asynchronously, so the dirty flag is cleared before the
                // server replies.
                new PutCreatedGeofence(this, this, geofenceData, mCreatedGeofenceManager, pDialog).execute();
                geofenceEditChanges.edit().clear().commit();
            }

        } else {
            Toast.makeText(GeofenceAlertSettings.this, getResources().getString(R.string.geofence_createwithoutinternet_toast), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reverse-geocodes the latitude and longitude passed to execute(lat, lng) into a one-line
     * address, then shows it and stores it on the current geofence. As a non-static inner class,
     * its field initialisers call the activity's findViewById and resources, so it must be
     * constructed after setContentView.
     */
    private class GetLocationName extends AsyncTask<Double, Void, Void> {
        /**
         * Shadows the activity's pDialog; this one belongs to the lookup only.
         */
        private ProgressDialog pDialog;
        private Context mContext;
        private TextView locName = (TextView) findViewById(R.id.locationName);
        /**
         * Starts as the default placeholder, which is what gets shown and stored if both lookups
         * fail.
         */
        private String locationName = getResources().getString(R.string.default_location_address);
        private List<Address> addresses = null;

        public GetLocationName(Context pContext) {
            mContext = pContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(getResources().getString(R.string.progress_loading_dialog_content));
            // Non-cancelable, so the user waits until the lookup finishes.
            pDialog.setCancelable(false);
            pDialog.show();
            locationDialog = pDialog;
        }

        /**
         * Runs off the main thread, with urls[0] as the latitude and urls[1] as the longitude.
         * Every Geocoder failure, including no results or a result that leaves only the
         * placeholder, is turned into an exception, so that one catch block handles the web
         * fallback.
         */
        @Override
        protected Void doInBackground(Double... urls) {
            try{
                // use geocoder to get an address...
                Geocoder gCoder = new Geocoder(GeofenceAlertSettings.this, Locale.getDefault());
                // Asks for at most one match.
                addresses = gCoder.getFromLocation(urls[0], urls[1], 1);
                // A null or empty result is forced into the fallback path below.
                if (null != addresses && addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    //join the address lines into a single line
                    for(int i = 0; i <= addr.getMaxAddressLineIndex(); i++){
                        if(i == 0)
                            locationName = addr.getAddressLine(i) + " ";
                        else
                            locationName += addr.getAddressLine(i) + " ";
                    }
                    Log.d(TAG, "Geocoder: " + locationName);

                    // Treats an unchanged placeholder as a failure, so the web service gets a try.
                    if(locationName.equals(getResources().getString(R.string.default_location_address))){
                        throw new Exception();
                    }
                } else {
                    throw new NullPointerException(); // caught below and handled.
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception in Geocoder - "+e.getMessage());

                // fall back to the geocoding web service
                String address = String.format(Locale.ENGLISH, getSharedPreferences("config", 0).getString(model.Const.MAPS_API_URL, "http://maps.googleapis.com/maps/api/") + "geocode/json?latlng=%1$f,%2$f&sensor=false", urls[0], urls[1]);
                // The query string built just above uses Locale.ENGLISH, which keeps a dot as the
                // decimal separator, and %f prints six decimals, so 48.2 becomes 48.200000.
                HttpGet httpGet = new HttpGet(address);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    int b;
                    // read() returns one byte at a time and -1 at the end, and each byte is stored
                    // as a char from 0 to 255.
                    while ((b = stream.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                    // Encoding those chars back as ISO-8859-1 restores the original bytes exactly,
                    // and decoding them as UTF-8 rebuilds multi-byte characters such as accented
                    // letters.
                    JSONObject jsonObject = new JSONObject(new String(stringBuilder.toString().getBytes("ISO-8859-1"), "UTF-8"));
                    // Only an OK status is used, taking the first result's formatted_address; any
                    // other status keeps the placeholder. An empty results array throws
                    // JSONException, which is logged like the network errors.
                    if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                        JSONArray results = jsonObject.getJSONArray("results");
                        JSONObject result = results.getJSONObject(0);
                        locationName = result.getString("formatted_address");
                        Log.d(TAG, locationName);
                    }
                } catch (ClientProtocolException e1) {
                    Log.d(TAG, e1.toString());
                } catch (IOException e1) {
                    Log.d(TAG, e1.toString());
                } catch (JSONException e1) {
                    Log.d(TAG, e1.toString());
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        /**
         * Back on the main thread, the label and geofenceData both get whatever locationName
         * holds, placeholder included. A failed lookup therefore still stores a non-empty address,
         * and later empty-address checks on this object no longer start a lookup. geofenceData is
         * read at completion, so a lookup started from onActivityResult writes into the replaced
         * object.
         */
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();
            locName.setText(locationName);
            geofenceData.setZoneAddress(locationName);
        }

    }

}
