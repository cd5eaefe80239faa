/*
 * Plain holder for one row of the send table, without _id.
 */
package com.fw.gps.model;

public class SendRecord {
	public String imei;
	public String time;
	public int sendType;
	public String command;
	public String description;
}
