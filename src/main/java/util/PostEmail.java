/*
 * Sends a changed e-mail address to the server while a blocking progress dialog is shown and, once
 * the server accepts it, stores the address locally and continues in the way set by the
 * constructor used. The from tag chosen by each constructor decides the follow-up: the EditMember
 * path either goes on to PostPicture or updates or closes the calling screen, and the
 * auto-captured path only shows a confirmation dialog. onPreExecute must run before doInBackground
 * because it opens the preference files that the request reads. The fail flag set in the
 * background decides which branch onPostExecute takes.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

import view.EditMember;

public class PostEmail extends AsyncTask<Void, Void, Void>
{
    /**
     * Opened in onPreExecute; until then they are null.
     */
    private SharedPreferences user_prefs, config_prefs, token_prefs;
    private Context mContext;
    private EditMember mActivity;
    private String mEmail;
    private Bitmap mBitmap;
    /**
     * mChangePic matters only on the EditMember path. fail moves the request result from the
     * background thread to onPostExecute.
     */
    private boolean mChangePic = false, fail = false;
    private ProgressDialog pDialog;
    /**
     * Either "AutoCapturedEmail" or "EditMember", fixed by the constructor and compared in
     * onPostExecute.
     */
    private String from;
    private final static String TAG = "post-email";

    /**
     * For an address captured automatically; mActivity stays null, which is allowed because only
     * the EditMember branch uses it.
     */
    public PostEmail(Context pContext, String pEmail)
    {
        this.mContext = pContext;
        this.mEmail = pEmail;
        this.from = "AutoCapturedEmail";
    }

    /**
     * For the edit-profile screen; the bitmap is forwarded to PostPicture only when pChangePic is
     * true.
     */
    public PostEmail(Context pContext, EditMember pActivity, String pEmail, Bitmap pBitmap, boolean pChangePic)
    {
        this.mContext = pContext;
        this.mActivity = pActivity;
        this.mEmail = pEmail;
        this.mBitmap = pBitmap;
        this.mChangePic = pChangePic;
        this.from = "EditMember";
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
        user_prefs = mContext.getSharedPreferences("Users", 0);
        config_prefs = mContext.getSharedPreferences("config", 0);
        token_prefs = mContext.getSharedPreferences("token", 0);

        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getResources().getString(R.string.progress_waiting_dialog_content));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    protected Void doInBackground(Void... params)
    {
        HttpPost post = new HttpPost(config_prefs.getString("url_prefix",
                "https://api.service.example/V.0.3.3/") + "user/email");
        HttpParams httpParameters = new BasicHttpParams();

        //////// set connection timeout ////////////
        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        //////// set socket timeout ////////////
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);

        JSONObject json = new JSONObject();
        try
        {
            // The body is a single field, {"email": "<address>"}.
            json.put("email", mEmail);

            // set header and post to server
            post.setHeader("Content-type", "application/json");
            post.setHeader("uid", user_prefs.getString("uid", ""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            StringEntity body = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(body);

            Log.d(TAG, json.toString());

            HttpResponse response = client.execute(post);
            Log.d(TAG, "" + response.getStatusLine().getStatusCode());
            // Success needs both HTTP 200 and a JSON reply whose code is "0"; any other status
            // goes to the else branch and sets fail.
            if (response != null && response.getStatusLine().getStatusCode() == 200)
            {
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line);
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                } finally
                {
                    try
                    {
                        is.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, sb.toString());

                // The whole reply is read before parsing; a body that is not JSON or has no "code"
                // field ends in the JSONException handler.
                String result = sb.toString();
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.getString("code").equals("0"))
                {
                    //successfully updated
                    Log.d(TAG, "Update email successfully");
                }
                else
                {
                    //failed to update
                    Log.d(TAG, "Failed to update email");
                    fail = true;
                }
            }
            else
            {
                Log.d(TAG, "server response error " + response.getStatusLine().getStatusCode());
                fail = true;
            }

        } catch (ConnectTimeoutException e)
        {
            Log.d(TAG, "ConnectTimeoutException error, please try again");
            fail = true;
        } catch (SocketTimeoutException e)
        {
            Log.d(TAG, "SocketTimeoutException error, please try again");
            fail = true;
        } catch (IOException e)
        {
            Log.d(TAG, "IOException error, please try again");
            fail = true;
        } catch (JSONException e)
        {
            Log.d(TAG, "JSONException error, please try again");
            fail = true;
        } finally
        {
            // Runs in every outcome, so the client's connections are released even after an
            // exception.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Runs on the UI thread and always closes the progress dialog first, whatever the result.
     */
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // Dismiss the progress dialog
        if (pDialog.isShowing())
        {
            pDialog.dismiss();
        }

        if (!fail)
        {
            // The address is stored locally only after the server accepts it, so a failed request
            // leaves the saved email and flag unchanged.
            if (user_prefs.edit().putBoolean("autocaptured_email", true).commit())
            {
                Log.d(TAG, "Set autocaptured email flag to true");
            }
            if (user_prefs.edit().putString("email", mEmail).commit())
            {
                Log.d(TAG, "saved email in local");
            }

            if (from.equals("EditMember"))
            {
                if (mChangePic)
                {
                    // When the picture also changed, the screen is updated by PostPicture instead
                    // of here, so uploads happen in order: email first, then picture.
                    new PostPicture(mContext, mActivity, mBitmap, 0L, "").execute();
                }
                else
                {
                    // Normal-size screens stay on the screen and show the new address; other sizes
                    // close it after the toast.
                    if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration
                            .SCREENLAYOUT_SIZE_NORMAL)
                    {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.changes_saved_toast), Toast.LENGTH_SHORT).show();
                        mActivity.updateToChangeProfileEmail(mEmail);
                    }
                    else
                    {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.changes_saved_toast), Toast.LENGTH_SHORT).show();
                        mActivity.closeActivity();
                    }
                }
            }
            else if (from.equals("AutoCapturedEmail"))
            {
                // Confirms the auto-captured address by inserting it into the prompt string.
                PromptUserDialog.generalInformDialog(mContext,
                                                     mContext.getResources().getString(R.string.manualcapture_email_dialog_valid_prompt,
                                                                                       mEmail));
            }
        }
        else
        {
            PromptUserDialog.generalInformDialog(mContext, mContext.getResources().getString(R.string.network_error_toast));
        }
    }
}
