/*
 * Lets the user place a circular zone on a map: the camera centre sets the zone's centre, and a
 * single-pin range bar sets its radius from 100 to 2000 metres. The activity reads a Geofence from
 * a JSON intent extra and opens the camera on that zone's stored position, or on the device's last
 * known location. When the save menu item is pressed, it writes the chosen centre, the radius and
 * the search-bar text back into the Geofence. Map readiness (getMapAsync) and Play services
 * connection (onConnected) can arrive in either order, and the camera is first positioned only
 * once both have happened. A place picked in a search screen is resolved to a coordinate by a
 * background HTTP lookup, and the camera is then animated to it.
 */
package view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.rangebar.RangeBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import model.Geofence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for camera idle, range bar, clicks, location and client
 * callbacks, so all of them share the saved* fields below as the single record of the zone being
 * edited.
 */
public class GeofenceLocationSettings extends AppCompatActivity implements GoogleMap.OnCameraIdleListener, RangeBar.OnRangeBarChangeListener, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "geo-loc-setting";
    private static final String LOG_TAG = "GEO_LOCATION_SEARCH";
    private static final String GEOCODE_API_BASE_ADDRESS = "geocode";
    private static final String GEOCODE_API_BASE_PLACEID = "place/details";
    private static final String OUT_JSON = "/json";
    private static final int GET_LOCATION_NAME_REQUEST = 1;
    private static final int MIN_RADIUS = 100;
    private static final int MAX_RADIUS = 2000;
    private static final long INTERVAL = 60 * 1000; //60 seconds
    private static final long FASTEST_INTERVAL = 60 * 1000; //60 seconds
    /**
     * These are instance initialisers, so they run before onCreate; getZoomLevel only does
     * arithmetic. Worked: radius 100 gives about 17.54 and radius 2000 about 13.22.
     */
    private float MAX_ZOOM_IN_LEVEL = getZoomLevel(MIN_RADIUS);
    private float MAX_ZOOM_OUT_LEVEL = getZoomLevel(MAX_RADIUS);
    /**
     * This is the currently chosen centre; 0 in both latitude and longitude means no saved
     * position, which cameraAutoMoveToCurrentLocation treats as a start at the device location. It
     * is written by onMapReady from the stored zone and then by every onCameraIdle, and it is read
     * on save.
     */
    private double savedLatitude = 0;
    private double savedLongitude = 0;
    /**
     * A value of 0 means no zoom is saved, and RetrieveSearchLocationCoordinate then falls back to
     * MAX_ZOOM_IN_LEVEL.
     */
    private float savedZoomLevel = 0;
    private double savedRadius = 0;
    /**
     * Set when the search screen returns a place; onConnected then starts the coordinate lookup,
     * and onPostExecute clears it so a later reconnect does not repeat the lookup.
     */
    private boolean onActivityResultReturnCoordinate = false;
    /**
     * True only when the stored zone has a nonzero latitude, longitude and radius; it gates every
     * drawing of previousGeofenceCircle.
     */
    private boolean hasPreviousGeofenceCircle = false;
    private String searchLocationName = "";
    private String searchLocationID = "";
    /**
     * Holds the last coordinate found by either lookup. It is also returned unchanged when a
     * lookup fails, so callers check statusCode and not only the coordinate.
     */
    private LatLng searchLocationCoordinate = new LatLng(0, 0);
    /**
     * Holds the status field of the latest lookup reply. It is written on the background thread,
     * read in doInBackground and onPostExecute, and reset to empty after each search so that an
     * earlier OK is not reused.
     */
    private String statusCode = "";
    private Toolbar mToolbar;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private TextView mGeofenceRadius;
    private TextView mSearchBar;
    private TextView minZoomMeter;
    private TextView maxZoomMeter;
    private RangeBar mZoomingSeekBar;
    private ActionBar mActionBar;
    /**
     * newGeofenceCircle is the zone being edited; previousGeofenceCircle outlines the stored zone
     * and is null whenever that outline is not drawn.
     */
    private Circle newGeofenceCircle;
    private Circle previousGeofenceCircle;
    private ProgressDialog pProgressDialog;
    private ImageView mMapSwitcher;
    private ImageView mCurrentLocation;
    private LinearLayout mSearchBarBackground;
    /**
     * Either "create" or "edit", as compared in the menu callbacks.
     */
    private String geofenceMode;
    private Geofence geofenceData;
    private Boolean editGeofenceAreaDetails;
    /**
     * Rounds to at most four decimals; positions are compared as these strings, e.g. 1.23456 and
     * 1.23459 both give "1.2346" and count as equal.
     */
    DecimalFormat decimalFormater = new DecimalFormat("#.####");
    /**
     * Preferences file "geofenceEdit", where save sets the geofence_edit_changes flag.
     */
    private SharedPreferences geofenceEditChanges;
    private Gson mGson = new Gson();
    private Menu mMenu;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    /**
     * The last known device position from the fused provider, refreshed by both camera-move
     * methods; it is null when none is available, and onCameraIdle then compares against (0,0).
     */
    Location myLocation;
    LatLng mLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent extras are read first because onMapReady, the menu callbacks and save all use
        // geofenceMode, geofenceData and the edit flag.
        geofenceEditChanges = getSharedPreferences("geofenceEdit", 0);
        geofenceMode = getIntent().getStringExtra("geofenceManageMode");
        geofenceData = mGson.fromJson(getIntent().getStringExtra("geofenceData"), Geofence.class);
        editGeofenceAreaDetails = getIntent().getBooleanExtra("editGeofenceAreaDetails",false);

        // When Play services are missing, the error dialog is shown and the rest of setup is
        // skipped; finish() only schedules the close.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }
        else {

            // mLocationRequest has to exist before any startLocationUpdates call passes it to the
            // fused provider.
            createLocationRequest();

            // The client reports to this activity's onConnected and onConnectionFailed; connect()
            // itself is called in onStart.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            setContentView(R.layout.activity_geofence_location_settings);
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mGeofenceRadius = (TextView) findViewById(R.id.geofenceRadius);
            mZoomingSeekBar = (RangeBar) findViewById(R.id.zoomingSeekBar);
            mMapSwitcher = (ImageView) findViewById(R.id.mapTypeSwitcher);
            mCurrentLocation = (ImageView) findViewById(R.id.currentLocationButton);
            mSearchBarBackground = (LinearLayout) findViewById(R.id.searchBarWrapper);
            mSearchBar = (TextView) findViewById(R.id.searchGeofenceLocation);
            minZoomMeter = (TextView) findViewById(R.id.minZoomMeter);
            maxZoomMeter = (TextView) findViewById(R.id.maxZoomMeter);

            // These are the labels for the two ends of the range bar: 100 gives the metre label
            // with "100", and 2000 gives the kilometre label with "2".
            minZoomMeter.setText(getRadiusLabel(String.valueOf(MIN_RADIUS)));
            maxZoomMeter.setText(getRadiusLabel(String.valueOf(MAX_RADIUS)));

            // The map arrives asynchronously, so everything that needs mMap or the circles is set
            // up inside this callback.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {

                    mMap = map;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setIndoorEnabled(true);

                    // The editable circle starts at (0,0) with the minimum radius; onCameraIdle
                    // moves it to the camera centre and onRangeChangeListener resizes it.
                    newGeofenceCircle = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(0, 0))
                            .radius(MIN_RADIUS)
                            .fillColor(0x4050e2c1)
                            .strokeColor(0x5c0cae8a)
                            .strokeWidth(5));

                    // If any of the three stored values is zero, no outline of a previous zone is
                    // ever drawn.
                    if(geofenceData.getZoneLatitude() != 0 &&
                            geofenceData.getZoneLongitude() != 0 &&
                            geofenceData.getZoneRadius() != 0){
                       hasPreviousGeofenceCircle = true;
                    }
                    else{
                        hasPreviousGeofenceCircle = false;
                    }


                    // The listeners are registered only after newGeofenceCircle exists, because
                    // onRangeChangeListener resizes it.
                    mZoomingSeekBar.setOnRangeBarChangeListener(GeofenceLocationSettings.this);
                    mMapSwitcher.setOnClickListener(GeofenceLocationSettings.this);
                    mCurrentLocation.setOnClickListener(GeofenceLocationSettings.this);
                    mSearchBar.setOnClickListener(GeofenceLocationSettings.this);

                    savedLatitude = geofenceData.getZoneLatitude();
                    savedLongitude = geofenceData.getZoneLongitude();

                    // Derives the starting zoom from the stored radius, e.g. 500 m gives about
                    // 15.22. The int cast drops any fraction, so 150.7 is treated as 150.
                    if (geofenceData.getZoneRadius() != 0) {
                        savedZoomLevel = getZoomLevel((int) geofenceData.getZoneRadius());
                        savedRadius = geofenceData.getZoneRadius();
                        mZoomingSeekBar.setSeekPinByValue((float) geofenceData.getZoneRadius());
                    } else {
                        mZoomingSeekBar.setSeekPinByValue(MIN_RADIUS);
                    }


                    mToolbar = (Toolbar) findViewById(R.id.toolbar);
                    mToolbar.setTitle(getString(R.string.geofence_search_location));
                    setSupportActionBar(mToolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);


                    //custom action bar
                    mActionBar = getSupportActionBar();
                    mActionBar.setTitle(getResources().getString(R.string.title_location_alert_new_location));


                    // This dialog cannot be cancelled and stays up until onConnected dismisses it.
                    pProgressDialog = new ProgressDialog(GeofenceLocationSettings.this);
                    pProgressDialog.setMessage(getResources().getString(R.string.progress_loading_dialog_content));
                    pProgressDialog.setCancelable(false);
                    pProgressDialog.show();

                    // If the client connected before the map was ready, onConnected returned early
                    // because mMap was null, so it is replayed here.
                    if (mGoogleApiClient.isConnected()) {
                        onConnected(null);
                    }


                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.geofence_location_settings, menu);

        // The menu is kept because updateMenuTitles reads mMenu; it has to be assigned before that
        // call.
        mMenu = menu;

        // In edit flows the save item is retitled; create flows keep the title from the menu
        // resource.
        if (editGeofenceAreaDetails || geofenceMode.equals("edit")) {
            updateMenuTitles(getResources().getString(R.string.menu_done_item));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            case R.id.save_geofence_location:

                // commit() writes synchronously and returns whether the write succeeded; the
                // result is only logged.
                boolean geofence_edit_changes_com = geofenceEditChanges.edit()
                        .putBoolean("geofence_edit_changes", true)
                        .commit();

                if (geofence_edit_changes_com) {
                    Log.d(TAG, "edit changes is true");
                }

                // When the screen was opened only to edit the area, the updated zone goes back to
                // the caller as the activity result with the edit flag cleared; otherwise the flow
                // continues to GeofenceAlertSettings with the same extras.
                if(editGeofenceAreaDetails){
                    geofenceData.setZoneLatitude(savedLatitude);
                    geofenceData.setZoneLongitude(savedLongitude);
                    geofenceData.setZoneRadius(savedRadius);
                    geofenceData.setZoneAddress(mSearchBar.getText().toString());
                    Intent replyIntent = new Intent();
                    replyIntent.putExtra("geofenceManageMode", geofenceMode);
                    replyIntent.putExtra("geofenceData", mGson.toJson(geofenceData));
                    replyIntent.putExtra("editGeofenceAreaDetails", false);
                    setResult(RESULT_OK, replyIntent);
                    finish();
                }
                else{
                    // The centre and radius come from the last onCameraIdle and range bar events;
                    // the address is whatever text the search bar currently shows.
                    geofenceData.setZoneLatitude(savedLatitude);
                    geofenceData.setZoneLongitude(savedLongitude);
                    geofenceData.setZoneRadius(savedRadius);
                    geofenceData.setZoneAddress(mSearchBar.getText().toString());
                    Intent intent = new Intent(GeofenceLocationSettings.this, GeofenceAlertSettings.class);
                    intent.putExtra("geofenceManageMode", geofenceMode);
                    intent.putExtra("geofenceData", mGson.toJson(geofenceData));
                    intent.putExtra("editGeofenceAreaDetails",editGeofenceAreaDetails);
                    // Calling finish() before startActivity drops this screen from the back stack,
                    // and the new activity still starts because finish only marks this one to
                    // close.
                    finish();
                    startActivity(intent);
                }
                result = true;
                break;
            // Both known modes just close the screen; any other mode leaves it open but still
            // reports the item as handled.
            case android.R.id.home:

                if (geofenceMode.equals("create")) {
                    finish();
                } else if (geofenceMode.equals("edit")) {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    //Update menu item
    private void updateMenuTitles(String itemName) {
        MenuItem mMenuItem = mMenu.findItem(R.id.save_geofence_location);
        mMenuItem.setTitle(itemName);
    }

    /**
     * Connects each time the activity becomes visible, matching the disconnect in onStop.
     * connect() is asynchronous, so the isConnected check right after it usually fails and the
     * real setup happens in onConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart fired...............................");
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.d(TAG, "isConnected..............................." + mGoogleApiClient.isConnected());

            if (mGoogleApiClient.isConnected()){
                startLocationUpdates();
                Log.d(TAG, "Location update resumed .....................");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Updates are removed before disconnecting because removeLocationUpdates needs a connected
     * client. The next onStart reconnects, and onConnected then repositions the camera from the
     * saved values.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            Log.d(TAG, "onStop fired...............................");
            stopLocationUpdates();
            Log.d(TAG, "Location update paused .....................");
            mGoogleApiClient.disconnect();
            Log.d(TAG, "isConnected..............................." + mGoogleApiClient.isConnected());
        }
    }

    /**
     * Runs whenever the camera stops moving. The camera centre becomes the zone centre, and the
     * current-location button is shown only when that centre differs at four decimals from the
     * device's last location. The stored zone's outline is shown whenever the chosen centre or
     * radius differs from it.
     */
    @Override
    public void onCameraIdle() {
        if (mGoogleApiClient.isConnected()) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            newGeofenceCircle.setCenter(cameraPosition.target);

            savedLatitude = cameraPosition.target.latitude;
            savedLongitude = cameraPosition.target.longitude;
            savedZoomLevel = cameraPosition.zoom;

            if (myLocation != null) {
                // When the centre matches, the camera already shows the device location, so the
                // button is hidden.
                if (decimalFormater.format(cameraPosition.target.latitude).equals(decimalFormater.format(myLocation.getLatitude())) &&
                        decimalFormater.format(cameraPosition.target.longitude).equals(decimalFormater.format(myLocation.getLongitude()))) {

                    if (decimalFormater.format(cameraPosition.target.latitude).equals(decimalFormater.format(myLocation.getLatitude())) &&
                            decimalFormater.format(cameraPosition.target.longitude).equals(decimalFormater.format(myLocation.getLongitude()))) {


                        Log.d(TAG, "Not in current cameraPosition:" + decimalFormater.format(cameraPosition.target.latitude) + " myLocation:" + decimalFormater.format(myLocation.getLatitude()) + "cameraPosition:" + decimalFormater.format(cameraPosition.target.longitude) + " myLocation:" + decimalFormater.format(myLocation.getLongitude()));
                        mCurrentLocation.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // The centre has moved away from the device location, so the button is offered
                    // again.
                    Log.d(TAG, "Not in current cameraPosition:" + decimalFormater.format(cameraPosition.target.latitude) + " myLocation:" + decimalFormater.format(myLocation.getLatitude()) + "cameraPosition:" + decimalFormater.format(cameraPosition.target.longitude) + " myLocation:" + decimalFormater.format(myLocation.getLongitude()));
                    mCurrentLocation.setVisibility(View.VISIBLE);
                }
            } else {

                // With no known device location, the comparison is made against (0,0), so the
                // button is hidden only when the camera sits at (0,0), as after the fallback in
                // cameraAutoMoveToCurrentLocation.
                if (decimalFormater.format(cameraPosition.target.latitude).equals(decimalFormater.format(0D)) &&
                        decimalFormater.format(cameraPosition.target.longitude).equals(decimalFormater.format(0D))) {

                    if (decimalFormater.format(cameraPosition.target.latitude).equals(decimalFormater.format(0D)) &&
                            decimalFormater.format(cameraPosition.target.longitude).equals(decimalFormater.format(0D))) {


                        Log.d(TAG, "Not in current cameraPosition:" + decimalFormater.format(cameraPosition.target.latitude) + " myLocation:" + decimalFormater.format(0D) + " cameraPosition:" + decimalFormater.format(cameraPosition.target.longitude) + " myLocation:" + decimalFormater.format(0D));
                        Log.d(TAG, "No location service");
                        mCurrentLocation.setVisibility(View.INVISIBLE);

                    }

                } else {
                    Log.d(TAG, "Not in current cameraPosition:" + decimalFormater.format(cameraPosition.target.latitude) + " myLocation:" + decimalFormater.format(0D) + " cameraPosition:" + decimalFormater.format(cameraPosition.target.longitude) + " myLocation:" + decimalFormater.format(0D));
                    Log.d(TAG, "No location service");
                    mCurrentLocation.setVisibility(View.VISIBLE);
                }

            }



           /* perform control of previous geofence circle display and hide*/

            if (hasPreviousGeofenceCircle && previousGeofenceCircle == null) {
                     // The first mismatch with the stored zone draws its outline, grey on the
                     // normal map and white on satellite; the outline stays drawn until a later
                     // full match removes it.
                     if (!decimalFormater.format(cameraPosition.target.latitude).equals(decimalFormater.format(geofenceData.getZoneLatitude())) ||
                            !decimalFormater.format(cameraPosition.target.longitude).equals(decimalFormater.format(geofenceData.getZoneLongitude())) ||
                            geofenceData.getZoneRadius() != savedRadius) {

                       if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                           previousGeofenceCircle = mMap.addCircle(new CircleOptions()
                                   .center(new LatLng(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude()))
                                   .radius(geofenceData.getZoneRadius())
                                   .fillColor(0x40575757)
                                   .strokeColor(0xff575757)
                                   .strokeWidth(0));
                       }
                       else {
                                   previousGeofenceCircle = mMap.addCircle(new CircleOptions()
                                           .center(new LatLng(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude()))
                                           .radius(geofenceData.getZoneRadius())
                                           .fillColor(0x50ffffff)                                    //for satellite view map
                                           .strokeColor(0xFFFFFFFF)
                                           .strokeWidth(0));
                       }
                    }

                }
            else if (hasPreviousGeofenceCircle && previousGeofenceCircle != null) {
                    if (previousGeofenceCircle.isVisible()) {
                        // Once the centre and radius match the stored zone again, the outline is
                        // removed and the field nulled so that the branch above can redraw it on
                        // the next mismatch.
                        if (decimalFormater.format(cameraPosition.target.latitude).equals(decimalFormater.format(geofenceData.getZoneLatitude())) &&
                                decimalFormater.format(cameraPosition.target.longitude).equals(decimalFormater.format(geofenceData.getZoneLongitude())) &&
                              geofenceData.getZoneRadius() == savedRadius) {
                            previousGeofenceCircle.remove();
                            previousGeofenceCircle=null;
                        }
                    }
                }



        }
    }

    /**
     * Only the right pin value is used, as the radius in metres, and it has to be integer text
     * because Integer.valueOf parses it. Worked: "1500" sets the circle to 1500 m, the label to
     * the kilometre form with "1.500", and savedZoomLevel to about 13.64.
     */
    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
        newGeofenceCircle.setRadius(Double.valueOf(rightPinValue));
        mGeofenceRadius.setText(getDisplayRadius(rightPinValue));
        // The zoom is stored but the camera is not moved here; any later onCameraIdle overwrites
        // the value with the camera's own zoom.
        savedZoomLevel = getZoomLevel(Integer.valueOf(rightPinValue));
        savedRadius = Double.valueOf(rightPinValue);

              /* perform control of previous geofence circle display and hide*/

        if (hasPreviousGeofenceCircle && previousGeofenceCircle == null) {
            // Applies the same show/hide rule as onCameraIdle, but compares the saved centre with
            // the new radius, because the camera has not moved.
            if (!decimalFormater.format(savedLatitude).equals(decimalFormater.format(geofenceData.getZoneLatitude())) ||
                    !decimalFormater.format(savedLongitude).equals(decimalFormater.format(geofenceData.getZoneLongitude())) ||
                    geofenceData.getZoneRadius() != Double.valueOf(rightPinValue)) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    previousGeofenceCircle = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude()))
                            .radius(geofenceData.getZoneRadius())
                            .fillColor(0x40575757)
                            .strokeColor(0xff575757)
                            .strokeWidth(0));
                } else {
                    previousGeofenceCircle = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(geofenceData.getZoneLatitude(), geofenceData.getZoneLongitude()))
                            .radius(geofenceData.getZoneRadius())
                            .fillColor(0x50ffffff)                                    //for satellite view map
                            .strokeColor(0xFFFFFFFF)
                            .strokeWidth(0));
                }
            }

        } else if (hasPreviousGeofenceCircle && previousGeofenceCircle != null) {
                if (previousGeofenceCircle.isVisible()) {
                    if (decimalFormater.format(savedLatitude).equals(decimalFormater.format(geofenceData.getZoneLatitude())) &&
                            decimalFormater.format(savedLongitude).equals(decimalFormater.format(geofenceData.getZoneLongitude())) &&
                            geofenceData.getZoneRadius() == Double.valueOf(rightPinValue)) {
                            previousGeofenceCircle.remove();
                            previousGeofenceCircle=null;
                    }
                }
            }

    }

    /**
     * Formats a whole-metre radius. Under 1000, the text goes to the metre string; otherwise it is
     * split into kilometres and a three-digit remainder padded with zeros. Traced: "750" gives
     * metres "750", "1200" gives "1.200", "1050" gives "1.050", "1005" gives "1.005", and "2000"
     * gives "2".
     */
    private String getDisplayRadius(String radiusValue) {
        String rValue;
        int realNum;
        int deciNum;
        String returnedRadius;
        if (Integer.valueOf(radiusValue) >= 1000) {
            realNum = (Integer.valueOf(radiusValue) / 1000);
            deciNum = (Integer.valueOf(radiusValue) % 1000);

            // realNum is at least 1 here, so the else branch is reached only for exact multiples
            // of 1000.
            if ((realNum) > 0 && deciNum > 0) {                  //example: 1.200
                if (deciNum >= 100) {
                    rValue = realNum + "." + deciNum;
                    returnedRadius = getResources().getString(R.string.measureunit_kilometer, rValue);

                } else if (deciNum < 100 && deciNum >= 10) {   //example: 1.020
                    rValue = realNum + ".0" + deciNum;
                    returnedRadius = getResources().getString(R.string.measureunit_kilometer, rValue);
                } else {                                    //example: 1.002
                    rValue = realNum + ".00" + deciNum;
                    returnedRadius = getResources().getString(R.string.measureunit_kilometer, rValue);
                }
            } else {                                            //example: 1.000
                rValue = "" + realNum;
                returnedRadius = getResources().getString(R.string.measureunit_kilometer, rValue);
            }
        } else {
            returnedRadius = getResources().getString(R.string.measureunit_meter, radiusValue);
        }

        return returnedRadius;
    }

    /**
     * Uses the same splitting as getDisplayRadius, but with the label strings shown under the ends
     * of the range bar.
     */
    private String getRadiusLabel(String radiusValue) {
        String rValue;
        int realNum;
        int deciNum;
        String returnedRadius;
        if (Integer.valueOf(radiusValue) >= 1000) {
            realNum = (Integer.valueOf(radiusValue) / 1000);
            deciNum = (Integer.valueOf(radiusValue) % 1000);

            if ((realNum) > 0 && deciNum > 0) {                  //example: 1.200
                if (deciNum >= 100) {
                    rValue = realNum + "." + deciNum;
                    returnedRadius = getResources().getString(R.string.geofence_km_radius_label, rValue);

                } else if (deciNum < 100 && deciNum >= 10) {   //example: 1.020
                    rValue = realNum + ".0" + deciNum;
                    returnedRadius = getResources().getString(R.string.geofence_km_radius_label, rValue);
                } else {                                    //example: 1.002
                    rValue = realNum + ".00" + deciNum;
                    returnedRadius = getResources().getString(R.string.geofence_km_radius_label, rValue);
                }
            } else {                                            //example: 1.000
                rValue = "" + realNum;
                returnedRadius = getResources().getString(R.string.geofence_km_radius_label, rValue);
            }
        } else {
            returnedRadius = getResources().getString(R.string.geofence_m_radius_label, radiusValue);
        }

        return returnedRadius;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchGeofenceLocation:
                // The current search text is passed as LOCATION_NAME; the picked place comes back
                // in onActivityResult under GET_LOCATION_NAME_REQUEST.
                Intent i = new Intent(v.getContext(), SearchGeofenceCreateLocation.class);
                i.putExtra("LOCATION_NAME", mSearchBar.getText());
                startActivityForResult(i, GET_LOCATION_NAME_REQUEST);
                break;
            // The current-location move reads the last location through the client, so it does
            // nothing while the client is disconnected.
            case R.id.currentLocationButton:
                if (mGoogleApiClient.isConnected()) {
                    cameraMoveToCurrentLocation();
                }
                break;
            // Switching the map type also swaps the icons and the search-bar background, and it
            // refills a visible stored-zone outline with the same fill used when drawing it for
            // that map type.
            case R.id.mapTypeSwitcher:
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mMapSwitcher.setImageResource(R.mipmap.ic_layers);
                    mCurrentLocation.setImageResource(R.mipmap.ic_current_location_white);
                    mSearchBarBackground.setBackgroundResource(R.drawable.search_bar_background_satellite_map);
                    if(hasPreviousGeofenceCircle && previousGeofenceCircle!= null && previousGeofenceCircle.isVisible()) {
                    previousGeofenceCircle.setFillColor(0x50ffffff);
                    }
                } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMapSwitcher.setImageResource(R.mipmap.ic_ms_earth);
                    mCurrentLocation.setImageResource(R.mipmap.ic_current_location);
                    mSearchBarBackground.setBackgroundResource(R.drawable.search_bar_background_normal_map);
                    if(hasPreviousGeofenceCircle && previousGeofenceCircle!= null && previousGeofenceCircle.isVisible()) {
                        previousGeofenceCircle.setFillColor(0x40575757);
                    }
                }
                break;
        }

    }

    /**
     * Only stores the picked place and raises the flag; the lookup itself waits for onConnected,
     * which runs once the client is connected again. A result other than OK leaves everything
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GET_LOCATION_NAME_REQUEST) {
            if (resultCode == RESULT_OK) {
                searchLocationName = data.getStringExtra("LOCATION_NAME");
                searchLocationID = data.getStringExtra("LOCATION_ID");
                mSearchBar.setText(searchLocationName);
                onActivityResultReturnCoordinate = true;
            }
        }

    }

    /**
     * The fix passed in is not stored. Requesting and then removing updates leaves this listener
     * unregistered, so the first delivered fix ends location updates, and later code reads
     * positions through getLastLocation.
     */
    @Override
    public void onLocationChanged(Location currentLocation) {
        startLocationUpdates();
        stopLocationUpdates();
        Log.d(TAG, "Firing onLocationChanged..............................................");

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Does nothing until the client is connected and the map is ready; onMapReady calls it
        // again for the case where the connection came first.
        if (mGoogleApiClient.isConnected() && mMap != null) {
            // Updates are started only when the provider has no last location yet.
            if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) == null) {
                startLocationUpdates();
            }
            // The idle listener is attached only here, once both the client and mMap are
            // available, because onCameraIdle uses both.
            mMap.setOnCameraIdleListener(this);
            cameraAutoMoveToCurrentLocation();
            if (pProgressDialog != null && pProgressDialog.isShowing()) {
                pProgressDialog.dismiss();
                pProgressDialog = null;
            }

            // A place picked in the search screen is resolved on a background thread: by its place
            // ID first, then by its name.
            if (onActivityResultReturnCoordinate) {
                Log.e(LOG_TAG, "Start retrieve coordinate");
                new RetrieveSearchLocationCoordinate().execute(searchLocationID, searchLocationName);
            }

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failure is only logged, with no retry or message to the user here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: " + connectionResult.toString());
    }

    /**
     * Halves a length derived from the zoom level, rounding first and then dividing as a long.
     * Traced: zoom 17 gives 11866.08 / 2^16 × 1609.34 ≈ 291.4, which rounds to 291 and halves to
     * 145.
     */
    private String getRadiusDistance(float zoomLevel) {
        double diameterMeter = 11866.08 / Math.pow(2.0, zoomLevel - 1.00000f) * 1609.34;
        return Long.toString(Math.round(diameterMeter) / 2);

    }

    /**
     * Computes 1 + log2(1.9096557187E07 / (2 × radius)) using base-10 logs, so each doubling of
     * the radius lowers the zoom by exactly 1. Traced: 100 gives 1 + log2(95482.8) ≈ 17.54, 500
     * gives ≈ 15.22, and 2000 gives ≈ 13.22. A radius of 0 yields positive infinity.
     */
    private float getZoomLevel(int progress) {
        // Zoom level at which a circle of the given radius in meters fits the view
        Double zoomLevelValue = Math.log10(1.9096557187E07 / (Double.valueOf(progress) * 2.00)) / Math.log10(2.0) + 1.00000f;
        return zoomLevelValue.floatValue();
    }

    /**
     * Asks for high-accuracy fixes with both the normal and the fastest interval at 60 seconds.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns true only on SUCCESS; otherwise it shows the Play services error dialog with request
     * code 0, and onCreate then finishes.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }

    }

    /**
     * Both this and stopLocationUpdates are no-ops while the client is disconnected.
     */
    protected void startLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            Log.d(TAG, "Location update started ...............................");
        }
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d(TAG, "Location update stopped ...............................");
        }
    }

    /**
     * Positions the camera without animation when the connection is established, either on first
     * open or after each reconnect.
     */
    protected void cameraAutoMoveToCurrentLocation() {
        Log.d(TAG, "cameraAutoMoveToCurrentLocation, savedLat:" + savedLatitude + " savedLng:" + savedLongitude + " savedZoom:" + savedZoomLevel);
        if (mGoogleApiClient.isConnected()) {
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // A saved position of (0,0) means there is none, so the camera goes to the device
            // location, or to (0,0) with a toast when no location is known.
            if (savedLatitude == 0 && savedLongitude == 0) {
                if (myLocation != null) {
                    mLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                } else {
                    mLatLng = new LatLng(0, 0);
                    Toast.makeText(this, getResources().getString(R.string.geofence_setradiuscoordinatewithoutlocationservice_toast), Toast.LENGTH_SHORT).show();
                }

                    // Opens at the 100 m zoom (about 17.54) and sets the pin to 100. The button is
                    // hidden because the camera already sits at the device location or at the
                    // fallback.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, MAX_ZOOM_IN_LEVEL));
                    mZoomingSeekBar.setSeekPinByValue(MIN_RADIUS);
                    mCurrentLocation.setVisibility(View.INVISIBLE);

            }
            else {
                // Returns to the saved centre and zoom, which come either from the stored zone or
                // from the last camera idle before onStop; the range bar keeps its current pin.
                mLatLng = new LatLng(savedLatitude, savedLongitude);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, savedZoomLevel));
            }

        }

    }

    protected void cameraMoveToCurrentLocation() {
        Log.d(TAG, "cameraMoveToCurrentLocation");
        if (mGoogleApiClient.isConnected()) {
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (myLocation != null) {
                mLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                mLatLng = new LatLng(0, 0);
                Toast.makeText(this, getResources().getString(R.string.geofence_setradiuscoordinatewithoutlocationservice_toast), Toast.LENGTH_SHORT).show();
            }
            // newLatLng keeps the current zoom, so only the centre changes; onCameraIdle then
            // records the new centre.
            mMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));

            mCurrentLocation.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Fetches place details for an ID from the Maps web service and returns
     * result.geometry.location. The base URL comes from the "config" preferences under
     * model.Const.MAPS_API_URL, with a built-in default, and the key comes from a string resource.
     */
    public LatLng getSearchLocationCoordinateByPlaceID(String placeID) {
        HttpURLConnection conn = null;
        StringBuilder jsonResult = new StringBuilder();

        Log.d(TAG, "Place ID: " + placeID);

        try {
            String placeIdParam = "?placeid=" + placeID;
            String keyParam = "&key=" + this.getResources().getString(R.string.place_api_key);
            URL url = new URL(getSharedPreferences("config", 0).getString(model.Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + GEOCODE_API_BASE_PLACEID + OUT_JSON + placeIdParam + keyParam);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the body in 1024-char chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buff)) != -1) {
                jsonResult.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "Error processing Places API URL", e);
            // On a URL or connection failure, the previous coordinate is returned and statusCode
            // is left as it was.
            return searchLocationCoordinate;
        } catch (IOException e) {
            Log.d(TAG, "Error connecting to Places API", e);
            return searchLocationCoordinate;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj;
            try {
                // The text is turned back into ISO-8859-1 bytes and decoded as UTF-8; if either
                // charset name is rejected, the text is parsed as it was read.
                jsonObj = new JSONObject(new String(jsonResult.toString().getBytes("ISO-8859-1"), "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                jsonObj = new JSONObject(jsonResult.toString());
            }
            // A missing status key throws JSONException, which is only logged, so the previous
            // coordinate and status remain.
            statusCode = jsonObj.getString("status");
            // Only an OK status updates searchLocationCoordinate; any other status is logged and
            // the old value is returned.
            if (statusCode.equalsIgnoreCase("OK")) {
                JSONObject location = jsonObj
                        .getJSONObject("result")
                        .getJSONObject("geometry")
                        .getJSONObject("location");

                //Extract the Place coordinates from the results
                Double lat = location.getDouble("lat");
                Double lng = location.getDouble("lng");
                searchLocationCoordinate = new LatLng(lat, lng);
                Log.d(TAG, "getSearchLocationCoordinateByPlaceID: success");

            } else {
                Log.d(TAG, "Status code=" + statusCode);
            }


        } catch (JSONException e) {
            Log.d(TAG, "Cannot process JSON results ", e);
        }

        return searchLocationCoordinate;
    }

    /**
     * Geocodes free text: the name is URL-encoded as UTF-8 and sent as the address parameter, with
     * the same read, re-decode and failure handling as the place-ID lookup.
     */
    public LatLng getSearchLocationCoordinateByPlaceAddress(String placeDescription) {
        HttpURLConnection conn = null;
        StringBuilder jsonResult = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(getSharedPreferences("config", 0).getString(model.Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + GEOCODE_API_BASE_ADDRESS + OUT_JSON);
            sb.append("?address=" + URLEncoder.encode(placeDescription, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResult.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return searchLocationCoordinate;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return searchLocationCoordinate;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {

            // Create a JSON object hierarchy from the results
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(new String(jsonResult.toString().getBytes("ISO-8859-1"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                jsonObj = new JSONObject(jsonResult.toString());
            }

            statusCode = jsonObj.getString("status");

            if (statusCode.equalsIgnoreCase("OK")) {
                JSONArray results = jsonObj.getJSONArray("results");
                // Only the first entry of results is used; an OK reply with an empty array throws
                // JSONException, which is logged below.
                JSONObject result = results.getJSONObject(0);
                JSONObject location = result
                        .getJSONObject("geometry")
                        .getJSONObject("location");

                //Extract the Place coordinates from the results
                Double lat = location.getDouble("lat");
                Double lng = location.getDouble("lng");
                searchLocationCoordinate = new LatLng(lat, lng);
                Log.d(TAG, "getSearchLocationCoordinateByPlaceAddress: success");

            } else {
                Log.d("STATUS_CODE", statusCode);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results ", e);
        }

        return searchLocationCoordinate;
    }

    /**
     * Shows a blocking dialog, resolves the coordinate off the UI thread, then animates the camera
     * there. The parameters are the place ID and the place name, in that order.
     */
    class RetrieveSearchLocationCoordinate extends AsyncTask<String, Void, LatLng> {

        /**
         * The dialog is created in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog dialog;
        private Exception exception;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(GeofenceLocationSettings.this);
            dialog.setMessage(getResources().getString(R.string.progress_loading_dialog_content));
            dialog.setCancelable(false);
            dialog.setIndeterminate(false);
            dialog.show();
        }

        protected LatLng doInBackground(String... urls) {
            LatLng coordinate = new LatLng(0, 0);
            Log.d(TAG, "perform getSearchLocationCoordinateByPlaceID");
            coordinate = getSearchLocationCoordinateByPlaceID(urls[0]);

            // Falls back to geocoding the name whenever the ID lookup did not end with OK,
            // including when it failed before setting any status.
            if (!statusCode.equalsIgnoreCase("OK")) {
                coordinate = getSearchLocationCoordinateByPlaceAddress(urls[1]);
                Log.d(TAG, "RetrieveSearchLocationCoordinate: success");
            }
            return coordinate;
        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected void onPostExecute(LatLng coordinate) {

            this.dialog.dismiss();

            // Moves only when a coordinate other than (0,0) came back together with an OK status;
            // otherwise a toast is shown. The zoom is savedZoomLevel, or the 100 m zoom when none
            // is saved.
            if ((!coordinate.equals(new LatLng(0, 0))) && statusCode.equalsIgnoreCase("OK")) {
                if (savedZoomLevel == 0) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, MAX_ZOOM_IN_LEVEL));
                }
                else{
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, savedZoomLevel));
                }
            } else {
                Toast.makeText(GeofenceLocationSettings.this, getResources().getString(R.string.geofence_searchlocationrequestlimitfull_toast),
                        Toast.LENGTH_SHORT).show();
            }
            // Reset on both paths so that the next search starts without an old status and a
            // reconnect does not run this lookup again.
            statusCode = "";
            onActivityResultReturnCoordinate = false;
        }
    }


}
