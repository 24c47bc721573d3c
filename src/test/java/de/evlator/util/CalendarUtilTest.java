/*
 * Tests CalendarUtil's day arithmetic, its week-day numbering and its day labels. at builds
 * Calendars in Europe/Berlin with all fields cleared. weekStartsOnMonday changes the JVM default
 * time zone, which restoreTimeZone puts back after each test. The label tests build times relative
 * to now in the default zone and pass epoch seconds as an int.
 */
package de.evlator.util;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilTest {

	/**
	 * JUnit creates a new instance for each test, so this holds the default zone as it was before
	 * that test.
	 */
	private final TimeZone mDefault = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(mDefault);
	}

	private static Calendar at(int pYear, int pMonth, int pDay, int pHour, int pMinute) {
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		// Clearing first makes seconds and milliseconds zero instead of carrying them over from
		// the current time.
		calendar.clear();
		calendar.set(pYear, pMonth, pDay, pHour, pMinute);
		return calendar;
	}

	@Test
	public void daysDiffCountsCalendarDaysInLocalTime() {
		// Two minutes apart across midnight count as 1 day, while 00:00 to 23:59 of one day counts
		// as 0, so daysDiff counts calendar days, not 24-hour spans.
		assertEquals(1, CalendarUtil.daysDiff(at(2024, Calendar.DECEMBER, 31, 23, 59), at(2025, Calendar.JANUARY, 1, 0, 1)));
		assertEquals(0, CalendarUtil.daysDiff(at(2024, Calendar.MARCH, 10, 0, 0), at(2024, Calendar.MARCH, 10, 23, 59)));
		// across the switch to summer time on 31 March 2024, a day of 23 hours
		assertEquals(-2, CalendarUtil.daysDiff(at(2024, Calendar.APRIL, 1, 0, 30), at(2024, Calendar.MARCH, 30, 23, 30)));
	}

	@Test
	public void weekStartsOnMonday() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		// Monday 00:00 gives 0 and Sunday 23:59 gives 6. Which day a millisecond value falls on
		// depends on the default zone, hence the Berlin default set above.
		assertEquals(0, CalendarUtil.getDayOfWeekStartingMonday(at(2024, Calendar.DECEMBER, 16, 0, 0).getTimeInMillis()));
		assertEquals(6, CalendarUtil.getDayOfWeekStartingMonday(at(2024, Calendar.DECEMBER, 22, 23, 59).getTimeInMillis()));
	}

	@Test
	public void daySelectionNamesNearDaysAndDatesOtherwise() {
		final Context context = RuntimeEnvironment.getApplication();
		final Calendar day = Calendar.getInstance();
		// Noon keeps the time well away from midnight while days are added and removed.
		day.set(Calendar.HOUR_OF_DAY, 12);
		assertEquals("Heute", CalendarUtil.formatDaySelection(context, (int) (day.getTimeInMillis() / 1000), null).toString());
		day.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals("Gestern", CalendarUtil.formatDaySelection(context, (int) (day.getTimeInMillis() / 1000), null).toString());
		// After -1 and then +5 the day is four days ahead, beyond the named days, so a weekday and
		// a date are expected.
		day.add(Calendar.DAY_OF_YEAR, 5);
		final String[] names = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; (d+5)%7 maps Monday (2) to 0 and
		// Sunday (1) to (1+5)%7 = 6, "So".
		final String expected = names[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day.get(Calendar.DAY_OF_MONTH) + "." + (day.get(Calendar.MONTH) + 1) + ".";
		assertEquals(expected, CalendarUtil.formatDaySelection(context, (int) (day.getTimeInMillis() / 1000), null).toString());
		assertEquals("Morgen, 20:15", formatTomorrowAt2015(context));
	}

	private static String formatTomorrowAt2015(Context pContext) {
		final Calendar day = Calendar.getInstance();
		// One day ahead at 20:15 in the default zone; the seconds of now remain in the value but
		// do not appear in "Morgen, 20:15".
		day.add(Calendar.DAY_OF_YEAR, 1);
		day.set(Calendar.HOUR_OF_DAY, 20);
		day.set(Calendar.MINUTE, 15);
		return CalendarUtil.formatDayTimeSelection(pContext, (int) (day.getTimeInMillis() / 1000), null).toString();
	}
}
