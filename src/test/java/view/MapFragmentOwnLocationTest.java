/*
 * Checks that the screen left by sign-up finishes locating the user and shows a tappable warning
 * only while both location providers are off.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.bradaren.funa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import service.CheckinWorld;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentOwnLocationTest {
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

    @Test
    public void theMapShowsTheUserLocatedAndWarnsWhileLocationServicesAreOff() {
        // Idling 11 s lets the locate step finish or time out, so neither loading label may remain
        // on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        device.settle();
        List<String> shown = Device.show(device.screen);
        assertFalse(shown.contains("Retrieving your location…"));
        assertFalse(shown.contains("Locating…"));

        CheckinWorld.providers(false, false);
        device.settle();
        assertTrue(Device.show(device.screen).contains("Location services are off. Tap to turn them on."));
        device.screen.findViewById(R.id.ll_loading).performClick();
        // Tapping the warning bar opens the system location settings, checked through the action
        // of the next started activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());

        // Turning both providers back on must clear the warning without any user action.
        CheckinWorld.providers(true, true);
        device.settle();
        assertFalse(Device.show(device.screen).contains("Location services are off. Tap to turn them on."));
    }
}
