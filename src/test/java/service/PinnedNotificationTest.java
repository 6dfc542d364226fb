/*
 * Checks the pinned check-in status notification by inflating its remote views into a real view
 * and reading its header and address texts, after setUp signs up at fixed coordinates. The test
 * switches both location providers off and on and presses the notification's refresh button,
 * reading the toast each press leaves. It then feeds a new GPS fix and turns the pinned
 * notification setting off and on from UserSettings. Device.settle runs after each step so that
 * services and background work finish before the notification is read.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static service.CheckinWorld.gps;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradaren.funa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import start.Device;
import view.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class PinnedNotificationTest {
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

    private static ShadowNotificationManager notifications() {
        // Robolectric's shadow keeps each posted notification so it can be looked up by its id.
        return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The pinned check-in status as the notification shade shows it. */
    private View pinned() {
        // The notification is posted under the numeric value of this string resource, used as its
        // id.
        Notification n = notifications().getNotification(R.string.notification_checkin_status_number);
        // Applying the remote views builds a fresh copy on each call, so each check and each click
        // reads the notification as it is now.
        return n.contentView.apply(Device.app(), new FrameLayout(Device.app()));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void thePinnedStatusFollowsCheckInsTheLocationSwitchAndTheSetting() {
        assertEquals("Sharing your location", text(pinned(), R.id.header_title));
        // Coordinates are cut, not rounded: 3.1390, 101.6869 shows as 3.139N 101.686E at street
        // level and 3.13N 101.68E at block level.
        assertEquals("Street 3.139N 101.686E, Block 3.13N 101.68E", text(pinned(), R.id.content_address));

        CheckinWorld.providers(false, false);
        device.settle();
        assertEquals("Offline", text(pinned(), R.id.header_title));
        // With both providers off the header changes, but the last known address stays.
        assertEquals("Street 3.139N 101.686E, Block 3.13N 101.68E", text(pinned(), R.id.content_address));
        pinned().findViewById(R.id.refresh_pinned_notis_btn).performClick();
        device.settle();
        assertEquals("Your location could not be updated.", ShadowToast.getTextOfLatestToast());

        CheckinWorld.providers(true, true);
        device.settle();
        pinned().findViewById(R.id.refresh_pinned_notis_btn).performClick();
        device.settle();
        assertEquals("Your location has been updated.", ShadowToast.getTextOfLatestToast());
        // The same cut applies to the new fix: 3.1575, 101.7116 becomes 3.157N 101.711E and 3.15N
        // 101.71E.
        gps(3.1575, 101.7116, 8, 0);
        device.settle();
        assertEquals("Sharing your location", text(pinned(), R.id.header_title));
        assertEquals("Street 3.157N 101.711E, Block 3.15N 101.71E", text(pinned(), R.id.content_address));

        SwitchCompat setting = (SwitchCompat) device.launch(new Intent(Device.app(), UserSettings.class))
                .findViewById(R.id.switch_pinned_notification);
        setting.setChecked(false);
        device.settle();
        // Turning the setting off removes the notification instead of leaving it blank.
        assertNull(notifications().getNotification(R.string.notification_checkin_status_number));
        setting.setChecked(true);
        device.settle();
        // Turning it back on posts it again with the latest fix's address, not the one from setUp.
        assertEquals("Sharing your location", text(pinned(), R.id.header_title));
        assertEquals("Street 3.157N 101.711E, Block 3.15N 101.71E", text(pinned(), R.id.content_address));
    }
}
