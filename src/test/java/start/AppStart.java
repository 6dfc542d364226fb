package start;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import view.SplashScreen;

/**
 * Starts the app on a device (start.Device): the stub server, the app's settings pointed at it, a SIM country, then the
 * launcher activity view.SplashScreen with view.MyApplication; it prints each screen the app reaches.
 * README: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        try {
            device.launch(new Intent(Device.app(), SplashScreen.class));
        } finally {
            device.stop();
        }
    }
}
