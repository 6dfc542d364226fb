/*
 * Robolectric tests of the profile edit flow for the signed-up user. The first test goes from the
 * home screen to the profile screen, through the name and email editors via the edit helper, and
 * back to the home screen. It then checks the server account, the profile labels, the stored email
 * and the dock broadcast. The second test builds the editor screens on their own and checks which
 * inputs keep them open with a toast instead of returning a result. Each test gets a fresh Device,
 * which is stopped afterwards.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Taps the caller's view, types into the editor it opens and taps done; its result goes back to the caller. */
    private Activity edit(Activity caller, int button, Class<? extends Activity> editor, int field, String text) {
        caller.findViewById(button).performClick();
        // This is the intent the tap started. It is used to build the editor, so the editor sees
        // the extras the caller passed. It is reused below because receiveResult finds the
        // caller's pending request by that same intent.
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(editor, opened).setup().get();
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.btn_done_edit).performClick();
        shadowOf(caller).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Settling comes after the result is delivered, so whatever the caller does with it has
        // run before the test reads the screen or the server.
        device.settle();
        return screen;
    }

    @Test
    public void ownNameAndEmailEditsReachTheServer() {
        SignUp.signUp(device, "123456789", "Aina");
        // The uid that sign-up stored under Users. If none was stored, the empty default makes
        // parseLong throw and the test fails at once.
        long me = Long.parseLong(Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE).getString("uid", ""));
        Activity home = device.screen;
        // Collects every update_dock broadcast sent from here on. It is registered on the home
        // screen's local broadcast manager before any edit is made.
        List<Intent> dock = new ArrayList<>();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dock.add(intent);
            }
        }, new IntentFilter("update_dock"));
        home.findViewById(R.id.edit_profile).performClick();
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        Activity profile = device.launch(opened);

        // Each edit ends with the profile screen receiving the editor's result. The profile's own
        // result reaches the home screen only further down.
        edit(profile, R.id.btn_edit_name, EditProfileName.class, R.id.profile_name_editor, "Aina Rahman");
        edit(profile, R.id.btn_edit_email, EditProfileEmail.class, R.id.profile_email_editor, "aina@example.my");
        // the side menu takes the profile's result and has the map redraw the user's own marker at once
        dock.clear();
        shadowOf(home).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        device.settle();
        // getLongExtra falls back to 0, so a broadcast without edit_user_info fails this check.
        // get(0) fails if no broadcast came at all.
        assertEquals(1L, dock.get(0).getLongExtra("edit_user_info", 0));

        // The account is read back from the stub server by the uid parsed at sign-up.
        Map<String, String> account = device.server.getAccount(me);
        assertEquals("Aina Rahman", account.get("fname"));
        assertEquals("aina@example.my", account.get("primaryEmail"));
        assertEquals("Aina Rahman", ((TextView) profile.findViewById(R.id.et_name_normal)).getText().toString());
        assertEquals("aina@example.my", ((TextView) profile.findViewById(R.id.et_email_normal)).getText().toString());
        assertEquals("aina@example.my", Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE).getString("email", ""));
    }

    @Test
    public void editorsKeepEmptyOrInvalidInputAndReturnNothingUnchanged() {
        Activity name = Robolectric.buildActivity(EditProfileName.class,
                new Intent(Device.app(), EditProfileName.class).putExtra("Name", "Aina")).setup().get();
        // The counter already shows its text when the editor opens with only the Name extra set.
        assertEquals("11", ((TextView) name.findViewById(R.id.text_count)).getText().toString());
        // Pressing done with the name unchanged finishes the editor as cancelled, so the caller
        // has nothing to apply.
        name.findViewById(R.id.btn_done_edit).performClick();
        assertTrue(name.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(name).getResultCode());

        name = Robolectric.buildActivity(EditProfileName.class,
                new Intent(Device.app(), EditProfileName.class).putExtra("Name", "Aina")).setup().get();
        ((EditText) name.findViewById(R.id.profile_name_editor)).setText("");
        name.findViewById(R.id.btn_done_edit).performClick();
        assertFalse(name.isFinishing());
        assertEquals(name.getString(R.string.empty_name_toast), ShadowToast.getTextOfLatestToast());

        Activity email = Robolectric.buildActivity(EditProfileEmail.class,
                new Intent(Device.app(), EditProfileEmail.class).putExtra("Email", "aina@example.my")).setup().get();
        ((EditText) email.findViewById(R.id.profile_email_editor)).setText("aina@example");
        email.findViewById(R.id.btn_done_edit).performClick();
        assertFalse(email.isFinishing());
        assertEquals(email.getString(R.string.invalid_email_toast), ShadowToast.getTextOfLatestToast());
        ((EditText) email.findViewById(R.id.profile_email_editor)).setText(" ");
        email.findViewById(R.id.btn_done_edit).performClick();
        assertFalse(email.isFinishing());
        assertEquals(email.getString(R.string.empty_email_toast), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt left a result intent behind.
        assertNull(shadowOf(email).getResultIntent());
    }
}
