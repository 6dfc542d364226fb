/*
 * Checks the update button on AboutUs against the latest version written into the config
 * preferences before each launch; the installed version shows as V 1.9.0.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.bradaren.funa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    /**
     * The version is written first because the button's text is already set when setup returns.
     */
    private AboutUs open(String latestVersion) {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("latest_app_version", latestVersion).commit();
        return Robolectric.buildActivity(AboutUs.class).setup().get();
    }

    @Test
    public void storeIsOfferedOnlyWhenANewerVersionIsKnown() {
        AboutUs about = open("1.9.0");
        TextView update = (TextView) about.findViewById(R.id.update_btn);
        assertEquals("V 1.9.0\n" + about.getString(R.string.about_us_updated_msg), update.getText().toString());
        assertFalse(update.isEnabled());

        // 1.10.0 must count as newer than 1.9.0, which a plain string comparison would not give,
        // since "1" sorts before "9".
        about = open("1.10.0");
        update = (TextView) about.findViewById(R.id.update_btn);
        assertEquals("V 1.9.0\n" + about.getString(R.string.about_us_outdated_msg), update.getText().toString());
        update.performClick();
        // The click starts a market link to the app's own store page.
        assertEquals("market://details?id=com.bradaren.funa", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
