/*
 * Stands in for the outside servers the app talks to, none of which can be had here:
 * - the app's own backend (every call under LATEST_API_URL) with the SMS gateway and the mail sender
 *   it uses: an SMS or a mail is only logged, and its code or link is kept for a run to read;
 * - the picture host under IMG_PREFIX_URL and the properties file that util.ReadConfig downloads;
 * - the Google web services the code calls by fixed URL (reverse and forward geocoding, place autocomplete, place
 *   details, distance matrix) and the feedback form.
 * One JDK HTTP server on 127.0.0.1, state in memory. Every answer is computed from what was sent to it.
 *
 * Start inside a test: StubServer.start(0, "MY"); alone: java server.StubServer <port, 0 = free> <country ISO-2>.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    private static final String TAG = "stub-server";

    /** Sign-up SMS sent to one number within an hour before the gateway refuses more (reply "30"). */
    private static final int SMS_PER_HOUR = 5;
    /** A sign-up code is good for this many seconds (then "33"). */
    private static final long CODE_VALIDITY = 30 * 60;
    /** A mailed verification link is good for a day, as long as the app polls for it. */
    private static final long MAIL_LINK_VALIDITY = 24 * 3600;
    /** Members one user may have in the group (PUT group/member answers "20" beyond). */
    private static final int MEMBER_LIMIT = 10;
    /** Resent invitations per member per day (resend answers "20" beyond). */
    private static final int RESENDS_PER_DAY = 3;
    /** Zones one user may create: the GEOFENCES_NUMBER of the properties file. */
    private static final int ZONE_LIMIT = 10;
    /** A live-location link lasts an hour, or until ten minutes past the destination's ETA if later. */
    private static final long SHARE_VALIDITY = 3600;
    /** Speed the distance matrix assumes, m/s (40 km/h). */
    private static final double SPEED = 40 / 3.6;
    private static final double EARTH_RADIUS = 6371008.8;
    /** Product catalogue: plan name to store SKU. */
    private static final String PLAN = "monthly.basic";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService pool;
    private final String country;
    private final String base;

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Long> uidByMsisdn = new HashMap<>();
    private long nextUid = 1;
    private final Map<String, Login> logins = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<Long, List<Long>> smsTimes = new HashMap<>();
    private final Map<Long, String> smsCodes = new HashMap<>();
    private final Map<String, Recovery> recoveries = new HashMap<>();
    private final Map<String, String> mailLinks = new HashMap<>();
    private String lastMailLink;
    /** owner uid -> member uid -> link; insertion order is the member list order. */
    private final Map<Long, Map<Long, Link>> groups = new HashMap<>();
    private final Map<Long, TreeMap<Long, Checkin>> checkins = new HashMap<>();
    private long nextCheckinId = 1;
    private final Map<Long, Share> sharesByUid = new HashMap<>();
    private final Map<String, Share> sharesById = new HashMap<>();
    private final Map<String, Zone> zones = new LinkedHashMap<>();
    private long nextZid = 1;
    private final Map<String, byte[]> pictures = new HashMap<>();
    private long nextPic = 1;
    private final Map<Long, List<String>> pushes = new HashMap<>();
    private final Map<Long, Integer> launches = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, Place> placesById = new LinkedHashMap<>();
    private final Map<String, Place> placesByText = new HashMap<>();
    private final Map<String, Place> placesByCoord = new HashMap<>();
    private long nextPlace = 1;
    /** The last position the server was told of; forward geocoding puts unknown places near it. */
    private double anchorLat, anchorLng;

    private StubServer(int port, String country) throws IOException {
        this.country = country.toUpperCase(Locale.ENGLISH);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free one); addresses are built with the country (ISO-2). */
    public static StubServer start(int port, String country) throws IOException {
        StubServer s = new StubServer(port, country);
        s.http.start();
        s.log("listening at " + s.base + " (country " + s.country + ")");
        return s;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: server.StubServer <port, 0 = a free one> <country ISO-2>");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("app \"config\" settings to reach it:");
        for (Map.Entry<String, String> e : s.getAppConfig().entrySet()) {
            System.out.println("  " + e.getKey() + " = " + e.getValue());
        }
        new CountDownLatch(1).await();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return base;
    }

    /** The app's API base (LATEST_API_URL, the app's url_prefix). */
    public String getApiUrl() {
        return base + "api/";
    }

    public String getImgPrefixUrl() {
        return base + "img/";
    }

    public String getPropertiesUrl() {
        return base + "props/p_app_android.properties";
    }

    public String getMapsApiUrl() {
        return base + "maps/api/";
    }

    public String getFeedbackFormUrl() {
        return base + "forms/d/feedback/formResponse";
    }

    /** The "config" preferences (model.Const keys) that point the app at this server. */
    public Map<String, String> getAppConfig() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("properties_url", getPropertiesUrl());
        m.put("maps_api_url", getMapsApiUrl());
        m.put("feedback_form_url", getFeedbackFormUrl());
        m.put("url_prefix", getApiUrl());
        m.put("img_prefix_url", getImgPrefixUrl());
        return m;
    }

    /** The last sign-up code the SMS gateway would have sent to the number (international digits), or null. */
    public synchronized String getSmsCode(long msisdn) {
        return smsCodes.get(msisdn);
    }

    /** The last verification link mailed to the address, or null. */
    public synchronized String getMailLink(String email) {
        return mailLinks.get(email.toLowerCase(Locale.ENGLISH));
    }

    public synchronized String getLastMailLink() {
        return lastMailLink;
    }

    /** Push payloads (the "default" extra, JSON with "type") sent to the user, oldest first. */
    public synchronized List<String> getPushes(long uid) {
        return new ArrayList<>(pushes.getOrDefault(uid, Collections.emptyList()));
    }

    /** Feedback forms posted, each as its fields. */
    public synchronized List<Map<String, String>> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized int getLaunchCount(long uid) {
        return launches.getOrDefault(uid, 0);
    }

    /** What the server holds of the user's profile and settings: fname, email, primaryEmail, locale; null if unknown. */
    public synchronized Map<String, String> getAccount(long uid) {
        Account a = accounts.get(uid);
        if (a == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("fname", a.fname);
        m.put("email", a.email);
        m.put("primaryEmail", a.primaryEmail);
        m.put("locale", a.locale);
        return m;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // state

    private static final class Account {
        long uid, msisdn, sosAccess, created;
        String country = "", fname = "", lname = "", email = "", primaryEmail = "", pic, udid, deviceModel = "",
                osVersion = "", appVersion, locale = "", pushToken = "";
        int role = 5, osType, appState, locService, shareLoc;
        long locServiceTime, shareLocTime;
        boolean registered;
    }

    private static final class Login {
        String token, udid, country, deviceModel, osVersion;
        long uid, issuedUid, msisdn;
        int osType;
        /** Set after a sign-up that found the number's account on another device: only confirm and recovery calls. */
        boolean limited;
        Recovery recovery;
        List<Long> recoveryChoices = new ArrayList<>();
    }

    private static final class Code {
        String code, udid, deviceModel, osVersion, country;
        int osType;
        long expiry;
    }

    private static final class Recovery {
        String key, email;
        long target, expiry;
        int state;
        Login login;
    }

    private static final class Link {
        long owner, member, created, updated, acceptedTime;
        String nick = "", pic;
        int state;
        boolean ignored;
        List<Long> resends = new ArrayList<>();
    }

    private static final class Checkin {
        long id, uid, created, updated;
        int flag, battery, accuracy, signal, gps, wifi;
        double lat, lng;
        String address, route, sublocality, city, state, country, msg;
    }

    private static final class Share {
        String id;
        long uid, updated, validity;
        int state;
        String message = "";
        JsonObject destination;
    }

    private static final class Zone {
        String zid, name, address;
        long owner;
        double lat, lng, radius;
        int zType, notifyAllMembers, gid;
        Map<Long, int[]> members = new LinkedHashMap<>();
        Map<Long, JsonObject> status = new HashMap<>();
    }

    private static final class Place {
        String id, main, secondary, description;
        double lat, lng;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // HTTP

    private final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ENGLISH);
            path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), query);
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            synchronized (this) {
                route(r);
            }
        } catch (Exception e) {
            log("error on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the reply had already started
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/api/")) {
            api(r, p.substring(5));
        } else if (p.startsWith("/img/") && r.method.equals("GET")) {
            byte[] pic = pictures.get(p.substring(5));
            if (pic == null) {
                text(r, 404, "no such picture");
            } else {
                send(r.ex, 200, "image/jpeg", pic);
            }
        } else if (p.equals("/props/p_app_android.properties")) {
            send(r.ex, 200, "text/plain; charset=utf-8", properties().getBytes(StandardCharsets.UTF_8));
        } else if (p.startsWith("/maps/api/")) {
            maps(r, p.substring(10));
        } else if (p.matches("/forms/d/[^/]+/formResponse") && r.method.equals("POST")) {
            Map<String, String> form = new LinkedHashMap<>(r.query);
            parseForm(r.text(), form);
            feedback.add(form);
            log("feedback form: " + form);
            text(r, 200, "Your response has been recorded.");
        } else if (p.startsWith("/mail/verify/")) {
            openMailLink(r, p.substring(13));
        } else if (p.startsWith("/share/")) {
            sharePage(r, p.substring(7));
        } else {
            text(r, 404, "not found");
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private void text(Req r, int status, String text) throws IOException {
        send(r.ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void html(Req r, int status, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(text).replace("\n", "<br>") + "</p></body></html>";
        send(r.ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** JSON reply; characters beyond ASCII are escaped, as the app decodes these bodies in several ways. */
    private void reply(Req r, int status, JsonObject o) throws IOException {
        String s = gson.toJson(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        send(r.ex, status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void reply(Req r, JsonObject o) throws IOException {
        reply(r, 200, o);
    }

    private void code(Req r, String code) throws IOException {
        reply(r, obj("code", code));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // backend

    private void api(Req r, String rest) throws IOException {
        String k = r.method + " " + rest;
        switch (k) {
            case "POST user/authenticate/revised":
                sendCode(r, false);
                return;
            case "POST user/authenticate/resend":
                sendCode(r, true);
                return;
            case "POST user/verify/revised":
                verify(r);
                return;
            default:
                break;
        }
        Login login = logins.get(r.header("access-token"));
        // until the app has seen a recovery verified, it polls with the uid the token was issued for
        if (login == null || !(String.valueOf(login.uid).equals(r.header("uid"))
                || rest.startsWith("user/recover") && String.valueOf(login.issuedUid).equals(r.header("uid")))) {
            code(r, "99");
            return;
        }
        if (login.limited && !rest.equals("user/verify/confirm") && !rest.startsWith("user/recover")) {
            code(r, "99");
            return;
        }
        Account me = accounts.get(login.uid);
        if (!r.header("app-version").isEmpty()) {
            me.appVersion = r.header("app-version");
        }
        JsonObject b = r.json();
        switch (k) {
            case "POST user/verify/confirm":
                confirm(r, login, me, b);
                return;
            case "GET user/recover":
                recoverStatus(r, login);
                return;
            case "POST user/recover":
                recoverByEmail(r, login, s(b, "email"));
                return;
            case "GET user/recover/cancel":
                if (login.recovery == null || login.recovery.state != 0) {
                    code(r, "64");
                } else {
                    recoveries.remove(login.recovery.key);
                    login.recovery = null;
                    code(r, "0");
                }
                return;
            case "GET user/recover/resend":
                if (login.recovery == null || login.recovery.state != 0) {
                    code(r, "64");
                } else {
                    Recovery old = login.recovery;
                    recoveries.remove(old.key);
                    startRecovery(login, old.target, old.email);
                    code(r, "0");
                }
                return;
            case "POST user/profile":
                me.fname = s(b, "fname");
                me.lname = s(b, "lname");
                me.role = i(b, "role", me.role);
                if (!s(b, "email").isEmpty()) {
                    me.email = s(b, "email");
                }
                code(r, "0");
                return;
            case "POST user/sns/token":
                me.pushToken = s(b, "token");
                code(r, "0");
                return;
            case "GET user/email":
                reply(r, obj("code", "0", "email", me.email, "primaryEmail", me.primaryEmail));
                return;
            case "POST user/email":
                if (s(b, "email").isEmpty()) {
                    code(r, "400");
                    return;
                }
                me.primaryEmail = s(b, "email");
                if (me.email.isEmpty()) {
                    me.email = me.primaryEmail;
                }
                code(r, "0");
                return;
            case "POST user/settings":
                me.locale = s(b, "locale");
                code(r, "0");
                return;
            case "POST user/status":
                me.locService = i(b, "locService", me.locService);
                me.locServiceTime = l(b, "timestamp", now());
                code(r, "0");
                return;
            case "POST user/settings/location":
                me.shareLoc = i(b, "locShare", me.shareLoc);
                me.shareLocTime = l(b, "timestamp", now() * 1000);
                code(r, "0");
                return;
            case "POST user/picture":
                picture(r, me, null, b);
                return;
            case "POST user/logout":
                logout(r, login, me, s(b, "members"));
                return;
            case "GET group/member/all/v2":
                memberList(r, me);
                return;
            case "PUT group/member":
                addMember(r, me, b);
                return;
            case "POST group/member/confirm":
                confirmRequest(r, me, l(b, "muid", 0));
                return;
            case "POST group/member/ignore": {
                Link link = link(l(b, "muid", 0), me.uid);
                if (link == null || link.state != 0) {
                    code(r, "23");
                } else {
                    link.ignored = true;
                    code(r, "0");
                }
                return;
            }
            case "POST group/member/checkin/request": {
                Link link = link(me.uid, l(b, "muid", 0));
                if (link == null || link.state != 1) {
                    code(r, "23");
                } else {
                    push(link.member, obj("type", 23, "uid", me.uid, "created", now()));
                    code(r, "0");
                }
                return;
            }
            case "POST checkin/location":
                upsert(me, b, true);
                code(r, "0");
                return;
            case "POST checkin/locations": {
                JsonArray list = arr(b, "checkins");
                for (JsonElement e : list) {
                    if (e.isJsonObject()) {
                        upsert(me, e.getAsJsonObject(), false);
                    }
                }
                code(r, "0");
                return;
            }
            case "GET checkin/member/all":
                memberLocations(r, me);
                return;
            case "GET checkin/share":
                shareStatus(r, me);
                return;
            case "POST checkin/share":
                share(r, me, b);
                return;
            case "GET zone/all":
                allZones(r, me);
                return;
            case "PUT zone":
                saveZone(r, me, null, b);
                return;
            case "POST zone/notify":
                zoneNotify(r, me, b);
                return;
            case "GET subscription/info":
                // nothing here can verify a store purchase, so no one holds a subscription
                code(r, "404");
                return;
            case "GET subscription/product/all":
                reply(r, obj("code", "0", "products", obj(PLAN, PLAN)));
                return;
            case "POST subscription/purchase/token":
                log("purchase token from uid " + me.uid + " for " + s(b, "productId") + " not verifiable: fake purchase");
                code(r, "80");
                return;
            case "GET stat/app/launch":
                launches.merge(me.uid, 1, Integer::sum);
                code(r, "0");
                return;
            default:
                break;
        }
        if (rest.startsWith("user/recover/") && r.method.equals("POST")) {
            recoverAccount(r, login, parseLong(rest.substring(13)));
            return;
        }
        String[] s = rest.split("/");
        if (s.length >= 3 && s[0].equals("group") && s[1].equals("member")) {
            Link link = link(me.uid, parseLong(s[2]));
            String sub = s.length == 4 ? s[3] : "";
            if (s.length == 3 && r.method.equals("POST")) {
                if (link != null) {
                    link.nick = s(b, "nick");
                }
            } else if (s.length == 3 && r.method.equals("DELETE")) {
                if (link != null) {
                    removeMember(me, link.member);
                }
            } else if (sub.equals("reset") && r.method.equals("GET")) {
                if (link != null) {
                    link.nick = "";
                    link.pic = null;
                }
            } else if (sub.equals("picture") && r.method.equals("POST")) {
                if (link != null) {
                    picture(r, me, link, b);
                    return;
                }
            } else if (sub.equals("resend") && r.method.equals("GET")) {
                if (link != null) {
                    resend(r, me, link);
                    return;
                }
            } else if (sub.equals("remind") && r.method.equals("GET")) {
                if (link != null) {
                    Account m = accounts.get(link.member);
                    if (m.registered && link.state == 0) {
                        link.updated = now();
                        push(m.uid, requestPush(21, me, link));
                        code(r, "0");
                    } else {
                        code(r, m.registered ? "21" : "22");
                    }
                    return;
                }
            } else {
                text(r, 404, "not found");
                return;
            }
            code(r, link == null ? "23" : "0");
            return;
        }
        if (s.length == 4 && s[0].equals("checkin") && s[2].equals("history") && r.method.equals("GET")) {
            history(r, me, parseLong(s[1]), s[3]);
            return;
        }
        if (s.length >= 2 && s[0].equals("zone")) {
            Zone z = zones.get(s[1]);
            if (s.length == 4 && s[2].equals("member") && s[3].equals("status") && r.method.equals("POST")) {
                if (z == null || !z.members.containsKey(me.uid)) {
                    reply(r, 400, obj("code", "404"));
                } else {
                    z.status.put(me.uid, obj("state", i(b, "state", 0), "message", s(b, "message"), "time", now()));
                    code(r, "0");
                }
                return;
            }
            if (s.length == 2 && (z == null || z.owner != me.uid)) {
                reply(r, 400, obj("code", "404"));
                return;
            }
            if (s.length == 2 && r.method.equals("GET")) {
                JsonArray members = new JsonArray();
                for (Map.Entry<Long, int[]> e : z.members.entrySet()) {
                    members.add(obj("muid", e.getKey(), "alertArrived", e.getValue()[0], "alertLeft", e.getValue()[1]));
                }
                reply(r, obj("code", "0", "members", members));
                return;
            }
            if (s.length == 2 && r.method.equals("POST")) {
                saveZone(r, me, z, b);
                return;
            }
            if (s.length == 2 && r.method.equals("DELETE")) {
                for (Long m : z.members.keySet()) {
                    push(m, obj("type", 10, "zid", z.zid, "uid", me.uid, "created", now()));
                }
                zones.remove(z.zid);
                code(r, "0");
                return;
            }
        }
        text(r, 404, "not found");
    }

    // sign-up ------------------------------------------------------------------------------------------------------

    private void sendCode(Req r, boolean resend) throws IOException {
        JsonObject b = r.json();
        long msisdn = l(b, "msisdn", 0);
        String udid = s(b, "udid");
        if (msisdn <= 0) {
            code(r, "400");
            return;
        }
        List<Long> times = smsTimes.computeIfAbsent(msisdn, x -> new ArrayList<>());
        long nowMs = System.currentTimeMillis();
        times.removeIf(t -> t <= nowMs - 3600_000L);
        if (times.size() >= SMS_PER_HOUR) {
            long wait = times.get(0) + 3600_000L - nowMs;
            reply(r, obj("code", "30", "resendLimitHour", Math.max(1, (wait + 3599_999L) / 3600_000L)));
            return;
        }
        times.add(nowMs);
        Code old = codes.get(msisdn + "|" + udid);
        Code c = new Code();
        c.code = String.format("%04d", random.nextInt(10000));
        c.udid = udid;
        c.expiry = now() + CODE_VALIDITY;
        if (resend && old != null) {
            c.deviceModel = old.deviceModel;
            c.osType = old.osType;
            c.osVersion = old.osVersion;
            c.country = old.country;
        } else {
            c.deviceModel = s(b, "deviceModel");
            c.osType = i(b, "deviceOsType", 0);
            c.osVersion = s(b, "deviceOsVersion");
            c.country = s(b, "country").toUpperCase(Locale.ENGLISH);
        }
        codes.put(msisdn + "|" + udid, c);
        smsCodes.put(msisdn, c.code);
        log("SMS to +" + msisdn + ": " + c.code + " is your verification code.");
        code(r, "0");
    }

    private void verify(Req r) throws IOException {
        JsonObject b = r.json();
        long msisdn = l(b, "msisdn", 0);
        String udid = s(b, "udid");
        Code c = codes.get(msisdn + "|" + udid);
        if (c == null || !c.code.equals(s(b, "code"))) {
            code(r, "32");
            return;
        }
        if (now() > c.expiry) {
            code(r, "33");
            return;
        }
        codes.remove(msisdn + "|" + udid);
        Account a = accountByMsisdn(msisdn);
        if (a == null) {
            a = newAccount(msisdn, c.country);
        }
        boolean sameDevice = a.fname.isEmpty() || a.udid == null || a.udid.equals(udid);
        if (!a.registered) {
            a.registered = true;
            a.locService = 1;
            a.shareLoc = 1;
        }
        Login login = new Login();
        login.token = token();
        login.uid = a.uid;
        login.issuedUid = a.uid;
        login.msisdn = msisdn;
        login.udid = udid;
        login.deviceModel = c.deviceModel;
        login.osType = c.osType;
        login.osVersion = c.osVersion;
        login.country = c.country.isEmpty() ? a.country : c.country;
        logins.put(login.token, login);
        JsonObject info = obj("fname", a.fname.isEmpty() ? null : a.fname, "pic", a.pic, "role", a.role);
        if (sameDevice) {
            if (!c.country.isEmpty()) {
                a.country = c.country;
            }
            onDevice(a, login, r.header("app-version"));
            JsonObject o = obj("code", "0", "uid", a.uid, "accessToken", login.token, "userInfo", info);
            if (!a.email.isEmpty()) {
                o.addProperty("email", a.email);
            }
            Checkin last = lastCheckin(a.uid);
            if (last != null) {
                o.add("checkin", checkinJson(last, false));
            }
            reply(r, o);
            return;
        }
        // the number's account was set up on another device: it is handed over only after its owner confirms
        login.limited = true;
        String email = a.email.isEmpty() ? a.primaryEmail : a.email;
        if (email.isEmpty()) {
            reply(r, obj("code", "60", "uid", a.uid, "accessToken", login.token, "userInfo", info));
        } else {
            reply(r, obj("code", "23", "uid", a.uid, "accessToken", login.token, "userInfo", info, "email", email));
        }
    }

    private void confirm(Req r, Login login, Account me, JsonObject b) throws IOException {
        if (i(b, "reply", 0) == 1) {
            String email = me.email.isEmpty() ? me.primaryEmail : me.email;
            if (email.isEmpty()) {
                code(r, "60");
                return;
            }
            startRecovery(login, me.uid, email);
            code(r, "0");
            return;
        }
        // "not me" / "start new": a new account takes the number; the token now works for it
        Account n = newAccount(login.msisdn, login.country);
        n.registered = true;
        n.locService = 1;
        n.shareLoc = 1;
        n.fname = s(b, "fname");
        n.lname = s(b, "lname");
        n.role = i(b, "role", n.role);
        n.email = s(b, "email");
        login.uid = n.uid;
        login.limited = false;
        login.recovery = null;
        if (!s(b, "deviceModel").isEmpty()) {
            login.deviceModel = s(b, "deviceModel");
        }
        onDevice(n, login, me.appVersion);
        reply(r, obj("code", "0", "uid", n.uid));
    }

    private void onDevice(Account a, Login login, String appVersion) {
        a.udid = login.udid;
        if (login.deviceModel != null && !login.deviceModel.isEmpty()) {
            a.deviceModel = login.deviceModel;
        }
        if (login.osType != 0) {
            a.osType = login.osType;
        }
        if (login.osVersion != null && !login.osVersion.isEmpty()) {
            a.osVersion = login.osVersion;
        }
        if (appVersion != null && !appVersion.isEmpty()) {
            a.appVersion = appVersion;
        }
        a.appState = 1;
    }

    private Account newAccount(long msisdn, String country) {
        Account a = new Account();
        a.uid = nextUid++;
        a.msisdn = msisdn;
        a.country = country == null ? "" : country;
        a.created = now();
        accounts.put(a.uid, a);
        uidByMsisdn.put(msisdn, a.uid);
        return a;
    }

    private Account accountByMsisdn(long msisdn) {
        Long uid = uidByMsisdn.get(msisdn);
        return uid == null ? null : accounts.get(uid);
    }

    // recovery by email ----------------------------------------------------------------------------------------------

    private void startRecovery(Login login, long target, String email) {
        Recovery rec = new Recovery();
        rec.key = token();
        rec.target = target;
        rec.email = email;
        rec.expiry = now() + MAIL_LINK_VALIDITY;
        rec.login = login;
        if (login.recovery != null) {
            recoveries.remove(login.recovery.key);
        }
        login.recovery = rec;
        recoveries.put(rec.key, rec);
        String link = base + "mail/verify/" + rec.key;
        mailLinks.put(email.toLowerCase(Locale.ENGLISH), link);
        lastMailLink = link;
        log("mail to " + email + ": open " + link + " to verify your account.");
    }

    private void recoverStatus(Req r, Login login) throws IOException {
        Recovery rec = login.recovery;
        if (rec == null) {
            reply(r, obj("code", "0", "state", 2, "expiry", 0));
        } else {
            reply(r, obj("code", "0", "state", rec.state, "expiry", rec.expiry));
        }
    }

    private void recoverByEmail(Req r, Login login, String email) throws IOException {
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.registered && !a.fname.isEmpty() && !email.isEmpty()
                    && (email.equalsIgnoreCase(a.email) || email.equalsIgnoreCase(a.primaryEmail))) {
                found.add(a);
            }
        }
        if (found.isEmpty()) {
            code(r, "60");
            return;
        }
        JsonArray info = new JsonArray();
        login.recoveryChoices.clear();
        for (Account a : found) {
            login.recoveryChoices.add(a.uid);
            if (found.size() == 1) {
                info.add(obj("uid", a.uid, "fname", a.fname, "pic", a.pic == null ? "" : a.pic));
            } else {
                info.add(obj("uid", a.uid, "fname", a.fname, "lname", a.lname, "deviceModel", a.deviceModel,
                        "pic", a.pic == null ? "" : a.pic));
            }
        }
        if (found.size() == 1) {
            startRecovery(login, found.get(0).uid, email);
            reply(r, obj("code", "0", "userInfo", info));
        } else {
            reply(r, obj("code", "62", "userInfo", info));
        }
    }

    private void recoverAccount(Req r, Login login, long uid) throws IOException {
        Account a = accounts.get(uid);
        if (a == null || !login.recoveryChoices.contains(uid)) {
            code(r, "60");
            return;
        }
        startRecovery(login, uid, a.email.isEmpty() ? a.primaryEmail : a.email);
        code(r, "0");
    }

    private void openMailLink(Req r, String key) throws IOException {
        Recovery rec = recoveries.get(key);
        if (rec == null) {
            html(r, 404, "Link not valid", "This verification link is not known or was cancelled.");
            return;
        }
        if (rec.state == 1) {
            html(r, 200, "Account verified", "This account was already verified. Go back to the app.");
            return;
        }
        if (now() > rec.expiry) {
            html(r, 410, "Link expired", "This verification link has expired. Ask the app to send a new one.");
            return;
        }
        rec.state = 1;
        Login login = rec.login;
        Account a = accounts.get(rec.target);
        if (login.msisdn != 0) {
            a.msisdn = login.msisdn;
            uidByMsisdn.put(login.msisdn, a.uid);
        }
        login.uid = a.uid;
        login.limited = false;
        onDevice(a, login, null);
        log("recovery of uid " + a.uid + " verified by " + rec.email);
        html(r, 200, "Account verified", "Your account is verified. Go back to the app to continue.");
    }

    // own account ---------------------------------------------------------------------------------------------------

    private void picture(Req r, Account me, Link link, JsonObject b) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(s(b, "picture"));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            code(r, "400");
            return;
        }
        String name = (link == null ? me.uid : me.uid + "_" + link.member) + "_" + (nextPic++) + ".jpg";
        pictures.put(name, bytes);
        if (link == null) {
            me.pic = name;
        } else {
            link.pic = name;
        }
        reply(r, obj("code", "0", "pic", name));
    }

    private void logout(Req r, Login login, Account me, String members) throws IOException {
        logins.remove(login.token);
        me.appState = 2;
        Checkin last = lastCheckin(me.uid);
        for (String m : members.split(",")) {
            long muid = parseLong(m.trim());
            if (link(me.uid, muid) != null || link(muid, me.uid) != null) {
                JsonObject p = obj("type", 6, "uid", me.uid, "created", now(), "msg", "");
                p.addProperty("latitude", last == null ? 0 : last.lat);
                p.addProperty("longitude", last == null ? 0 : last.lng);
                p.addProperty("address", last == null ? "" : last.address);
                p.addProperty("route", last == null ? "" : last.route);
                p.addProperty("sublocality", last == null ? "" : last.sublocality);
                p.addProperty("city", last == null ? "" : last.city);
                p.addProperty("state", last == null ? "" : last.state);
                p.addProperty("country", last == null ? "" : last.country);
                push(muid, p);
            }
        }
        code(r, "0");
    }

    // members -------------------------------------------------------------------------------------------------------

    private Link link(long owner, long member) {
        Map<Long, Link> g = groups.get(owner);
        return g == null ? null : g.get(member);
    }

    private Link newLink(long owner, long member) {
        Link link = new Link();
        link.owner = owner;
        link.member = member;
        link.created = link.updated = now();
        groups.computeIfAbsent(owner, x -> new LinkedHashMap<>()).put(member, link);
        return link;
    }

    private JsonObject requestPush(int type, Account from, Link link) {
        return obj("type", type, "uid", from.uid, "created", link.updated, "name", from.fname, "msisdn", from.msisdn,
                "pic", from.pic == null ? "" : from.pic);
    }

    private void memberList(Req r, Account me) throws IOException {
        JsonArray requests = new JsonArray();
        for (Map<Long, Link> g : groups.values()) {
            Link link = g.get(me.uid);
            if (link != null && link.state == 0 && !link.ignored) {
                Account o = accounts.get(link.owner);
                requests.add(obj("uid", o.uid, "fname", o.fname, "msisdn", o.msisdn, "pic", o.pic, "updated", link.updated));
            }
        }
        JsonArray details = new JsonArray();
        for (Link link : groups.getOrDefault(me.uid, Collections.emptyMap()).values()) {
            Account m = accounts.get(link.member);
            String name = !link.nick.isEmpty() ? link.nick : !m.fname.isEmpty() ? m.fname : String.valueOf(m.msisdn);
            details.add(obj("uid", m.uid, "fname", name, "role", m.role, "pic", link.pic != null ? link.pic : m.pic,
                    "msisdn", m.msisdn, "country", m.country, "state", link.state, "osType", m.osType,
                    "acceptedTime", link.acceptedTime, "appVersion", m.registered ? m.appVersion : null,
                    "appState", m.appState, "locService", m.locService, "shareLoc", m.shareLoc,
                    "sosAccess", m.sosAccess));
        }
        reply(r, obj("code", "0", "friendRequests", requests, "memberDetails", details));
    }

    private void addMember(Req r, Account me, JsonObject b) throws IOException {
        long msisdn = l(b, "msisdn", 0);
        if (msisdn <= 0 || msisdn == me.msisdn) {
            code(r, "400");
            return;
        }
        Account m = accountByMsisdn(msisdn);
        if (m == null) {
            // not an app user yet: the number gets an account that its owner takes over on sign-up
            m = newAccount(msisdn, s(b, "country").toUpperCase(Locale.ENGLISH));
        }
        Link link = link(me.uid, m.uid);
        if (link == null) {
            if (groups.getOrDefault(me.uid, Collections.emptyMap()).size() >= MEMBER_LIMIT) {
                code(r, "20");
                return;
            }
            link = newLink(me.uid, m.uid);
        } else if (link.state == 0) {
            link.updated = now();
            link.ignored = false;
        }
        if (!s(b, "nick").isEmpty()) {
            link.nick = s(b, "nick");
        }
        if (!m.registered) {
            code(r, "22");
            return;
        }
        if (link.state == 0) {
            push(m.uid, requestPush(1, me, link));
        }
        code(r, "0");
    }

    private void resend(Req r, Account me, Link link) throws IOException {
        Account m = accounts.get(link.member);
        if (!m.registered) {
            code(r, "22");
            return;
        }
        if (link.state == 0) {
            long nowMs = System.currentTimeMillis();
            link.resends.removeIf(t -> t <= nowMs - 24 * 3600_000L);
            if (link.resends.size() >= RESENDS_PER_DAY) {
                code(r, "20");
                return;
            }
            link.resends.add(nowMs);
            link.updated = now();
            link.ignored = false;
            push(m.uid, requestPush(1, me, link));
        }
        code(r, "0");
    }

    private void confirmRequest(Req r, Account me, long muid) throws IOException {
        Link link = link(muid, me.uid);
        if (link == null || link.state != 0) {
            code(r, "23");
            return;
        }
        long t = now();
        link.state = 1;
        link.acceptedTime = t;
        link.updated = t;
        Link back = link(me.uid, muid);
        if (back == null) {
            back = newLink(me.uid, muid);
        }
        back.state = 1;
        back.acceptedTime = t;
        back.updated = t;
        Account o = accounts.get(muid);
        push(muid, obj("type", 2, "uid", me.uid, "created", t, "name", me.fname, "acceptedTime", t,
                "appVersion", me.appVersion));
        reply(r, obj("code", "0", "fname", o.fname, "appVersion", o.registered ? o.appVersion : null, "acceptedTime", t));
    }

    /** Membership goes both ways, so both sides lose it, and the other side is told (push type 5). */
    private void removeMember(Account me, long muid) {
        groups.get(me.uid).remove(muid);
        Map<Long, Link> theirs = groups.get(muid);
        if (theirs != null) {
            theirs.remove(me.uid);
        }
        for (Zone z : zones.values()) {
            if (z.owner == me.uid && z.members.remove(muid) != null) {
                push(muid, obj("type", 10, "zid", z.zid, "uid", me.uid, "created", now()));
            } else if (z.owner == muid && z.members.remove(me.uid) != null) {
                push(me.uid, obj("type", 10, "zid", z.zid, "uid", muid, "created", now()));
            }
        }
        push(muid, obj("type", 5, "uid", me.uid, "created", now()));
    }

    /** Users whose group holds this user as an accepted member. */
    private List<Long> watchers(long uid) {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Link>> e : groups.entrySet()) {
            Link link = e.getValue().get(uid);
            if (link != null && link.state == 1) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    // check-ins -----------------------------------------------------------------------------------------------------

    private void upsert(Account me, JsonObject o, boolean notify) {
        long created = l(o, "created", 0);
        if (created <= 0) {
            created = now();
        }
        TreeMap<Long, Checkin> mine = checkins.computeIfAbsent(me.uid, x -> new TreeMap<>());
        Checkin old = mine.get(created);
        Checkin c = new Checkin();
        c.id = old != null ? old.id : nextCheckinId++;
        c.uid = me.uid;
        c.created = created;
        c.updated = l(o, "updated", now());
        int flag = i(o, "flag", 1);
        c.flag = old != null && flag == 1 ? old.flag : flag;
        c.lat = d(o, "latitude", 0);
        c.lng = d(o, "longitude", 0);
        c.address = s(o, "address");
        c.route = s(o, "route");
        c.sublocality = s(o, "sublocality");
        c.city = s(o, "city");
        c.state = s(o, "state");
        c.country = s(o, "country");
        c.msg = s(o, "msg");
        c.battery = i(o, "batteryLevel", 0);
        c.accuracy = (int) Math.round(d(o, "accuracy", 0));
        c.signal = i(o, "networkSignal", -112);
        c.gps = i(o, "gpsStatus", 0);
        c.wifi = i(o, "wifiStatus", 0);
        mine.put(created, c);
        anchorLat = c.lat;
        anchorLng = c.lng;
        if (notify && (flag == 2 || flag == 3)) {
            if (flag == 3) {
                me.sosAccess = now();
            }
            JsonObject p = obj("type", flag == 3 ? 4 : 3, "uid", me.uid, "created", now(), "loc_timestamp", c.created,
                    "latitude", c.lat, "longitude", c.lng, "address", c.address, "route", c.route,
                    "sublocality", c.sublocality, "city", c.city, "state", c.state, "country", c.country, "msg", c.msg,
                    "accuracy", c.accuracy, "battery_level", c.battery, "network_signal", c.signal,
                    "gps_status", c.gps, "wifi_status", c.wifi);
            for (long w : watchers(me.uid)) {
                push(w, p);
            }
        }
    }

    private Checkin lastCheckin(long uid) {
        TreeMap<Long, Checkin> mine = checkins.get(uid);
        return mine == null || mine.isEmpty() ? null : mine.lastEntry().getValue();
    }

    private JsonObject checkinJson(Checkin c, boolean withUid) {
        JsonObject o = obj("latitude", c.lat, "longitude", c.lng, "address", c.address, "route", c.route,
                "sublocality", c.sublocality, "city", c.city, "state", c.state, "country", c.country,
                "batteryLevel", c.battery, "accuracy", c.accuracy, "networkSignal", c.signal, "gpsStatus", c.gps,
                "wifiStatus", c.wifi, "created", c.created, "updated", c.updated);
        if (withUid) {
            o.addProperty("muid", c.uid);
        }
        return o;
    }

    private void memberLocations(Req r, Account me) throws IOException {
        JsonArray list = new JsonArray();
        for (Link link : groups.getOrDefault(me.uid, Collections.emptyMap()).values()) {
            Checkin c = link.state == 1 ? lastCheckin(link.member) : null;
            if (c != null) {
                list.add(checkinJson(c, true));
            }
        }
        reply(r, obj("code", "0", "locations", list));
    }

    /** A ZIP holding one tab-separated file "<yyyyMMdd>_<uid>.txt": that user's check-ins of the (UTC) day. */
    private void history(Req r, Account me, long uid, String date) throws IOException {
        if (uid != me.uid && (link(me.uid, uid) == null || link(me.uid, uid).state != 1)) {
            reply(r, 403, obj("code", "99"));
            return;
        }
        long start;
        try {
            start = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        } catch (RuntimeException e) {
            reply(r, 400, obj("code", "400"));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Checkin c : checkins.getOrDefault(uid, new TreeMap<>()).subMap(start, start + 86400).values()) {
            // [0] id, [1] lat, [2] lng, [3] address, [4] place id, [5] message, [6] flag, [7] battery, [8] accuracy,
            // [9] created, [10] updated, [11] signal, [12] gps, [13] wifi, [14] route .. [18] country, [19] uid
            String[] cols = {String.valueOf(c.id), String.valueOf(c.lat), String.valueOf(c.lng), c.address, "NULL",
                    c.msg, String.valueOf(c.flag), String.valueOf(c.battery), String.valueOf(c.accuracy),
                    String.valueOf(c.created), String.valueOf(c.updated), String.valueOf(c.signal), String.valueOf(c.gps),
                    String.valueOf(c.wifi), c.route, c.sublocality, c.city, c.state, c.country, String.valueOf(c.uid)};
            for (int k = 0; k < cols.length; k++) {
                cols[k] = cols[k].replaceAll("[\\t\\r\\n]", " ");
            }
            sb.append(String.join("\t", cols)).append('\n');
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry(date + "_" + uid + ".txt"));
            z.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        send(r.ex, 200, "application/zip", bo.toByteArray());
    }

    // live-location links -------------------------------------------------------------------------------------------

    private int shareState(Share sh) {
        return sh.state == 1 && now() < sh.validity ? 1 : 2;
    }

    private JsonObject shareJson(Share sh) {
        return obj("code", "0", "url", base + "share/" + sh.id, "updated", sh.updated, "validity", sh.validity,
                "state", shareState(sh));
    }

    private void shareStatus(Req r, Account me) throws IOException {
        Share sh = sharesByUid.get(me.uid);
        if (sh == null) {
            code(r, "404");
        } else {
            reply(r, shareJson(sh));
        }
    }

    private void share(Req r, Account me, JsonObject b) throws IOException {
        Share old = sharesByUid.get(me.uid);
        if (i(b, "cancel", 0) == 1) {
            if (old == null) {
                code(r, "404");
            } else {
                old.state = 2;
                code(r, "0");
            }
            return;
        }
        if (i(b, "request", 0) != 1) {
            code(r, "400");
            return;
        }
        if (b.has("checkin") && b.get("checkin").isJsonObject()) {
            upsert(me, b.getAsJsonObject("checkin"), false);
        }
        if (old != null) {
            old.state = 2;
        }
        Share sh = new Share();
        sh.id = token().substring(0, 16);
        sh.uid = me.uid;
        sh.updated = now();
        sh.validity = sh.updated + SHARE_VALIDITY;
        sh.state = 1;
        sh.message = s(b, "message");
        if (b.has("destination") && b.get("destination").isJsonObject()) {
            sh.destination = b.getAsJsonObject("destination");
            long eta = l(sh.destination, "eta", 0);
            sh.validity = Math.max(sh.validity, eta + 600);
        }
        sharesByUid.put(me.uid, sh);
        sharesById.put(sh.id, sh);
        reply(r, shareJson(sh));
    }

    private void sharePage(Req r, String id) throws IOException {
        Share sh = sharesById.get(id);
        if (sh == null || shareState(sh) != 1) {
            html(r, 410, "Location link ended", "This live-location link has ended.");
            return;
        }
        Account a = accounts.get(sh.uid);
        Checkin c = lastCheckin(sh.uid);
        StringBuilder sb = new StringBuilder();
        if (!sh.message.isEmpty()) {
            sb.append(sh.message).append('\n');
        }
        if (c == null) {
            sb.append("No location yet.");
        } else {
            sb.append("Last seen at ").append(c.address).append(" (").append(c.lat).append(", ").append(c.lng)
                    .append("), ").append(java.time.Instant.ofEpochSecond(c.updated)).append('.');
        }
        if (sh.destination != null) {
            sb.append("\nHeading to ").append(s(sh.destination, "address"));
            if (l(sh.destination, "eta", 0) > 0) {
                sb.append(", arriving about ").append(java.time.Instant.ofEpochSecond(l(sh.destination, "eta", 0)));
            }
            sb.append('.');
        }
        sb.append("\nLink valid until ").append(java.time.Instant.ofEpochSecond(sh.validity)).append('.');
        html(r, 200, a.fname.isEmpty() ? "Live location" : a.fname + "'s live location", sb.toString());
    }

    // zones ---------------------------------------------------------------------------------------------------------

    private void allZones(Req r, Account me) throws IOException {
        JsonArray mine = new JsonArray();
        JsonArray watched = new JsonArray();
        for (Zone z : zones.values()) {
            if (z.owner == me.uid) {
                mine.add(obj("zid", z.zid, "name", z.name, "address", z.address, "latitude", z.lat,
                        "longitude", z.lng, "radius", z.radius));
            }
            int[] al = z.members.get(me.uid);
            if (al != null) {
                watched.add(obj("zid", z.zid, "name", z.name, "latitude", z.lat, "longitude", z.lng,
                        "radius", z.radius, "alertArrived", al[0], "alertLeft", al[1]));
            }
        }
        reply(r, obj("code", "0", "zones", mine, "member", watched));
    }

    private void saveZone(Req r, Account me, Zone z, JsonObject b) throws IOException {
        JsonArray info = arr(b, "info");
        if (info.size() == 0 || !info.get(0).isJsonObject()) {
            code(r, "400");
            return;
        }
        Map<Long, int[]> members = new LinkedHashMap<>();
        for (JsonElement e : arr(b, "members")) {
            JsonObject m = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            long muid = l(m, "muid", 0);
            if (link(me.uid, muid) == null) {
                code(r, "23");
                return;
            }
            members.put(muid, new int[] {i(m, "alertArrived", 0), i(m, "alertLeft", 0)});
        }
        boolean created = z == null;
        if (created) {
            int count = 0;
            for (Zone other : zones.values()) {
                count += other.owner == me.uid ? 1 : 0;
            }
            if (count >= ZONE_LIMIT) {
                code(r, "20");
                return;
            }
            z = new Zone();
            z.zid = String.valueOf(nextZid++);
            z.owner = me.uid;
        }
        JsonObject o = info.get(0).getAsJsonObject();
        z.name = s(o, "name");
        z.address = s(o, "address");
        z.lat = d(o, "latitude", 0);
        z.lng = d(o, "longitude", 0);
        z.radius = d(o, "radius", 0);
        z.zType = i(o, "zType", 1);
        z.notifyAllMembers = i(o, "notifyAllMembers", 0);
        z.gid = i(o, "gid", 1);
        for (Long gone : z.members.keySet()) {
            if (!members.containsKey(gone)) {
                push(gone, obj("type", 10, "zid", z.zid, "uid", me.uid, "created", now()));
            }
        }
        z.members = members;
        zones.put(z.zid, z);
        for (Map.Entry<Long, int[]> e : members.entrySet()) {
            push(e.getKey(), obj("type", created ? 7 : 8, "zid", z.zid, "name", z.name, "address", z.address,
                    "latitude", z.lat, "longitude", z.lng, "radius", z.radius, "alertArrived", e.getValue()[0],
                    "alertLeft", e.getValue()[1], "uid", me.uid, "created", now()));
        }
        if (created) {
            reply(r, obj("code", "0", "zid", z.zid));
        } else {
            code(r, "0");
        }
    }

    private void zoneNotify(Req r, Account me, JsonObject b) throws IOException {
        int arrived = i(b, "alertArrived", 0);
        int left = i(b, "alertLeft", 0);
        for (JsonElement e : arr(b, "zoneIdList")) {
            Zone z = zones.get(e.isJsonPrimitive() ? e.getAsString() : "");
            int[] al = z == null ? null : z.members.get(me.uid);
            if (al != null && ((arrived == 1 && al[0] == 1) || (left == 1 && al[1] == 1))) {
                push(z.owner, obj("type", 9, "muid", me.uid, "zid", z.zid, "timestamp", l(b, "timestamp", now()),
                        "alertArrived", arrived, "alertLeft", left));
            }
        }
        code(r, "0");
    }

    private void push(long uid, JsonObject payload) {
        Account a = accounts.get(uid);
        String p = gson.toJson(payload);
        pushes.computeIfAbsent(uid, x -> new ArrayList<>()).add(p);
        log("push to uid " + uid + (a != null && !a.pushToken.isEmpty() ? " (token " + a.pushToken + ")" : "") + ": " + p);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // properties file

    private String properties() {
        Map<String, String> p = new LinkedHashMap<>();
        // the values the app presets on first run (view.SplashScreen), except LATEST_API_URL and IMG_PREFIX_URL, which
        // point here
        p.put("LATEST_APP_VERSION", "1.9.0");
        p.put("LATEST_API_VERSION", "2.0.0");
        p.put("LATEST_API_APP_VERSION", "1.2.0");
        p.put("LATEST_API_URL", getApiUrl());
        p.put("OLDER_API_URL", "http://api.service.example/api/");
        p.put("IMG_PREFIX_URL", getImgPrefixUrl());
        p.put("FORCE_UPGRADE_APP_VERSION", "1.0.5");
        p.put("AUTO_CHECKIN_INTERVAL", "90");
        p.put("STOP_POINT_PERIOD", "600");
        p.put("AUTO_REFRESH_INTERVAL", "10");
        p.put("MAX_NOTIFICATION_COUNT", "50");
        p.put("CHECK_OFFLINE_INTERVAL", "86400");
        p.put("MAX_OFFLINE_PROMPT", "7");
        p.put("SHOW_OFFLINE_MARKER", "3600");
        p.put("SHOW_LOCATING_USER_ICON_INTERVAL", "90");
        p.put("SHOW_LOCATING_MEMBER_ICON_INTERVAL", "90");
        p.put("SOS_PERIOD", "600");
        p.put("GEOFENCES_NUMBER", String.valueOf(ZONE_LIMIT));
        p.put("GEOFENCES_CHECK_DURATION", "3600");
        p.put("GEOFENCES_LAUNCH_CHECK_DURATION", "60");
        p.put("GEOFENCES_ENTER_DELAY_DURATION", "120");
        p.put("PROMPT_GPS_DURATION", "43200");
        p.put("CHECK_EMAIL_VERIFICATION_DURATION", "10");
        p.put("TIMEOUT_CONNECTION", "20");
        p.put("TRIGGERED_GEOFENCE_VALID_ELAPSED_TIME", "1800");
        p.put("CHECKING_GEOFENCE_VALID_LOC_ACCURACY", "500");
        p.put("REMIND_LOCATE_MEMBER_INTERVAL", "86400");
        p.put("REMOVE_ADS_AVAILABLE_COUNTRY", "IN,NG,ID,PH");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Google web services

    private void maps(Req r, String rest) throws IOException {
        Map<String, String> q = r.query;
        // No key parameter is read, so nothing is refused with REQUEST_DENIED as Google's web
        // services do without a valid key.
        switch (rest) {
            case "geocode/json":
                // Reverse geocoding always gives exactly one result, built from grid cells around
                // the point rather than a real address, where Google may return several results or
                // ZERO_RESULTS.
                if (q.containsKey("latlng")) {
                    double[] ll = parseLatLng(q.get("latlng"));
                    if (ll == null) {
                        reply(r, obj("status", "INVALID_REQUEST", "results", new JsonArray()));
                        return;
                    }
                    anchorLat = ll[0];
                    anchorLng = ll[1];
                    reply(r, obj("status", "OK", "results", array(geocodeResult(reverse(ll[0], ll[1])))));
                } else if (!q.getOrDefault("address", "").trim().isEmpty()) {
                    reply(r, obj("status", "OK", "results", array(geocodeResult(forward(q.get("address"))))));
                } else {
                    reply(r, obj("status", "INVALID_REQUEST", "results", new JsonArray()));
                }
                return;
            case "place/autocomplete/json":
                autocomplete(r, q.getOrDefault("input", ""));
                return;
            case "place/details/json": {
                // Only ids made by remember during this run are found, and the result carries just
                // place_id, name, formatted_address and geometry, far fewer fields than Google's
                // place details.
                Place p = placesById.get(q.getOrDefault("placeid", q.getOrDefault("place_id", "")));
                if (p == null) {
                    reply(r, obj("status", "NOT_FOUND"));
                } else {
                    reply(r, obj("status", "OK", "result", obj("place_id", p.id, "name", p.main,
                            "formatted_address", p.description, "geometry", obj("location", obj("lat", p.lat, "lng", p.lng)))));
                }
                return;
            }
            case "distancematrix/json":
                // Travel mode and units parameters are not read: every answer is in metres and
                // kilometres, for one fixed speed.
                distanceMatrix(r, q.getOrDefault("origins", ""), q.getOrDefault("destinations", ""));
                return;
            default:
                reply(r, 404, obj("status", "NOT_FOUND"));
        }
    }

    private static double[] parseLatLng(String s) {
        String[] p = s.split(",");
        try {
            if (p.length == 2) {
                return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            }
        } catch (NumberFormatException e) {
            // not a coordinate
        }
        return null;
    }

    private static String coordKey(double lat, double lng) {
        return String.format(Locale.ENGLISH, "%.6f,%.6f", lat, lng);
    }

    private static String cell(double lat, double lng, double step, int decimals) {
        // Google returns real street and area names; here each level is only a grid cell named
        // after its south-west corner, e.g. step 0.01 turns -1.2345, 36.789 into "1.24S 36.78E",
        // since floor moves a southern latitude away from zero.
        double la = Math.floor(lat / step + 1e-9) * step;
        double ln = Math.floor(lng / step + 1e-9) * step;
        String f = "%." + decimals + "f";
        return String.format(Locale.ENGLISH, f + "%s " + f + "%s", Math.abs(la), la < 0 ? "S" : "N", Math.abs(ln), ln < 0 ? "W" : "E");
    }

    private String countryName() {
        String name = new Locale("", country).getDisplayCountry(Locale.ENGLISH);
        return name.isEmpty() ? country : name;
    }

    /** route, sublocality, city, state of the grid cells the coordinate lies in. */
    private String[] areas(double lat, double lng) {
        return new String[] {"Street " + cell(lat, lng, 0.001, 3), "Block " + cell(lat, lng, 0.01, 2),
                "Town " + cell(lat, lng, 0.1, 1), "Region " + cell(lat, lng, 1, 0)};
    }

    private Place remember(String main, String secondary, double lat, double lng) {
        Place p = new Place();
        p.id = "place-" + (nextPlace++);
        p.main = main;
        p.secondary = secondary;
        p.description = secondary.isEmpty() ? main : main + ", " + secondary;
        p.lat = lat;
        p.lng = lng;
        placesById.put(p.id, p);
        placesByText.putIfAbsent(p.description.toLowerCase(Locale.ENGLISH), p);
        placesByText.putIfAbsent(p.main.toLowerCase(Locale.ENGLISH), p);
        placesByCoord.putIfAbsent(coordKey(lat, lng), p);
        return p;
    }

    private Place reverse(double lat, double lng) {
        Place p = placesByCoord.get(coordKey(lat, lng));
        if (p == null) {
            String[] a = areas(lat, lng);
            p = remember(a[0], a[1] + ", " + a[2] + ", " + a[3] + ", " + countryName(), lat, lng);
        }
        return p;
    }

    /** A known place by its text, else a new one near the last position heard of, placed by the text's hash. */
    private Place forward(String text) {
        String t = text.trim();
        Place p = placesByText.get(t.toLowerCase(Locale.ENGLISH));
        if (p != null) {
            return p;
        }
        int h = t.toLowerCase(Locale.ENGLISH).hashCode();
        // Google geocodes the text itself; here the point lies within 0.05° of the anchor each
        // way, set by the text's hash, so it has no tie to what the text names.
        double lat = Math.max(-85, Math.min(85, anchorLat + ((h & 0xffff) / 65535.0 - 0.5) * 0.1));
        double lng = anchorLng + (((h >>> 16) & 0xffff) / 65535.0 - 0.5) * 0.1;
        lng = lng > 180 ? lng - 360 : lng < -180 ? lng + 360 : lng;
        lat = Math.round(lat * 1e6) / 1e6;
        lng = Math.round(lng * 1e6) / 1e6;
        int comma = t.indexOf(',');
        String[] a = areas(lat, lng);
        if (comma > 0) {
            p = remember(t.substring(0, comma).trim(), t.substring(comma + 1).trim(), lat, lng);
        } else {
            p = remember(t, a[2] + ", " + a[3] + ", " + countryName(), lat, lng);
        }
        placesByText.putIfAbsent(t.toLowerCase(Locale.ENGLISH), p);
        return p;
    }

    private JsonObject geocodeResult(Place p) {
        String[] a = areas(p.lat, p.lng);
        JsonArray comps = new JsonArray();
        comps.add(component(p.main, p.main, "route"));
        comps.add(component(a[1], a[1], "sublocality_level_1", "sublocality", "political"));
        comps.add(component(a[2], a[2], "locality", "political"));
        comps.add(component(a[3], a[3], "administrative_area_level_1", "political"));
        // The country is always the one the server was started with, whatever the coordinate,
        // where Google names the country the point lies in.
        comps.add(component(countryName(), country, "country", "political"));
        return obj("formatted_address", p.description, "place_id", p.id, "address_components", comps,
                "geometry", obj("location", obj("lat", p.lat, "lng", p.lng)));
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonArray t = new JsonArray();
        for (String s : types) {
            t.add(s);
        }
        return obj("long_name", longName, "short_name", shortName, "types", t);
    }

    private void autocomplete(Req r, String input) throws IOException {
        String in = input.trim();
        if (in.isEmpty()) {
            reply(r, obj("status", "INVALID_REQUEST", "predictions", new JsonArray()));
            return;
        }
        List<Place> found = new ArrayList<>();
        String low = in.toLowerCase(Locale.ENGLISH);
        // At most four earlier places whose description contains the input, with the place found
        // or invented for the input itself put first; Google draws up to five predictions from its
        // own index.
        for (Place p : placesById.values()) {
            if (found.size() < 4 && p.description.toLowerCase(Locale.ENGLISH).contains(low)) {
                found.add(p);
            }
        }
        Place own = forward(in);
        if (!found.contains(own)) {
            found.add(0, own);
        }
        JsonArray predictions = new JsonArray();
        for (Place p : found) {
            predictions.add(obj("description", p.description, "place_id", p.id,
                    "structured_formatting", obj("main_text", p.main, "secondary_text", p.secondary)));
        }
        reply(r, obj("status", "OK", "predictions", predictions));
    }

    private void distanceMatrix(Req r, String origins, String destinations) throws IOException {
        if (origins.trim().isEmpty() || destinations.trim().isEmpty()) {
            reply(r, obj("status", "INVALID_REQUEST", "rows", new JsonArray()));
            return;
        }
        List<Place> from = new ArrayList<>();
        List<Place> to = new ArrayList<>();
        for (String s : origins.split("\\|")) {
            from.add(placeOf(s));
        }
        for (String s : destinations.split("\\|")) {
            to.add(placeOf(s));
        }
        JsonArray rows = new JsonArray();
        JsonArray fromNames = new JsonArray();
        JsonArray toNames = new JsonArray();
        for (Place p : to) {
            toNames.add(p.description);
        }
        for (Place o : from) {
            fromNames.add(o.description);
            JsonArray elements = new JsonArray();
            for (Place d : to) {
                // Distances are great-circle, not along roads as Google measures them, and
                // durations assume a steady 40 km/h.
                long metres = Math.round(greatCircle(o.lat, o.lng, d.lat, d.lng));
                long seconds = Math.round(metres / SPEED);
                // Always "N mins" with N at least 1, where Google writes "1 min": e.g. 1000 m
                // gives 90 s, 1.5 minutes, rounded to "2 mins". duration_in_traffic is always sent
                // equal to duration, while Google adds it only for requests with a departure time.
                JsonObject duration = obj("value", seconds, "text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
                elements.add(obj("status", "OK",
                        "distance", obj("value", metres, "text", String.format(Locale.ENGLISH, "%.1f km", metres / 1000.0)),
                        "duration", duration, "duration_in_traffic", duration));
            }
            rows.add(obj("elements", elements));
        }
        reply(r, obj("status", "OK", "origin_addresses", fromNames, "destination_addresses", toNames, "rows", rows));
    }

    private Place placeOf(String s) {
        // An origin or destination written as "place_id:..." is taken as plain text and geocoded
        // forward, while Google reads it as a place id.
        double[] ll = parseLatLng(s);
        return ll == null ? forward(s) : reverse(ll[0], ll[1]);
    }

    private static double greatCircle(double lat1, double lng1, double lat2, double lng2) {
        // Haversine distance on a sphere of mean Earth radius.
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // small utilities

    private void log(String s) {
        System.out.println(TAG + ": " + s);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    private static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    private static JsonElement el(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long l(JsonObject o, String k, long def) {
        String v = s(o, k).trim();
        try {
            return v.isEmpty() ? def : new BigDecimal(v).longValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int i(JsonObject o, String k, int def) {
        return (int) l(o, k, def);
    }

    private static double d(JsonObject o, String k, double def) {
        String v = s(o, k).trim();
        try {
            return v.isEmpty() ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
