/*
 * Activity that finishes as soon as it is created. Launching it through createIntent clears the
 * task's activity stack, so the app leaves everything it had open.
 */
package de.evlator.gong.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ExitActivity extends AnalyticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	/**
	 * Erstellt den Intent f&uuml;r diese Activity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Intent createIntent(Context context) {
		final Intent intent = new Intent(context, ExitActivity.class);
		intent.setPackage(context.getPackageName());
		// CLEAR_TASK exists only from Honeycomb on, so older versions rely on CLEAR_TOP and
		// NEW_TASK alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		return intent;
	}
}
