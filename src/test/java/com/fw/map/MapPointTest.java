/*
 * Checks that a MapPoint built from a point in any one of WGS84, GCJ02 or BD09LL fills in the
 * other two, matching CoordinateConverter's own conversions. The constructor takes latitude before
 * longitude, while the converter takes longitude first and returns [longitude, latitude], so
 * gcj[1] and bd[1] are latitudes.
 */
package com.fw.map;

import static org.junit.Assert.assertEquals;

import com.fw.map.coord.CoordinateConverter;

import org.junit.Test;

public class MapPointTest {
	@Test
	public void fillsTheOtherDatumsFromEachOne() {
		double[] gcj = CoordinateConverter.wgs84ToGcj02(121.4737, 31.2304);
		double[] bd = CoordinateConverter.gcj02ToBd09(gcj[0], gcj[1]);

		MapPoint fromWgs = new MapPoint(MapPoint.WGS84, 31.2304, 121.4737);
		assertEquals(gcj[1], fromWgs.getGcj02Lat(), 1e-9);
		assertEquals(bd[0], fromWgs.getBd09Lng(), 1e-9);

		MapPoint fromGcj = new MapPoint(MapPoint.GCJ02, gcj[1], gcj[0]);
		assertEquals(31.2304, fromGcj.getWgs84Lat(), 1e-7);
		assertEquals(bd[1], fromGcj.getBd09Lat(), 1e-9);

		MapPoint fromBd = new MapPoint(MapPoint.BD09LL, bd[1], bd[0]);
		assertEquals(gcj[0], fromBd.getGcj02Lng(), 1e-7);
		assertEquals(121.4737, fromBd.getWgs84Lng(), 1e-7);
		assertEquals(bd[1], fromBd.getSourceLat(), 0);
	}
}
