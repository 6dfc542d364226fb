/*
 * Posts the user's profile (first name, role and an optional email) to the user/profile endpoint
 * as an AsyncTask, then starts a follow-up task that depends on which screen launched it. Each
 * constructor stores its own activity and sets the from tag, which onPostExecute uses to choose
 * the next step: PostPicture or PostToken for the setup screen; PostEmail, PostPicture or an
 * in-place screen update for the edit screen. onPreExecute shows a non-cancelable progress dialog
 * and loads the preference files that doInBackground needs, and onPostExecute dismisses that
 * dialog. Failures set fail, and a server code of "99" also sets accessDenied.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import view.EditMember;
import view.SetupProfile;

public class PostProfile extends AsyncTask<Void, Void, Void>{
	
	protected static final String TAG = "post-profile";
	
	private Context mContext;
	private ProgressDialog pDialog;
	private String mName;
	private String mEmail;
	private int mRole;
	private Bitmap mBitmap;
	
	private SharedPreferences user_prefs;
	private SharedPreferences config_prefs;
	private SharedPreferences token_prefs;
	
	@SuppressWarnings("unused")
	private String uid = "", from = "";
	@SuppressWarnings("unused")
	private ArrayList<User> user = new ArrayList<>();
	
	private EditMember mEditMemberActivity;
	private SetupProfile mSetupProfileActivity;
	
	private boolean fail = false;
	
	/**
	 * These flags select the chained task. mChangeEmail is set only by the EditMember constructor
	 * and stays false for SetupProfile. accessDenied is set only when the server answers with code
	 * "99".
	 */
	private boolean mChangePic = false, mChangeEmail = false, accessDenied = false;
	private String mPhone;
	
	public PostProfile(Context context, EditMember activity, String name, String email, int role, Bitmap bitmap, String pPhone, boolean pChangePic, boolean pChangeEmail){
		mContext = context;
		mEditMemberActivity = activity;
		mName = name;
		mEmail = email;
		mRole = role;
		mBitmap = bitmap;
		mPhone = pPhone;
		mChangePic = pChangePic;
		mChangeEmail = pChangeEmail;
		// onPostExecute relies on this tag alone to know which activity field was set; the other
		// activity field stays null.
		from = "EditMember";
	}
	
	public PostProfile(Context context, SetupProfile pSetupProfileActivity, String name, String email, int role, Bitmap bitmap, String pPhone, boolean pChangePic){
		mContext = context;
		mSetupProfileActivity = pSetupProfileActivity;
		mName = name;
		mEmail = email;
		mRole = role;
		mBitmap = bitmap;
		mPhone = pPhone;
		mChangePic = pChangePic;
		from = "SetupProfile";
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
		// Not cancelable, so the user waits until onPostExecute dismisses it.
		pDialog.setCancelable(false);
		pDialog.show();

		user_prefs = mContext.getSharedPreferences("Users", 0);
		config_prefs = mContext.getSharedPreferences("config", 0);
		token_prefs = mContext.getSharedPreferences("token", 0);
		
		Log.d(TAG, "From: "+from);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/")+"user/profile");
        HttpParams httpParameters = new BasicHttpParams();
        
      //Timeout configuration
        int timeout_connection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)*1000;
        // The stored timeout is in seconds: "10" becomes 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_connection);
        int timeout_socket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeout_socket);
        
        HttpClient client = new DefaultHttpClient(httpParameters);
		JSONObject json = new JSONObject();
		
		try {
			json.put("fname", mName);
			// The last name is always sent empty, and the whole name goes in fname.
			json.put("lname", "");
			json.put("role", mRole);
			// An empty email leaves the key out of the body entirely, so the server gets no email
			// field rather than a blank one.
			if (!mEmail.equals("")) {
				json.put("email", mEmail);
			}
			
			post.setHeader("Content-type", "application/json");
			post.setHeader("uid", user_prefs.getString("uid", ""));
			post.setHeader("access-token", token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));
			
			Log.d(TAG, AppInfo.getVersion(mContext));
			
			StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
			post.setEntity(se);
			
			Log.d(TAG, json.toString());
			
			HttpResponse response = client.execute(post);
			
			// Any non-null response has its body parsed whatever the HTTP status, so the JSON
			// "code" field alone decides success; a body that isn't JSON ends in JSONException and
			// counts as a failure.
			if(response != null){
				InputStream is = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				
				StringBuilder sb = new StringBuilder();
				try {
					for (String line = null; (line = reader.readLine()) != null;) {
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
				JSONObject jsonResult = new JSONObject(result);
				
				// On code "0" nothing more happens here; the follow-up work runs in onPostExecute.
				if(jsonResult.getString("code").equals("0")){
					
				}else{
					fail = true;
					
					// Code "99" marks access denied, and onPostExecute acts on it only for the
					// setup screen.
					if(jsonResult.getString("code").equals("99")) {
						accessDenied = true;
					}
				}
			}else{
				fail = true;
				Log.d(TAG, "Response null");
			}
		} catch (ConnectTimeoutException e) {
			fail = true;
			Log.d(TAG, "ConnectTimeoutException error");
		} catch (SocketTimeoutException e) {
			fail = true;
			Log.d(TAG, "SocketTimeoutException error");
		} catch (IOException e) {
			fail = true;
			Log.d(TAG, "IOException error");
		} catch (JSONException e) {
			fail = true;
			Log.d(TAG, "JSONException error");
		} finally {
			// Releases the client's connections on every path, including after an exception.
			client.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The dialog is dismissed before either branch runs, so it never stays up behind a failure
		// toast or a chained task's own UI.
		if(pDialog.isShowing()){
			pDialog.dismiss();
		}
		
		if(!fail){
			if(from.equals("SetupProfile")){
				
				// The event is recorded only when the SDK instance exists and
				// ValidationUtil.isTuneSDKAvailableCountry accepts the stored country against the
				// list "MY,ID,IN,KR"; a missing country is passed as "".
				if(Tune.getInstance() != null && ValidationUtil.isTuneSDKAvailableCountry(
						"MY,ID,IN,KR", user_prefs.getString("country", ""))) {
					Tune.getInstance().measureEvent(new TuneEvent(
							mContext.getResources().getString(R.string.logging_setup_profile)));
					Log.d(TAG, "Logging Setup Profile Event");
				} else {
					Log.d(TAG, "Tune is not initialized");
				}
				// On the setup screen a new picture goes to PostPicture; otherwise PostToken runs
				// next.
				if(mChangePic){
					PostPicture postPicture = new PostPicture(mContext, mSetupProfileActivity, mBitmap);
					postPicture.execute();
				}else{
					PostToken postToken = new PostToken(mContext, mSetupProfileActivity);
					postToken.execute();
				}
				
			}else if(from.equals("EditMember")){
				// When both picture and email changed, one PostEmail task gets the bitmap and the
				// picture flag. A picture-only change goes to PostPicture, and an email-only
				// change goes to PostEmail with no bitmap.
				if(mChangePic && mChangeEmail){
					PostEmail postEmail = new PostEmail(mContext, mEditMemberActivity, mEmail, mBitmap, mChangePic);
					postEmail.execute();
				}else if(mChangePic){
					PostPicture postPicture = new PostPicture(mContext, mEditMemberActivity, mBitmap, 0L, "");
					postPicture.execute();
				}else if(mChangeEmail){
					PostEmail postEmail = new PostEmail(mContext, mEditMemberActivity, mEmail, null, false);
					postEmail.execute();
				}else{
					// With nothing left to upload, the screenLayout size bits decide: a
					// normal-size screen has the activity refresh its details and name in place,
					// while small, large or xlarge screens close the activity.
					if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						mEditMemberActivity.updateLocDetailsProfile();
						mEditMemberActivity.updateToChangeProfileName(mName);
					} else {
						mEditMemberActivity.closeActivity();
					}
				}
			}
		}else{
			// Access denied sends the setup screen back to login; on the edit screen, and for
			// every other failure, only a network-error toast appears.
			if(accessDenied && from.equals("SetupProfile")) {
				mSetupProfileActivity.backToLoginScreen();
			} else {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
