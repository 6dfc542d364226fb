/*
 * Drives the auto check-in path on a simulated device: it fires the alarm set for
 * LocationModerator, feeds GPS fixes through CheckinWorld and reads the check-ins back from the
 * test server. Each test signs up fresh at one spot and stops the device afterwards.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static service.CheckinWorld.gps;
import static service.CheckinWorld.lastOnServer;
import static service.CheckinWorld.onServer;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import model.FunaDB;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckinTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        CheckinWorld.signUpAt(device, 3.1390, 101.6869);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void alarm() {
        CheckinWorld.alarm(device, LocationModerator.class);
    }

    @Test
    public void checkInsMadeOfflineAreQueuedAndSentAsABatchOnceOnline() throws Exception {
        int before = onServer(device).size();
        // While offline, the fix goes into the local queue and the server row count does not
        // change.
        CheckinWorld.checkInOffline(device, 3.1575, 101.7116);
        FunaDB db = new FunaDB(Device.app());
        assertEquals(1, db.getOfflineCheckIn().size());
        long created = db.getOfflineCheckIn().get(0).getCreated();
        assertEquals(before, onServer(device).size());

        // The next alarm, now online, sends the queue. Column 9 of the server row carries the
        // created time of the queued row.
        alarm();

        assertEquals(0, db.getOfflineCheckIn().size());
        assertEquals(before + 1, onServer(device).size());
        String[] sent = lastOnServer(device);
        assertEquals(String.valueOf(created), sent[9]);
        assertEquals(3.1575, Double.parseDouble(sent[1]), 1e-4);
        assertEquals("Street 3.157N 101.711E, Block 3.15N 101.71E", sent[3]);
    }

    @Test
    public void aNearbyFixUpdatesTheLastCheckInAndAFarOneMakesANewOne() throws Exception {
        int before = onServer(device).size();
        alarm();
        // A fix a few metres from the sign-up point leaves the row count alone. Only the last
        // row's accuracy column changes, to 5.
        gps(3.1391, 101.6870, 5, 0);
        device.settle();
        assertEquals(before, onServer(device).size());
        assertEquals("5", lastOnServer(device)[8]);

        alarm();
        gps(3.1575, 101.7116, 10, 0);
        device.settle();
        assertEquals(before + 1, onServer(device).size());
        assertEquals("4", lastOnServer(device)[6]);

        alarm();
        // Two fixes arrive at a new place, first 60 m and then 40 m accurate. After 31 seconds on
        // the looper clock, one row is added, and it carries the 40 m fix.
        gps(3.2000, 101.7500, 60, 0);
        gps(3.2000, 101.7500, 40, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        device.settle();
        assertEquals(before + 2, onServer(device).size());
        assertEquals("40", lastOnServer(device)[8]);
    }

    @Test
    public void theOnlyFixAfterALongGapIsStillCheckedIn() throws Exception {
        int before = onServer(device).size();
        // Setting last_processed_time ten minutes back makes the next fix arrive after a long gap.
        Device.app().getSharedPreferences("location", 0).edit()
                .putLong("last_processed_time", System.currentTimeMillis() / 1000 - 600).commit();
        alarm();
        gps(3.2000, 101.7500, 60, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        device.settle();
        // Even a single 60 m fix yields a row once the 31 seconds pass.
        assertEquals(before + 1, onServer(device).size());
        assertEquals("60", lastOnServer(device)[8]);
    }
}
