/*
 * Holds one position and gives it in WGS84, GCJ-02 and BD09 by converting through
 * CoordinateConverter. The constructor fills the given datum and, working backward, every datum
 * before it in the chain WGS84 → GCJ-02 → BD09. GCJ-02 and BD09 values it did not fill are
 * computed on first read. The source values stay exactly as given.
 */
package com.fw.map;

import com.fw.map.coord.CoordinateConverter;

public class MapPoint {

    private double sourceLat;
    private double sourceLng;
    private double wgs84Lat;
    private double wgs84Lng;
    private double gcj02Lat;
    private double gcj02Lng;
    private double bd09Lat;
    private double bd09Lng;

    /**
     * Not computed lazily: only the constructor sets it, so a point made with an unrecognized
     * datum reads 0 here.
     */
    public double getWgs84Lat() {
        return wgs84Lat;
    }

    public double getWgs84Lng() {
        return wgs84Lng;
    }

    public double getGcj02Lat() {

        calcGcj02();

        return gcj02Lat;
    }

    public double getGcj02Lng() {

        calcGcj02();

        return gcj02Lng;
    }

    /**
     * CoordinateConverter takes longitude first, and its result is read as [lng, lat].
     */
    private void calcGcj02() {
        if (gcj02Lat == 0 && gcj02Lng == 0) {
            double[] gcj02 = CoordinateConverter.wgs84ToGcj02(wgs84Lng, wgs84Lat);
            gcj02Lat = gcj02[1];
            gcj02Lng = gcj02[0];
        }
    }

    public double getBd09Lat() {

        calcBd09();

        return bd09Lat;
    }

    public double getBd09Lng() {
        calcBd09();

        return bd09Lng;
    }

    private void calcBd09() {
        // As for GCJ-02, a value of (0,0) means not yet computed.
        if (bd09Lat == 0 && bd09Lng == 0) {

            // BD09 is derived from GCJ-02, so that step is ensured first.
            if (gcj02Lat == 0 && gcj02Lng == 0)
                calcGcj02();

            double[] bd09 = CoordinateConverter.gcj02ToBd09(gcj02Lng, gcj02Lat);
            bd09Lat = bd09[1];
            bd09Lng = bd09[0];
        }
    }

    public static final int WGS84 = 1;
    public static final int GCJ02 = 2;
    public static final int BD09LL = 3;

    /**
     * An unrecognized datum leaves every derived value at 0 and sets only the source values. BD09
     * input is converted back twice, to GCJ-02 and then to WGS84.
     */
    public MapPoint(int datum, double lat, double lng) {

        sourceLat = lat;
        sourceLng = lng;

        switch (datum) {
            case WGS84:
                wgs84Lat = lat;
                wgs84Lng = lng;
                break;
            case GCJ02:
                gcj02Lat = lat;
                gcj02Lng = lng;

                double[] wgs84 = CoordinateConverter.gcj02ToWgs84(gcj02Lng, gcj02Lat);
                wgs84Lat = wgs84[1];
                wgs84Lng = wgs84[0];

                break;
            case BD09LL:
                bd09Lat = lat;
                bd09Lng = lng;

                double[] gcj02 = CoordinateConverter.bd09ToGcj02(bd09Lng, bd09Lat);
                gcj02Lat = gcj02[1];
                gcj02Lng = gcj02[0];

                wgs84 = CoordinateConverter.gcj02ToWgs84(gcj02Lng, gcj02Lat);
                wgs84Lat = wgs84[1];
                wgs84Lng = wgs84[0];
                break;
        }
    }

    public double getSourceLat() {
        return sourceLat;
    }

    public double getSourceLng() {
        return sourceLng;
    }

    @Override
    public String toString() {
        return "WGS84Lat=" + getWgs84Lat() + ",WGS84Lon=" + getWgs84Lng() + ",GCJ02Lat=" + getGcj02Lat() + ",GCJ02Lon=" + getGcj02Lng() + ",BD09Lat=" + getBd09Lat() + ",BD09Lon=" + getBd09Lng();
    }
}
