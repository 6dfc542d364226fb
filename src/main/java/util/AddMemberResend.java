/*
 * Sends a resend request for the group member given by uid, unless the number being added equals
 * the phone of the first stored user, then tells the user how it went. The constructor shortens
 * the display name, onPreExecute loads the preferences and stored users, doInBackground sends an
 * authenticated GET and turns the reply code into flags, and onPostExecute reads those flags to
 * refresh the list through GetMemberList and show a toast or a share chooser. AsyncTask runs these
 * steps in that order, so the flags are always set before they are read.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import view.MapFragment;

public class AddMemberResend extends AsyncTask<Void, Void, Void> {
	protected static final String TAG = "add-member-resend";

	private ArrayList<User> userList = new ArrayList<User>();
	private Context mContext;
	private SharedPreferences user_prefs, config_prefs, token_prefs;
	private MapFragment mFragment;
	private String muid, mNumber, mName;
	/**
	 * Outcome flags: network_fail is set for a timeout, I/O or JSON error, and the other three
	 * come from the reply's code field. All stay false when no request is made.
	 */
	private boolean network_fail = false, fail = false, isUrlBlockedCountryNumber = false, exceedLimit = false;

	public AddMemberResend(Context context, MapFragment fragment, String uid, String name, String number) {
		mContext = context;
		mFragment = fragment;

		mNumber = number;

		// Caps the fallback cut so substring never runs past the end: a 20-character name gives
		// 15, a 9-character name gives 9.
		int maxLength = (name.length() < 15) ? name.length() : 15;

		// Keeps the text before the last space when that space lies before index 15, so "Ann Lee"
		// gives "Ann". With no space, lastIndexOf returns -1, which passes the check but makes
		// substring throw, so the catch takes the first maxLength characters instead; a last space
		// at index 15 or later takes the same cut.
		try {
			if (name.lastIndexOf(" ") < 15) {
				mName = name.substring(0, name.lastIndexOf(" "));
			} else {
				mName = name.substring(0, maxLength);
			}
		} catch (Exception e) {
			mName = name.substring(0, maxLength);
		}

		muid = uid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		user_prefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
		config_prefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		token_prefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
		
		// The "client" entry holds the users as a JSON list; the empty default keeps the empty
		// list made at field setup.
		String json = user_prefs.getString("client", "");

		if (!json.equals("")) {
			userList = (new Gson()).fromJson(json, new TypeToken<ArrayList<User>>() {}.getType());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "Device stored number: " + userList.get(0).getPhone());
		Log.d(TAG, "User passed number: " + mNumber);

		// Entry 0 is treated as the device's own user; a matching number sends nothing and leaves
		// every flag false.
		if (!mNumber.equals(userList.get(0).getPhone())) {
			HttpGet httpGet = new HttpGet(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/") + "group/member/" + muid + "/resend?v=2");

			HttpParams httpParameters = new BasicHttpParams();

			// The stored timeout is in seconds and parsed as base 10, so the default "10" gives
			// 10000 ms.
			int connection_timeout = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);

			int socket_timeout = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, socket_timeout);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			JSONObject json = new JSONObject();

			try {
				httpGet.setHeader("Content-type", "application/json");
				httpGet.setHeader("uid", user_prefs.getString("uid", ""));
				httpGet.setHeader("access-token", token_prefs.getString("accessToken", ""));
				httpGet.setHeader("app-version", AppInfo.getVersion(mContext));

				Log.d(TAG, user_prefs.getString("uid", ""));
				Log.d(TAG, AppInfo.getVersion(mContext));
				Log.d(TAG, json.toString());

				// Execute GET request to the given URL
				HttpResponse httpResponse = httpClient.execute(httpGet);

				/* Checking response */
				if (httpResponse != null) {
					// The body is read line by line and then trimmed; a read error keeps the lines
					// read so far, and the stream is closed either way.
					InputStream in = httpResponse.getEntity().getContent();

					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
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
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG, sb.toString());
					String result = sb.toString().trim();

					JSONObject jObject = new JSONObject(result);
					// Code "0" sets no flag, "20" and "22" each set their own flag, and any other
					// code sets fail.
					if (!jObject.getString("code").equals("0")) {
						if (jObject.getString("code").equals("20")) {
							exceedLimit = true;
						} else if(jObject.getString("code").equals("22")) {
							isUrlBlockedCountryNumber = true;
						} else {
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
				// A body that is not JSON or has no code field gets the same network error toast
				// as a timeout.
				network_fail = true;
				Log.d(TAG, "json exception");
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Replies with code "20" or "22" still refresh the member list; fail alone shows nothing.
		if (!network_fail && !fail) {
			if (!mNumber.equals(userList.get(0).getPhone())) {
				new GetMemberList(mContext, mFragment).execute();

				if (exceedLimit) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.add_member_exceed_toast, mName, mNumber), Toast.LENGTH_LONG).show();
				} else if (isUrlBlockedCountryNumber) {
					// For code "22" no toast is shown; a plain-text share chooser opens with
					// invitation text built from the stored user's first name.
					String inviteMessage = mContext.getResources().getString(R.string.invitation_text, userList.get(0).getFname());
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
					mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.add_member_send_invite_chooser)));
				} else {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.add_member_toast, mName), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Reached only when no request was sent.
				Toast.makeText(mContext, mContext.getResources().getString(R.string.add_own_number_toast, mNumber), Toast.LENGTH_SHORT).show();
			}
		} else if (network_fail) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
		}
	}
}
