package kd.bos.archive.schedule.cron;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;

/**
 * A cron expression of 5, 6 or 7 fields separated by blanks:
 * <pre>
 * [second] minute hour day-of-month month day-of-week [year]
 * </pre>
 * Five fields are the crontab form: the second is 0 and day-of-week runs 0-7, where 0 and 7 are
 * Sunday. Six and seven fields are the Quartz form: day-of-week runs 1-7, where 1 is Sunday, and
 * the year 1970-2099. A field is a list, separated by commas, of: {@code *}; a value; a range
 * {@code a-b}; a step {@code a/n}, {@code a-b/n} or {@code *} followed by {@code /n}. The day
 * fields may also be {@code ?}, which means any day. Months and days of week may be given by
 * name (JAN-DEC, SUN-SAT), in any case.
 * <p>
 * When both day fields are restricted, a day matching either one matches (as crontab does).
 * Times are computed in the time zone of the time given to {@link #nextTimeAfter}.
 */
public final class CronExpression {

	/**
	 * Every combination of day, month and weekday recurs within 400 years.
	 */
	private static final int SEARCH_YEARS = 400;

	/**
	 * Position plus one is the month number, matching nameBase 1.
	 */
	private static final String[] MONTH_NAMES = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

	/**
	 * SUN is 0 in crontab and 1 in Quartz. The constructor passes nameBase 0 or 1, so names follow
	 * each form's numbering.
	 */
	private static final String[] DAY_NAMES = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

	private final String expr;

	private final BitSet seconds;

	private final BitSet minutes;

	private final BitSet hours;

	private final BitSet daysOfMonth;

	private final BitSet months;

	/**
	 * Indexed by {@link java.time.DayOfWeek#getValue()}: 1 is Monday, 7 is Sunday.
	 */
	private final BitSet daysOfWeek;

	/**
	 * Null when any year matches.
	 */
	private final BitSet years;

	private final boolean anyDayOfMonth;

	private final boolean anyDayOfWeek;

	/**
	 * @throws IllegalArgumentException when the expression is malformed or never matches a day
	 */
	public CronExpression(String expr) {
		if (expr == null) {
			throw new IllegalArgumentException("Cron expression is null");
		}
		this.expr = expr;
		// Trimmed first, so leading blanks do not make an empty first field.
		String[] fields = expr.trim().split("\\s+");
		if (fields.length < 5 || fields.length > 7) {
			throw invalid("5, 6 or 7 fields expected, found " + fields.length);
		}
		boolean crontab = fields.length == 5;
		int i = 0;
		if (crontab) {
			seconds = new BitSet(60);
			seconds.set(0);
		} else {
			// Only the Quartz form consumes a field here. This shifts every later field by one.
			seconds = parseField(fields[i++], "second", 0, 59, null, 0, false);
		}
		minutes = parseField(fields[i++], "minute", 0, 59, null, 0, false);
		hours = parseField(fields[i++], "hour", 0, 23, null, 0, false);
		// Read from the raw text. Only * and ? count as any, so "1-31" is a restriction, and
		// together with a weekday it matches every day.
		anyDayOfMonth = isAny(fields[i]);
		daysOfMonth = parseField(fields[i++], "day-of-month", 1, 31, null, 0, true);
		months = parseField(fields[i++], "month", 1, 12, MONTH_NAMES, 1, false);
		anyDayOfWeek = isAny(fields[i]);
		BitSet weekdays = crontab ? parseField(fields[i++], "day-of-week", 0, 7, DAY_NAMES, 0, true)
				: parseField(fields[i++], "day-of-week", 1, 7, DAY_NAMES, 1, true);
		daysOfWeek = new BitSet(8);
		for (int v = weekdays.nextSetBit(0); v >= 0; v = weekdays.nextSetBit(v + 1)) {
			// crontab: 0 and 7 are Sunday, 1 is Monday; Quartz: 1 is Sunday, 2 is Monday
			int isoDay = crontab ? (v == 0 ? 7 : v) : (v == 1 ? 7 : v - 1);
			// Crontab 0 and 7 both set bit 7. Quartz 2 becomes 1 and 7 becomes 6.
			daysOfWeek.set(isoDay);
		}
		// A year of * means any year. Any other year field must stay within 1970-2099.
		if (fields.length == 7 && !"*".equals(fields[i])) {
			years = parseField(fields[i], "year", 1970, 2099, null, 0, false);
		} else {
			years = null;
		}
		// Only a day-of-month used alone is checked. When a weekday is also set, the OR still
		// matches weekdays. "0 0 0 30 2 ?" throws because February has at most 29 days, while "0 0
		// 0 31 2,3 ?" passes through March.
		if (!anyDayOfMonth && anyDayOfWeek && !anyMonthHasDay()) {
			throw invalid("no month of the expression has the given days");
		}
	}

