/*
 * Calls the platform's multi-window check, which Activity offers from API level 24 (Nougat) on.
 */
package de.evlator.support.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
class ActivityCompatNougat {

	static boolean isInMultiWindowMode(Activity pActivity) {
		return pActivity.isInMultiWindowMode();
	}

}
