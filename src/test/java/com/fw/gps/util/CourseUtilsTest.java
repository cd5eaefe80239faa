/*
 * Pins the boundaries of CourseUtils: which direction label a heading in degrees maps to, and
 * which icon set each status selects.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;

import com.fw.whze.R;

import org.junit.Test;

public class CourseUtilsTest {
	@Test
	public void courseFallsInItsSector() {
		// 22 is still north and 23 is already north-east; 350 wraps back to north.
		assertEquals(R.string.course_N, CourseUtils.getCourseTextRes(22));
		assertEquals(R.string.course_EN, CourseUtils.getCourseTextRes(23));
		assertEquals(R.string.course_E, CourseUtils.getCourseTextRes(100));
		assertEquals(R.string.course_WN, CourseUtils.getCourseTextRes(300));
		assertEquals(R.string.course_N, CourseUtils.getCourseTextRes(350));
	}

	@Test
	public void statusChoosesTheIconSet() {
		// Statuses 0, 3 and 4 all give the offline icon, 1 the driving icon and 2 the online icon;
		// 300 rounds to the 315 icon and 340 to the 0 icon.
		assertEquals(R.drawable.offline_90, CourseUtils.getCourseIconRes(90, 0));
		assertEquals(R.drawable.offline_90, CourseUtils.getCourseIconRes(90, 3));
		assertEquals(R.drawable.offline_90, CourseUtils.getCourseIconRes(90, 4));
		assertEquals(R.drawable.driving_180, CourseUtils.getCourseIconRes(180, 1));
		assertEquals(R.drawable.online_315, CourseUtils.getCourseIconRes(300, 2));
		assertEquals(R.drawable.online_0, CourseUtils.getCourseIconRes(340, 2));
	}
}
