package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * Plays the device's part for the app under Robolectric: the stub server on 127.0.0.1 with the app's server settings
 * pointed at it, a SIM country, the main looper and the app's background tasks run until the app settles, and each
 * activity the app starts opened in turn, each screen reached printed.
 */
public class Device {
    public StubServer server;
    public Activity screen;
    // AsyncTask.execute() runs the tasks one at a time on a device
    private final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    public Device() throws Exception {
        server = StubServer.start(0, "MY");
        SharedPreferences.Editor config = app().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> e : server.getAppConfig().entrySet()) {
            if (e.getKey().endsWith("_url") && !e.getKey().equals("img_prefix_url")) {
                config.putString(e.getKey(), e.getValue());
            }
        }
        config.commit();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("my");
        // the battery state every device keeps as a sticky broadcast
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // the support library keeps its LocalBroadcastManager, with the receivers of earlier runs, in a static field
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public void stop() {
        server.stop();
        ((ExecutorService) tasks).shutdownNow();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity, then follows every activity the app starts until none is left to open. */
    public Activity launch(Intent intent) {
        screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        settle();
        show(screen);
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            settle();
            show(screen);
        }
        return screen;
    }

    /** Runs the main looper, the background tasks and the services the app starts until all are idle. */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                if (service.getComponent() != null) {
                    Robolectric.buildService(serviceClassOf(service), service).create().startCommand(0, 1);
                    started = true;
                }
            }
            if (!started && tasks.getCompletedTaskCount() == tasks.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Prints the screen: its activity, the texts it shows and those of a dialog over it. */
    public static List<String> show(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("SCREEN " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : "") + ": " + texts);
        return texts;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClassOf(Intent intent) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
