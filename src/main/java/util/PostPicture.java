/*
 * Runs a picture upload as an AsyncTask. onPreExecute shows a blocking progress dialog and opens
 * the preferences. doInBackground compresses and posts the bitmap, then reads the server's code.
 * onPostExecute dismisses the dialog and, on success, stores the file and its name. It then
 * continues either SetupProfile or EditMember, the screen named in the from field. The fail and
 * accessDenied flags carry the outcome from the background thread to the UI thread. Only the
 * activity field that matches from is set, so every screen call is guarded by that check.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import model.FunaDB;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import view.EditMember;
import view.SetupProfile;

/**
 * Uploads a profile picture as a base64 JPEG to "user/picture" (the user's own, muid 0) or to
 * "group/member/{muid}/picture" (a member). On success the picture is kept on storage under the
 * file name the server returns, recorded for the user or the member, and the flow of the screen
 * that started the upload goes on: SetupProfile or EditMember.
 */
public class PostPicture extends AsyncTask<Void, Void, Void> {

	protected static final String TAG = "post-picture";

	private Context mContext;
	private ProgressDialog pDialog;
	private Bitmap mBitmap;
	/**
	 * 0 selects the user's own endpoint and preference; any other value selects a member's
	 * endpoint and database row.
	 */
	private long mMuid = 0L;
	private String mName = "";
	/**
	 * File name from the server's "pic" field, set only when the code is "0".
	 */
	private String mPic = "";

	private SharedPreferences user_prefs;
	private SharedPreferences config_prefs;
	private SharedPreferences token_prefs;

	private SetupProfile mSetupProfileActivity;
	private EditMember mEditMemberActivity;
	/**
	 * Set by the constructor that ran; onPostExecute compares it to decide which activity to call.
	 */
	private String from = "";

	private boolean fail = false, accessDenied = false;

	public PostPicture(Context context, SetupProfile pSetupProfileActivity, Bitmap bitmap) {
		mContext = context;
		mSetupProfileActivity = pSetupProfileActivity;
		mBitmap = bitmap;
		from = "SetupProfile";
	}

	/**
	 * A muid of 0 uploads the user's own picture; any other muid is a member's, whose name is
	 * stored with it.
	 */
	public PostPicture(Context context, EditMember activity, Bitmap bitmap, long muid, String name) {
		mContext = context;
		mEditMemberActivity = activity;
		mBitmap = bitmap;
		mMuid = muid;
		mName = name;
		from = "EditMember";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
		// Not cancelable, so the screen stays blocked until onPostExecute dismisses the dialog.
		pDialog.setCancelable(false);
		pDialog.show();

		// Mode 0 is Context.MODE_PRIVATE.
		user_prefs = mContext.getSharedPreferences("Users", 0);
		config_prefs = mContext.getSharedPreferences("config", 0);
		token_prefs = mContext.getSharedPreferences("token", 0);

		Log.d(TAG, "From: " + from);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// For example, mMuid 42 gives "group/member/42/picture".
		String path = (mMuid == 0L) ? "user/picture" : "group/member/" + mMuid + "/picture";
		HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.service.example/api/") + path);
		HttpParams httpParameters = new BasicHttpParams();

		//Timeout configuration
		int timeout_connection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_connection);
		// The socket (read) timeout is fixed at 10000 ms, unlike the configured connect timeout.
		int timeout_socket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeout_socket);

		HttpClient client = new DefaultHttpClient(httpParameters);
		JSONObject json = new JSONObject();

		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// JPEG at quality 90, base64 with NO_WRAP, so the picture is a single-line string in
			// the JSON body.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			json.put("picture", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));

			post.setHeader("Content-Type", "application/json");
			post.setHeader("uid", user_prefs.getString("uid", ""));
			post.setHeader("access-token", token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));

			Log.d(TAG, path + " " + AppInfo.getVersion(mContext));

			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			post.setEntity(se);

			HttpResponse response = client.execute(post);

			if (response != null) {
				InputStream is = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				StringBuilder sb = new StringBuilder();
				try {
					// Lines are joined with no separator, which JSON parsing does not need.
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

				// A body that is not JSON, or has no "code", throws JSONException, which the catch
				// below turns into fail.
				JSONObject jsonResult = new JSONObject(sb.toString());

				if (jsonResult.getString("code").equals("0")) {
					mPic = jsonResult.getString("pic");
				} else {
					fail = true;
					// Code 99 marks access as denied; only the SetupProfile path acts on it
					// differently.
					if (jsonResult.getString("code").equals("99")) {
						accessDenied = true;
					}
				}
			} else {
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
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}

		if (!fail) {
			// The uploaded bitmap is the picture now served under mPic, so it is kept locally
			// instead of being downloaded again.
			if (!ImageStorage.checkifImageExists(mPic)) {
				ImageStorage.saveToSdCard(mBitmap, mPic);
			}
			// The user's own file name goes to the "pic_url" preference. A member's nickname and
			// file name go to the local database.
			if (mMuid == 0L) {
				user_prefs.edit().putString("pic_url", mPic).commit();
			} else {
				FunaDB db = new FunaDB(mContext);
				db.update_member_nick(mMuid, mName);
				db.update_member_pic(mMuid, mPic);
			}

			if (from.equals("SetupProfile")) {
				new PostToken(mContext, mSetupProfileActivity).execute();
			} else if (from.equals("EditMember")) {
				// On a normal-size screen EditMember stays open and shows the new picture; on any
				// other size it closes.
				boolean normalScreen = (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
						== Configuration.SCREENLAYOUT_SIZE_NORMAL;
				if (mMuid == 0L) {
					if (normalScreen) {
						mEditMemberActivity.updateLocDetailsProfile();
						mEditMemberActivity.updateToChangeProfilePicture(mPic);
					} else {
						mEditMemberActivity.closeActivity();
					}
				} else {
					// The member list is fetched again. Result code 5 with edit_member_id tells
					// EditMember's caller which member changed.
					new GetMemberList(mContext).execute();
					Intent intent = new Intent();
					intent.putExtra("edit_member_id", mMuid);
					mEditMemberActivity.setResult(5, intent);
					if (normalScreen) {
						mEditMemberActivity.updateToChangeProfilePicture(mPic);
						mEditMemberActivity.updateToChangeProfileName(mName);
					} else {
						mEditMemberActivity.finish();
					}
				}
			}
		} else {
			// Access denied sends SetupProfile back to login. From EditMember it is treated like
			// any other failure: only the toast is shown.
			if (accessDenied && from.equals("SetupProfile")) {
				mSetupProfileActivity.backToLoginScreen();
			} else {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
				// The profile itself is already saved, so the setup goes on without the picture.
				if (from.equals("SetupProfile")) {
					new PostToken(mContext, mSetupProfileActivity).execute();
				}
			}
		}
	}
}