	/**
	 * Returns the first time matching the expression strictly after the given time, in its time
	 * zone. A local time skipped by a daylight-saving change fires right after the change; a
	 * local time repeated by it fires once, at its first occurrence.
	 *
	 * @throws IllegalStateException when no time matches any more (a year list in the past)
	 */
	public ZonedDateTime nextTimeAfter(ZonedDateTime after) {
		// Truncated to whole seconds and advanced by one, so after 10:00:00.5 the search starts at
		// 10:00:01 and the given time itself is never returned.
		LocalDateTime from = after.toLocalDateTime().truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
		int lastYear = after.getYear() + SEARCH_YEARS;
		while (true) {
			LocalDateTime local = nextLocalTime(from, lastYear);
			if (local == null) {
				throw new IllegalStateException("Cron expression '" + expr + "' matches no time after " + after);
			}
			ZonedDateTime time = ZonedDateTime.of(local, after.getZone());
			if (time.isAfter(after)) {
				return time;
			}
			// A local time that maps to at or before after, as in a repeated hour, is skipped and
			// the search goes on from the next second.
			from = local.plusSeconds(1);
		}
	}

	/**
	 * The first local time at or after from that matches, or null when none does up to lastYear.
	 * Each field that does not match moves the time to the next value it allows, or to the start
	 * of the next larger unit.
	 */
	private LocalDateTime nextLocalTime(LocalDateTime from, int lastYear) {
		LocalDateTime t = from;
		// Every pass moves t forward, so the loop ends by lastYear.
		while (t.getYear() <= lastYear) {
			int year = t.getYear();
			if (years != null && !years.get(year)) {
				// With no allowed year left, nothing can match.
				int nextYear = years.nextSetBit(year + 1);
				if (nextYear < 0) {
					return null;
				}
				t = LocalDateTime.of(nextYear, 1, 1, 0, 0);
				continue;
			}
			int month = months.nextSetBit(t.getMonthValue());
			if (month != t.getMonthValue()) {
				// With no allowed month left this year, the search restarts at January 1 of the
				// next year. Jumping to day 1 at midnight resets the smaller fields.
				t = month < 0 ? LocalDateTime.of(year + 1, 1, 1, 0, 0) : LocalDateTime.of(year, month, 1, 0, 0);
				continue;
			}
			if (!matchesDay(t.toLocalDate())) {
				// Days are tried one at a time. This is bounded by lastYear.
				t = t.toLocalDate().plusDays(1).atStartOfDay();
				continue;
			}
			int hour = hours.nextSetBit(t.getHour());
			if (hour != t.getHour()) {
				t = hour < 0 ? t.toLocalDate().plusDays(1).atStartOfDay() : t.toLocalDate().atTime(hour, 0);
				continue;
			}
			int minute = minutes.nextSetBit(t.getMinute());
			if (minute != t.getMinute()) {
				// With no allowed minute left in this hour, the search goes to the next hour,
				// where the hour is checked again.
				t = minute < 0 ? t.truncatedTo(ChronoUnit.HOURS).plusHours(1) : t.withMinute(minute).withSecond(0);
				continue;
			}
			int second = seconds.nextSetBit(t.getSecond());
			if (second != t.getSecond()) {
				t = second < 0 ? t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1) : t.withSecond(second);
				continue;
			}
			return t;
		}
		return null;
	}

	private boolean matchesDay(LocalDate date) {
		// Day 31 in a 30-day month is never asked for, so it simply never matches.
		boolean dayOfMonth = daysOfMonth.get(date.getDayOfMonth());
		boolean dayOfWeek = daysOfWeek.get(date.getDayOfWeek().getValue());
		if (anyDayOfMonth) {
			return dayOfWeek;
		}
		if (anyDayOfWeek) {
			return dayOfMonth;
		}
		// Both are restricted: "0 0 1 * MON" fires on the 1st and on every Monday.
		return dayOfMonth || dayOfWeek;
	}

	private boolean anyMonthHasDay() {
		for (int m = months.nextSetBit(1); m >= 0; m = months.nextSetBit(m + 1)) {
			// Checking the smallest allowed day is enough: if it does not fit a month, no larger
			// day does. February counts as 29 days.
			int firstDay = daysOfMonth.nextSetBit(1);
			if (firstDay >= 0 && firstDay <= Month.of(m).maxLength()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAny(String field) {
		return "*".equals(field) || "?".equals(field);
	}

	/**
	 * Parses a field into the set of values it allows, in the field's own numbering.
	 *
	 * @param names     names of the values, or null
	 * @param nameBase  the value of names[0]
	 * @param dayField  whether {@code ?} is allowed
	 */
	private BitSet parseField(String field, String fieldName, int min, int max, String[] names, int nameBase, boolean dayField) {
		BitSet bits = new BitSet(max + 1);
		// ? is accepted only on its own. Inside a list, it fails as a bad number.
		if (dayField && "?".equals(field)) {
			bits.set(min, max + 1);
			return bits;
		}
		// A limit of -1 keeps empty parts, so "1,,2" or a trailing comma is rejected instead of
		// ignored.
		for (String part : field.split(",", -1)) {
			String range = part;
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				range = part.substring(0, slash);
				step = parseNumber(part.substring(slash + 1), fieldName);
				if (step < 1) {
					throw invalid("step of the " + fieldName + " field must be at least 1: " + part);
				}
			}
			int from;
			int to;
			if ("*".equals(range)) {
				from = min;
				to = max;
			} else {
				int dash = range.indexOf('-');
				if (dash >= 0) {
					from = parseValue(range.substring(0, dash), fieldName, names, nameBase);
					to = parseValue(range.substring(dash + 1), fieldName, names, nameBase);
				} else {
					from = parseValue(range, fieldName, names, nameBase);
					// a/n with no end runs to max: minute 5/15 gives 5, 20, 35, 50.
					to = slash >= 0 ? max : from;
				}
			}
			// There is no wraparound: FRI-MON is rejected.
			if (from < min || to > max || from > to) {
				throw invalid(fieldName + " field allows " + min + "-" + max + ", found " + part);
			}
			// The step counts from from: 10-20/4 gives 10, 14 and 18.
			for (int v = from; v <= to; v += step) {
				bits.set(v);
			}
		}
		return bits;
	}

	private int parseValue(String value, String fieldName, String[] names, int nameBase) {
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				// Names match in any case, and numbers are still accepted in the same field.
				if (names[i].equalsIgnoreCase(value)) {
					return nameBase + i;
				}
			}
		}
		return parseNumber(value, fieldName);
	}

	private int parseNumber(String value, String fieldName) {
		// At most 9 digits, so the value stays at or below 999999999 and Integer.parseInt cannot
		// overflow. Signs and blanks are rejected.
		if (value.isEmpty() || value.length() > 9) {
			throw invalid("bad value in the " + fieldName + " field: '" + value + "'");
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9') {
				throw invalid("bad value in the " + fieldName + " field: '" + value + "'");
			}
		}
		return Integer.parseInt(value);
	}

	private IllegalArgumentException invalid(String reason) {
		return new IllegalArgumentException("Invalid cron expression '" + expr + "': " + reason);
	}
}
