/*
 * Fetches the signed-in user's group members and pending friend requests from the server in the
 * background, saves them in the local database, then refreshes whichever screen started the task.
 * The constructor used stores the caller and a tag in from, and onPostExecute switches on that
 * tag. onPreExecute loads the preferences and analytics tracker that the later steps read.
 * doInBackground runs the HTTP request, parses the JSON into users, user states and request
 * notifications, writes them to FunaDB, and sets the result flags. onPostExecute, back on the UI
 * thread, starts the queued image downloads, updates the caller, logs analytics events and cancels
 * reminder alarms, or shows an error or logs out when the fetch failed.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import model.Const;
import model.FunaDB;
import model.NotificationObj;
import model.User;
import model.UserState;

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

import service.RemindLocateMemberReceiver;

import view.LocationDetails;
import view.ManageMember;
import view.MapFragment;
import view.RemindLocateMember;

/**
 * Like any AsyncTask, an instance runs once. Results pass from the worker thread to onPostExecute
 * only through the fields below.
 */
public class GetMemberList extends AsyncTask<Void, Void, Void> {

    /** Log tag. */
    protected static final String TAG = "get-member-list";

    private Context mContext;
    /**
     * Stays empty for the plain-context constructor, so onPostExecute then runs none of the
     * caller-specific branches and only clears the warning status.
     */
    private String from = "";

    private SharedPreferences user_prefs;
    private SharedPreferences config_prefs;
    private SharedPreferences token_prefs;
    private SharedPreferences warning_message_prefs;
    private SharedPreferences locate_member_phone_prefs;
    private SharedPreferences locate_member_name_prefs;

    /**
     * hasRequest and hasMember start true and only doInBackground clears them. fail marks any
     * failed fetch, accessDenied marks server code 99, and hasValidMember marks any member with
     * state 1.
     */
    private boolean hasRequest = true;
    private boolean isPreload = false;
    private boolean fail = false;
    private boolean accessDenied = false;
    private boolean hasMember = true;
    private boolean hasValidMember = false;

    private LocationDetails mLocActivity;
    private MapFragment mFragment;
    private ManageMember mActivity;
    private RemindLocateMember mRemindLocateMember;
    private FunaDB db;

    private Tracker mTracker;

    /**
     * list and listUserState get one entry per member in the same order, and msisdnList holds
     * their phone numbers. reqList holds only new or changed requests, and task holds the image
     * downloads started after a successful fetch.
     */
    private ArrayList<User> list = new ArrayList<User>();
    private ArrayList<UserState> listUserState = new ArrayList<UserState>();
    private ArrayList<NotificationObj> reqList = new ArrayList<NotificationObj>();
    private ArrayList<User> userList = new ArrayList<User>();
    private ArrayList<ImageDownloader> task = new ArrayList<ImageDownloader>();
    private List<String> msisdnList = new ArrayList<String>();

    // for remind locate
    private long mLocateMemberUid;
    /**
     * Phone number the RemindLocate caller asks about. doInBackground sets mLocateMemberUid to the
     * uid of the member with this number and leaves it at 0 when no member matches.
     */
    private String mLocateMemberNumber;

    /**
     * No screen is attached, so a run only refreshes the database and clears the warning status.
     */
    public GetMemberList(Context mContext) {
        this.mContext = mContext;
        db = new FunaDB(mContext);
    }

    public GetMemberList(Context mContext, LocationDetails mLocActivity) {
        this.mContext = mContext;
        this.mLocActivity = mLocActivity;
        db = new FunaDB(mContext);
        from = "LocationDetails";
    }

