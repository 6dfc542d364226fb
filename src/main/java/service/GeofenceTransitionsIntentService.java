/*
 * Handles geofence events delivered by the Play services location API. Errors are logged, and a
 * not-available error also sets "geofence_created_flag" in "geofenceCreation" to false. While
 * "location_reporting" is on, enter and exit transitions update two preference files keyed by
 * geofence request id: "geofenceTriggeredId" holds the pending transition name and
 * "geofenceTriggeredTimestamp" the time in milliseconds it was recorded. With reporting off, a
 * broadcast asks for every geofence to be deleted. After any event without an error, a broadcast
 * to the location moderator action follows when the last processed time in "location" is over 300
 * seconds old and reporting is on.
 */
package service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import model.User;

public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "geo-transitions-service";
    private ArrayList<User> userList  = new ArrayList<>();
    private GeofencingEvent geofencingEvent;
    private List<Geofence> triggeringGeofences;
    private SharedPreferences user_prefs,
            config_prefs,
            token_prefs,
            loc_prefs,
            geofence_config,
            geofence_alarm_code_prefs,
            geofence_pending_notify,
            geofence_pending_notify_flag,
            geofence_pending_notify_timestamp,
            geofence_triggered_id,
            geofence_triggered_timestamp;

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "geo transitions intent service onCreated.");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        geofencingEvent = GeofencingEvent.fromIntent(intent);
        triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        user_prefs = getSharedPreferences("Users", Context.MODE_PRIVATE);

        config_prefs = getSharedPreferences("config", Context.MODE_PRIVATE);

        loc_prefs = getSharedPreferences("location", Context.MODE_PRIVATE);

        geofence_config = getSharedPreferences("geofenceCreation", Context.MODE_PRIVATE);

        geofence_triggered_id = getSharedPreferences("geofenceTriggeredId", Context.MODE_PRIVATE);

        geofence_triggered_timestamp = getSharedPreferences("geofenceTriggeredTimestamp", Context.MODE_PRIVATE);

        // An error skips both the transition handling and the moderator broadcast below.
        if (geofencingEvent.hasError())
        {
            String errorMessage = "";
            if(geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
            {
                errorMessage = "Geofence service is not available now";
                // Only this error changes stored state; the other branches just choose a log
                // message.
                if(geofence_config.edit().putBoolean("geofence_created_flag", false).commit())
                    Log.d(TAG, errorMessage);
            }
            else if(geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)
            {
                errorMessage = "Your app has registered too many geofences";
            }
            else if(geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS)
            {
                errorMessage = "You have provided too many PendingIntents to the addGeofences() call";
            }
            else if(geofencingEvent.getErrorCode() == 13)
            {
                errorMessage = "An unspecified error occurred."+
                        "The device logs may provide additional data.";
            }
            // An error code that no branch matches logs an empty message.
            Log.e(TAG,errorMessage);
        }
        else
        {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            {
                Log.d(TAG, "Enter Geofence Triggered, attempt to send Arrived notis");
                // An unset preference counts as reporting on.
                if(user_prefs.getBoolean("location_reporting", true))
                {
                    Log.d(TAG, "Location Sharing is turned on.");
                    if (triggeringGeofences.size() > 0)
                    {
                        for(int geoNum = 0; geoNum < triggeringGeofences.size(); geoNum++)
                        {
                            // Example for one id: if nothing is stored, "GEOFENCE_ENTER" and the
                            // current time are saved; another enter while it is stored as enter
                            // changes nothing; if it is stored as "GEOFENCE_EXIT", both entries
                            // are removed, so an exit then an enter cancel out.
                            if (geofence_triggered_id.contains(triggeringGeofences.get(geoNum).getRequestId()))
                            {
                                // The && short-circuits, so the id is removed only when its stored
                                // value differs, and the timestamp is removed only after that
                                // removal commits.
                                if (!geofence_triggered_id.getString(triggeringGeofences.get(geoNum).getRequestId(), "GEOFENCE_ENTER").equals("GEOFENCE_ENTER") && geofence_triggered_id.edit().remove(triggeringGeofences.get(geoNum).getRequestId()).commit())
                                    if (geofence_triggered_timestamp.edit().remove(triggeringGeofences.get(geoNum).getRequestId()).commit())
                                        Log.d(TAG, "Removed " + triggeringGeofences.get(geoNum).getRequestId() + " because it was false transition.");
                            }
                            else
                            {
                                // The timestamp is written only after the id commit succeeds,
                                // keeping the two files in step on success.
                                if (geofence_triggered_id.edit().putString(triggeringGeofences.get(geoNum).getRequestId(), "GEOFENCE_ENTER").commit())
                                    if (geofence_triggered_timestamp.edit().putLong(triggeringGeofences.get(geoNum).getRequestId() ,System.currentTimeMillis()).commit())
                                        Log.d(TAG, "Added " + triggeringGeofences.get(geoNum).getRequestId() + " to ready for trigger in the next autocheckin.");
                            }
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "Location Sharing is turned off.");
                    // The broadcast carries only the action and the deleteAllGeoServices extra, so
                    // whichever receiver registers that action handles it.
                    Intent deleteGeoIntent = new Intent();
                    deleteGeoIntent.setAction("com.bradaren.funa.delete_geofence_service");
                    deleteGeoIntent.putExtra("deleteAllGeoServices", true);
                    sendBroadcast(deleteGeoIntent);
                }
            }
            else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                Log.d(TAG, "Exit Geofence Triggered, attempt to send Exit notis");
                if(user_prefs.getBoolean("location_reporting", true))
                {
                    Log.d(TAG, "Location Sharing is turned on.");
                    if (triggeringGeofences.size() > 0)
                    {
                        for(int geoNum = 0; geoNum < triggeringGeofences.size(); geoNum++)
                        {
                            if(geofence_triggered_id.contains(triggeringGeofences.get(geoNum).getRequestId()))
                            {
                                // Mirrors the enter case: an id stored as "GEOFENCE_ENTER" that
                                // now exits has both entries removed, while a repeated exit
                                // changes nothing.
                                if (!geofence_triggered_id.getString(triggeringGeofences.get(geoNum).getRequestId(), "GEOFENCE_EXIT").equals("GEOFENCE_EXIT") && geofence_triggered_id.edit().remove(triggeringGeofences.get(geoNum).getRequestId()).commit())
                                    if (geofence_triggered_timestamp.edit().remove(triggeringGeofences.get(geoNum).getRequestId()).commit())
                                        Log.d(TAG, "Removed " + triggeringGeofences.get(geoNum).getRequestId() + " because it was false transition.");

                            }
                            else
                            {
                                if (geofence_triggered_id.edit().putString(triggeringGeofences.get(geoNum).getRequestId(), "GEOFENCE_EXIT").commit())
                                    if (geofence_triggered_timestamp.edit().putLong(triggeringGeofences.get(geoNum).getRequestId() ,System.currentTimeMillis()).commit())
                                        Log.d(TAG, "Added " + triggeringGeofences.get(geoNum).getRequestId() + " to ready for trigger in the next autocheckin.");
                            }
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "Location Sharing is turned off.");
                    Intent deleteGeoIntent = new Intent();
                    deleteGeoIntent.setAction("com.bradaren.funa.delete_geofence_service");
                    deleteGeoIntent.putExtra("deleteAllGeoServices", true);
                    sendBroadcast(deleteGeoIntent);
                }
            }
            else if( geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)
            {
                // Dwell and unknown transitions touch no stored state but still reach the
                // moderator check below.
                Log.d(TAG, "Dwell Geofence Triggered");
            }
            else
            {
                Log.d(TAG, "Geofence transition error: invalid transition type " + geofenceTransition);
            }

            // Dividing by 1000 compares in seconds, so last_processed_time is treated as seconds:
            // now 1,000,400 against a stored 1,000,000 gives 400, over 300, and the broadcast is
            // sent. A missing value of 0 yields the whole epoch time, which passes the check.
            if(System.currentTimeMillis() / 1000 - loc_prefs.getLong("last_processed_time", 0) > 300 && user_prefs.getBoolean("location_reporting", true))
            {
                Intent sampling_intent = new Intent();
                sampling_intent.setAction("com.bradaren.funa.location_moderator");
                sendBroadcast(sampling_intent);
                Log.d(TAG, "Sent broadcast to LocationModerator for start the auto-checkin");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "geo transitions intent service onDestroyed.");
    }
}
