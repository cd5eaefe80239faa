// Part of the platform stand-in (a stand-in for the platform's SOAP web service, for runs and tests):
// the data model, loaded from stubs/platform-data.json and changed in memory by the write methods.
package stub.platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Users, devices with their tracks, warnings, geofences and command records. Not thread-safe: callers lock it. */
final class Store {
    static final String DEFAULT_WARN_STR = "0-0-0-1-1-1-1-1-1-1-1";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter REQUEST_TIME = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/M/d[ H:m[:s]]").parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter(Locale.ROOT);
    /** Warning type: English text, Chinese text, sound, index of its switch in warnStr (-1: always on). */
    private static final Map<String, String[]> WARN_TYPES = Map.of(
            "sos", new String[] {"SOS alarm", "SOS报警", "alert", "3"},
            "offline", new String[] {"Offline alarm", "离线报警", "", "4"},
            "lowPower", new String[] {"Low battery alarm", "低电报警", "", "5"},
            "zoneIn", new String[] {"Entered geofence", "进入围栏报警", "", "6"},
            "zoneOut", new String[] {"Left geofence", "离开围栏报警", "", "7"},
            "powerCut", new String[] {"Power cut alarm", "断电报警", "alert", "8"},
            "expiry", new String[] {"Service expiry", "服务到期提醒", "", "9"},
            "vibration", new String[] {"Vibration alarm", "震动报警", "", "10"},
            "overspeed", new String[] {"Overspeed alarm", "超速报警", "", "-1"});
    /** Setting commands stored 1:1 under their own name (GetDeviceSetInfo). */
    private static final Set<String> DIRECT_SETTINGS = Set.of("WKMD", "ZD", "LA", "MC", "UR", "SOSSMS", "LOWBAT",
            "SHAVE", "KSPK", "KLED", "TIM", "VOX", "POW", "SPOF");

    static final class User {
        int id;
        String loginName, password, name, contact, phone, email, address, timeZone, warnStr;
    }

    static final class Device {
        int id, userId, model;
        double speedLimit;
        int replySeconds;
        String sn, name, carNum, password, phone, userName, cellPhone, iccid, sendCommand, work, timeZone, warnStr;
        Instant expires;
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<Point> track = new ArrayList<>();
        final List<Stop> stops = new ArrayList<>();
    }

    /** A stored position (WGS-84) with what is derived from its predecessor. */
    static final class Point {
        Instant time;
        double lat, lng, speed;
        int g, course;
        boolean stopped;
        Instant stopStart;
    }

    static final class Stop {
        Instant start, end;
        double lat, lng;
    }

    static final class Warning {
        int id, deviceId;
        String type;
        Instant time;
    }

    static final class Geofence {
        int id, deviceId, userId;
        String name;
        double lat, lng, radius;
        Instant created;
    }

    static final class Command {
        int id, deviceId;
        String type, param, responseText = "";
        boolean isSend;
        Instant sent, answered;
    }

    final Instant loaded = Instant.now();
    final ZoneId home = ZoneId.systemDefault();
    final int offlineAfterMinutes, replySeconds, recentAlarmMinutes, minStopMinutes;
    final Map<Integer, JSONObject> models = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Device> devices = new LinkedHashMap<>();
    final List<Warning> warnings = new ArrayList<>();
    final Map<Integer, Geofence> geofences = new TreeMap<>();
    final List<Command> commands = new ArrayList<>();
    private final List<String> placeNames = new ArrayList<>();
    private final List<double[]> places = new ArrayList<>();
    int nextGeofenceId = 1, nextCommandId = 1;

