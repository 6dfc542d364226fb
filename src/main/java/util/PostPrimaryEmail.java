/*
 * Sends one email address to the server's user/email endpoint as an AsyncTask and, on success,
 * saves a flag and shows a dialog. onPreExecute loads the Users, config and token preference files
 * on the UI thread. doInBackground reads them to build the URL, headers and timeouts, posts
 * {"email": ...} and parses the reply. onPostExecute reads the fail flag set in the background to
 * pick the outcome. The task has to be started through execute() so that the preference fields are
 * set before doInBackground runs; every failure ends in a log line only.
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

public class PostPrimaryEmail extends AsyncTask<Void, Void, Void> {
	
	private Context mContext;
	private String mEmail;
	
	/**
	 * Set by doInBackground on each failure path and read by onPostExecute; AsyncTask makes the
	 * background write visible to the UI-thread callback.
	 */
	private boolean fail = false;
	
	private static final String TAG = "post-pri-email";
	private SharedPreferences user_prefs;
	private SharedPreferences config_prefs;
	private SharedPreferences token_prefs;
	
	public PostPrimaryEmail(Context pContext, String pEmail){
		mContext = pContext;
		mEmail = pEmail;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Mode 0 is private mode; these handles stay null until this runs, so doInBackground
		// relies on onPreExecute having run first.
		user_prefs = mContext.getSharedPreferences("Users", 0);
		config_prefs = mContext.getSharedPreferences("config", 0);
		token_prefs = mContext.getSharedPreferences("token", 0);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The endpoint is the stored url_prefix plus "user/email", with a built-in prefix used
		// when none is saved.
		HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.service.example/V.0.3.3/")+"user/email");
        HttpParams httpParameters = new BasicHttpParams();
        
        //Timeout configuration
        int timeout_connection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)*1000;
        // The stored connection timeout is in seconds, parsed in base 10 and scaled to
        // milliseconds: the default "10" gives 10000 ms, matching the fixed read timeout below.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_connection);
        int timeout_socket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeout_socket);
        
        HttpClient client = new DefaultHttpClient(httpParameters);
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("email", mEmail);
			
			post.setHeader("Content-type", "application/json");
			// Identity and token headers fall back to empty strings when nothing is stored, so the
			// request is still sent and the server's reply decides the result.
			post.setHeader("uid", user_prefs.getString("uid", ""));
			post.setHeader("access-token", token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));
			
			Log.d(TAG, AppInfo.getVersion(mContext));
			
			StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
			post.setEntity(se);
			
			Log.d(TAG, json.toString());
			
			HttpResponse response = client.execute(post);
			
			Log.d(TAG, (response.getStatusLine().getStatusCode())+"");
			
			// Only a 200 response has its body read; success further needs the JSON "code" field
			// to be the string "0".
			if(response != null && response.getStatusLine().getStatusCode() == 200){
				InputStream is = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				
				StringBuilder sb = new StringBuilder();
				try {
					// Lines are joined without separators, which keeps a single JSON document
					// intact for parsing.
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
				
				// A missing "code" key makes getString throw JSONException, which the catch below
				// also turns into a failure.
				if(jsonResult.getString("code").equals("0")){
					Log.d(TAG, "Post primary email successfully");
				}else{
					Log.d(TAG, "Failed to post primary email");
					fail = true;
				}
			}else{
				Log.d(TAG, "server response error "+response.getStatusLine().getStatusCode());
				fail = true;
			}
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "ConnectTimeoutException error, please try again");
			fail = true;
		} catch (SocketTimeoutException e) {
			Log.d(TAG, "SocketTimeoutException error, please try again");
			fail = true;
		} catch (IOException e) {
			Log.d(TAG, "IOException error, please try again");
			fail = true;
		} catch (JSONException e) {
			Log.d(TAG, "JSONException error, please try again");
			fail = true;
		} finally {
			// Runs on every path, so the client's connections are released whether the request
			// succeeded or threw.
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(!fail){
			// commit() writes synchronously and returns true only when the flag was saved, so the
			// log line confirms it was stored.
			if(user_prefs.edit().putBoolean("autocaptured_email", true).commit()){
				Log.d(TAG, "Set autocaptured email flag to true");
			}
			Log.d(TAG, "auto-capture and post email done.");
			PromptUserDialog.autoCaptureEmailDialog(mContext, mEmail);
		}else{
			Log.d(TAG, "auto-capture and post email failed.");
		}
	}
	
}
