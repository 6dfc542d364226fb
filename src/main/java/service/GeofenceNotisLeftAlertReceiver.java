/*
 * Broadcast receiver whose constructor and onReceive are both empty, so any broadcast it gets is
 * ignored.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceNotisLeftAlertReceiver extends BroadcastReceiver {

    public GeofenceNotisLeftAlertReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
