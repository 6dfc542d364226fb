/*
 * Downloads a remote properties file and copies its settings into the "config" shared preferences,
 * which other tasks read for URLs, intervals and timeouts. The constructor opens the store.
 * doInBackground fetches the file from the URL stored under Const.PROPERTIES_URL, or a built-in
 * one, and loads it into prop. If LATEST_APP_VERSION is present, it writes every known key, using
 * a built-in default for each key the file lacks. A missing marker, a non-200 status or an I/O
 * error sets fail. onPostExecute then stores LATEST_API_URL as "url_prefix" only when fail is
 * still false.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ReadConfig extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "read-config";
    private SharedPreferences config_prefs;
    /**
     * Kept as a field so the finally block can close it whichever branch was taken.
     */
    private Reader reader;
    /**
     * Starts false, and any failed step in doInBackground sets it to true; onPostExecute acts on
     * it only after the background work finishes.
     */
    private boolean fail = false;
    /**
     * Filled in doInBackground and read again in onPostExecute, which runs after the background
     * work completes.
     */
    private Properties prop = new Properties();

    public ReadConfig(Context context) {
        config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        HttpClient client = null;
        try {
            // The properties location is itself a stored preference, so it can be changed without
            // touching this code; the built-in URL is used only while that key is unset.
            String url = config_prefs.getString(model.Const.PROPERTIES_URL, "https://static.service.example/props/p_app_android.properties");
            HttpGet file_req = new HttpGet(url);
            // Asks caches along the way not to serve a stored copy, so newly published values
            // reach the app.
            file_req.setHeader("Cache-Control", "no-cache");
            HttpParams httpParameters = new BasicHttpParams();
            // Seconds in a string, converted to milliseconds. It defaults to "10" (10000 ms) until
            // a download stores TIMEOUT_CONNECTION, e.g. "20" gives 20000 ms on later runs.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(file_req);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                InputStream in = response.getEntity().getContent();
                // Decodes the file as UTF-8 before Properties.load. Loading from the raw stream
                // would instead read it as ISO-8859-1.
                reader = new InputStreamReader(in,"UTF-8");
                prop.load(reader);
                // LATEST_APP_VERSION acts as the validity marker. If it is missing or empty,
                // nothing is written and fail is set, so the previously stored values stay in
                // force.
                if(prop.getProperty("LATEST_APP_VERSION","").equals("")){
                    fail = true;
                }else{
                    // Each file key is copied to a lowercase preference name, with a default for
                    // any key the file lacks, so a partial file still sets every preference.
                    // Values stay strings for readers to parse, and the single commit writes them
                    // all together.
                    SharedPreferences.Editor edit = config_prefs.edit();
                    edit.putString("latest_app_version", prop.getProperty("LATEST_APP_VERSION", "1.8.0"));
                    edit.putString("latest_api_version", prop.getProperty("LATEST_API_VERSION", "2.0.0"));
                    edit.putString("latest_api_app_version", prop.getProperty("LATEST_API_APP_VERSION", "1.2.0"));
                    edit.putString("latest_api_url", prop.getProperty("LATEST_API_URL", "https://api.service.example/app/"));
                    edit.putString("older_api_url", prop.getProperty("OLDER_API_URL", "http://api.service.example/app/"));
                    edit.putString("img_prefix_url", prop.getProperty("IMG_PREFIX_URL", "https://s3.amazonaws.com/static.service.example/user/profile/pic/"));
                    edit.putString("force_upgrade_app_version", prop.getProperty("FORCE_UPGRADE_APP_VERSION","1.0.5"));
                    edit.putString("auto_check_in_interval", prop.getProperty("AUTO_CHECKIN_INTERVAL", "90"));
                    edit.putString("stop_point_period", prop.getProperty("STOP_POINT_PERIOD", "600"));
                    edit.putString("auto_refresh_interval", prop.getProperty("AUTO_REFRESH_INTERVAL", "10"));
                    edit.putString("max_notification_count", prop.getProperty("MAX_NOTIFICATION_COUNT", "50"));
                    edit.putString("check_offline_interval", prop.getProperty("CHECK_OFFLINE_INTERVAL", "86400"));
                    edit.putString("max_offline_prompt", prop.getProperty("MAX_OFFLINE_PROMPT", "7"));
                    edit.putString("show_offline_marker", prop.getProperty("SHOW_OFFLINE_MARKER", "3600"));
                    edit.putString("show_locating_user_icon_interval", prop.getProperty("SHOW_LOCATING_USER_ICON_INTERVAL", "90"));
                    edit.putString("show_locating_member_icon_interval", prop.getProperty("SHOW_LOCATING_MEMBER_ICON_INTERVAL", "90"));
                    edit.putString("sos_period", prop.getProperty("SOS_PERIOD", "600"));
                    edit.putString("geofences_number", prop.getProperty("GEOFENCES_NUMBER", "10"));
                    edit.putString("geofences_check_duration", prop.getProperty("GEOFENCES_CHECK_DURATION", "3600"));
                    edit.putString("geofences_launch_check_duration", prop.getProperty("GEOFENCES_LAUNCH_CHECK_DURATION", "60"));
                    edit.putString("geofences_enter_delay_duration", prop.getProperty("GEOFENCES_ENTER_DELAY_DURATION","120"));
                    edit.putString("prompt_gps_duration", prop.getProperty("PROMPT_GPS_DURATION","43200"));
                    edit.putString("check_email_verification_duration", prop.getProperty("CHECK_EMAIL_VERIFICATION_DURATION","10"));
                    // This value feeds the connection timeout used by this task and by request
                    // tasks such as PutCreatedGeofence on later runs.
                    edit.putString("timeout_connection", prop.getProperty("TIMEOUT_CONNECTION","20"));
                    edit.putString("triggered_geofence_valid_elapsed_time", prop.getProperty("TRIGGERED_GEOFENCE_VALID_ELAPSED_TIME","1800"));
                    edit.putString("checking_geofence_valid_loc_accuracy", prop.getProperty("CHECKING_GEOFENCE_VALID_LOC_ACCURACY","500"));
                    edit.putString("remind_locate_member_interval", prop.getProperty("REMIND_LOCATE_MEMBER_INTERVAL","86400"));
                    edit.putString("remove_ads_available_country", prop.getProperty("REMOVE_ADS_AVAILABLE_COUNTRY","IN,NG,ID,PH"));
                    edit.commit();
                    // Diagnostic output only; these reads change nothing that was stored above.
                    Log.d(TAG, "LATEST_APP_VERSION= " + prop.getProperty("LATEST_APP_VERSION", "1.7.2"));
                    Log.d(TAG, "LATEST_API_VERSION= " + prop.getProperty("LATEST_API_VERSION", "2.0.0"));
                    Log.d(TAG, "LATEST_API_APP_VERSION= " + prop.getProperty("LATEST_API_APP_VERSION", "1.2.0"));
                    Log.d(TAG, "LATEST_API_URL= " + prop.getProperty("LATEST_API_URL", "http://api.service.example/app/"));
                    Log.d(TAG, "OLDER_API_URL= " + prop.getProperty("OLDER_API_URL", "http://api.service.example/app/"));
                    Log.d(TAG, "IMG_PREFIX_URL= " + prop.getProperty("IMG_PREFIX_URL", "https://s3.amazonaws.com/static.staging.service.example/user/profile/pic/"));
                    Log.d(TAG, "FORCE_UPGRADE_APP_VERSION= " + prop.getProperty("FORCE_UPGRADE_APP_VERSION", "1.0.5"));
                    Log.d(TAG, "AUTO_CHECKIN_INTERVAL= " + prop.getProperty("AUTO_CHECKIN_INTERVAL", "90"));
                    Log.d(TAG, "STOP_POINT_PERIOD= " + prop.getProperty("STOP_POINT_PERIOD", "600"));
                    Log.d(TAG, "AUTO_REFRESH_INTERVAL= " + prop.getProperty("AUTO_REFRESH_INTERVAL", "10"));
                    Log.d(TAG, "MAX_NOTIFICATION_COUNT= " + prop.getProperty("MAX_NOTIFICATION_COUNT", "50"));
                    Log.d(TAG, "CHECK_OFFLINE_INTERVAL= " + prop.getProperty("CHECK_OFFLINE_INTERVAL", "86400"));
                    Log.d(TAG, "MAX_OFFLINE_PROMPT= " + prop.getProperty("MAX_OFFLINE_PROMPT", "7"));
                    Log.d(TAG, "SHOW_OFFLINE_MARKER= " + prop.getProperty("SHOW_OFFLINE_MARKER", "3600"));
                    Log.d(TAG, "SHOW_LOCATING_USER_ICON_INTERVAL= " + prop.getProperty("SHOW_LOCATING_USER_ICON_INTERVAL", "90"));
                    Log.d(TAG, "SHOW_LOCATING_MEMBER_ICON_INTERVAL= " + prop.getProperty("SHOW_LOCATING_MEMBER_ICON_INTERVAL", "90"));
                    Log.d(TAG, "SOS_PERIOD= " + prop.getProperty("SOS_PERIOD", "600"));
                    Log.d(TAG, "GEOFENCES_NUMBER= " + prop.getProperty("GEOFENCES_NUMBER", "10"));
                    Log.d(TAG, "GEOFENCES_CHECK_DURATION= " + prop.getProperty("GEOFENCES_CHECK_DURATION", "3600"));
                    Log.d(TAG, "GEOFENCES_LAUNCH_CHECK_DURATION= " + prop.getProperty("GEOFENCES_LAUNCH_CHECK_DURATION", "60"));
                    Log.d(TAG, "GEOFENCES_ENTER_DELAY_DURATION= " + prop.getProperty("GEOFENCES_ENTER_DELAY_DURATION", "120"));
                    Log.d(TAG, "PROMPT_GPS_DURATION=" + prop.getProperty("PROMPT_GPS_DURATION","43200"));
                    Log.d(TAG, "CHECK_EMAIL_VERIFICATION_DURATION=" + prop.getProperty("CHECK_EMAIL_VERIFICATION_DURATION","10"));
                    Log.d(TAG, "TIMEOUT_CONNECTION=" + prop.getProperty("TIMEOUT_CONNECTION","20"));
                    Log.d(TAG, "TRIGGERED_GEOFENCE_VALID_ELAPSED_TIME=" + prop.getProperty("TRIGGERED_GEOFENCE_VALID_ELAPSED_TIME","1800"));
                    Log.d(TAG, "CHECKING_GEOFENCE_VALID_LOC_ACCURACY=" + prop.getProperty("CHECKING_GEOFENCE_VALID_LOC_ACCURACY","500"));
                    Log.d(TAG, "REMIND_LOCATE_MEMBER_INTERVAL=" + prop.getProperty("REMIND_LOCATE_MEMBER_INTERVAL","86400"));
                    Log.d(TAG, "REMOVE_ADS_AVAILABLE_COUNTRY=" + prop.getProperty("REMOVE_ADS_AVAILABLE_COUNTRY","IN,NG,ID,PH"));
                }
            } else {
                fail = true;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            fail = true;
        }catch (SocketTimeoutException e2){
            e2.printStackTrace();
            fail = true;
        } catch (IOException e1) {
            e1.printStackTrace();
            fail = true;
        }finally {
            try{
                if(reader!=null){
                    reader.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // fail is still false only when a 200 response carried a non-empty LATEST_APP_VERSION and
        // all settings were committed.
        if (!fail) {
            // No default is given here, so a file without LATEST_API_URL passes null.
            // Editor.putString with null removes "url_prefix", and readers then use their own
            // built-in base URL. The result of commit decides whether success is logged.
            boolean commit = config_prefs.edit().putString("url_prefix", prop.getProperty("LATEST_API_URL")).commit();
            if (commit) {
                Log.d(TAG, "Read Config success.");
            }
        } else {
            Log.d(TAG, "Read Config failed.");
        }
    }
}
