/*
 * Keeps the account, the chosen device, the map, alert and SMS settings in a private preferences
 * file named settings, through one instance tied to the application context. Each setter goes
 * through put, which writes and commits at once, so a read right after a set already sees the new
 * value. Getters fall back to fixed defaults for keys that were never written.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: one process-wide instance over SharedPreferences.
 */
public class AppSettings {
	/**
	 * Replaced rather than reused when getInstance sees a different application context; only the
	 * synchronized getInstance assigns it.
	 */
	private static AppSettings instance;

	private Context context;
	private SharedPreferences preferences;

	/**
	 * debuggable and historyResult are plain fields that are never written to the preferences, so
	 * they last only as long as this instance.
	 */
	public boolean debuggable;
	public String historyResult;

	private AppSettings(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static synchronized AppSettings getInstance(Context context) {
		// Falls back to the given context when getApplicationContext returns null. Keeping the
		// application context stops the singleton from holding on to an activity.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			instance = new AppSettings(appContext);
		}
		return instance;
	}

	/**
	 * Picks the typed putter by the runtime class of value. Integer and Boolean get their own
	 * calls, and anything else, null included, is cast to String, so passing a Long or Float
	 * throws ClassCastException. A null string removes the key, and the getter then returns its
	 * default.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
	}

	public void putString(String name, String key, String value) {
		// Writes to the preferences file called name rather than settings, opening it on every
		// call, so the value cannot be seen through this class's getters.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public String getServiceUrl() {
		return preferences.getString("ServiceUrl", "http://service.example:9911/openapiv3.asmx");
	}

	public void setServiceUrl(String url) {
		put("ServiceUrl", url);
	}

	public String getArrayJson() {
		return preferences.getString("ArrayJson", "");
	}

	public void setArrayJson(String json) {
		put("ArrayJson", json);
	}

	public int getUserId() {
		// Returns 0 both when nothing was stored and when 0 was stored; the two cases cannot be
		// told apart.
		return preferences.getInt("UserId", 0);
	}

	public void setUserId(int userId) {
		put("UserId", userId);
	}

	public String getUsername() {
		return preferences.getString("Username", "");
	}

	public void setUsername(String username) {
		put("Username", username);
	}

	public String getPassword() {
		return preferences.getString("Password", "");
	}

	public void setPassword(String password) {
		put("Password", password);
	}

	public boolean isRemembered() {
		return preferences.getBoolean("Remembered", false);
	}

	public void setRemembered(boolean remembered) {
		put("Remembered", remembered);
	}

	/** 0 = user-name login, 1 = plate login */
	public int getLoginType() {
		return preferences.getInt("LoginType", 0);
	}

	public void setLoginType(int loginType) {
		put("LoginType", loginType);
	}

	/** 1 Google, 2 Baidu, 3 AMap; 0 unset */
	public int getMapType() {
		return preferences.getInt("MapType", 0);
	}

	public void setMapType(int mapType) {
		put("MapType", mapType);
	}

	public int getDeviceId() {
		return preferences.getInt("DeviceId", 0);
	}

	public void setDeviceId(int deviceId) {
		put("DeviceId", deviceId);
	}

	public String getDeviceName() {
		// DeviceName, TimeZone, PhoneNumber, MonitorNumber and SmsPassword default to null,
		// whereas Username, Password, ArrayJson and SendCommand default to the empty string, so
		// callers of these five may receive null.
		return preferences.getString("DeviceName", null);
	}

	public void setDeviceName(String deviceName) {
		put("DeviceName", deviceName);
	}

	public int getModel() {
		return preferences.getInt("Model", 0);
	}

	public void setModel(int model) {
		put("Model", model);
	}

	public void setModelName(String modelName) {
		put("ModelName", modelName);
	}

	public String getSendCommand() {
		return preferences.getString("SendCommand", "");
	}

	public void setSendCommand(String sendCommand) {
		put("SendCommand", sendCommand);
	}

	public String getTimeZone() {
		return preferences.getString("TimeZone", null);
	}

	public void setTimeZone(String timeZone) {
		put("TimeZone", timeZone);
	}

	public String getWarnStr() {
		return preferences.getString("WarnStr", "0-0-0-1-1-1-1-1-1-1-1");
	}

	public void setWarnStr(String warnStr) {
		put("WarnStr", warnStr);
	}

	public boolean isAlertEnabled() {
		return preferences.getBoolean("AlertEnabled", false);
	}

	public void setAlertEnabled(boolean enabled) {
		put("AlertEnabled", enabled);
	}

	public boolean isAlertSoundEnabled() {
		return preferences.getBoolean("AlertSoundEnabled", false);
	}

	public void setAlertSoundEnabled(boolean enabled) {
		put("AlertSoundEnabled", enabled);
	}

	public boolean isAlertVibrationEnabled() {
		return preferences.getBoolean("AlertVibrationEnabled", false);
	}

	public void setAlertVibrationEnabled(boolean enabled) {
		put("AlertVibrationEnabled", enabled);
	}

	public void setMenuFlags(String menuFlags) {
		put("MenuFlags", menuFlags);
	}

	public String getPhoneNumber() {
		return preferences.getString("PhoneNumber", null);
	}

	public void setPhoneNumber(String phoneNumber) {
		put("PhoneNumber", phoneNumber);
	}

	public String getMonitorNumber() {
		return preferences.getString("MonitorNumber", null);
	}

	public void setMonitorNumber(String monitorNumber) {
		put("MonitorNumber", monitorNumber);
	}

	public String getSmsPassword() {
		return preferences.getString("SmsPassword", null);
	}

	public void setSmsPassword(String smsPassword) {
		put("SmsPassword", smsPassword);
	}
}
