package com.vallarex.android.common.util;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Checks on the text of form fields. Callers show their own messages.
 */
public class Validate {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	private static String text(EditText field) {
		return field.getText() == null ? "" : field.getText().toString();
	}

	/**
	 * True when the field holds at least one non-blank character.
	 */
	public static boolean hasText(EditText field) {
		return text(field).trim().length() > 0;
	}

	/**
	 * True when the length of the text, as it will be sent, lies between min and max, both
	 * inclusive.
	 */
	public static boolean textLengthWithin(EditText field, int min, int max) {
		int length = text(field).length();
		return length >= min && length <= max;
	}

	/**
	 * True when the text, as it will be sent, is an e-mail address; an empty field passes only if
	 * allowEmpty.
	 */
	public static boolean isEmailAddress(EditText field, boolean allowEmpty) {
		String value = text(field);
		if (value.length() == 0)
			return allowEmpty;
		return EMAIL.matcher(value).matches();
	}
}
