/*
 * Tests the home-screen widget through Robolectric's shadow AppWidgetManager, with no server
 * running when the app starts. clickWidget creates the widget, checks its four button labels,
 * clicks one button, hands the resulting broadcast to PhoneAppWidgetProvider and returns the
 * activity intent that starts. The prime-time test reads that intent's extras. The retry test
 * builds the listing from the "now" button, expects exactly one error popup, and then starts the
 * server before clicking retry; the finally block stops it again so later tests also start without
 * a server.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.squareup.picasso.PicassoProvider;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.evlator.gong.app.ErrorActivity;
import de.evlator.gong.model.Time;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: onUpdate builds its buttons, and the 20:15 button opens the program listing at prime
 * time. No server runs when the app starts here, so a start from the widget meets a server that is down.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

	@Test
	public void primeTimeButtonOpensTheListingAtPrimeTime() {
		final Intent listing = clickWidget(R.id.appwidget_prime);
		assertEquals(ProgramListingActivity.class.getName(), listing.getComponent().getClassName());
		// "timeHint" carries the ordinal of the Time value, and "time" is in epoch seconds, which
		// is why it is multiplied by 1000 before it goes into the Calendar.
		assertEquals(Time.PrimeTime.ordinal(), listing.getIntExtra("timeHint", -1));
		final Calendar time = Calendar.getInstance();
		time.setTimeInMillis(listing.getIntExtra("time", 0) * 1000L);
		// Local hour and minute of that instant, so hour 20 and minute 15 format as "20:15".
		assertEquals("20:15", String.format("%d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
	}

	@Test
	public void aStartWithoutTheServerTellsTheUserAndRetryFillsTheListing() throws Exception {
		// Picasso's content provider is set up under the app's authority before the listing
		// activity is built from the widget's intent.
		Robolectric.setupContentProvider(PicassoProvider.class, "evlator.klack.phone.com.squareup.picasso");
		final ActivityController<ProgramListingActivity> listing = Robolectric.buildActivity(ProgramListingActivity.class, clickWidget(R.id.appwidget_now)).setup();
		final Intent[] started = new Intent[1];
		// Each evaluation takes the next started intent, keeps it in started[0] (the array lets
		// the lambda write it out) and is true only for a start of ErrorActivity.
		final BooleanSupplier popupStarted = () -> (started[0] = shadowOf(listing.get()).getNextStartedActivity()) != null
				&& ErrorActivity.class.getName().equals(started[0].getComponent().getClassName());
		assertTrue("a popup is started", Screens.await(popupStarted));
		final Intent popupIntent = started[0];
		// A second wait must come back false, meaning no further ErrorActivity start, so one
		// failed load gives exactly one popup.
		assertFalse("one failure, one popup", Screens.await(popupStarted));
		final Activity popup = Screens.open(popupIntent);
		assertTrue(StartApp.texts(popup.getWindow().getDecorView()).toString(), StartApp.texts(popup.getWindow().getDecorView()).contains("Erneut versuchen"));
		// While the server is down the recycler shows no items.
		assertFalse(StartApp.hasListItems(listing.get().findViewById(R.id.recyclerView)));

		// The server comes up only now, so only the retry meets a running server.
		StartApp.startServer();
		try {
			// retry closes the popup, and the listing below resumes
			listing.pause();
			popup.findViewById(R.id.popupdialog_button_yes).performClick();
			assertTrue(popup.isFinishing());
			listing.resume();
			assertTrue("the listing fills", Screens.await(() -> StartApp.hasListItems(listing.get().findViewById(R.id.recyclerView))));
		} finally {
			StartApp.stopServer();
		}
	}

	/** Builds the widget, clicks its button and hands the click to the widget provider; returns the screen it starts. */
	static Intent clickWidget(int button) {
		// Each call creates a new widget id, so repeated calls do not share a widget.
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		final int id = widgets.createWidget(PhoneAppWidgetProvider.class, R.layout.appwidget_quickstart);
		final View widget = widgets.getViewFor(id);
		// All four button labels must be present before a button is clicked.
		assertTrue(StartApp.texts(widget).containsAll(List.of("Jetzt", "20:15", "Filme", "Stream")));

		widget.findViewById(button).performClick();
		// The button click sends a broadcast instead of starting a screen, so the last broadcast
		// is passed to onReceive by hand; the activity start it causes is then returned.
		final List<Intent> clicks = shadowOf(app).getBroadcastIntents();
		new PhoneAppWidgetProvider().onReceive(app, clicks.get(clicks.size() - 1));
		return shadowOf(app).getNextStartedActivity();
	}
}
