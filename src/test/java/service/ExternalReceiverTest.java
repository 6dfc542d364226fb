/*
 * Feeds server pushes straight into ExternalReceiver.onReceive and checks the notifications,
 * members and zones held afterwards. Setup stores a signed-in user and one member, with a zone
 * listing him. push idles the main looper after each delivery, so work posted by the receiver
 * finishes before the asserts.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.FunaDB;
import model.Geofence;
import model.GeofenceMember;
import model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Device;
import util.CreatedGeofenceManager;
import util.ReceivedGeofenceManager;
import view.NotificationPage;

@RunWith(RobolectricTestRunner.class)
public class ExternalReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FunaDB db = new FunaDB(context);

    /** A signed-in user (uid 1) with member Badrul (uid 2) and a zone "Home" (zid 5) watching him. */
    @Before
    public void setUp() {
        context.getSharedPreferences("Users", Context.MODE_PRIVATE).edit()
                .putString("uid", "1").putString("client", "[{\"uid\":1,\"fname\":\"Aina\",\"phone\":\"60123456789\",\"pic_url\":\"\"}]").commit();
        User badrul = new User();
        badrul.setUid(2);
        badrul.setFname("Badrul");
        badrul.setPhone("60111111111");
        badrul.setPic_url("");
        badrul.setState(1);
        db.add_members(new ArrayList<User>(Arrays.asList(badrul)));
        // Zone 5 is created by user 1 and lists member 2. Pushes naming zid 5 and muid 2 therefore
        // resolve to Home and Badrul.
        new CreatedGeofenceManager(context).addGeofence(new Geofence("5", 1, "Home", 3.139, 101.6869, 150, "Jalan Ampang",
                new ArrayList<GeofenceMember>(Arrays.asList(new GeofenceMember(2, true, true)))));
    }

    /** Delivers a payload shaped as the server pushes it. */
    private void push(String payload) {
        // The payload is the "default" string extra of a c2dm RECEIVE intent.
        new ExternalReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void memberPushesAreListedAsZoneAlertsOrLeavingTheFamily() {
        push("{\"type\":9,\"muid\":2,\"zid\":\"5\",\"timestamp\":1700000000,\"alertArrived\":1,\"alertLeft\":0}");
        push("{\"type\":9,\"muid\":2,\"zid\":\"5\",\"timestamp\":1700000600,\"alertArrived\":0,\"alertLeft\":1}");
        // an alert that is neither only an arrival nor only a departure is not listed
        push("{\"type\":9,\"muid\":2,\"zid\":\"5\",\"timestamp\":1700000700,\"alertArrived\":1,\"alertLeft\":1}");
        // a request from someone already in the family is not listed
        push("{\"type\":1,\"uid\":2,\"created\":1700000900,\"name\":\"Badrul\",\"msisdn\":60111111111,\"pic\":\"\"}");
        push("{\"type\":5,\"uid\":2,\"created\":1700001200}");

        // Three notifications are listed: the two zone alerts and the leaving. None are listed
        // under 2, since the request was dropped, and the type 5 push also removed Badrul from the
        // members.
        assertEquals(3, db.getUnreadNotificationCount(0));
        assertEquals(0, db.getUnreadNotificationCount(2));
        assertTrue(db.get_members().isEmpty());
        NotificationPage page = Robolectric.buildActivity(NotificationPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Device.show collects the page's text, so the three messages must appear as rendered.
        List<String> shown = Device.show(page);
        assertTrue(shown.containsAll(Arrays.asList("Badrul arrived at Home.", "Badrul left Home.", "Badrul has left your family.")));
    }

    @Test
    public void firstZoneToWatchComingAsAnUpdateIsKept() {
        push("{\"type\":8,\"zid\":\"7\",\"name\":\"School\",\"address\":\"Jalan Sekolah\",\"latitude\":3.139,"
                + "\"longitude\":101.6869,\"radius\":200,\"alertArrived\":1,\"alertLeft\":0,\"uid\":2,\"created\":1700000000}");

        // ReceivedGeofenceManager holds zone 7 afterwards even though no such zone existed, so an
        // update for an unknown zone adds it.
        assertNotNull(new ReceivedGeofenceManager(context).getGeofence("7"));
    }
}
