/*
 * UI tests for the channels screen reached through the side menu's channels button. The local
 * server from StartApp runs once for the whole class, and each test launches the app fresh and
 * clicks through with the Screens helpers. One test reads the page texts and follows a channel
 * click to the intent it starts; the other counts the page dots against the session's channel
 * groups.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.evlator.gong.model.session.AbstractSession;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Sender" in the side menu shows the channel groups of the stand-in as pages of channels; choosing a channel
 * opens its program listing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsScreenTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void channelGroupPageListsChannelsAndOpensTheChosenOne() throws Exception {
		// Screens.click clicks the menu button on the launched start screen and returns the screen
		// that click starts.
		final Activity channels = Screens.click(StartApp.launch(), R.id.nav_btn_channels);
		assertEquals(ChannelsActivity.class, channels.getClass());

		final List<String> texts = StartApp.texts(channels.getWindow().getDecorView());
		// The group name and two of its channel names must all be among the texts found in the
		// decor view.
		assertTrue("group and its channels in " + texts, texts.containsAll(List.of("Hauptsender", "Erstes", "Kanal Vier")));

		Screens.clickable(Screens.findText(channels.getWindow().getDecorView(), "Kanal Vier")).performClick();
		// The click only records the started intent; its target class and the "channel" extra show
		// that the program listing opens for channel 4.
		final Intent listing = shadowOf(channels).getNextStartedActivity();
		assertEquals(ProgramListingActivity.class.getName(), listing.getComponent().getClassName());
		assertEquals(4, listing.getIntExtra("channel", 0));
	}

	@Test
	public void pageDotsShowADotPerChannelGroup() throws Exception {
		final Activity channels = Screens.click(StartApp.launch(), R.id.nav_btn_channels);
		final ViewGroup dots = channels.findViewById(R.id.highlight_dotty);
		// Expects one dot per entry of getCurrentAllChannelGroups, so the dot row and the
		// session's group list must have the same length.
		assertEquals(AbstractSession.getInstance().getCurrentAllChannelGroups().length, dots.getChildCount());
	}
}
