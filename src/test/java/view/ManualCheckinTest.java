/*
 * Drives the manual check-in screen on a simulated phone that signed up at 3.1390, 101.6869,
 * feeding fixes through CheckinWorld and reading what reached the server. Each test refreshes
 * through the options menu, injects fixes or switches providers and network, then calls
 * device.settle so queued work runs before the asserts. The helpers read the address and button
 * labels straight off the screen, and lastOnServer gives the newest server record as fields: index
 * 1 and 2 hold the coordinates, 3 the address, 5 the message and 6 the flag.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static service.CheckinWorld.gps;
import static service.CheckinWorld.lastOnServer;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bradaren.funa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import service.CheckinWorld;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class ManualCheckinTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Sign-up runs before ManualCheckin is launched, so the screen opens with a stored session
        // and a known last position.
        device = new Device();
        CheckinWorld.signUpAt(device, 3.1390, 101.6869);
        device.launch(new Intent(Device.app(), ManualCheckin.class));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private String shownAddress() {
        return ((TextView) device.screen.findViewById(R.id.checkin_address)).getText().toString();
    }

    private String button() {
        return ((TextView) device.screen.findViewById(R.id.checkin_btn_text)).getText().toString();
    }

    /**
     * Refresh is sent as a menu selection, as the toolbar would send it; the settle after it lets
     * the screen start locating before a test injects fixes.
     */
    private void refresh() {
        device.screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        device.settle();
    }

    @Test
    public void checkInWithMessageSendsTheNewLocationAndItsAddress() throws Exception {
        refresh();
        gps(3.1575, 101.7116, 8, 0);
        device.settle();
        // 101.7116 shows as 101.711, so the address text cuts the digits after the third instead
        // of rounding them.
        assertTrue(shownAddress().startsWith("Street 3.157N 101.711E"));

        ((EditText) device.screen.findViewById(R.id.checkin_msg)).setText(" Home\nsoon ");
        device.screen.findViewById(R.id.checkin_btn).performClick();
        device.settle();

        String[] last = lastOnServer(device);
        assertEquals("2", last[6]);
        // Leading and trailing spaces are trimmed and the newline becomes one space before the
        // message is sent.
        assertEquals("Home soon", last[5]);
        assertEquals(3.1575, Double.parseDouble(last[1]), 1e-4);
        assertEquals(101.7116, Double.parseDouble(last[2]), 1e-4);
        assertEquals("Street 3.157N 101.711E, Block 3.15N 101.71E", last[3]);
        // The screen closes itself once the check-in has been sent.
        assertTrue(device.screen.isFinishing());
    }

    @Test
    public void locatingTakesAFreshFixWithin25mOrAnyFreshFixWithGpsOff() {
        refresh();
        gps(3.1575, 101.7116, 60, 0);
        gps(3.1400, 101.6900, 5, 180);
        device.settle();
        // Neither the 60 m fix nor the 5 m fix with fourth argument 180 is taken, so the button
        // stays on Locating… and the address stays at the sign-up position.
        assertEquals("Locating…", button());
        assertTrue(shownAddress().startsWith("Street 3.139N 101.686E"));

        gps(3.1575, 101.7116, 25, 0);
        device.settle();
        // A 25 m fix with fourth argument 0 is accepted, so 25 is an inclusive bound.
        assertEquals("Check in", button());
        assertTrue(shownAddress().startsWith("Street 3.157N 101.711E"));

        CheckinWorld.providers(false, true);
        device.settle();
        refresh();
        // With the providers set to (false, true), a 100 m network fix is still accepted although
        // it is far over 25 m.
        CheckinWorld.give(CheckinWorld.fix(LocationManager.NETWORK_PROVIDER, 3.2000, 101.7500, 100, 0));
        device.settle();
        assertEquals("Check in", button());
        assertTrue(shownAddress().startsWith("Street 3.200N 101.750E"));
    }

    @Test
    public void locatingFallsBackToTheBestFixAfter15sAndFailsWithoutAny() {
        refresh();
        gps(3.1575, 101.7116, 60, 0);
        device.settle();
        // Idling 16 s passes the 15 s wait, so the best fix seen so far, the 60 m one, is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        device.settle();
        assertTrue(shownAddress().startsWith("Street 3.157N 101.711E"));

        refresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        device.settle();
        // When no fix at all arrives within the wait, the screen reports that the location was not
        // found.
        assertTrue(Device.show(device.screen).contains("Location not found"));
    }

    @Test
    public void withoutNetworkNothingIsSentAndTheUserIsTold() throws Exception {
        int before = CheckinWorld.onServer(device).size();
        CheckinWorld.network(device, false);
        ((EditText) device.screen.findViewById(R.id.checkin_msg)).setText("Home soon");
        device.screen.findViewById(R.id.checkin_btn).performClick();
        device.settle();
        assertTrue(Device.show(device.screen).contains("This app needs an internet connection. Turn on mobile data or Wi-Fi now?"));

        refresh();
        // Refreshing while offline only shows a toast and leaves the button label unchanged, so no
        // locating starts.
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals("Check in", button());
        CheckinWorld.network(device, true);
        // The count is read again after the network is back on; an equal count means the tap sent
        // nothing.
        assertEquals(before, CheckinWorld.onServer(device).size());
    }
}
