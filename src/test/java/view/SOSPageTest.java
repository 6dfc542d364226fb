/*
 * Tests the SOS screen opened from the home menu: a send waits for a fix, checks in with flag 3,
 * shows a sent message and sets the SOS state, which a scheduled CancelSOSAlarm later clears.
 * inSos reads that state from the first User in the stored "client" JSON, so sign-up must have
 * stored at least one. The other tests cover a locate attempt that fails and an SOS sent before
 * the screen was left.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static service.CheckinWorld.gps;
import static service.CheckinWorld.lastOnServer;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradaren.funa.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import model.User;
import service.CancelSOSAlarm;
import service.CheckinWorld;
import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class SOSPageTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        CheckinWorld.signUpAt(device, 3.1390, 101.6869);
        // SOS is opened through the home screen's options menu; follow then moves device.screen to
        // the SOSPage that was started.
        device.screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_sos));
        SignUp.follow(device);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private TextView send() {
        return (TextView) device.screen.findViewById(R.id.iv_send);
    }

    private boolean inSos() {
        return new Gson().fromJson(Device.app().getSharedPreferences("Users", 0).getString("client", ""), User[].class)[0]
                .isSosTriggered();
    }

    @Test
    public void sosChecksInWithFlag3ShowsItWasSentAndLastsTheSosPeriod() throws Exception {
        send().performClick();
        device.settle();
        gps(3.1575, 101.7116, 8, 0);
        device.settle();

        String[] last = lastOnServer(device);
        assertEquals("3", last[6]);
        assertEquals(3.1575, Double.parseDouble(last[1]), 1e-4);
        assertEquals("Street 3.157N 101.711E, Block 3.15N 101.71E", last[3]);
        assertEquals(View.VISIBLE, device.screen.findViewById(R.id.tv_msg).getVisibility());
        // The send button's text is cleared once the SOS has been sent.
        assertEquals("", send().getText().toString());

        assertTrue(inSos());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        // Only alarms aimed at CancelSOSAlarm are checked and fired; if there is none, the SOS
        // stays on and the final assert fails.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (CancelSOSAlarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                // The cancel alarm must fall about 600 s after now, within 60 s either way.
                assertEquals(600, (a.triggerAtTime - System.currentTimeMillis()) / 1000, 60);
                alarms.fireAlarm(a);
            }
        }
        device.settle();
        assertFalse(inSos());
    }

    @Test
    public void sosWithoutLocationFailsAndCanBeSentAgain() throws Exception {
        int before = CheckinWorld.onServer(device).size();
        CheckinWorld.providers(false, false);
        // With both providers off, idling 11 s lets the locate attempt give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        device.settle();

        assertEquals("Your location could not be found. Please try again.", ShadowToast.getTextOfLatestToast());
        // The cancel area stays visible so the user can try again, and the server count shows
        // nothing was sent.
        assertEquals(View.VISIBLE, device.screen.findViewById(R.id.ll_cancel).getVisibility());
        assertEquals(before, CheckinWorld.onServer(device).size());

        // turning location on starts an auto check-in: it takes the first fix, the SOS the next
        CheckinWorld.providers(true, true);
        device.settle();
        gps(3.1390, 101.6869, 8, 0);
        device.settle();
        send().performClick();
        device.settle();
        gps(3.1575, 101.7116, 8, 0);
        device.settle();
        assertEquals("3", lastOnServer(device)[6]);
        assertEquals(View.VISIBLE, device.screen.findViewById(R.id.tv_msg).getVisibility());
    }

    @Test
    public void sosSentBeforeLeavingTheScreenShowsItWasSentOnReturn() throws Exception {
        // A separate SOSPage is built through its own controller, so its pause, stop, restart and
        // resume can be driven by hand.
        ActivityController<SOSPage> sos = Robolectric.buildActivity(SOSPage.class).setup();
        sos.get().findViewById(R.id.iv_send).performClick();
        device.settle();
        sos.pause().stop();
        sos.restart().resume();
        gps(3.1575, 101.7116, 8, 0);
        device.settle();

        assertEquals("3", lastOnServer(device)[6]);
        // The fix arrives only after the screen is back, and the resumed instance must still show
        // the sent message.
        assertEquals(View.VISIBLE, sos.get().findViewById(R.id.tv_msg).getVisibility());
    }
}
