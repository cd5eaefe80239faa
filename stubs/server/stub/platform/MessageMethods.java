// Part of the platform stand-in (a stand-in for the platform's SOAP web service, for runs and tests):
// the web methods of warnings, device commands and device settings.
package stub.platform;

import static java.util.Map.entry;
import static stub.platform.PlatformServer.json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.platform.PlatformServer.Req;
import stub.platform.PlatformServer.WebMethod;
import stub.platform.Store.Command;
import stub.platform.Store.Device;
import stub.platform.Store.Warning;

/** GetWarnList, ClearExceptionMessageByID, GetNewWarn, SendCommandByAPP, GetResponse, GetCommandList, GetDeviceSetInfo. */
final class MessageMethods {
    private static final String PHONE = "\\+?\\d{3,20}";
    /** What Paramter must look like for the command types that take a value; other types take anything. */
    private static final Map<String, String> PARAM_RULES = Map.ofEntries(entry("WKMD", "[012]"), entry("MC", "[0-3]"),
            entry("ZD", "[01]"), entry("LA", "[01]"), entry("SHAVE", "[01]"), entry("SOSSMS", "[01]"),
            entry("KSPK", "[01]"), entry("LOWBAT", "[01]"), entry("KLED", "[01]"), entry("S71LED", "[01]"),
            entry("POW", "[01]"), entry("VOX", "0|1|60"), entry("TIM", "[3-9]|[1-9]\\d|[1-6]\\d\\d|7[01]\\d|720"),
            entry("SPOF", "\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}"), entry("UR", PHONE), entry("S7101", PHONE),
            entry("CENTER", PHONE), entry("SOS", "(" + PHONE + ")?(,(" + PHONE + ")?){0,2}"),
            entry("S7102", "(" + PHONE + ")?-(" + PHONE + ")?"), entry("D1", "\\d{1,5}"), entry("UPLOAD", "\\d{1,5}"));
    /** Commands that need a sendCommand flag of the device: oil cut, oil restore, arm and disarm fence. */
    private static final List<String> FLAGGED = List.of("DY", "HFY", "SF", "CF");
    private static final Map<String, String> COMMAND_NAMES = Map.ofEntries(entry("CR", "Locate now|立即定位"),
            entry("DY", "Cut oil|断油电"), entry("HFY", "Restore oil|恢复油电"), entry("SF", "Arm fence|设防"),
            entry("CF", "Disarm fence|撤防"), entry("WKMD", "Work mode|工作模式"), entry("ZD", "Vibration alarm|震动报警"),
            entry("LA", "Fall-off alarm|脱落报警"), entry("MC", "Alarm mode|报警方式"), entry("SOS", "SOS numbers|SOS号码"),
            entry("CENTER", "Center number|中心号码"), entry("UR", "Master number|主号码"),
            entry("UPLOAD", "Upload interval|上传间隔"), entry("D1", "Upload interval|上传间隔"),
            entry("TIM", "Smart interval|智能间隔"), entry("RESET", "Restart|重启"), entry("POWEROFF", "Power off|关机"),
            entry("FACTORY", "Factory reset|恢复出厂设置"), entry("MONITOR", "Listen in|监听"),
            entry("VOX", "Voice control|声控"), entry("POW", "Boot|开机"), entry("SPOF", "Timed on/off|定时开关机"),
            entry("TOUCHUAN", "Pass-through|透传"));

    private final Store s;

    MessageMethods(Store store) {
        s = store;
    }

    void register(Map<String, WebMethod> m) {
        m.put("GetWarnList", this::getWarnList);
        m.put("ClearExceptionMessageByID", this::clearExceptionMessageByID);
        m.put("GetNewWarn", this::getNewWarn);
        m.put("SendCommandByAPP", this::sendCommandByAPP);
        m.put("GetResponse", this::getResponse);
        m.put("GetCommandList", this::getCommandList);
        m.put("GetDeviceSetInfo", this::getDeviceSetInfo);
    }

    /** The warnings due of the devices that ID covers (a user's, or one device's), by id. */
    private List<Warning> warningsOf(int id) {
        List<Device> scope = s.scope(id);
        List<Warning> out = new ArrayList<>();
        for (Warning w : s.released()) {
            if (scope.stream().anyMatch(d -> d.id == w.deviceId)) {
                out.add(w);
            }
        }
        return out;
    }

    private String deviceName(int id) {
        Device d = s.devices.get(id);
        return d == null ? String.valueOf(id) : d.name;
    }

    /** Newest first (by time, then id), paged by PageNo/PageCount; resSize is the total; 2002 when there is none. */
    private String getWarnList(Req r) throws Exception {
        List<Warning> all = warningsOf(r.num("ID", 0));
        all.sort(Comparator.comparing((Warning w) -> w.time).thenComparingInt(w -> w.id));
        int size = Math.max(1, r.num("PageCount", 30)), from = (Math.max(1, r.num("PageNo", 1)) - 1) * size;
        JSONArray arr = new JSONArray();
        for (int i = all.size() - 1 - from; i >= 0 && i >= all.size() - from - size; i--) {
            Warning w = all.get(i);
            arr.put(json("id", w.id, "deviceID", w.deviceId, "createDate", Store.format(w.time.plusSeconds(2), r.zone()),
                    "deviceDate", Store.format(w.time, r.zone()), "name", deviceName(w.deviceId),
                    "warn", Store.warnText(w.type, r.zh())));
        }
        return json("state", all.isEmpty() ? 2002 : 0, "resSize", all.size(), "arr", arr).toString();
    }

