/*
 * Posts the device id and a phone number to the resend endpoint to request another verification
 * SMS, under a non-cancelable progress dialog. doInBackground turns the reply into one of three
 * results held in fail and network_fail, and onPostExecute either shows the resend-limit dialog,
 * shows a network-error toast, or starts the fragment's timer and registers its receiver, then
 * dismisses the dialog.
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
import org.json.JSONException;
import org.json.JSONObject;

import view.VerificationFragment;

public class ResendVerificationSMS extends AsyncTask<Void, Void, Void>{

	private Context mContext;
	private SharedPreferences  config_prefs;
	private VerificationFragment mFragment;
	private ProgressDialog pDialog;
	private String result = "";
    private long msisdn = 0;
    /**
     * Hours shown in the resend-limit message; replaced from the reply only on code 30, and left
     * at 2 when that reply has no readable resendLimitHour.
     */
    private int resendLimitHour = 2;
	
	private boolean fail = false, network_fail = false;
	
	//Log Cat Tag;
	protected static final String TAG = "resend-verification-sms";
	
	/**
	 * msisdn must be decimal digits within long range, because Long.parseLong throws
	 * NumberFormatException otherwise, here in the constructor before the task starts.
	 */
	public ResendVerificationSMS(Context context, VerificationFragment fragment, String msisdn){
		mContext = context;
        this.msisdn = Long.parseLong(msisdn);
		mFragment = fragment;
		config_prefs = context.getSharedPreferences("config", 0);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		HttpPost post = new HttpPost(config_prefs.getString("url_prefix", "https://api.legacy.example/V.0.3.3/")+"user/authenticate/resend");
		HttpParams httpParameters = new BasicHttpParams();				
		// Decimal seconds from config, so "10" gives a 10000 ms connect timeout; the socket read
		// timeout is fixed at 10000 ms.
		int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10)*1000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;				
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		JSONObject json = new JSONObject();
        DeviceUtil deviceUtil = new DeviceUtil(mContext);
		
		try {
			json.put("udid", deviceUtil.getDeviceId());
			json.put("msisdn", msisdn);
			
			post.setHeader("Content-type", "application/json");
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
			
			StringEntity params = new StringEntity(json.toString(), "UTF-8");
			post.setEntity(params);
			Log.d(TAG, json.toString());
			HttpResponse response = client.execute(post);
			if (response != null){
			    InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                 
                StringBuilder sb = new StringBuilder();
                String line;
                 
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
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
                result = sb.toString().trim();

                JSONObject jObject = new JSONObject(result);

                // Code 30 marks a refused resend and reads its limit; any other code except 0 also
                // sets fail, so only code 0 with no exception leads to the success branch.
                if (jObject.getString("code").equals("30")) {
                	fail = true;
                    resendLimitHour = jObject.getInt("resendLimitHour");
                }
                else if (!jObject.getString("code").equals("0")) {
                    fail = true;
                }
			}
			else
				network_fail = true;
		} catch (ConnectTimeoutException e) {
			network_fail = true;
		} catch (SocketTimeoutException e) {
			network_fail = true;
		} catch (IOException e) {
			network_fail = true;
		} catch (JSONException e) {
			// A body that is not valid JSON, or has no code, is reported as a network failure
			// rather than a refused resend; with code 30 but no resendLimitHour, both flags end up
			// set.
			network_fail = true;
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void results) {
		super.onPostExecute(results);
		// fail is tested before network_fail, so in the both-set case from code 30 the limit
		// dialog shows with the default 2 hours.
		if(fail){
	        PromptUserDialog.generalInformDialog(mContext, mContext.getResources().getString(R.string.invalid_resend_content, resendLimitHour));
		}
		else if(network_fail){
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_toast), Toast.LENGTH_SHORT).show();
		}else{
            mFragment.startTimer();
			mFragment.registerReceiver();
		}
		
		// The dialog is dismissed on every path, after the result has been shown.
		if(pDialog.isShowing())
			pDialog.dismiss();
	}
}
