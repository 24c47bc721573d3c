/*
 * Turns an incoming VIEW link into an Intent for an app screen, starts it in a new cleared task
 * and finishes itself without showing anything. The link's host picks the target: a listing with
 * channel group, genre and optional prime-time segment, a broadcast detail by id, a search term,
 * the tips screen or the subscription settings. Any link that matches nothing, or a detail link
 * whose id can't be parsed, falls back to the application's startup Intent. onCreate passes its
 * launch Intent to onNewIntent, so both launch paths share this routing.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;

import java.util.Calendar;
import java.util.List;

public class LinkCatcherActivity extends Activity {
	private static final String STRING_PRIME_TIME = "20:15";
	private static final String URL_FRAGMENT_LISTING = "programm";
	private static final String URL_FRAGMENT_DETAIL = "details";
	private static final String URL_FRAGMENT_SEARCH = "suche";
	private static final String URL_FRAGMENT_HIGHLIGHTS = "tipps";
	private static final String URL_FRAGMENT_SUBSCRIPTION = "subscription";

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent pIntent) {
		final String ACTION = pIntent.getAction();
		final Uri DATA = pIntent.getData();
		Intent klackActivityIntent = null;

		if (Intent.ACTION_VIEW.equals(ACTION) && (DATA != null)) {
			final List<String> PATHS = DATA.getPathSegments();
			final String HOST = DATA.getHost();
			// Current time in epoch seconds, kept as an int and passed on as the "time" extra.
			int time = (int)(System.currentTimeMillis() / 1000L);
			int timeHint = Time.Now.ordinal();
			int channelGroup = -1;
			int genre = -1;
			long id = -1;
			String key = null;

			// Hosts that read path segments need at least one; tipps and subscription are matched
			// below even without segments.
			if ((HOST != null) && (HOST.length() > 0)) {
				if ((PATHS != null) && (PATHS.size() > 0)) {
					if (HOST.equalsIgnoreCase(URL_FRAGMENT_LISTING)) {
						// Each parse failure is only printed, leaving the -1 default, so a partly
						// broken link still routes. Example: programm/5/x gives channel group 5
						// and genre -1.
						try {
							channelGroup = Integer.parseInt(PATHS.get(0));
						} catch (final Throwable exception) {
							exception.printStackTrace();
						}

						if (PATHS.size() >= 2) {
							try {
								genre = Integer.parseInt(PATHS.get(1));
							} catch (final Throwable exception) {
								exception.printStackTrace();
							}
						}

						if (PATHS.size() >= 3) {
							try {
								// The segment is HTML-decoded and compared case-insensitively, so
								// an entity-encoded "20:15" also matches.
								if (Html.fromHtml(PATHS.get(2)).toString().equalsIgnoreCase(STRING_PRIME_TIME)) {
									// Moves the time to 20:15:00 today in the default time zone
									// and switches the hint to PrimeTime.
									final Calendar CAL = Calendar.getInstance();

									CAL.setTimeInMillis(time * 1000L);
									CAL.set(Calendar.HOUR_OF_DAY, 20);
									CAL.set(Calendar.MINUTE, 15);
									CAL.set(Calendar.SECOND, 0);
									CAL.set(Calendar.MILLISECOND, 0);

									time = (int)(CAL.getTimeInMillis() / 1000L);
									timeHint = Time.PrimeTime.ordinal();
								}
							} catch (final Throwable exception) {
								exception.printStackTrace();
							}
						}

						// time and timeHint are always sent; channelgroup only when parsed, genre
						// only when above 0, so 0 is also omitted.
						klackActivityIntent = new Intent(this, AbstractActivity.sActivityClasses[0]);
						klackActivityIntent.putExtra("time", time);
						klackActivityIntent.putExtra("timeHint", timeHint);
						if (channelGroup != -1) klackActivityIntent.putExtra("channelgroup", channelGroup);
						if (genre > 0) klackActivityIntent.putExtra("genre", genre);
					} else if (HOST.equalsIgnoreCase(URL_FRAGMENT_DETAIL)) {
						try {
							id = Long.parseLong(PATHS.get(0));
						} catch (final Throwable exception) {
							exception.printStackTrace();
						}

						// A parsed id of -1 counts as a failure as well and leads to the startup
						// Intent.
						if (id != -1) {
							klackActivityIntent = AbstractActivity.createIntent(this, ProgramDetailActivity.class);
							klackActivityIntent.putExtra("id", id);
							klackActivityIntent.putExtra("shortInfo", ShortBroadcastInfo.buildFrom(id, 0, true));
						}
					} else if (HOST.equalsIgnoreCase(URL_FRAGMENT_SEARCH)) {
						try {
							key = Html.fromHtml(PATHS.get(0)).toString();
						} catch (final Throwable exception) {
							exception.printStackTrace();
						}

						// Search terms shorter than 2 characters open the plain search screen
						// instead of results.
						if ((key != null) && (key.length() >= 2)) {
							klackActivityIntent = new Intent(this, AbstractActivity.sSearchResultActivityClass);
							klackActivityIntent.putExtra("searchAll", key);
						} else {
							klackActivityIntent = new Intent(this, SearchActivity.class);
						}
					}
				}

				// Checked whenever no Intent was built yet, including links with no path segments.
				if (klackActivityIntent == null) {
					if (HOST.equalsIgnoreCase(URL_FRAGMENT_HIGHLIGHTS)) {
						klackActivityIntent = new Intent(this, TipsActivity.class);
					} else if (HOST.equalsIgnoreCase(URL_FRAGMENT_SUBSCRIPTION)) {
						klackActivityIntent = SettingsActivity.createSubscriptionIntent(this);
					}
				}
			}
		}

		if (klackActivityIntent == null) {
			// The startup Intent is used only when the application object is this app's
			// Application class; otherwise the first main activity class is used.
			if (getApplication() instanceof Application) {
				klackActivityIntent = ((Application)getApplication()).getStartupIntent();
			} else {
				klackActivityIntent = new Intent(this, AbstractActivity.sActivityClasses[0]);
			}
		}

		if (klackActivityIntent != null) {
			// NEW_TASK with CLEAR_TASK replaces the app's existing task; "fromExtern" marks the
			// launch as coming from a link.
			klackActivityIntent.putExtra("fromExtern", true);
			klackActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			klackActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(klackActivityIntent);
		}

		// Finishes on every path, so this activity never stays in the task.
		finish();
	}

}
