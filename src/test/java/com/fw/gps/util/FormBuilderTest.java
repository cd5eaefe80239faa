/*
 * Builds FormBuilder over one or two dash-separated field configs joined by |. The tests check
 * validation, password masking and the empty-value rule against the settings in each config.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.fw.gps.model.CommandItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormBuilderTest {
	// type-widget-hint-width-emptyAllowed-inputType-min-max
	private static final String NUMBER = "0-0-Seconds-50-0-2-10-3600";
	/**
	 * Here emptyAllowed is 1 and min is 2; the test expects a max of ! to leave the length
	 * unbounded.
	 */
	private static final String TEXT = "0-0-Name-50-1-0-2-!";

	@Test
	public void validatesNumbersByValueAndTextByLength() {
		FormBuilder form = new FormBuilder(Robolectric.buildActivity(Activity.class).get(), new CommandItem(NUMBER + "|" + TEXT));
		// Numbers are checked by value against 10 and 3600, with both ends allowed.
		assertTrue(form.validate(NUMBER, "10"));
		assertTrue(form.validate(NUMBER, "3600"));
		assertFalse(form.validate(NUMBER, "9"));
		assertFalse(form.validate(NUMBER, "3601"));
		// An eleven-digit value, beyond int range, is rejected without throwing.
		assertFalse(form.validate(NUMBER, "99999999999"));
		assertFalse(form.validate(NUMBER, ""));
		assertTrue(form.validate(TEXT, "ab"));
		assertTrue(form.validate(TEXT, "a very long name with no upper bound"));
		assertFalse(form.validate(TEXT, "a"));
		// Empty passes only because TEXT allows it; NUMBER, with emptyAllowed 0, rejects empty
		// above.
		assertTrue(form.validate(TEXT, ""));
	}

	@Test
	public void aPasswordFieldHidesItsText() {
		// inputType 3 with min and max of 6; the test expects this config to produce a masked
		// field.
		FormBuilder form = new FormBuilder(Robolectric.buildActivity(Activity.class).get(), new CommandItem("0-0-Password-50-0-3-6-6"));
		form.buildView();
		assertTrue(((EditText) form.views.get(0)).getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void allowsEmptyOnlyWhereTheFieldSaysSo() {
		FormBuilder form = new FormBuilder(Robolectric.buildActivity(Activity.class).get(), new CommandItem(NUMBER));
		assertFalse(form.allowsEmpty(NUMBER, ""));
		assertTrue(form.allowsEmpty(TEXT, ""));
		// A non-empty value passes allowsEmpty whatever the field allows.
		assertTrue(form.allowsEmpty(NUMBER, "1"));
	}
}
