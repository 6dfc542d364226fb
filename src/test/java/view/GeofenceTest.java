/*
 * Exercises zone creation, editing, deletion and monitoring end to end through the screens, the
 * test server and the local zone stores. Most tests sign up and call addMember first, because zone
 * changes are pushed to that member and lastPush reads them back as JSON. OtherPhone makes server
 * calls on behalf of another phone or of this device's own session. Results are checked in three
 * places: the server's pushes, the local CreatedGeofenceManager or ReceivedGeofenceManager store,
 * and the geofence registrations that watcher reads back.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.rangebar.RangeBar;
import com.bradaren.funa.R;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import model.Geofence;
import start.Device;
import start.SignUp;
import util.CreatedGeofenceManager;
import util.ReceivedGeofenceManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private Device device;
    /**
     * Set by addMember; any test that reads member.uid, directly or through createZone, must call
     * addMember first.
     */
    private OtherPhone member;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void zoneCreatedThroughScreensReachesServerAndIsStored() throws Exception {
        SignUp.signUp(device, "123456789", "Ana");
        addMember("198765432", "Bob");

        // The returned object is the push the member received: type 7, an address starting with
        // the chosen place, the 500 radius set on the range bar, and alerts on arrival only
        // because createZone turns the leave switch off.
        JSONObject zone = createZone("Central Park", "Park");

        assertEquals(7, zone.getInt("type"));
        assertTrue(zone.getString("address").startsWith("Central Park"));
        assertEquals(500, zone.getDouble("radius"), 0);
        assertEquals(1, zone.getInt("alertArrived"));
        assertEquals(0, zone.getInt("alertLeft"));
        // The zid from the push keys the local copy, so server and local store must agree on name
        // and latitude.
        Geofence stored = new CreatedGeofenceManager(Device.app()).getGeofence(zone.getString("zid"));
        assertEquals("Park", stored.getZoneName());
        assertEquals(zone.getDouble("latitude"), stored.getZoneLatitude(), 1e-6);
        assertTrue(device.screen instanceof GeofenceMenu);
        assertTrue(Device.show(device.screen).contains("Park"));
    }

    @Test
    public void zoneEditedAndDeletedFromTheMenu() throws Exception {
        SignUp.signUp(device, "123456789", "Ana");
        addMember("198765432", "Bob");
        String zid = createZone("Central Park", "Park").getString("zid");

        // Edit opens the alert settings; saving starts another activity, which is launched so that
        // device.screen again holds the zone grid that deleteFirstZone needs.
        openZoneMenu().findViewById(R.id.edit_item).performClick();
        Activity alerts = device.launch(shadowOf(Device.app()).getNextStartedActivity());
        ((EditText) alerts.findViewById(R.id.zoneName)).setText("Park Gate");
        alerts.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        device.settle();
        device.launch(shadowOf(Device.app()).getNextStartedActivity());
        // The rename must reach the member as a push and also replace the name in the local copy.
        assertEquals("Park Gate", new JSONObject(lastPush(member.uid)).getString("name"));
        assertEquals("Park Gate", new CreatedGeofenceManager(Device.app()).getGeofence(zid).getZoneName());

        deleteFirstZone();
        // Deleting sends the member a push of type 10 and empties both the local store and the
        // grid adapter.
        assertEquals(10, new JSONObject(lastPush(member.uid)).getInt("type"));
        assertEquals(0, new CreatedGeofenceManager(Device.app()).getGeofencesSize());
        assertEquals(0, ((GridView) device.screen.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void receivedZoneIsWatchedAndArrivalNotifiesItsCreator() throws Exception {
        // This fix is 0.0001 degrees of latitude, about 11 m, from the zone centre created below
        // with a 200 m radius, so it lies inside the zone.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.1391);
        here.setLongitude(101.6869);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE));
        // the device knows where it is, inside the zone the member is about to make
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SignUp.signUp(device, "123456789", "Ana");
        addMember("198765432", "Bob");
        // This device's user id, used both as the zone's watched member and to read the pushes
        // sent to this device.
        long uid = Long.parseLong(Device.app().getSharedPreferences("Users", 0).getString("uid", ""));
        JSONObject school = new JSONObject().put("name", "School").put("address", "Jalan Sekolah")
                .put("latitude", 3.139).put("longitude", 101.6869).put("radius", 200);
        // The member creates the zone on the server with this device as its only watched member
        // and both alerts on; the server's push to this device is then replayed as the messaging
        // broadcast the app receives, with the body in the "default" extra.
        member.call("PUT", "zone", new JSONObject().put("info", new JSONArray().put(school))
                .put("members", new JSONArray().put(new JSONObject().put("muid", uid).put("alertArrived", 1).put("alertLeft", 1))));
        String push = lastPush(uid);
        String zid = new JSONObject(push).getString("zid");
        Device.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.bradaren.funa")
                .putExtra("default", push));
        device.settle();

        // The received zone is stored with its 200 m radius, and a non-null watcher means a
        // geofence with request id zid is registered.
        assertEquals(200, new ReceivedGeofenceManager(Device.app()).getGeofence(zid).getZoneRadius(), 0);
        assertNotNull(watcher(zid));
        // a restart forgets every geofence; the app registers its zones again
        ((Map<?, ?>) ReflectionHelpers.getField(LocationServices.GeofencingApi, "mRegistered")).clear();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.settle();
        // A non-null PendingIntent here proves the boot handler registered the zone again.
        PendingIntent watcher = watcher(zid);
        assertNotNull(watcher);

        // Sending the registered PendingIntent with the extras that GeofencingEvent reads
        // simulates entering the zone at the fix above.
        watcher.send(Device.app(), 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<>(Collections.singletonList(zid)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, here));
        device.settle();
        // the next fix makes the check-in that reports the arrival
        gps.simulateLocation(here);
        device.settle();

        // The member's latest push reports the arrival: type 9, this zone, this device's uid as
        // muid, and the arrived flag only.
        JSONObject arrived = new JSONObject(lastPush(member.uid));
        assertEquals(9, arrived.getInt("type"));
        assertEquals(zid, arrived.getString("zid"));
        assertEquals(uid, arrived.getLong("muid"));
        assertEquals(1, arrived.getInt("alertArrived"));
        assertEquals(0, arrived.getInt("alertLeft"));
    }

    @Test
    public void zoneLimitStopsNewZonesAndAFailedDeleteKeepsTheZone() {
        // With geofences_number set to "1" and one zone already stored, the device is at its
        // limit; no sign-up is done, so this test uses local state alone.
        Device.app().getSharedPreferences("config", 0).edit().putString("geofences_number", "1").commit();
        Geofence home = new Geofence();
        home.setZoneId("1");
        home.setZoneName("Home");
        home.setZoneLatitude(3.139);
        home.setZoneLongitude(101.6869);
        home.setZoneRadius(100);
        new CreatedGeofenceManager(Device.app()).addGeofence(home);
        device.launch(new Intent(Device.app(), GeofenceMenu.class));

        // Adding at the limit must show the limit dialog and start no activity.
        device.screen.onOptionsItemSelected(new RoboMenuItem(R.id.add_geofence));
        assertTrue(Device.show(device.screen).contains(device.screen.getString(R.string.geofence_maxgeonumber_dialog_title)));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        // With the server stopped, the delete request fails, so the failure toast shows and the
        // zone stays both in the store and in the grid.
        device.server.stop();
        deleteFirstZone();
        assertEquals(device.screen.getString(R.string.geofence_deletegeofromserverfailed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("Home", new CreatedGeofenceManager(Device.app()).getGeofence("1").getZoneName());
        assertEquals(1, ((GridView) device.screen.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void zoneTheServerNoLongerHasIsDeletedHereToo() throws Exception {
        SignUp.signUp(device, "123456789", "Ana");
        addMember("198765432", "Bob");
        String zid = createZone("Central Park", "Park").getString("zid");
        // The zone is deleted on the server through this device's own session first; the later
        // local delete must still report success, with the zone name formatted into the toast, and
        // empty the store.
        OtherPhone.sessionOf(device).call("DELETE", "zone/" + zid, new JSONObject());

        deleteFirstZone();

        assertEquals(device.screen.getString(R.string.geofence_deletegeosuccess_toast, "Park"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new CreatedGeofenceManager(Device.app()).getGeofencesSize());
    }

    @Test
    public void zoneWithoutMembersOffersTheFamilyInItsAlertSettings() throws Exception {
        SignUp.signUp(device, "123456789", "Ana");
        addMember("198765432", "Bob");
        JSONObject park = new JSONObject().put("name", "Park").put("address", "Park Road")
                .put("latitude", 3.139).put("longitude", 101.6869).put("radius", 200);
        // The zone is created on the server with an empty members array, and the local copy holds
        // only id, name and address.
        String zid = OtherPhone.sessionOf(device).call("PUT", "zone", new JSONObject()
                .put("info", new JSONArray().put(park)).put("members", new JSONArray())).getString("zid");
        Geofence stored = new Geofence();
        stored.setZoneId(zid);
        stored.setZoneName("Park");
        stored.setZoneAddress("Park Road");
        new CreatedGeofenceManager(Device.app()).addGeofence(stored);

        // first with the member settings fetched from the server, then from the local copy
        assertEquals(1, membersOfferedForFirstZone());
        new CreatedGeofenceManager(Device.app()).updateGeofence(stored);
        // Both paths must offer exactly one member, the one addMember added.
        assertEquals(1, membersOfferedForFirstZone());
    }

    /**
     * Relaunches the zone menu so the grid is current, opens the first zone's edit action, settles
     * any fetch it starts, and counts the rows in the alert settings' member list.
     */
    private int membersOfferedForFirstZone() {
        device.launch(new Intent(Device.app(), GeofenceMenu.class));
        openZoneMenu().findViewById(R.id.edit_item).performClick();
        device.settle();
        Activity alerts = device.launch(shadowOf(Device.app()).getNextStartedActivity());
        return ((RecyclerView) alerts.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /**
     * From the home screen's menu through the place search, the radius and the alert settings (the name left empty
     * first, then given; the member's leave alert turned off); returns what the server pushed to the member.
     */
    private JSONObject createZone(String place, String name) throws Exception {
        // Must start from the home screen. The map screen is built with an ActivityController
        // rather than launched so it can be paused and stopped while search runs, then restarted
        // and handed the search result through receiveResult.
        device.screen.findViewById(R.id.manage_geofence).performClick();
        ActivityController<GeofenceLocationSettings> map =
                Robolectric.buildActivity(GeofenceLocationSettings.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        device.settle();
        map.get().findViewById(R.id.searchGeofenceLocation).performClick();
        Intent searchIntent = shadowOf(Device.app()).getNextStartedActivity();
        // Pausing and stopping first lets the later restart and resume run in the same order as
        // when a real screen comes back to the front.
        map.pause().stop();
        Activity search = device.launch(searchIntent);
        ((EditText) search.findViewById(R.id.search_destination_editor)).setText(place);
        device.settle();
        ListView results = (ListView) search.findViewById(R.id.search_destination_results);
        // Clicking the first result's row makes the search activity set the result code and intent
        // that the map then receives.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        map.restart();
        shadowOf(map.get()).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        map.resume();
        device.settle();
        ((RangeBar) map.get().findViewById(R.id.zoomingSeekBar)).setSeekPinByValue(500);
        map.get().onOptionsItemSelected(new RoboMenuItem(R.id.save_geofence_location));

        Activity alerts = device.launch(shadowOf(Device.app()).getNextStartedActivity());
        // The first save, with the name still empty, must be refused with the missing-name toast.
        alerts.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(alerts.getString(R.string.geofence_createwithoutlocationname_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) alerts.findViewById(R.id.zoneName)).setText(name);
        RecyclerView members = (RecyclerView) alerts.findViewById(R.id.list);
        // Position 0 is the one member row that addMember creates; clicking its leave switch gives
        // alertLeft 0 in the push.
        members.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_left).performClick();
        alerts.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        device.settle();
        // Launching what saving started leaves device.screen on the zone menu, which callers check
        // and use.
        device.launch(shadowOf(Device.app()).getNextStartedActivity());
        JSONObject zone = new JSONObject(lastPush(member.uid));
        assertEquals(name, zone.getString("name"));
        return zone;
    }

    /** Taps the menu icon of the first zone card and returns the popup's view. */
    private View openZoneMenu() {
        ((GridView) device.screen.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.option_menu).performClick();
        // The click opens a popup window, and its content view holds the edit and delete items.
        return shadowOf(Device.app()).getLatestPopupWindow().getContentView();
    }

    private void deleteFirstZone() {
        openZoneMenu().findViewById(R.id.delete_item).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        device.settle();
    }

    /** The PendingIntent the geofencing service holds the zone's geofence for, or null. */
    private static PendingIntent watcher(String zid) {
        // Reads by reflection the map that the geofencing API keeps from each registration
        // PendingIntent to its geofences, and returns the first key whose list has request id zid.
        Map<PendingIntent, List<com.google.android.gms.location.Geofence>> registered =
                ReflectionHelpers.getField(LocationServices.GeofencingApi, "mRegistered");
        for (Map.Entry<PendingIntent, List<com.google.android.gms.location.Geofence>> e : registered.entrySet()) {
            for (com.google.android.gms.location.Geofence g : e.getValue()) {
                if (g.getRequestId().equals(zid)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private String lastPush(long uid) {
        // Pushes for uid are read last entry first; an empty list throws
        // IndexOutOfBoundsException, so callers must expect at least one push.
        List<String> pushes = device.server.getPushes(uid);
        return pushes.get(pushes.size() - 1);
    }

    /**
     * A second family member, made as the other phone's app would: sign-up with the SMS code, a profile, then the
     * signed-in user's invitation, which that phone accepts. The app learns of the member on its next refresh.
     */
    private void addMember(String localMobile, String name) throws Exception {
        // The number gets the 60 prefix, so "198765432" becomes 60198765432, the member's msisdn.
        member = new OtherPhone(device, Long.parseLong("60" + localMobile), name);
        // Calls made through me act as this device's signed-in user, the one sending the
        // invitation.
        OtherPhone me = OtherPhone.sessionOf(device);
        me.invite(member.msisdn, name);
        member.call("POST", "group/member/confirm", new JSONObject().put("muid", me.uid));
        // Advancing the main looper by 11 seconds lets the app's timed refresh run; settle then
        // finishes the work that refresh started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        device.settle();
    }
}
