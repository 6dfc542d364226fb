/*
 * Sends a newly defined geofence to the server's "zone" endpoint as an HTTP PUT, and on success
 * records it locally and notifies the rest of the app. onPreExecute runs on the UI thread. It
 * shows the caller's progress dialog and opens the preference stores that doInBackground later
 * reads for the base URL, timeout, user id and access token. doInBackground builds a JSON body
 * with a one-element "info" array and a "members" array, then sends it; every failure path clears
 * isCreated. onPostExecute dismisses the dialog, then either broadcasts the new zone and moves to
 * the geofence menu, or shows a failure toast.
 */
package util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import model.Geofence;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import view.GeofenceMenu;

public class PutCreatedGeofence extends AsyncTask<Void, Void, Void> {

    private Gson mGson = new Gson();
    private Context mContext;
    private Activity mActivity;
    private String TAG = "put-created-geo";
    private Geofence mGeofence;
    private CreatedGeofenceManager mCreatedGeofenceManager;
    private SharedPreferences user_prefs, config_prefs, token_prefs,geo_member_settings_server_prefs;
    /**
     * Starts true and is cleared only on a failure branch in doInBackground, so onPostExecute
     * treats the run as a success unless something went wrong.
     */
    private boolean isCreated = true;
    /**
     * Supplied by the caller; this task shows it before the request and dismisses it after.
     */
    private ProgressDialog pDialog;
    /**
     * An AsyncTask instance can execute only once, so these holders are filled exactly once per
     * task: geoDetail and info carry the zone, and members gets one object per zone member.
     */
    private JSONObject geoDetail = new JSONObject();
    private JSONObject geoMember = new JSONObject();
    private JSONArray info = new JSONArray();
    private JSONArray members = new JSONArray();

