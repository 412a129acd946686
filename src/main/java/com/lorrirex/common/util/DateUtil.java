package com.lorrirex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * A null date gives null.
	 */
	public static String formatDate(Date date, SimpleDateFormat format) {
		// SimpleDateFormat is not thread-safe, so one format must not be shared across threads at
		// once.
		return date == null ? null : format.format(date);
	}

	/**
	 * A null or unparsable text gives null.
	 */
	public static Date parseDate(String text, SimpleDateFormat format) {
		if (text == null) {
			return null;
		}
		try {
			// parse reads from the start of the text and may leave trailing characters unread.
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
