/*
 * Runs FunaDB against the Robolectric application context and checks what its tables read back
 * after members, check-ins and notifications are added, updated and deleted. Two static builders
 * fill every field with fixed values, so each test sets only what it checks. Data goes in through
 * FunaDB calls and the asserts read it back through FunaDB.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunaDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FunaDB db = new FunaDB(context);

    private static User member(long uid, String name, String msisdn, int state) {
        User u = new User();
        u.setUid(uid);
        u.setFname(name);
        u.setPhone(msisdn);
        // The picture name comes from the uid, so uid 11 gives "11.jpg". The notification test
        // expects to see that name on a notification from uid 11.
        u.setPic_url(uid + ".jpg");
        u.setState(state);
        u.setAcceptedTime(1500000000L + uid);
        u.setAppVersion("1.2.3");
        return u;
    }

    private static CheckIn checkIn(long uid, long created, long updated, String address) {
        CheckIn c = new CheckIn();
        c.setUid(uid);
        c.setLatitude(3.15);
        c.setLongitude(101.7);
        c.setAddress(address);
        c.setRoute("Jalan " + address);
        c.setBattery_level(80);
        c.setCreated(created);
        c.setUpdated(updated);
        return c;
    }

    @Test
    public void membersAreKeptOnePerNumberAcceptedFirstAndDeletedOnesHidden() {
        // Member 12 has state 0, and members 11 and 13 have state 1. The second add_members call
        // reuses number 60120000011, and the asserts expect it to update member 11 rather than add
        // a row.
        db.add_members(new ArrayList<User>(Arrays.asList(
                member(12, "Pending", "60120000012", 0),
                member(11, "Ali", "60120000011", 1),
                member(13, "Gone", "60120000013", 1))));
        User sos = member(11, "Ali Baba", "60120000011", 1);
        sos.setIsSosTriggered(true);
        db.add_members(new ArrayList<User>(Arrays.asList(sos)));
        db.delete_members("13");

        // Three rows remain after deleting 13, so a deleted member is still counted. get_members
        // leaves it out and lists the state 1 member before the state 0 one.
        assertEquals(3, db.getMemberCount());
        ArrayList<User> members = db.get_members();
        assertEquals(2, members.size());
        assertEquals(11, members.get(0).getUid());
        assertEquals(12, members.get(1).getUid());

        User read = db.get_member(11);
        assertEquals("Ali Baba", read.getFname());
        assertEquals("60120000011", read.getPhone());
        // The name and SOS flag come from the second add for the same number.
        assertTrue(read.isSosTriggered());
        assertEquals(1500000011L, read.getAcceptedTime());
        assertTrue(db.isValidMember(11));
        assertFalse(db.isValidMember(12));

        // The count goes from 3 to 1, so this call removes two rows even though only one number is
        // passed.
        db.delete_invalid_members(Arrays.asList("60120000012"));
        assertEquals(1, db.getMemberCount());
    }

    @Test
    public void acceptedTimeOfAnApprovedRequestReadsBack() {
        db.add_members(new ArrayList<User>(Arrays.asList(member(11, "Ali", "60120000011", 1))));

        assertTrue(db.update_member_accepted_time(11, 1700000000L));
        assertEquals(1700000000L, db.get_member(11).getAcceptedTime());
    }

    @Test
    public void ownCheckInsQueueOfflineUntilFlaggedAndAReportWithTheSameCreatedTimeUpdatesIt() {
        // uid 0 marks the user's own check-ins. The third call repeats the first created time with
        // a later updated time.
        db.add_checkins(checkIn(0, 1700000000L, 1700000100L, "Home"));
        db.add_checkins(checkIn(0, 1700001000L, 1700001000L, "Office"));
        db.add_checkins(checkIn(0, 1700000000L, 1700000500L, "Home"));

        // There are two offline rows: the repeat updated the Home row instead of adding one, and
        // the list puts Office first.
        assertEquals(2, db.getOfflineCheckInCount());
        ArrayList<CheckIn> offline = db.getOfflineCheckIn();
        assertEquals("Office", offline.get(0).getAddress());
        assertEquals(1700000000L, offline.get(1).getCreated());
        assertEquals(1700000500L, offline.get(1).getUpdated());
        assertEquals("Jalan Home", offline.get(1).getRoute());

        // Flagging empties the offline count. The latest own check-in, Office, is then the one
        // read as online.
        db.update_checkin_flag();
        assertEquals(0, db.getOfflineCheckInCount());
        assertEquals("Office", db.getOnlineCheckIn("0").getAddress());
    }

    @Test
    public void memberLocationReadsBackItsLatestCheckIn() {
        CheckIn older = checkIn(11, 1700000000L, 1700000900L, "School");
        CheckIn newer = checkIn(11, 1700000300L, 1700000400L, "Park");
        newer.setBattery_level(42);
        db.add_checkins(new ArrayList<CheckIn>(Arrays.asList(older, newer)));

        // School is returned even though Park has the later created time. School's updated time,
        // 1700000900, is the later one, and its battery of 80 comes back with it.
        CheckIn latest = db.getCheckIn("11");
        assertEquals("School", latest.getAddress());
        assertEquals(80, latest.getBattery_level());
        assertEquals(11, latest.getUid());
        assertEquals(2, db.getCheckInCount("11"));
    }

    @Test
    public void friendRequestsAreKeptOnePerSenderAndCountedApartFromOtherNotifications() {
        db.add_members(new ArrayList<User>(Arrays.asList(member(11, "Ali", "60120000011", 1))));
        NotificationObj checkin = new NotificationObj();
        checkin.setUid(11);
        checkin.setType(3);
        checkin.setFrom("Ali");
        checkin.setCreated(1700000000L);
        db.add_notifications(checkin);
        for (long created : new long[]{1700000100L, 1700000200L}) {
            NotificationObj request = new NotificationObj();
            request.setUid(12);
            request.setType(1);
            request.setFrom("Bob");
            request.setCreated(created);
            db.add_request_notifications(new ArrayList<NotificationObj>(Arrays.asList(request)));
        }

        // The unread count under 0 is 2, and the counts under 1 and 2 are 1 each. The friend
        // request count is 1, so the second request from uid 12 did not add a row.
        assertEquals(2, db.getUnreadNotificationCount(0));
        assertEquals(1, db.getUnreadNotificationCount(1));
        assertEquals(1, db.getUnreadNotificationCount(2));
        assertEquals(1, db.getFriendRequestCount());

        db.updateReadStatus(1);
        assertEquals(0, db.getUnreadNotificationCount(2));
        assertEquals(1, db.getUnreadNotificationCount(1));

        ArrayList<NotificationObj> list = db.get_notifications(context, 0);
        assertEquals(1, list.size());
        // The only row listed under 0 carries 11.jpg, member 11's picture. The picture is
        // therefore taken from that member's record.
        assertEquals("11.jpg", list.get(0).getPic_url());
    }
}
