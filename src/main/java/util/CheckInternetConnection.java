/*
 * Checks for a connection by running one ping in the background and stores the result as the
 * warning_no_data_connection flag in the warningMessageFlag preferences. Afterwards it always
 * starts GetMemberList with the same fragment and preload setting, so the member fetch runs
 * whether or not the ping succeeds and only the stored flag differs.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import view.MapFragment;

public class CheckInternetConnection extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "check-internet";
    private Context mContext;
    private MapFragment mMapFragment;
    private boolean isPreload = false;
    private SharedPreferences warning_message_prefs;
    
    public CheckInternetConnection(Context pContext, MapFragment pMapFragment, boolean pIsPreload) {
        mContext = pContext;
        mMapFragment = pMapFragment;
        isPreload = pIsPreload;
        warning_message_prefs = mContext.getSharedPreferences("warningMessageFlag", Context.MODE_PRIVATE);
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        if (hasInternetConnection()) {
            // commit writes synchronously, so the flag is saved before onPostExecute starts the
            // member fetch.
            warning_message_prefs.edit().putBoolean("warning_no_data_connection", false).commit();
            
        } else {
            warning_message_prefs.edit().putBoolean("warning_no_data_connection", true).commit();
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        new GetMemberList(mContext, mMapFragment, isPreload).execute();
    }
    
    private static boolean hasInternetConnection() {
        boolean status = false;
        Log.d(TAG, "Execute Command");
        Runtime runtime = Runtime.getRuntime();
        Process pingProcess = null;
        try {
            // Sends one echo request to a fixed address; waitFor blocks this background thread
            // until ping exits, and only exit status 0 counts as connected.
            pingProcess = runtime.exec("/system/bin/ping -c 1 216.58.196.36");
            int exitValue = pingProcess.waitFor();
            Log.d(TAG, "response code: " + exitValue);
            if (exitValue == 0) {
                status = true;
            }
        }
        catch (IOException e) { }
        catch (InterruptedException e) { }
        finally {
            // An IOException or an interrupt leaves status false, and the ping process is
            // destroyed on every path.
            if (pingProcess != null) {
                pingProcess.destroy();
            }
        }
        return status;
    }

}
