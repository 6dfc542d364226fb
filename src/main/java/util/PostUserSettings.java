/*
 * Posts the user's chosen locale to the server's user/settings endpoint and, if the server answers
 * with code "0", saves it in the userSettings preferences. onPreExecute opens the preference
 * stores on the UI thread. doInBackground normalises the locale and sends it, and onPostExecute
 * writes the locale only while the shared mFailed flag is still false. A locale that matches no
 * prefix in the supported_locale_list resource is replaced by "en" before it is sent, so the
 * stored value is the one the server received.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class PostUserSettings extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "post-user-setting";

    private String mLocale;
    private Context mContext;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mTokenPrefs;
    private SharedPreferences mConfigPrefs;
    private SharedPreferences mSettings;
    /**
     * Set true by a result code other than "0" or by any caught URL, IO or JSON exception. It is
     * read on the UI thread in onPostExecute to decide whether to save the locale.
     */
    private Boolean mFailed = false;

    public PostUserSettings(Context pContext, String pLocale) {
        mContext = pContext;
        mLocale = pLocale;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mSettings = mContext.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        mUserPrefs = mContext.getSharedPreferences("Users", Context.MODE_PRIVATE);
        mTokenPrefs = mContext.getSharedPreferences("token", Context.MODE_PRIVATE);
        mConfigPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        String urlPrefix = mConfigPrefs.getString("url_prefix", "https://api.geoapp.example/app/");
        try {
            URL url = new URL(urlPrefix + "user/settings");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The connect timeout is the configured seconds string times 1000, so the default "10"
            // gives 10000 ms. The read timeout is always 10000 ms.
            int timeoutConnection = 1000 * Integer.parseInt(mConfigPrefs.getString("timeout_connection", "10"), 10);
            int timeoutSocket = 1000 * Integer.parseInt("10", 10);
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("uid", mUserPrefs.getString("uid", ""));
            conn.setRequestProperty("access-token", mTokenPrefs.getString("accessToken", ""));
            conn.setRequestProperty("app-version", AppInfo.getVersion(mContext));
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Log.d(TAG, "locale: " + mLocale);

            // ensure locale is a supported one
            if (!isSupportedLocale(mLocale)) {
                // The fallback overwrites mLocale itself, so onPostExecute also stores "en" rather
                // than the value that was passed in.
                mLocale = "en";
                Log.d(TAG, "Not supported locale, locale set to en");
            }

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("locale", mLocale);

            Log.d(TAG, "locale: " + mLocale);

            // The body is written and the writer closed before the response code is requested, so
            // the full JSON goes out with the POST.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.flush();
            writer.close();

            conn.connect();
            int HttpResult = conn.getResponseCode();
            Log.d(TAG, "Response:" + HttpResult);

            // getInputStream throws IOException for statuses of 400 and above. Error replies
            // therefore end in the IOException branch and set mFailed without their body being
            // read.
            InputStream inputStream = conn.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();

            try {
                String bufferedStrChunk;
                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                    stringBuilder.append(bufferedStrChunk + "\n");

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

            Log.d(TAG, stringBuilder.toString());

            // Each line was appended with a trailing newline, and trim removes the last one and
            // any surrounding whitespace before JSON parsing.
            String result = stringBuilder.toString().trim();
            JSONObject jObject = new JSONObject(result);

            if (jObject.getString("code").equals("0")) {
                Log.d(TAG, "Post Locale successfully.");
            } else {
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
        if (!mFailed) {
            // commit writes synchronously and returns whether the write succeeded, so the log line
            // appears only after a successful write.
            if (mSettings.edit().putString("setting_locale", mLocale).commit()) {
                Log.d(TAG, "Stored locale in Settings.");
            }
        }
    }

    /**
     * Matches by prefix, so "en_US" is supported when the list contains "en". The loop stops at
     * the first match, and an empty list makes every locale unsupported.
     */
    private boolean isSupportedLocale(String pLocale) {
        boolean supported = false;
        String[] supportedLocaleList = mContext.getResources().getStringArray(R.array.supported_locale_list);
        for (int localeIndex = 0; localeIndex < supportedLocaleList.length; localeIndex++) {
            Log.d(TAG, "supported locale: " + supportedLocaleList[localeIndex]);
            if (pLocale.startsWith(supportedLocaleList[localeIndex])) {
                supported = true;
                break;
            }
        }
        return supported;
    }
}
