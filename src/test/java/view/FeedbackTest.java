/*
 * Drives the feedback screen of a signed-in device through Robolectric and checks what the test
 * server receives. setUp signs up, opens the screen from the home screen's feedback button and
 * keeps the resulting activity in form. send fills both fields, fires the send action and lets the
 * device settle, so later server and toast checks see the finished request. The tests cover a full
 * submission, three rejected sends, and a form built when no profile is stored.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.bradaren.funa.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private Device device;
    private Feedback form;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        SignUp.signUp(device, "123456789", "Aina");
        // The feedback button is looked up on device.screen, so sign-up must leave the home screen
        // showing.
        device.screen.findViewById(R.id.feedback).performClick();
        // After follow, device.screen must be the Feedback activity, or the cast below throws
        // ClassCastException.
        SignUp.follow(device);
        form = (Feedback) device.screen;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void send(String email, String text) {
        ((EditText) form.findViewById(R.id.et_email)).setText(email);
        ((EditText) form.findViewById(R.id.et_feedback)).setText(text);
        // A RoboMenuItem runs the send action without an inflated action bar; settle lets the
        // request and its toast finish before the caller asserts.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        device.settle();
    }

    @Test
    public void feedbackIsPostedWithTheUserAndDeviceDetails() {
        form.findViewById(R.id.chk_contact).performClick();
        send("aina@example.my", "Map is great & fast");

        // Exactly one form must be posted, and each field is checked under its form key; the phone
        // entry is the local number typed at sign-up with 60 in front, so "123456789" becomes
        // "60123456789".
        assertEquals(1, device.server.getFeedback().size());
        Map<String, String> sent = device.server.getFeedback().get(0);
        assertEquals("Aina", sent.get("entry_1091929158"));
        assertEquals("aina@example.my", sent.get("entry_1250426349"));
        assertEquals("60123456789", sent.get("entry_181232284"));
        assertEquals("Map is great & fast", sent.get("entry_130594105"));
        assertEquals("1.9.0", sent.get("entry_738551774"));
        assertEquals("No", sent.get("entry_1204628942"));
        // A successful send closes the screen, which isFinishing reports.
        assertTrue(form.isFinishing());
        assertEquals(form.getString(R.string.feedback_success_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incompleteInvalidOrUnacceptedFormsLeaveTheScreenOpen() {
        // Empty feedback text is rejected first; the second send is complete but its address has
        // no domain suffix, which gives the invalid-email toast instead.
        send("aina@example.my", "");
        assertEquals(form.getString(R.string.feedback_incomplete_form_toast), ShadowToast.getTextOfLatestToast());
        send("aina@example", "Hello");
        assertEquals(form.getString(R.string.feedback_invalid_email_toast), ShadowToast.getTextOfLatestToast());
        // Neither rejected form may reach the server.
        assertTrue(device.server.getFeedback().isEmpty());

        // Pointing the stored form URL at the server's closed-form path makes the next, otherwise
        // valid, send fail; commit writes synchronously, so that send already reads the new URL.
        Device.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("feedback_form_url", device.server.getBaseUrl() + "forms/d/feedback/closed").commit();
        send("aina@example.my", "Hello");
        assertEquals(form.getString(R.string.feedback_fail_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void feedbackWithoutAStoredProfileSendsWhatWasTyped() {
        // Removing the stored client and building a fresh Feedback makes the screen start without
        // a profile, so the posted form can only carry what was typed.
        Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE).edit().remove("client").commit();
        form = Robolectric.buildActivity(Feedback.class).setup().get();
        send("aina@example.my", "Hello");

        assertEquals(1, device.server.getFeedback().size());
        assertEquals("aina@example.my", device.server.getFeedback().get(0).get("entry_1250426349"));
        assertEquals("Hello", device.server.getFeedback().get(0).get("entry_130594105"));
        assertTrue(form.isFinishing());
    }
}
