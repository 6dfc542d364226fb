/*
 * Posts a subscription purchase token to the backend in the background, then copies the server's
 * subscription record into MonthlyBasicManager and clears the pending-purchase preferences.
 * onPreExecute opens the preference files that doInBackground reads, so the task must be started
 * with execute(). doInBackground records its outcome only in the mFailed and mIllegalPurchase
 * flags. onPostExecute reads those flags on the UI thread and chooses one of three paths: success
 * dialogs and broadcasts, the rejected-purchase path, or a retry after two seconds. The retry
 * fires only while all four pending_* keys still exist, so clearing them ends the retry chain.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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

/**
 * Takes no parameters and reports no progress or result; the outcome lives only in the two flags.
 */
public class PostSubscriptionPurchaseToken extends AsyncTask<Void, Void, Void> {
    private final String TAG = "post-subs-token";

    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    private SharedPreferences mUserPrefs;
    /**
     * Holds the pending purchase keys; onPostExecute checks them before it retries, and they are
     * cleared on success or on code 80.
     */
    private SharedPreferences mIabPendingMonthlyBasicPrefs;

    private Context mContext;

    private String mPurchaseToken;
    private String mProductId;
    private String mOrderId;
    private long mPurchaseTimestamp;
    /**
     * Set on any exception or on a response code other than "0" and "80", and it selects the retry
     * branch.
     */
    private boolean mFailed = false;

    private MonthlyBasicManager mMonthlyBasicManager;

    /**
     * Caller tag compared in onPostExecute: "HomeScreen" and "MapFragment" get dialogs, and
     * "Subscription" gets the rejected-purchase broadcast; it must be non-null because equals is
     * called on it.
     */
    private String from;
    /**
     * Set only for response code 80 and kept apart from mFailed, so that case never reaches the
     * retry branch.
     */
    private boolean mIllegalPurchase = false;

