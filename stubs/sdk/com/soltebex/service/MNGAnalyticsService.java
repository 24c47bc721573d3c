// Stand-in for the SolteBex (MAdvertise) ad SDK: its analytics service, which collects nothing here.
package com.soltebex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MNGAnalyticsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
