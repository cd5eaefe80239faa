package com.fw.gps.model;

/**
 * Plain holder for one reported location of a device.
 */
public class Position {
    public String name;
    public String updateTime;
    public double latitude;
    public double longitude;
    public String mobile;
    public String alarmType;
    public String remark;
    public boolean online;
    public int course;
    public double speed;
    public int status;
    public int satelliteCount;

    public String address;
}
