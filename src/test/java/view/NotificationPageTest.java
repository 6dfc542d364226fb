/*
 * Exercises the notification screen end to end: another signed-up phone or a raw payload produces
 * a push, which is handed to the app's push receiver, and then the home badge, the tabs and the
 * server state are checked. Pushes are read from the fake server by uid, so me holds this phone's
 * server uid from the Users preferences. Check-in notices are read from tab 0 and share requests
 * from tab 1, each through the first row of that tab's list.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.List;

import model.FunaDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.ExternalReceiver;
import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class NotificationPageTest {
    private Device device;
    private long me;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        SignUp.signUp(device, "123456789", "Aina");
        me = Long.parseLong(Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE).getString("uid", ""));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Hands a push payload to the app's push receiver, as the push service does. */
    private void deliver(String payload) {
        // The payload rides in the "default" extra of a RECEIVE intent and onReceive is called
        // directly, so no broadcast delivery takes part; settle then lets the app handle it.
        new ExternalReceiver().onReceive(Device.app(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", payload));
        device.settle();
    }

    /** The server's last push to this phone. */
    private void deliverLastPush() {
        List<String> pushes = device.server.getPushes(me);
        // Takes the newest push; an empty list makes get throw, so a test fails at once if the
        // server sent nothing.
        deliver(pushes.get(pushes.size() - 1));
    }

    private TextView homeBadge() {
        return (TextView) device.screen.findViewById(R.id.badge_count);
    }

    private NotificationPage openNotifications() {
        ((View) homeBadge().getParent()).performClick();
        SignUp.follow(device);
        return (NotificationPage) device.screen;
    }

    private void showTab(NotificationPage page, int tab) {
        ((ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(tab);
        device.settle();
    }

    /** A view of the first row of the tab's list. */
    private View row(NotificationPage page, int tab, int id) {
        ViewPager pager = (ViewPager) page.findViewById(R.id.viewpager);
        // Reads the child at index 0 of the RecyclerView, the first row laid out, taking the
        // pager's child at the tab index as that tab's page.
        return ((RecyclerView) pager.getChildAt(tab).findViewById(R.id.my_recycler_view)).getChildAt(0).findViewById(id);
    }

    /** Another phone signs up and invites this one; its request reaches this phone as a push. */
    private OtherPhone invitedByBadrul() throws Exception {
        OtherPhone badrul = new OtherPhone(device, 60111111111L, "Badrul");
        // The invite targets 60123456789, the number SignUp.signUp registers from the local digits
        // 123456789.
        badrul.invite(60123456789L, "Aina");
        deliverLastPush();
        return badrul;
    }

    @Test
    public void requestPushIsBadgedAndAcceptingItJoinsTheGroup() throws Exception {
        OtherPhone badrul = invitedByBadrul();

        assertEquals("1", homeBadge().getText().toString());
        NotificationPage page = openNotifications();
        TextView requestBadge = (TextView) ((TabLayout) page.findViewById(R.id.tabs)).getTabAt(1).getCustomView()
                .findViewById(R.id.tv_badge_count);
        assertEquals("1", requestBadge.getText().toString());
        showTab(page, 1);
        assertEquals(View.GONE, requestBadge.getVisibility());
        // Showing the request tab hides its badge and marks the stored notifications as read in
        // FunaDB.
        assertEquals(0, new FunaDB(Device.app()).getUnreadNotificationCount(0));

        assertEquals("Badrul (60111111111) wants to share locations with you.", ((TextView) row(page, 1, R.id.tvMsg)).getText().toString());
        row(page, 1, R.id.ll_accept).performClick();
        device.settle();
        List<String> told = device.server.getPushes(badrul.uid);
        // The acceptance reaches the other phone as a push whose JSON carries type 2 and this
        // phone's uid.
        assertTrue(told.get(told.size() - 1).contains("\"type\":2,\"uid\":" + me));
        assertTrue(Device.show(page).contains("Badrul accepted your request. You can now see each other's location."));
    }

    @Test
    public void memberCheckInPushIsListedUnreadUntilThePageIsOpened() throws Exception {
        OtherPhone badrul = invitedByBadrul();
        NotificationPage requests = openNotifications();
        showTab(requests, 1);
        row(requests, 1, R.id.ll_accept).performClick();
        device.settle();
        // back on the home screen, opened again
        device.launch(new Intent(Device.app(), HomeScreen.class));
        // The check-in is pushed only to watchers, which this phone became by accepting the
        // request above.
        badrul.checkIn("Pavilion KL", "Lunch here");
        deliverLastPush();

        assertEquals("1", homeBadge().getText().toString());
        // The home activity is kept so that its badge can be checked after the notification page
        // opens over it.
        HomeScreen home = (HomeScreen) device.screen;
        NotificationPage page = openNotifications();
        assertEquals("Badrul checked in: \"Lunch here\" at Pavilion KL.", ((TextView) row(page, 0, R.id.tvMsg)).getText().toString());
        assertEquals(0, new FunaDB(Device.app()).getUnreadNotificationCount(0));
        assertEquals(View.INVISIBLE, ((TextView) home.findViewById(R.id.badge_count)).getVisibility());
    }

    @Test
    public void serverMessagesAreListedNewestFirstUpToTheMaxCount() {
        // The limit is stored as a string, and commit writes it before the pushes arrive.
        Device.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("max_notification_count", "2").commit();
        long now = System.currentTimeMillis() / 1000;
        // Created times are in seconds, 120 s and 60 s before now, which fixes the order: New
        // version out is the newest.
        deliver("{\"type\":11,\"message\":\"Welcome to Funa\",\"created\":" + (now - 120) + "}");
        deliver("{\"type\":12,\"message\":\"Family plan on sale\",\"created\":" + (now - 60) + "}");
        deliver("{\"type\":11,\"message\":\"New version out\",\"created\":" + now + "}");

        // The badge counts all three pushes even though the list will show only two.
        assertEquals("3", homeBadge().getText().toString());
        List<String> shown = Device.show(openNotifications());
        assertTrue(shown.indexOf("New version out") >= 0 && shown.indexOf("New version out") < shown.indexOf("Family plan on sale"));
        // With a limit of 2, the oldest message is the one left out of the list.
        assertFalse(shown.contains("Welcome to Funa"));
    }

    @Test
    public void declinedRequestLeavesTheListAndTheServerDropsIt() throws Exception {
        invitedByBadrul();
        NotificationPage page = openNotifications();
        showTab(page, 1);

        row(page, 1, R.id.ll_decline).performClick();
        device.settle();
        assertFalse(Device.show(page).contains("Badrul (60111111111) wants to share locations with you."));
        // Calling the server with the app's own stored session, the list of friend requests must
        // now be empty.
        assertEquals(0, OtherPhone.sessionOf(device).call("GET", "group/member/all/v2", null).getJSONArray("friendRequests").length());
    }
}
