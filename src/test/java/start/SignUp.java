package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradaren.funa.R;

import org.robolectric.shadows.ShadowDialog;

import view.MobileFragment;
import view.SplashScreen;
import view.VerificationFragment;

/** Signs a new user up through the app's own screens, as a person would on the device. */
public class SignUp {

    /** From SplashScreen to HomeScreen: mobile number (Malaysian, without +60), SMS code, then the name. */
    public static void signUp(Device device, String localMobile, String name) {
        device.launch(new Intent(Device.app(), SplashScreen.class));
        enterNumber(device, localMobile);
        enterCode(device, device.server.getSmsCode(Long.parseLong("60" + localMobile)));
        follow(device);
        ((EditText) device.screen.findViewById(R.id.et_name)).setText(name);
        device.screen.findViewById(R.id.btn_ok).performClick();
        device.settle();
        follow(device);
    }

    /** On the mobile number page: types the number, taps OK and confirms it in the dialog that shows it. */
    public static void enterNumber(Device device, String localMobile) {
        Fragment mobile = page(device, MobileFragment.class);
        ((EditText) mobile.getView().findViewById(R.id.et_mobile)).setText(localMobile);
        mobile.getView().findViewById(R.id.btn_ok).performClick();
        device.settle();
        if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null) {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            device.settle();
        }
    }

    /** On the code page: skips waiting for the SMS, types the code and taps OK. */
    public static void enterCode(Device device, String code) {
        Fragment verify = page(device, VerificationFragment.class);
        if (verify.getView().findViewById(R.id.btn_skip_loading).isShown()) {
            verify.getView().findViewById(R.id.btn_skip_loading).performClick();
        }
        ((EditText) verify.getView().findViewById(R.id.et_vcode)).setText(code);
        verify.getView().findViewById(R.id.btn_ok).performClick();
        device.settle();
    }

    /** Opens the activity the app started last, and those it starts in turn. */
    public static void follow(Device device) {
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        if (next != null) {
            device.launch(next);
        }
    }

    public static Fragment page(Device device, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) device.screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on " + device.screen);
    }
}
