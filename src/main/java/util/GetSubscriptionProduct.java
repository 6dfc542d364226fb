/*
 * Asks the server's subscription/product/all endpoint for the monthly basic product id, then
 * passes that id to the screen that started the task so it can begin payment. Each of the three
 * constructors stores one caller object with a matching tag, and onPostExecute uses that tag to
 * choose whose startSubscriptionPayment to call. A loading dialog blocks the screen from
 * onPreExecute until onPostExecute, and any failure ends in a try-again toast instead of a
 * payment.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import view.MapFragment;
import view.SlidingMenuFragment;
import view.Subscription;

public class GetSubscriptionProduct extends AsyncTask<Void, Void, Void> {
    private final String TAG = "get-subs-product";

    private Context mContext;
    /**
     * Fixed by the constructor used, and only the caller field matching this tag is non-null.
     */
    private String from;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    private boolean mFailed;
    private ProgressDialog pDialog;
    /**
     * Stays null unless the reply code is "0" and the products object holds "monthly.basic".
     */
    private String monthlyBasicProductId;

    private final int PURCHASE_REQUEST = 1001;
    private Subscription mSubscription;
    private SlidingMenuFragment mSlidingMenuFragment;
    private MapFragment mMapFragment;

    public GetSubscriptionProduct(Context pContext, MapFragment pMapFragment) {
        mFailed = false;
        monthlyBasicProductId = null;
        mContext	= pContext;
        mMapFragment = pMapFragment;
        from	= "MapFragment";
    }

    public GetSubscriptionProduct(Context pContext, SlidingMenuFragment pSlidingMenuFragment) {
        mFailed = false;
        monthlyBasicProductId = null;
        mContext	= pContext;
        mSlidingMenuFragment = pSlidingMenuFragment;
        from	= "SlidingMenuFragment";
    }

    public GetSubscriptionProduct(Context pContext, Subscription pSubscription) {
        mFailed = false;
        monthlyBasicProductId = null;
        mContext	= pContext;
        mSubscription = pSubscription;
        from	= "Subscription";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mUserPrefs  = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);

        // The dialog is shown for every caller and cannot be cancelled, so it stays up until
        // onPostExecute dismisses it.
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_loading_dialog_content));
        pDialog.setCancelable(false);
        pDialog.show();

    }

    @Override
    protected Void doInBackground(Void... arg0) {

        try {
            URL url = new URL(mConfigPrefs.getString("url_prefix", "https://api.app.example/api/")+"subscription/product/all");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // timeout_connection is in seconds, so "10" becomes a connect timeout of 10000 ms,
            // while the read timeout is fixed at 10000 ms.
            int timeout = Integer.parseInt(mConfigPrefs.getString("timeout_connection","10"), 10) *1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            Log.d(TAG, "Response:"+response);
            InputStream is;
            // Statuses of 400 and above are read from the error stream so the server's JSON body
            // can still be parsed, and any code other than "0" then counts as failure.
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
                    // The lines are joined with newlines, and trim() below removes the last one
                    // before JSON parsing.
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
            // Only code "0" is accepted, and a missing products object or "monthly.basic" key
            // throws JSONException, which sets mFailed.
            if(jObject.getString("code").equals("0")){
                JSONObject jObjectProductList = jObject.getJSONObject("products");
                monthlyBasicProductId = jObjectProductList.getString("monthly.basic");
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
        // The dialog is dismissed before branching, so it closes on both the success and the
        // failure path.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        // Payment starts only when no failure was flagged and an id was actually read.
        if(!mFailed && monthlyBasicProductId != null) {
            if(from.equals("SlidingMenuFragment")){
                mSlidingMenuFragment.startSubscriptionPayment(monthlyBasicProductId);
            }else if(from.equals("MapFragment")){
                mMapFragment.startSubscriptionPayment(monthlyBasicProductId);
            }else{
                mSubscription.startSubscriptionPayment(monthlyBasicProductId);
            }
        }else{
            // Every kind of failure (network, HTTP or JSON) shows the same toast, and the user has
            // to trigger the task again.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error_attemptagain_toast), Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Failed to get product Id");
        }

    }
}