    /** Deletes warning ExceptionID if it belongs to ID's devices: "1"; else "0". */
    private String clearExceptionMessageByID(Req r) {
        int exceptionId = r.num("ExceptionID", 0);
        return warningsOf(r.num("ID", 0)).stream().anyMatch(w -> w.id == exceptionId)
                && s.warnings.removeIf(w -> w.id == exceptionId) ? "1" : "0";
    }

    /**
     * The oldest warning after LastID of ID's devices whose type is switched on in the owner's warnStr.
     * LastID 0 gives {"state":2002,"id":<highest warning id due so far>}; nothing new gives {"state":2002,"id":LastID}.
     */
    private String getNewWarn(Req r) throws Exception {
        int id = r.num("ID", 0), lastId = r.num("LastID", 0);
        if (lastId == 0) {
            return json("state", 2002, "id", s.released().stream().mapToInt(w -> w.id).max().orElse(0)).toString();
        }
        String warnStr = s.users.containsKey(id) ? s.users.get(id).warnStr
                : s.devices.containsKey(id) ? s.devices.get(id).warnStr : "";
        for (Warning w : warningsOf(id)) {
            if (w.id > lastId && Store.warnEnabled(warnStr, w.type)) {
                return json("state", 0, "id", w.id, "deviceID", w.deviceId, "warnTxt", Store.warnText(w.type, r.zh()),
                        "warnTime", Store.format(w.time, r.zone()), "warnSound", Store.warnSound(w.type)).toString();
            }
        }
        return json("state", 2002, "id", lastId).toString();
    }

    private Device device(Req r) {
        Device d = s.devices.get(r.num("DeviceID", 0));
        for (Device other : s.devices.values()) {
            if (d == null && !r.str("SN").isEmpty() && other.sn.equals(r.str("SN"))) {
                d = other;
            }
        }
        return d;
    }

    /**
     * Records the command and returns its new id. -1 unknown device; -4 no type, a bad Paramter or a
     * command the device's sendCommand flags forbid; -3 device not enabled or expired; -2 device offline
     * (the command is kept unsent and is never answered).
     */
    private String sendCommandByAPP(Req r) {
        Device d = device(r);
        if (d == null) {
            return "-1";
        }
        String type = r.str("CommandType"), param = r.str("Paramter");
        String rule = PARAM_RULES.get(type);
        String[] flags = d.sendCommand.split("-");
        int flag = FLAGGED.indexOf(type);
        if (type.isEmpty() || (rule != null && !param.matches(rule))
                || (flag >= 0 && (flag >= flags.length || !flags[flag].equals("1")))) {
            return "-4";
        }
        int code = s.statusCode(d);
        if (code == 0 || code == 4) {
            return "-3";
        }
        Command c = new Command();
        c.id = s.nextCommandId++;
        c.deviceId = d.id;
        c.type = type;
        c.param = param;
        c.sent = Instant.now();
        c.isSend = s.online(d);
        s.commands.add(c);
        return c.isSend ? String.valueOf(c.id) : "-2";
    }

    /** isResponse 1 once the device answered (commandReplySeconds after sending, online devices only). */
    private String getResponse(Req r) throws Exception {
        int id = r.num("CommandID", 0);
        for (Command c : s.commands) {
            if (c.id == id) {
                return json("state", 0, "isResponse", c.answered == null ? 0 : 1, "responseText", c.responseText,
                        "responseDate", Store.format(c.answered, r.zone())).toString();
            }
        }
        return json("state", 2002).toString();
    }

    /** The device's command records, newest first, paged; 2002 when there is none. */
    private String getCommandList(Req r) throws Exception {
        Device d = device(r);
        List<Command> all = new ArrayList<>();
        for (Command c : s.commands) {
            if (d != null && c.deviceId == d.id) {
                all.add(c);
            }
        }
        int size = Math.max(1, r.num("PageCount", 30)), from = (Math.max(1, r.num("PageNo", 1)) - 1) * size;
        JSONArray arr = new JSONArray();
        for (int i = all.size() - 1 - from; i >= 0 && i >= all.size() - from - size; i--) {
            Command c = all.get(i);
            String name = COMMAND_NAMES.getOrDefault(c.type, c.type + "|" + c.type).split("\\|")[r.zh() ? 1 : 0];
            arr.put(json("commandID", c.id, "commandName", name + (c.param.isEmpty() ? "" : ": " + c.param),
                    "sendDate", Store.format(c.sent, r.zone()), "responseDate", Store.format(c.answered, r.zone()),
                    "isResponse", c.answered == null ? 0 : 1, "isSend", c.isSend ? 1 : 0, "responseText", c.responseText));
        }
        return json("state", all.isEmpty() ? 2002 : 0, "resSize", all.size(), "commandArr", arr).toString();
    }

    /** sos1, sos2 and centerPhone always, then the other settings the device has (changed by answered commands). */
    private String getDeviceSetInfo(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        if (d == null) {
            return json("state", 2002).toString();
        }
        JSONObject o = json("state", 0, "sos1", d.settings.getOrDefault("sos1", ""),
                "sos2", d.settings.getOrDefault("sos2", ""), "centerPhone", d.settings.getOrDefault("centerPhone", ""));
        for (Map.Entry<String, String> e : d.settings.entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        return o.toString();
    }
}
