/*
 * Logs sent commands in the send table and lists them back per imei, through a writable handle
 * opened by its own DatabaseHelper in the constructor.
 */
package com.fw.gps.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fw.gps.model.SendRecord;

import java.util.ArrayList;
import java.util.List;

public class SendDao {
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	public SendDao(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	public void insertSend(SendRecord info) {
		database.beginTransaction();
		try {
			// The null lets AUTOINCREMENT assign _id; the values follow the column order imei,
			// time, sendtype, command, description.
			database.execSQL(
					"INSERT INTO send VALUES(null, ?, ?, ?, ? ,?)",
					new Object[] { info.imei, info.time, info.sendType, info.command, info.description});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public List<SendRecord> getSendsByImei(String imei) {
		ArrayList<SendRecord> sends = new ArrayList<SendRecord>();
		// Newest first, since _id only grows; _id itself is not copied into the SendRecord. No
		// match yields an empty list.
		Cursor cursor = database.rawQuery("SELECT * FROM send where imei= ? order by _id desc", new String[]{ imei });
		while (cursor.moveToNext()) {
			SendRecord info = new SendRecord();
			info.imei = cursor.getString(cursor.getColumnIndex("imei"));
			info.time = cursor.getString(cursor.getColumnIndex("time"));
			info.sendType = cursor.getInt(cursor.getColumnIndex("sendtype"));
			info.command = cursor.getString(cursor.getColumnIndex("command"));
			info.description = cursor.getString(cursor.getColumnIndex("description"));
			sends.add(info);
		}
		cursor.close();
		return sends;
	}
}
