package de.evlator.gong.model.broadcast;

import de.evlator.net.http.HttpClient;

import java.util.Calendar;

/**
 * Times of broadcasts are epoch seconds.
 */
public final class TimeUtil {

	/** 2000-01-01 00:00 UTC; no broadcast date lies before it. */
	private static final int MIN_VALID_DATE = 946684800;

	private TimeUtil() {
	}

	/** Now in epoch seconds, corrected by the server clock when the server sent one. */
	public static int getTimeInt() {
		return HttpClient.getTimeInt();
	}

	/**
	 * Local calendar days from pNow's day to pTime's day: 0 the same day, 1 tomorrow, -1 yesterday.
	 */
	public static int getLocalDayDiff(int pTime, int pNow) {
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.setTimeInMillis(pTime * 1000L);
		final int year = calendar.get(Calendar.YEAR), dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(pNow * 1000L);
		int diff = dayOfYear - calendar.get(Calendar.DAY_OF_YEAR);
		// walk the years in between, adding or removing their lengths
		for (int y = calendar.get(Calendar.YEAR); y < year; y++) {
			calendar.set(Calendar.YEAR, y);
			diff += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		for (int y = calendar.get(Calendar.YEAR); y > year; y--) {
			calendar.set(Calendar.YEAR, y - 1);
			diff -= calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		return diff;
	}

	/** True for a positive date after 2000, as the server sends for a real broadcast. */
	public static boolean isValidRemoteDateInSeconds(int pTime) {
		return pTime >= MIN_VALID_DATE;
	}

}
