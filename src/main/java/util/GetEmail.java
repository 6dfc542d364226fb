/*
 * Fetches the user's email and primary email from the server in the background and reconciles them
 * with local preferences. onPreExecute opens three preference files. doInBackground then sends a
 * GET carrying uid, access-token and app-version headers, parses the JSON body, and fills email,
 * priEmail and fail. onPostExecute reads those fields back on the UI thread. A 404 is treated as
 * no address on the server rather than as a failure.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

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

public class GetEmail extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "get-email";
	private Context mContext;
	/**
	 * Set by doInBackground on any status other than 200 or 404, on a nonzero server code, or on a
	 * caught exception. When set, onPostExecute writes nothing.
	 */
	private boolean fail = false;
	/**
	 * Both start empty in the constructor, so onPostExecute can call equals on them even when a
	 * 404 left them unparsed.
	 */
	private String email, priEmail;
	private SharedPreferences user_prefs, config_prefs, token_prefs;

	public GetEmail(Context appContext){
		this.mContext = appContext;
		this.email = "";
		this.priEmail = "";
	}
	


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// fetch user settings
		user_prefs = mContext.getSharedPreferences(
				"Users", Context.MODE_PRIVATE);
		// fetch app config
		config_prefs = mContext.getSharedPreferences(
				"config", Context.MODE_PRIVATE);
		// fetch auth token
		token_prefs = mContext.getSharedPreferences(
				"token", Context.MODE_PRIVATE);
	}

	/**
	 * Relies on the preference fields opened in onPreExecute, which AsyncTask runs first on the UI
	 * thread.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// Creating HTTP client
		HttpGet post = new HttpGet(
				config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/")
				+"user/email");
		HttpParams  httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a 
		// connection is established.
		int timeoutConnection = Integer.parseInt(
				config_prefs.getString("timeout_connection", "10"), 10) * 1000;
		// The stored setting is read as base-10 seconds, so the default "10" becomes 10 * 1000 =
		// 10000 ms. A non-numeric value throws NumberFormatException, which none of the catches
		// below handle.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting 
		// for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		JSONObject json = new JSONObject();
		try {
			post.setHeader("Content-type", "application/json");
			post.setHeader("uid", user_prefs.getString("uid", ""));
			post.setHeader("access-token", token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));
			Log.d(TAG, AppInfo.getVersion(mContext));
			Log.d(TAG, json.toString());
			// send http request
			HttpResponse response = client.execute(post);
			Log.d(TAG, ""+response.getStatusLine().getStatusCode());
			// response
			if(response != null && response.getStatusLine().getStatusCode() == 200){
				Log.d(TAG, "Email found: "+response.getStatusLine().getStatusCode());
				// get response 
				InputStream is = response.getEntity().getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = rd.readLine()) != null) {
						// Lines are joined without separators, which leaves the JSON text intact.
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
				// check and process response
				Log.d(TAG, sb.toString());
				String result = sb.toString();
				JSONObject jsonResult = new JSONObject(result);
				// Code "0" means success. Both "email" and "primaryEmail" must then be present, or
				// getString throws a JSONException, which is caught below and sets fail.
				if(jsonResult.getString("code").equals("0")){
					email = jsonResult.getString("email");
					priEmail = jsonResult.getString("primaryEmail");
					Log.d(TAG, "Get email success.");
				} else{
					Log.d(TAG, "Failed to get email");
					fail = true;
				}
			}else if(response != null && response.getStatusLine().getStatusCode() == 404){
				// Leaves fail false and both addresses empty, so onPostExecute takes the
				// missing-address branch.
				Log.d(TAG, "Email not found: "+response.getStatusLine().getStatusCode());
			}else{
				Log.d(TAG, "Failed to get email");
				fail = true;
			}
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "ConnectTimeoutException error, please try again");
			fail = true;
		}catch (SocketTimeoutException e) {
			Log.d(TAG, "SocketTimeoutException error, please try again");
			fail = true;
		} catch (IOException e) {
			Log.d(TAG, "IOException error, please try again");
			fail = true;
		} catch (JSONException e) {
			Log.d(TAG, "JSONException error, please try again");
			fail = true;
		} finally {
			// Runs on every path, including the exceptions above, so the client's connections are
			// always released.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Reads fields written by doInBackground; AsyncTask makes them visible here after the
		// background step finishes.
		if(fail != true){
			// if primary email or email is missing
			if(priEmail.equals("") || email.equals("")){
				// update primary email
				new PostPrimaryEmail(mContext, UserInfo.getEmail(mContext)).execute();
				Log.d(TAG, "Call API post email to server");
				// set autocaptured email in the local app
				if(!email.equals("") && user_prefs.edit().putString("email", email).commit()){
					Log.d(TAG, "saved email to local db");
				}
			}else{
				// if found primary email
				if(user_prefs.edit().putString("email", email).commit()){
					Log.d(TAG, "saved email to local db");
				}
				// set flag for autocaptured primary email to true
				if(user_prefs.edit().putBoolean("autocaptured_email", true).commit()){
					Log.d(TAG, "Set autocaptured email flag to true");
				}
			}
		}else {
			Log.d(TAG, "Get email from server failed.");
		}
	}
}
