/*
 * Static helpers that format dates and convert Date, epoch milliseconds, Calendar and text into
 * Date, java.sql.Date, Timestamp and Time. toDate is the central conversion, and the SQL variants
 * and randomDate go through it. Its text branch tries each pattern in PARSE_PATTERNS strictly,
 * then falls back to the Date.toString format. Every call builds its own SimpleDateFormat, so no
 * formatter is shared between threads.
 */
package com.github.welrarex.sword.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 日期工具
 */
public class DateUtil {

	public static final String DATE_PATTERN = "yyyy-MM-dd";

	public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 文本日期依次尝试的格式（"/" 与 "T" 先统一为 "-" 与空格） */
	private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", TIMESTAMP_PATTERN, "yyyy-MM-dd HH:mm", DATE_PATTERN};

	/** Date.toString() 的格式 */
	private static final String DATE_TO_STRING_PATTERN = "EEE MMM dd HH:mm:ss zzz yyyy";

	public static String format(Date date, String pattern) {
		// A null date gives null; pattern must be a valid SimpleDateFormat pattern.
		return null == date ? null : new SimpleDateFormat(pattern).format(date);
	}

	public static String currentDate() {
		return format(new Date(), DATE_PATTERN);
	}

	public static String currentTimestamp() {
		return format(new Date(), TIMESTAMP_PATTERN);
	}

	public static String getTimestampFormat(Date date) {
		return format(date, TIMESTAMP_PATTERN);
	}

	/** 返回 [年, 月(1-12), 日] */
	public static int[] getDate(long timeMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		// Calendar months count from 0, hence the +1; fields are read in the default time zone, so
		// millis 0 gives [1970, 1, 1] in UTC.
		return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
	}

	/** 向前回退若干毫秒 */
	public static Date backward(Date date, long millis) {
		return new Date(date.getTime() - millis);
	}

	public static Date getUnixStartTime() {
		return new Date(0L);
	}

	/** [start, end] 之间的随机时间，边界为 yyyy-MM-dd 等可解析文本 */
	public static Date randomDate(String start, String end) {
		// Both bounds must be text toDate can parse, since a null result has no getTime.
		long from = toDate(start).getTime();
		long to = toDate(end).getTime();
		// Equal or reversed bounds return the start time.
		if (to <= from) {
			return new Date(from);
		}
		// nextLong excludes its upper bound, so to + 1 makes the end inclusive: from 1000 to 2000
		// can yield any value 1000..2000.
		return new Date(ThreadLocalRandom.current().nextLong(from, to + 1));
	}

	/**
	 * Date、毫秒数或文本转为 Date；null、空白或无法解析的文本返回 null
	 */
	public static Date toDate(Object value) {
		if (null == value) {
			return null;
		}
		if (value instanceof Date) {
			// Returns a fresh plain Date, so later changes to the input don't affect the result
			// and a Timestamp loses its nanoseconds.
			return new Date(((Date) value).getTime());
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		// Digit strings of nine or more digits, optionally negative, are epoch milliseconds; an
		// eight-digit string such as 12345678 falls through to pattern parsing.
		if (text.matches("-?\\d{9,}")) {
			return new Date(Long.parseLong(text));
		}
		// Text shaped like yyyy/MM/ddTHH:mm becomes yyyy-MM-dd HH:mm and matches the third
		// pattern.
		String normalized = text.replace('/', '-').replace('T', ' ');
		for (String pattern : PARSE_PATTERNS) {
			Date date = parse(normalized, pattern, Locale.getDefault());
			if (null != date) {
				return date;
			}
		}
		// Uses the original text, since normalizing would turn the T in day names like Tue and Thu
		// into a space; Locale.US lets the English names parse under any default locale.
		return parse(text, DATE_TO_STRING_PATTERN, Locale.US);
	}

	private static Date parse(String text, String pattern, Locale locale) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(text, pos);
		// The whole text must be consumed; otherwise DATE_PATTERN would accept a timestamp by
		// ignoring its time part.
		return (null != date && pos.getIndex() == text.length()) ? date : null;
	}

	public static java.sql.Date toSqlDate(Object value) {
		Date date = toDate(value);
		return null == date ? null : new java.sql.Date(date.getTime());
	}

	public static Timestamp toTimestamp(Object value) {
		Date date = toDate(value);
		return null == date ? null : new Timestamp(date.getTime());
	}

	public static Time toTime(Object value) {
		// Bare clock text goes straight to Time.valueOf, with seconds added for the short form,
		// e.g. "9:30" becomes 9:30:00; anything else converts through toDate and keeps its date
		// part in the Time's millis.
		if (value instanceof String && ((String) value).trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
			String t = ((String) value).trim();
			return Time.valueOf(t.length() <= 5 ? t + ":00" : t);
		}
		Date date = toDate(value);
		return null == date ? null : new Time(date.getTime());
	}

	private DateUtil() {
	}

}
