/*
 * Plain data holder for one reported position: coordinates, time, speed, course and status fields,
 * with no behaviour of its own.
 */
package com.fw.gps.model;

public class Position {
    public String name;
    public String stopMinutes;
    public double latitude;
    public double longitude;
    public String positionTime;
    public String alarmType;
    public String modelName;
    public boolean stopped;
    public int deviceStatus;
    public double speed;
    public int deviceId;
    public int positionType;

    public String course;
}
