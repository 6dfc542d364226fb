/*
 * Clears an SOS flag and then tells local listeners to refresh the dock. A nonzero uid extra
 * updates that member in the database. Otherwise the flag is cleared on the first user in the
 * stored client JSON.
 */
package service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import model.FunaDB;
import model.User;

/**
 *  Cancel member SOS alarm
 */

public class CancelSOSAlarm extends IntentService {
    private FunaDB db;
    private SharedPreferences user_prefs;
    private String TAG = "cancel-sos-alarm";
    public CancelSOSAlarm() {
        super("cancel-sos-alarm");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        db = new FunaDB(this);
        user_prefs = getSharedPreferences("Users",MODE_PRIVATE);

        // A missing extra reads as 0, which selects the client branch.
        long uid = intent.getLongExtra("uid", 0);
        Intent refresh_intent = new Intent("update_dock");
        if(uid!=0){
            db.update_member_sos(uid,false);
            refresh_intent.putExtra("edit_member_id",uid);
        }
        else{
            String json = user_prefs.getString("client", "");
            if (!json.equals("")) {
                // The client JSON is treated as a list, and only its first user is changed.
                ArrayList<User> userList = new Gson().fromJson(json, new TypeToken<ArrayList<User>>() {
                }.getType());
                userList.get(0).setIsSosTriggered(false);
                String newjson = new Gson().toJson(userList);
                Log.d(TAG,newjson);
                // commit writes synchronously, so the preference is saved before the refresh
                // broadcast is sent.
                user_prefs.edit().putString("client", newjson).commit();
            }
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // edit_member_id is added only in the member case, so receivers can tell which member
        // changed.
        broadcastManager.sendBroadcast(refresh_intent);
    }
}
