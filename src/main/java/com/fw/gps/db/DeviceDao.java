/*
 * Stores and reads rows of the device table, matched by imei. The constructor opens a writable
 * database through its own DatabaseHelper, and each method then works on that one handle: inserts
 * run in a transaction, updates and deletes match by imei, and reads map cursor columns by name
 * onto DeviceInfo.
 */
package com.fw.gps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fw.gps.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao {
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	public DeviceDao(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Either every device is inserted or none is: if any insert throws, endTransaction runs
	 * without setTransactionSuccessful and rolls the batch back. An empty list commits nothing.
	 */
	public void insertDevices(List<DeviceInfo> devices) {
		database.beginTransaction();
		try {
			for (DeviceInfo device : devices) {
				// The null lets AUTOINCREMENT assign _id; the four values follow the table's
				// column order name, imei, mobile, devicetype.
				database.execSQL(
						"INSERT INTO device VALUES(null, ?, ?, ?, ?)",
						new Object[] { device.name, device.imei, device.mobile,
								device.devicetype});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	//更新设备名称电话和设备类型
	public void updateDevice(DeviceInfo device) {
		ContentValues values = new ContentValues();
		values.put("name", device.name);
		values.put("mobile", device.mobile);
		values.put("devicetype", device.devicetype);
		// Every row with this imei is changed, since the schema puts no unique constraint on imei;
		// no match changes nothing.
		database.update("device", values, "imei = ?", new String[] { device.imei });
	}
	
	public void deleteDevice(DeviceInfo device) {
		Log.i("DBDel", device.imei);
		database.delete("device", "imei = ?", new String[] { device.imei });
	}
	
	public boolean hasDevice(String imei) {
		Cursor cursor = database.rawQuery("SELECT * FROM device where imei= ?", new String[]{imei});
		// True when at least one row matches.
		boolean found = cursor.moveToNext();
		cursor.close();
		return found;
	}

	public List<DeviceInfo> getDevices() {
		ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		Cursor cursor = queryDevicesCursor();
		while (cursor.moveToNext()) {
			DeviceInfo device = new DeviceInfo();
			device._id = cursor.getInt(cursor.getColumnIndex("_id"));
			device.name = cursor.getString(cursor.getColumnIndex("name"));
			device.devicetype = cursor.getInt(cursor.getColumnIndex("devicetype"));
			device.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			device.imei = cursor.getString(cursor.getColumnIndex("imei"));
			devices.add(device);
		}
		cursor.close();
		return devices;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryDevicesCursor() {
		return database.rawQuery("SELECT * FROM device", null);
	}
}
