/*
 * Builds the quick-start widget. For each widget id, onUpdate gives every button a broadcast
 * PendingIntent aimed at the concrete subclass (through getClass()), which carries the
 * package-scoped click action, the button's code and the widget id. When that broadcast returns,
 * isActionStartActivity recognises it by its action and extra, so the subclass can read the code
 * and act on it.
 */
package de.evlator.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import evlator.klack.phone.R;

/**
 * The quick-start widget: each button broadcasts a click with its EXTRA_APPWIDGET_* value back to the
 * provider, whose subclass starts the matching screen.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Button codes sent as the click extra. They must stay between 1 and BUTTONS.length so that
	 * the request codes in onUpdate stay unique.
	 */
	protected static final int EXTRA_APPWIDGET_TIME_NOW = 1;
	protected static final int EXTRA_APPWIDGET_TIME_NEXT = 2;
	protected static final int EXTRA_APPWIDGET_TIME_PRIME = 3;
	protected static final int EXTRA_APPWIDGET_TIME_LATE = 4;
	protected static final int EXTRA_APPWIDGET_TIME_TOMORROW = 5;
	protected static final int EXTRA_APPWIDGET_GENRE_MOVIES = 6;
	protected static final int EXTRA_APPWIDGET_GENRE_SERIES = 7;
	protected static final int EXTRA_APPWIDGET_GENRE_SPORT = 8;
	protected static final int EXTRA_APPWIDGET_GENRE_DOCUS = 9;
	protected static final int EXTRA_APPWIDGET_STREAM = 10;

	/**
	 * Pairs each layout view id with the code its click sends.
	 */
	private static final int[][] BUTTONS = {
			{ R.id.appwidget_now, EXTRA_APPWIDGET_TIME_NOW },
			{ R.id.appwidget_next, EXTRA_APPWIDGET_TIME_NEXT },
			{ R.id.appwidget_prime, EXTRA_APPWIDGET_TIME_PRIME },
			{ R.id.appwidget_late, EXTRA_APPWIDGET_TIME_LATE },
			{ R.id.appwidget_tomorrow, EXTRA_APPWIDGET_TIME_TOMORROW },
			{ R.id.appwidget_movies, EXTRA_APPWIDGET_GENRE_MOVIES },
			{ R.id.appwidget_series, EXTRA_APPWIDGET_GENRE_SERIES },
			{ R.id.appwidget_sport, EXTRA_APPWIDGET_GENRE_SPORT },
			{ R.id.appwidget_docus, EXTRA_APPWIDGET_GENRE_DOCUS },
			{ R.id.appwidget_stream, EXTRA_APPWIDGET_STREAM },
	};

	/**
	 * The package-name prefix makes the action specific to this app.
	 */
	private static String getClickAction(Context context) {
		return context.getPackageName() + ".action.APPWIDGET_ONCLICK";
	}

	private static String getClickExtra(Context context) {
		return context.getPackageName() + ".extra_appwidget_onclick";
	}

	/**
	 * True for a click on one of the widget's buttons.
	 */
	protected boolean isActionStartActivity(Context context, Intent intent) {
		// Both checks must pass, so an intent with the right action but no button code is
		// rejected.
		return getClickAction(context).equals(intent.getAction()) && intent.hasExtra(getClickExtra(context));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			// Each widget gets its own RemoteViews so that its intents carry its own id.
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_quickstart);
			for (int[] button : BUTTONS) {
				// Request code example: widget 3, button 10 gives 3*10+10=40, and widget 4, button
				// 1 gives 41, so ranges of different widgets never overlap.
				final Intent intent = new Intent(getClickAction(context)).setClass(context, getClass())
						.putExtra(getClickExtra(context), button[1])
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// One request code per widget and button keeps the pending intents apart.
				views.setOnClickPendingIntent(button[0], PendingIntent.getBroadcast(context, appWidgetId * BUTTONS.length + button[1],
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
