/*
 * Runs one check-in share call to the app's server as an AsyncTask: a request to start sharing the
 * current location, a request that also names a destination, or a cancel. onPreExecute opens the
 * preference files, analytics tracker, database and a clock snapshot that the later steps reuse.
 * doInBackground builds and posts the JSON body; for a destination it first resolves coordinates
 * through the Places details service and can add an arrival time from the Distance Matrix service.
 * onPostExecute closes the progress dialog, then reports through local broadcasts or a toast. A
 * request's outcome is recorded by addToCheckInDB, which writes a check-in row, redraws the pinned
 * status notification, reschedules the offline reminder alarm and matches stored geofence triggers
 * against the current location.
 */
package util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import model.CheckIn;
import model.FunaDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.CheckDataAlarmReceiver;

import view.HomeScreen;
import view.ShareLocation;

/**
 * Each instance can run only once, since an AsyncTask cannot be executed twice. mAction selects
 * "request", "requestWithDestination" or "cancel". Any other value posts an empty JSON object and,
 * on a success code, only sends the refresh broadcast.
 */
public class PostCheckinShare extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "post-checkin-share";
    /**
     * Created and shown only for the cancel action; onPostExecute dismisses it.
     */
    private ProgressDialog pDialog;
    private Context mContext;
    /**
     * All six are opened in onPreExecute, so none is usable before execute() runs; both the worker
     * thread and the UI thread read them afterwards.
     */
    private SharedPreferences mUserPrefs, mTokenPrefs, mConfigPrefs, mSettingPrefs,
            mLocPrefs, mCheckinShareStatePrefs;
    private Tracker mTracker;
    /**
     * mMsg can be replaced in doInBackground by a default text built from mDestinationName when it
     * arrives empty.
     */
    private String mAction, mMsg, mDestinationName, mPlaceId;
    /**
     * mFailed marks any failure of the server call or its follow-up parsing. mFailedToGetETA marks
     * only a missing arrival time, which still lets the share succeed. mShareETA asks for that
     * arrival time.
     */
    private Boolean mFailed = false, mFailedToGetETA = false, mShareETA = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Captured once in onPreExecute and never refreshed, so every time value read from it is the
     * task's start time, not the moment of use.
     */
    private Calendar calendar;
    /**
     * Set only by the long constructor; onPostExecute uses it to close the share page after a
     * successful destination share.
     */
    private ShareLocation mShareLocation;
    private FunaDB db;

    /**
     * Leaves message, destination, place ID and mShareLocation unset, so it suits the request and
     * cancel actions, which never read those fields.
     */
    public PostCheckinShare(Context pContext, String pAction) {
        mContext = pContext;
        mAction = pAction;
    }

    /**
     * Used for requestWithDestination. pMsg may be empty to get the default message, pPlaceId is
     * resolved to coordinates, and pShareETA adds an arrival time to the destination.
     */
    public PostCheckinShare(ShareLocation pShareLocation, Context pContext, String pAction,
                            String pMsg, String pDestinationName, String pPlaceId,
                            boolean pShareETA) {
        mShareLocation = pShareLocation;
        mContext = pContext;
        mAction = pAction;
        mMsg = pMsg;
        mDestinationName = pDestinationName;
        mPlaceId = pPlaceId;
        mShareETA = pShareETA;
    }

    /**
     * Runs on the UI thread before doInBackground, so every helper object the later steps need is
     * created here; the constructors only store arguments.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        mUserPrefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        mLocPrefs = mContext.getSharedPreferences("location", Context.MODE_PRIVATE);
        mSettingPrefs = mContext.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        mCheckinShareStatePrefs = mContext.getSharedPreferences("checkinShareState", Context.MODE_PRIVATE);

        mTracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.analytics_global_config);
        broadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Start-time snapshot shared by the body's updated field and the times that addToCheckInDB
        // writes.
        calendar = Calendar.getInstance();
        db = new FunaDB(mContext);

        // Only cancel shows a dialog from this class, and it cannot be cancelled, so the user
        // stays on it while the call runs. For the other actions, onPostExecute calls
        // PromptUserDialog.stopProgressDialog instead.
        if (mAction.equals("cancel")) {
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Builds one POST to the share endpoint, then records the server's answer in preferences. Any
     * exception along the way, including the missing-coordinate error thrown below, leaves mFailed
     * true, and the method always returns null.
     */
    protected Void doInBackground(Void... rParam) {
        String url;
        try {
            // The base URL comes from the config preference url_prefix, with a built-in default
            // when it is absent.
            url = mConfigPrefs.getString("url_prefix", "https://api.locshare.example/app/") + "checkin/share";
            URL urlCon = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlCon.openConnection();
            // timeout_connection is stored as seconds in text, so "15" gives 15000 ms. A
            // non-numeric value throws, which the final catch turns into a failure. The read
            // timeout is fixed at 10 s.
            int timeoutConnection = Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10) * 1000;
            int timeoutSocket = 10 * 1000;
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // User id, access token and app version travel as headers; missing preferences send
            // empty strings.
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));

            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Known actions put exactly one of request: 1 or cancel: 1 into the body. Only
            // requestWithDestination adds message, checkin and destination.
            JSONObject jsonParam = new JSONObject();

            if (mAction.equals("request") || mAction.equals("requestWithDestination")) {
                jsonParam.put("request", 1);
                Log.d(TAG, "request: 1");
                if (mAction.equals("requestWithDestination")) {
                    // An empty message is replaced by a resource string filled with the
                    // destination name. The new text is also kept in mMsg.
                    if (mMsg.equals("")) {
                        mMsg = mContext.getResources().getString(R.string.share_loc_destination_default_msg,
                                mDestinationName);
                    }
                    jsonParam.put("message", mMsg);
                    Log.d(TAG, "message: " + mMsg);
                    // These helpers write fresh readings into the location preferences, which the
                    // checkin object reads back below. The signal helper only registers a
                    // listener, so network_signal holds whatever value is stored when the object
                    // reads it.
                    getNetworkSignal(mContext);
                    getBatteryLevel(mContext);
                    getGPSStatus(mContext);
                    getWiFiState(mContext);
                    JSONObject jsonCheckin = new JSONObject();
                    // Update the flag if not yet post this timestamp checkin in previous flag 4,
                    // or else set to flag 1 as update existing record
                    if (mLocPrefs.getLong("created", 0) != mLocPrefs.getLong("last_inserted_time", 0)
                            && mLocPrefs.getLong("created", 0) != mLocPrefs.getLong("last_flag_4_time", 0)) {
                        // Example: with created 1000, last_inserted_time 900 and last_flag_4_time
                        // 900, flag 4 is sent and last_flag_4_time becomes 1000. A second share
                        // with created still at 1000 then sends flag 1. Flag 4 is put only after
                        // the commit succeeds.
                        if (mLocPrefs.edit().putLong("last_flag_4_time", mLocPrefs.getLong("created", 0)).commit()) {
                            jsonCheckin.put("flag", 4); // set as new record
                        }
                    }
                    else {
                        jsonCheckin.put("flag", 1); // update record
                    }

                    // Coordinates and address parts are read from the location preferences. Floats
                    // default to 0 and strings to empty text.
                    jsonCheckin.put("latitude", mLocPrefs.getFloat("latitude",0));
                    jsonCheckin.put("longitude", mLocPrefs.getFloat("longitude",0));
                    jsonCheckin.put("address", mLocPrefs.getString("address", ""));
                    jsonCheckin.put("route", mLocPrefs.getString("route", ""));
                    jsonCheckin.put("sublocality", mLocPrefs.getString("sublocality", ""));
                    jsonCheckin.put("city", mLocPrefs.getString("city", ""));
                    jsonCheckin.put("state", mLocPrefs.getString("state", ""));
                    jsonCheckin.put("country", mLocPrefs.getString("country", ""));
                    jsonCheckin.put("msg", "");
                    // Device readings default to 0 when nothing has been stored, except the
                    // signal, which defaults to -112.
                    jsonCheckin.put("batteryLevel", mLocPrefs.getInt("battery_level", 0));
                    jsonCheckin.put("accuracy", mLocPrefs.getInt("accuracy", 0));
                    jsonCheckin.put("networkSignal", mLocPrefs.getInt("network_signal", -112));
                    jsonCheckin.put("gpsStatus", mLocPrefs.getInt("gps_status", 0));
                    jsonCheckin.put("wifiStatus", mLocPrefs.getInt("wifi_status",0));
                    // created keeps the reading's own timestamp, while updated is this task's
                    // start time in seconds.
                    jsonCheckin.put("created", mLocPrefs.getLong("created", 0));
                    jsonCheckin.put("updated", calendar.getTimeInMillis()/1000L);

                    jsonParam.put("checkin", jsonCheckin);
                    Log.d(TAG, "checkin josn: "+jsonCheckin.toString());

                    // Makes a second, blocking HTTP call on this worker thread. A null result
                    // aborts the whole share through the exception below, so no request reaches
                    // the server.
                    LatLng destinationLatLng = getDestinationCoordinateByPlaceID(mPlaceId);

                    if (destinationLatLng == null) {
                        throw new Exception("Failed to get coordinate.");
                    }

                    JSONObject jsonDestination = new JSONObject();
                    jsonDestination.put("latitude", destinationLatLng.latitude);
                    jsonDestination.put("longitude", destinationLatLng.longitude);
                    jsonDestination.put("address", mDestinationName);
                    Log.d(TAG, "latitude: "+destinationLatLng.latitude);
                    Log.d(TAG, "longitude: "+destinationLatLng.longitude);
                    Log.d(TAG, "address: "+mDestinationName);

                    // Without an arrival time the destination is still sent. mFailedToGetETA only
                    // picks which broadcast onPostExecute sends.
                    if (mShareETA) {
                        long etaTimestamp = getDestinationETA(destinationLatLng);
                        if (etaTimestamp != 0) {
                            jsonDestination.put("eta", etaTimestamp);
                            Log.d(TAG,"eta: "+etaTimestamp);
                        } else {
                            Log.d(TAG, "failed to get ETA.");
                            mFailedToGetETA = true;
                        }
                    }

                    jsonParam.put("destination", jsonDestination);
                }
            }
            else if (mAction.equals("cancel")) {
                jsonParam.put("cancel", 1);
                Log.d(TAG, "cancel: 1");
            }

            // getOutputStream already opens the connection, so the later connect() has no further
            // effect. The body is written as UTF-8 JSON, and the writer is closed before the
            // status is read.
            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    outputStream, "UTF-8"));
            bufferedWriter.write(jsonParam.toString());
            bufferedWriter.flush();
            bufferedWriter.close();

            conn.connect();
            int HttpResponse = conn.getResponseCode();
            Log.d(TAG, "Response:" + HttpResponse);

            InputStream inputStream;
            // For status 400 and above the body comes from the error stream, so a server error
            // reply can still be parsed for its code.
            if (HttpResponse >= 400) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }

            // Lines are joined with newline characters. A read error keeps what was read so far,
            // and the stream is closed in every case.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            try {
                String res;

                while ((res = bReader.readLine()) != null) {
                    sb.append(res + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, sb.toString());
            // The trimmed text must be one JSON object; otherwise a JSONException marks the task
            // as failed.
            String result = sb.toString().trim();

            JSONObject jsonResponseObj = new JSONObject(result);
            // success
            if (jsonResponseObj.getString("code").equals("0")) {
                if (mAction.equals("request") || mAction.equals("requestWithDestination")) {
                    // Store the shared URL, timestamp, state
                    if (mCheckinShareStatePrefs.edit().putString("checkin_share_url", jsonResponseObj.getString("url")).commit() &&
                            mCheckinShareStatePrefs.edit().putLong("checkin_share_started_timestamp", jsonResponseObj.getLong("updated")).commit() &&
                            mCheckinShareStatePrefs.edit().putLong("checkin_share_expired_timestamp", jsonResponseObj.getLong("validity")).commit() &&
                            mCheckinShareStatePrefs.edit().putInt("checkin_share_validity_state", jsonResponseObj.getInt("state")).commit()) {
                        // Reached only when all four commits succeed. The && chain stops at the
                        // first commit that fails, which skips both the analytics event and the
                        // database row.
                        Log.d(TAG, "Stored previous share checkin url, timestamp, and state into mCheckinShareStatePrefs");
                        // The two request actions are logged as separate marketing events.
                        if (mAction.equals("request")) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Marketing")
                                    .setAction("Share Web Loc")
                                    .build());
                            Log.d(TAG, "Log Share Web Loc Event.");
                        } else if (mAction.equals("requestWithDestination")) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Marketing")
                                    .setAction("Share Web Loc ETA")
                                    .build());
                            Log.d(TAG, "Log Share Web Loc ETA Event.");
                        }
                        // Records the check-in as sent. This runs on the worker thread, while the
                        // failure path calls the same method from onPostExecute on the UI thread.
                        addToCheckInDB(true);
                    }
                } else if (mAction.equals("cancel")) {
                    // Mark the previous share checkin url state become state 2
                    if (mCheckinShareStatePrefs.edit().putInt("checkin_share_validity_state", 2).commit()) {
                        // State 2 is written only after the server confirms the cancel; the stored
                        // URL and timestamps stay as they were.
                        Log.d(TAG, "Set checkin state to 2 after successfully cancel the checkin sharing");
                    }
                }
            } else {
                mFailed = true;
            }
        } catch (MalformedURLException e) {
            // Every catch does the same thing: it sets mFailed and logs. onPostExecute then shows
            // the network error toast.
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (JSONException e) {
            mFailed = true;
            Log.d(TAG, e.toString());
        } catch (Exception e) {
            mFailed = true;
            Log.d(TAG, e.toString());
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground and acts on the flags it set.
     */
    protected void onPostExecute(Void pData) {
        super.onPostExecute(pData);

        if (mAction.equals("cancel")) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } else {
            // Called for every action other than cancel, even though this class never showed that
            // dialog itself.
            PromptUserDialog.stopProgressDialog();
        }

        // On success, request actions open the share-URL dialog through a broadcast, choosing the
        // ETA-failed variant when the arrival time was missing. Every successful action then asks
        // listeners to refresh the share state.
        if (!mFailed) {
            if (mAction.equals("request") || mAction.equals("requestWithDestination")) {
                if (mAction.equals("requestWithDestination")) {
                    // Close the share location page
                    Log.d(TAG, "mAction is requestWithDestination, close ShareLocation page.");
                    // mShareLocation is set only by the long constructor, which is the one used
                    // for this action.
                    mShareLocation.closeShareLocation();
                }
                if (mFailedToGetETA) {
                    /* Used to send message to pop up the dialog of share url (with ETA failed) */
                    Intent launch_share_url_intent_with_eta_failed_dialog = new Intent("launch_share_url_intent_with_eta_failed_dialog");
                    broadcastManager.sendBroadcast(launch_share_url_intent_with_eta_failed_dialog);
                } else {
                    /* Used to send message to pop up the dialog of share url (without ETA) */
                    Intent launch_share_url_intent = new Intent("launch_share_url_intent");
                    broadcastManager.sendBroadcast(launch_share_url_intent);
                }
            }
            /* Used to send message to update the checkin/custom share location page due to change of checkin share state) */
            Intent refresh_checkin_share_state = new Intent("refresh_checkin_share_state");
            broadcastManager.sendBroadcast(refresh_checkin_share_state);
        } else {
            // Only request actions store the unsent check-in; a failed cancel just shows the
            // toast.
            if (mAction.equals("request") || mAction.equals("requestWithDestination")) {
                // Save current checkin record but the flag is set false
                addToCheckInDB(false);
            }
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_attemptagain_toast),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner, non-static class, so the callback can write to mLocPrefs and reach mContext. Each
     * instance handles one reading and then stops listening.
     */
    public class myPhoneStateListener extends PhoneStateListener {

        /* Get the Signal strength from the provider, each tiome there is an update */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            int signal;
            // GSM strength arrives in ASU from 0 to 31, with 99 meaning unknown. ASU*2-113
            // converts it to dBm: 31 gives -51 and 0 gives -113. An unknown reading stores 0.
            if (signalStrength.getGsmSignalStrength() != 99)
                signal = signalStrength.getGsmSignalStrength()*2-113;
            else {
                signal = 0;
            }

            // The reading is stored first; the listener then unregisters itself with LISTEN_NONE,
            // so only the first callback after registration is kept.
            if (mLocPrefs.edit().putInt("network_signal", signal).commit()) {
                Log.d(TAG, "getNetworkSignal success");
            }
            ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(this, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void getNetworkSignal(Context context) {
        try {
            // Devices without telephony get 0 written at once. Otherwise the value arrives later
            // through the listener callback. Any exception is logged and leaves the stored value
            // unchanged.
            if (PhoneUtil.hasTelephony(context)) {
                myPhoneStateListener phoneStateListener = new myPhoneStateListener();
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The listener is registered here and unregisters itself after it has written
                // network_signal once.
                telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } else if (mLocPrefs.edit().putInt("network_signal", 0).commit()){
                Log.d(TAG, "getNetworkSignal failed: no signal");
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception thrown while getting network signal.");
        }
    }

    /* Get the Battery Level by intent flag (instantly get from src) and set it into Location shared prefs */
    private void getBatteryLevel(Context context) {
        // registerReceiver with a null receiver returns the sticky battery-changed intent without
        // registering anything.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int rawlevel = batteryIntent.getIntExtra("level", -1);
        double scale = batteryIntent.getIntExtra("scale", -1);
        double level = -1;
        // Dividing level by scale gives a fraction: 50 of 100 gives 0.5, which is stored as 50. If
        // either extra is missing, or scale is not positive, level stays -1 and -100 is stored.
        if (rawlevel >= 0 && scale > 0) {
            level = rawlevel / scale;
        }
        int battery_level = (int) (level * 100);
        if (mLocPrefs.edit().putInt("battery_level", battery_level).commit()) {
            Log.d(TAG, "getBatteryLevel success");
        }
    }

    /* Get the WiFi state of current mobile, ON = 1, OFF = 0 */
    private void getWiFiState(Context context) {
        // Connectivity status 1 means connected via WiFi
        if (NetworkUtil.getConnectivityStatus(context) != 1) {
            // Any connectivity status other than 1 counts as WiFi off and is stored as 0.
            if (mLocPrefs.edit().putInt("wifi_status", 0).commit()) {
                Log.d(TAG, "getWiFiState success: WiFi off");
            }
        } else {
            if (mLocPrefs.edit().putInt("wifi_status", 1).commit()) {
                Log.d(TAG, "getWiFiState success: WiFi on");
            }
        }
    }

    /* Get a Location Manager and set context, if GPS is enable then returns 1 else 0, and set it into prefs */
    private void getGPSStatus(Context context) {
        // isGPSEnabled returns an int, which is stored as is under gps_status.
        DeviceUtil device = new DeviceUtil(context);
        if (mLocPrefs.edit().putInt("gps_status", device.isGPSEnabled()).commit()) {
            Log.d(TAG, "getGPSStatus success");
        }
    }

    /**
     * Queries the Places details service for one place ID and returns its geometry location. It
     * returns null when the URL is malformed, the connection fails, the status is not OK or the
     * JSON lacks a field. The call blocks, so it must run off the UI thread.
     */
    public LatLng getDestinationCoordinateByPlaceID(String placeID) {
        LatLng destinationCoordinate = null;
        HttpURLConnection conn = null;
        StringBuilder jsonResult = new StringBuilder();
        Log.d(TAG, "Place ID: " + placeID);
        try {
            // The base URL comes from config under model.Const.MAPS_API_URL, and the API key is a
            // string resource.
            StringBuilder sb = new StringBuilder(mConfigPrefs.getString(model.Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + "place/details/json");
            sb.append("?placeid=" + placeID);
            sb.append("&key=" + mContext.getResources().getString(R.string.place_api_key));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the response
            int read;
            // Reads in 1024-char chunks until end of stream. finally disconnects on every path,
            // including the early null returns.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResult.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "Error processing Places API URL", e);
            return destinationCoordinate;
        } catch (IOException e) {
            Log.d(TAG, "Error connecting to Places API", e);
            return destinationCoordinate;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONObject jsonObj;
            try {
                // Turns the text back into bytes as ISO-8859-1 and decodes those bytes as UTF-8.
                // If that charset name is unsupported, the text is parsed as it was read.
                jsonObj = new JSONObject(new String(jsonResult.toString().getBytes("ISO-8859-1"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                jsonObj = new JSONObject(jsonResult.toString());
            }

            // A missing status key throws, which ends in the JSONException handler and a null
            // return.
            String statusCode = jsonObj.getString("status");
            // check if request is successful
            if (statusCode.equalsIgnoreCase("OK")) {
                // Walks result, then geometry, then location. Any missing level throws
                // JSONException, and null is returned.
                final JSONObject result = jsonObj.getJSONObject("result");
                final JSONObject geometry = result.getJSONObject("geometry");
                final JSONObject location = geometry.getJSONObject("location");
                final Double lat = location.getDouble("lat");
                final Double lng = location.getDouble("lng");
                destinationCoordinate = new LatLng(lat, lng);
                Log.d(TAG, "getDestinationCoordinateByPlaceID success");
            }
            // not OK
            else {
                // get error message
                Log.d(TAG, "Status code=" + statusCode);
            }

        } catch (JSONException e) {
            Log.d(TAG, "Cannot process JSON results ", e);
        }

        return destinationCoordinate;
    }

    /**
     * Asks the Distance Matrix service for the trip from a stored check-in to the destination. It
     * returns the departure time plus duration_in_traffic, in epoch seconds, or 0 on any failure.
     * The call blocks like the place lookup.
     */
    public long getDestinationETA(LatLng pDestinationLatLng) {
        long destinationETA = 0;
        // The departure time is +10s from current time to avoid invalid departure time
        long currentTimestamp = System.currentTimeMillis() / 1000L + 10;
        HttpURLConnection conn = null;
        StringBuilder jsonResult = new StringBuilder();
        // The origin comes from the check-in that db.getOnlineCheckIn returns for "0", not from
        // the location preferences the share body uses.
        CheckIn currentValidCheckin = db.getOnlineCheckIn("0");
        try {
            StringBuilder sb = new StringBuilder(mConfigPrefs.getString(model.Const.MAPS_API_URL, "https://maps.googleapis.com/maps/api/") + "distancematrix/json");
            sb.append("?departure_time=" + currentTimestamp);
            sb.append("&origins=" + currentValidCheckin.getLatitude() + "," + currentValidCheckin.getLongitude());
            sb.append("&destinations=" + pDestinationLatLng.latitude + "," + pDestinationLatLng.longitude);
            // The key is a separate string resource from the one used for place details.
            sb.append("&key=" + mContext.getResources().getString(R.string.distance_matrix_api_key));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the response
            int read;
            // Same chunked read as the place lookup; every failure before parsing returns 0.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResult.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "Error processing Places API URL", e);
            return destinationETA;
        } catch (IOException e) {
            Log.d(TAG, "Error connecting to Places API", e);
            return destinationETA;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONObject jsonObj;
            try {
                // Same re-decoding as the place lookup, with the raw text as the fallback.
                jsonObj = new JSONObject(new String(jsonResult.toString().getBytes("ISO-8859-1"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                jsonObj = new JSONObject(jsonResult.toString());
            }

            Log.d(TAG, jsonObj.toString());
            String statusCode = jsonObj.getString("status");
            // check if request is successful
            if (statusCode.equalsIgnoreCase("OK")) {
                // Only the first row and first element are read, which matches the one origin and
                // one destination in the query. A missing part throws JSONException, and 0 is
                // returned.
                JSONArray rows = jsonObj.getJSONArray("rows");
                JSONArray elements = rows.getJSONObject(0).getJSONArray("elements");
                JSONObject element = elements.getJSONObject(0);
                // The element has its own status, which must also be OK before duration_in_traffic
                // is read.
                String elementStatus = element.getString("status");
                if (elementStatus.equalsIgnoreCase("OK")) {
                    JSONObject durationInTraffic = element.getJSONObject("duration_in_traffic");
                    long durationInTrafficSeconds = durationInTraffic.getLong("value");
                    // The duration value is in seconds and is added to the departure time sent in
                    // the query, not to the time of the reply.
                    destinationETA = currentTimestamp + durationInTrafficSeconds;
                    Log.d(TAG, "getDestinationETA success: " + destinationETA);

                } else {
                    // get status error message
                    Log.d(TAG, "Element status code=" + elementStatus);
                }
            }
            // not OK
            else {
                // get status error message
                Log.d(TAG, "Status code=" + statusCode);
            }

        } catch (JSONException e) {
            Log.d(TAG, "Cannot process JSON results ", e);
        }

        return destinationETA;
    }

    /**
     * Stores the current location readings as a check-in row marked sent or unsent. It then
     * redraws the pinned notification, clears prev_non_autocheckin, writes last-checked times,
     * reschedules the offline reminder and runs the geofence match. Fields missing from the
     * location preferences fall back to the defaults below.
     */
    public void addToCheckInDB(boolean checkinFlag) {
        /* Add result of checkin to database, now it is store as offline as according to the flag which is sent */
        CheckIn obj = new CheckIn();

        // User and place ids are written as 0, and the message is a fixed resource text.
        obj.setUid(0);
        obj.setPid(0);
        obj.setMsg(mContext.getResources().getString(R.string.no_available_action));
        obj.setLatitude(mLocPrefs.getFloat("latitude", 0));
        obj.setLongitude(mLocPrefs.getFloat("longitude", 0));
        obj.setAccuracy(mLocPrefs.getInt("accuracy", 0));
        // Missing address parts default to the text "null" here, unlike the empty strings sent to
        // the server.
        obj.setAddress(mLocPrefs.getString("address", "null"));
        obj.setRoute(mLocPrefs.getString("route", "null"));
        obj.setSublocality(mLocPrefs.getString("sublocality", "null"));
        obj.setCity(mLocPrefs.getString("city", "null"));
        obj.setState(mLocPrefs.getString("state", "null"));
        obj.setCountry(mLocPrefs.getString("country", "null"));
        obj.setBattery_level(mLocPrefs.getInt("battery_level", 0));
        obj.setNetwork_signal(mLocPrefs.getInt("network_signal", -112));
        obj.setGps_status(mLocPrefs.getInt("gps_status", 0));
        // The WiFi flag is stored as the row's internet status.
        obj.setInternet_status(mLocPrefs.getInt("wifi_status", 0));
        obj.setCheckin_flag(checkinFlag);
        // update_only chooses between a new row and an update of the last inserted one. A new row
        // sets last_inserted_time to created, so the next share with that created value sends flag
        // 1. An update reuses last_inserted_time as created and stamps updated with this task's
        // start time.
        if (!mLocPrefs.getBoolean("update_only", false)) {
            Log.d(TAG, "new record");
            mLocPrefs.edit().putLong("last_inserted_time", mLocPrefs.getLong("created", 0)).commit();
            obj.setCreated(mLocPrefs.getLong("created", 0));
            obj.setUpdated(mLocPrefs.getLong("created", 0));
        }
        else {
            Log.d(TAG, "update records with created: "+mLocPrefs.getLong("last_inserted_time", 0));
            obj.setCreated(mLocPrefs.getLong("last_inserted_time", 0));
            obj.setUpdated(calendar.getTimeInMillis() / 1000L);
            mLocPrefs.edit().putLong("last_updated_time", calendar.getTimeInMillis() / 1000L).commit();
        }

        db.add_checkins(obj);

        // The notification gets the row's address and updated time; for a new row that is the
        // reading's created time.
        pushPinnedNotification(checkinFlag, obj.getAddress(), obj.getUpdated());

        // Check whether previous non auto-checkin is recovered to calculate time offline in order to promote offline
        if (mLocPrefs.getBoolean("prev_non_autocheckin", false)) {
            if (mLocPrefs.edit().putBoolean("prev_non_autocheckin", false).commit()) {
                Log.d(TAG, "set PREV_NON_AUTOCHECKIN false.");
            }
        }

        // last_checked_time is a local date-time string and last_processed_time is in seconds.
        // Both come from this task's start time, not the moment this method runs.
        DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mLocPrefs.edit().putString("last_checked_time", dateFormater.format(calendar.getTime())).commit();
        mLocPrefs.edit().putLong("last_processed_time", calendar.getTimeInMillis() / 1000L).commit();

        /* If an offline check interval is configured, set the turn on location sharing reminder */
        if (mConfigPrefs.contains("check_offline_interval")) {
            // Reset the prompt count
            mConfigPrefs.edit().putInt("offline_prompt_count", 0).commit();

            // Only when check_offline_interval exists is the reminder rescheduled and the prompt
            // count reset to 0.
            Intent intent = new Intent(mContext, CheckDataAlarmReceiver.class);
            // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // AlarmManager.set replaces any earlier reminder instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            /*
             * set the reminder alarm after the configured offline interval (in seconds)
             */
            Calendar calNow = Calendar.getInstance();
            Log.d(TAG, "offline interval: " + mConfigPrefs.getString("check_offline_interval", ""));
            // The interval is stored as seconds in text, so "1800" sets the alarm 30 minutes from
            // now. This uses a fresh Calendar rather than the task's start time.
            calNow.add(Calendar.SECOND, Integer.parseInt(mConfigPrefs.getString("check_offline_interval", "")));
            alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), pendingIntent);
            Log.d(TAG, "set turn on loc sharing reminder alarm");
        }


        // Additional triggered geofence check
        SharedPreferences geofence_triggered_id;
        SharedPreferences geofence_triggered_timestamp;
        SharedPreferences geofence_last_check_loc;
        // Triggered geofences live in three preference files: id to transition name, id to trigger
        // time, and the location last used for this check.
        geofence_triggered_id = mContext.getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
        geofence_triggered_timestamp = mContext.getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
        geofence_last_check_loc = mContext.getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);
        ReceivedGeofenceManager mReceivedGeofenceManager = new ReceivedGeofenceManager(mContext);
        ArrayList<String> listOfEnteredTransitionId = new ArrayList<String>();
        ArrayList<String> listOfExitTransitionId = new ArrayList<String>();
        Location geofenceCoordinate = new Location("GeofenceCoordinate");
        Location autocheckinCoordinate = new Location("CheckinCoordinate");
        // A seconds timestamp attached to every geofence notice this run posts or queues.
        Long CurrentTimestampInSeconds = System.currentTimeMillis()/1000L;
        /* Check store triggered geofence id and compared to autocheckin location,
         * if matched store entered/exit transition id into list and record the timestamp as sent,
         * remove the triggered entry from internal storage
         */
        if (geofence_triggered_id.getAll().size() > 0 &&
                // Avoid notify same geofence location if autocheckin is when accuracy below config and matched user-defined triggered radius
                mLocPrefs.getInt("accuracy", 0) < Long.parseLong(mConfigPrefs.getString("checking_geofence_valid_loc_accuracy", "500")) &&
                (mLocPrefs.getFloat("latitude", 0) != geofence_last_check_loc.getFloat("geofence_last_checked_lat", 0) ||
                        mLocPrefs.getFloat("longitude", 0) != geofence_last_check_loc.getFloat("geofence_last_checked_lng", 0))) {
            // Runs only when at least one trigger is stored, the reading's accuracy is below
            // checking_geofence_valid_loc_accuracy (default 500), and the location differs from
            // the last checked one. Each stored trigger is then compared with the current
            // location.
            for (Map.Entry<String, ?> entry : geofence_triggered_id.getAll().entrySet()) {
                Log.d(TAG, entry.getKey() + ":" + entry.getValue().toString());
                Log.d(TAG, "Triggered TimeStamp" + geofence_triggered_timestamp.getLong(entry.getKey(), 0) / 1000L);
                // The zone centre and radius come from ReceivedGeofenceManager by the stored id,
                // looked up again at each use.
                geofenceCoordinate.setLatitude(mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneLatitude());
                geofenceCoordinate.setLongitude(mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneLongitude());
                autocheckinCoordinate.setLatitude(mLocPrefs.getFloat("latitude", 0));
                autocheckinCoordinate.setLongitude(mLocPrefs.getFloat("longitude", 0));
                // ENTER matches when the distance is within the radius, and EXIT when it is beyond
                // it. Example: with a 200 m radius, a point 150 m away matches ENTER, while 250 m
                // matches EXIT. Unmatched triggers stay stored for a later check.
                if ((entry.getValue().toString()).equals("GEOFENCE_ENTER")) {
                    Log.d(TAG, "Distance:"+geofenceCoordinate.distanceTo(autocheckinCoordinate));
                    Log.d(TAG, "Radius:"+mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius());
                    if (geofenceCoordinate.distanceTo(autocheckinCoordinate) <= mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius()) {
                        listOfEnteredTransitionId.add(entry.getKey());
                        Log.d(TAG, " autocheckin location matched with ENTER transition");
                    }
                } else {
                    if (entry.getValue().toString().equals("GEOFENCE_EXIT")) {
                        Log.d(TAG, "Distance:" + geofenceCoordinate.distanceTo(autocheckinCoordinate));
                        Log.d(TAG, "Radius:" + mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius());
                        if (geofenceCoordinate.distanceTo(autocheckinCoordinate) > mReceivedGeofenceManager.getGeofence(entry.getKey()).getZoneRadius()) {
                            listOfExitTransitionId.add(entry.getKey());
                            Log.d(TAG, " autocheckin location matched with EXIT transition");
                        }
                    }
                }
            }

            // With internet, the entered ids go out at once through PostGeofenceListNotify.
            // Without it, each id is queued as "enter" with this run's timestamp, and
            // geofence_pending_notify_check is set true.
            if (listOfEnteredTransitionId.size() > 0) {
                if (NetworkUtil.hasInternet(mContext)) {
                    new PostGeofenceListNotify(mContext, listOfEnteredTransitionId, 0, 1, CurrentTimestampInSeconds).execute();
                    Log.d(TAG, "Post Enter Geofence List");
                } else {
                    SharedPreferences geofence_pending_notify;
                    SharedPreferences geofence_pending_notify_timestamp;
                    SharedPreferences geofence_pending_notify_flag;
                    geofence_pending_notify = mContext.getSharedPreferences("geofencePendingNotify", Context.MODE_PRIVATE);
                    geofence_pending_notify_timestamp = mContext.getSharedPreferences("geofencePendingNotifyTimestamp", Context.MODE_PRIVATE);
                    geofence_pending_notify_flag = mContext.getSharedPreferences("geofencePendingNotifyFlag", Context.MODE_PRIVATE);
                    for(int num = 0; num < listOfEnteredTransitionId.size() ; num++ ) {
                        if (geofence_pending_notify.edit().putString(listOfEnteredTransitionId.get(num), "enter").commit()) {
                            Log.d(TAG, "Stored pending entered notify:" + listOfEnteredTransitionId.get(num));
                        }
                        if (geofence_pending_notify_timestamp.edit().putLong(listOfEnteredTransitionId.get(num), CurrentTimestampInSeconds).commit()){
                            Log.d(TAG, "Stored pending notify timestamp:" + CurrentTimestampInSeconds);
                        }
                    }
                    if (geofence_pending_notify_flag.edit().putBoolean("geofence_pending_notify_check", true).commit()) {
                        Log.d(TAG, "geofence pending notify flag set true for ready to send when internet is available");
                    }
                }

                // Matched ids are removed from both trigger files whether they were posted or
                // queued, so the same trigger is not matched twice.
                for (int num = 0; num < listOfEnteredTransitionId.size(); num++) {
                    if (geofence_triggered_id.edit().remove(listOfEnteredTransitionId.get(num)).commit() &&
                            geofence_triggered_timestamp.edit().remove(listOfEnteredTransitionId.get(num)).commit()) {
                        Log.d(TAG, "Removed stored triggered ID with Enter transition and timestamp");
                    }
                }
            }

            // Exit matches follow the same path as enter matches, but they are queued as "left"
            // and posted with the other pair of numeric arguments.
            if (listOfExitTransitionId.size() > 0) {
                if (NetworkUtil.hasInternet(mContext)) {
                    new PostGeofenceListNotify(mContext, listOfExitTransitionId, 1, 0, CurrentTimestampInSeconds).execute();
                    Log.d(TAG, "Post Exit Geofence List");
                } else {
                    SharedPreferences geofence_pending_notify;
                    SharedPreferences geofence_pending_notify_timestamp;
                    SharedPreferences geofence_pending_notify_flag;
                    geofence_pending_notify = mContext.getSharedPreferences("geofencePendingNotify", Context.MODE_PRIVATE);
                    geofence_pending_notify_timestamp = mContext.getSharedPreferences("geofencePendingNotifyTimestamp", Context.MODE_PRIVATE);
                    geofence_pending_notify_flag = mContext.getSharedPreferences("geofencePendingNotifyFlag", Context.MODE_PRIVATE);
                    for(int num = 0; num < listOfExitTransitionId.size() ; num++ ) {
                        if (geofence_pending_notify.edit().putString(listOfExitTransitionId.get(num), "left").commit()) {
                            Log.d(TAG, "Stored pending left notify:" + listOfExitTransitionId.get(num));
                        }
                        if (geofence_pending_notify_timestamp.edit().putLong(listOfExitTransitionId.get(num), CurrentTimestampInSeconds).commit()){
                            Log.d(TAG, "Stored pending notify timestamp:" + CurrentTimestampInSeconds);
                        }
                    }
                    if (geofence_pending_notify_flag.edit().putBoolean("geofence_pending_notify_check", true).commit()) {
                        Log.d(TAG, "geofence pending notify flag set true for ready to send when internet is available");
                    }
                }

                for (int num = 0; num < listOfExitTransitionId.size(); num++) {
                    if (geofence_triggered_id.edit().remove(listOfExitTransitionId.get(num)).commit() &&
                            geofence_triggered_timestamp.edit().remove(listOfExitTransitionId.get(num)).commit()) {
                        Log.d(TAG, "Removed stored triggered ID with Exit transition and timestamp");
                    }
                }
            }

            // Saving the location makes later calls skip the whole check until the reading moves.
            // It is saved only when the guard above passed.
            if (geofence_last_check_loc.edit().putFloat("geofence_last_checked_lat", mLocPrefs.getFloat("latitude", 0)).commit() &&
                   geofence_last_check_loc.edit().putFloat("geofence_last_checked_lng", mLocPrefs.getFloat("longitude", 0)).commit()) {
                Log.d(TAG, "Stored autocheckin location to last checked location");
            }
        }

    }

    /**
     * Builds the ongoing status notification from a custom layout. When isOnline is true,
     * pTimestamp and pLocation are stored as the last online time and address. When false, the
     * stored values are shown with a title chosen by their age. The notification is then posted or
     * cancelled depending on setting_pinned.
     */
    private void pushPinnedNotification(Boolean isOnline, String pLocation, long pTimestamp) {
        RemoteViews customNotisViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_checkin_status_notification);
        SharedPreferences pinned_notis_info_prefs;
        pinned_notis_info_prefs = mContext.getSharedPreferences("pinned_notification_info", Context.MODE_PRIVATE);
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Intent update_intent = new Intent();
        // The refresh button sends this broadcast with triggered_refresh true. Request code 1339
        // with FLAG_UPDATE_CURRENT keeps a single PendingIntent for it.
        update_intent.setAction("com.bradaren.funa.update_pinned_notification");
        // Add background refreshing animation
        update_intent.putExtra("triggered_refresh", true);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(mContext, 1339, update_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        customNotisViews.setOnClickPendingIntent(R.id.refresh_pinned_notis_btn, updatePendingIntent);
        // The online title needs the row sent, location_reporting on (default true), and the GPS
        // or network provider enabled. The last online values are written first, and the views are
        // filled only when both commits succeed.
        if ((isOnline) && mUserPrefs.getBoolean("location_reporting", true) &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {  // online.
            if (pinned_notis_info_prefs.edit().putLong("last_online_time", pTimestamp).commit() &&
                    pinned_notis_info_prefs.edit().putString("last_online_address", pLocation).commit()) {
                customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_online_title));
                customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pTimestamp));
                customNotisViews.setTextViewText(R.id.content_address, pLocation);
                customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
                customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.semi_transparent_black));
            }
        } else if ((isOnline) &&
                (!mUserPrefs.getBoolean("location_reporting", true) ||
                        (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))) {  // Turn off reporting
            // Sent, but reporting is off or both providers are off: the same values are stored,
            // but the offline title and the monza-coloured tips are shown.
            if (pinned_notis_info_prefs.edit().putLong("last_online_time", pTimestamp).commit() &&
                    pinned_notis_info_prefs.edit().putString("last_online_address", pLocation).commit()) {
                customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
                customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pTimestamp));
                customNotisViews.setTextViewText(R.id.content_address, pLocation);
                customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
                customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.monza));
            }
        } else {
            // Pull the offline status from prefs - noticed that new installation and clear app data won't have prefs exists
            if (pinned_notis_info_prefs.getLong("last_online_time", 0) != 0 && !pinned_notis_info_prefs.getString("last_online_address", "").equals("")) {
                // The age tests run in order. May-offline needs isMoreThan with 900 to be true and
                // isMoreThanOrEqual with show_offline_marker (default "3600") to be false. Offline
                // needs only the latter to be true. Otherwise the online title is shown.
                if (mUserPrefs.getBoolean("location_reporting", true) &&
                        (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    // Checking showing "may be offline" marker but not "offline" marker
                    if (TimeUtil.isMoreThan(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000L, 900)
                            && !TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000L, Integer.parseInt(mConfigPrefs.getString("show_offline_marker", "3600")))) {
                        // TITLE_MAY_OFFLINE = Online could be offline now.
                        customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_may_offline_title));
                        // ONLINE TIPS = remain online...
                        customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.semi_transparent_black));
                        // Checking showing "offline" marker but not "may be offline" marker
                    } else if (TimeUtil.isMoreThanOrEqual(pinned_notis_info_prefs.getLong("last_online_time", 0), System.currentTimeMillis() / 1000L, Integer.parseInt(mConfigPrefs.getString("show_offline_marker", "3600")))) {
                        // TITLE_OFFLINE = Maybe go offline; (interval referred to user's Offline setting)
                        customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
                        // OFFLINE MARKER TIPS = go offline
                        customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.monza));
                    } else {
                        // TITLE_ONLINE = Last online;
                        customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_online_title));
                        // ONLINE TIPS = remain online...
                        customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.semi_transparent_black));
                    }
                } else {
                    // Turn off reporting location = maybe go offline
                    // TITLE_OFFLINE = Maybe go offline; (interval referred to user's Offline setting)
                    customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
                    // OFFLINE MARKER TIPS = go offline
                    customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
                    customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.monza));
                }
                // Content history time
                if (TimeUtil.isSameDate(pinned_notis_info_prefs.getLong("last_online_time", 0), pTimestamp)) {
                    // The header shows only the time when the stored time falls on the same date
                    // as pTimestamp, and only the date otherwise.
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                } else {
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(pinned_notis_info_prefs.getLong("last_online_time", 0)));
                }
                // Content location
                customNotisViews.setTextViewText(R.id.content_address, pinned_notis_info_prefs.getString("last_online_address", mContext.getResources().getString(R.string.pinned_notification_no_address_content)));
            } else { // No stored last online time or address
                // With nothing stored, the database check-in for "0" supplies the time and
                // address. When both are usable, they are copied into the pinned preferences, so
                // later calls take the stored branch.
                CheckIn onlineCheckin = db.getOnlineCheckIn("0");
                if (mUserPrefs.getBoolean("location_reporting", true) &&
                        (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    // A null or empty address, or a null or "0" updated value, counts as no usable
                    // check-in and gives the offline title.
                    if (onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals("") &&
                            onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0")) {
                        // Checking showing "may be offline" marker but not "offline" marker
                        if (TimeUtil.isMoreThan(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L, 900)
                                && !TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L, Integer.parseInt(mConfigPrefs.getString("show_offline_marker", "3600")))) {
                            // TITLE_MAY_OFFLINE = Online could be offline now.
                            customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_may_offline_title));
                            // ONLINE TIPS = remain online...
                            customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.semi_transparent_black));
                            // Checking showing "offline" marker but not "may be offline" marker
                        } else if (TimeUtil.isMoreThanOrEqual(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L, Integer.parseInt(mConfigPrefs.getString("show_offline_marker", "3600")))) {
                            // TITLE_OFFLINE = Maybe go offline; (interval referred to user's Offline setting)
                            customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
                            // OFFLINE MARKER TIPS = go offline
                            customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.monza));
                        } else {
                            // TITLE_ONLINE = Last online;
                            customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_online_title));
                            // ONLINE TIPS = remain online...
                            customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_online_tips));
                            customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.semi_transparent_black));
                        }
                    } else {
                        // TITLE_OFFLINE = Maybe go offline; (interval referred to user's Offline setting)
                        customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
                        // OFFLINE MARKER TIPS = go offline
                        customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
                        customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.monza));
                    }
                } else {
                    // Turn off reporting location = maybe go offline
                    // TITLE_OFFLINE = Maybe go offline; (interval referred to user's Offline setting)
                    customNotisViews.setTextViewText(R.id.header_title, mContext.getResources().getString(R.string.pinned_notification_offline_title));
                    // OFFLINE MARKER TIPS = go offline
                    customNotisViews.setTextViewText(R.id.content_tips, mContext.getResources().getString(R.string.pinned_notification_offline_tips));
                    customNotisViews.setTextColor(R.id.content_tips, ContextCompat.getColor(mContext, R.color.monza));
                }
                // Shared preferences and content history time
                if (onlineCheckin.getAddress() != null && !onlineCheckin.getAddress().equals("") &&
                        onlineCheckin.getUpdated_timestamp() != null && !onlineCheckin.getUpdated_timestamp().equals("0")) {
                    if (pinned_notis_info_prefs.edit().putLong("last_online_time", TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())).commit() &&
                            pinned_notis_info_prefs.edit().putString("last_online_address", onlineCheckin.getAddress()).commit()) {
                        // This same-date test compares with the current time, whereas the stored
                        // branch compares with pTimestamp.
                        if (TimeUtil.isSameDate(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp()), System.currentTimeMillis() / 1000L)) {
                            customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
                        } else {
                            customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalDateOnly(TimeUtil.convertDateToTimestamp(onlineCheckin.getUpdated_timestamp())));
                        }
                        customNotisViews.setTextViewText(R.id.content_address, onlineCheckin.getAddress());
                    }
                } else {
                    // With no usable check-in, the header shows the current time and the address
                    // shows the no-address text.
                    customNotisViews.setTextViewText(R.id.header_datetime, TimeUtil.convertTimestampToLocalTimeOnly(System.currentTimeMillis() / 1000L));
                    customNotisViews.setTextViewText(R.id.content_address, mContext.getResources().getString(R.string.pinned_notification_no_address_content));
                }
            }
        }

        /* Create an Intent for launching the main page */
        Intent notificationIntent = new Intent(mContext, HomeScreen.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing HomeScreen to the front instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent launchFunaIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,0);

        // Minimum priority, ongoing and never auto-cancelled, so tapping it opens the home screen
        // and the notification stays in place.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_funa_icon_mono)
                .setContentTitle("")
                .setContentText("")
                .setContent(customNotisViews)
                .setContentIntent(launchFunaIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false);

        // Posting needs setting_pinned (default true) and a successful commit that clears
        // pinned_notis_refreshing; otherwise the notification is cancelled. The string resource id
        // doubles as the notification id, so each call replaces the previous notification.
        if (mSettingPrefs.getBoolean("setting_pinned", true) &&
                pinned_notis_info_prefs.edit().putBoolean("pinned_notis_refreshing", false).commit()) {
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // mId allows you to update the notification later on.
            mNotificationManager.notify(R.string.notification_checkin_status_number, mBuilder.build());
            Log.d(TAG, "NOTIFY:"+mSettingPrefs.getBoolean("setting_pinned", true));
        } else {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.notification_checkin_status_number);
            Log.d(TAG, "CANCEL:"+mSettingPrefs.getBoolean("setting_pinned", true));
        }
    }

}
