package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.gong.model.ChannelGroup;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Suche" in the top bar opens the search form; its channel group choice lists "Alle Sender" and the groups of
 * the stand-in, and a valid search opens the result screen with the entered criteria.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void searchFormSubmitsToTheResultScreen() throws Exception {
		final Activity search = Screens.click(StartApp.launch(), R.id.btn_main_search);
		assertEquals(SearchActivity.class, search.getClass());

		final Spinner groups = search.findViewById(R.id.searchChannelGroup);
		assertEquals("Alle Sender", ((ChannelGroup) groups.getSelectedItem()).getNameClean());
		assertEquals("Kultur & Info", ((ChannelGroup) groups.getAdapter().getItem(2)).getNameClean());

		// one character is too short: the form stays
		((TextView) search.findViewById(R.id.searchTitle)).setText("*a");
		search.findViewById(R.id.searchSubmit).performClick();
		assertNull(shadowOf(search).peekNextStartedActivity());

		((TextView) search.findViewById(R.id.searchTitle)).setText("Tatort");
		groups.setSelection(2);
		search.findViewById(R.id.searchSubmit).performClick();

		final Intent result = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResultListingActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("Tatort", result.getStringExtra("searchTitle"));
		assertEquals(2, result.getIntExtra("searchChannelGroup", -1));
	}
}
