/*
 * Registers the device with Google Cloud Messaging using the project number resource, stores the
 * returned registration id under "token" in the "token" preferences, then runs PostToken. An
 * IOException from registration is only printed, so nothing is stored or posted in that case.
 */
package service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bradaren.funa.R;

import java.io.IOException;

import util.PostToken;

public class GcmPushRegistrationService extends IntentService {

    private static final String TAG = "gcm-push-register";
    private SharedPreferences token_prefs;

    public GcmPushRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            String regid = gcm.register(getString(R.string.project_number));
            if (regid != null) {
                Log.d(TAG, regid);
                // Persist the regID - no need to register again.
                token_prefs = getSharedPreferences("token", Context.MODE_PRIVATE);
                // commit writes synchronously, so the token is saved before PostToken starts.
                token_prefs.edit().putString("token", regid).commit();
                PostToken token = new PostToken(this);
                token.execute();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
