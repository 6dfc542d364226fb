package view;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import start.Device;

/** A second phone with the app, signed up at the server, making the app's HTTP calls (../shared/API.md). */
public class OtherPhone {
    private final Device device;
    public final long msisdn;
    public long uid;
    private String token = "";

    /** Signs up with a Malaysian number (international digits) and sets the profile name. */
    public OtherPhone(Device device, long msisdn, String name) throws Exception {
        this.device = device;
        this.msisdn = msisdn;
        String udid = "phone-" + msisdn;
        call("POST", "user/authenticate/revised", new JSONObject().put("msisdn", msisdn).put("udid", udid)
                .put("deviceModel", "Other").put("deviceOsType", 1).put("deviceOsVersion", "9").put("country", "MY"));
        JSONObject verified = call("POST", "user/verify/revised", new JSONObject().put("msisdn", msisdn).put("udid", udid)
                .put("code", device.server.getSmsCode(msisdn)));
        uid = verified.getLong("uid");
        token = verified.getString("accessToken");
        call("POST", "user/profile", new JSONObject().put("fname", name).put("lname", "").put("role", 5));
    }

    private OtherPhone(Device device) {
        this.device = device;
        this.msisdn = 0;
    }

    /** The session the app on this device holds (its "Users" uid and "token" access token), used from outside the app. */
    public static OtherPhone sessionOf(Device device) {
        OtherPhone session = new OtherPhone(device);
        session.uid = Long.parseLong(Device.app().getSharedPreferences("Users", 0).getString("uid", ""));
        session.token = Device.app().getSharedPreferences("token", 0).getString("accessToken", "");
        return session;
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(device.server.getApiUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("uid", String.valueOf(uid));
        conn.setRequestProperty("access-token", token);
        conn.setRequestProperty("app-version", "1.9.0");
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Invites a number to this phone's group (the server pushes a request to it). */
    public JSONObject invite(long msisdn, String nick) throws Exception {
        return call("PUT", "group/member", new JSONObject().put("nick", nick).put("msisdn", msisdn).put("country", "MY"));
    }

    /** A manual check-in (flag 2) with a message; the server pushes it to those watching this phone. */
    public JSONObject checkIn(String address, String msg) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return call("POST", "checkin/location", new JSONObject().put("flag", 2).put("latitude", 3.139).put("longitude", 101.6869)
                .put("address", address).put("route", "Jalan Ampang").put("sublocality", "Bukit Bintang").put("city", "Kuala Lumpur")
                .put("state", "Wilayah Persekutuan").put("country", "MY").put("msg", msg).put("batteryLevel", 77).put("accuracy", 12)
                .put("networkSignal", -80).put("gpsStatus", 1).put("wifiStatus", 0).put("created", now).put("updated", now));
    }
}
