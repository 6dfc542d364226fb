/*
 * Logs out from the user's own profile and checks each place the session was held: the result
 * handed back to home, the registration screen, the Users preferences, the local member database
 * and the server. The session is captured before logout so it can be replayed against the server
 * afterwards.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import model.FunaDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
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
    public void logoutFromOwnProfileEndsTheSessionClearsTheDeviceAndReturnsToRegistration() throws Exception {
        SignUp.signUp(device, "123456789", "Aina");
        Activity home = device.screen;
        SharedPreferences user = Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE);
        OtherPhone session = OtherPhone.sessionOf(device);

        home.findViewById(R.id.edit_profile).performClick();
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        // The profile screen is built from the intent that home started, so its result can later
        // be handed back to home.
        EditMember profile = Robolectric.buildActivity(EditMember.class, opened).setup().get();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        device.settle();
        // The profile must finish with result code 3, which is delivered to home by hand with the
        // original intent, so home treats it as the answer to that request.
        assertEquals(3, shadowOf(profile).getResultCode());
        shadowOf(home).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        SignUp.follow(device);

        assertTrue(device.screen instanceof RegisterScreens);
        // Neither the stored client nor the uid may remain in the Users preferences.
        assertFalse(user.contains("client") || user.contains("uid"));
        assertTrue(new FunaDB(Device.app()).get_members().isEmpty());
        // The captured session's call to user/email must now return code "99".
        assertEquals("99", session.call("GET", "user/email", null).getString("code"));
    }
}
