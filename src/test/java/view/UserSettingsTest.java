/*
 * Robolectric tests of the user settings screen and the locale and check-in notification settings
 * it controls. setUp signs a user up, keeps their uid and the userSettings preferences, and opens
 * the settings screen from the signed-in screen. One test picks a language from the list and
 * checks the server account, both stored locale keys and the redrawn screen. Another sends
 * locale-change broadcasts and checks what locale reaches the server. The last turns check-in
 * alerts off, delivers check-in pushes, and checks that they are stored as unread but only shown
 * once the settings are reset.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.Locale;

import model.FunaDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import service.ExternalReceiver;
import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    /**
     * Captured when the test object is built, before any test changes the default, so tearDown can
     * put it back and a changed locale does not leak into later tests.
     */
    private final Locale systemLocale = Locale.getDefault();
    private Device device;
    private long me;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        SignUp.signUp(device, "123456789", "Aina");
        // The uid is stored as a string; an absent one reads as "" and parseLong would throw,
        // failing setUp.
        me = Long.parseLong(Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE).getString("uid", ""));
        settings = Device.app().getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        device.screen.findViewById(R.id.user_settings).performClick();
        // SignUp.follow comes after each click that opens a screen, so device.screen in the lines
        // after it refers to the opened screen.
        SignUp.follow(device);
    }

    @After
    public void tearDown() {
        Locale.setDefault(systemLocale);
        device.stop();
    }

    @Test
    public void chosenLanguageIsPostedToTheServerAndKept() {
        device.screen.findViewById(R.id.select_language_listview).performClick();
        SignUp.follow(device);
        ListView list = (ListView) device.screen.findViewById(R.id.custom_listview_example);
        // The row at position 2 is built through the adapter with no recycled view, and its holder
        // clicked; the asserts below expect that row to be Malay, "ms".
        list.getAdapter().getView(2, null, list).findViewById(R.id.language_item_holder).performClick();
        device.settle();

        // The choice must reach three places: the server account and both the app language and
        // locale keys in settings.
        assertEquals("ms", device.server.getAccount(me).get("locale"));
        assertEquals("ms", settings.getString("setting_app_language", ""));
        assertEquals("ms", settings.getString("setting_locale", ""));
        // the app restarts its settings screen (through TaskStackBuilder.startActivities, which the device does not follow)
        device.launch(new Intent(Device.app(), UserSettings.class));
        assertEquals("Bahasa Melayu", ((TextView) device.screen.findViewById(R.id.selected_textview)).getText().toString());
        // and shows the app's own strings in Malay
        assertEquals("Tetapan", ((Toolbar) device.screen.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void systemLanguageChangePostsOnlyASupportedLocale() {
        // French is not among the locales the asserts accept, so the posted and stored locale
        // falls back to "en".
        Locale.setDefault(Locale.FRANCE);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        device.settle();
        assertEquals("en", device.server.getAccount(me).get("locale"));
        assertEquals("en", settings.getString("setting_locale", ""));

        // A supported language keeps its country, so ms_MY is posted whole rather than cut to
        // "ms".
        Locale.setDefault(new Locale("ms", "MY"));
        Device.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        device.settle();
        assertEquals("ms_MY", device.server.getAccount(me).get("locale"));
    }

    @Test
    public void checkInAlertSwitchSilencesCheckInPushesUntilReset() {
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        device.screen.findViewById(R.id.switch_checkin_notify).performClick();
        // The read defaults to true, so getting false proves the switch click wrote the setting.
        assertFalse(settings.getBoolean("setting_checkin_notify", true));

        checkInPush(1700000000L);
        // The push is still stored as unread even though alerts are off.
        assertEquals(1, new FunaDB(Device.app()).getUnreadNotificationCount(1));
        // No system notification was posted under the notification_number id while alerts are off.
        assertNull(shadowOf(manager).getNotification(R.string.notification_number));

        device.screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        // The read defaults to false here, so true proves the reset wrote the setting back on.
        assertTrue(settings.getBoolean("setting_checkin_notify", false));
        // A later created time than the first push, giving a second stored notification and a
        // count of 2.
        checkInPush(1700000600L);
        assertEquals(2, new FunaDB(Device.app()).getUnreadNotificationCount(1));
        assertNotNull(shadowOf(manager).getNotification(R.string.notification_number));
    }

    /** A check-in push from a member, shaped as the server sends it (type 3). */
    private void checkInPush(long created) {
        // Field values are fixed sample data; only created and loc_timestamp change between calls.
        String payload = "{\"type\":3,\"uid\":7,\"created\":" + created + ",\"loc_timestamp\":" + created
                + ",\"latitude\":3.139,\"longitude\":101.6869,\"address\":\"Pavilion KL\",\"route\":\"Jalan Bukit Bintang\","
                + "\"sublocality\":\"Bukit Bintang\",\"city\":\"Kuala Lumpur\",\"state\":\"Wilayah Persekutuan\",\"country\":\"MY\","
                + "\"msg\":\"\",\"accuracy\":12,\"battery_level\":77,\"network_signal\":-80,\"gps_status\":1,\"wifi_status\":0}";
        // The push goes straight to ExternalReceiver under the GCM receive action with the JSON in
        // the "default" extra, then the device is settled so its work is done before the caller
        // asserts.
        new ExternalReceiver().onReceive(Device.app(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", payload));
        device.settle();
    }
}
