package de.evlator.util;

import android.content.Context;
import android.text.format.DateFormat;

import de.evlator.gong.model.Time;

import java.util.Calendar;

/**
 * Day arithmetic in local time and the texts for a selected day and time.
 */
public final class CalendarUtil {

	private static final long DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;

	private static final String[] DAY_SHORT = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };

	private CalendarUtil() {
	}

	/**
	 * Calendar days from pFrom's date to pTo's date in their local time, whatever the time of day:
	 * today 23:59 to tomorrow 00:01 is 1, and to yesterday -1.
	 */
	public static int daysDiff(Calendar pFrom, Calendar pTo) {
		return (int) (localDay(pTo) - localDay(pFrom));
	}

	/**
	 * 0 for Monday up to 6 for Sunday.
	 */
	public static int getDayOfWeekStartingMonday(long pMillis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(pMillis);
		return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * "Gestern", "Heute", "Morgen" or "Übermorgen" for days near today, else the short weekday and
	 * date, e.g. "Mo 21.12.". The day follows from the time alone, so pTimeHint is not needed here.
	 *
	 * @param pTimeInSeconds
	 *            Seconds since the epoch.
	 */
	public static CharSequence formatDaySelection(Context pContext, int pTimeInSeconds, Time pTimeHint) {
		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(pTimeInSeconds * 1000L);

		switch (daysDiff(Calendar.getInstance(), day)) {
		case -1:
			return "Gestern";
		case 0:
			return "Heute";
		case 1:
			return "Morgen";
		case 2:
			return "\u00dcbermorgen";
		default:
			return DAY_SHORT[getDayOfWeekStartingMonday(day.getTimeInMillis())] + ' ' + DateFormat.format("d.M.", day);
		}
	}

	/**
	 * "Jetzt" for {@link Time#Now}, else the day as in {@link #formatDaySelection} and the time,
	 * e.g. "Heute, 20:15".
	 *
	 * @param pTimeInSeconds
	 *            Seconds since the epoch.
	 */
	public static CharSequence formatDayTimeSelection(Context pContext, int pTimeInSeconds, Time pTimeHint) {
		if (pTimeHint == Time.Now) {
			return "Jetzt";
		}
		return formatDaySelection(pContext, pTimeInSeconds, pTimeHint) + ", " + DateFormat.format("kk:mm", pTimeInSeconds * 1000L);
	}

	private static long localDay(Calendar pCalendar) {
		final long local = pCalendar.getTimeInMillis() + pCalendar.get(Calendar.ZONE_OFFSET) + pCalendar.get(Calendar.DST_OFFSET);
		// rounds down for times before 1970 too
		return local >= 0 ? local / DAY_IN_MILLIS : (local + 1) / DAY_IN_MILLIS - 1;
	}
}
