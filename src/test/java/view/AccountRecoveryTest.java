/*
 * Tests the account recovery flows through the app's screens against the stub server. The flows
 * are the same number verified on another phone, cancelling the email check, declining the found
 * profile, starting anew with a refused session, and finding old accounts by email. A first phone
 * is played by signing up; anotherPhone then wipes the stored state and changes the IMEI before
 * the next phone's steps begin. Email links are opened as a browser would, and the screen's
 * delayed status check is given time to see the result.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Device;
import start.SignUp;

@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {
    private static final String EMAIL = "email@nomail.com"; // what SetupProfile offers when the phone has no account
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private static SharedPreferences prefs(String name) {
        return Device.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The app installed afresh on another phone: the screen left, the stored state gone (server settings kept), another IMEI. */
    private void anotherPhone(String imei) {
        // The old screen goes through pause and stop, as when the app is left, before its stored
        // state is cleared.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(device.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(device.screen);
        // Each preferences file sits in the app's shared_prefs folder as its name followed by
        // .xml.
        for (String file : new File(Device.app().getApplicationInfo().dataDir, "shared_prefs").list()) {
            String name = file.replace(".xml", "");
            // The config file holds the stub server's URLs written by Device, so it is kept.
            if (!name.equals("config")) {
                prefs(name).edit().clear().commit();
            }
        }
        shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    private void verifyNumber(String localMobile) {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, localMobile);
        // The stub server records the SMS code it sent under the full number with the 60 prefix.
        SignUp.enterCode(device, device.server.getSmsCode(Long.parseLong("60" + localMobile)));
        SignUp.follow(device);
    }

    /** Opens the mailed link as the user would in a browser, then lets the screen's next status check run. */
    private void openMailLinkAndWait(String email) throws Exception {
        // Fetching the link plays the user's click; the page body is read in full and then
        // discarded.
        try (InputStream page = new URL(device.server.getMailLink(email)).openStream()) {
            page.readAllBytes();
        }
        // Advancing the looper clock ten seconds lets the screen's delayed status check run after
        // the link is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        device.settle();
        SignUp.follow(device);
    }

    @Test
    public void numberUsedOnAnotherPhoneIsRecoveredByTheEmailLink() throws Exception {
        SignUp.signUp(device, "123456789", "Aina");
        String uid = prefs("Users").getString("uid", "");
        anotherPhone("358240051111110");

        verifyNumber("123456789");
        assertTrue(device.screen instanceof SetupProfileConfirmation);
        // The confirmation screen shows the name of the account already tied to this number.
        assertTrue(Device.show(device.screen).contains("Aina"));
        device.screen.findViewById(R.id.btn_yes).performClick();
        device.settle();
        SignUp.follow(device);
        assertTrue(device.screen instanceof SetupEmailVerification);
        openMailLinkAndWait(EMAIL);

        assertTrue(device.screen instanceof HomeScreen);
        // The recovered account keeps the uid from the first phone, and the client record comes
        // back with its name.
        assertEquals(uid, prefs("Users").getString("uid", ""));
        assertTrue(prefs("Users").getString("client", "").contains("\"fname\":\"Aina\""));
    }

    @Test
    public void cancelledEmailVerificationGoesBackToTheQuestion() throws Exception {
        SignUp.signUp(device, "123456789", "Aina");
        anotherPhone("358240051111110");
        verifyNumber("123456789");
        device.screen.findViewById(R.id.btn_yes).performClick();
        device.settle();
        SignUp.follow(device);

        device.screen.findViewById(R.id.btn_cancel).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        device.settle();
        SignUp.follow(device);

        assertTrue(device.screen instanceof SetupProfileConfirmation);
        HttpURLConnection link = (HttpURLConnection) new URL(device.server.getMailLink(EMAIL)).openConnection();
        // After cancelling, the stub server no longer serves the mailed link, so opening it gives
        // 404.
        assertEquals(404, link.getResponseCode());
    }

    @Test
    public void notMeStartsANewAccountForTheNumber() {
        SignUp.signUp(device, "123456789", "Aina");
        String uid = prefs("Users").getString("uid", "");
        anotherPhone("358240051111110");

        verifyNumber("123456789");
        device.screen.findViewById(R.id.btn_no).performClick();
        SignUp.follow(device);
        ((EditText) device.screen.findViewById(R.id.et_name)).setText("Ben");
        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();
        SignUp.follow(device);

        assertTrue(device.screen instanceof HomeScreen);
        // A new uid is issued for the number, and the server has recorded a launch for it.
        assertNotEquals(uid, prefs("Users").getString("uid", ""));
        assertTrue(device.server.getLaunchCount(Long.parseLong(prefs("Users").getString("uid", ""))) > 0);
        assertTrue(prefs("Users").getString("client", "").contains("\"fname\":\"Ben\""));
    }

    @Test
    public void startingAnewWithARefusedSessionGoesBackToRegistration() {
        SignUp.signUp(device, "123456789", "Aina");
        // Replacing the stored token makes the server refuse this session.
        prefs("token").edit().putString("accessToken", "no-longer-valid").commit();
        device.launch(new Intent(Device.app(), SetupProfileRecovery.class));

        device.screen.findViewById(R.id.btn_new_account).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        device.settle();

        assertEquals("", prefs("Users").getString("uid", ""));
        // The started activity is read without opening it, so the check stops at which screen
        // comes next.
        assertEquals(RegisterScreens.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oldAccountIsFoundByEmailAndChosenAmongSeveral() throws Exception {
        SignUp.signUp(device, "123456789", "Aina");
        anotherPhone("358240051111110");
        // Both earlier accounts sign up with no account on the phone, so both get EMAIL and are
        // found together later.
        SignUp.signUp(device, "198765432", "Ben");
        String ben = prefs("Users").getString("uid", "");
        anotherPhone("358240052222220");
        // A third number that was never registered, from which the user asks to recover an
        // account.
        verifyNumber("167778888");
        device.screen.findViewById(R.id.btn_recover_account).performClick();
        SignUp.follow(device);
        // The same field is used for both tries, since an unknown address keeps this screen open.
        EditText email = device.screen.findViewById(R.id.recovery_email);

        email.setText("nobody@example.com");
        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();
        // The prompt names the address that had no accounts.
        assertTrue(Device.show(device.screen).contains(
                Device.app().getString(R.string.register_recover_email_noemail_prompt, "nobody@example.com")));

        email.setText(EMAIL);
        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();
        SignUp.follow(device);
        assertTrue(device.screen instanceof SetupRecoverAccounts);
        LinearLayout accounts = device.screen.findViewById(R.id.recovery_accounts_list);
        assertEquals(2, accounts.getChildCount());
        assertTrue(Device.show(device.screen).containsAll(java.util.Arrays.asList("Aina", "Ben")));
        // The second row is Ben's account, as the uid checked at the end shows.
        accounts.getChildAt(1).performClick();
        device.settle();
        SignUp.follow(device);
        assertTrue(device.screen instanceof SetupEmailVerification);
        openMailLinkAndWait(EMAIL);

        assertTrue(device.screen instanceof HomeScreen);
        assertEquals(ben, prefs("Users").getString("uid", ""));
        assertTrue(prefs("Users").getString("client", "").contains("\"fname\":\"Ben\""));
    }
}
