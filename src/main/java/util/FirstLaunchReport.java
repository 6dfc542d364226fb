/*
 * Reports an app launch to the server as a one-off background task. doInBackground sends a GET to
 * url_prefix plus stat/app/launch, carrying the stored uid, access token and app version as
 * headers. The response body is read fully and only logged, and network failures are logged rather
 * than raised, so the caller gets no outcome. Callers start it with execute(); the constructor
 * only captures the preferences and the context.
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

public class FirstLaunchReport extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "report-first-launch";
    
    private SharedPreferences user_prefs;
    private SharedPreferences config_prefs;
    private SharedPreferences token_prefs;
    private Context mContext;

    public FirstLaunchReport(Context context){
        user_prefs = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
        config_prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        token_prefs = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // url_prefix from the config preferences replaces the built-in default base address.
        HttpGet post = new HttpGet(config_prefs.getString("url_prefix", "https://api.app.example/V.0.3.3/") + "stat/app/launch");

        HttpParams httpParameters = new BasicHttpParams();	
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        int timeoutConnection = Integer.parseInt(config_prefs.getString("timeout_connection", "10"), 10) * 1000;
        // timeout_connection is stored as a string of seconds and parsed in base 10; the default
        // "10" becomes 10 * 1000 = 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        // The read timeout is fixed at 10000 ms and does not follow any config value.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpResponse response;
        try{
            post.setHeader("Content-type", "application/json");
            post.setHeader("uid", user_prefs.getString("uid",""));
            post.setHeader("access-token", token_prefs.getString("accessToken", ""));
            post.setHeader("app-version", AppInfo.getVersion(mContext));
            Log.d(TAG, AppInfo.getVersion(mContext));
            // execute blocks until a response or a timeout, so this must stay on the background
            // thread.
            response = client.execute(post);

            if(response != null){
                // The body is read whatever the status code, and finally closes the stream even
                // when reading fails partway.
                InputStream is = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));                                                                               
                StringBuilder sb = new StringBuilder();                    
                try{                                                                                                                                                          
                    String line = null;                                                                                                                               
                    while ((line = reader.readLine()) != null) {                                                                                                      
                        // A newline is appended after each line so the logged body keeps its line
                        // breaks.
                        sb.append(line + "\n");                                                                                                                       
                    }
                    Log.d(TAG, "success");                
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
            }
        } catch (ConnectTimeoutException e){
            // Both timeout handlers must stay ahead of the IOException handler; both types are
            // IOException subclasses, and Java rejects a catch whose type is already covered.
            Log.e(TAG, "connect time out");
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "socket time out");
        } catch (IOException e) {
            Log.e(TAG, "io exception");
        }
        // The result is always null and onPostExecute is not overridden.
        return null;                                                                                                                            
    }                                                                                                                                       
}