    public PutCreatedGeofence(Context pContext, Activity pActivity, Geofence pGeofence, CreatedGeofenceManager pCreatedGeofenceManager, ProgressDialog pProgressDialog) {
        mContext = pContext;
        mActivity = pActivity;
        mGeofence = pGeofence;
        mCreatedGeofenceManager = pCreatedGeofenceManager;
        pDialog = pProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_creating_dialog_content));
        // Not cancelable, so the user cannot dismiss the dialog while the request is still in
        // flight.
        pDialog.setCancelable(false);
        pDialog.show();
        user_prefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        token_prefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Endpoint is the stored "url_prefix" (written by ReadConfig) plus "zone"; the built-in
        // base applies only while no prefix is stored.
        HttpPut put = new HttpPut(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/") + "zone");
        HttpParams httpParameters = new BasicHttpParams();
        // The setting is stored as whole seconds in a string and converted to milliseconds, e.g.
        // "20" gives 20000.
        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // The read timeout is fixed at 10 seconds, whatever the stored connection setting is.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        JSONObject json = new JSONObject();

        try {

            geoDetail.put("name", mGeofence.getZoneName());
            geoDetail.put("address", mGeofence.getZoneAddress());
            geoDetail.put("latitude", mGeofence.getZoneLatitude());
            geoDetail.put("longitude", mGeofence.getZoneLongitude());
            geoDetail.put("radius", mGeofence.getZoneRadius());
            // These three fields are sent with the same fixed values for every zone created here.
            geoDetail.put("zType", 1);
            geoDetail.put("notifyAllMembers", 0);
            geoDetail.put("gid", 1);
            // "info" always holds exactly one element, at index 0.
            info.put(0, geoDetail);
            // Each member becomes an object with its id and both alert flags mapped from boolean
            // to 1 or 0. Putting at index geoMem keeps the array order equal to the member list,
            // and an empty list sends an empty array.
            for (int geoMem = 0; geoMem < mGeofence.getZoneMembers().size(); geoMem++) {
                geoMember = new JSONObject();
                geoMember.put("muid", mGeofence.getZoneMembers().get(geoMem).getZoneMemberId());
                if (mGeofence.getZoneMembers().get(geoMem).getZoneArriveAlert()) {
                    geoMember.put("alertArrived", 1);
                } else {
                    geoMember.put("alertArrived", 0);
                }
                if (mGeofence.getZoneMembers().get(geoMem).getZoneLeftAlert()) {
                    geoMember.put("alertLeft", 1);
                } else {
                    geoMember.put("alertLeft", 0);
                }
                members.put(geoMem, geoMember);
            }
            json.put("info", info);
            json.put("members", members);
            StringEntity body = new StringEntity(json.toString(), "UTF-8");
            put.setHeader("Content-type", "application/json");
            // Missing preferences are sent as empty header values rather than omitting the
            // headers.
            put.setHeader("uid", user_prefs.getString("uid", ""));
            put.setHeader("access-token", token_prefs.getString("accessToken", ""));
            put.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            put.setEntity(body);
            Log.d(TAG, json.toString());
            HttpResponse response = client.execute(put);
            Log.d(TAG, response.getStatusLine().getStatusCode() + "");
            // Only status 200 has its body read; any other status is treated as a failed creation.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                // A read error is only logged, and whatever lines were read are still parsed; the
                // finally block closes the stream either way.
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, sb.toString());
                String result = sb.toString();
                // The body must be a JSON object whose "code" is "0" for success. A missing key or
                // malformed body throws JSONException, which the outer catch turns into a failure.
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.getString("code").equals("0")) {
                    // The server's "zid" must be set before the manager add and the preference
                    // write, because the flag in the "geofence_member_settings_server" store is
                    // keyed by this id.
                    mGeofence.setZoneId(jsonResult.getString("zid"));
                    mCreatedGeofenceManager.addGeofence(mGeofence);
                    geo_member_settings_server_prefs = mContext.getSharedPreferences("geofence_member_settings_server", Context.MODE_PRIVATE);
                    geo_member_settings_server_prefs.edit().putBoolean(mGeofence.getZoneId(), true).commit();
                    Log.d(TAG, "Put created geofence data successfully");
                } else {
                    isCreated = false;
                    Log.d(TAG, "Failed to put created geofence data");
                }
            } else {
                isCreated = false;
                Log.d(TAG, "Server error, unable to create geofence");
            }
        } catch (JSONException e) {
            isCreated = false;
            Log.d(TAG, "JSON construct error " + e.toString());
        } catch (IOException e) {
            isCreated = false;
            Log.d(TAG, "IO Error" + e.toString());
        } finally {
            // Runs on every path, including exceptions, so the client's connections are released
            // after each attempt.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Null and isShowing checks avoid dismissing a dialog that is not on screen.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        if (isCreated) {
            // "finish_activity" goes out first, then "create_geofence_circle" carrying centre,
            // radius, id and name, so receivers can draw the new zone. Both broadcasts are local
            // to the app.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            Intent refresh_member_intent = new Intent("finish_activity");
            broadcastManager.sendBroadcast(refresh_member_intent);
            Intent update_geofence_circle = new Intent("create_geofence_circle");
            update_geofence_circle.putExtra("lat", mGeofence.getZoneLatitude());
            update_geofence_circle.putExtra("lng", mGeofence.getZoneLongitude());
            update_geofence_circle.putExtra("zoneRadius", mGeofence.getZoneRadius());
            update_geofence_circle.putExtra("zoneId", mGeofence.getZoneId());
            update_geofence_circle.putExtra("zoneName", mGeofence.getZoneName());
            broadcastManager.sendBroadcast(update_geofence_circle);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_createsuccess_toast, mGeofence.getZoneName()),
                    Toast.LENGTH_SHORT).show();
            // Finishes the caller's activity and opens GeofenceMenu, so the user lands on the menu
            // rather than returning to the creation screen.
            mActivity.finish();
            Intent geofenceMenuIntent = new Intent(mContext, GeofenceMenu.class);
            mContext.startActivity(geofenceMenuIntent);
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_createfailedfromserver_toast),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