    public GetMemberList(Context mContext, ManageMember mActivity) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        db = new FunaDB(mContext);
        from = "ManageMember";
    }

    public GetMemberList(Context mContext, MapFragment mFragment) {
        this.mContext = mContext;
        this.mFragment = mFragment;
        db = new FunaDB(mContext);
        from = "MapFragment";
    }

    /**
     * With isPreload set, onPostExecute also cancels remind-locate alarms for members who have
     * since become valid.
     */
    public GetMemberList(Context mContext, MapFragment mFragment, boolean isPreload) {
        this.mContext = mContext;
        db = new FunaDB(mContext);
        this.mFragment = mFragment;
        this.isPreload = isPreload;
        from = "MapFragment";
    }

    // for remind locate
    public GetMemberList(Context mContext, RemindLocateMember mRemindLocateMember, String member) {
        // member must be non-null, because doInBackground compares it against every returned
        // member's number.
        this.mContext = mContext;
        this.mRemindLocateMember = mRemindLocateMember;
        mLocateMemberNumber = member;
        db = new FunaDB(mContext);
        from = "RemindLocate";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // onPreExecute runs on the UI thread before doInBackground, and both later steps depend on
        // these preference handles being set here.
        user_prefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        token_prefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        warning_message_prefs = mContext.getSharedPreferences("warningMessageFlag", Context.MODE_PRIVATE);

        // Cached signed-in user list. userList stays empty when nothing is stored under "client".
        String json = user_prefs.getString("client", "");
        if (!json.equals("")) {
            Gson gson = new Gson();
            userList = gson.fromJson(json, new TypeToken<ArrayList<User>>() {}.getType());
        }

        // FacebookEvent Logging
        FacebookSdk.sdkInitialize(mContext);

        // Google Analytics Logging
        // Obtain the shared Tracker instance.
        GoogleAnalytics mGoogleAnalytics = GoogleAnalytics.getInstance(mContext);
        // This tracker is used only for the "Has Members" event in onPostExecute.
        mTracker = mGoogleAnalytics.newTracker(R.xml.analytics_global_config);
    }

    @Override
    protected Void doInBackground(Void... params) {

        HttpClient client;
        HttpGet post;
        // The socket read timeout stays at 10 s, while the connect timeout is replaced below by
        // the configured value.
        int timeoutSocket = 10000;
        int timeoutConnection = 10000;
        long timeout = System.currentTimeMillis();

        // set base url
        String base_url = config_prefs.getString("url_prefix", "https://server.example/api/");
        // The request is a GET despite the variable name, and the configurable url_prefix chooses
        // the server.
        post = new HttpGet(base_url + "group/member/all/v2");

        //get connection timeout
        HttpParams httpParameters = new BasicHttpParams();
        // The config value is in seconds, so "10", which is also the fallback, becomes 10000 ms. A
        // non-numeric value throws NumberFormatException, which the catches below do not handle.
        timeoutConnection = 1000 * Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10);

        // for timeout
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        client = new DefaultHttpClient(httpParameters);

        try {

            Log.d(TAG, "uid:" + user_prefs.getString("uid",""));
            post.setHeader("Content-type", "application/json");
            // The uid and access-token headers identify the caller. Empty strings are sent when
            // the preferences hold no value.
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            HttpResponse response = client.execute(post);
            if (response != null) {

                // Each line gets a newline appended, and trim removes the final one. A read error
                // keeps whatever text was read so far, and the JSON parse then decides whether it
                // is usable.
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

                String str = sb.toString().trim();
                Log.d(TAG, sb.toString());
                JSONObject jObject = new JSONObject(str);
                // Code "0" means success. Any other code sets fail, and "99" also sets
                // accessDenied, which makes a map-screen caller log out.
                if (jObject.getString("code").equals("0")) {

                    // obtain friend request
                    JSONArray jObjectReq = jObject.getJSONArray("friendRequests");
                    // hasRequest is cleared only when the array is empty, so it stays true even if
                    // the database already holds every request below.
                    if (jObjectReq.length() > 0) {
                        for (int i = 0; i < jObjectReq.length(); i++) {

                            JSONObject req = jObjectReq.getJSONObject(i);
                            NotificationObj obj = new NotificationObj();
                            String id = String.valueOf(req.getLong("uid"));
                            String name;
                            try {
                                // req.get throws when msisdn is missing, so the name falls back to
                                // the first name alone. For example, fname Ann with msisdn 60123
                                // gives "Ann (60123)".
                                name = req.getString("fname") + " (" + req.get("msisdn") + ")";
                            } catch (JSONException e) {
                                name = req.getString("fname");
                            }

                            String pic = req.getString("pic");
                            long updated = req.getLong("updated");

                            obj.setUid(Integer.parseInt(id));

                            // check if need download image.
                            if (!req.isNull("pic") && !"".equals(pic)) {
                                if (!ImageStorage.checkifImageExists(pic)) {
                                    task.add(new ImageDownloader(mContext, req.getLong("uid"), req.getString("pic"), TAG));
                                } else {
                                    obj.setMsg(pic);
                                }
                            } else {
                                obj.setMsg("");
                            }

                            obj.setFrom(name);
                            obj.setType(1);
                            obj.setCreated(updated);

                            // A request is kept only when the database lacks this uid or holds it
                            // with an older created time. Only kept requests become notifications.
                            if (db.checkNonExistingOrOutdatedRequest(obj.getUid(), obj.getCreated()))
                                reqList.add(obj);
                        }

                        // add notification
                        db.add_request_notifications(reqList);
                        Log.d(TAG, "reqList: " + reqList.size());

                    } else
                        hasRequest = false;

                    JSONArray jObjectMember = jObject.getJSONArray("memberDetails");
                    for (int i = 0; i < jObjectMember.length(); i++) {

                        JSONObject member = jObjectMember.getJSONObject(i);
                        User user = new User();
                        user.setUid(member.getLong("uid"));
                        user.setFname(member.getString("fname"));
                        user.setRole(member.getInt("role"));

                        String pic = member.getString("pic");
                        // Same rule as for requests: a cached picture sets pic_url, an uncached
                        // one queues a download, and no picture sets an empty url.
                        if (!member.isNull("pic") && !"".equals(pic)) {
                            if (!ImageStorage.checkifImageExists(pic))
                                task.add(new ImageDownloader(mContext, user.getUid(), member.getString("pic"), TAG));
                            else
                                user.setPic_url(pic);
                        } else
                            user.setPic_url("");

                        // msisdn is parsed as a number and stored as text. That text is what
                        // remind-locate reminders and mLocateMemberNumber are compared against.
                        user.setPhone(String.valueOf(member.getLong("msisdn")));
                        user.setCountry(member.getString("country"));
                        user.setState(member.getInt("state"));
                        user.setOsType(member.getInt("osType"));
                        user.setAcceptedTime(member.getLong("acceptedTime"));

                        // One member in state 1 is enough to mark the team as having a valid
                        // member for the analytics branch.
                        if (member.getInt("state") == 1) {
                            hasValidMember = true;
                            Log.d(TAG, "set hasValidMember to true.");
                        }

                        // App Version
                        if (!member.isNull("appVersion") && !"".equals(member.getString("appVersion")))
                            user.setAppVersion(member.getString("appVersion"));
                        else
                            user.setAppVersion("1.0.0");
                        // optString returns an empty string if appVersion is missing entirely, so
                        // logging it does not abort the parse.
                        Log.d(TAG, "appVersion: " + member.optString("appVersion"));

                        // save state
                        UserState us = new UserState();
                        us.setUid(member.getLong("uid"));

                        // appState 1 means logged in, 2 means logged out, and 3 or 4 mean
                        // uninstalled. Any other value leaves both fields unset here.
                        if (member.getInt("appState") == 1) {
                            us.setLoggedIn(1);
                            us.setUnInstalled(0);
                            Log.d(TAG, "User is login state.");
                        } else if (member.getInt("appState") == 2) {
                            us.setLoggedIn(0);
                            us.setUnInstalled(0);
                            Log.d(TAG, "User is logout state.");
                        } else if (member.getInt("appState") == 3 || member.getInt("appState") == 4) {
                            us.setLoggedIn(0);
                            us.setUnInstalled(1);
                            Log.d(TAG, "User is uninstalled state.");
                        }

                        us.setLocService(member.getInt("locService"));
                        us.setShareLoc(member.getInt("shareLoc"));

                        // sosAccess is in seconds, hence the multiply by 1000, and 0 means no
                        // alert. With sos_period 3600, an alert 1800 s ago gives diff 1800000 ms;
                        // 1800000/1000 = 1800 < 3600, so the flag is set. An alert 4000 s ago
                        // clears it.
                        long sos = member.getLong("sosAccess");
                        if (sos != 0) {
                            Date lastUpdateDate = new Date(1000 * sos);
                            Long diff = Calendar.getInstance().getTimeInMillis() - lastUpdateDate.getTime();
                            Log.d(TAG, "diff:" + diff);
                            int duration = Integer.parseInt(config_prefs.getString("sos_period", "3600"));

                            if (diff/1000 < duration)
                                user.setIsSosTriggered(true);
                            else
                                user.setIsSosTriggered(false);
                        } else {
                            user.setIsSosTriggered(false);
                        }

                        // The three lists grow together, so index i refers to the same member in
                        // each.
                        list.add(user);
                        listUserState.add(us);
                        msisdnList.add(String.valueOf(user.getPhone()));

                        // obtain the uid if is remind locate and match
                        // with the member phone number
                        if ((from.equals("RemindLocate"))
                            && mLocateMemberNumber.equals(String.valueOf(member.getLong("msisdn")))) {
                            mLocateMemberUid = member.getLong("uid");
                            Log.d(TAG, "Obtained member uid for locate.");
                        }

                    }
                    // The full set of returned numbers is passed to the database before the
                    // members and states are written. This happens only when at least one member
                    // arrived; an empty team just sets hasMember false and leaves stored members
                    // untouched.
                    if (list.size() > 0) {

                        db.delete_invalid_members(msisdnList);
                        db.add_members(list);
                        db.add_state(listUserState);

                    } else
                        hasMember = false;

                } else {
                    fail = true;
                    Log.d(TAG, "Fail: response code is 200.");
                    if (jObject.getString("code").equals("99"))
                        accessDenied = true;
                }
            } else {
                Log.d(TAG, "Fail: response is null.");
                fail = true;
            }

        } catch (ConnectTimeoutException e) {
            Log.d(TAG, "Fail: ConnectTimeoutException.");
            fail = true;
        } catch (SocketTimeoutException e) {
            Log.d(TAG, "Fail: SocketTimeoutException.");
            fail = true;
        } catch (IOException e) {
            Log.d(TAG, "Fail: IOException.");
            fail = true;
        } catch (JSONException e) {
            Log.d(TAG, "Fail: JSONException," + e.toString());
            fail = true;
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!fail) {

            // Downloads start only after a successful fetch, so members with uncached pictures
            // were saved without a picture url.
            for (ImageDownloader t : task) {
                t.execute();
            }

            // from, fixed by the constructor, chooses which caller to refresh.
            if (from.equals("ManageMember")) {
                mActivity.loadDock();
                mActivity.updateList();
            } else if (from.equals("LocationDetails")) {
                mLocActivity.refreshUI();
            } else if (from.equals("MapFragment")) {
                // update the dock
                Intent refresh_intent = new Intent("update_dock");

                // The dock receiver gets edit_member_id 1 when members exist, or has_member false
                // when there are none.
                if (hasMember) {

                    // load dock
                    refresh_intent.putExtra("edit_member_id", (long) 1);

                    // check if fragment is still attached to activity
                    if (mFragment != null && mFragment.isAdded()
                            && user_prefs.getLong("retrieve_member_timestamp", 0) == 0
                            && user_prefs.getBoolean("pending_request_hint", true) && hasRequest) {
                        // prompt for pending friend request
                        String json = user_prefs.getString("client", "");
                        // The prompt appears at most once. It needs retrieve_member_timestamp
                        // still at 0, the hint flag still true and at least one request, and
                        // afterwards the flag is committed as false. The cached user list is read
                        // again just before use.
                        if (!json.equals("")) {
                            Gson gson = new Gson();
                            userList = gson.fromJson(json, new TypeToken<ArrayList<User>>() {}.getType());
                        }

                        // The first entry of the stored user list supplies the name shown in the
                        // prompt.
                        String name = userList.get(0).getFname();
                        PromptUserDialog.pendingFriendRequestPrompt(mFragment.getActivity(), name,
                                db.getFriendRequestCount());

                        if (user_prefs.edit().putBoolean("pending_request_hint", false).commit())
                            Log.d(TAG, "Pending request dialog is prompted.");
                    }

                    // Has members
                    // Facebook Event Logging
                    Long dif = System.currentTimeMillis() / 1000 - user_prefs.getLong("retrieve_member_timestamp", 0);
                    // retrieve_member_timestamp is in seconds and this class only reads it. The
                    // event is sent when more than 30 s have passed, which is always the case
                    // while it is still 0, since dif then equals the current epoch seconds.
                    if (dif.compareTo((long) 30) > 0) {
                        AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                        logger.logEvent("Has Members");
                        Log.d(TAG, "Log " + dif);

                        // Google Analytics Logging
                        // Build and send an Event.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Marketing")
                                .setAction("Has Members")
                                .build());
                    }

                    // Valid-member and pending-only events are exclusive. Either one is sent only
                    // when the Tune instance exists and the user's stored country is accepted by
                    // the fixed country list.
                    if (hasValidMember) {
                        // TUNE Logging - has valid member(s) in the team
                        // check for valid tune sdk country
                        if (Tune.getInstance() != null && ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", ""))) {
                            Tune.getInstance().measureEvent(new TuneEvent(mContext.getResources().getString(R.string.logging_has_valid_members)));
                            Log.d(TAG, "Logging Has Valid Members Event");
                        } else {
                            Log.d(TAG, "Tune is not initialized");
                        }
                    } else {
                        // TUNE Logging - has members but all are pending members (no valid member)
                        if (Tune.getInstance() != null && ValidationUtil.isTuneSDKAvailableCountry("MY,ID,IN,KR", user_prefs.getString("country", ""))) {
                            Tune.getInstance().measureEvent(new TuneEvent(mContext.getResources().getString(R.string.logging_has_pending_members_only)));
                            Log.d(TAG, "Logging Has Pending Members Only Event");
                        } else {
                            Log.d(TAG, "Tune is not initialized");
                        }
                    }

                    // --start: check if member already a valid member now.
                    if (isPreload) {
                        Log.d(TAG, "Its preload, perform checking now.");
                        locate_member_phone_prefs = mContext.getSharedPreferences("remind_locate_member_phone", Context.MODE_PRIVATE);
                        locate_member_name_prefs = mContext.getSharedPreferences("remind_locate_member_nickname", Context.MODE_PRIVATE);

                        // Each stored reminder maps a numeric key, which is also its alarm request
                        // code, to a member phone number. The same key holds the member's nickname
                        // in the second preference file.
                        for (Map.Entry<String, ?> entry : locate_member_phone_prefs.getAll().entrySet()) {
                            for ( int memberCount = 0; memberCount < list.size(); memberCount++)
                            if ((list.get(memberCount).getPhone().equals(String.valueOf(entry.getValue())))
                                && (list.get(memberCount).getState() == 1)) {
                                // drop the stored reminder
                                if (locate_member_phone_prefs.edit().remove(entry.getKey()).commit()
                                    && locate_member_name_prefs.edit().remove(entry.getKey()).commit()) {

                                    // The alarm is cancelled only when both preference entries
                                    // were removed and committed.
                                    Log.d(TAG,"cancel remind locate alarm because is valid member now :"
                                        + list.get(memberCount).getPhone() + " " + list.get(memberCount).getFname());
                                    // cancel alarm
                                    AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    Intent remindLocateIntent = new Intent(mContext, RemindLocateMemberReceiver.class);
                                    remindLocateIntent.setAction("com.bradaren.funa.PUSH_REMINDER");
                                    // pass in number to pickup shared preference tracker
                                    remindLocateIntent.putExtra("memberPhoneNum",String.valueOf(entry.getValue()));
                                    // pass in member name for future display if needed
                                    remindLocateIntent.putExtra("memberName",locate_member_name_prefs.getString(entry.getKey(), "nickname"));
                                    // pass in the alarm request code to obtain the scheduled alarm
                                    remindLocateIntent.putExtra("reminderRequestCode",Integer.parseInt(entry.getKey()));

                                    // For the cancel to find the scheduled alarm, this
                                    // PendingIntent must match the one used to schedule it: same
                                    // receiver, action and request code. Android ignores extras
                                    // when matching.
                                    PendingIntent remindPendingIntent = PendingIntent.getBroadcast(mContext, Integer.parseInt(entry.getKey()), remindLocateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    manager.cancel(remindPendingIntent);

                                }
                            }
                        }
                    }
                    // -- end : check if member already a valid member now.

                } else {
                    // load dock
                    // prompt for pending friend request
                    if (mFragment != null && mFragment.isAdded()
                            && user_prefs.getLong("retrieve_member_timestamp", 0) == 0
                            && user_prefs.getBoolean("pending_request_hint", true) && hasRequest) {

                        // With no members, the one-time pending-request prompt is tried first.
                        // When it does not apply, the add-member dialog opens on the first
                        // retrieval instead.
                        String json = user_prefs.getString("client", "");
                        if (!json.equals("")) {
                            Gson gson = new Gson();
                            userList = gson.fromJson(json, new TypeToken<ArrayList<User>>() {}.getType());
                        }

                        String name = userList.get(0).getFname();
                        PromptUserDialog.pendingFriendRequestPrompt(mFragment.getActivity(), name,
                            db.getFriendRequestCount());
                        if (user_prefs.edit().putBoolean("pending_request_hint", false).commit())
                            Log.d(TAG, "Pending request dialog is prompted.");
                    }
                    // has no members
                    else if ((mFragment != null) && mFragment.isAdded()
                            && (user_prefs.getLong("retrieve_member_timestamp", 0) == 0))
                        mFragment.promptAddMemberDialog();

                    refresh_intent.putExtra("has_member", false);
                }

                // set broadcast manager
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                // Sent through the local broadcast manager, so only receivers inside this app get
                // it.
                broadcastManager.sendBroadcast(refresh_intent);
            } else if (from.equals("RemindLocate")) {
                // activity is not null and not in destroyed state
                if (mRemindLocateMember != null && !mRemindLocateMember.isDestroyed()) {
                    // if is valid
                    if (db.get_member(mLocateMemberUid).getState() == 1) {
                        new GetAllMemberLocation(
                                mRemindLocateMember,
                                mRemindLocateMember,
                                mLocateMemberUid).execute();
                    } else if (db.get_member(mLocateMemberUid).getState() == 0) {
                        new RemindMemberRequest(
                                mRemindLocateMember,
                                mRemindLocateMember,
                                mLocateMemberUid).execute();
                    }
                }
            }

            // clear the warning
            warning_message_prefs.edit().putInt("warning_status", Const.STATUS_NO_STATUS).commit();

            // This runs after the warning status is reset, so the status bar check sees the
            // cleared state.
            if ((mFragment != null) && mFragment.isAdded())
                mFragment.checkingForStatusBarMessage();

        } else {

            // warning_no_data_connection defaults to true, so the no-data message shows unless
            // that flag has been stored as false.
            if (mFragment != null && mFragment.isAdded()) {
                if (warning_message_prefs.getBoolean("warning_no_data_connection", true))
                    mFragment.showNoDataMessage();
                else
                    mFragment.showServerBusyMessage();
            }

            // Access denied by the server logs the user out. Any other failure still draws the
            // locations already stored.
            if (from.equals("MapFragment") && mFragment.isAdded()) {
                if (!accessDenied)
                    mFragment.displayLocation();
                else
                    new LogoutHelper(mContext).logout();
            }

            // Tells the remind screen the fetch failed, provided the activity is still alive.
            if (from.equals("RemindLocate")) {
                // activity is not null and not in destroyed state
                if (mRemindLocateMember != null && !mRemindLocateMember.isDestroyed())
                    mRemindLocateMember.noInternetConnection();
            }

        }
    }

}
