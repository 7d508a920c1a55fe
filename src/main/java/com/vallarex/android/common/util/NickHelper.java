/*
 * Turns a date into short relative text measured against a reference time, using string resources
 * for every word. The interval is taken as an absolute value, so past and future dates are handled
 * alike, and a before or after suffix tells them apart. Intervals over 30 days show a formatted
 * date, intervals under two minutes show a "just now" text, and anything else shows a rounded
 * count of days, hours or minutes.
 */
package com.vallarex.android.common.util;

import com.vallarex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NickHelper {
	private final static String DATE_EMPTY = "-";

	/**
	 * Accepts raw values such as JSON fields, turning null or JSONObject.NULL into "-" and parsing
	 * anything else from its toString with the Date(String) constructor.
	 */
	public static String convertDateToLovelyString(Object date, Date now) {
		if (date == null || date == JSONObject.NULL) {
			return DATE_EMPTY;
		} else {
			return NickHelper.convertDateToLovelyString(new Date(date.toString()), now);
		}
	}

	public static String convertDateToLovelyString(Date date, Date now) {
		if (date == null || date == JSONObject.NULL) {
			return DATE_EMPTY;
		}
		String result = null;
		double interval = Math.abs((1.0 * (now.getTime() - date.getTime())) / 1000);
		final int second = 1;
		final int minute = 60 * second;
		final int hour = 60 * minute;
		final int day = 24 * hour;
		final int month = 30 * day;

		// A month is fixed at 30 days (2,592,000 s). The short pattern is used when both dates
		// fall in the same year, and the long one otherwise.
		if (interval > month) {
			SimpleDateFormat format;
			if (date.getYear() == now.getYear()) {
				format = new SimpleDateFormat(ContextBridge.getResources().getString(R.string.Nicks_DateShortDay));
			} else {
				format = new SimpleDateFormat(ContextBridge.getResources().getString(R.string.Nicks_DateLongDay));
			}
			result = format.format(date).toString();
		} else if (interval < minute * 2) {
			return ContextBridge.getResources().getString(R.string.Nicks_DateJustNow);
		} else {
			// Example: a date 90 minutes before now gives 5400 s, which is above one hour, so
			// round(1.5) = 2 is followed by the hours text and the before text. Exactly 120 s is
			// not under two minutes and shows as 2 minutes.
			String intervalString;
			if (interval > day) {
				intervalString = (int) Math.round(1.0 * interval / day)
						+ ContextBridge.getResources().getString(R.string.Nicks_DateDays);
			} else if (interval > hour) {
				intervalString = (int) Math.round(1.0 * interval / hour)
						+ ContextBridge.getResources().getString(R.string.Nicks_DateHours);
			} else {
				intervalString = (int) Math.round(1.0 * interval / minute)
						+ ContextBridge.getResources().getString(R.string.Nicks_DateMinutes);
			}
			result = intervalString
					+ (date.before(now) ? ContextBridge.getResources().getString(R.string.Nicks_DateBefore)
							: ContextBridge.getResources().getString(R.string.Nicks_DateAfter));
		}
		return result;
	}

}
