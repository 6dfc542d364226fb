package service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.Device;
import start.SignUp;

/** What the device's location and network do, and what the server holds of the user's check-ins. */
public class CheckinWorld {

    /** A new user signs up on a device that has location on and knows where it is. */
    public static void signUpAt(Device device, double lat, double lng) {
        providers(true, true);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, lat, lng, 10, 0));
        SignUp.signUp(device, "123456789", "Aina");
    }

    public static ShadowLocationManager locations() {
        return shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE));
    }

    public static void providers(boolean gps, boolean network) {
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /** A fix of the provider, taken ageSeconds ago, with the given accuracy in metres. */
    public static Location fix(String provider, double lat, double lng, float accuracy, long ageSeconds) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - ageSeconds * 1000);
        return l;
    }

    /**
     * The device gets a GPS fix a second after the last: it becomes the last known one and goes to those listening.
     * The wall clock moves on to its next second too, as the app stamps each check-in (its key, here and on the
     * server) with the wall-clock second, which the looper's clock does not move.
     */
    public static void gps(double lat, double lng, float accuracy, long ageSeconds) {
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            try {
                Thread.sleep(1000 - System.currentTimeMillis() % 1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        give(fix(LocationManager.GPS_PROVIDER, lat, lng, accuracy, ageSeconds));
    }

    public static void give(Location fix) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(fix);
    }

    /** Mobile data goes off or on, and the device says so. */
    public static void network(Device device, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
    }

    /** The alarm the app set for the service or receiver goes off. */
    public static void alarm(Device device, Class<?> target) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                alarms.fireAlarm(a);
                break;
            }
        }
        device.settle();
    }

    /** Offline, the auto check-in alarm goes off and the device is at a new place: the check-in waits in the queue. */
    public static void checkInOffline(Device device, double lat, double lng) {
        network(device, false);
        alarm(device, LocationModerator.class);
        gps(lat, lng, 8, 0);
        device.settle();
        network(device, true);
    }

    /**
     * The user's check-ins of today (UTC) as the server keeps them, read through its history call; columns: [1] lat,
     * [2] lng, [3] address, [5] message, [6] flag, [8] accuracy, [9] created.
     */
    public static List<String[]> onServer(Device device) throws IOException {
        SharedPreferences users = Device.app().getSharedPreferences("Users", 0);
        String uid = users.getString("uid", "");
        HttpURLConnection c = (HttpURLConnection) new URL(device.server.getApiUrl() + "checkin/" + uid + "/history/"
                + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE)).openConnection();
        c.setRequestProperty("uid", uid);
        c.setRequestProperty("access-token", Device.app().getSharedPreferences("token", 0).getString("accessToken", ""));
        List<String[]> rows = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            zip.getNextEntry();
            for (String line : new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) {
                    rows.add(line.split("\t", -1));
                }
            }
        }
        return rows;
    }

    /** The last check-in the server has of the user. */
    public static String[] lastOnServer(Device device) throws IOException {
        List<String[]> rows = onServer(device);
        return rows.get(rows.size() - 1);
    }
}
