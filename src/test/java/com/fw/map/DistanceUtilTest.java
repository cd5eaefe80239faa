package com.fw.map;

import static org.junit.Assert.assertEquals;

import com.fw.map.util.DistanceUtil;

import org.junit.Test;

public class DistanceUtilTest {
	/**
	 * Tolerances are 1 m for the meridian case and 5 km for the city pair.
	 */
	@Test
	public void measuresMetresBetweenTwoPoints() {
		// one degree of a meridian is 111.195 km on the mean sphere
		assertEquals(111195, DistanceUtil.getDistance(30, 120, 31, 120), 1);
		// Beijing to Shanghai, about 1067 km
		assertEquals(1067000, DistanceUtil.getDistance(39.9042, 116.4074, 31.2304, 121.4737), 5000);
	}
}
