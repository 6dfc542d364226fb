/*
 * Fetches every member's latest check-in from "checkin/member/all" in the background, saves the
 * records through FunaDB, and then calls back either a MapFragment or a RemindLocateMember
 * activity. The constructor chooses the caller and records it in from. A null Context turns off
 * every phase: preferences, database, request and callbacks. doInBackground sets fail, which
 * onPostExecute reads to pick between the success and failure callbacks. convertGMTtoLocal and
 * isDifferentDay are standalone helpers that work on epoch seconds.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.CheckIn;
import model.FunaDB;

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

import view.MapFragment;
import view.RemindLocateMember;

public class GetAllMemberLocation extends AsyncTask<Void, Void, Void> {

    private boolean fail = false;
    /**
     * When true, a successful run reloads the dock, the list and the member locations. When false,
     * it only calls autoRefreshMemberLocation.
     */
    private boolean mFlag = false;
    private SharedPreferences user_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences config_prefs;
    /**
     * Either "MapFragment" or "RemindLocate". It selects which callbacks run in onPostExecute.
     */
    private String from = "";

    private FunaDB db;

    private Context mContext;
    private MapFragment mFragment;
    private RemindLocateMember mRemindLocateMember;
    private long mMemberId;

    /**
     * Collects every parsed record so they can be handed to db.add_checkins in a single call.
     */
    private ArrayList<CheckIn> list = new ArrayList<CheckIn>();

    protected static final String TAG = "get-all-member-location";

    public GetAllMemberLocation(Context context, MapFragment fragment, boolean flag){
        mFragment = fragment;
        mFlag = flag;
        // With a null context, mContext and db stay null, and each later phase checks mContext
        // before doing anything.
        if(context != null) {
            mContext = context;
            db = new FunaDB(mContext);
        }
        from = "MapFragment";
    }

    public GetAllMemberLocation(Context context, RemindLocateMember activity, long memberUid){
        mRemindLocateMember = activity;
        mMemberId = memberUid;
        if(context != null) {
            mContext = context;
            db = new FunaDB(mContext);
        }
        from = "RemindLocate";
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // The preferences are loaded here, on the UI thread, before doInBackground reads them.
        // This ordering is what makes them non-null there.
        if(mContext != null) {
            user_prefs = mContext.getSharedPreferences("Users", 0);
            token_prefs = mContext.getSharedPreferences("token", 0);
            config_prefs = mContext.getSharedPreferences("config", 0);
        }
    }

    //    Fetching from http index
    protected Void doInBackground(Void... arg0) {

        if(mContext != null) {
            HttpGet post = new HttpGet(config_prefs.getString("url_prefix", "https://api.legacy.example/V.0.3.3/") + "checkin/member/all");
            HttpParams httpParameters = new BasicHttpParams();
            // The connect timeout is configured in seconds, so "10" becomes 10000 ms. The read
            // timeout is fixed at 10 s.
            int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient client = new DefaultHttpClient(httpParameters);

            try {
                post.setHeader("Content-type", "application/json");
                post.setHeader("uid", user_prefs.getString("uid", ""));
                post.setHeader("access-token", token_prefs.getString("accessToken", ""));
                post.setHeader("app-version", AppInfo.getVersion(mContext));
                Log.d(TAG, AppInfo.getVersion(mContext));
                HttpResponse response = client.execute(post);

                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    InputStream is = response.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    try {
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
                    // Only code "0" is treated as success. Any other code sets fail.
                    if(jObject.getString("code").equals("0")) {
                        // Stored in seconds (milliseconds / 1000). It is written before the
                        // locations are parsed, so it is set even if a later entry fails to parse.
                        user_prefs.edit().putLong("retrieve_member_timestamp", System.currentTimeMillis()/1000l).commit();

                        JSONArray jArrayLocations = jObject.getJSONArray("locations");
                        // An empty locations array counts as a failure, so the map only reloads
                        // the locations it already has.
                        if (jArrayLocations.length() > 0) {
                            for (int i = 0; i < jArrayLocations.length(); i++) {
                                JSONObject location = jArrayLocations.getJSONObject(i);
                                CheckIn rec = new CheckIn();
                                rec.setUid(location.getLong("muid"));
                                rec.setLatitude(location.getDouble("latitude"));
                                rec.setLongitude(location.getDouble("longitude"));
                                rec.setAddress(location.getString("address"));
                                // accuracy arrives as a string and is parsed to an int, so "12"
                                // becomes 12.
                                rec.setAccuracy(Integer.parseInt(location.getString("accuracy")));
                                rec.setBattery_level(location.getInt("batteryLevel"));
                                // The message is a local placeholder string resource, not a value
                                // from the server.
                                rec.setMsg(mContext.getResources().getString(R.string.no_available_action));
                                rec.setNetwork_signal(location.getInt("networkSignal"));
                                rec.setGps_status(location.getInt("gpsStatus"));
                                // The server's wifiStatus field fills the record's internet
                                // status.
                                rec.setInternet_status(location.getInt("wifiStatus"));
                                rec.setCheckin_flag(true);
                                rec.setRoute(location.getString("route"));
                                rec.setSublocality(location.getString("sublocality"));
                                rec.setCity(location.getString("city"));
                                rec.setState(location.getString("state"));
                                rec.setCountry(location.getString("country"));
                                rec.setCreated(location.getLong("created"));
                                rec.setUpdated(location.getLong("updated"));
                                list.add(rec);
                            }
                            // Records are written only after every entry has parsed. A JSON error
                            // in any entry jumps to the catch, and none of them are stored.
                            db.add_checkins(list);
                        } else {
                            fail = true;
                        }
                    }else{
                        fail = true;
                    }
                } else {
                    fail = true;
                }
            } catch (ConnectTimeoutException e) {
                fail = true;
            } catch (SocketTimeoutException e) {
                fail = true;
            } catch (IOException e) {
                fail = true;
            } catch (JSONException e) {
                fail = true;
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread and does nothing when no context was given.
     */
    protected void onPostExecute(Void result){

        super.onPostExecute(result);

        if(mContext != null) {

            if (!fail) {
                if(from.equals("MapFragment")) {
                    Log.d(TAG, "not fail post");
                    // Fragment UI methods are called only while the fragment is attached to an
                    // activity.
                    if (mFragment.isAdded()) {
                        if (mFlag) {
                            mFragment.loadDock();
                            mFragment.updateList();
                            mFragment.loadMemberLocation();
                        } else {
                            mFragment.autoRefreshMemberLocation();
                        }
                        mFragment.checkingForStatusBarMessage();
                    }
                }
                if (from.equals("RemindLocate")) {
                    // A null or destroyed activity gets no callback.
                    if(mRemindLocateMember != null && !mRemindLocateMember.isDestroyed()) {
                        mRemindLocateMember.locateMember(mMemberId);
                        Log.d(TAG, "Start locate member on MapFragment.");
                    }
                }
            } else {
                if(from.equals("MapFragment")) {
                    if (mFragment.isAdded()) {
                        mFragment.loadMemberLocation();
                    }
                    mFragment.checkingForStatusBarMessage();
                }
                if (from.equals("RemindLocate")) {
                    if(mRemindLocateMember != null && !mRemindLocateMember.isDestroyed()) {
                        mRemindLocateMember.noInternetConnection();
                        Log.d(TAG, "Failed to get member location.");
                    }
                }
            }
        }
    }

    /**
     * Treats the string as epoch seconds, multiplies by 1000, and formats the result in the
     * formatter's default (device) time zone. In a UTC zone, "0" gives "1970-01-01 00:00:00".
     */
    public String convertGMTtoLocal(String date) {
        SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parseDate = new Date(Long.parseLong(date)*1000);
        return sdfgmt.format(parseDate.getTime());

    }

    public boolean isDifferentDay(long created, long updated){

        // Two times count as different days when their yyyyMMdd strings differ in the device time
        // zone. In UTC, 86399 and 86400 differ, while 0 and 86399 do not.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date created_at =new Date(created*1000); //convert seconds to milliseconds
        Date updated_at =new Date(updated*1000); //convert seconds to milliseconds
        return !df.format(created_at).equals(df.format(updated_at));
    }
}
