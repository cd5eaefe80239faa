/*
 * Round-trips a point in Beijing through all four conversions, and checks that a point in London
 * is left exactly as it was.
 */
package com.fw.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fw.map.coord.CoordinateConverter;

import org.junit.Test;

public class CoordinateConverterTest {
	/**
	 * 1e-5 degrees is about 1.1 m of latitude.
	 */
	private static final double METRE = 1e-5; // about a metre, in degrees

	@Test
	public void shiftsPointsInChinaAndBack() {
		// Beijing, Tiananmen (lng, lat)
		double[] gcj = CoordinateConverter.wgs84ToGcj02(116.3912, 39.9073);
		// At this point the GCJ-02 shift exceeds 0.004 in longitude and 0.0005 in latitude, so the
		// round trip below has a real offset to undo.
		assertTrue(Math.abs(gcj[0] - 116.3912) > 0.004 && Math.abs(gcj[1] - 39.9073) > 0.0005);
		double[] wgs = CoordinateConverter.gcj02ToWgs84(gcj[0], gcj[1]);
		assertEquals(116.3912, wgs[0], METRE);
		assertEquals(39.9073, wgs[1], METRE);

		double[] bd = CoordinateConverter.gcj02ToBd09(gcj[0], gcj[1]);
		// To within 0.001, BD-09 is GCJ-02 plus the constant shift, because the polar nudges are
		// far smaller.
		assertEquals(gcj[0] + 0.0065, bd[0], 0.001);
		assertEquals(gcj[1] + 0.006, bd[1], 0.001);
		double[] back = CoordinateConverter.bd09ToGcj02(bd[0], bd[1]);
		assertEquals(gcj[0], back[0], METRE);
		assertEquals(gcj[1], back[1], METRE);
	}

	@Test
	public void leavesPointsOutsideChinaAlone() {
		double[] gcj = CoordinateConverter.wgs84ToGcj02(-0.1276, 51.5072);
		// Delta 0: -0.1276 is below the 72.004 bound, so outOfChina holds and the input comes back
		// exactly.
		assertEquals(-0.1276, gcj[0], 0);
		assertEquals(51.5072, gcj[1], 0);
	}
}
