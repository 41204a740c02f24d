/*
 * The constructor parses the trimmed text with the first length characters of PATTERN in the
 * default time zone and passes the resulting milliseconds to Date.
 */
package com.rennotia.jingbo.transport.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date read from text such as "2026-03-10 14:30". length tells how much of the pattern
 * yyyy-MM-dd HH:mm:ss the text holds: 10 the day, 16 to the minute, 19 to the second.
 */
public class DateTime extends Date {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public DateTime(String text, int length) {
		super(parse(text, length));
	}

	private static long parse(String text, int length) {
		try {
			// A length above 19 makes substring throw; text that does not match the pattern
			// becomes an IllegalArgumentException carrying that text.
			return new SimpleDateFormat(PATTERN.substring(0, length)).parse(text.trim()).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}
}
