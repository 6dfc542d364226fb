/*
 * Drives live-location sharing from the LocationDetails screen opened for uid "0": a share dialog
 * starts either a basic share or an advanced one with a destination, a fix completes it, and the
 * resulting link is fetched over HTTP to check what viewers see. The link is read from the
 * checkinShareState preferences, and the details button label tells whether sharing is on.
 * Activities the app starts are launched by hand from Robolectric's queue of started activities.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static service.CheckinWorld.gps;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import model.FunaDB;
import service.CheckinWorld;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class ShareLocationTest {
    private Device device;
    private Activity details;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        CheckinWorld.signUpAt(device, 3.1390, 101.6869);
        details = device.launch(new Intent(Device.app(), LocationDetails.class).putExtra("uid", "0"));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private static String page(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Error responses are read from the error stream, so the body of an ended link can still
        // be checked.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    private SharedPreferences shareState() {
        return Device.app().getSharedPreferences("checkinShareState", 0);
    }

    @Test
    public void sharingTowardsADestinationCreatesALinkWithItsArrivalTime() throws Exception {
        details.findViewById(R.id.checkin_share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkin_advance_share_btn).performClick();
        // The advanced option starts another activity, which the test then launches itself.
        Activity share = device.launch(shadowOf(Device.app()).getNextStartedActivity());

        share.findViewById(R.id.destination_search_bar).performClick();
        Intent search = shadowOf(Device.app()).getNextStartedActivity();
        Activity searching = device.launch(search);
        ((EditText) searching.findViewById(R.id.search_destination_editor)).setText("Central Market");
        device.settle();
        ListView results = (ListView) searching.findViewById(R.id.search_destination_results);
        // Clicks the first result by handing its view and position 0 to the list.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // Robolectric does not pass results between activities, so the search screen's result code
        // and intent are delivered to the share screen as the answer to its search request.
        shadowOf(share).receiveResult(search, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());

        ((EditText) share.findViewById(R.id.share_loc_msg)).setText("Meet me there");
        ((CheckBox) share.findViewById(R.id.share_loc_eta_checkbox)).setChecked(true);
        share.findViewById(R.id.checkin_share_btn).performClick();
        device.settle();
        // The share completes with this fix; the link is read only afterwards.
        gps(3.1391, 101.6870, 5, 0);
        device.settle();

        String url = shareState().getString("checkin_share_url", "");
        String shown = page(url);
        assertTrue(shown, shown.contains("Meet me there"));
        assertTrue(shown, shown.contains("Heading to Central Market"));
        assertTrue(shown, shown.contains("arriving about"));
        assertTrue(share.isFinishing());
        Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
        // The share text is wrapped in a chooser, whose EXTRA_INTENT carries the plain-text
        // message with the link.
        assertEquals("See where I am: " + url,
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sharing my location", ((TextView) details.findViewById(R.id.checkin_share_btn_text)).getText().toString());
    }

    @Test
    public void aSharedLinkEndsWhenTheUserStopsSharing() throws Exception {
        details.findViewById(R.id.checkin_share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkin_basic_share_btn).performClick();
        device.settle();
        gps(3.1391, 101.6870, 5, 0);
        device.settle();
        String url = shareState().getString("checkin_share_url", "");
        assertTrue(page(url).contains("Last seen at Street 3.139N 101.686E"));
        assertEquals("Sharing my location", ((TextView) details.findViewById(R.id.checkin_share_btn_text)).getText().toString());

        details.findViewById(R.id.checkin_share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        device.settle();

        // The same URL stays reachable but now serves the ended notice.
        assertTrue(page(url).contains("This live-location link has ended."));
        assertEquals("Share my location", ((TextView) details.findViewById(R.id.checkin_share_btn_text)).getText().toString());
    }

    @Test
    public void checkInsQueuedOfflineGoOutBeforeTheLinkIsMade() throws Exception {
        int before = CheckinWorld.onServer(device).size();
        // A check-in is queued while offline before sharing starts.
        CheckinWorld.checkInOffline(device, 3.1575, 101.7116);

        details.findViewById(R.id.checkin_share_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkin_basic_share_btn).performClick();
        device.settle();
        gps(3.1576, 101.7117, 5, 0);
        device.settle();

        assertEquals(0, new FunaDB(Device.app()).getOfflineCheckIn().size());
        // The offline queue ends empty and the server gains exactly one record.
        assertEquals(before + 1, CheckinWorld.onServer(device).size());
        assertEquals("Street 3.157N 101.711E, Block 3.15N 101.71E", CheckinWorld.lastOnServer(device)[3]);
        // The link shows the same street text that the server's last record holds.
        assertTrue(page(shareState().getString("checkin_share_url", "")).contains("Last seen at Street 3.157N 101.711E"));
    }
}
