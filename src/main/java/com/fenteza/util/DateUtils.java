/*
 * Formats and parses dates with a new SimpleDateFormat built from the pattern on every call, so
 * calls share no formatter.
 */
package com.fenteza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parseDate(String s, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(s);
	}
}
