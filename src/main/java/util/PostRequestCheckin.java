/*
 * Posts a check-in request for one group member, identified by uid, to the server's
 * group/member/checkin/request endpoint, then tells the user the result. onPreExecute shows a
 * non-cancelable progress dialog and loads the preference files. doInBackground sends {"muid":
 * number} over HttpURLConnection with auth headers and parses the JSON reply. onPostExecute
 * dismisses the dialog and shows either a confirmation naming the member or a retry toast. mFailed
 * carries the result from the background thread to the UI callback.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestCheckin extends AsyncTask<Void, Void, Void>{
	
	private static final String TAG = "post-request-checkin";
	
	private Context mContext;
	private String mUid, mMemberName;
	private ProgressDialog mDialog;
	
	private SharedPreferences mConfigPrefs;
	private SharedPreferences mUserPrefs;
	private SharedPreferences mTokenPrefs;
	
	/**
	 * Declared as a boxed Boolean but only ever assigned true or false, so unboxing it in
	 * onPostExecute never meets null.
	 */
	private Boolean mFailed = false;
	
	public PostRequestCheckin(Context pContext, String pUid, String pMemberName) {
		mContext = pContext;
		mUid = pUid;
		mMemberName = pMemberName;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
		mDialog.setCancelable(false);
		mDialog.show();
		
		mUserPrefs = mContext.getSharedPreferences("Users", 0);
        mTokenPrefs = mContext.getSharedPreferences("token", 0);
        mConfigPrefs = mContext.getSharedPreferences("config", 0);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.service.example/app/")+"group/member/checkin/request");
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			// The stored timeout is in seconds: the default "10" gives 10000 ms, the same as the
			// fixed read timeout.
			int timeout_connection = Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10)*1000;
			int timeout_socket = 10000;
			
			conn.setConnectTimeout(timeout_connection);
			conn.setReadTimeout(timeout_socket);
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
			conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
			conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			JSONObject jsonParam = new JSONObject();
			// The uid string is sent as a JSON number, so "42" goes out as 42 rather than "42".
			jsonParam.put("muid", Integer.parseInt(mUid));
			
			OutputStream outputStream = conn.getOutputStream();
			
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
	        bufferedWriter.write(jsonParam.toString());
	        bufferedWriter.flush();
	        // Closing the writer also closes the request body stream, so the whole body is written
	        // before getResponseCode below waits for the reply.
	        bufferedWriter.close();
			
			conn.connect();
			
			int response = conn.getResponseCode();
			
			Log.d(TAG, "Response:" + response);
			
			InputStream inputStream;
			// For a status of 400 or above, HttpURLConnection gives the body through
			// getErrorStream, since getInputStream would throw. A null error stream (no body) is
			// turned into an IOException so the failure path runs.
			if(response >= 400){
				inputStream = conn.getErrorStream();
				if(inputStream == null) throw new IOException("Response:" + response);
			}else{
				inputStream = conn.getInputStream();
			}
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			
			StringBuilder sBuilder = new StringBuilder();
			
			try {
				for (String line = null; (line = bufferedReader.readLine()) != null;){
					// Each line gets a trailing newline, and trim() below removes the last one
					// before parsing.
					sBuilder.append(line+"\n");
				}
			} catch (IOException e) {
					e.printStackTrace();
			} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			
			Log.d(TAG, sBuilder.toString());
			
			String jString = sBuilder.toString().trim();
			JSONObject jObject = new JSONObject(jString);
			
			// Success needs the JSON "code" to be "0". An error body with any other code sets
			// mFailed, and a body that isn't JSON reaches the JSONException catch instead.
			if(jObject.getString("code").equals("0")){
				Log.d(TAG, "Post request checkin successfully.");
			}else{
				mFailed = true;
			}
			
		} catch (MalformedURLException e) {
			mFailed = true;
			Log.d(TAG, e.toString());
		} catch (IOException e) {
			mFailed = true;
			Log.d(TAG, e.toString());
		} catch (JSONException e) {
			mFailed = true;
			Log.d(TAG, e.toString());
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		if(!mFailed) {
			// The success text is a formatted string resource that takes the member's name as its
			// argument.
			PromptUserDialog.generalInformDialog(mContext, mContext.getResources().getString(R.string.request_checkin_success_dialog_content, mMemberName));
		} else {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_attemptagain_toast), Toast.LENGTH_SHORT).show();
		}
	}
	
}
