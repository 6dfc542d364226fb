/*
 * Removes a group member on the server with an HTTP DELETE, then deletes the member locally and
 * cancels a pending reminder alarm for them. The constructor opens the preference stores and looks
 * up the member's phone number in FunaDB before the task starts. doInBackground sets fail on any
 * error and deletes the local member and check-in rows when the server confirms. On success
 * onPostExecute hands the id back to the EditMember activity, then cancels the first reminder
 * alarm whose stored phone matches and drops that entry from both reminder stores; on failure it
 * only shows a network error toast.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Map;

import model.FunaDB;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import service.RemindLocateMemberReceiver;

import view.EditMember;

public class DeleteMember extends AsyncTask<Void, Void, Void> {
    protected static final String TAG = "delete-member";
	/**
	 * Starts false and is set by each failure branch; onPostExecute reads it once to choose
	 * between cleanup and the error toast.
	 */
	private boolean fail = false;
    private String mNumber, mUid, uid, mMemberPhone;
    private FunaDB db;
    private Context mContext;
    private SharedPreferences user_prefs, token_prefs, config_prefs, locate_member_phone_prefs, locate_member_name_prefs;
    private EditMember mActivity;
    
    public DeleteMember(Context context, EditMember activity, long uid, long id) {
		this.mContext = context;
		this.mActivity = activity;
        // The id argument, as a string, is the member key used in the request address, the local
        // deletes and the activity callback.
        this.mUid = String.valueOf(id);
        this.uid = String.valueOf(uid);
        this.db = new FunaDB(context);
        this.user_prefs = context.getSharedPreferences("Users", 0);
        this.token_prefs = context.getSharedPreferences("token", 0);
        this.config_prefs = context.getSharedPreferences("config", 0);

        // Cancel remind member location if need.
        this.locate_member_phone_prefs = context.getSharedPreferences("remind_locate_member_phone", 0);
        // Both reminder stores are keyed by the same alarm request code stored as a string: one
        // maps it to the member's phone, the other to their nickname.
        this.locate_member_name_prefs = context.getSharedPreferences("remind_locate_member_nickname", 0);
        // Read now, while the member row still exists, because doInBackground may delete it before
        // onPostExecute needs the phone to find the alarm.
        this.mMemberPhone = this.db.get_member(id).getPhone();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// Address is the configured prefix plus "group/member/" plus the member id.
		HttpDelete post = new HttpDelete(this.config_prefs.getString("url_prefix", "https://api.sample-service.example/V.0.3.3/") + "group/member/" + this.mUid);
		HttpParams httpParameters = new BasicHttpParams();
		// Same seconds-to-milliseconds conversion as the connect timeout elsewhere: "10" gives
		// 10000 ms.
		int timeoutConnection = Integer.parseInt(this.config_prefs.getString("timeout_connection", "10"), 10) * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);

		try {
	        post.setHeader("Content-type", "application/json");
			post.setHeader("uid", this.user_prefs.getString("uid", ""));
	        post.setHeader("access-token", this.token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));

			Log.d(TAG, AppInfo.getVersion(mContext));

			HttpResponse response = client.execute(post);

			if(response!=null){
				if (response.getStatusLine().getStatusCode() == 200) {	// Successfully retrieve content from sever.
					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;

					try {
						while ((line = reader.readLine()) != null){
							// Each line gets a trailing newline; the trim below strips the last
							// one before parsing.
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
					JSONObject jsonObj = new JSONObject(result);
					// Only code "0" means the server removed the member; the local rows are
					// touched only in that case.
					if (jsonObj.getString("code").equals("0")){
                        Log.d(TAG, "delete local db:" + this.mUid);
						if (!this.db.delete_members(this.mUid) & !this.db.delete_checkins(this.mUid))
						{
							this.fail = true;
						}
					} else {
						this.fail = true;
					}
				} else {
					this.fail = true;
				}
	        }else{
	        	this.fail = true;
	        }
		}catch (ConnectTimeoutException | SocketTimeoutException e) {
			this.fail = true;
		} catch (IOException | JSONException e) {
			this.fail = true;
		} finally {
			// Releases this task's own client on every path.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);

		if (!this.fail){
            // Runs first so the activity updates for the removed member even if no reminder alarm
            // exists.
            this.mActivity.deleteMember(this.mUid);

            // Cancel remind locate member request alarm manually.
            Map<String, ?> allEntries = locate_member_phone_prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (entry.getValue().equals(this.mMemberPhone)){
                    // Keys are request codes saved as decimal strings, so parsing gives back the
                    // int used when the alarm was set.
                    int requestCode = Integer.parseInt(entry.getKey().toString());
                    // Falls back to "nickname" if the name store has no entry for this request
                    // code.
                    String name = this.locate_member_name_prefs.getString(entry.getKey(), "nickname");

                    Log.d(TAG, "Cancel Request Code: " + requestCode + " - " + name + " - " + this.mMemberPhone);

                    AlarmManager alarmManager = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
                    // The intent is rebuilt with the same receiver, action and request code as the
                    // scheduled one; PendingIntent matching ignores extras, so this matches the
                    // original and cancel removes its alarm.
                    Intent remindLocateIntent = new Intent(this.mContext, RemindLocateMemberReceiver.class);     // Get broadcast receiver for remind locate member.
                    remindLocateIntent.setAction("com.bradaren.funa.PUSH_REMINDER"); // Sets an Action for this intent.
                    remindLocateIntent.putExtra("memberPhoneNum", this.mMemberPhone);
                    remindLocateIntent.putExtra("memberName", name);
                    remindLocateIntent.putExtra("reminderRequestCode", requestCode);

                    // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before the
                    // new one is made.
                    PendingIntent pendingRemindLocateIntent = PendingIntent.getBroadcast(this.mContext, requestCode, remindLocateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarmManager.cancel(pendingRemindLocateIntent);

                    // Remove the request code from store shared preferences for record locate member.
                    if (this.locate_member_phone_prefs.edit().remove(String.valueOf(requestCode)).commit() && this.locate_member_name_prefs.edit().remove(String.valueOf(requestCode)).commit()){
                        Log.d(TAG, "Removed request code from sharedPreferences after notify.");
                    }
                    // Only the first reminder matching the phone is cancelled; the scan stops
                    // here.
                    break;
                }
            }
        }else{
            // Also shown when the server answered with a non-zero code, not only on network
            // errors.
            Toast.makeText(this.mContext, this.mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
        }
	}
}
