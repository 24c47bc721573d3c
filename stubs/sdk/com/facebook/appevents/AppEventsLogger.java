// Stand-in for the Facebook app events SDK. Nothing is sent anywhere; activating only records that
// the app did so.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

	private static boolean sActivated;

	private AppEventsLogger() {
	}

	public static void activateApp(Application application) {
		if (application == null) throw new IllegalArgumentException("application == null");
		sActivated = true;
	}
}
