// Stand-in for the Crashlytics crash-reporting SDK (not served here): reports nothing, only logs
// the exception locally.
package com.crashlytics.android;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void logException(Throwable pThrowable) {
		android.util.Log.w("Crashlytics", "non-fatal exception", pThrowable);
	}
}
