/*
 * Sends a group/member/ignore request for one member id using the Apache HTTP client, and on
 * success hides that member in the local database. The constructor opens the database helper and
 * the preferences that doInBackground reads. doInBackground only sets the fail flag, and
 * onPostExecute uses it either to update FunaDB and notify the notification page, or to show a
 * network error toast. A progress dialog is created for every caller but shown only for
 * "notification-page".
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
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

public class IgnoreInvitation extends AsyncTask<Void, Void, Void>{

	protected static final String TAG = "ignore-invitation";

	private Context mContext;
	private FunaDB db;
	/**
	 * Caller tag, where only "notification-page" gets the blocking dialog and the
	 * update_notification broadcast.
	 */
	private String from = "";
	private SharedPreferences user_prefs;
	private SharedPreferences token_prefs;
	private SharedPreferences config_prefs;
	private ProgressDialog pDialog;
	/**
	 * Member id, sent as "muid" in the JSON body and passed to updateDisplayStatus on success.
	 */
	private long muid = 0;
	/**
	 * Set by a non-200 status, a reply code other than "0", or any caught exception.
	 */
	private boolean fail = false;

	public IgnoreInvitation(Context context, String	from, long muid) {
		this.mContext = context;
		this.db = new FunaDB(context);
		this.muid = muid;
		this.from = from;
		this.user_prefs	= context.getSharedPreferences("Users", Context.MODE_PRIVATE);
		this.token_prefs= context.getSharedPreferences("token", Context.MODE_PRIVATE);
		this.config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	
	@Override 
	protected void onPreExecute() {
	    super.onPreExecute();
	    // Created for every caller so onPostExecute can call isShowing() without a null check, but
	    // shown only for the notification page.
	    pDialog = new ProgressDialog(mContext);
	    if(from.equals("notification-page")){
	    	pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
	    	pDialog.setCancelable(false);
	    	pDialog.show();
	    }
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.legacy.example/V.0.3.3/")+"group/member/ignore");
		HttpParams httpParameters = new BasicHttpParams();
        // timeout_connection is in seconds, so "10" becomes 10000 ms.
        int timeout = Integer.parseInt(config_prefs.getString("timeout_connection","10"), 10) *1000;
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		JSONObject json = new JSONObject();
		try {
			// The body is a single field, so a muid of 42 produces {"muid":42}.
			json.put("muid", muid);
			post.setHeader("Content-type", "application/json");
			post.setHeader("uid",		user_prefs.getString("uid", ""));
			post.setHeader("access-token", token_prefs.getString("accessToken", ""));
			post.setHeader("app-version", AppInfo.getVersion(mContext));
			Log.d(TAG, AppInfo.getVersion(mContext));
			StringEntity params =new StringEntity(json.toString(),"UTF-8");
			post.setEntity(params);
			Log.d(TAG,json.toString());
			HttpResponse response = client.execute(post);
			
			// Only an HTTP 200 body is read, and any other status fails without its body being
			// parsed.
			if(response != null && response.getStatusLine().getStatusCode() == 200){
				InputStream is = null;
		        BufferedReader br = null;
		        StringBuilder sb = null;
                is = response.getEntity().getContent();
                br = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                String line; 
                try { 
                        while((line = br.readLine()) != null) {
                                sb.append(line+"\n"); 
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
				String result=sb.toString().trim();
											
				JSONObject jObject = new JSONObject(result);
				// Even with HTTP 200, a JSON code other than "0" counts as failure.
				if(!jObject.getString("code").equals("0")){
					fail = true;
				}
			}else{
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
			// Runs on every path, success or exception, so the client's connections are released.
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	
	protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    if (pDialog.isShowing()){
	    	pDialog.dismiss();
	    }
	    if(!fail){
	    	// The local display status is cleared only after the server confirms, so on failure
	    	// the row is left untouched.
	    	db.updateDisplayStatus(muid, false);
	    	if(from.equals("notification-page")){
	    		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
				Intent notification_intent = new Intent("update_notification");
				broadcastManager.sendBroadcast(notification_intent);
	    	}
	    }else{
	    	// The failure toast appears for every caller, including callers that never saw a
	    	// dialog.
	    	Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
	    }
	}
}
