/*
 * Walks the sign-up flow on a fresh simulated phone: number entry and SMS code on the
 * RegisterScreens pager, then profile setup and the home screen. Each test reads the code the fake
 * server texted, drives the pages through the SignUp helpers, and checks the stored preferences,
 * the pager's page, started activities and server records. A local number is stored and sent with
 * the 60 prefix, so 123456789 becomes 60123456789. Refusal paths assert that nothing was stored,
 * no activity was started and no code was sent.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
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
public class SignUpTest {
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

    @Test
    public void newNumberSignsUpToHome() {
        SignUp.signUp(device, "123456789", "Aina");

        assertTrue(device.screen instanceof HomeScreen);
        String uid = prefs("Users").getString("uid", "");
        // the home screen reported its launch with the stored uid and token, which only the server's own pair passes
        assertTrue(device.server.getLaunchCount(Long.parseLong(uid)) > 0);
        // The client preference holds a JSON array of users, and the first entry's fname is the
        // name entered.
        assertEquals("Aina", JsonParser.parseString(prefs("Users").getString("client", "")).getAsJsonArray()
                .get(0).getAsJsonObject().get("fname").getAsString());
        assertEquals("60123456789", prefs("Users").getString("msisdn", ""));
    }

    @Test
    public void reinstallSignsBackInWithTheNameTheServerKept() {
        SignUp.signUp(device, "123456789", "Aina");
        String uid = prefs("Users").getString("uid", "");
        prefs("Users").edit().clear().commit();
        // Clearing both the Users and token preferences leaves the phone as after a reinstall,
        // while the server still knows the number.
        prefs("token").edit().clear().commit();

        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, "123456789");
        SignUp.enterCode(device, device.server.getSmsCode(60123456789L));
        SignUp.follow(device);

        assertTrue(device.screen instanceof HomeScreen);
        // The server returns the same uid for the same number, and the profile name comes back
        // from the server without the setup page being shown again.
        assertEquals(uid, prefs("Users").getString("uid", ""));
        assertTrue(prefs("Users").getString("client", "").contains("\"fname\":\"Aina\""));
    }

    @Test
    public void invalidNumbersAreRefusedBeforeAnyServerCall() {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        String refused = Device.app().getString(R.string.login_invalid_number_toast);

        SignUp.enterNumber(device, "12345");
        assertTrue(Device.show(device.screen).contains(refused));
        // The refusal dialog is dismissed so that the second refusal can be told apart from the
        // first.
        ShadowDialog.getLatestDialog().dismiss();
        SignUp.enterNumber(device, "312345678"); // a Kuala Lumpur fixed line

        assertTrue(Device.show(device.screen).contains(refused));
        // No code was sent for either number with the 60 prefix, and the pager never left the
        // number page.
        assertNull(device.server.getSmsCode(6012345L));
        assertNull(device.server.getSmsCode(60312345678L));
        assertEquals(0, RegisterScreens.mPager.getCurrentItem());
    }

    @Test
    public void wrongCodeIsRefusedAndTheUserStaysOnTheCodePage() {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, "123456789");
        String code = device.server.getSmsCode(60123456789L);

        // Picks a code that is sure to differ from the real one.
        SignUp.enterCode(device, code.equals("0000") ? "1111" : "0000");

        assertTrue(Device.show(device.screen).contains(Device.app().getString(R.string.verify_wrong_code_toast)));
        // The pager stays on page 1, the code page; no uid is stored and no activity starts.
        assertEquals(1, RegisterScreens.mPager.getCurrentItem());
        assertEquals("", prefs("Users").getString("uid", ""));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void closingTheCodePageWhileWaitingForTheSmsDoesNotCrash() {
        // With telephony reported, the code page waits for the SMS and shows its skip button.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, "123456789");
        assertTrue(SignUp.page(device, VerificationFragment.class).getView().findViewById(R.id.btn_skip_loading).isShown());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(device.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(device.screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(device.screen);
        // The activity goes through pause, stop and destroy, then 31 s of idling runs the pending
        // wait timers; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void resendSendsANewCodeUntilTheHourlyLimit() {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, "123456789");
        VerificationFragment page = (VerificationFragment) SignUp.page(device, VerificationFragment.class);

        for (int sent = 1; sent <= 5; sent++) {
            page.getView().findViewById(R.id.btn_resend).performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            device.settle();
        }
        // Five resends, each confirmed in its dialog, reach the limit, checked against
        // invalid_resend_content formatted with 1.
        assertTrue(Device.show(device.screen).contains(Device.app().getString(R.string.invalid_resend_content, 1)));

        device.screen.onBackPressed();
        SignUp.enterNumber(device, "123456789");
        // After going back, entering the same number again is refused with login_exceed_content
        // for that number, and the pager stays on page 0.
        assertTrue(Device.show(device.screen).contains(Device.app().getString(R.string.login_exceed_content, "60123456789", "1")));
        assertEquals(0, RegisterScreens.mPager.getCurrentItem());
    }

    @Test
    public void profileNeedsANameAndAValidEmail() {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, "123456789");
        SignUp.enterCode(device, device.server.getSmsCode(60123456789L));
        SignUp.follow(device);
        EditText name = device.screen.findViewById(R.id.et_name);
        EditText email = device.screen.findViewById(R.id.et_email);

        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();
        // Tapping OK with an empty name shows the empty-name toast first.
        assertTrue(Device.show(device.screen).contains(Device.app().getString(R.string.setup_name_empty_toast)));
        name.setText("Aina");
        // "aina@" has no domain, so the email check refuses it even though the name is now set.
        email.setText("aina@");
        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();

        assertTrue(Device.show(device.screen).contains(Device.app().getString(R.string.invalid_email_toast)));
        assertTrue(device.screen instanceof SetupProfile);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        // The client preference stays empty, so no profile was saved.
        assertEquals("", prefs("Users").getString("client", ""));
    }

    @Test
    public void pictureChosenForTheProfileIsUploaded() throws Exception {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        SignUp.enterNumber(device, "123456789");
        SignUp.enterCode(device, device.server.getSmsCode(60123456789L));
        SignUp.follow(device);
        ((EditText) device.screen.findViewById(R.id.et_name)).setText("Aina");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A solid 800x600 picture is encoded as PNG and registered with the content resolver, so
        // reading the picked URI yields real image bytes.
        shadowOf(Device.app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        // the picker answers with the picture, then the gallery crops it
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "com.android.gallery3d.filtershow.crop.CropActivity";
        // Registering the gallery's crop activity lets the app's CROP intent for the picked image
        // resolve, so the crop step is started.
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP")
                .setDataAndType(picked, "image/*"), gallery);

        device.screen.findViewById(R.id.icon_profile).performClick();
        shadowOf(device.screen).receiveResult(shadowOf(Device.app()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        // The first result answers the picker and the second the crop, and both hand back the same
        // URI.
        shadowOf(device.screen).receiveResult(shadowOf(Device.app()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        device.settle();
        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();
        SignUp.follow(device);

        assertTrue(device.screen instanceof HomeScreen);
        String pic = prefs("Users").getString("pic_url", "");
        assertTrue(prefs("Users").getString("client", "").contains("\"pic_url\":\"" + pic + "\""));
        // The stored pic_url is relative: the server serves it under its image prefix, and a 200
        // shows the upload arrived.
        HttpURLConnection served = (HttpURLConnection) new URL(device.server.getImgPrefixUrl() + pic).openConnection();
        assertEquals(200, served.getResponseCode());
    }
}
