package com.fw.gps.model;

/**
 * One alarm of a device, as GetWarnList lists it.
 */
public class WarnMessage {
	public int id;
	public String createDate;
	public String deviceDate;
	public String name;
	public String warn;
	/**
	 * Defaults to false, so an alarm counts as unread until this is set.
	 */
	public boolean read;
}
