/*
 * Drives the geofence transition service the way location services would, by starting it with
 * transition or error extras and letting Device.settle run it, then reads the two preference files
 * it writes. The test checks four things. A transition is held in geofenceTriggeredId. An enter
 * and an exit of the same zone cancel each other. A GEOFENCE_NOT_AVAILABLE error clears the
 * created flag without touching what is pending. With location sharing off, a new transition
 * leaves nothing pending.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionsIntentServiceTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void transitionsWaitForTheNextCheckInCancelInPairsAndStopWithSharingOrService() {
        SharedPreferences pending = Device.app().getSharedPreferences("geofenceTriggeredId", 0);
        SharedPreferences geofences = Device.app().getSharedPreferences("geofenceCreation", 0);
        // Set first so that the error's clearing of the flag can be seen later.
        geofences.edit().putBoolean("geofence_created_flag", true).commit();

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "5");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "6");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "5");
        // Zone 5, entered then exited, leaves no entry, while zone 6's lone exit stays, stored
        // under its zone id with the transition's name.
        assertEquals(Collections.singletonMap("6", "GEOFENCE_EXIT"), pending.getAll());

        Device.app().startService(new Intent(Device.app(), GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        device.settle();
        // The default is true, so this passes only if the flag is stored as false, not merely
        // missing.
        assertFalse(geofences.getBoolean("geofence_created_flag", true));
        assertEquals(1, pending.getAll().size());

        // with location sharing off a transition is not kept, and every geofence is removed with what was pending
        Device.app().getSharedPreferences("Users", 0).edit().putBoolean("location_reporting", false).commit();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7");
        assertEquals(Collections.<String, Object>emptyMap(), (Map<String, ?>) pending.getAll());
    }

    /**
     * Each call is one start of the service carrying a single triggering zone id; settle runs it
     * before this returns.
     */
    private void transition(int type, String zoneId) {
        Device.app().startService(new Intent(Device.app(), GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<>(Collections.singletonList(zoneId))));
        device.settle();
    }
}
