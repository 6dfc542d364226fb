/*
 * Sends an edited geofence to the server as a JSON POST and, once the server accepts it, stores it
 * locally and returns the user to the geofence menu. It runs as an AsyncTask. onPreExecute shows
 * the caller's progress dialog and opens the preference stores on the UI thread. doInBackground
 * builds and sends the request on a worker thread, and onPostExecute reacts on the UI thread. The
 * two phases share the isUpdated flag, which starts true and is cleared by any failure path in the
 * background step. The preference fields are filled only in onPreExecute, so the task must be
 * started through execute rather than by calling doInBackground directly.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import view.GeofenceMenu;

public class PostUpdatedGeofence extends AsyncTask<Void, Void, Void> {

    private Activity mActivity;
    private Context mContext;
    private Gson mGson = new Gson();
    private CreatedGeofenceManager mCreatedGeofenceManager;
    /**
     * Supplied by the caller; it is shown while the request runs and dismissed in onPostExecute
     * whether or not the update succeeded.
     */
    private ProgressDialog pDialog;

    private String TAG = "post-updated-geo";

    private Geofence mGeofence;
    /**
     * Starts true. It is set false by a non-200 status, a result code other than "0", or a caught
     * JSON or IO exception. onPostExecute reads it to choose between the success flow and the
     * failure toast.
     */
    private boolean isUpdated = true;

    /**
     * Request parts kept as fields: info holds the single zone detail object at index 0, and
     * members holds one entry per zone member in list order.
     */
    private JSONObject geoDetail = new JSONObject();
    private JSONObject geoMember = new JSONObject();
    private JSONArray info = new JSONArray();
    private JSONArray members = new JSONArray();
    private SharedPreferences user_prefs, config_prefs, token_prefs, geofence_menu_prefs;

    public PostUpdatedGeofence(Context pContext, Activity pActivity, Geofence pGeofence,
                               CreatedGeofenceManager pCreatedGeofenceManager, ProgressDialog pProgressDialog){
        mContext = pContext;
        mActivity = pActivity;
        mGeofence = pGeofence;
        mCreatedGeofenceManager = pCreatedGeofenceManager;
        pDialog = pProgressDialog;
    }

    protected void onPreExecute(){
        super.onPreExecute();
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_updating_dialog_content));
        pDialog.setCancelable(false);
        pDialog.show();
        user_prefs = mContext.getSharedPreferences("Users", 0);
        config_prefs = mContext.getSharedPreferences("config", 0);
        token_prefs = mContext.getSharedPreferences("token", 0);
        geofence_menu_prefs = mContext.getSharedPreferences("geofencesMenuPicsStore", 0);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        // The endpoint is the configured url_prefix, or the built-in default, followed by zone/
        // and the zone id, so the target zone is chosen by the path.
        HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api-legacy.geoapp.example/V.0.3.3/") + "zone/" + mGeofence.getZoneId());

        HttpParams httpParameters = new BasicHttpParams();
        // timeout_connection is stored as a decimal string of seconds, so the default "10" becomes
        // 10 * 1000 = 10000 ms. The read timeout set below is fixed at 10000 ms whatever the
        // configuration says.
        int timeoutConnection = 1000 * Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10);
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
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
            // zType, notifyAllMembers and gid are sent as fixed values; only name, address,
            // coordinates and radius come from the geofence.
            geoDetail.put("zType", 1);
            geoDetail.put("notifyAllMembers", 0);
            geoDetail.put("gid", 1);

            info.put(0, geoDetail);

            for (int geoMem = 0; geoMem < mGeofence.getZoneMembers().size(); geoMem++) {

                // A fresh object is created for each member. Reusing one instance would make every
                // slot of the array point to the same, last-written member.
                geoMember = new JSONObject();
                geoMember.put("muid", mGeofence.getZoneMembers().get(geoMem).getZoneMemberId());

                // Boolean alert flags are sent as integers. A member with arrival alerts on and
                // leave alerts off produces {muid, alertArrived: 1, alertLeft: 0}.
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
            post.setHeader("Content-type", "application/json");
            // The identity and auth headers come from preferences and default to empty strings
            // when the user id or access token has not been stored.
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));

            post.setEntity(body);
            Log.d(TAG, json.toString());
            HttpResponse response = client.execute(post);

            Log.d(TAG, response.getStatusLine().getStatusCode() + "");
            // Only HTTP 200 leads to parsing the body; any other status marks the update as failed
            // without reading the response.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    String bufferedStrChunk;
                    // readLine drops line breaks, so the body is rebuilt as one concatenated
                    // string before it is parsed as JSON.
                    while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                        stringBuilder.append(bufferedStrChunk);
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
                Log.d(TAG, stringBuilder.toString());

                String result = stringBuilder.toString();
                JSONObject jsonResult = new JSONObject(result);

                // A result code of "0" means the server accepted the change; any other value
                // counts as failure even with HTTP 200. A reply with no code key throws
                // JSONException, which is caught below and also marks failure.
                if (jsonResult.getString("code").equals("0")) {

                    Log.d(TAG, "Successfully post updated geofence data");

                    // Resets the stored menu-picture flag for this zone, keyed by zone id, to
                    // false with a synchronous commit before the local copy is updated.
                    geofence_menu_prefs.edit().putBoolean("geofence_menu_pic_" + mGeofence.getZoneId(), false).commit();

                    Log.d(TAG, "Update this geofence to local db: " + mGson.toJson(mGeofence));
                    // The local store changes only after the server accepts the change, so a
                    // failed request leaves the device copy as it was.
                    mCreatedGeofenceManager.updateGeofence(mGeofence);

                } else {
                    isUpdated = false;
                    Log.d(TAG, "Failed to post updated geofence data");
                }

            } else {
                isUpdated = false;
                Log.d(TAG, "Server error, unable to updated geofence");
            }

        } catch (JSONException e) {
            isUpdated = false;
            Log.d(TAG, "JSON construct error " + e.toString());
        } catch (IOException e) {
            isUpdated = false;
            Log.d(TAG, "IO Error" + e.toString());
        } finally {
            // Runs on every path, including after exceptions, so the client's connections are
            // released.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    protected void onPostExecute(Void result){

        super.onPostExecute(result);
        // The dialog is dismissed before branching, so it never stays up after the task ends.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        if(isUpdated) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);

            // These broadcasts are sent locally so receivers in this process can react. The second
            // intent carries the new centre, radius, id and name, so receivers get the updated
            // values without reloading the zone.
            Intent refresh_member_intent = new Intent("finish_activity");
            broadcastManager.sendBroadcast(refresh_member_intent);

            Intent update_geofence_circle = new Intent("update_geofence_circle");
            update_geofence_circle.putExtra("lat", mGeofence.getZoneLatitude());
            update_geofence_circle.putExtra("lng", mGeofence.getZoneLongitude());
            update_geofence_circle.putExtra("zoneRadius", mGeofence.getZoneRadius());
            update_geofence_circle.putExtra("zoneId", mGeofence.getZoneId());
            update_geofence_circle.putExtra("zoneName", mGeofence.getZoneName());
            broadcastManager.sendBroadcast(update_geofence_circle);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_updatesuccess_toast, mGeofence.getZoneName()), Toast.LENGTH_SHORT).show();
            // The calling activity is finished and GeofenceMenu is started only on success; after
            // a failure the user stays on the current screen and sees the toast.
            mActivity.finish();
            Intent intent = new Intent(mContext, GeofenceMenu.class);
            mContext.startActivity(intent);
        }else{
            Toast.makeText(mContext, mContext.getResources().getString(R.string.geofence_updatefailedfromserver_toast), Toast.LENGTH_SHORT).show();
        }
    }
    
}
