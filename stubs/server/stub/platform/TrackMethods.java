// Part of the platform stand-in (a stand-in for the platform's SOAP web service, for runs and tests):
// the web methods of positions, reports, addresses and geofences.
package stub.platform;

import static stub.platform.PlatformServer.json;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.platform.PlatformServer.Req;
import stub.platform.PlatformServer.WebMethod;
import stub.platform.Store.Device;
import stub.platform.Store.Geofence;
import stub.platform.Store.Point;
import stub.platform.Store.Stop;
import stub.platform.Store.Warning;

/** GetMonitorByUserID, GetTracking, GetAddressByLatlng, GetDevicesHistory, GetReport, GetStopReport, *Geofence. */
final class TrackMethods {
    private static final int MAX_REPORT_DAYS = 366;
    private final Store s;

    TrackMethods(Store store) {
        s = store;
    }

    void register(Map<String, WebMethod> m) {
        m.put("GetMonitorByUserID", this::getMonitorByUserID);
        m.put("GetTracking", this::getTracking);
        m.put("GetAddressByLatlng", this::getAddressByLatlng);
        m.put("GetDevicesHistory", this::getDevicesHistory);
        m.put("GetReport", this::getReport);
        m.put("GetStopReport", this::getStopReport);
        m.put("GetGeofence", this::getGeofence);
        m.put("SaveGeofence", this::saveGeofence);
        m.put("DelGeofence", this::delGeofence);
    }

    private static String coord(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    private static String speed(double kmh) {
        return String.format(Locale.ROOT, "%.1f", kmh);
    }

    /** The latest position of a device in the request's MapType datum and zone. */
    private JSONObject current(Device d, Req r) throws Exception {
        Point p = Store.last(d);
        double[] ll = Geo.toMap(p.lat, p.lng, r.str("MapType"));
        long stm = p.stopped ? Store.minutes(p.stopStart, Instant.now()) : 0;
        return json("positionTime", Store.format(p.time, r.zone()), "lat", coord(ll[0]), "lng", coord(ll[1]),
                "course", String.valueOf(p.course), "speed", speed(p.speed), "isGPS", p.g, "isStop", p.stopped ? 1 : 0,
                "stm", String.valueOf(stm), "status", s.status(d, r.zh()));
    }

    /** Every device of UserID (or the one device) that has a position. */
    private String getMonitorByUserID(Req r) throws Exception {
        JSONArray devices = new JSONArray();
        for (Device d : s.scope(r.num("UserID", 0))) {
            if (!d.track.isEmpty()) {
                devices.put(current(d, r).put("id", d.id).put("name", d.name).put("modelName", s.modelName(d.model)));
            }
        }
        return json("state", 0, "devices", devices).toString();
    }

    private String getTracking(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        if (d == null || d.track.isEmpty()) {
            return json("state", 2002).toString();
        }
        return current(d, r).put("state", 0).put("work", d.work).toString();
    }

    /** The nearest place of the data file, its distance and the coordinates asked for. */
    private String getAddressByLatlng(Req r) {
        try {
            double lat = Double.parseDouble(r.str("Lat")), lng = Double.parseDouble(r.str("Lng"));
            double[] wgs = Geo.fromMap(lat, lng, r.str("MapType"));
            return s.placeText(wgs[0], wgs[1], r.zh()) + " (" + r.str("Lat") + ", " + r.str("Lng") + ")";
        } catch (NumberFormatException e) {
            return "(" + r.str("Lat") + ", " + r.str("Lng") + ")";
        }
    }

    /** The points in [StartTime, EndTime], oldest first; a parking stretch becomes its last point with stop 1. */
    private String getDevicesHistory(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        ZoneId zone = r.zone();
        Instant from = Store.parseTime(r.str("StartTime"), zone), to = Store.parseTime(r.str("EndTime"), zone);
        if (d == null || from == null || to == null) {
            return json("state", d == null ? 2002 : 1, "devices", new JSONArray()).toString();
        }
        List<Point> kept = new ArrayList<>();
        for (Point p : d.track) {
            if (!p.time.isBefore(from) && !p.time.isAfter(to) && (p.g != 0 || !r.str("ShowLBS").equals("0"))) {
                kept.add(p);
            }
        }
        int max = r.num("SelectCount", 10000);
        JSONArray points = new JSONArray();
        for (int i = 0; i < kept.size() && points.length() < max; i++) {
            Point p = kept.get(i);
            Point next = i + 1 < kept.size() ? kept.get(i + 1) : null;
            if (p.stopped && next != null && next.stopped && next.stopStart.equals(p.stopStart)) {
                continue;
            }
            double[] ll = Geo.toMap(p.lat, p.lng, r.str("MapType"));
            points.put(json("pt", Store.format(p.time, zone), "lat", coord(ll[0]), "lng", coord(ll[1]),
                    "c", String.valueOf(p.course), "s", speed(p.speed), "stop", p.stopped ? 1 : 0, "g", p.g,
                    "stm", String.valueOf(p.stopped ? Store.minutes(p.stopStart, p.time) : 0)));
        }
        return json("state", points.length() == 0 ? 2002 : 0, "devices", points).toString();
    }

    /** The days of [StartDates, EndDates] (at most a year), or null if they are unreadable. */
    private static List<LocalDate> days(Req r) {
        LocalDate from = Store.parseDay(r.str("StartDates")), to = Store.parseDay(r.str("EndDates"));
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate day = from; day != null && to != null && !day.isAfter(to) && days.size() < MAX_REPORT_DAYS;
                day = day.plusDays(1)) {
            days.add(day);
        }
        return from == null || to == null ? null : days;
    }

