/*
 * Runs the launch screen: it picks the next screen, resolves and stores a two-letter country code
 * under "address", seeds and syncs the shared config, then routes onward. onCreate records any
 * deep link, chooses registration or home and starts a progress dialog, then builds a Google API
 * client that onResume connects. onConnected drives the flow: it finds the country from the last
 * fused location (through GetCountry) or from the SIM, or rechecks connectivity through
 * startSplashScreen. Every successful path ends in initializeAndSyncCentralConfig followed by
 * proceedApp, which handles a resumed profile setup, a forced upgrade, a deep link or a plain
 * start. The preference files "Users", "token", "config" and "revisedLoginTempValues" hold all the
 * state that is carried between these steps and across launches.
 */
package view;

import android.app.Activity;
import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import bolts.AppLinks;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.bradaren.funa.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppInfo;
import util.NetworkUtil;
import util.PromptUserDialog;
import util.ReadConfig;

/**
 * SplashScreen - resolves the user's country code (stored under "address"), syncs the central config
 * and routes to the next screen, handling deep links when the user is already logged in.
 */

public class SplashScreen extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "splash-screen";

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private boolean hasConfig = false;
    private boolean isOutdated = false;
    private SharedPreferences config_prefs;
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences revised_prefs;
    private boolean isValidAcc = true;
    /**
     * Next screen chosen in onCreate: registration when no client is stored, otherwise the home
     * screen with CLEAR_TOP. proceedApp starts it, and launchDeepLinkAction uses it as the bottom
     * of the built back stack and may add extras to it first.
     */
    private Intent intent;
    /**
     * Represents a geographical location.
     */
    protected Location mLastLocation;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * True only when a stored client was found in onCreate, and only then are deep links handled;
     * a deep link that reaches the registration path is ignored and the plain intent is started.
     */
    private boolean isHomeScreen = false;

    private String mDeeplinkAction;
    /**
     * Deep-link target: the App Links target URL when there is one, otherwise the raw intent data;
     * null means a normal launch.
     */
    private Uri mDeeplinkUri;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_splash_screen);
        FacebookSdk.sdkInitialize(getApplicationContext());

        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);
        token_prefs = getSharedPreferences("token", MODE_PRIVATE);
        config_prefs = getSharedPreferences("config", MODE_PRIVATE);
        revised_prefs = getSharedPreferences("revisedLoginTempValues", MODE_PRIVATE);

        // The action is kept separately because launchDeepLinkAction only accepts a link whose
        // action is exactly "android.intent.action.VIEW".
        Intent deeplinkIntent = getIntent();
        mDeeplinkAction = deeplinkIntent.getAction();
        mDeeplinkUri = AppLinks.getTargetUrlFromInboundIntent(this, deeplinkIntent);
        if (mDeeplinkUri == null) {
            mDeeplinkUri = deeplinkIntent.getData();
        }
        Log.d(TAG, "Action: " + mDeeplinkAction);
        Log.d(TAG, "Uri: " + mDeeplinkUri);
        if (mDeeplinkUri == null) {
            Log.d(TAG, "null Uri is detected.");
        }

        // An empty "client" value in the Users prefs is read as not logged in, so only this check
        // decides between registration and home; the dialog text differs to match.
        if (user_prefs.getString("client", "").equals("")) {
            intent = new Intent(SplashScreen.this, RegisterScreens.class);
            PromptUserDialog.startProgressDialog(SplashScreen.this, this.getResources().getString(R.string.progress_loading_dialog_content));
        } else {
            intent = new Intent(SplashScreen.this, HomeScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            isHomeScreen = true;
            PromptUserDialog.startProgressDialog(SplashScreen.this, this.getResources().getString(R.string.progress_loggingin_dialog_content));
        }

        // The client is only built here; connecting happens in onResume, and the location work
        // starts when onConnected fires.
        buildGoogleApiClient();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Reset on every start, so the GPS prompt flag is true again whenever this screen becomes
        // visible.
        config_prefs.edit().putBoolean("prompt_gps", true).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AppEventsLogger.activateApp(this.getApplication());
        // Connecting on every resume means that returning from the settings screens opened by the
        // alert dialogs can lead to onConnected again and so to a retry of the country lookup.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked first so that a client that never connected, for example after
        // onConnectionFailed, is not disconnected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Makes sure the config prefs hold usable values, then starts a refresh from the server
     * through ReadConfig. Callers run proceedApp right after this returns, so proceedApp reads
     * whatever values are stored at that moment, not necessarily the refreshed ones.
     */
    private void initializeAndSyncCentralConfig() {
        // "url_prefix" acts as the marker for a seeded config: defaults are written only when it
        // is absent, so on later launches the stored values, including any synced ones, are left
        // as they are. Because url_prefix is seeded here, proceedApp's empty-prefix branch can
        // only run if a stored value is an empty string.
        if (!config_prefs.contains("url_prefix")) {
            SharedPreferences.Editor edit = config_prefs.edit();
            edit.putString("latest_app_version", "1.9.0");
            edit.putString("latest_api_version", "2.0.0");
            edit.putString("latest_api_app_version", "1.2.0");

            edit.putString("latest_api_url", "https://api.service.example/api/");
            edit.putString("older_api_url", "http://api.service.example/api/");

            edit.putString("img_prefix_url", "https://s3.amazonaws.com/static.service.example/user/profile/pic/");

            edit.putString("force_upgrade_app_version", "1.0.5");

            edit.putString("auto_check_in_interval", "90");
            edit.putString("stop_point_period", "600");
            edit.putString("auto_refresh_interval", "10");
            edit.putString("max_notification_count", "50");
            edit.putString("check_offline_interval", "86400");
            edit.putString("max_offline_prompt", "7");
            edit.putString("show_offline_marker", "3600");
            edit.putString("show_locating_user_icon_interval", "90");
            edit.putString("show_locating_member_icon_interval", "90");
            edit.putString("sos_period", "600");

            edit.putString("geofences_number", "10");
            edit.putString("geofences_check_duration", "3600");
            edit.putString("geofences_launch_check_duration", "60");
            edit.putString("geofences_enter_delay_duration", "120");

            edit.putString("prompt_gps_duration", "43200");

            edit.putString("check_email_verification_duration", "10");
            edit.putString("timeout_connection", "20");

            edit.putString("triggered_geofence_valid_elapsed_time", "1800");
            edit.putString("checking_geofence_valid_loc_accuracy", "500");
            edit.putString("remind_locate_member_interval", "86400");

            // Comma-separated list of two-letter country codes, held as one string like every
            // other value here.
            edit.putString("remove_ads_available_country", "IN,NG,ID,PH");

            edit.putString("url_prefix", "https://api.service.example/api/");

            // commit() writes synchronously, so the defaults are in place before ReadConfig starts
            // and before proceedApp reads force_upgrade_app_version and url_prefix.
            if (edit.commit()) {
                Log.d(TAG, "config empty, preset default config values before read central config from server.");
            }
        }
        new ReadConfig(getApplicationContext()).execute();
    }

    /**
     * Rechecks connectivity and the stored country. Only the branch where a country is already
     * stored goes on to sync config and proceed. With no country stored it either records location
     * reporting as on, when a network or GPS provider is enabled, or shows the GPS dialog whose
     * "later" button carries on with the SIM country.
     */
    public void startSplashScreen() {

        LocationManager locationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Without internet the dialog lets the user open the wireless settings or carry on
        // offline.
        if (NetworkUtil.hasInternet(SplashScreen.this)) {
            if (token_prefs.getString("address", "").equals("")) {
                if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    user_prefs.edit().putBoolean("location_reporting", true).commit();
                } else {
                    showGPSDisabledAlertToUser();
                }
                Log.d(TAG, "no country");
            } else {
                Log.d(TAG, "has country " + token_prefs.getString("address", ""));
                initializeAndSyncCentralConfig();
                proceedApp();
            }
        } else {
            showInternetDisabledAlertToUser();
        }
    }

    /**
     * Routes away from the splash screen, and expects the config to be seeded first. A saved
     * profile-setup step takes priority over everything else; otherwise the version check runs,
     * then the url_prefix check, and then the deep-link or plain start.
     */
    public void proceedApp() {

        Log.d(TAG, "" + revised_prefs.getBoolean("revised_login_mode", false));
        Log.d(TAG, revised_prefs.getString("revised_login_from", ""));

        // When revised login mode is set, the stored "revised_login_from" name selects which setup
        // screen to resume. An unknown or empty name matches no case, so the dialog is stopped and
        // the splash screen stays open without starting anything.
        if (revised_prefs.getBoolean("revised_login_mode", false)) {
            PromptUserDialog.stopProgressDialog();
            Intent revisedIntent = null;
            String from = revised_prefs.getString("revised_login_from", "");
            switch (from) {
                case "SetupProfileRecovery":
                    revisedIntent = new Intent(SplashScreen.this, SetupProfileRecovery.class);
                    break;
                case "SetupProfile":
                    revisedIntent = new Intent(SplashScreen.this, SetupProfile.class);
                    break;
                case "SetupProfileConfirmation":
                    revisedIntent = new Intent(SplashScreen.this, SetupProfileConfirmation.class);
                    break;
                case "SetupRecoverEmail":
                    revisedIntent = new Intent(SplashScreen.this, SetupRecoverEmail.class);
                    break;
                case "SetupEmailVerification":
                    revisedIntent = new Intent(SplashScreen.this, SetupEmailVerification.class);
                    break;
                default:
                    break;
            }
            if (revisedIntent != null) {
                startActivity(revisedIntent);
                finish();
            }
        } else {
            // A negative result from AppInfo.versionCompare of the installed version against
            // force_upgrade_app_version marks the app outdated. The default "1.0.5" is the same
            // value the seeding step writes, so the check still works when the key is missing.
            if (AppInfo.versionCompare(AppInfo.getVersion(getApplicationContext()), config_prefs.getString("force_upgrade_app_version", "1.0.5")) < 0) {
                isOutdated = true;
            }

            if (!isOutdated) {
                if (!config_prefs.getString("url_prefix", "").equals("")) {
                    // With a stored login and no deep link, home starts and the progress dialog is
                    // kept but relabelled for map loading instead of being stopped; in the other
                    // two cases it is stopped here.
                    if (isHomeScreen && mDeeplinkUri == null) {
                        startActivity(intent);
                        PromptUserDialog.changeProgressDialogMessage(SplashScreen.this, this.getResources().getString(R.string.progress_loadingmap_dialog_content));
                    } else if (isHomeScreen && mDeeplinkUri != null) {
                        launchDeepLinkAction(mDeeplinkUri.toString(), mDeeplinkAction);
                        PromptUserDialog.stopProgressDialog();
                    } else {
                        startActivity(intent);
                        PromptUserDialog.stopProgressDialog();
                    }
                    Log.d(TAG, "dismiss or update loading dialog here.");
                    // The splash screen finishes on every non-outdated path, so Back from the next
                    // screen does not return here.
                    finish();
                } else {
                    Toast.makeText(SplashScreen.this, getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
                    PromptUserDialog.stopProgressDialog();
                    finish();
                }
            } else {
                Log.d(TAG, "outdated, force upgrade");
                PromptUserDialog.stopProgressDialog();
                // The progress dialog is stopped before the upgrade dialog is shown; that dialog
                // cannot be cancelled and has a positive button only.
                showOutdatedAlertToUser();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        // Resolvable errors get the Google Play services dialog with request code 1; cancelling it
        // finishes the activity. Any other error shows a toast and finishes at once, so the launch
        // flow never continues after a failed connection.
        if (googleApiAvailability.isUserResolvableError(result.getErrorCode())) {
            Dialog googleApiErrorDialog = googleApiAvailability
                    .getErrorDialog(SplashScreen.this, result.getErrorCode(), 1, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            //finish everything if cancelled. (which means currently unable to provide functions.)
                            SplashScreen.this.finish();
                        }
                    });

            googleApiErrorDialog.show();
        } else {
            Toast.makeText(SplashScreen.this, getResources().getString(R.string.service_unavailable_toast), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // The country lookup runs only when "address" is still empty and the client really is
        // connected. Otherwise the client is disconnected, since it has no further use once a
        // country is stored, and control falls through to startSplashScreen.
        if (token_prefs.getString("address", "").equals("") && mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                // Returns at once; GetCountry.onPostExecute later stores the country and calls
                // initializeAndSyncCentralConfig and proceedApp on the main thread.
                new GetCountry(mLastLocation).execute();
                return;
            } else {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // With no last known location, the SIM country is the fallback. It is upper-cased,
                // so "in" is stored as "IN", matching the form of remove_ads_available_country. A
                // null code leaves "address" empty, and the flow proceeds either way.
                String countryCode = tm.getSimCountryIso();

                if (countryCode != null) {
                    token_prefs.edit().putString("address", countryCode.toUpperCase()).commit();
                }
                initializeAndSyncCentralConfig();
                proceedApp();
                return;
            }
        } else {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        // This runs after the location lookup and when a country was already stored (the SIM
        // branch has proceeded already). It rechecks connectivity and, when a country is stored,
        // syncs config and proceeds.
        startSplashScreen();

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call reconnect() to
        // attempt to re-establish the connection.
        Log.i(TAG, "Connection suspended");
        if (mGoogleApiClient != null) {
            // Reconnecting leads back to onConnected, which checks "address" again before
            // repeating any lookup.
            mGoogleApiClient.reconnect();
        }
    }

    /**
     * Turns a Location into a country code off the main thread. It tries the platform Geocoder
     * first and then the web geocoding JSON endpoint whose base URL is stored in the config prefs,
     * then stores the result in onPostExecute. countryCode stays null when both sources fail.
     */
    public class GetCountry extends AsyncTask<Void, Void, Void> {
        protected static final String TAG = "get-country";

        private String countryCode = null;
        private List<Address> addresses = null;
        private Location mLocation;

        public GetCountry(Location location) {
            this.mLocation = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Log.d(TAG, "3 here");

            try {
                Geocoder gCoder = new Geocoder(SplashScreen.this, Locale.getDefault());
                // Asks for a single result; only the first address is used.
                addresses = gCoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    Address addr = addresses.get(0);
                    countryCode = addr.getCountryCode();
                    Log.d(TAG, "Obtained Country Code from Geocoder:" + countryCode);

                    // The thrown NullPointerExceptions are deliberate: a null code or an empty
                    // result list jumps to the catch block, so all three failure kinds (empty
                    // results, no country code, Geocoder exceptions) share one fallback path.
                    if (countryCode == null) {
                        throw new NullPointerException();
                    }

                } else {
                    throw new NullPointerException();
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception in Geocoder - " + e.getMessage());
                // Geocoder failed, fall back to the geocoding web service
                String address = String.format(Locale.ENGLISH, config_prefs.getString(model.Const.MAPS_API_URL, "http://maps.googleapis.com/maps/api/") + "geocode/json?latlng=%1$f,%2$f&sensor=false", mLocation.getLatitude(), mLocation.getLongitude());
                HttpGet httpGet = new HttpGet(address);
                HttpClient client = new DefaultHttpClient();
                HttpResponse response;
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    response = client.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    int b;
                    // Each byte is read on its own and cast to a char, so each char holds one raw
                    // byte value from 0 to 255.
                    while ((b = stream.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                    stream.close();

                    JSONObject jsonObject;
                    // Encoding those chars as ISO-8859-1 turns each one back into its exact
                    // original byte, so the body can then be decoded correctly as UTF-8; decoding
                    // the chars directly would mangle multi-byte characters.
                    jsonObject = new JSONObject(new String(stringBuilder.toString().getBytes("ISO-8859-1"), "UTF-8"));

                    Log.d(TAG, "2 here");

                    // Only a status of "OK" is trusted; with any other status countryCode keeps
                    // whatever it held before, which is null or the Geocoder's value.
                    if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                        JSONArray results = jsonObject.getJSONArray("results");
                        JSONObject result = results.getJSONObject(0);
                        JSONArray add_components = result.getJSONArray("address_components");
                        for (int i = 0; i < add_components.length(); i++) {
                            JSONObject add = add_components.getJSONObject(i);
                            JSONArray types = add.getJSONArray("types");
                            // Only the first type of each component is checked. The loop does not
                            // break, so if several components qualify, the last one's short_name
                            // wins.
                            if (types.getString(0).equals("country")) {
                                countryCode = add.getString("short_name");
                                Log.d(TAG, "Splash Screen Country Code:" + countryCode);
                            }
                        }
                    }
                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null or empty code writes nothing and leaves "address" as it was, but config sync
            // and routing go ahead anyway, so a failed lookup does not stall the launch. Codes
            // from this task are stored as returned, without upper-casing.
            if (countryCode != null && countryCode.length() > 0) {
                if (token_prefs.edit().putString("address", countryCode).commit()) {
                    Log.d(TAG, "Stored Country Code for Login Page preset.");
                }
            }

            initializeAndSyncCentralConfig();
            proceedApp();
        }
    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap, so one of the two buttons must be
     * chosen. "OK" only opens the wireless settings and leaves the flow waiting; "later" seeds the
     * config and proceeds without a connection.
     */
    private void showInternetDisabledAlertToUser() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.no_internet_dialog_title))
                .content(getResources().getString(R.string.no_internet_dialog_content))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(getResources().getString(R.string.ok_dialog_action))
                .negativeText(getResources().getString(R.string.later_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        final Intent enableInternetIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(enableInternetIntent);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        initializeAndSyncCentralConfig();
                        proceedApp();
                    }
                })
                .show();
    }

    /**
     * Shown when no country is stored and neither the network nor the GPS provider is enabled.
     * "OK" opens the location settings and does not proceed, while "later" repeats the SIM
     * fallback used in onConnected and then continues the flow.
     */
    private void showGPSDisabledAlertToUser() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.no_gps_dialog_title))
                .content(getResources().getString(R.string.no_gps_dialog_content))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(getResources().getString(R.string.ok_dialog_action))
                .negativeText(getResources().getString(R.string.later_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        final Intent enableGPSIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(enableGPSIntent);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        String countryCode = tm.getSimCountryIso();

                        if (countryCode != null) {
                            token_prefs.edit().putString("address", countryCode.toUpperCase()).commit();
                        }
                        initializeAndSyncCentralConfig();
                        proceedApp();
                    }
                })
                .show();
    }

    private void showOutdatedAlertToUser() {
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.outdated_dialog_title))
                .content(getResources().getString(R.string.outdated_dialog_content))
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .positiveText(getResources().getString(R.string.ok_dialog_action))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        finish();
                    }
                })
                .show();
    }

    /**
     * Maps each known deep link to a back stack whose base is the home intent. The URI must match
     * one of the fixed strings exactly, with no query or trailing slash, and the action must be
     * VIEW. Anything else just starts home.
     */
    private void launchDeepLinkAction(String pDeepLink, String pDeeplinkAction) {

        if (pDeepLink.equals("funa://SelfLocationDetails/ShareOnWeb") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            Intent selfShareWebCheckin = new Intent(SplashScreen.this, LocationDetails.class);
            // uid "0" goes to the details screen along with the share flag, so it opens straight
            // into the web share option.
            selfShareWebCheckin.putExtra("uid", "0");
            selfShareWebCheckin.putExtra("openShareCheckinOption", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // addParentStack first adds the parent activities declared in the manifest for the
            // target, then the home intent and the target are pushed, so Back from the target
            // returns to home.
            stackBuilder.addParentStack(LocationDetails.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.addNextIntent(selfShareWebCheckin);
            stackBuilder.startActivities();
        } else if (pDeepLink.equals("funa://SelfLocationDetails") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            Intent selfLocationDetails = new Intent(SplashScreen.this, LocationDetails.class);
            selfLocationDetails.putExtra("uid", "0");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(LocationDetails.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.addNextIntent(selfLocationDetails);
            stackBuilder.startActivities();

        } else if (pDeepLink.equals("funa://CheckIn") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            // This link and AddMember open no extra screen; they only add a flag to the home
            // intent so that home itself opens the matching feature.
            intent.putExtra("openManualCheckin", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(HomeScreen.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.startActivities();

        } else if (pDeepLink.equals("funa://SelfLocationHistory") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            Intent muteLocationSharingIntent = new Intent(SplashScreen.this, LocationHistory.class);
            // The LocationHistory intent carries members "0" as its only extra.
            muteLocationSharingIntent.putExtra("members", "0");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(LocationHistory.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.addNextIntent(muteLocationSharingIntent);
            stackBuilder.startActivities();

        } else if (pDeepLink.equals("funa://AddMember") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            intent.putExtra("openAddMember", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(HomeScreen.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.startActivities();
        } else if (pDeepLink.equals("funa://SOSAlert") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            Intent sosIntent = new Intent(SplashScreen.this, SOSPage.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(SOSPage.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.addNextIntent(sosIntent);
            stackBuilder.startActivities();
        } else if (pDeepLink.equals("funa://LocationAlert") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            Intent locationAlertIntent = new Intent(SplashScreen.this, GeofenceMenu.class);
            // The drawer flag is set on the home intent, not on the GeofenceMenu intent, so home
            // opens with its drawer shown underneath the geofence screen.
            intent.putExtra("openDrawer", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(GeofenceMenu.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.addNextIntent(locationAlertIntent);
            stackBuilder.startActivities();
        } else if (pDeepLink.equals("funa://RemoveAds") && "android.intent.action.VIEW".equals(pDeeplinkAction)) {
            Intent subscriptionIntent = new Intent(SplashScreen.this, Subscription.class);
            subscriptionIntent.putExtra("openSubscribeDialog", true);

            Intent editProfileIntent = new Intent(SplashScreen.this, EditMember.class);
            // Builds a three-level stack: home with the drawer flag, then EditMember, then
            // Subscription opening its subscribe dialog, so Back goes from the subscription screen
            // to the profile editor and then to home.
            intent.putExtra("openDrawer", true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(Subscription.class);
            stackBuilder.addNextIntent(intent);
            stackBuilder.addNextIntent(editProfileIntent);
            stackBuilder.addNextIntent(subscriptionIntent);
            stackBuilder.startActivities();
        } else {
            // Unmatched links fall back to the plain home intent with no back stack added.
            startActivity(intent);
        }
    }
}
