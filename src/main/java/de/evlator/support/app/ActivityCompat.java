/*
 * Answers whether an activity is in multi-window mode on any API level. A static initializer picks
 * one implementation by SDK level: from Nougat on it asks the platform through
 * ActivityCompatNougat, and below that it always reports false.
 */
package de.evlator.support.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

	private static ActivityCompatImpl IMPL;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			IMPL = new NougatActivityCompatImpl();
		} else {
			IMPL = new BaseActivityCompatImpl();
		}
	}

	public static boolean isInMultiWindowMode(Activity pActivity) {
		return IMPL.isInMultiWindowMode(pActivity);
	}

	private interface ActivityCompatImpl {

		boolean isInMultiWindowMode(Activity pActivity);

	}

	private static class BaseActivityCompatImpl implements ActivityCompatImpl {

		@Override
		public boolean isInMultiWindowMode(Activity pActivity) {
			return false;
		}

	}

	@TargetApi(Build.VERSION_CODES.N)
	private static class NougatActivityCompatImpl extends BaseActivityCompatImpl {

		/**
		 * Creates a new instance of this class.
		 */
		private NougatActivityCompatImpl() {

		}

		@Override
		public boolean isInMultiWindowMode(Activity pActivity) {
			// Reached only on Nougat or later, because the static initializer creates this
			// implementation only there.
			return ActivityCompatNougat.isInMultiWindowMode(pActivity);
		}

	}

}
