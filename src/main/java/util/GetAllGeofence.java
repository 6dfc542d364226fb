/*
 * Downloads the signed-in user's zones from the "zone/all" endpoint in the background and stores
 * them locally. Entries of the "zones" array go to CreatedGeofenceManager, and entries of the
 * "member" array that have an arrival or departure alert go to ReceivedGeofenceManager. A
 * non-cancelable progress dialog covers the work from onPreExecute until onPostExecute, which
 * reads the fail flag set in doInBackground. Only a task built with a VerificationFragment then
 * opens HomeScreen on success, or shows a notice and skips the fragment's loading timer on
 * failure.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import model.Geofence;
import model.GeofenceMember;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import view.HomeScreen;
import view.VerificationFragment;

public class GetAllGeofence extends AsyncTask<Void, Void, Void> {

    /**
     * Set on a non-200 status, a response code other than "0", a timeout, an I/O error or a JSON
     * error. It is read only in onPostExecute, after the background work has finished.
     */
    private boolean fail = false;
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences config_prefs;
    private SharedPreferences geofence_config;
    /**
     * "VerificationFragment" turns on the navigation and failure notice in onPostExecute. The
     * empty value set by the one-argument constructor limits a successful run to clearing the
     * creation flag.
     */
    private String from;

    private Context mContext;
    /**
     * Null when the one-argument constructor is used. onPostExecute dereferences it only when from
     * is "VerificationFragment".
     */
    private VerificationFragment mFragment;

    private Geofence mGeofence;
    /**
     * Replaced with a fresh list for each stored received zone, so no two Geofence objects share a
     * member list.
     */
    private ArrayList<GeofenceMember> zoneMemberList = new ArrayList<GeofenceMember>();

    private CreatedGeofenceManager mCreatedGeofenceManager;
    private ReceivedGeofenceManager mReceivedGeofenceManager;

    private ProgressDialog pDialog;

    protected static final String TAG = "get-all-geofence";

    /**
     * Opens the four preference files and both managers up front, so doInBackground can use them
     * without touching the UI thread.
     */
    public GetAllGeofence(Context context){
        mContext = context;
        user_prefs = context.getSharedPreferences("Users", 0);
        token_prefs = context.getSharedPreferences("token", 0);
        config_prefs = context.getSharedPreferences("config", 0);
        geofence_config = context.getSharedPreferences("geofenceCreation", 0);
        mCreatedGeofenceManager = new CreatedGeofenceManager(context);
        mReceivedGeofenceManager = new ReceivedGeofenceManager(context);
        from = "";
    }

    public GetAllGeofence(Context context, VerificationFragment fragment){
        mContext = context;
        mFragment = fragment;
        user_prefs = context.getSharedPreferences("Users", 0);
        token_prefs = context.getSharedPreferences("token", 0);
        config_prefs = context.getSharedPreferences("config", 0);
        geofence_config = context.getSharedPreferences("geofenceCreation", 0);
        mCreatedGeofenceManager = new CreatedGeofenceManager(context);
        mReceivedGeofenceManager = new ReceivedGeofenceManager(context);
        from = "VerificationFragment";
    }

    /**
     * Runs on the UI thread before the request. Because the dialog is not cancelable, the user
     * cannot interact with the screen until onPostExecute dismisses it.
     */
    protected void onPreExecute() {
        super.onPreExecute();

        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_settingup_dialog_content));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    //    Fetching from http index
    protected Void doInBackground(Void... arg0) {
        // The endpoint path is appended directly to the configured prefix, so the prefix must end
        // with a slash.
        HttpGet post = new HttpGet(config_prefs.getString("url_prefix","https://api.legacy.example/V.0.3.3/")+"zone/all");
        HttpParams httpParameters = new BasicHttpParams();
        // The connect timeout is stored as a string of seconds, so "10" becomes 10 × 1000 = 10000
        // ms.
        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection","10"),10)*1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // The read timeout stays at 10 seconds whatever the configuration says.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        new DeviceUtil(mContext);

        try {
            post.setHeader("Content-type", "application/json");
            // The server identifies the caller from these headers. If no uid or token has been
            // stored, empty strings are sent.
            post.setHeader("uid",user_prefs.getString("uid",""));
            post.setHeader("access-token",token_prefs.getString("accessToken",""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            HttpResponse response = client.execute(post);
            Log.d(TAG, "Server response code: " + response.getStatusLine().getStatusCode());

            if (response!= null && response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line = null;
                try {
                    // A read error only prints a stack trace, so a partial body still goes on to
                    // JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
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
                String result = sb.toString().trim();

                JSONObject jObject = new JSONObject(result);

                Log.d(TAG, "code : " + jObject.getString("code"));
                // Any code other than "0" marks the run failed and stores nothing.
                if(jObject.getString("code").equals("0")) {

                    // Both arrays must be present. A missing key throws JSONException, which sets
                    // fail, but zones already added before the exception stay stored.
                    JSONArray geofenceMyList = jObject.getJSONArray("zones");
                    JSONArray geofenceReceivedList = jObject.getJSONArray("member");

                    Log.d(TAG,"get my created geofence list");

                    if (geofenceMyList.length()>0) {
                        for (int i = 0; i < geofenceMyList.length(); i++) {

                            mGeofence = new Geofence();
                            JSONObject myZone = geofenceMyList.getJSONObject(i);
                            mGeofence.setZoneId(myZone.getString("zid"));
                            mGeofence.setZoneName(myZone.getString("name"));
                            // The creator id comes from the locally stored uid, not from the
                            // response. The default "0" yields 0.
                            mGeofence.setZoneCreatorId(Long
                                    .valueOf(user_prefs.getString("uid", "0").trim()));
                            mGeofence.setZoneAddress(myZone.getString("address"));
                            mGeofence.setZoneLatitude(myZone.getDouble("latitude"));
                            mGeofence.setZoneLongitude(myZone.getDouble("longitude"));
                            mGeofence.setZoneRadius(myZone.getDouble("radius"));

                            mCreatedGeofenceManager.addGeofence(mGeofence);
                        }
                    }

                    Log.d(TAG,"get received geofence list");

                    if (geofenceReceivedList.length()>0) {
                        for (int i = 0; i < geofenceReceivedList.length(); i++) {
                            mGeofence = new Geofence();
                            JSONObject receivedZone = geofenceReceivedList.getJSONObject(i);

                            // Zones with neither alert set are skipped. For example, alertArrived
                            // 0 with alertLeft 0 stores nothing.
                            if(receivedZone.getInt("alertArrived") == 1 || receivedZone.getInt("alertLeft") == 1){
                                mGeofence.setZoneId(receivedZone.getString("zid"));
                                mGeofence.setZoneName(receivedZone.getString("name"));
                                mGeofence.setZoneLatitude(receivedZone.getDouble("latitude"));
                                mGeofence.setZoneLongitude(receivedZone.getDouble("longitude"));
                                mGeofence.setZoneRadius(receivedZone.getDouble("radius"));
                                zoneMemberList = new ArrayList<>();

                                // A single member with id 0L carries the alert flags. For example,
                                // arrived 1 and left 0 gives (0L, true, false). A value other than
                                // 0 or 1, such as left 2 with arrived 1, matches no branch and
                                // leaves the list empty.
                                if(receivedZone.getInt("alertArrived") == 1 && receivedZone.getInt("alertLeft") == 1){
                                    zoneMemberList.add(0, new GeofenceMember(0L, true, true));
                                }else if(receivedZone.getInt("alertArrived") == 1 && receivedZone.getInt("alertLeft") == 0){
                                    zoneMemberList.add(0, new GeofenceMember(0L, true, false));
                                }else if(receivedZone.getInt("alertArrived") == 0 && receivedZone.getInt("alertLeft") == 1){
                                    zoneMemberList.add(0, new GeofenceMember(0L, false, true));
                                }

                                mGeofence.setZoneMembers(zoneMemberList);
                                mReceivedGeofenceManager.addGeofence(mGeofence);
                            }
                        }
                    }
                } else {
                    fail = true;
                }
            } else {
                fail = true;
            }
        } catch (ConnectTimeoutException e){
            fail = true;
        } catch (SocketTimeoutException e){
            fail = true;
        } catch (IOException e) {
            fail = true;
        } catch (JSONException e) {
            fail = true;
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions, so the client's connections are released
            // even after a failure.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground and chooses the follow-up from fail and from.
     */
    protected void onPostExecute(Void result){

        super.onPostExecute(result);

        // Any exception thrown while dismissing is swallowed, so the result handling below still
        // runs.
        try {
            if ((pDialog != null) && pDialog.isShowing()) {
                pDialog.dismiss();

            }
        } catch (final Exception e) {
        }

        if (!fail) {

            // Cleared after every successful download, whichever constructor was used.
            geofence_config.edit().putBoolean("geofence_created_flag", false).commit();

            if (from.equals("VerificationFragment")) {
                // CLEAR_TOP together with finishing the verification activity means Back does not
                // return to verification.
                Intent intent = new Intent(mFragment.getActivity().getApplicationContext(), HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mFragment.startActivity(intent);
                mFragment.getActivity().finish();
            }
        } else{

            if (from.equals("VerificationFragment")) {
                // On failure the user is informed and the fragment's loading timer is skipped
                // instead of leaving verification.
                PromptUserDialog.generalInformDialog(mContext, mContext.getResources().getString(R.string.geofence_getmembersafterverified_toast));
                mFragment.skipLoadingTimer();
            }
        }

    }

}
