/*
 * Fetches the signed-in user's subscription status from the server's subscription/info endpoint on
 * a background thread, stores it through MonthlyBasicManager, and tells the calling screen about
 * it through local broadcasts. onPreExecute opens the preference files that doInBackground later
 * reads for the URL prefix, timeout, uid and token, so the task has to be started with execute().
 * doInBackground reports its outcome only through the mFailed and mNoSubscription flags.
 * onPostExecute reads mFailed together with the caller tag to choose which broadcasts to send,
 * whether to dismiss the dialog, or whether to schedule another attempt.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bradaren.funa.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters, reports no progress and returns no value, so results travel from the
 * background thread to onPostExecute only through the fields below.
 */
public class GetSubscriptionInfo extends AsyncTask<Void, Void, Void> {
    private final String TAG = "get-subs-info";

    private Context mContext;
    /**
     * Caller tag; only "Subscription" and "MapFragment" change behaviour, and any other value
     * still stores the result but shows no dialog and sends no broadcast.
     */
    private String from;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    private SharedPreferences admob_prefs;
    /**
     * Set when the request throws, or when the reply's code is neither "0" nor "404".
     */
    private boolean mFailed;
    /**
     * Set when the server reports code "404", meaning the account has no subscription.
     */
    private boolean mNoSubscription;
    /**
     * Created only for the "Subscription" caller and null for every other one, which is why each
     * dismiss below checks for null first.
     */
    private ProgressDialog pDialog;
    private MonthlyBasicManager mMonthlyBasicManager;

    public GetSubscriptionInfo(Context pContext, String pFrom) {
        mContext	= pContext;
        from		= pFrom;
        mFailed = false;
        mNoSubscription = false;
        mMonthlyBasicManager = new MonthlyBasicManager(pContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The preferences are opened here on the UI thread rather than in the constructor, and
        // doInBackground depends on them being set.
        mUserPrefs  = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        admob_prefs = mContext.getSharedPreferences("admob_ads", Context.MODE_PRIVATE);

        // Only the Subscription screen is blocked by a non-cancelable loading dialog, while
        // MapFragment refreshes silently.
        if(from.equals("Subscription")){
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getResources().getString(R.string.progress_loading_dialog_content));
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.app.example/api/")+"subscription/info");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // timeout_connection holds whole seconds as a decimal string, so the default "10"
            // gives a connect timeout of 10000 ms.
            int timeout = Integer.parseInt(mConfigPrefs.getString("timeout_connection","10"), 10) *1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            // Empty strings are sent when no uid or token is stored, so the request still goes out
            // and the server decides the answer.
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            Log.d(TAG, "Response:"+response);
            InputStream is;
            // Statuses of 400 and above are read from the error stream, so the server's JSON body
            // and its code field are still parsed instead of getInputStream throwing.
            if(response >= 400){
                is = conn.getErrorStream();
            }else{
                is = conn.getInputStream();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // Each line gets a newline appended, and trim() below strips the trailing one
                    // before parsing.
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

            JSONObject jObject = new JSONObject(result);
            // Code "0" means a subscription exists, and the "monthly.basic" entry with its
            // "features" object must be present or JSONException ends the task as failed.
            if(jObject.getString("code").equals("0")){
                JSONObject jObjectSubscriptionList = jObject.getJSONObject("subscriptions");
                JSONObject jObjectMonthlyBasic = jObjectSubscriptionList.getJSONObject("monthly.basic");
                JSONObject jObjectFeatures = jObjectMonthlyBasic.getJSONObject("features");
                // The setters run in order, and && stops at the first one that returns false, so
                // later fields stay unwritten and the state is not set to 1.
                if(mMonthlyBasicManager.setProductId(jObjectMonthlyBasic.getString("productId")) &&
                        mMonthlyBasicManager.setOrderId(jObjectMonthlyBasic.getString("trxId")) &&
                        mMonthlyBasicManager.setStartDatetime(jObjectMonthlyBasic.getLong("date")) &&
                        mMonthlyBasicManager.setExpiryDatetime(jObjectMonthlyBasic.getLong("expiry")) &&
                        mMonthlyBasicManager.setLastBiIlledDatetime(jObjectMonthlyBasic.getLong("lastBilled")) &&
                        mMonthlyBasicManager.setPlatform(jObjectMonthlyBasic.getInt("platform")) &&
                        mMonthlyBasicManager.setState(jObjectMonthlyBasic.getInt("state")) &&
                        mMonthlyBasicManager.setFeatureRemoveAds(jObjectFeatures.getInt("removeAd"))) {

                    // State 1 is written only after every field above is stored, while 2 is the
                    // no-subscription value written in the "404" branch.
                    if (mMonthlyBasicManager.setSubscriptionState(1)) {
                        Log.d(TAG, "Get and stored subscription info successfully.");
                        //if count < 20, set the count to 21
                        if (admob_prefs.getInt("admob_available_count", 0) < 20 &&
                                admob_prefs.edit().putInt("admob_available_count", 21).commit()) {
                            Log.d(TAG, "Set admob count to 21 due to count is less than 20 and user is subscriber.");
                        }
                    }
                }
            }else if(jObject.getString("code").equals("404")){
                if (mMonthlyBasicManager.setSubscriptionState(2)) {
                    Log.d(TAG, "Stored not subscription flag successfully.");
                }
                //No subscription, didn't found any subscription from the account
                mNoSubscription = true;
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
        // On success, MapFragment gets only refresh_subscription_state, while Subscription gets
        // refresh_subscription_page with isLatestValidity true followed by
        // refresh_subscription_state.
        if(!mFailed) {
            if(from.equals("MapFragment")){
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent refresh_subscription_state = new Intent("refresh_subscription_state");
                broadcastManager.sendBroadcast(refresh_subscription_state);
            }else if(from.equals("Subscription")){
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent refresh_subscription_page = new Intent("refresh_subscription_page");
                refresh_subscription_page.putExtra("isLatestValidity",true);
                broadcastManager.sendBroadcast(refresh_subscription_page);
                Intent refresh_subscription_state = new Intent("refresh_subscription_state");
                broadcastManager.sendBroadcast(refresh_subscription_state);
            }
        } else if (from.equals("MapFragment") && NetworkUtil.hasInternet(mContext)) {
            //Failed, try again in 5 seconds
            //Only try again from MapFragment
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetSubscriptionInfo(mContext, from).execute();
                }
            }, 5000);
        } else if(from.equals("Subscription")) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            Intent refresh_subscription_page = new Intent("refresh_subscription_page");
            refresh_subscription_page.putExtra("isLatestValidity",false);
            broadcastManager.sendBroadcast(refresh_subscription_page);
        }

    }
}
