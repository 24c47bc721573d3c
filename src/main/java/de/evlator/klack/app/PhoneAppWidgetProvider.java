/*
 * Widget provider that turns taps on the quick-start buttons into an app launch and passes every
 * other broadcast to BaseAppWidgetProvider. startActivity reads the click extra and derives from
 * it a start time in epoch seconds, a time hint, a genre number and a tracking page name. It then
 * reports the page view, picks the target activity and starts it in a fresh task with those values
 * as extras.
 */
package de.evlator.klack.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import de.evlator.appwidget.BaseAppWidgetProvider;
import de.evlator.gong.model.Time;
import de.evlator.util.Log;

import java.util.Calendar;

public class PhoneAppWidgetProvider extends BaseAppWidgetProvider {

    private static final String TAG = "PhoneAppWidgetProvider";

    /**
     * Starts the activity for widget clicks, otherwise forwards to the base provider.
     *
     * @param pContext context to proceed
     * @param pIntent received intent
     */
    @Override
    public void onReceive(final Context pContext, final Intent pIntent) {
        if ((pContext != null) && (pIntent != null) && isActionStartActivity(pContext, pIntent)) {
            // now we can start our activity depending on the given intent
            startActivity(pContext, pIntent);
        } else {
            // let the system do its work
            super.onReceive(pContext, pIntent);
        }

    }

    private static void startActivity(final Context pContext, final Intent pIntent) {

        Log.d(TAG, "startActivity(...) from widgetId " + pIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Defaults used when the extra names no time: now in seconds since the epoch, the Now
        // hint, and no genre.
        int _time = (int) (System.currentTimeMillis() / 1000);
        int _timeHint = Time.Now.ordinal();
        String _page = null;
        // 0 = no genre filter
        int _genre = 0;
        Calendar _c = Calendar.getInstance();

        // An absent or unknown value falls to the last branch, which logs an error but still
        // tracks a null page and launches with the defaults.
        final int _extra = pIntent.getIntExtra("evlator.klack.phone.extra_appwidget_onclick", -1);
        boolean _gotStreams = false;
        if (_extra == EXTRA_APPWIDGET_TIME_PRIME) {
            // Today at 20:15:00. Milliseconds are left in place but are dropped by the division to
            // seconds.
            _c.set(Calendar.HOUR_OF_DAY, 20);
            _c.set(Calendar.MINUTE, 15);
            _c.set(Calendar.SECOND, 0);
            _time = (int) (_c.getTimeInMillis() / 1000);
            _timeHint = Time.PrimeTime.ordinal();
            _page = "Widget/QuickStart/20:15";
        } else if (_extra == EXTRA_APPWIDGET_TIME_LATE) {
            _c.set(Calendar.HOUR_OF_DAY, 22);
            _c.set(Calendar.MINUTE, 0);
            _c.set(Calendar.SECOND, 0);
            _time = (int) (_c.getTimeInMillis() / 1000);
            _timeHint = Time.NightTime.ordinal();
            _page = "Widget/QuickStart/22:00";
        } else if (_extra == EXTRA_APPWIDGET_TIME_NOW) {
            _page = "Widget/QuickStart/Jetzt";
        } else if (_extra == EXTRA_APPWIDGET_TIME_NEXT) {
            // One hour ahead, rounded down to a whole minute: a current time of 1000 s gives 4600,
            // minus 4600 % 60 = 40, so 4560.
            _time = (int) (System.currentTimeMillis() / 1000) + (60 * 60);
            _time -= (_time % 60);
            _timeHint = Time.Soon.ordinal();
            _page = "Widget/QuickStart/Gleich";
        } else if (_extra == EXTRA_APPWIDGET_TIME_TOMORROW) {
            // The same clock time one day later, with seconds cleared.
            _c.add(Calendar.DAY_OF_YEAR, 1);
            _c.set(Calendar.SECOND, 0);
            _time = (int) (_c.getTimeInMillis() / 1000);
            _timeHint = Time.Tomorrow.ordinal();
            _page = "Widget/QuickStart/Morgen";
        } else if (_extra == EXTRA_APPWIDGET_GENRE_MOVIES) {
            // Genre buttons keep the current time and hint and only set a genre number from 1 to
            // 4.
            _genre = 1;
            _page = "Widget/QuickStart/Filme";
        } else if (_extra == EXTRA_APPWIDGET_GENRE_SERIES) {
            _genre = 2;
            _page = "Widget/QuickStart/Serien";
        } else if (_extra == EXTRA_APPWIDGET_GENRE_SPORT) {
            _genre = 3;
            _page = "Widget/QuickStart/Sport";
        } else if (_extra == EXTRA_APPWIDGET_GENRE_DOCUS) {
            _genre = 4;
            _page = "Widget/QuickStart/Dokus";
        } else if (_extra == EXTRA_APPWIDGET_STREAM) {
            // tracking
            _page = "Widget/QuickStart/Stream";
            _gotStreams = true;
        } else {
            Log.e(TAG, "Error Missing Parameter to start activity");
        }

        // tracking
        Application.trackPageView(pContext, _page, null, 0);

        final Intent _intent;
        // Only a plain time launch opens the activity at index 1, and only when the startup
        // setting is OVERVIEW. Other time and genre launches use index 0, and the stream button
        // uses index 3.
        if ((_genre == 0) && (!_gotStreams) && (Application.getStartupActivity(pContext) == Application.StartupActivity.OVERVIEW)) {
            _intent = new Intent(pContext, AbstractActivity.sActivityClasses[1]);
        } else {
            _intent = new Intent(pContext, !_gotStreams ? AbstractActivity.sActivityClasses[0] : AbstractActivity.sActivityClasses[3]);
        }

        _intent.putExtra("widgetExternal", true);
        _intent.putExtra("time", _time);
        _intent.putExtra("genre", _genre);
        _intent.putExtra("timeHint", _timeHint);
        if (_gotStreams) {
            _intent.putExtra("first_open", true);
        }

        // NEW_TASK is required when starting an activity from a receiver's context. CLEAR_TASK
        // drops any existing task, so the app starts afresh on the chosen screen.
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Log.d(TAG, "intent ready, start activity");
        pContext.startActivity(_intent);
    }


}
