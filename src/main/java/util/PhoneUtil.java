package util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PhoneUtil {

    /**
     * True on devices with a phone radio, which can receive SMS and report a signal strength.
     */
    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
