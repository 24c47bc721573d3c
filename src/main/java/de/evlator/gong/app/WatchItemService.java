package de.evlator.gong.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.evlator.gong.model.session.WatchItemManager;

/**
 * Runs (below API 26) while a reminder alarm is registered, so the app process that holds the reminders stays
 * alive. WatchItemManager starts it while refreshing; only a restart by the system after the process died (null
 * intent) refreshes the reminders here, which registers their alarm again.
 */
public class WatchItemService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			WatchItemManager.refreshWatchItems(this);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
