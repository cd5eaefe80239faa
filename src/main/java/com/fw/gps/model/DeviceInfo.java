/*
 * Serializable holder for one device; DeviceDao writes only name, imei, mobile and devicetype, and
 * reads those back along with _id.
 */
package com.fw.gps.model;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public int deviceId;
    public String name;
    public String imei;
    public String mobile;
    public int devicetype;
    public String model;
    public int sendtype;
    public int _id;

    /**
     * Kept fixed so the serialized form keeps the same class identity when the class is
     * recompiled.
     */
    private static final long serialVersionUID = 879791L;

    public DeviceInfo() {
    }

	public DeviceInfo(final String name, final String imei,
			final String mobile, final int devicetype) {
		this.name = name;
		this.imei = imei;
		this.mobile = mobile;
		this.devicetype = devicetype;
	}
}
