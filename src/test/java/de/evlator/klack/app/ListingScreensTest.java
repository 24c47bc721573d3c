/*
 * Drives the listing screens under Robolectric with native graphics on a fixed 360x720dp xhdpi
 * screen, against the local server that StartApp runs once for the class. Each test launches the
 * app with StartApp.launch, clicks views, and builds the next screen from the intent the previous
 * one started (next). Data loads finish later, so waitFor polls a condition while idling the main
 * looper. Listing rows draw their texts straight onto a canvas, so drawn() records the drawText
 * calls to read what a view shows. Tests that change static AdsFactory fields or the session's
 * watch limit put the old values back in finally blocks or right after use.
 */
package de.evlator.klack.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.androidqa.IWheelView;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.listing.ChannelRecyclerAdapter;
import de.evlator.klack.model.listing.GenreRecyclerAdapter;
import de.evlator.klack.ui.GamNativeAdViewListing;
import de.evlator.klack.ui.ListingBroadcastInfoView;
import de.evlator.klack.ui.ListingBroadcastItemView;
import de.evlator.klack.ui.ListingBroadcastRowView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The listing screens reached from the app's start the way a user gets there, with broadcasts from
 * the stand-in server: what their rows draw, and that a click on a broadcast opens the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ListingScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void programListsARowPerChannelOfTheGroupAndOpensDetail() throws Exception {
		// The launched start screen is the program listing, hence the cast.
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();

		final List<ListingBroadcastRowView> rows = find(activity.getWindow().getDecorView(), ListingBroadcastRowView.class);
		assertFalse("no channel rows", rows.isEmpty());
		// each row draws its channel's name and the time span of the broadcast it shows
		final List<String> names = new ArrayList<>();
		// Clean names of every channel in the group the title names; each row's first drawn text
		// must be one of them, and its second a span such as "20:15-21:45".
		for (int id : shownGroup(activity).getChannels()) {
			names.add(AbstractSession.getChannelById(id).getNameClean());
		}
		for (ListingBroadcastRowView row : rows) {
			final List<String> drawn = drawn(row);
			assertTrue("row draws a channel of the group: " + drawn, names.contains(drawn.get(0)));
			assertTrue("row draws a time span: " + drawn, drawn.get(1).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
		}

		// The check uses the first item of the first row.
		assertDetailOpens(activity, find(rows.get(0), ListingBroadcastItemView.class).get(0));
	}

	@Test
	public void programRowPagesToTheNextBroadcastAndTheTitleFollowsItsTime() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// the time menu's 20:15: every row of the stand-in has later broadcasts that evening
		activity.onTimeSelected(Time.PrimeTime);
		// After the switch to 20:15, the test waits until the first row can drag right, that is,
		// until it has a later broadcast to page to.
		waitFor(() -> firstRow(activity).isDraggableRight());
		// The second drawn text is the time span; its first five chars are the start time compared
		// with the title below.
		final String before = drawn(firstRow(activity)).get(1);

		// the drag slider's click pages the row on
		final ListingBroadcastRowView row = firstRow(activity);
		row.findViewById(R.id.bc_list_row_drag_slider_container).performClick();
		// Each poll draws the list and moves the looper clock on by 100 ms, so the row's paging
		// animation runs until its scroll state is idle again.
		waitFor(() -> {
			drawn(activity.findViewById(R.id.recyclerView));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return row.getScrollState() == ListingBroadcastRowView.SCROLL_STATE_IDLE;
		});

		final String after = drawn(firstRow(activity)).get(1);
		// after.substring(0, 5) is the new start, for example "21:45" from "21:45-22:30", and the
		// secondary title must end with it.
		assertFalse("row paged from " + before, before.equals(after));
		assertTrue("title shows the new start " + after + " in " + StartApp.texts(activity.getWindow().getDecorView()),
				((TextView) activity.findViewById(R.id.navigation_top_title_secondary)).getText().toString().endsWith(after.substring(0, 5)));
	}

	@Test
	public void programListsTheGroupChosenInTheGroupsMenu() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		ChannelGroup other = null;
		// Keeps the last group that is neither the one shown nor a streaming group; with no such
		// group, other stays null and the next line throws NullPointerException.
		for (ChannelGroup group : AbstractSession.getInstance().getCurrentChannelGroups()) {
			if (group != shownGroup(activity) && !group.isStreaming) other = group;
		}
		final String name = other.getNameClean();

		// Opens the groups menu by clicking each visible top-bar TextView whose text is "Gruppen".
		for (View v : find(activity.findViewById(R.id.nav_top), TextView.class)) {
			if ("Gruppen".contentEquals(((TextView) v).getText())) v.performClick();
		}
		clickMenuItem(activity.findViewById(R.id.recyclerViewChannelGroups), name);
		// Waits for both the new title and a first row that draws more than its channel name,
		// which means broadcast data is bound.
		waitFor(() -> name.contentEquals(((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText())
				&& drawn(firstRow(activity)).size() > 1);

		final List<String> names = new ArrayList<>();
		for (int id : other.getChannels()) {
			names.add(AbstractSession.getChannelById(id).getNameClean());
		}
		for (ListingBroadcastRowView row : find(activity.findViewById(R.id.recyclerView), ListingBroadcastRowView.class)) {
			assertTrue(drawn(row) + " of a channel of " + names, names.contains(drawn(row).get(0)));
		}
	}

	@Test
	public void channelListingShowsTheChannelsDayAndOpensDetail() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// Takes the second channel of the shown group, so that group needs at least two channels.
		final Channel channel = AbstractSession.getChannelById(shownGroup(activity).getChannels()[1]);

		// what the channel menus do on a pick
		activity.onChannelClicked(channel);
		// The listing has switched once its adapter is a ChannelRecyclerAdapter that holds more
		// than one broadcast.
		waitFor(() -> activity.getBroadcastAdapter() instanceof ChannelRecyclerAdapter && activity.getBroadcastAdapter().getItemCount() > 1);

		assertEquals(channel.getNameClean(), ((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText().toString());
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		assertTrue("several broadcasts listed", items.size() > 1);
		for (ListingBroadcastItemView item : items) {
			assertEquals(channel.getNameClean(), drawn(item).get(0));
		}
		assertDetailOpens(activity, items.get(0));

		// the day's last broadcast scrolls clear of the floating "Filter zurücksetzen"
		final RecyclerView list = activity.findViewById(R.id.recyclerView);
		// Scrolls to the last position and waits until it has a view holder; the last row's bottom
		// (its y plus its height) must then not lie below the top of the floating button.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		waitFor(() -> list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
		final View last = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
		final View button = Screens.clickable(Screens.findText(activity.findViewById(R.id.mainframe), "Filter zurücksetzen"));
		final int[] lastAt = new int[2], buttonAt = new int[2];
		last.getLocationOnScreen(lastAt);
		button.getLocationOnScreen(buttonAt);
		assertTrue("last row ends at " + (lastAt[1] + last.getHeight()) + " below the button at " + buttonAt[1], lastAt[1] + last.getHeight() <= buttonAt[1]);
	}

	@Test
	public void genreListingFromTheGenresMenuOpensDetail() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// The genre listing is opened at 20:15.
		activity.onTimeSelected(Time.PrimeTime);

		activity.findViewById(R.id.nav_btn_quick_genres).performClick();
		clickMenuItem(activity.findViewById(R.id.recyclerViewGenres), "Spielfilme");
		// Waits for both the adapter switch to GenreRecyclerAdapter and items in the list.
		waitFor(() -> activity.getBroadcastAdapter() instanceof GenreRecyclerAdapter && StartApp.hasListItems(activity.findViewById(R.id.recyclerView)));

		assertEquals("Spielfilme", ((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText().toString());
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		for (ListingBroadcastItemView item : items) {
			// Every listed item must draw some text starting with "Spielfilm".
			assertTrue("a film: " + drawn(item), drawn(item).stream().anyMatch(t -> t.startsWith("Spielfilm")));
		}
		assertDetailOpens(activity, items.get(0));
	}

	@Test
	public void adsFromTheAppDataShowInTheListingBesideEveryRowAndInDetailTipsAndOverview() throws Exception {
		// a user past the ad start minimums (AdsFactory reads the count of app starts once per process)
		final java.lang.reflect.Field starts = AdsFactory.class.getDeclaredField("sAppStartCounts");
		// Reflection replaces the private static start counts; the old array is kept in before and
		// put back in finally, so tests that run later see the real counts.
		starts.setAccessible(true);
		final Object before = starts.get(null);
		starts.set(null, new int[] { 15, 15 });
		try {
			final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
			final RecyclerView list = activity.findViewById(R.id.recyclerView);
			// Waits until at least one native ad view appears in the list.
			waitFor(() -> !find(list, GamNativeAdViewListing.class).isEmpty());
			// The ads come in addition to the rows: there is still one ListingBroadcastRowView for
			// each channel of the group.
			assertEquals("a row for every channel", shownGroup(activity).getChannels().length, find(list, ListingBroadcastRowView.class).size());

			// The first item, the tips button and the overview button each start a screen through
			// Screens.click, and each of those screens must show a native ad view.
			for (View opener : new View[] { firstItem(activity), activity.findViewById(R.id.nav_btn_quick_tips), activity.findViewById(R.id.nav_btn_quick_overview) }) {
				final Activity screen = Screens.click(activity, opener);
				waitFor(() -> !find(screen.getWindow().getDecorView(), GamNativeAdViewListing.class).isEmpty());
			}
		} finally {
			starts.set(null, before);
		}
	}

	@Test
	public void aScreenStartShowsTheInterstitialOnceTheCountersAllowAndNotAgainWithinItsInterval() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		final java.lang.reflect.Field starts = AdsFactory.class.getDeclaredField("sAppStartCounts"), data = AdsFactory.class.getDeclaredField("sInterstitialData");
		starts.setAccessible(true);
		data.setAccessible(true);
		// lastShown is a field of the object held in sInterstitialData, found through that
		// object's runtime class.
		final java.lang.reflect.Field lastShown = data.get(null).getClass().getDeclaredField("lastShown");
		lastShown.setAccessible(true);
		final Object before = starts.get(null);
		// a user past the interstitial's start minimum, none shown or pending in this process yet
		starts.set(null, new int[] { 15, 15 });
		// -1 stands for no interstitial shown yet in this process, and revokeInterstitial drops
		// any pending one; it runs again in finally so later tests do not inherit one.
		lastShown.set(data.get(null), -1L);
		AdsFactory.revokeInterstitial(activity);
		try {
			final Activity tips = Screens.click(activity, R.id.nav_btn_quick_tips);
			// The interstitial is shown as a Dialog once the tips screen starts.
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			final Dialog interstitial = ShadowDialog.getLatestDialog();
			assertTrue(StartApp.texts(interstitial.getWindow().getDecorView()).contains("Anzeige klack/interstitial"));
			Screens.clickable(Screens.findText(interstitial.getWindow().getDecorView(), "Schließen")).performClick();
			idle();
			assertFalse(interstitial.isShowing());
			// "Schließen" dismisses only the dialog; the tips screen behind it stays open.
			assertFalse(tips.isFinishing());

			Screens.click(activity, R.id.nav_btn_quick_overview);
			// The latest dialog is still the same object, so opening the overview showed no new
			// interstitial.
			assertSame("no second interstitial within the interval", interstitial, ShadowDialog.getLatestDialog());
		} finally {
			starts.set(null, before);
			AdsFactory.revokeInterstitial(activity);
		}
	}

	@Test
	public void theErrorBarLeavesTheResetFilterButtonFree() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// what the listing shows when its broadcasts fail to load
		activity.setShortMessage("Es ist ein Fehler aufgetreten");
		final View bar = activity.findViewById(R.id.shortmessage);
		final View button = Screens.clickable(Screens.findText(activity.findViewById(R.id.mainframe), "Filter zurücksetzen"));
		// After layout gives the bar a height, the button's bottom (its y plus its height) must be
		// at or above the bar's top.
		waitFor(() -> bar.getHeight() > 0);
		final int[] barAt = new int[2], buttonAt = new int[2];
		bar.getLocationOnScreen(barAt);
		button.getLocationOnScreen(buttonAt);
		assertTrue("button bottom " + (buttonAt[1] + button.getHeight()) + " above the bar at " + barAt[1], buttonAt[1] + button.getHeight() <= barAt[1]);
	}

	@Test
	public void searchResultsFromTheQuickSearchScrollAndOpenDetail() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		((TextView) start.findViewById(R.id.quicksearch)).setText("Klinik");
		// Submitting with the text in the quicksearch field starts the search results screen,
		// which next builds and waits for.
		start.onQuickSearchSubmit(null);
		final Activity activity = next(start);
		assertEquals(SearchResultListingActivity.class, activity.getClass());

		final RecyclerView list = activity.findViewById(R.id.recyclerView);
		assertTrue("match drawn", drawn(list).contains("Klinik am See"));
		// scrolled to the end, the last match is bound and drawn
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idle();
		// findViewByPosition gives null for a position that is not laid out, so the assertion
		// below shows that the scroll reached the last result.
		final View last = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
		assertNotNull("last result laid out", last);
		assertTrue("last result drawn: " + drawn(last), drawn(last).contains("Klinik am See"));
		assertDetailOpens(activity, find(last, ListingBroadcastItemView.class).get(0));
	}

	@Test
	public void tvPlanerListsARememberedBroadcastAndOpensDetail() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		// tomorrow's broadcasts are all ahead, so they can be remembered
		start.onTimeSelected(Time.Tomorrow);
		// the same listing in a screen that the user has left
		final ActivityController<ProgramListingActivity> left = Robolectric.buildActivity(ProgramListingActivity.class, start.getIntent()).setup();
		// This second listing is built from the start screen's intent and then destroyed; its item
		// view must stay unselected after the broadcast is remembered in the other screen.
		left.get().onTimeSelected(Time.Tomorrow);
		// Both screens must show the same first broadcast before the test keeps the second
		// screen's item view.
		waitFor(() -> drawn(firstItem(left.get())).equals(drawn(firstItem(start))));
		final ListingBroadcastItemView leftItem = firstItem(left.get());
		assertFalse(leftItem.isSelected());
		left.pause().stop().destroy();
		// a long click opens the remember popup for the broadcast
		final Intent[] popup = new Intent[1];
		// Retries the long click until the started popup's "rememberSelectionTime", in epoch
		// seconds, lies in the future; when no intent is started yet, the NullPointerException
		// counts as not yet inside waitFor.
		waitFor(() -> {
			firstItem(start).performLongClick();
			popup[0] = shadowOf(start).getNextStartedActivity();
			return popup[0].getIntExtra("rememberSelectionTime", 0) > System.currentTimeMillis() / 1000L;
		});
		final String title = popup[0].getStringExtra("rememberSelectionItemTitle");
		// its choice stores the broadcast
		final RememberSelectionActivity remember = Robolectric.buildActivity(RememberSelectionActivity.class, popup[0]).setup().get();
		final ListView choices = remember.findViewById(R.id.popupdialog_listview);
		// A list position equals the RememberType ordinal, so this clicks the
		// RememberWithoutNotificaton row.
		final int position = RememberType.RememberWithoutNotificaton.ordinal();
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		// the shown listing marks it; the left one no longer follows the watch list
		assertTrue(firstItem(start).isSelected());
		assertFalse(leftItem.isSelected());

		start.findViewById(R.id.nav_btn_tvplaner).performClick();
		final Activity activity = next(start);
		assertEquals(TVPlanerListingActivity.class, activity.getClass());
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		// The planner must list exactly one item, the remembered one, and that item must draw the
		// title the popup carried.
		assertEquals(1, items.size());
		assertTrue("remembered " + title + " drawn: " + drawn(items.get(0)), drawn(items.get(0)).contains(title));
		assertDetailOpens(activity, items.get(0));
	}

	@Test
	public void streamingListsTheProvidersOffersAndSwitchesProvider() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		start.findViewById(R.id.nav_btn_quick_streaming).performClick();
		final Activity activity = next(start);
		assertEquals(StreamingListingActivity.class, activity.getClass());

		final Channel[] providers = AbstractSession.getStreamingChannels();
		final ViewGroup buttons = activity.findViewById(R.id.streaming_provider_container);
		// There is one provider button for each streaming channel of the session, in the same
		// order as getStreamingChannels.
		assertEquals(providers.length, buttons.getChildCount());
		// Clicks the first provider that is not already selected and waits until its offers draw
		// its name; break leaves the other providers untouched.
		for (int i = 0; i < providers.length; i++) {
			if (!buttons.getChildAt(i).isSelected()) {
				buttons.getChildAt(i).performClick();
				final String name = providers[i].getNameClean();
				waitFor(() -> drawn(firstItem(activity)).contains(name));
				break;
			}
		}
		final String provider = ((TextView) activity.findViewById(R.id.navigation_top_title_secondary)).getText().toString();
		for (ListingBroadcastItemView item : find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class)) {
			// Each item's first drawn text, its provider, must be a prefix of the secondary title.
			assertTrue("offer of " + provider + ": " + drawn(item), provider.startsWith(drawn(item).get(0)));
		}
		assertDetailOpens(activity, firstItem(activity));
		// the time menu's last entry goes back to all providers
		assertTimeMenuOpens(activity);
		final RecyclerView menu = activity.findViewById(R.id.recyclerViewTime);
		// The last menu entry may lie below the visible part, so the menu is scrolled to it before
		// clickMenuItem searches the laid-out entries.
		menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
		clickMenuItem(menu, "Alle Anbieter");
		waitFor(() -> "Alle Anbieter".contentEquals(((TextView) activity.findViewById(R.id.navigation_top_title_secondary)).getText()));
	}

	@Test
	public void rememberedWithTheAccountReachesItIsListedWithItsAlarmAndForgotten() throws Exception {
		final Activity login = Screens.click(StartApp.launch(), R.id.nav_btn_login);
		((TextView) login.findViewById(R.id.myklackLoginUsername)).setText("tester");
		((TextView) login.findViewById(R.id.myklackLoginPassword)).setText("geheim1");
		// Logs in with the account the server knows; runForResult runs the login screen until it
		// returns its result.
		login.findViewById(R.id.myklackLoginSubmit).performClick();
		Screens.runForResult(login);
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		// the offer the account holds in the data file reached the device at the login
		start.findViewById(R.id.nav_btn_tvplaner).performClick();
		final View planer = next(start).findViewById(R.id.recyclerView);
		assertTrue("in Meine Sendungen: " + drawn(planer), drawn(planer).contains("Die lange Nacht"));
		// POST_NOTIFICATIONS is granted so that remembering with a reminder can go ahead.
		shadowOf(start.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		start.onTimeSelected(Time.Tomorrow);
		// the second channel's first broadcast tomorrow (the first one's is remembered by another test)
		final View item = find(start.findViewById(R.id.recyclerView), ListingBroadcastRowView.class).get(1);
		// Retries until the long click is handled and a popup is started; peek leaves that intent
		// queued for choose to take.
		waitFor(() -> find(item, ListingBroadcastItemView.class).get(0).performLongClick() && shadowOf(start).peekNextStartedActivity() != null);
		final long id = shadowOf(start).peekNextStartedActivity().getLongExtra("rememberSelectionItemId", 0);

		// with the device's list at its limit the remember is refused before the account is asked
		final int limit = AbstractSession.getInstance().aWatchItemLimit;
		// Setting the limit to the current count makes the device's list full; the old limit is
		// put back right after the attempt.
		AbstractSession.getInstance().aWatchItemLimit = WatchItemManager.getWatchItemCount();
		assertEquals(ModificationResult.LimitReached, choose(start, RememberType.Remember15));
		AbstractSession.getInstance().aWatchItemLimit = limit;
		// the listing resumes below the closed popup and shows the result's message
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(start);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(start);
		assertTrue(StartApp.texts(start.findViewById(R.id.shortmessage)).toString().contains("bereits erreicht"));
		// account() logs in afresh and lists the account's watch items; the broadcast's "\"id\":"
		// entry must not be among them.
		assertFalse("the account does not hold it", account().contains("\"id\":" + id));

		find(item, ListingBroadcastItemView.class).get(0).performLongClick();
		// Same broadcast: Added puts it in the watch list, schedules an alarm and stores it on the
		// account, and DontRemember then takes it out of the list and off the account.
		assertEquals(ModificationResult.Added, choose(start, RememberType.Remember15));
		assertNotNull("listed in Meine Sendungen", WatchItemManager.getItem(id));
		assertNotNull("its reminder", shadowOf((AlarmManager) start.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue("the account holds it", account().contains("\"id\":" + id));

		find(item, ListingBroadcastItemView.class).get(0).performLongClick();
		assertEquals(ModificationResult.Removed, choose(start, RememberType.DontRemember));
		assertNull(WatchItemManager.getItem(id));
		assertFalse("the account dropped it", account().contains("\"id\":" + id));

		// a new stand-in knows no session: it refuses the remember, and the device keeps nothing
		StartApp.stopServer();
		// Restarting the server loses the login's session, so the next remember fails.
		StartApp.startServer();
		find(item, ListingBroadcastItemView.class).get(0).performLongClick();
		assertEquals(ModificationResult.Failure, choose(start, RememberType.Remember15));
		assertNull(WatchItemManager.getItem(id));
	}

	@Test
	public void aRememberedStreamOfferStaysWhileItIsAvailable() throws Exception {
		final Activity streaming = streamOfferPopup(0);
		final long id = shadowOf(streaming).peekNextStartedActivity().getLongExtra("rememberSelectionItemId", 0);
		assertEquals(ModificationResult.Added, choose(streaming, RememberType.RememberWithoutNotificaton));
		// A refresh must keep an offer that is still listed.
		WatchItemManager.refreshWatchItems(streaming);
		assertNotNull("kept after the refresh", WatchItemManager.getItem(id));
	}

	@Test
	public void meineSendungenOffersToRemoveARememberedOfferWithoutData() throws Exception {
		// The last offer of the second provider is remembered, and the planner then raises
		// MissingBroadcastsDialogFragment for it.
		final Activity streaming = streamOfferPopup(1);
		final long id = shadowOf(streaming).peekNextStartedActivity().getLongExtra("rememberSelectionItemId", 0);
		choose(streaming, RememberType.RememberWithoutNotificaton);
		streaming.findViewById(R.id.nav_btn_tvplaner).performClick();
		final FragmentActivity planer = (FragmentActivity) next(streaming);
		waitFor(() -> planer.getSupportFragmentManager().findFragmentByTag(MissingBroadcastsDialogFragment.TAG) != null);
		final View dialog = ((DialogFragment) planer.getSupportFragmentManager().findFragmentByTag(MissingBroadcastsDialogFragment.TAG)).requireView();
		assertEquals(planer.getString(R.string.textMissingBroadcasts01), ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
		final RecyclerView.Adapter<?> rows = ((RecyclerView) planer.findViewById(R.id.recyclerView)).getAdapter();
		// Confirming removes the item from the watch list at once; the list loses one row later,
		// hence the wait against the count taken before.
		final int shown = rows.getItemCount();
		dialog.findViewById(R.id.btn_yes).performClick();
		assertNull("removed", WatchItemManager.getItem(id));
		waitFor(() -> rows.getItemCount() == shown - 1);
	}

	@Test
	public void rememberPopupShowsPastTimesDisabled() throws Exception {
		final Activity streaming = streamOfferPopup(0);
		// Screens.open builds the popup the streaming screen started; its rows are TextViews at
		// RememberType ordinal positions.
		final ListView choices = Screens.open(shadowOf(streaming).getNextStartedActivity()).findViewById(R.id.popupdialog_listview);
		final TextView past = (TextView) choices.getChildAt(RememberType.Remember15.ordinal());
		final TextView open = (TextView) choices.getChildAt(RememberType.DontRemember.ordinal());
		// For this offer Remember15 is disabled and DontRemember enabled, and the two must be
		// drawn in different text colors.
		assertFalse(past.isEnabled());
		assertTrue(open.isEnabled());
		assertNotEquals("drawn apart", open.getCurrentTextColor(), past.getCurrentTextColor());
	}

	@Test
	public void timeButtonOpensTheTimeMenuOnProgramAndStreaming() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		// The same check runs on the program start and on the streaming screen reached from it.
		assertTimeMenuOpens(start);
		start.findViewById(R.id.nav_btn_quick_streaming).performClick();
		assertTimeMenuOpens(next(start));
	}

	@Test
	public void dateTimePickerFitsTheScreenAndThePickedTimeReachesTheListing() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// what the time menu's "Datum/Uhrzeit wählen" does
		activity.onTimeSelected(Time.OtherDateTime);
		idle();
		final Dialog picker = ShadowDialog.getLatestDialog();
		final View submit = picker.findViewById(de.gong.base.R.id.submit);
		final int[] at = new int[2];
		submit.getLocationInWindow(at);
		// The submit button must have a height and its bottom must lie inside the dialog's decor
		// view.
		assertTrue("Übernehmen shown in the window", submit.getHeight() > 0 && at[1] + submit.getHeight() <= picker.getWindow().getDecorView().getHeight());

		// tomorrow (the date wheel starts three days back) at 21:00
		((IWheelView) picker.findViewById(de.gong.base.R.id.date)).setCurrentItem(4);
		((IWheelView) picker.findViewById(de.gong.base.R.id.hour)).setCurrentItem(21);
		((IWheelView) picker.findViewById(de.gong.base.R.id.minute)).setCurrentItem(0);
		// Submitting with the wheels set as above, date item 4, hour 21 and minute 0, must give
		// the title "Morgen 21:00".
		submit.performClick();
		waitFor(() -> "Morgen 21:00".contentEquals(((TextView) activity.findViewById(R.id.navigation_top_title_secondary)).getText())
				&& find(activity.findViewById(R.id.recyclerView), ListingBroadcastRowView.class).stream().allMatch(row -> {
					// each row shows the broadcast running at 21:00
					final String[] span = drawn(row).get(1).split("-");
					// A span covers 21:00 if it starts at or before 21:00 and ends after it; for
					// "20:45-00:10" the end "00:10" sorts before the start, so it counts as
					// running past midnight and covers 21:00.
					return span[0].compareTo("21:00") <= 0 && (span[1].compareTo("21:00") > 0 || span[1].compareTo(span[0]) < 0);
				}));
		// "Filter zurücksetzen" drops the picked time
		Screens.clickable(Screens.findText(activity.findViewById(R.id.mainframe), "Filter zurücksetzen")).performClick();
		// After the reset the secondary title starts with "Heute" again.
		waitFor(() -> ((TextView) activity.findViewById(R.id.navigation_top_title_secondary)).getText().toString().startsWith("Heute"));
	}

	@Test
	public void streamingRowsOutsideTheFlatRateTintOnlyThePictureOverTheirOwnTint() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		start.findViewById(R.id.nav_btn_quick_streaming).performClick();
		final Activity activity = next(start);
		int tinted = 0;
		for (ListingBroadcastItemView item : find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class)) {
			final View shader = item.findViewById(R.id.shader_placeholder);
			// Items whose shader is not visible are inside the flat rate and are skipped.
			if (shader.getVisibility() != View.VISIBLE) continue;
			// For each tinted item the shader's right edge must not pass the left edge of its info
			// view, so only the picture gets the shader's tint.
			tinted++;
			// the text area tints itself
			assertTrue("shader ends before the text", shader.getRight() <= find(item, ListingBroadcastInfoView.class).get(0).getLeft());
		}
		// At least one tinted item must be listed, or the loop checked nothing.
		assertTrue("an offer outside the flat rate listed", tinted > 0);
	}

	@Test
	public void anOfferWithTwoStreamsOpensTheChooserAndThePickedStream() throws Exception {
		final ActivityController<ProgramDetailActivity> controller = langeNachtDetail();
		// Clicking the offer's watch button opens the stream chooser, because this offer has two
		// streams.
		Screens.clickable(Screens.findText(controller.get().getWindow().getDecorView(), "Jetzt bei Streamflix ansehen")).performClick();
		idle();
		// turning the phone keeps the chooser
		final FragmentActivity detail = controller.recreate().get();
		idle();

		final DialogFragment chooser = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(MultiStreamChooseDialogFragment.TAG);
		assertNotNull("German version offered", Screens.findText(chooser.getView(), "Sprachen: Deutsch"));
		Screens.clickable(Screens.findText(chooser.getView(), "Sprachen: Französisch")).performClick();
		// Picking the French stream starts an intent whose data URL ends with that stream's path.
		assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().endsWith("/watch/7/film_nacht/fr"));
	}

	@Test
	public void anOfferRememberedInItsDetailBeforeNotificationsAreAllowedIsRememberedOnce() throws Exception {
		final ProgramDetailActivity detail = langeNachtDetail().get();
		final long id = ((ShortBroadcastInfo) detail.getIntent().getParcelableExtra("shortInfo")).broadcastId;
		// Whether the broadcast is already remembered, for example by an earlier test, sets the
		// expected outcome: after one remember action the state must be the reverse.
		final boolean remembered = WatchItemManager.getItem(id) != null;
		// Denied first, so the planner button asks for the permission; the grant is then set and
		// the result is delivered by hand with PERMISSION_GRANTED.
		shadowOf(detail.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		detail.findViewById(R.id.navigation_button_tvplaner).performClick();
		final ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		// Exactly one change means the broadcast was remembered once: a second remember would have
		// reversed it.
		assertEquals("remembered", !remembered, WatchItemManager.getItem(id) != null);
	}

	@Test
	public void overviewTitleFitsBesideTheTopButtons() throws Exception {
		final Activity overview = Screens.click(StartApp.launch(), R.id.nav_btn_quick_overview);
		final TextView title = overview.findViewById(R.id.navigation_top_title_primary);
		assertEquals("Hauptsender", title.getText().toString());
		// getEllipsisCount(0) is the number of chars cut from the first line, so 0 means the whole
		// title is shown.
		assertEquals("letters cut off", 0, title.getLayout().getEllipsisCount(0));
	}

	/*
	 * Helpers
	 */

	/**
	 * Streaming, the provider's last offer long-clicked: the remember popup is started for it.
	 */
	private static Activity streamOfferPopup(int provider) throws Exception {
		// Launches the app, opens streaming, picks the provider by index, waits until its name is
		// drawn and long-clicks its last offer; the popup intent stays queued for the caller to
		// take.
		final Activity start = StartApp.launch();
		start.findViewById(R.id.nav_btn_quick_streaming).performClick();
		final Activity streaming = next(start);
		final String name = AbstractSession.getStreamingChannels()[provider].getNameClean();
		((ViewGroup) streaming.findViewById(R.id.streaming_provider_container)).getChildAt(provider).performClick();
		waitFor(() -> drawn(firstItem(streaming)).contains(name));
		final List<ListingBroadcastItemView> items = find(streaming.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		items.get(items.size() - 1).performLongClick();
		return streaming;
	}

	/**
	 * Streaming, the offer "Die lange Nacht" clicked: its detail screen, once it offers the stream.
	 */
	private static ActivityController<ProgramDetailActivity> langeNachtDetail() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		start.findViewById(R.id.nav_btn_quick_streaming).performClick();
		final Activity streaming = next(start);
		// Clicks each item that draws the title; the last started intent is then built into a
		// controller so callers can also recreate the screen.
		for (ListingBroadcastItemView item : find(streaming.findViewById(R.id.recyclerView), ListingBroadcastItemView.class)) {
			if (drawn(item).contains("Die lange Nacht")) item.performClick();
		}
		final ActivityController<ProgramDetailActivity> detail = Robolectric.buildActivity(ProgramDetailActivity.class, shadowOf(streaming).getNextStartedActivity()).setup();
		waitFor(() -> Screens.findText(detail.get().getWindow().getDecorView(), "Jetzt bei Streamflix ansehen") != null);
		return detail;
	}

	/**
	 * Picks the type in the remember popup the activity started, runs the progress dialog that follows with an
	 * account, hands the popup's result back to the activity and gives it.
	 */
	private static ModificationResult choose(Activity from, RememberType type) throws Exception {
		// Takes the intent started for a result, builds the popup and clicks the row whose
		// position is the type's ordinal.
		final Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		final Activity popup = Screens.open(started);
		final ListView choices = popup.findViewById(R.id.popupdialog_listview);
		choices.performItemClick(choices.getChildAt(type.ordinal()), type.ordinal(), type.ordinal());
		// A popup that is not yet finishing still has work left, the progress step with the
		// account, and is run until it sets its result.
		if (!popup.isFinishing()) {
			Screens.runForResult(popup);
		}
		// receiveResult passes the popup's result code and data back to the starting activity, and
		// idle lets it act on them.
		shadowOf(from).receiveResult(started, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		idle();
		// Result codes are ModificationResult ordinals plus one, so code 1 maps to values()[0].
		return ModificationResult.values()[shadowOf(popup).getResultCode() - 1];
	}

	/** The account's remembered broadcasts as the stand-in tells them at a login. */
	private static String account() throws Exception {
		// The "watchItems" array is returned as text; callers search it for "\"id\":" followed by
		// the broadcast id.
		return SettingsScreenTest.login().getJSONArray("watchItems").toString();
	}

	/**
	 * Taps "Zeit" in the top bar and waits for the time menu.
	 */
	private static void assertTimeMenuOpens(Activity activity) throws InterruptedException {
		final DrawerView menu = activity.findViewById(R.id.klack_time);
		Screens.findText(activity.findViewById(R.id.nav_top), "Zeit").performClick();
		// The time menu is a DrawerView, so the wait ends once isDrawerOpen reports it open.
		waitFor(menu::isDrawerOpen);
	}

	/**
	 * Clicks the item and checks that the detail screen is started for the broadcast the item draws.
	 */
	private static void assertDetailOpens(Activity activity, ListingBroadcastItemView item) {
		// The texts are read before the click, so they belong to the item that started the detail;
		// the broadcast found by the intent's id must have its clean title among them.
		final List<String> drawn = drawn(item);
		assertTrue("click handled", item.performClick());
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(ProgramDetailActivity.class.getName(), intent.getComponent().getClassName());
		final ShortBroadcastInfo info = intent.getParcelableExtra("shortInfo");
		final BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(info.broadcastId);
		assertNotNull("detail of a loaded broadcast", broadcast);
		assertTrue(broadcast.getCleanTitle() + " drawn in " + drawn, drawn.contains(broadcast.getCleanTitle()));
	}

	/**
	 * Clicks the entry with the text in a drawer's menu list once it is laid out.
	 */
	private static void clickMenuItem(RecyclerView menu, String text) throws InterruptedException {
		// Waits for the menu's first layout; the last TextView with exactly this text is used, and
		// the loop below climbs its parents until it reaches a clickable view.
		waitFor(() -> menu.getChildCount() > 0);
		View entry = null;
		for (View v : find(menu, TextView.class)) {
			if (text.contentEquals(((TextView) v).getText())) entry = v;
		}
		assertNotNull(text + " in the menu", entry);
		while (!entry.isClickable()) entry = (View) entry.getParent();
		entry.performClick();
	}

	/**
	 * The current channel group the listing names in its title.
	 */
	private static ChannelGroup shownGroup(Activity activity) {
		// Matches the primary title against the clean names of all current groups and throws
		// AssertionError when none matches.
		final String title = ((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText().toString();
		for (ChannelGroup group : AbstractSession.getInstance().getCurrentAllChannelGroups()) {
			if (title.equals(group.getNameClean())) return group;
		}
		throw new AssertionError("no group " + title);
	}

	/**
	 * Gives null when no row is visible; a caller that dereferences it inside waitFor gets a
	 * NullPointerException that counts as not yet.
	 */
	private static ListingBroadcastRowView firstRow(Activity activity) {
		final List<ListingBroadcastRowView> rows = find(activity.findViewById(R.id.recyclerView), ListingBroadcastRowView.class);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static ListingBroadcastItemView firstItem(Activity activity) {
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * Builds the screen the activity started last and waits for its list.
	 */
	@SuppressWarnings("unchecked")
	private static Activity next(Activity from) throws Exception {
		// Builds and sets up the activity class named by the last started intent, then waits until
		// its recyclerView has items, so every screen reached this way must have a list with
		// items.
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		waitFor(() -> StartApp.hasListItems(activity.findViewById(R.id.recyclerView)));
		return activity;
	}

	private static void idle() {
		// Runs every task that is due on the main looper, so posted UI work finishes before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 50 ms for up to 20 seconds and idles the main looper before each check; a
	 * RuntimeException such as NullPointerException on a view that is not there yet counts as
	 * false. A last check after the deadline fails with "timed out" or lets its exception through.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000L; System.currentTimeMillis() < end; Thread.sleep(50L)) {
			idle();
			try {
				if (condition.getAsBoolean()) return;
			} catch (RuntimeException e) {
				// not there yet
			}
		}
		idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Returns the visible views of the type under view, in depth-first order.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		final List<T> found = new ArrayList<>();
		collect(view, type, found);
		return found;
	}

	/**
	 * Views that are not VISIBLE are skipped along with their whole subtree, and a match is not
	 * searched further, so views of the same type nested inside a match are not listed.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/**
	 * The texts a view draws (the listing rows draw theirs on the canvas), in drawing order.
	 */
	private static List<String> drawn(View view) {
		final List<ListingBroadcastInfoView> infos = find(view, ListingBroadcastInfoView.class);
		final List<String> texts = new ArrayList<>();
		// If exactly one ListingBroadcastInfoView is inside, only that view is drawn, so the texts
		// of the surrounding row or item are left out; otherwise the whole view is drawn.
		if (infos.size() == 1) view = infos.get(0);
		// The bitmap is at least 1x1 because createBitmap rejects a zero size, which a view not
		// yet laid out would give; both drawText overrides record the trimmed text instead of
		// painting it.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text.trim());
			}

			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				texts.add(text.subSequence(start, end).toString().trim());
			}
		};
		view.draw(canvas);
		return texts;
	}
}
