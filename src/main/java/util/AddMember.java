/*
 * AsyncTask that adds a contact as a group member on the server and then reacts on the UI thread.
 * Each constructor shortens the nickname and records which screen created the task. onPreExecute
 * loads prefs and the stored user list, which doInBackground reads, so the task must be started
 * with execute(). doInBackground PUTs the nick, number and country with the user's uid and access
 * token, and sets flags from the reply code. onPostExecute reads those flags to log analytics,
 * refresh the caller's member list, offer an SMS invite or show a toast, and schedule a reminder
 * alarm. Adding one's own number sends no request.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;

import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import service.RemindLocateMemberReceiver;

import view.ManageMember;
import view.MapFragment;

public class AddMember extends AsyncTask<Void, Void, Void> {

	protected static final String TAG = "add-member";
	private Context mContext;
	private ManageMember mActivity;
    private String mNumber;
    private String mName;
    private String mCountry;
    private ArrayList<User> userList = new ArrayList<User>();
    private SharedPreferences user_prefs;
    private SharedPreferences config_prefs;
    private SharedPreferences token_prefs;
    private String muid;
    /**
     * Records which constructor was used, and onPostExecute uses it to pick which screen's member
     * list to refresh; " " matches neither.
     */
    private String from;
    /**
     * These flags are set in doInBackground and read in onPostExecute; AsyncTask makes the
     * background writes visible on the UI thread.
     */
    private boolean network_fail = false;
    private boolean fail = false;
    private boolean isUrlBlockedCountryNumber = false;
    private MapFragment mFragment;
    private Tracker mTracker;
    private SharedPreferences locate_member_phone_prefs;
    private SharedPreferences locate_member_name_prefs;

    /**
     * Nickname rule: keep the text before the last space if that space is before index 15,
     * otherwise keep the first 15 characters. For example, "Mary Ann Smith" (last space at 8)
     * becomes "Mary Ann", and "Ann Lee" becomes "Ann". "Alexander" has no space, so lastIndexOf
     * returns -1, substring(0,-1) throws, and the catch keeps up to 15 characters, giving
     * "Alexander".
     */
    public AddMember(Context context, String nm, String num, String country){
        mContext =  context;
        mNumber = num;
        int nick_length;
        // nick_length is min(length, 15), the cap used by both the long-name path and the no-space
        // fallback.
        if (nm.length() < 15){
            nick_length = nm.length();
        }else {
            nick_length = 15;
        }
        try{
            if(nm.lastIndexOf(" ")<15)
            {
                mName = nm.substring(0,nm.lastIndexOf(" "));
            }
            else
            {
                mName = nm.substring(0,nick_length);
            }
        }catch(Exception e){
            mName = nm.substring(0,nick_length);
        }
        mCountry = country;
        from = " ";
    }

    /**
     * Same nickname trimming as above; keeps the ManageMember activity so its member list can be
     * reloaded after a successful add.
     */
    public AddMember(Context context, ManageMember activity, String nm, String num, String country){
    	mContext = context;
    	mActivity = activity;
        mNumber = num;
        int nick_length;
        if (nm.length() < 15){
            nick_length = nm.length();
        }else {
            nick_length = 15;
        }
        try{
            if(nm.lastIndexOf(" ")<15)
            {
                mName = nm.substring(0,nm.lastIndexOf(" "));
            }
            else
            {
                mName = nm.substring(0,nick_length);
            }
        }catch(Exception e){
            mName = nm.substring(0,nick_length);
        }
        mCountry = country;
        from = "ManageMember";
    }

    /**
     * Same nickname trimming as above; keeps the MapFragment so its member list can be reloaded
     * after a successful add.
     */
    public AddMember(Context context, MapFragment fragment, String nm, String num, String country){
        mContext = context;
        mFragment = fragment;
        mNumber = num;
        int nick_length;
        if (nm.length() < 15){
            nick_length = nm.length();
        }else {
            nick_length = 15;
        }
        try{
            if(nm.lastIndexOf(" ")<15)
            {
                mName = nm.substring(0,nm.lastIndexOf(" "));
            }
            else
            {
                mName = nm.substring(0,nick_length);
            }
        }catch(Exception e){
            mName = nm.substring(0,nick_length);
        }
        mCountry = country;
        from = "MapFragment";
    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		user_prefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        token_prefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        locate_member_phone_prefs = mContext.getSharedPreferences("remind_locate_member_phone", Context.MODE_PRIVATE);
        locate_member_name_prefs = mContext.getSharedPreferences("remind_locate_member_nickname", Context.MODE_PRIVATE);

        // "client" holds a JSON array of User, and a TypeToken is needed to deserialize the
        // generic list. Later steps treat userList.get(0) as the device's own user, so the list
        // must hold at least one entry.
        String json = user_prefs.getString("client", "");
        if(!json.equals(""))
        {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<User>>(){}.getType();
            userList = gson.fromJson(json, listType);
        }

        // The Facebook SDK is initialised here so AppEventsLogger can be used in onPostExecute.
        FacebookSdk.sdkInitialize(mContext);
        mTracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.analytics_global_config);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
        Log.d(TAG,"Device stored number: "+userList.get(0).getPhone());

        Log.d(TAG,"User passed number: "+mNumber);
        // Adding the device's own number skips the request entirely. The flags stay false, so
        // onPostExecute takes its success branch and shows the own-number toast.
        if(!mNumber.equals(userList.get(0).getPhone()))
        {
                HttpPut httpPut = new HttpPut(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/")+"group/member");
                HttpParams httpParameters = new BasicHttpParams();
                // The configured timeout is in seconds and is parsed in base 10 before scaling to
                // milliseconds, so the default "10" gives 10000 ms. A non-numeric value throws
                // NumberFormatException, which is not caught here.
                int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient client = new DefaultHttpClient(httpParameters);
                JSONObject params_object = new JSONObject();
                try {
                    params_object.put("nick", mName);
                    // The number is sent as a JSON number, so mNumber must contain digits only. A
                    // value such as "+1 555" makes parseLong throw NumberFormatException, which
                    // none of the catches below handle.
                    params_object.put("msisdn", Long.parseLong(mNumber));
                    params_object.put("country", mCountry);
                    httpPut.setHeader("Content-type", "application/json");
                    // The uid and access token come from prefs and are sent as empty strings when
                    // missing.
                    httpPut.setHeader("uid", user_prefs.getString("uid", ""));
                    httpPut.setHeader("access-token", token_prefs.getString("accessToken", ""));
                    httpPut.setHeader("app-version", AppInfo.getVersion(mContext));
                    StringEntity se = new StringEntity(params_object.toString(),"UTF-8");
                    httpPut.setEntity(se);
                    Log.d(TAG, user_prefs.getString("uid", ""));
                    Log.d(TAG, AppInfo.getVersion(mContext));
                    Log.d(TAG, params_object.toString());
                    HttpResponse httpResponse = client.execute(httpPut);
                    // A null response sets no flag, so onPostExecute treats it like success.
                    if(httpResponse != null)
                    {
                        // The whole body is read line by line into one string, and the stream is
                        // closed in finally even if reading fails.
                        InputStream is =httpResponse.getEntity().getContent();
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
                        String result = sb.toString();
                        result = result.trim();
                        JSONObject jObject = new JSONObject(result);
                        // Code "0" is success and needs no flag. Code "22" marks a blocked-country
                        // number, and any other code sets fail. A missing "code" key throws
                        // JSONException, which ends up as network_fail.
                        if(jObject.getString("code").equals("0"))
                        {
                        }
                        else
                        {
                            // code 22: the number's country is blocked, offer an SMS invite instead
                            if(jObject.getString("code").equals("22"))
                            {
                                isUrlBlockedCountryNumber = true;
                            }
                            else
                            {
                                fail = true;
                            }
                        }
                    }
                } catch (ConnectTimeoutException e) {
                    network_fail = true;
                    Log.d(TAG, "connect timeout");
                } catch (SocketTimeoutException e) {
                    network_fail = true;
                    Log.d(TAG, "socket timeout");
                } catch (IOException e) {
                    network_fail = true;
                    Log.d(TAG, "io exception");
                } catch (JSONException e) {
                    network_fail = true;
                    Log.d(TAG, "json exception");
                }
        }
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
        // A blocked-country reply sets neither flag, so it takes this success branch too, and the
        // invite dialog below handles it.
        if(!network_fail && !fail)
        {
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
            Bundle params = new Bundle();
            params.putString("uid", user_prefs.getString("uid", ""));
            params.putString("msisdn", user_prefs.getString("msisdn", ""));
            logger.logEvent("Add Member", params);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Marketing")
                    .setAction("Add Member")
                    .build());
            // Repeats the own-number check, because the own-number case also arrives here with
            // both flags false.
            if(!mNumber.equals(userList.get(0).getPhone()))
            {
                // Refreshes the member list of whichever screen created the task; the Context-only
                // constructor refreshes nothing.
                if (from.equals("ManageMember"))
                {
                    new GetMemberList(mContext,mActivity).execute();
                }
                else if(from.equals("MapFragment"))
                {
                    new GetMemberList(mContext, mFragment).execute();
                }

                if(isUrlBlockedCountryNumber)
                {
                    // The dialog cannot be dismissed by tapping outside, and only the positive
                    // button has an action: it opens a chooser to send an SMS invite carrying the
                    // user's first name.
                    new MaterialDialog.Builder(mContext)
                        .title(mContext.getResources().getString(R.string.add_us_number_dialog_title))
                        .content(mContext.getResources().getString(R.string.add_us_number_dialog_content, mName))
                        .cancelable(false)
                        .positiveText(mContext.getResources().getString(R.string.yes_dialog_action))
                        .negativeText(mContext.getResources().getString(R.string.no_dialog_action)).callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The stored number has no leading "+", so it is prefixed here to
                                // form an international smsto address.
                                Uri smsUri = Uri.parse("smsto:+"+mNumber);
                                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                                smsIntent.putExtra("sms_body", mContext.getResources().getString(R.string.invitation_text, userList.get(0).getFname()));

                                // The invite text is put in both sms_body and EXTRA_TEXT so that
                                // apps reading either extra get the message.
                                smsIntent.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.invitation_text, userList.get(0).getFname()));
                                mContext.startActivity(Intent.createChooser(smsIntent, mContext.getResources().getString(R.string.add_member_send_invite_chooser)));
                            }
                        }).show();
                }else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.add_member_toast, mName), Toast.LENGTH_SHORT).show();
                    // In-process broadcast so any local listener for "complete_remind_accept" can
                    // close its reminder flow.
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    Intent finish_intent = new Intent("complete_remind_accept");
                    broadcastManager.sendBroadcast(finish_intent);
                }

                AlarmManager am =(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
                // The current time in seconds serves as both the alarm request code and the prefs
                // key for this reminder. Two adds in the same second share a code, and
                // FLAG_UPDATE_CURRENT then replaces the first reminder's extras.
                int reminderRequestCode = (int)(System.currentTimeMillis()/1000);
                Intent checkMember = new Intent(mContext,RemindLocateMemberReceiver.class);
                checkMember.setAction("com.bradaren.funa.PUSH_REMINDER");
                checkMember.putExtra("memberPhoneNum", mNumber);
                checkMember.putExtra("memberName", mName);
                checkMember.putExtra("reminderRequestCode", reminderRequestCode);
                PendingIntent mAlarmIntent = PendingIntent.getBroadcast(mContext, reminderRequestCode, checkMember, PendingIntent.FLAG_UPDATE_CURRENT);
                // Set the alarm to fire after the configured reminder interval (in seconds).
                Calendar calendar = Calendar.getInstance();
                // The interval is in seconds and added to now; the default 86400 schedules the
                // reminder one day later.
                calendar.add(Calendar.SECOND, Integer.parseInt(config_prefs.getString("remind_locate_member_interval", "86400")));

                Log.d(TAG, "REMIND_LOCATE_MEMBER_INTERVAL: "+calendar.getTimeInMillis());
                // On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze;
                // older versions use plain set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmIntent);
                    Log.d(TAG, "Set alarm with setExactAndAllowWhileIdle.");
                }else {
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmIntent);
                    Log.d(TAG, "Set alarm with normal set.");
                }
                // Phone and nickname are stored under the same request-code key in two prefs
                // files, so a triggered reminder or a logout can look up or clear this reminder.
                if (locate_member_phone_prefs.edit().putString(String.valueOf(reminderRequestCode), mNumber).commit() && locate_member_name_prefs.edit().putString(String.valueOf(reminderRequestCode), mName).commit()) {
                    Log.d(TAG, "Stored phone number, nickname, and request code for reference when trigger/logout.");
                }

            }else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.add_own_number_toast, mNumber), Toast.LENGTH_SHORT).show();
            }
        }else {
            // network_fail takes precedence over fail when choosing the toast.
            if(network_fail)
            {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
            }
            else {
                // Any other server code gets the exceed toast with name and number, shown long,
                // and still sends the completion broadcast so the local flow can finish.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.add_member_exceed_toast, mName, mNumber), Toast.LENGTH_LONG).show();
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent finish_intent = new Intent("complete_remind_accept");
                broadcastManager.sendBroadcast(finish_intent);
            }

        }
	}
}
