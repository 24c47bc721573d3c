package de.evlator.iol;

import de.evlator.util.Log;

/**
 * Stand-in for the audience measurement (IOL) session. No measurement service is reached: events
 * are only logged.
 */
public final class IOLSession {

	private IOLSession() {
	}

	public static void logEventViewAppeared(String category, String comment, int code) {
		Log.d(IOLSession.class, "viewAppeared " + category + "/" + comment + " (" + code + ")");
	}
}