    Store(Path file) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        JSONObject settings = data.getJSONObject("settings");
        offlineAfterMinutes = settings.getInt("offlineAfterMinutes");
        replySeconds = settings.getInt("commandReplySeconds");
        recentAlarmMinutes = settings.getInt("recentAlarmMinutes");
        minStopMinutes = settings.getInt("minStopMinutes");
        for (JSONObject o : list(data, "places")) {
            placeNames.add(o.getString("name"));
            places.add(new double[] {o.getDouble("lat"), o.getDouble("lng")});
        }
        for (JSONObject o : list(data, "models")) {
            models.put(o.getInt("model"), o);
        }
        for (JSONObject o : list(data, "users")) {
            User u = new User();
            u.id = o.getInt("userID");
            u.loginName = o.getString("loginName");
            u.password = o.getString("password");
            u.name = o.getString("name");
            u.contact = o.getString("contact");
            u.phone = o.getString("phone");
            u.email = o.getString("email");
            u.address = o.getString("address");
            u.timeZone = o.optString("timeZone");
            u.warnStr = o.optString("warnStr");
            users.put(u.id, u);
        }
        for (JSONObject o : list(data, "devices")) {
            Device d = new Device();
            d.id = o.getInt("id");
            d.userId = o.getInt("userID");
            d.sn = o.getString("sn");
            d.name = o.getString("name");
            d.carNum = o.getString("carNum");
            d.password = o.getString("password");
            d.model = o.getInt("model");
            d.phone = o.getString("phone");
            d.userName = o.getString("userName");
            d.cellPhone = o.getString("cellPhone");
            d.iccid = o.getString("iccid");
            d.expires = loaded.plus(Duration.ofDays(o.getInt("expiresInDays")));
            d.sendCommand = o.getString("sendCommand");
            d.speedLimit = o.getDouble("speedLimit");
            d.replySeconds = o.optInt("replySeconds", replySeconds);
            d.work = o.optString("work");
            d.timeZone = o.optString("timeZone");
            d.warnStr = o.optString("warnStr");
            JSONObject s = o.getJSONObject("settings");
            for (java.util.Iterator<String> keys = s.keys(); keys.hasNext(); ) {
                String key = keys.next();
                d.settings.put(key, s.getString(key));
            }
            for (JSONObject p : list(o, "positions")) {
                Point pt = new Point();
                pt.time = at(p);
                pt.lat = p.getDouble("lat");
                pt.lng = p.getDouble("lng");
                pt.g = p.getInt("g");
                d.track.add(pt);
            }
            derive(d);
            devices.put(d.id, d);
        }
        for (JSONObject o : list(data, "warnings")) {
            Warning w = new Warning();
            w.id = o.getInt("id");
            w.deviceId = o.getInt("deviceID");
            w.type = o.getString("type");
            w.time = at(o);
            warnings.add(w);
        }
        warnings.sort(Comparator.comparingInt(w -> w.id));
        for (JSONObject o : list(data, "geofences")) {
            Geofence f = new Geofence();
            f.id = o.getInt("geofenceID");
            f.deviceId = o.getInt("deviceID");
            f.userId = o.getInt("userID");
            f.name = o.getString("name");
            f.lat = o.getDouble("lat");
            f.lng = o.getDouble("lng");
            f.radius = o.getDouble("radius");
            f.created = at(o);
            geofences.put(f.id, f);
            nextGeofenceId = Math.max(nextGeofenceId, f.id + 1);
        }
        for (JSONObject o : list(data, "commands")) {
            Command c = new Command();
            c.id = o.getInt("commandID");
            c.deviceId = o.getInt("deviceID");
            c.type = o.getString("type");
            c.param = o.getString("param");
            c.sent = at(o);
            c.isSend = o.getBoolean("sent");
            if (o.getBoolean("answered")) {
                answer(c, false);
            }
            commands.add(c);
            nextCommandId = Math.max(nextCommandId, c.id + 1);
        }
        commands.sort(Comparator.comparingInt(c -> c.id));
    }

    private static List<JSONObject> list(JSONObject o, String key) throws Exception {
        JSONArray a = o.getJSONArray(key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /**
     * A data time: {"minutesAgo": m}, {"inSeconds": s} or {"daysAgo": d, "time": "HH:mm"} (server's zone),
     * from the load time.
     */
    private Instant at(JSONObject o) throws Exception {
        if (o.has("inSeconds")) {
            return loaded.plusSeconds(o.getLong("inSeconds"));
        }
        if (o.has("minutesAgo")) {
            return loaded.minus(Duration.ofMinutes(o.getLong("minutesAgo")));
        }
        return LocalDate.ofInstant(loaded, home).minusDays(o.getInt("daysAgo"))
                .atTime(LocalTime.parse(o.getString("time"))).atZone(home).toInstant();
    }

    /** Speed, heading and parking of each point from its predecessor; then the stop segments. */
    private void derive(Device d) {
        d.track.sort(Comparator.comparing(p -> p.time));
        Point prev = null;
        for (Point p : d.track) {
            if (prev == null) {
                p.stopped = true;
                p.stopStart = p.time;
            } else {
                double m = Geo.distance(prev.lat, prev.lng, p.lat, p.lng);
                long s = Duration.between(prev.time, p.time).getSeconds();
                double speed = s > 0 ? m / s * 3.6 : 0;
                // under 30 m, or under 1 km/h since the fix before, is a stop
                if (m < 30 || speed < 1) {
                    p.stopped = true;
                    p.stopStart = prev.stopped ? prev.stopStart : prev.time;
                    p.course = prev.course;
                } else {
                    p.speed = speed;
                    p.course = Geo.bearing(prev.lat, prev.lng, p.lat, p.lng);
                }
            }
            prev = p;
        }
        for (int i = 0; i < d.track.size(); i++) {
            Point p = d.track.get(i);
            boolean runEnds = i + 1 == d.track.size() || !d.track.get(i + 1).stopped;
            if (p.stopped && runEnds && minutes(p.stopStart, p.time) >= minStopMinutes) {
                Stop s = new Stop();
                s.start = p.stopStart;
                s.end = p.time;
                s.lat = p.lat;
                s.lng = p.lng;
                d.stops.add(s);
            }
        }
    }

    // ---- queries

    /** The warnings that have fallen due, by id; one whose time is still to come is seen by no web method. */
    List<Warning> released() {
        Instant now = Instant.now();
        List<Warning> out = new ArrayList<>();
        for (Warning w : warnings) {
            if (!w.time.isAfter(now)) {
                out.add(w);
            }
        }
        return out;
    }

    /** The devices an ID covers: a user's devices, or the one device (the id ranges are disjoint). */
    List<Device> scope(int id) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.userId == id || d.id == id) {
                out.add(d);
            }
        }
        return users.containsKey(id) || devices.containsKey(id) ? out : List.of();
    }

    /** 0 no data, 1 moving, 2 stationary, 3 offline (no report for offlineAfterMinutes), 4 expired. */
    int statusCode(Device d) {
        Instant now = Instant.now();
        if (d.track.isEmpty()) {
            return 0;
        }
        if (d.expires.isBefore(now)) {
            return 4;
        }
        Point last = last(d);
        if (minutes(last.time, now) > offlineAfterMinutes) {
            return 3;
        }
        return last.stopped ? 2 : 1;
    }

    boolean online(Device d) {
        int code = statusCode(d);
        return code == 1 || code == 2;
    }

    /** "code", or "code-alarm" when the device raised a warning within recentAlarmMinutes. */
    String status(Device d, boolean zh) {
        Instant since = Instant.now().minus(Duration.ofMinutes(recentAlarmMinutes));
        String alarm = null;
        for (Warning w : released()) {
            if (w.deviceId == d.id && w.time.isAfter(since)) {
                alarm = warnText(w.type, zh).replace('-', ' ');
            }
        }
        return statusCode(d) + (alarm == null ? "" : "-" + alarm);
    }

    static Point last(Device d) {
        return d.track.get(d.track.size() - 1);
    }

    static String warnText(String type, boolean zh) {
        String[] t = WARN_TYPES.get(type);
        return t == null ? type : t[zh ? 1 : 0];
    }

    static String warnSound(String type) {
        String[] t = WARN_TYPES.get(type);
        return t == null ? "" : t[2];
    }

    /** Whether a warnStr (11 fields 0|1; empty = the default) lets this warning type through. */
    static boolean warnEnabled(String warnStr, String type) {
        String[] t = WARN_TYPES.get(type);
        int index = t == null ? -1 : Integer.parseInt(t[3]);
        String[] flags = (warnStr == null || warnStr.isEmpty() ? DEFAULT_WARN_STR : warnStr).split("-");
        return index < 0 || index >= flags.length || flags[index].equals("1");
    }

    String modelName(int model) {
        JSONObject m = models.get(model);
        return m == null ? "Model " + model : m.optString("modelName");
    }

    String modelType(int model) {
        JSONObject m = models.get(model);
        return m == null ? "Model " + model : m.optString("type");
    }

    /** The nearest place of the data file, with its distance unless within 100 m, as plain text. */
    String placeText(double lat, double lng, boolean zh) {
        int best = -1;
        double bestM = Double.MAX_VALUE;
        for (int i = 0; i < places.size(); i++) {
            double m = Geo.distance(lat, lng, places.get(i)[0], places.get(i)[1]);
            if (m < bestM) {
                best = i;
                bestM = m;
            }
        }
        if (best < 0) {
            return String.format(Locale.ROOT, "%.6f, %.6f", lat, lng);
        }
        if (bestM < 100) {
            return placeNames.get(best);
        }
        return String.format(Locale.ROOT, zh ? "%2$s附近%1$.1f公里" : "%.1f km from %s", bestM / 1000, placeNames.get(best));
    }

    // ---- commands

    /** Commands to an online device are answered its replySeconds (default commandReplySeconds) after they were sent. */
    void settle() {
        Instant now = Instant.now();
        for (Command c : commands) {
            Device d = devices.get(c.deviceId);
            if (c.answered == null && c.isSend && d != null && online(d)
                    && !c.sent.plusSeconds(d.replySeconds).isAfter(now)) {
                answer(c, true);
            }
        }
    }

    private void answer(Command c, boolean apply) {
        Device d = devices.get(c.deviceId);
        c.answered = c.sent.plusSeconds(d == null ? replySeconds : d.replySeconds);
        c.responseText = c.type + (c.param.isEmpty() ? "" : "=" + c.param) + " OK";
        if (!apply || d == null) {
            return;
        }
        String[] p;
        switch (c.type) {
            case "SOS":
                p = c.param.split(",", -1);
                for (int i = 0; i < Math.min(3, p.length); i++) {
                    d.settings.put("sos" + (i + 1), p[i]);
                }
                break;
            case "S7102":
                p = c.param.split("-", -1);
                for (int i = 0; i < Math.min(2, p.length); i++) {
                    d.settings.put("sos" + (i + 1), p[i]);
                }
                break;
            case "CENTER":
            case "S7101":
                d.settings.put("centerPhone", c.param);
                break;
            case "D1":
            case "UPLOAD":
                d.settings.put("uploadTime", c.param);
                break;
            default:
                if (DIRECT_SETTINGS.contains(c.type)) {
                    d.settings.put(c.type, c.param);
                }
        }
    }

    // ---- time

    /** The zone of a TimeZones text: an hour offset such as "8", "-5" or "5.5"; else the server's zone. */
    ZoneId zone(String timeZones) {
        try {
            double hours = Double.parseDouble(timeZones.trim());
            if (Math.abs(hours) <= 18) {
                return ZoneOffset.ofTotalSeconds((int) Math.round(hours * 3600));
            }
        } catch (RuntimeException e) {
            // not a number: the server's zone
        }
        return home;
    }

    /** The server zone's current offset as hour text ("8", "-5", "5.5"): the timeZone sent by Login. */
    String homeTimeZoneText() {
        int seconds = home.getRules().getOffset(Instant.now()).getTotalSeconds();
        return seconds % 3600 == 0 ? String.valueOf(seconds / 3600) : String.valueOf(seconds / 3600.0);
    }

    static String format(Instant t, ZoneId zone) {
        return t == null ? "" : STAMP.format(t.atZone(zone));
    }

    /** A request time "yyyy/MM/dd HH:mm:ss" (or a day, or with '-') in the zone; null if unreadable. */
    static Instant parseTime(String text, ZoneId zone) {
        try {
            return LocalDateTime.parse(text.trim().replace('-', '/'), REQUEST_TIME).atZone(zone).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDate parseDay(String text) {
        try {
            return LocalDateTime.parse(text.trim().replace('-', '/'), REQUEST_TIME).toLocalDate();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static long minutes(Instant from, Instant to) {
        return Duration.between(from, to).toMinutes();
    }
}
