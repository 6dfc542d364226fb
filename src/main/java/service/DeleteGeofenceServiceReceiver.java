/*
 * Removes geofences registered with a PendingIntent for GeofenceTransitionsIntentService when it
 * receives the delete_geofence_service action with deleteAllGeoServices set. onReceive builds a
 * Google API client, keeps the broadcast alive with goAsync and connects. onConnected issues the
 * removal. onResult, when online, reports the outcome to the server for each stored geofence,
 * clears three SharedPreferences files of trigger state, disconnects and finishes the broadcast.
 * finishBroadcast releases the pending result, and the error paths in onConnected and
 * onConnectionFailed also call it.
 */
package service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;

import util.NetworkUtil;
import util.PostGeofenceStatus;
import util.ReceivedGeofenceManager;

public class DeleteGeofenceServiceReceiver extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>
{
    private static final String TAG = "delete-geo-receiver";
    /**
     * Set to "deleteAll" before connecting, so onConnected knows which work the connection was
     * made for.
     */
    private String mAction;
    private GoogleApiClient mGoogleApiClient;
    private Context mContext;
    // Keeps the broadcast open from onReceive until the removal has ended.
    private PendingResult mPendingResult;

    private ReceivedGeofenceManager mReceivedGeofenceManager;
    /**
     * Three files of geofence trigger state that onResult clears once the removal has ended.
     */
    private SharedPreferences geofence_triggered_id;
    private SharedPreferences geofence_triggered_timestamp;
    private SharedPreferences geofence_last_check_loc;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset per broadcast so a client or action left from an earlier broadcast to this
        // instance is not reused.
        mGoogleApiClient = null;
        mAction = null;
        mContext = context;
        mReceivedGeofenceManager = new ReceivedGeofenceManager(context);

        geofence_triggered_id = context.getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);
        geofence_triggered_timestamp = context.getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);
        geofence_last_check_loc = context.getSharedPreferences("geofenceLastCheckedLoc", Context.MODE_PRIVATE);

        // Other actions, or this action without deleteAllGeoServices, leave the receiver idle and
        // never call goAsync.
        if(intent.getAction().equals("com.bradaren.funa.delete_geofence_service")) {
            if (intent.getBooleanExtra("deleteAllGeoServices", false)) {
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                mAction = "deleteAll"; // Indicate this client call is needed to delete all geofences
                // goAsync is taken before connect, so the pending result exists by the time any
                // callback calls finishBroadcast.
                mPendingResult = goAsync();
                mGoogleApiClient.connect();
                Log.d(TAG, "Connect GoogleApiClient to remove geofence services");
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if(mAction.equals("deleteAll")) {
            Log.d(TAG, "Remove geofence services");
            try {
                // Geofences are removed by PendingIntent, so only those registered with an equal
                // PendingIntent (same service, request code 0) are affected.
                LocationServices.GeofencingApi.removeGeofences(
                        // uses the current GoogleApiClient
                        mGoogleApiClient,
                        // Use this context, GoogleApiClient, and a PendingIntent that specifies the transition intent service that should be used to handle intent.
                        getGeofencePendingIntent()).setResultCallback(this); // Asynchronous operation
            }
            catch(SecurityException e) {
                // A SecurityException, raised when location permission is missing, ends the
                // broadcast at once with no status reported to the server.
                Log.d(TAG , e.toString());
                finishBroadcast();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to attempt to re-establish the connection.
        if(mGoogleApiClient != null)
            mGoogleApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the reference doc for ConnectionResult to see what error codes might be returned in onConnectionFailed.
        finishBroadcast();
    }

    private void finishBroadcast() {
        // The null check plus reset makes repeated calls harmless, since PendingResult.finish may
        // be called only once.
        if (mPendingResult != null) {
            mPendingResult.finish();
            mPendingResult = null;
        }
    }

    // Create a PendingIntent that triggers GeofenceTransitionsIntentService when a geofence transition occurs.
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        // With an equal intent and request code 0, getService returns the same PendingIntent token
        // that removal has to match.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onResult(Status status) {
        // Codes sent to the server: 2 for a successful stop and 3 for a failure, whose message
        // comes from getErrorString.
        int status_code = 0;
        String status_message = "";
        if (status.isSuccess()) {
            status_code = 2;
            status_message = "STOP SUCCESS";
            Log.d(TAG, "Geofence stop success" + status.getStatusCode());
        }
        else {
            status_code = 3; // Failed
            status_message = getErrorString(status.getStatusCode());
            Log.d(TAG, "Geofence stop failed" + status.getStatusCode());
        }

        if(NetworkUtil.hasInternet(mContext))
        {
            // Report the new state of every stored geofence to the server
            if(mReceivedGeofenceManager.getAllGeofences().getSize() > 0) {
                // One PostGeofenceStatus task is started per stored geofence, keyed by its zone
                // id; getAllGeofences is called again on every iteration.
                for (int i = 0; i < mReceivedGeofenceManager.getAllGeofences().getSize(); i++) {
                    Log.d(TAG, "Update geofence state to server");
                    new PostGeofenceStatus(mContext, status_code, status_message, mReceivedGeofenceManager.getAllGeofences().getGeofence(i).getZoneId()).execute();
                }
            }
        }

        // The && chain short-circuits: if one file fails to commit, the later files are left
        // uncleared, and the log runs only when all three commits succeed.
        if(geofence_triggered_id.edit().clear().commit() &&
                geofence_triggered_timestamp.edit().clear().commit() &&
                geofence_last_check_loc.edit().clear().commit())
        {
            Log.d(TAG, "clear all geofence checking shared preferences after started Geofences.");
        }

        if(mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
            Log.d(TAG, "Disconnect Google Api Client");
        }
        finishBroadcast();
    }

    public static String getErrorString(int errorCode) {
        // Only three geofence codes get names; any other code maps to "ERROR".
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            default:
                return "ERROR";
        }
    }
}