    public PostSubscriptionPurchaseToken(Context pContext, String pPurchaseToken, String pProductId, String pOrderId,
                                         long pPurchaseTimestamp, String pFrom) {
        mContext = pContext;
        mPurchaseToken = pPurchaseToken;
        mProductId = pProductId;
        mOrderId = pOrderId;
        mPurchaseTimestamp = pPurchaseTimestamp;
        // Receives the server's subscription fields in doInBackground.
        mMonthlyBasicManager = new MonthlyBasicManager(pContext);
        from = pFrom;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mUserPrefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Loaded here, before doInBackground needs them; each retry creates a new task, which
        // loads them again.
        mIabPendingMonthlyBasicPrefs = mContext.getSharedPreferences("iabPendingPostMonthlyBasic", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection conn;

        try {
            // The path is appended directly to the configured prefix, so the prefix must end with
            // a slash.
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.backend.example/app/") + "subscription/purchase/token");
            conn = (HttpURLConnection) url.openConnection();
            // Config stores seconds as a decimal string, so for example "10" gives 10 * 1000 =
            // 10000 ms.
            int timeoutConnection = Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10) * 1000;
            int timeoutSocket = 10000;
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Identity and session headers come from preferences and are sent as empty strings
            // when missing.
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.setDoOutput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("token", mPurchaseToken);
            jsonParam.put("productId", mProductId);
            jsonParam.put("trxId", mOrderId);
            // platform is always sent as 1, and date carries the timestamp exactly as the caller
            // passed it.
            jsonParam.put("platform", 1);
            jsonParam.put("date", mPurchaseTimestamp);

            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(jsonParam.toString());
            bufferedWriter.flush();
            // Closing the writer finishes the request body before the response code is requested.
            bufferedWriter.close();

            conn.connect();

            int httpResponse = conn.getResponseCode();

            Log.d(TAG, "Response:" + httpResponse);

            InputStream inputStream;
            // For status 400 and above the body is available only through getErrorStream, because
            // getInputStream throws an IOException for those codes.
            if (httpResponse >= 400) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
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
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, sb.toString());
            String result = sb.toString().trim();
            // A body that is not a JSON object, including an empty one, throws JSONException and
            // marks the task failed.
            JSONObject jObject = new JSONObject(result);
            // Only the string "0" counts as success; getString also throws if "code" is absent.
            if (jObject.getString("code").equals("0")) {
                Log.d(TAG, "Post purchase token successfully.");

                JSONObject jObjectSubscription = jObject.getJSONObject("subscription");
                JSONObject jObjectFeatures = jObjectSubscription.getJSONObject("features");

                // The setters run left to right and stop at the first one that returns false. That
                // skips the remaining fields, the state flag and the cleanup, while mFailed stays
                // false, so onPostExecute still takes the success path.
                if (mMonthlyBasicManager.setProductId(jObjectSubscription.getString("productId")) &&
                        mMonthlyBasicManager.setOrderId(jObjectSubscription.getString("trxId")) &&
                        mMonthlyBasicManager.setStartDatetime(jObjectSubscription.getLong("date")) &&
                        mMonthlyBasicManager.setExpiryDatetime(jObjectSubscription.getLong("expiry")) &&
                        mMonthlyBasicManager.setLastBiIlledDatetime(jObjectSubscription.getLong("lastBilled")) &&
                        mMonthlyBasicManager.setPlatform(jObjectSubscription.getInt("platform")) &&
                        mMonthlyBasicManager.setState(jObjectSubscription.getInt("state")) &&
                        mMonthlyBasicManager.setFeatureRemoveAds(jObjectFeatures.getInt("removeAd"))){
                    // The subscription state is set to 1 only after every field above has been
                    // stored.
                    if(mMonthlyBasicManager.setSubscriptionState(1)){
                        Log.d(TAG, "Get and stored subscription info successfully.");

                        // commit writes synchronously, which is acceptable here because this runs
                        // on the background thread.
                        if(mIabPendingMonthlyBasicPrefs.edit().clear().commit()){
                            Log.d(TAG, "Clear pending monthly basic data successfully.");
                        }
                    }
                }

            } else if (jObject.getString("code").equals("80")) {
                /*
                80 - User has attempted to emulate a legitimate In-App purchase
                 */
                mIllegalPurchase = true;
                Log.d(TAG, "user attempt to emulate legitimate in-app purchase. No retry will occurs");
                // Clearing the pending keys here means no later retry check can post the same
                // token again.
                if(mIabPendingMonthlyBasicPrefs.edit().clear().commit()){
                    Log.d(TAG, "Clear pending monthly basic data successfully.");
                }
            } else {
                // Any other code, for example a server error code, leads to the retry path.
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

        Log.d(TAG, "mFailed:" + mFailed);
        Log.d(TAG, "mIllegalPurchase:" + mIllegalPurchase);
        Log.d(TAG, "from:" + from);

        // mFailed is checked first; mIllegalPurchase decides the branch only when no failure was
        // recorded.
        if (!mFailed) {
            if (!mIllegalPurchase) {
                // The dialog appears only for these two callers, but both broadcasts below are
                // sent whatever the caller.
                if(from.equals("HomeScreen") || from.equals("MapFragment")){
                    PromptUserDialog.generalInformDialog(mContext,
                            mContext.getResources().getString(R.string.subscription_success_dialog_content));
                }
                // The first broadcast asks listeners to refresh the subscription state; the second
                // refreshes the subscription page with isLatestValidity and isLegalPurchase both
                // true.
                LocalBroadcastManager locBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent refresh_subscription_state = new Intent("refresh_subscription_state");
                locBroadcastManager.sendBroadcast(refresh_subscription_state);

                Intent refresh_subscription_page = new Intent("refresh_subscription_page");
                refresh_subscription_page.putExtra("isLatestValidity", true);
                refresh_subscription_page.putExtra("isLegalPurchase", true);
                locBroadcastManager.sendBroadcast(refresh_subscription_page);
            } else {
                if(from.equals("HomeScreen") || from.equals("MapFragment")){
                    // The dialog is given the order id and the stored msisdn, which is an empty
                    // string when missing.
                    PromptUserDialog.invalidSubscriptionDialog(mContext, mOrderId, mUserPrefs.getString("msisdn", ""));
                }
                // Only the subscription screen receives the page refresh here, with
                // isLegalPurchase false and the rejected orderId.
                if(from.equals("Subscription")){
                    LocalBroadcastManager locBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    Intent refresh_subscription_page = new Intent("refresh_subscription_page");
                    refresh_subscription_page.putExtra("isLatestValidity", true);
                    refresh_subscription_page.putExtra("isLegalPurchase", false);
                    refresh_subscription_page.putExtra("orderId", mOrderId);
                    locBroadcastManager.sendBroadcast(refresh_subscription_page);
                }
            }
        } else {

            /*
            If posting the token failed, try again after 2s while pending purchase data is still stored
             */

            Handler handler = new Handler();
            // The Handler is created in onPostExecute, on the UI thread, so the retry runs there
            // after 2000 ms.
            final Runnable r = new Runnable() {
                public void run() {
                    // A retry happens only when all four pending keys exist. The new task posts
                    // this task's field values rather than the stored ones, and each further
                    // failure schedules another attempt 2 s later.
                    if (mIabPendingMonthlyBasicPrefs.contains("pending_purchase_token") &&
                            mIabPendingMonthlyBasicPrefs.contains("pending_product_id") &&
                            mIabPendingMonthlyBasicPrefs.contains("pending_order_id") &&
                            mIabPendingMonthlyBasicPrefs.contains("pending_purchase_time")) {
                        // An AsyncTask instance can execute only once, so each retry needs a fresh
                        // instance.
                        new PostSubscriptionPurchaseToken(mContext, mPurchaseToken, mProductId, mOrderId,
                                mPurchaseTimestamp, from).execute();
                    }
                }
            };
            handler.postDelayed(r, 2000);
        }
    }

}
