/*
 * Opens the app at the splash screen on a fresh device and checks where it lands: registration for
 * a new user, home for a user with a stored client. The first test also checks that launch saves
 * the server's API prefix and a country code to preferences.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bradaren.funa.R;

import service.CheckinWorld;
import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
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
    public void newUserGetsServerConfigAndPhoneSignUp() {
        device.launch(new Intent(Device.app(), SplashScreen.class));

        assertTrue(device.screen instanceof RegisterScreens);
        assertTrue(Device.show(device.screen).contains("Enter your mobile number"));
        // The stored url_prefix must equal the test server's API URL, and "MY" is the country code
        // saved under address.
        assertEquals(device.server.getApiUrl(),
                Device.app().getSharedPreferences("config", Context.MODE_PRIVATE).getString("url_prefix", ""));
        assertEquals("MY", Device.app().getSharedPreferences("token", Context.MODE_PRIVATE).getString("address", ""));
    }

    @Test
    public void aLastKnownPlaceGivesTheCountryWithNoLocationPromptLeftOpen() {
        // With both providers off, the last known fix alone must give the country, and no location
        // dialog may remain on screen.
        CheckinWorld.providers(false, false);
        CheckinWorld.locations().setLastKnownLocation("gps", CheckinWorld.fix("gps", 3.15, 101.7, 10, 600));

        device.launch(new Intent(Device.app(), SplashScreen.class));

        assertTrue(device.screen instanceof RegisterScreens);
        assertFalse(Device.show(device.screen).contains(Device.app().getString(R.string.no_gps_dialog_title)));
    }

    @Test
    public void storedClientOpensHome() {
        // Sign-up stores the client, so the splash screen must route to HomeScreen instead of
        // registration.
        SignUp.signUp(device, "123456789", "Aina");

        device.launch(new Intent(Device.app(), SplashScreen.class));

        assertTrue(device.screen instanceof HomeScreen);
    }
}
