package de.evlator.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Schedules alarms with the most exact means the platform and the app's permissions allow.
 */
public final class AlarmManagerCompat {

	/**
	 * Sets and cancels one kind of alarm.
	 */
	public interface IAlarmManagerCompat {

		/**
		 * @param pType
		 *            An AlarmManager type such as RTC_WAKEUP; alarm clocks always wake up.
		 * @param pShowIntent
		 *            Opened when the user taps the alarm clock's notice; only alarm clocks use it.
		 */
		void set(int pType, long pTriggerAtMillis, PendingIntent pOperation, PendingIntent pShowIntent);

		void cancel(PendingIntent pOperation);
	}

	private AlarmManagerCompat() {
	}

	/**
	 * @param pUseAlarmClock
	 *            Schedule as an alarm clock, shown to the user by the system, instead of an exact
	 *            alarm.
	 */
	public static IAlarmManagerCompat newInstance(Context pContext, boolean pUseAlarmClock) {
		return new Impl((AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE), pUseAlarmClock);
	}

	private static final class Impl implements IAlarmManagerCompat {

		private final AlarmManager mAlarmManager;

		private final boolean mUseAlarmClock;

		Impl(AlarmManager pAlarmManager, boolean pUseAlarmClock) {
			mAlarmManager = pAlarmManager;
			mUseAlarmClock = pUseAlarmClock;
		}

		@Override
		public void set(int pType, long pTriggerAtMillis, PendingIntent pOperation, PendingIntent pShowIntent) {
			// From Android 12 on, exact alarms and alarm clocks need the user's permission; without
			// it the alarm is still set, only inexact.
			if (Build.VERSION.SDK_INT >= 31 && !mAlarmManager.canScheduleExactAlarms()) {
				mAlarmManager.setAndAllowWhileIdle(pType, pTriggerAtMillis, pOperation);
			} else if (mUseAlarmClock) {
				mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(pTriggerAtMillis, pShowIntent), pOperation);
			} else if (Build.VERSION.SDK_INT >= 23) {
				mAlarmManager.setExactAndAllowWhileIdle(pType, pTriggerAtMillis, pOperation);
			} else {
				mAlarmManager.setExact(pType, pTriggerAtMillis, pOperation);
			}
		}

		@Override
		public void cancel(PendingIntent pOperation) {
			mAlarmManager.cancel(pOperation);
		}
	}
}
