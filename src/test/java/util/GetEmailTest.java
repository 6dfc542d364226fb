/*
 * Checks that HomeScreen sends the phone's account address to the server as the user's primary
 * email, using a Google account added to the shadow AccountManager before sign-up. The test resets
 * the autocaptured_email flag in the Users preferences to make HomeScreen try again. It then
 * checks the server's account record, the flag and the stored email.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;
import start.SignUp;
import view.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class GetEmailTest {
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
    public void homeCapturesTheDeviceAccountAsPrimaryEmailOnce() {
        shadowOf(AccountManager.get(Device.app())).addAccount(new Account("aina.r@gmail.com", "com.google"));
        SignUp.signUp(device, "123456789", "Aina");
        SharedPreferences user = Device.app().getSharedPreferences("Users", Context.MODE_PRIVATE);
        // The uid is kept as a string; an empty one would throw NumberFormatException here, so
        // sign-up must have stored it.
        long me = Long.parseLong(user.getString("uid", ""));
        // Sign-up by itself leaves the server's primary email empty, even with an account on the
        // phone.
        assertEquals("", device.server.getAccount(me).get("primaryEmail"));

        // an install that has not captured the email yet
        user.edit().putBoolean("autocaptured_email", false).commit();
        device.launch(new Intent(Device.app(), HomeScreen.class));
        assertEquals("aina.r@gmail.com", device.server.getAccount(me).get("primaryEmail"));
        assertTrue(user.getBoolean("autocaptured_email", false));
        assertTrue(Device.show(device.screen).contains("Your Email"));

        // with both addresses at the server, the app only keeps the account email
        shadowOf(AccountManager.get(Device.app())).removeAllAccounts();
        user.edit().putBoolean("autocaptured_email", false).putString("email", "").commit();
        device.launch(new Intent(Device.app(), HomeScreen.class));
        assertEquals("aina.r@gmail.com", device.server.getAccount(me).get("primaryEmail"));
        // With no account on the phone and the local email cleared, the address comes back from
        // the server into the Users preferences.
        assertEquals("aina.r@gmail.com", user.getString("email", ""));
        assertTrue(user.getBoolean("autocaptured_email", false));
    }
}
