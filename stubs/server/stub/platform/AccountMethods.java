// Part of the platform stand-in (a stand-in for the platform's SOAP web service, for runs and tests):
// the web methods of accounts and devices.
package stub.platform;

import static stub.platform.PlatformServer.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.platform.PlatformServer.Req;
import stub.platform.PlatformServer.WebMethod;
import stub.platform.Store.Device;
import stub.platform.Store.User;

/** Login, GetUserInfo, Update*Pass, SetWarn, GetDeviceSetFormat, GetDeviceList, GetDeviceDetail, UpdateDevice. */
final class AccountMethods {
    private final Store s;

    AccountMethods(Store store) {
        s = store;
    }

    void register(Map<String, WebMethod> m) {
        m.put("Login", this::login);
        m.put("GetUserInfo", this::getUserInfo);
        m.put("UpdateUserPass", this::updateUserPass);
        m.put("UpdateDevicePass", this::updateDevicePass);
        m.put("SetWarn", this::setWarn);
        m.put("GetDeviceSetFormat", this::getDeviceSetFormat);
        m.put("GetDeviceList", this::getDeviceList);
        m.put("GetDeviceDetail", this::getDeviceDetail);
        m.put("UpdateDevice", this::updateDevice);
    }

    private String timeZone(String own) {
        return own.isEmpty() ? s.homeTimeZoneText() : own;
    }

    private static String warnStr(String own) {
        return own.isEmpty() ? Store.DEFAULT_WARN_STR : own;
    }

    /** LoginType 0: loginName + user password; 1: plate (or sn, or name) + device password. */
    private String login(Req r) throws Exception {
        String name = r.str("Name"), pass = r.str("Pass");
        if (r.num("LoginType", -1) == 0) {
            for (User u : s.users.values()) {
                if (u.loginName.equalsIgnoreCase(name) && u.password.equals(pass)) {
                    return json("state", 0, "userInfo", json("userID", u.id, "loginName", u.loginName, "name", u.name,
                            "timeZone", timeZone(u.timeZone), "warnStr", warnStr(u.warnStr))).toString();
                }
            }
        } else if (r.num("LoginType", -1) == 1) {
            for (Device d : s.devices.values()) {
                boolean named = d.carNum.equalsIgnoreCase(name) || d.sn.equals(name) || d.name.equalsIgnoreCase(name);
                if (!name.isEmpty() && named && d.password.equals(pass)) {
                    User owner = s.users.get(d.userId);
                    String zone = !d.timeZone.isEmpty() || owner == null ? d.timeZone : owner.timeZone;
                    return json("state", 0, "deviceInfo", json("deviceID", d.id, "deviceName", d.name,
                            "sendCommand", d.sendCommand, "timeZone", timeZone(zone), "modelName", s.modelName(d.model),
                            "model", d.model, "warnStr", warnStr(d.warnStr))).toString();
                }
            }
        }
        return json("state", 1).toString();
    }

    private String getUserInfo(Req r) throws Exception {
        User u = s.users.get(r.num("UserID", 0));
        if (u == null) {
            return json("state", 2002).toString();
        }
        return json("state", 0, "name", u.name, "loginName", u.loginName, "contact", u.contact, "phone", u.phone,
                "email", u.email, "address", u.address).toString();
    }

    /** "1" changed; "-1" wrong old password; "0" unknown user or a new password under 6 characters. */
    private String updateUserPass(Req r) {
        User u = s.users.get(r.num("UserID", 0));
        if (u == null || r.str("NewPass").length() < 6) {
            return "0";
        }
        if (!u.password.equals(r.str("OldPass"))) {
            return "-1";
        }
        u.password = r.str("NewPass");
        return "1";
    }

    private String updateDevicePass(Req r) {
        Device d = s.devices.get(r.num("DeviceID", 0));
        if (d == null || r.str("NewPass").length() < 6) {
            return "0";
        }
        if (!d.password.equals(r.str("OldPass"))) {
            return "-1";
        }
        d.password = r.str("NewPass");
        return "1";
    }

    /** Stores WarnStr on the user ID names, or on the device ID names. */
    private String setWarn(Req r) throws Exception {
        int id = r.num("ID", 0);
        String warn = r.str("WarnStr");
        if (!warn.matches("[01](-[01]){10}")) {
            return json("state", 1).toString();
        }
        Device d = s.devices.get(id);
        User u = s.users.get(id);
        if (u != null) {
            u.warnStr = warn;
        } else if (d != null) {
            d.warnStr = warn;
        } else {
            return json("state", 2002).toString();
        }
        return json("state", 0).toString();
    }

    private String getDeviceSetFormat(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : s.models.values()) {
            list.put(json("model", String.valueOf(m.getInt("model")), "modelName", m.getString("modelName"),
                    "type", m.getString("type"), "commands", String.join("|", strings(m.getJSONArray("commands")))));
        }
        return json("Code", 1, "list", list).toString();
    }

    private static List<String> strings(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    /** The devices of ID (a user, or one device), paged; IsAll false keeps the online ones; 2002 when none. */
    private String getDeviceList(Req r) throws Exception {
        List<Device> all = new ArrayList<>();
        for (Device d : s.scope(r.num("ID", 0))) {
            if (!r.str("IsAll").equalsIgnoreCase("false") || s.online(d)) {
                all.add(d);
            }
        }
        if (all.isEmpty()) {
            return json("state", 2002, "arr", new JSONArray()).toString();
        }
        int size = Math.max(1, r.num("PageCount", 10000)), from = (Math.max(1, r.num("PageNo", 1)) - 1) * size;
        JSONArray arr = new JSONArray();
        for (Device d : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
            arr.put(json("id", d.id, "name", d.name, "sendCommand", d.sendCommand, "modelName", s.modelName(d.model),
                    "status", s.status(d, r.zh()), "model", d.model));
        }
        return json("state", 0, "resSize", all.size(), "arr", arr).toString();
    }

    private String getDeviceDetail(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        if (d == null) {
            return json("state", 2002).toString();
        }
        return json("state", 0, "id", String.valueOf(d.id), "name", d.name, "sn", d.sn, "model", String.valueOf(d.model),
                "modelName", s.modelName(d.model), "type", s.modelType(d.model), "phone", d.phone, "carNum", d.carNum,
                "userName", d.userName, "cellPhone", d.cellPhone, "hireExpireTime", Store.format(d.expires, r.zone()),
                "iccid", d.iccid).toString();
    }

    /** 2005 saved; 2003 the plate belongs to another device; 2002 unknown device; 1 no name given. */
    private String updateDevice(Req r) throws Exception {
        Device d = s.devices.get(r.num("DeviceID", 0));
        if (d == null) {
            return json("state", 2002).toString();
        }
        String carNum = r.str("CarNum");
        if (r.str("DeviceName").isEmpty()) {
            return json("state", 1).toString();
        }
        for (Device other : s.devices.values()) {
            if (other != d && !carNum.isEmpty() && other.carNum.equalsIgnoreCase(carNum)) {
                return json("state", 2003).toString();
            }
        }
        d.name = r.str("DeviceName");
        d.carNum = carNum;
        d.phone = r.str("PhoneNumbe");
        d.userName = r.str("CarUserName");
        d.cellPhone = r.str("CellPhone");
        return json("state", 2005).toString();
    }
}