    private static boolean within(Instant t, LocalDate day, ZoneId zone) {
        return !t.isBefore(day.atStartOfDay(zone).toInstant()) && t.isBefore(day.plusDays(1).atStartOfDay(zone).toInstant());
    }

    /** One row per day: distance along the track, warnings, stops and overspeed episodes of that day. */
    private String getReport(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        List<LocalDate> days = days(r);
        JSONArray reports = new JSONArray();
        if (d == null || days == null) {
            return json("state", d == null ? 2002 : 1, "reports", reports).toString();
        }
        ZoneId zone = r.zone();
        for (LocalDate day : days) {
            double metres = 0;
            int warnCount = 0, stopCount = 0, speedLimitCount = 0;
            for (int i = 1; i < d.track.size(); i++) {
                Point prev = d.track.get(i - 1), p = d.track.get(i);
                if (within(p.time, day, zone)) {
                    metres += p.stopped ? 0 : Geo.distance(prev.lat, prev.lng, p.lat, p.lng);
                    speedLimitCount += p.speed > d.speedLimit && prev.speed <= d.speedLimit ? 1 : 0;
                }
            }
            for (Warning w : s.released()) {
                warnCount += w.deviceId == d.id && within(w.time, day, zone) ? 1 : 0;
            }
            for (Stop stop : d.stops) {
                stopCount += within(stop.start, day, zone) ? 1 : 0;
            }
            reports.put(json("name", d.name, "distance", String.format(Locale.ROOT, "%.1f", metres / 1000),
                    "warnCount", warnCount, "stopCount", stopCount, "speedLimitCount", speedLimitCount,
                    "createDate", day.toString()));
        }
        return json("state", 0, "reports", reports).toString();
    }

    /** The parking stretches (at least minStopMinutes) that began in the days asked for. */
    private String getStopReport(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        List<LocalDate> days = days(r);
        JSONArray reports = new JSONArray();
        if (d == null || days == null) {
            return json("state", d == null ? 2002 : 1, "reports", reports).toString();
        }
        ZoneId zone = r.zone();
        for (Stop stop : d.stops) {
            if (days.stream().anyMatch(day -> within(stop.start, day, zone))) {
                reports.put(json("startTime", Store.format(stop.start, zone), "endTime", Store.format(stop.end, zone),
                        "timediffMinute", String.valueOf(Store.minutes(stop.start, stop.end)),
                        "address", s.placeText(stop.lat, stop.lng, r.zh()), "latitude", coord(stop.lat),
                        "longitude", coord(stop.lng)));
            }
        }
        return json("state", 0, "reports", reports).toString();
    }

    private String getGeofence(Req r) throws Exception {
        int deviceId = r.num("DeviceID", 0);
        JSONArray list = new JSONArray();
        for (Geofence f : s.geofences.values()) {
            if (f.deviceId == deviceId) {
                double[] ll = Geo.toMap(f.lat, f.lng, r.str("MapType"));
                list.put(json("geofenceID", f.id, "fenceName", f.name, "lat", coord(ll[0]), "lng", coord(ll[1]),
                        "radius", String.format(Locale.ROOT, f.radius % 1 == 0 ? "%.0f" : "%.1f", f.radius),
                        "createTime", Store.format(f.created, r.zone())));
            }
        }
        return json("state", list.length() == 0 ? 2002 : 0, "geofences", list).toString();
    }

    /**
     * GeofenceID 0 creates, another id updates. The device is DeviceID, else the first device of UserID.
     * Returns the geofence id; "0" for no such device or geofence, "-1" for a bad name, point or radius.
     */
    private String saveGeofence(Req r) {
        Device d = s.devices.get(r.num("DeviceID", 0));
        if (d == null && !s.scope(r.num("UserID", 0)).isEmpty()) {
            d = s.scope(r.num("UserID", 0)).get(0);
        }
        int id = r.num("GeofenceID", 0);
        Geofence f = id == 0 ? new Geofence() : s.geofences.get(id);
        if (d == null || f == null) {
            return "0";
        }
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(r.str("Lat"));
            lng = Double.parseDouble(r.str("Lng"));
            radius = Double.parseDouble(r.str("Radius"));
        } catch (NumberFormatException e) {
            return "-1";
        }
        if (r.str("GeofenceName").isEmpty() || radius <= 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return "-1";
        }
        double[] wgs = Geo.fromMap(lat, lng, r.str("MapType"));
        if (id == 0) {
            f.id = s.nextGeofenceId++;
            f.created = Instant.now();
            s.geofences.put(f.id, f);
        }
        f.deviceId = d.id;
        f.userId = d.userId;
        f.name = r.str("GeofenceName");
        f.lat = wgs[0];
        f.lng = wgs[1];
        f.radius = radius;
        return String.valueOf(f.id);
    }

    /** "1" deleted; "0" no such geofence (or it belongs to another device than a non-zero DeviceID). */
    private String delGeofence(Req r) {
        Geofence f = s.geofences.get(r.num("GeofenceID", 0));
        int deviceId = r.num("DeviceID", 0);
        if (f == null || (deviceId != 0 && f.deviceId != deviceId)) {
            return "0";
        }
        s.geofences.remove(f.id);
        return "1";
    }
}
