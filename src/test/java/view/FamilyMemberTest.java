/*
 * End-to-end Robolectric tests of family membership for the signed-up user. Each test builds a
 * Device, signs up, and plays the other side through OtherPhone calls to the stub server. It
 * checks the outcome in three places: the server (the member list from group/member/all/v2 and the
 * pushes recorded per uid), the local FunaDB member and check-in tables, and the UI (dock and grid
 * tiles, dialogs, toasts, notifications and alarms). Screens are chained by hand: the test takes
 * the intent an action started, launches it or fakes its result, and returns the result with
 * receiveResult. It then settles the device before asserting.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.FunaDB;
import model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Device;
import start.SignUp;

/**
 * Family members and invitations: the signed-up user (Alice) invites, accepts, ignores, edits, deletes, reminds and
 * asks members to check in; the other members are phones signed up on the stub server over HTTP (OtherPhone).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {
    /**
     * These are phone numbers as the server knows them. ALICE is the number signed up below as
     * "123000001" with 60 in front; the others differ from it only in the last digit.
     */
    private static final long ALICE = 60123000001L;
    private static final long BOB = 60123000002L;
    private static final long CAROL = 60123000003L;
    private static final long DAN = 60123000004L;

    private Device device;
    /**
     * Set by openMember together with memberOpened, so a test can return the member screen's
     * result to the list that started it.
     */
    private ManageMember memberList;
    private Intent memberOpened;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Registers AddressBook under the contacts authority so the invite screen's phone queries
        // read its rows. Those rows are static and outlive a test, so they are emptied here.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AddressBook.rows.clear();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void invitingAContactSendsTheRequestAndListsThemPending() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        AddressBook.rows.add(new String[] {"7", "Bob Tan", "+60 12-300 0002"});
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);

        ManageMember manage = openManageMember();
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.action_invite));
        Intent pick = shadowOf(Device.app()).getNextStartedActivity();
        Activity invite = device.launch(pick);
        ListView contacts = invite.findViewById(R.id.list);
        // Position 1 is Bob. As the row lists in later tests show, a letter row comes before each
        // name.
        contacts.performItemClick(null, 1, 0);
        confirm();
        // The invite screen's result is returned to the member list, matched on the pick intent
        // that started it.
        shadowOf(manage).receiveResult(pick, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        device.settle();

        // Bob receives a type 1 push that carries Alice's uid. lastPush fails if no such push was
        // sent.
        assertEquals(alice.uid, lastPush(bob, 1).getLong("uid"));
        assertEquals("Bob", memberOnServer(alice, bob).getString("fname"));
        User member = member(BOB);
        // The state is 0 before Bob confirms. The next test sees it become 1 once he has.
        assertEquals(0, member.getState());
        assertEquals(bob.uid, member.getUid());
        View tile = gridTile(manage, 0);
        assertEquals("Bob", title(tile));
        assertEquals(View.VISIBLE, tile.findViewById(R.id.tv_pending).getVisibility());
    }

    @Test
    public void acceptedInviteeShowsAsAcceptedInTheDockAfterRefresh() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        Activity home = device.screen;
        invite(openManageMember(), "Bob", BOB);
        // The local member list changes only when the refresh loop runs, so each server-side
        // change is followed by a refresh.
        refresh();
        assertEquals(View.VISIBLE, dockTile(home, 1).findViewById(R.id.tv_pending).getVisibility());
        // The invitation has set exactly one live reminder alarm.
        assertEquals(1, reminders().size());

        // Bob confirms on the server as himself. Alice's app learns of it only on the following
        // refresh.
        bob.call("POST", "group/member/confirm", new JSONObject().put("muid", OtherPhone.sessionOf(device).uid));
        refresh();

        assertEquals(1, member(BOB).getState());
        View tile = dockTile(home, 1);
        assertEquals("Bob", title(tile));
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.tv_pending).getVisibility());
        // no reminder to locate a member who has accepted
        assertTrue(reminders().isEmpty());
        // The reminder's stored entry is cleared together with its alarm, leaving this prefs file
        // empty.
        assertTrue(prefs("remind_locate_member_phone").getAll().isEmpty());
    }

    @Test
    public void requestPushAcceptedFromItsNotification() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        // Bob's invitation to Alice leaves a push on the server, which push() delivers to the app
        // as a notification.
        bob.invite(ALICE, "Alice");

        push(alice);
        Notification request = notification(R.string.notification_number);
        // Action 0 of the request notification accepts the invitation. Bob then gets a type 2
        // push, and the notification under the same id is replaced with the approved text.
        request.actions[0].actionIntent.send();
        device.settle();

        JSONObject accepted = lastPush(bob, 2);
        assertEquals(alice.uid, accepted.getLong("uid"));
        assertEquals(Device.app().getString(R.string.notification_bar_approvedfriendrequest_content, "Bob"),
                notification(R.string.notification_number).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void requestPushIgnoredFromItsNotification() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        bob.invite(ALICE, "Alice");
        // One request is pending on the server before the ignore; afterwards there are none and no
        // notification remains.
        assertEquals(1, alice.call("GET", "group/member/all/v2", null).getJSONArray("friendRequests").length());

        push(alice);
        notification(R.string.notification_number).actions[1].actionIntent.send();
        device.settle();

        assertEquals(0, alice.call("GET", "group/member/all/v2", null).getJSONArray("friendRequests").length());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void nicknameEditedThenResetOnTheServer() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        memberBob(bob);
        EditMember edit = openMember(0);

        // The name editor is opened from the member screen and its result goes back there, in the
        // same way as EditProfileTest's edit helper.
        edit.findViewById(R.id.btn_edit_name).performClick();
        Intent ask = shadowOf(Device.app()).getNextStartedActivity();
        Activity name = device.launch(ask);
        ((EditText) name.findViewById(R.id.profile_name_editor)).setText("Bobby");
        name.findViewById(R.id.btn_done_edit).performClick();
        shadowOf(edit).receiveResult(ask, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        device.settle();

        assertEquals("Bobby", memberOnServer(alice, bob).getString("fname"));
        assertEquals("Bobby", member(BOB).getFname());
        assertEquals("Bobby", ((TextView) edit.findViewById(R.id.et_name_normal)).getText().toString());

        // Reset, once confirmed, puts the server name back to "Bob" and finishes the member screen
        // with result code 5.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        confirm();

        assertEquals("Bob", memberOnServer(alice, bob).getString("fname"));
        assertTrue(edit.isFinishing());
        assertEquals(5, shadowOf(edit).getResultCode());
    }

    @Test
    public void deletedMemberLeavesTheServerAndTheList() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        bob.checkIn("KL", "");
        located();
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        memberBob(bob);
        FunaDB db = new FunaDB(Device.app());
        assertTrue(db.getCheckInCount(String.valueOf(bob.uid)) > 0);
        EditMember edit = openMember(0);
        ManageMember manage = memberList;

        // Delete, once confirmed, returns result code 4. The assertions below are made only after
        // the member list has received that result.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        confirm();
        assertEquals(4, shadowOf(edit).getResultCode());
        shadowOf(manage).receiveResult(memberOpened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        device.settle();

        // Bob receives a type 5 push from Alice. The server then lists no members, and the local
        // member and check-in tables and the grid are all empty.
        assertEquals(alice.uid, lastPush(bob, 5).getLong("uid"));
        assertEquals(0, alice.call("GET", "group/member/all/v2", null).getJSONArray("memberDetails").length());
        assertTrue(db.get_members().isEmpty());
        assertEquals(0, db.getCheckInCount(String.valueOf(bob.uid)));
        assertEquals(0, ((GridView) manage.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void invitedMembersAreCheckedOnADayLater() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        OtherPhone dan = new OtherPhone(device, DAN, "Dan");
        dan.checkIn("KL", "");
        located();
        SignUp.signUp(device, "123000001", "Alice");
        ManageMember manage = openManageMember();
        // a second apart, as a person invites: each reminder is keyed by the second it was set
        invite(manage, "Bob", BOB);
        Thread.sleep(1000);
        invite(manage, "Carol", CAROL);
        Thread.sleep(1000);
        invite(manage, "Dan", DAN);
        // Dan accepts on the server before the reminders fire. Bob and Carol do not.
        dan.call("POST", "group/member/confirm", new JSONObject().put("muid", OtherPhone.sessionOf(device).uid));

        // Bob has the app but has not accepted: he is reminded (push 21) and the screen says so
        Notification reminder = fireReminder("Bob");
        assertEquals(Device.app().getString(R.string.notification_bar_remind_member_request_content, "Bob"),
                reminder.extras.getString(Notification.EXTRA_BIG_TEXT));
        // Tapping check on Bob's reminder leads to the remind-locate screen rather than the map.
        Activity remind = check(reminder);
        assertTrue(remind instanceof RemindLocateMember);
        assertEquals(OtherPhone.sessionOf(device).uid, lastPush(bob, 21).getLong("uid"));
        assertTrue(Device.show(remind).contains(Device.app().getString(R.string.remind_member_request_funa_not_approved_content, "Bob")));

        // Carol's number has no app yet (22)
        remind = check(fireReminder("Carol"));
        assertTrue(Device.show(remind).contains(Device.app().getString(R.string.remind_member_request_not_funa_not_approved_content, "Carol")));

        // Dan has accepted and has a location: the map is opened on him, his tile the one selected in the dock
        check(fireReminder("Dan"));
        // For Dan, check leads to the home screen instead of a reminder screen.
        assertTrue(device.screen instanceof HomeScreen);
        View tile = dockTile(device.screen, 1);
        assertEquals("Dan", title(tile));
        assertEquals(1.0f, tile.findViewById(com.facebook.R.id.image).getAlpha(), 0);
    }

    @Test
    public void checkInRequestedFromAMembersDetails() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        bob.checkIn("KL", "");
        located();
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        memberBob(bob);

        AdapterView<?> dock = device.screen.findViewById(R.id.listview);
        // Dock position 1 is Bob. Tapping it opens a bubble whose dock_view button starts the
        // member details screen.
        dock.performItemClick(dock.getChildAt(1), 1, 0);
        shadowOf(Device.app()).getLatestPopupWindow().getContentView().findViewById(R.id.dock_view).performClick();
        Activity details = device.launch(shadowOf(Device.app()).getNextStartedActivity());
        details.findViewById(R.id.dock_request_checkin).performClick();
        device.settle();

        // The check-in request reaches Bob as a type 23 push carrying Alice's uid, and a success
        // dialog names him.
        assertEquals(alice.uid, lastPush(bob, 23).getLong("uid"));
        assertTrue(Device.show(details).contains(Device.app().getString(R.string.request_checkin_success_dialog_content, "Bob")));

        // no longer a member on the server (23): the request is not sent and the user is told to try again
        bob.call("DELETE", "group/member/" + alice.uid, null);
        details.findViewById(R.id.dock_request_checkin).performClick();
        device.settle();
        // The failure shows the network toast, not a separate message.
        assertEquals(Device.app().getString(R.string.network_error_attemptagain_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteScreenListsContactsAfterOneWithoutAName() throws Exception {
        // sorted by name, a contact with an empty name comes first
        AddressBook.rows.add(new String[] {"8", "", "+60123000003"});
        AddressBook.rows.add(new String[] {"7", "Bob", "+60123000002"});
        SignUp.signUp(device, "123000001", "Alice");

        ManageMember manage = openManageMember();
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.action_invite));
        Activity invite = device.launch(shadowOf(Device.app()).getNextStartedActivity());

        // rows: B, Bob
        ListView contacts = invite.findViewById(R.id.list);
        // The count of 2 matches the two rows listed above, a heading and Bob.
        assertEquals(2, contacts.getAdapter().getCount());
        assertTrue(Device.show(invite).contains("Bob"));
    }

    @Test
    public void inviteScreenCompletesLocalNumbersAndRefusesOthers() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        AddressBook.rows.add(new String[] {"7", "Bob", "012-300 0002"});
        AddressBook.rows.add(new String[] {"8", "Carol", "+60123000003"});
        AddressBook.rows.add(new String[] {"9", "Dan Office", "+60 3-2161 1234"});
        SignUp.signUp(device, "123000001", "Alice");
        // Alice invites Carol directly on the server, so after the refresh the invite screen marks
        // her as already invited.
        OtherPhone.sessionOf(device).invite(CAROL, "Carol");
        refresh();
        HomeScreen home = (HomeScreen) device.screen;
        confirm(); // the home screen's prompt to add family: OK opens the invite screen
        Intent pick = shadowOf(Device.app()).getNextStartedActivity();
        Activity invite = device.launch(pick);
        ListView contacts = invite.findViewById(R.id.list);

        // rows: B, Bob, C, Carol (already invited), D, Dan Office (a fixed line)
        assertTrue(Device.show(invite).contains(Device.app().getString(R.string.pending_member_request_indicator)));
        // Position 3 is Carol. Tapping her row starts nothing and leaves the screen open.
        contacts.performItemClick(null, 3, 0);
        assertTrue(shadowOf(Device.app()).peekNextStartedActivity() == null && !invite.isFinishing());
        // Position 5 is the fixed line. The dialog shows its number followed by the invalid-mobile
        // text, and the screen stays open.
        contacts.performItemClick(null, 5, 0);
        assertTrue(Device.show(invite).contains("+60 3-2161 1234\n" + Device.app().getString(R.string.add_invalidmobile_dialog_content)));
        assertFalse(invite.isFinishing());

        // Position 1 is Bob's local number "012-300 0002". It opens a completion screen that shows
        // "+60". Done there gives back msisdn "60123000002", which is BOB.
        contacts.performItemClick(null, 1, 0);
        Intent complete = shadowOf(Device.app()).getNextStartedActivity();
        Activity number = device.launch(complete);
        assertEquals("+60", ((TextView) number.findViewById(R.id.auto_code)).getText().toString());
        number.findViewById(R.id.btn_done_invitation).performClick();
        shadowOf(invite).receiveResult(complete, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        assertEquals(String.valueOf(BOB), shadowOf(invite).getResultIntent().getStringExtra("msisdn"));
        // The invite screen was started from the home screen's prompt, so its result goes back to
        // the home screen.
        shadowOf(home).receiveResult(pick, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        device.settle();

        assertEquals(OtherPhone.sessionOf(device).uid, lastPush(bob, 1).getLong("uid"));
    }

    @Test
    public void invitationRepliesAreHandledAsTheServerCodes() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        ManageMember manage = openManageMember();

        // 22: the number has no app, so the user is offered an SMS invitation to send
        invite(manage, "Carol", CAROL);
        // Confirming the offer starts a chooser. It wraps a SENDTO intent to smsto:+60123000003
        // whose body is the invitation text naming Alice.
        confirm();
        Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+" + CAROL, sms.getDataString());
        assertEquals(Device.app().getString(R.string.invitation_text, "Alice"), sms.getStringExtra("sms_body"));
        // Carol is still stored as a pending member even though she has no app.
        assertEquals(0, member(CAROL).getState());

        // the own number is never sent
        invite(manage, "Me", ALICE);
        // The toast shows the own number, 60123000001, and no request is made.
        assertEquals(Device.app().getString(R.string.add_own_number_toast, String.valueOf(ALICE)), ShadowToast.getTextOfLatestToast());

        // 20: the group is full
        OtherPhone alice = OtherPhone.sessionOf(device);
        // Nine more invitations, numbers 60123000004 to 60123000012, are sent on the server before
        // Bob is tried.
        for (int i = 4; i <= 12; i++) {
            alice.invite(60123000000L + i, "N" + i);
        }
        invite(manage, "Bob", BOB);
        assertEquals(Device.app().getString(R.string.add_member_exceed_toast, "Bob", String.valueOf(BOB)), ShadowToast.getTextOfLatestToast());
        // Bob receives no push at all, since his invitation was refused.
        assertTrue(device.server.getPushes(bob.uid).isEmpty());
    }

    @Test
    public void pendingMemberResentFromTheDockAsTheServerAnswers() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        // Both invitations are made on the server, so after the refresh Bob sits at dock position
        // 1 and Carol at position 2.
        alice.invite(BOB, "Bob");
        alice.invite(CAROL, "Carol");
        refresh();

        // Bob already has one push from the invitation, and each resend adds one. After passes 1,
        // 2 and 3 the count is 2, 3 and 4.
        for (int i = 1; i <= 3; i++) {
            resendFromDock(1);
            assertEquals(Device.app().getString(R.string.add_member_toast, "Bob"), ShadowToast.getTextOfLatestToast());
            assertEquals(1 + i, device.server.getPushes(bob.uid).size());
        }
        // 20: too many resends today
        resendFromDock(1);
        assertEquals(Device.app().getString(R.string.add_member_exceed_toast, "Bob", String.valueOf(BOB)), ShadowToast.getTextOfLatestToast());
        assertEquals(4, device.server.getPushes(bob.uid).size());

        // 22: no app on that number, so the invitation text is handed to another app to send
        resendFromDock(2);
        Intent share = shadowOf(Device.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Device.app().getString(R.string.invitation_text, "Alice"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reminderPushOpensTheRequestAndAnExpiredOneIsOfferedBack() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        bob.invite(ALICE, "Alice");
        push(alice);
        // a reminder a second later, to a phone that already holds the request
        Thread.sleep(1000);
        // Bob asks the server to remind Alice about his still-pending request.
        bob.call("GET", "group/member/" + alice.uid + "/remind", null);

        push(alice);
        // Keeps the last notification whose title is the accept-reminder title. It stays null if
        // none matches, which the next assertion reports.
        Notification reminder = null;
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            reminder = Device.app().getString(R.string.notification_bar_remind_member_accept_title).equals(title) ? n : reminder;
        }
        assertNotNull("no reminder notification", reminder);
        assertEquals(Device.app().getString(R.string.notification_bar_remind_member_accept_more_action), reminder.actions[0].title.toString());
        // The reminder's first action, labelled with the "more" text, opens the request screen.
        // That screen shows Bob's name with his number in brackets.
        reminder.actions[0].actionIntent.send();
        device.settle();
        Activity request = device.launch(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(Device.show(request).contains(Device.app().getString(R.string.remind_accept_member_content, "Bob (" + BOB + ")")));

        // Bob has withdrawn the request meanwhile (23): accepting offers to send Alice's own request
        bob.call("DELETE", "group/member/" + alice.uid, null);
        request.findViewById(R.id.accept_member_btn).performClick();
        device.settle();
        assertTrue(Device.show(request).contains(Device.app().getString(R.string.expired_request_dialog_content, "Bob")));
        // Confirming the offer sends Alice's own invitation: Bob receives a type 1 push carrying
        // her uid, and the request screen finishes.
        confirm();

        assertEquals(alice.uid, lastPush(bob, 1).getLong("uid"));
        assertTrue(request.isFinishing());
    }

    @Test
    public void logoutIsToldToAcceptedMembersOnly() throws Exception {
        OtherPhone bob = new OtherPhone(device, BOB, "Bob");
        OtherPhone dan = new OtherPhone(device, DAN, "Dan");
        SignUp.signUp(device, "123000001", "Alice");
        OtherPhone alice = OtherPhone.sessionOf(device);
        // Dan is invited but never confirms, while memberBob makes Bob an accepted member.
        alice.invite(DAN, "Dan");
        memberBob(bob);
        // The side menu's edit_profile entry opens the user's own profile as an EditMember screen.
        // There, reset is the action under test, and it finishes with result code 3.
        device.screen.findViewById(R.id.edit_profile).performClick();
        EditMember profile = (EditMember) device.launch(shadowOf(Device.app()).getNextStartedActivity());

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        confirm();

        assertEquals(3, shadowOf(profile).getResultCode());
        // The accepted member Bob receives a type 6 push from Alice.
        assertEquals(alice.uid, lastPush(bob, 6).getLong("uid"));
        // Dan's invitation is still pending: he is not told
        for (String p : device.server.getPushes(dan.uid)) {
            assertTrue(new JSONObject(p).getInt("type") != 6);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Taps the pending member's tile in the home screen's dock, then resend in its bubble, and confirms. */
    private void resendFromDock(int position) {
        // The tile view is taken as the child at the same index, so the position must be a row
        // currently laid out in the dock.
        AdapterView<?> dock = device.screen.findViewById(R.id.listview);
        dock.performItemClick(dock.getChildAt(position), position, 0);
        shadowOf(Device.app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_resend).performClick();
        confirm();
    }

    private ManageMember openManageMember() {
        device.screen.findViewById(R.id.manage_member).performClick();
        // After following, the current screen is expected to be the member list; the cast fails if
        // it is not.
        SignUp.follow(device);
        return (ManageMember) device.screen;
    }

    /** The invite screen hands the member list a contact's name and number (its result). */
    private void invite(ManageMember manage, String name, long msisdn) {
        // The menu tap starts the invite screen, but the test never runs it. It answers with
        // RESULT_OK and the extras a contact pick would carry: nick, the msisdn as a decimal
        // string, and the country.
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.action_invite));
        Intent pick = shadowOf(Device.app()).getNextStartedActivity();
        shadowOf(manage).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("nick", name)
                .putExtra("msisdn", String.valueOf(msisdn)).putExtra("country", "MY"));
        device.settle();
    }

    /** The remind-locate alarms that invitations set and that are still live. */
    private static List<ScheduledAlarm> reminders() {
        List<ScheduledAlarm> found = new ArrayList<>();
        // Only alarms whose PendingIntent is still live and carries the reminder action count, so
        // alarms cancelled after a member accepts drop out.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if (a.operation != null && !shadowOf(a.operation).isCanceled()
                    && "com.bradaren.funa.PUSH_REMINDER".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                found.add(a);
            }
        }
        return found;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The remind-locate alarm the invitation of the member set, fired; returns the reminder notification it posts. */
    private Notification fireReminder(String name) {
        for (ScheduledAlarm a : reminders()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matches on the memberName extra. The alarm must be due 86,400,000 ms, one day, after
            // now, give or take 60,000 ms, before it is fired.
            if (name.equals(i.getStringExtra("memberName"))) {
                long inADay = System.currentTimeMillis() + 86400 * 1000L;
                assertTrue(Math.abs(a.getTriggerAtMs() - inADay) < 60000);
                shadowOf(alarms()).fireAlarm(a);
                device.settle();
                // The notification is looked up by the reminderRequestCode extra of the alarm's
                // intent, with 0 if that extra is absent.
                return notification(i.getIntExtra("reminderRequestCode", 0));
            }
        }
        // Reached when no live reminder names the member.
        throw new AssertionError("no reminder set for " + name);
    }

    /** The device has a GPS fix, so the app checks the user in and the map shows them. */
    private static void located() {
        LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated. Setting the time and
        // elapsed-realtime fields to now makes the fix current when it is delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.1412);
        fix.setLongitude(101.6865);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Taps "check" on the reminder; returns the screen reached. */
    private Activity check(Notification reminder) throws Exception {
        // Action 1 is check; action 0 on the accept reminder is the "more" action.
        reminder.actions[1].actionIntent.send();
        device.settle();
        return device.launch(shadowOf(Device.app()).getNextStartedActivity());
    }

    /** Bob invites the app's user and the user accepts, on the server, then the app refreshes: Bob is a member. */
    private void memberBob(OtherPhone bob) throws Exception {
        bob.invite(ALICE, "Alice");
        // Alice's session accepts Bob on the server; the following refresh then stores him
        // locally.
        OtherPhone.sessionOf(device).call("POST", "group/member/confirm", new JSONObject().put("muid", bob.uid));
        refresh();
    }

    /** Lets the home screen's refresh loop run once (AUTO_REFRESH_INTERVAL, 10 s). */
    private void refresh() {
        // Moves the main looper on by 10 seconds so that timed posts due in that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        device.settle();
    }

    /** Delivers the last push the server produced for the phone to the app, as the push service would. */
    private void push(OtherPhone to) {
        // Takes only the newest push for the phone. With no push recorded, all.size() - 1 is -1
        // and get throws.
        List<String> all = device.server.getPushes(to.uid);
        // The push is broadcast with the push-receive action, the app's category and package, and
        // the JSON under the extra "default".
        Device.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.bradaren.funa")
                .setPackage(Device.app().getPackageName()).putExtra("default", all.get(all.size() - 1)));
        device.settle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        // The id is the one the app posted under; the tests pass R.string.notification_number or
        // the reminder's request code.
        Notification n = shadowOf(notifications()).getNotification(id);
        assertNotNull("no notification " + id, n);
        return n;
    }

    private View dockTile(Activity home, int position) {
        AdapterView<?> dock = home.findViewById(R.id.listview);
        // Passing a null convertView makes the adapter build a fresh view from its current data,
        // independent of what is on screen.
        return dock.getAdapter().getView(position, null, dock);
    }

    /** From the home screen's menu to the member list, then the member at the position. */
    private EditMember openMember(int position) {
        memberList = openManageMember();
        GridView grid = memberList.findViewById(R.id.gridview);
        // Opening a member also records the started intent in memberOpened, so the result can
        // later be matched back to memberList.
        grid.performItemClick(null, position, 0);
        memberOpened = shadowOf(Device.app()).getNextStartedActivity();
        return (EditMember) device.launch(memberOpened);
    }

    private static JSONObject memberOnServer(OtherPhone owner, OtherPhone member) throws Exception {
        // Searches the memberDetails array returned to the owner for the member's uid, and fails
        // if it is not there.
        JSONArray members = owner.call("GET", "group/member/all/v2", null).getJSONArray("memberDetails");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getLong("uid") == member.uid) {
                return members.getJSONObject(i);
            }
        }
        throw new AssertionError("uid " + member.uid + " not a member on the server");
    }

    private void confirm() {
        // Expects the latest dialog to be a MaterialDialog that is still showing. The cast fails
        // on any other dialog type.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        device.settle();
    }

    private static String title(View tile) {
        return ((TextView) tile.findViewById(com.facebook.R.id.title)).getText().toString();
    }

    private static View gridTile(ManageMember manage, int position) {
        GridView grid = manage.findViewById(R.id.gridview);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static User member(long msisdn) {
        for (User u : new FunaDB(Device.app()).get_members()) {
            // Compares the stored phone string with the msisdn written in decimal, for example
            // "60123000002" for BOB.
            if (u.getPhone().equals(String.valueOf(msisdn))) {
                return u;
            }
        }
        throw new AssertionError("no member " + msisdn + " stored");
    }

    private JSONObject lastPush(OtherPhone phone, int type) throws Exception {
        JSONObject found = null;
        // Scans all the pushes recorded for the phone and keeps the last one of the given type.
        for (String p : device.server.getPushes(phone.uid)) {
            JSONObject o = new JSONObject(p);
            if (o.getInt("type") == type) {
                found = o;
            }
        }
        assertNotNull("no push of type " + type + " to uid " + phone.uid, found);
        return found;
    }

    private static SharedPreferences prefs(String name) {
        return Device.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The phone's address book, as the contacts app would serve it: id, name, number. */
    public static class AddressBook extends ContentProvider {
        /**
         * These are the rows as {contact id, display name, number}. The list is static and shared
         * by all instances, so setUp empties it before each test.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answers only phone-data queries that name their columns. Any other URI, or a null
            // projection, gets null.
            if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()) || projection == null) {
                return null;
            }
            // Each projected column is filled from the matching row field and any other column is
            // null. The sort argument is ignored, so rows come back in the order they were added.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? r[0]
                            : col.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? r[1]
                            : col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? r[2] : null;
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
