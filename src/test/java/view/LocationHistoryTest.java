/*
 * Checks the history screen for a signed-in user. Three check-ins for yesterday are posted
 * straight to the server's API with this device's uid and access token, so the screen must
 * download them. The test opens LocationHistory, switches yesterday's page from map to list,
 * checks how the stays are grouped, and follows a row into HistoryMap. checkin builds each record,
 * post sends it over HTTP, and text reads a row's address.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.HistoryDayAdapter;
import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void yesterdaysCheckinsAreDownloadedAndShownAsStaysOnListAndMap() throws Exception {
        SignUp.signUp(device, "123456789", "Ana");
        // check-ins the server holds for yesterday: a 40-minute stay, a 5-minute stop, then an hour's stay
        JSONArray checkins = new JSONArray()
                .put(checkin("Jalan Satu", 9, 0, 40)).put(checkin("Jalan Dua", 10, 0, 5)).put(checkin("Jalan Tiga", 11, 0, 60));
        SharedPreferences users = Device.app().getSharedPreferences("Users", 0);
        // Posting outside the app puts the data on the server before the screen opens, so what
        // appears can only come from a download.
        post("checkin/locations", users.getString("uid", ""), Device.app().getSharedPreferences("token", 0).getString("accessToken", ""),
                new JSONObject().put("checkins", checkins));

        device.launch(new Intent(Device.app(), LocationHistory.class).putExtra("members", "0"));
        // The page at index 1 of the adapter is the one taken as yesterday's.
        HistoryFragment yesterday = ((HistoryDayAdapter) ((ViewPager) device.screen.findViewById(R.id.pager)).getAdapter())
                .getAllHistoryFragment().get(1);
        View page = yesterday.getView();
        // The page opens in map view; the switch button brings up the list.
        assertEquals(View.VISIBLE, page.findViewById(R.id.static_mapview_container).getVisibility());
        page.findViewById(R.id.btn_switch_history_view).performClick();
        device.settle();

        ExpandableListView stays = (ExpandableListView) page.findViewById(R.id.list);
        assertEquals(View.VISIBLE, stays.getVisibility());
        // Three check-ins give two groups, latest first: the 11:00 hour-long stay, which holds the
        // 5-minute stop as its child, and the 9:00 40-minute stay.
        assertEquals(2, stays.getExpandableListAdapter().getGroupCount());
        assertEquals("Jalan Tiga, KL", text(stays.getExpandableListAdapter().getGroupView(0, true, null, stays)));
        assertEquals("Jalan Dua, KL", text(stays.getExpandableListAdapter().getChildView(0, 0, true, null, stays)));
        assertEquals("Jalan Satu, KL", text(stays.getExpandableListAdapter().getGroupView(1, false, null, stays)));

        stays.expandGroup(0);
        // After group 0 is expanded, flat position 1 is its child row; clicking it starts
        // HistoryMap, which is launched here.
        stays.performItemClick(stays.getExpandableListAdapter().getChildView(0, 0, true, null, stays), 1, 0);
        device.launch(shadowOf(Device.app()).getNextStartedActivity());
        assertTrue(device.screen instanceof HistoryMap);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // The title is yesterday's date in the "dd MMM, EEEE" pattern, formatted with the default
        // locale.
        assertEquals(new SimpleDateFormat("dd MMM, EEEE").format(day.getTime()), ((HistoryMap) device.screen).getSupportActionBar().getTitle());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_address)).getText().toString();
    }

    /** A check-in of yesterday, local time, from hh:mm lasting the given minutes. */
    private static JSONObject checkin(String route, int hour, int minute, int minutes) throws Exception {
        // Uses the default time zone; seconds are cleared, and dividing by 1000 drops the
        // milliseconds. For hour 10 and 5 minutes, updated is created + 300, and latitude 3.139 +
        // 10/1000 gives 3.149, so each check-in sits at its own point.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -1);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.set(Calendar.SECOND, 0);
        long created = start.getTimeInMillis() / 1000;
        return new JSONObject().put("flag", 1).put("latitude", 3.139 + hour / 1000.0).put("longitude", 101.6869)
                .put("address", route + ", KL").put("route", route).put("sublocality", "").put("city", "KL").put("state", "")
                .put("country", "MY").put("batteryLevel", 80).put("accuracy", 10).put("networkSignal", -90).put("gpsStatus", 1)
                .put("wifiStatus", 0).put("created", created).put("updated", created + minutes * 60);
    }

    private JSONObject post(String path, String uid, String token, JSONObject body) throws Exception {
        // uid and access-token travel as request headers; for an error status getInputStream
        // throws IOException, so any failed post fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(device.server.getApiUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("uid", uid);
        c.setRequestProperty("access-token", token);
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // The whole response body is read as UTF-8 and parsed as one JSON object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
