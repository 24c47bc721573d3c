package de.evlator.klack.app;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.List;

import de.evlator.gong.model.Time;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: onUpdate builds its buttons, and the 20:15 button opens the program listing at prime
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

	@Test
	public void primeTimeButtonOpensTheListingAtPrimeTime() {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		final int id = widgets.createWidget(PhoneAppWidgetProvider.class, R.layout.appwidget_quickstart);
		final View widget = widgets.getViewFor(id);
		assertTrue(StartApp.texts(widget).containsAll(List.of("Jetzt", "20:15", "Filme", "Stream")));

		widget.findViewById(R.id.appwidget_prime).performClick();
		final List<Intent> clicks = shadowOf(app).getBroadcastIntents();
		final Intent click = clicks.get(clicks.size() - 1);
		new PhoneAppWidgetProvider().onReceive(app, click);

		final Intent listing = shadowOf(app).getNextStartedActivity();
		assertEquals(ProgramListingActivity.class.getName(), listing.getComponent().getClassName());
		assertEquals(Time.PrimeTime.ordinal(), listing.getIntExtra("timeHint", -1));
		final Calendar time = Calendar.getInstance();
		time.setTimeInMillis(listing.getIntExtra("time", 0) * 1000L);
		assertEquals("20:15", String.format("%d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
	}
}
