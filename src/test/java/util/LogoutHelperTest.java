/*
 * Checks what happens when the server refuses a session. Another session logs this user out, and
 * the home screen's next timed request ends in RegisterScreens with the invalid access toast and
 * with the user's stored state wiped.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bradaren.funa.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Device;
import start.SignUp;
import view.OtherPhone;
import view.RegisterScreens;

@RunWith(RobolectricTestRunner.class)
public class LogoutHelperTest {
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
    public void sessionTheServerDeniesIsWipedAndSentBackToRegistration() throws Exception {
        SignUp.signUp(device, "123456789", "Aina");
        SharedPreferences user = Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE);
        // A second session for the same user logs it out at the stub server, so this device's
        // session is refused from then on.
        OtherPhone.sessionOf(device).call("POST", "user/logout", new org.json.JSONObject().put("members", ""));

        // the home screen's next member refresh gets "99"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        device.settle();
        SignUp.follow(device);

        assertTrue(device.screen instanceof RegisterScreens);
        assertEquals(Device.app().getString(R.string.invalid_access_toast), ShadowToast.getTextOfLatestToast());
        // Both the client record and the uid must be gone, not just one of them.
        assertFalse(user.contains("client") || user.contains("uid"));
        assertTrue(Device.app().getSharedPreferences("userSettings", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
