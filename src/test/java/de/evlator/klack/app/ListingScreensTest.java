package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();

		final List<ListingBroadcastRowView> rows = find(activity.getWindow().getDecorView(), ListingBroadcastRowView.class);
		assertFalse("no channel rows", rows.isEmpty());
		// each row draws its channel's name and the time span of the broadcast it shows
		final List<String> names = new ArrayList<>();
		for (int id : shownGroup(activity).getChannels()) {
			names.add(AbstractSession.getChannelById(id).getNameClean());
		}
		for (ListingBroadcastRowView row : rows) {
			final List<String> drawn = drawn(row);
			assertTrue("row draws a channel of the group: " + drawn, names.contains(drawn.get(0)));
			assertTrue("row draws a time span: " + drawn, drawn.get(1).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
		}

		assertDetailOpens(activity, find(rows.get(0), ListingBroadcastItemView.class).get(0));
	}

	@Test
	public void programRowPagesToTheNextBroadcastAndTheTitleFollowsItsTime() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// the time menu's 20:15: every row of the stand-in has later broadcasts that evening
		activity.onTimeSelected(Time.PrimeTime);
		waitFor(() -> firstRow(activity).isDraggableRight());
		final String before = drawn(firstRow(activity)).get(1);

		// the drag slider's click pages the row on
		final ListingBroadcastRowView row = firstRow(activity);
		row.findViewById(R.id.bc_list_row_drag_slider_container).performClick();
		waitFor(() -> {
			drawn(activity.findViewById(R.id.recyclerView));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return row.getScrollState() == ListingBroadcastRowView.SCROLL_STATE_IDLE;
		});

		final String after = drawn(firstRow(activity)).get(1);
		assertFalse("row paged from " + before, before.equals(after));
		assertTrue("title shows the new start " + after + " in " + StartApp.texts(activity.getWindow().getDecorView()),
				((TextView) activity.findViewById(R.id.navigation_top_title_secondary)).getText().toString().endsWith(after.substring(0, 5)));
	}

	@Test
	public void programListsTheGroupChosenInTheGroupsMenu() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		ChannelGroup other = null;
		for (ChannelGroup group : AbstractSession.getInstance().getCurrentChannelGroups()) {
			if (group != shownGroup(activity) && !group.isStreaming) other = group;
		}
		final String name = other.getNameClean();

		for (View v : find(activity.findViewById(R.id.nav_top), TextView.class)) {
			if ("Gruppen".contentEquals(((TextView) v).getText())) v.performClick();
		}
		clickMenuItem(activity.findViewById(R.id.recyclerViewChannelGroups), name);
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
		final Channel channel = AbstractSession.getChannelById(shownGroup(activity).getChannels()[1]);

		// what the channel menus do on a pick
		activity.onChannelClicked(channel);
		waitFor(() -> activity.getBroadcastAdapter() instanceof ChannelRecyclerAdapter && activity.getBroadcastAdapter().getItemCount() > 1);

		assertEquals(channel.getNameClean(), ((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText().toString());
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		assertTrue("several broadcasts listed", items.size() > 1);
		for (ListingBroadcastItemView item : items) {
			assertEquals(channel.getNameClean(), drawn(item).get(0));
		}
		assertDetailOpens(activity, items.get(0));
	}

	@Test
	public void genreListingFromTheGenresMenuOpensDetail() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		activity.onTimeSelected(Time.PrimeTime);

		activity.findViewById(R.id.nav_btn_quick_genres).performClick();
		clickMenuItem(activity.findViewById(R.id.recyclerViewGenres), "Spielfilme");
		waitFor(() -> activity.getBroadcastAdapter() instanceof GenreRecyclerAdapter && StartApp.hasListItems(activity.findViewById(R.id.recyclerView)));

		assertEquals("Spielfilme", ((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText().toString());
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
		for (ListingBroadcastItemView item : items) {
			assertTrue("a film: " + drawn(item), drawn(item).stream().anyMatch(t -> t.startsWith("Spielfilm")));
		}
		assertDetailOpens(activity, items.get(0));
	}

	@Test
	public void adsFromTheAppDataShowInTheListingBesideEveryRowAndInDetailTipsAndOverview() throws Exception {
		// a user past the ad start minimums (AdsFactory reads the count of app starts once per process)
		final java.lang.reflect.Field starts = AdsFactory.class.getDeclaredField("sAppStartCounts");
		starts.setAccessible(true);
		final Object before = starts.get(null);
		starts.set(null, new int[] { 15, 15 });
		try {
			final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
			final RecyclerView list = activity.findViewById(R.id.recyclerView);
			waitFor(() -> !find(list, GamNativeAdViewListing.class).isEmpty());
			assertEquals("a row for every channel", shownGroup(activity).getChannels().length, find(list, ListingBroadcastRowView.class).size());

			for (View opener : new View[] { firstItem(activity), activity.findViewById(R.id.nav_btn_quick_tips), activity.findViewById(R.id.nav_btn_quick_overview) }) {
				final Activity screen = Screens.click(activity, opener);
				waitFor(() -> !find(screen.getWindow().getDecorView(), GamNativeAdViewListing.class).isEmpty());
			}
		} finally {
			starts.set(null, before);
		}
	}

	@Test
	public void theErrorBarLeavesTheResetFilterButtonFree() throws Exception {
		final ProgramListingActivity activity = (ProgramListingActivity) StartApp.launch();
		// what the listing shows when its broadcasts fail to load
		activity.setShortMessage("Es ist ein Fehler aufgetreten");
		final View bar = activity.findViewById(R.id.shortmessage);
		final View button = Screens.clickable(Screens.findText(activity.findViewById(R.id.mainframe), "Filter zurücksetzen"));
		waitFor(() -> bar.getHeight() > 0);
		final int[] barAt = new int[2], buttonAt = new int[2];
		bar.getLocationOnScreen(barAt);
		button.getLocationOnScreen(buttonAt);
		assertTrue("button bottom " + (buttonAt[1] + button.getHeight()) + " above the bar at " + barAt[1], buttonAt[1] + button.getHeight() <= barAt[1]);
	}

	@Test
	public void widgetSportOpensTheSportListing() throws Exception {
		StartApp.launch();
		final Activity activity = Screens.open(HomeWidgetTest.clickWidget(R.id.appwidget_sport));
		waitFor(() -> "Sport".contentEquals(((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText()));
	}

	@Test
	public void searchResultsFromTheQuickSearchScrollAndOpenDetail() throws Exception {
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		((TextView) start.findViewById(R.id.quicksearch)).setText("Klinik");
		start.onQuickSearchSubmit(null);
		final Activity activity = next(start);
		assertEquals(SearchResultListingActivity.class, activity.getClass());

		final RecyclerView list = activity.findViewById(R.id.recyclerView);
		assertTrue("match drawn", drawn(list).contains("Klinik am See"));
		// scrolled to the end, the last match is bound and drawn
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idle();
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
		// a long click opens the remember popup for the broadcast
		final Intent[] popup = new Intent[1];
		waitFor(() -> {
			firstItem(start).performLongClick();
			popup[0] = shadowOf(start).getNextStartedActivity();
			return popup[0].getIntExtra("rememberSelectionTime", 0) > System.currentTimeMillis() / 1000L;
		});
		final String title = popup[0].getStringExtra("rememberSelectionItemTitle");
		// its choice stores the broadcast
		final RememberSelectionActivity remember = (RememberSelectionActivity) Robolectric.buildActivity(RememberSelectionActivity.class, popup[0]).setup().get();
		final ListView choices = remember.findViewById(R.id.popupdialog_listview);
		final int position = RememberType.RememberWithoutNotificaton.ordinal();
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);

		start.findViewById(R.id.nav_btn_tvplaner).performClick();
		final Activity activity = next(start);
		assertEquals(TVPlanerListingActivity.class, activity.getClass());
		final List<ListingBroadcastItemView> items = find(activity.findViewById(R.id.recyclerView), ListingBroadcastItemView.class);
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
		assertEquals(providers.length, buttons.getChildCount());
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
			assertTrue("offer of " + provider + ": " + drawn(item), provider.startsWith(drawn(item).get(0)));
		}
		assertDetailOpens(activity, firstItem(activity));
	}

	/*
	 * Helpers
	 */

	/**
	 * Clicks the item and checks that the detail screen is started for the broadcast the item draws.
	 */
	private static void assertDetailOpens(Activity activity, ListingBroadcastItemView item) {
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
		final String title = ((TextView) activity.findViewById(R.id.navigation_top_title_primary)).getText().toString();
		for (ChannelGroup group : AbstractSession.getInstance().getCurrentAllChannelGroups()) {
			if (title.equals(group.getNameClean())) return group;
		}
		throw new AssertionError("no group " + title);
	}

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
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		waitFor(() -> StartApp.hasListItems(activity.findViewById(R.id.recyclerView)));
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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

	private static <T extends View> List<T> find(View view, Class<T> type) {
		final List<T> found = new ArrayList<>();
		collect(view, type, found);
		return found;
	}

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
		if (infos.size() == 1) view = infos.get(0);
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
