/*
 * Base activity that records a start_child_activity flag in the Users preferences before passing
 * either start call to the framework.
 */
package util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class FunaCustomizeActivity extends AppCompatActivity {
    private SharedPreferences user_prefs;
    private static final String TAG = "custom-activity";
    @Override
    public void startActivity(Intent intent) {
        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);
        // commit writes synchronously and returns whether it succeeded; when it returns false, the
        // intent is not launched.
        if(user_prefs.edit().putBoolean("start_child_activity", true).commit()) {
            Log.d(TAG, "start activity: " + System.currentTimeMillis());
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        user_prefs = getSharedPreferences("Users", MODE_PRIVATE);
        if(user_prefs.edit().putBoolean("start_child_activity", true).commit()) {
            Log.d(TAG, "start activity for result: " + System.currentTimeMillis());
            super.startActivityForResult(intent, requestCode);
        }
    }

}
