/*
 * Opens the sms.db SQLite file at schema version 1 and, when the file is first created, builds the
 * device and send tables that DeviceDao and SendDao read and write.
 */
package com.fw.gps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		super(context, "sms.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here is what the positional INSERTs in both DAOs rely on.
		db.execSQL("CREATE TABLE IF NOT EXISTS device(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, imei VARCHAR, mobile VARCHAR, devicetype int);");
		db.execSQL("CREATE TABLE IF NOT EXISTS send(_id INTEGER PRIMARY KEY AUTOINCREMENT, imei VARCHAR, time VARCHAR, sendtype INTEGER, command VARCHAR, description VARCHAR);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
