/*
 * Exercises the overview matrix, the tips pager, the detail screen with its remember drawer, the
 * gallery, deep links and the streaming list under Robolectric, against a server started once per
 * class. Each test starts from StartApp.launch and moves as a user would: click or the touch
 * helpers act on a view, then follow builds the activity started last from its intent. Answers
 * arrive in real time, so waitFor retries a check for up to 20 seconds. Between tries, settle
 * advances both the looper clock and the wall clock.
 */
package de.evlator.klack.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidqa.IWheelView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.evlator.gong.app.AlarmReceiver;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.ui.DetailTextView;
import de.evlator.klack.ui.ListingBroadcastItemView;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overview, the tips, the detail screen with its remember action, and the gallery, each reached from the
 * app's start the way a user goes there, with data from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class OverviewAndDetailTest {

	/**
	 * The server must answer before any test launches the app; it stays up for every test in the
	 * class.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void overviewDrawsChannelsAndBroadcastsScrollsBothWaysAndOpensDetails() throws Exception {
		// The quick-overview button only records a started intent; follow builds
		// BroadcastMatrixActivity from it.
		final BroadcastMatrixActivity overview = (BroadcastMatrixActivity) follow(click(StartApp.launch(), R.id.nav_btn_quick_overview));
		final View matrix = overview.findViewById(de.gong.base.R.id.matrix);
		// Channel names of the default group in column order; the first and last are used to tell
		// whether horizontal scrolling moved the view.
		final int[] channels = AbstractSession.getInstance().getCurrentDefaultChannelGroup().getChannels();
		final List<String> names = new ArrayList<>();
		for (int channel : channels) {
			names.add(AbstractSession.getChannelById(channel).getNameClean());
		}
		final String first = names.get(0), last = names.get(names.size() - 1);

		// the program arrives for the columns the view draws: a text that is neither a time nor a channel is a title
		waitFor(() -> drawnTexts(matrix).stream().anyMatch(t -> !t.matches("\\d\\d:\\d\\d") && !names.contains(t)));
		// At the start position the first channel's header is drawn.
		assertTrue(drawnTexts(matrix).contains(first));
		assertFalse("the last channel lies right of the screen", drawnTexts(matrix).contains(last));

		// Read before the drag so the drag can be measured: 600 pixels up must move the shown time
		// on by at least 3600.
		final int time = overview.getCurrentUsedTime();
		drag(matrix, 0, -600);
		assertTrue("dragging up shows later hours", overview.getCurrentUsedTime() >= time + 3600);
		drag(matrix, -400, 0);
		assertTrue("dragging left shows the last channel", drawnTexts(matrix).contains(last));

		// Dragging right by the same 400 pixels brings the first column back under the tap point
		// at a third of the width.
		drag(matrix, 400, 0);
		// a tap on the broadcast in the first column, once the program of the hours dragged to has arrived
		waitFor(() -> {
			drawnTexts(matrix);
			// Each try draws first, so the matrix asks for the hours dragged to, then taps; the
			// loop ends once a tap has started a screen.
			tap(matrix, matrix.getWidth() / 3f, matrix.getHeight() / 2f);
			return shadowOf(overview).peekNextStartedActivity() != null;
		});
		// Peeked, not taken, so follow below still finds the intent in the queue.
		final ShortBroadcastInfo info = shadowOf(overview).peekNextStartedActivity().getParcelableExtra("shortInfo");
		assertEquals(channels[0], info.channelId);
		final Activity detail = follow(overview);
		assertEquals(ProgramDetailActivity.class, detail.getClass());
		// The detail screen's secondary title line shows the channel name.
		assertEquals(first, ((TextView) detail.findViewById(R.id.navigation_top_title_secondary)).getText().toString());
	}

	@Test
	public void overviewShowsADayPickedInTheSameGroup() throws Exception {
		final BroadcastMatrixActivity overview = (BroadcastMatrixActivity) follow(click(StartApp.launch(), R.id.nav_btn_quick_overview));
		final View matrix = overview.findViewById(de.gong.base.R.id.matrix);
		// Switches to the channel group at index 2, as the group menu would, without opening the
		// menu.
		overview.onChannelGroupSelected(2);
		// drawing asks for the group's program of today
		drawnTexts(matrix);
		// what the time menu's "Datum/Uhrzeit wählen" does: the day after tomorrow (the date wheel starts three days back) at 21:00
		overview.onTimeSelected(Time.OtherDateTime);
		// onTimeSelected opened the date and time picker dialog; the wheels are set on the dialog
		// directly.
		final Dialog picker = ShadowDialog.getLatestDialog();
		((IWheelView) picker.findViewById(de.gong.base.R.id.date)).setCurrentItem(5);
		((IWheelView) picker.findViewById(de.gong.base.R.id.hour)).setCurrentItem(21);
		((IWheelView) picker.findViewById(de.gong.base.R.id.minute)).setCurrentItem(0);
		// Submitting applies the wheel values; the matrix then has to load that evening before a
		// tap can open a broadcast.
		picker.findViewById(de.gong.base.R.id.submit).performClick();
		waitFor(() -> {
			drawnTexts(matrix);
			tap(matrix, matrix.getWidth() / 3f, matrix.getHeight() / 2f);
			return shadowOf(overview).peekNextStartedActivity() != null;
		});
		// Expected moment: now plus two days at 21:00, with seconds and milliseconds kept from
		// now, e.g. day D at 10:15:42 gives D+2 at 21:00:42.
		final Calendar picked = Calendar.getInstance();
		picked.add(Calendar.DAY_OF_YEAR, 2);
		picked.set(Calendar.HOUR_OF_DAY, 21);
		picked.set(Calendar.MINUTE, 0);
		// Epoch seconds, the unit the broadcast's time and timeEnd are compared in below.
		final int time = (int) (picked.getTimeInMillis() / 1000L);
		final BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(((ShortBroadcastInfo) shadowOf(overview).peekNextStartedActivity().getParcelableExtra("shortInfo")).broadcastId);
		// Overlap with one hour either side: the broadcast starts before 22:00 and ends after
		// 20:00 of the picked day.
		assertTrue("a broadcast of the picked evening", broadcast.time < time + 3600 && broadcast.timeEnd > time - 3600);
		assertEquals(ProgramDetailActivity.class, follow(overview).getClass());
	}

	@Test
	public void longPressInTheOverviewRemembersThroughTheSelection() throws Exception {
		final Activity overview = follow(click(StartApp.launch(), R.id.nav_btn_quick_overview));
		final View matrix = overview.findViewById(de.gong.base.R.id.matrix);
		// some hours ahead, where every broadcast starts in the future
		drag(matrix, 0, -1000);
		drag(matrix, 0, -1000);
		waitFor(() -> {
			drawnTexts(matrix);
			// Pressed 10 pixels above the bottom edge, the latest time on screen, at a third of
			// the width so it falls in the first column.
			longPress(matrix, matrix.getWidth() / 3f, matrix.getHeight() - 10f);
			return shadowOf(overview).peekNextStartedActivity() != null;
		});
		final Activity selection = follow(overview);
		assertEquals(RememberSelectionActivity.class, selection.getClass());

		final ListView types = selection.findViewById(R.id.popupdialog_listview);
		// The list rows are taken to follow RememberType order, so the ordinal serves as both row
		// position and child index.
		final int position = RememberType.RememberWithoutNotificaton.ordinal();
		types.performItemClick(types.getChildAt(position), position, types.getItemIdAtPosition(position));
		assertTrue(selection.isFinishing());
		// The selection screen reports a ModificationResult ordinal plus one as its result code;
		// the plus one keeps Added apart from RESULT_CANCELED, which is 0.
		assertEquals(ModificationResult.Added.ordinal() + 1, shadowOf(selection).getResultCode());
		final long id = selection.getIntent().getLongExtra("broadcastId", 0);
		// The watch item stores the broadcast's start time, not the time of the press.
		assertEquals("kept with the start of the broadcast", BroadcastFactoryNG.findBroadcastFast(id).time, WatchItemManager.getItem(id).getStartTime());
	}

	@Test
	public void tipsShowTheHighlightsAndOpenDetails() throws Exception {
		final Activity tips = follow(click(StartApp.launch(), R.id.nav_btn_quick_tips));
		assertEquals(TipsActivity.class, tips.getClass());
		final AdapterView<?> pager = tips.findViewById(R.id.viewPager);
		// The selected view appears only after the highlights have arrived from the server.
		waitFor(() -> pager.getSelectedView() != null);

		assertTrue("more than one highlight", pager.getCount() > 1);
		final List<String> texts = StartApp.texts(pager.getSelectedView());
		assertTrue(texts.toString(), texts.contains("Beschreibung") && texts.contains("Wiederholungen"));
		assertTrue(StartApp.texts(tips.getWindow().getDecorView()).contains("Tipps heute"));

		// openRebroadcast only peeks, so the intent stays queued; this test checks the target
		// class and does not build the screen.
		final Intent next = openRebroadcast(tips);
		assertEquals(ProgramDetailActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tipsDotsShowEveryHighlightWithinTheScreen() throws Exception {
		final Activity tips = follow(click(StartApp.launch(), R.id.nav_btn_quick_tips));
		final AdapterView<?> pager = tips.findViewById(R.id.viewPager);
		final ViewGroup dots = tips.findViewById(R.id.highlight_dotty);
		// Waits for the dots as well, because the count check below is only meaningful once they
		// are built.
		waitFor(() -> pager.getSelectedView() != null && dots.getChildCount() > 1);
		assertEquals(pager.getCount(), dots.getChildCount());
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Each dot must lie inside the container's width: left at least 0 and right at most
			// the width.
			assertTrue("dot " + i + " on screen", dots.getChildAt(i).getLeft() >= 0 && dots.getChildAt(i).getRight() <= dots.getWidth());
		}
	}

	@Test
	public void fullScreenExitLeavesTheChannelHeadersFree() throws Exception {
		final Activity overview = follow(click(StartApp.launch(), R.id.nav_btn_quick_overview));
		// Screens.clickable is given the view with the text "Vollbild" and returns the view the
		// click is performed on.
		Screens.clickable(Screens.findText(overview.getWindow().getDecorView(), "Vollbild")).performClick();
		// The switch to full screen changes the layout; 300 ms of looper time and wall time let it
		// settle before positions are read.
		settle(Duration.ofMillis(300));
		final View exit = Screens.findText(overview.getWindow().getDecorView(), "Vollbild beenden");
		final int[] exitAt = new int[2], matrixAt = new int[2];
		exit.getLocationInWindow(exitAt);
		overview.findViewById(de.gong.base.R.id.matrix).getLocationInWindow(matrixAt);
		// Window y coordinates: the exit button's bottom edge must be at or above the matrix's top
		// edge, so it covers no channel header.
		assertTrue("button above the matrix", exitAt[1] + exit.getHeight() <= matrixAt[1]);
		Screens.clickable(exit).performClick();
		settle(Duration.ofMillis(300));
		assertTrue("the date line under the title is back", overview.findViewById(R.id.navigation_top_title_secondary).isShown());
	}

	@Test
	public void detailsShowTheBroadcastAndRememberSetsAReminder() throws Exception {
		final Activity detail = openDetailsFromTips();
		final List<String> texts = StartApp.texts(detail.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("Merken", "Beschreibung", "Wiederholungen", "Weitere Infos", "Ausstrahlung:")));
		for (int id : new int[] { R.id.item_image, R.id.item_title, R.id.item_person, R.id.item_rating, R.id.item_rebroadcasts }) {
			assertEquals(detail.getResources().getResourceEntryName(id), View.VISIBLE, detail.findViewById(id).getVisibility());
		}

		// Granted before the remember click, so the reminder can later post its notification.
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		click(detail, R.id.navigation_button_tvplaner);
		// The remember drawer's first child is the list of remember types.
		final ListView types = (ListView) ((ViewGroup) detail.findViewById(R.id.drawer_remember)).getChildAt(0);
		// Waits until the row at RememberAtStart's position exists before clicking it.
		waitFor(() -> types.getChildCount() > RememberType.RememberAtStart.ordinal());
		final int position = RememberType.RememberAtStart.ordinal();
		types.performItemClick(types.getChildAt(position), position, types.getItemIdAtPosition(position));

		final long id = ((ShortBroadcastInfo) detail.getIntent().getParcelableExtra("shortInfo")).broadcastId;
		assertEquals(RememberType.RememberAtStart, WatchItemManager.getRememberType(detail, id, RememberType.DontRemember));
		assertNotNull("listed in Meine Sendungen", WatchItemManager.getItem(id));
		final AlarmManager alarms = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent is unwrapped to the intent it carries. That
		// intent is then delivered to AlarmReceiver directly, as the system would when the alarm
		// fires.
		final Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		new AlarmReceiver().onReceive(detail, alarm);
		final NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification must carry the broadcast's title.
		assertEquals("the reminder names the broadcast", BroadcastFactoryNG.findBroadcastFast(id).getCleanTitle(),
				shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void galleryOpensFromTheDetailImages() throws Exception {
		final Activity detail = openDetailsFromTips();
		final Activity gallery = follow(click(detail, R.id.item_gallery));
		assertEquals(GalleryActivity.class, gallery.getClass());
		// The gallery's counter text begins with "Bild 1 von " once the images are loaded.
		waitFor(() -> StartApp.texts(gallery.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Bild 1 von ")));
	}

	@Test
	public void linkOpensTheDetailOfTheBroadcast() throws Exception {
		// The Tatort broadcast at prime time serves as a known target for the link.
		final long id = primeTimeOnTheFirstChannel();
		final Activity detail = openByLink(id);
		// The pager opened by the link selects the linked broadcast by its item id.
		assertEquals(id, ((AdapterView<?>) detail.findViewById(R.id.viewPager)).getSelectedItemId());
	}

	@Test
	public void dragScrollsTheDetailPageBeforeThePagerPages() throws Exception {
		final Activity detail = openByLink(primeTimeOnTheFirstChannel());
		final AdapterView<?> pager = detail.findViewById(R.id.viewPager);
		final int position = pager.getSelectedItemPosition();
		// A 500-pixel vertical drag must scroll the page's container while the pager stays on the
		// same position.
		drag(pager, 0, -500);
		assertTrue("page scrolled", pager.getSelectedView().findViewById(R.id.container).getScrollY() > 0);
		assertEquals(position, pager.getSelectedItemPosition());
	}

	@Test
	public void runningBroadcastShowsItsTimeBarAndWhatFollows() throws Exception {
		final Activity start = StartApp.launch();
		first(start.findViewById(R.id.recyclerView), ListingBroadcastItemView.class).performClick();
		final Activity detail = follow(start);
		waitFor(() -> detail.findViewById(R.id.item_after).getHeight() > 0);
		// The row of the following broadcast must be 70 dp tall; with the xhdpi qualifier, density
		// 2.0, that is 140 pixels.
		assertEquals(Math.round(70 * detail.getResources().getDisplayMetrics().density), detail.findViewById(R.id.item_after).getHeight());
		assertTrue("time bar shown", detail.findViewById(R.id.item_indicator).isShown() && detail.findViewById(R.id.item_indicator).getHeight() > 0);
	}

	@Test
	public void detailShowsTrailerFactsPersonsAndCreditsOfTheBroadcast() throws Exception {
		final Activity detail = openByLink(primeTimeOnTheFirstChannel());
		final View page = ((AdapterView<?>) detail.findViewById(R.id.viewPager)).getSelectedView();
		// the host's WebView takes no bounds, so its measure tells the share it gets
		final View trailer = page.findViewById(R.id.trailer_view);
		assertTrue(trailer.getMeasuredWidth() > 0);
		assertEquals(page.findViewById(R.id.media_container).getHeight(), trailer.getMeasuredHeight());
		// Each fact icon must be shown and laid out with a nonzero width.
		for (int id : new int[] { R.id.broadcast_details_facts_fsk, R.id.broadcast_details_facts_is_dolby, R.id.broadcast_details_facts_is_live,
				R.id.broadcast_details_facts_is_stereo, R.id.broadcast_details_facts_is_subtitle }) {
			assertTrue(detail.getResources().getResourceEntryName(id), page.findViewById(id).isShown() && page.findViewById(id).getWidth() > 0);
		}
		assertTrue("Dolby", page.findViewById(R.id.broadcast_details_facts_is_dolby).isSelected());
		assertFalse("not live", page.findViewById(R.id.broadcast_details_facts_is_live).isSelected());
		final List<String> persons = drawnTexts(page.findViewById(R.id.item_person));
		// The person list must hold the three cast names but not Tom Reich.
		assertTrue(persons.toString(), persons.containsAll(List.of("Petra Lang", "Anna Berg", "Jonas Feld")) && !persons.contains("Tom Reich"));
		// the Idee pair comes last: the Idee section names it
		assertTrue("Idee shown", page.findViewById(R.id.item_idea_header).isShown() && drawnTexts(page.findViewById(R.id.item_idea)).contains("Tom Reich"));
		// The description ends with the picture and text credit line.
		assertTrue(((DetailTextView) page.findViewById(R.id.item_description)).getText().toString().endsWith("Bild: Sender, Text: Sender"));
		final View calendar = Screens.findText(detail.getWindow().getDecorView(), "Kalender");
		// The "Kalender" view must start at or below the bottom of the pager.
		assertTrue("Kalender below the pages", calendar.getTop() >= detail.findViewById(R.id.viewPager).getBottom());
	}

	@Test
	public void streamedSeriesListsAllItsSeasonRowsWithoutAnEmptySeasonLine() throws Exception {
		final Activity start = StartApp.launch();
		final Activity streaming = follow(click(start, R.id.nav_btn_quick_streaming));
		waitFor(() -> StartApp.hasListItems(streaming.findViewById(R.id.recyclerView)));
		final ViewGroup list = streaming.findViewById(R.id.recyclerView);
		Intent series = null;
		// Clicks the first listing item of each row in turn. getNextStartedActivity removes each
		// intent, so every pass reads only its own click, until one opens "Klinik am See".
		for (int i = 0; series == null; i++) {
			first(list.getChildAt(i), ListingBroadcastItemView.class).performClick();
			final Intent intent = shadowOf(streaming).getNextStartedActivity();
			final long id = ((ShortBroadcastInfo) intent.getParcelableExtra("shortInfo")).broadcastId;
			if ("Klinik am See".equals(BroadcastFactoryNG.findBroadcastFast(id).getCleanTitle())) series = intent;
		}
		// Started again because the matching intent was taken from the queue; follow then takes
		// this one.
		streaming.startActivity(series);
		final Activity detail = follow(streaming);
		final View page = ((AdapterView<?>) detail.findViewById(R.id.viewPager)).getSelectedView();
		final RecyclerView seasons = page.findViewById(R.id.rv_seasons_and_episodes);
		waitFor(() -> seasons.getAdapter() != null && seasons.getAdapter().getItemCount() > 1);
		// Every season row is laid out as a child, so all rows fit without recycling.
		assertEquals(seasons.getAdapter().getItemCount(), seasons.getChildCount());
		// The season info line stays hidden.
		assertEquals(View.GONE, page.findViewById(R.id.item_season_info).getVisibility());
		// its persons lead with the idea credit: the "Idee" section names it, the cast list keeps both members
		assertTrue("Idee shown", page.findViewById(R.id.item_idea_header).isShown());
		assertTrue(drawnTexts(page.findViewById(R.id.item_idea)).contains("Eva Brand"));
		// The cast list keeps its header "Darsteller".
		assertEquals("Darsteller", ((TextView) page.findViewById(R.id.item_person_header)).getText().toString());
		assertTrue(drawnTexts(page.findViewById(R.id.item_person)).containsAll(List.of("Lisa Kern", "Paul Wendt")));
	}

	/**
	 * The id of the broadcast at 20:15 in the program's first row.
	 */
	private static long primeTimeOnTheFirstChannel() throws Exception {
		// The launched start screen is the program listing, so it can be told to jump to prime
		// time.
		final ProgramListingActivity start = (ProgramListingActivity) StartApp.launch();
		start.onTimeSelected(Time.PrimeTime);
		// A one-element array lets the lambda hand the id out.
		final long[] id = new long[1];
		waitFor(() -> {
			first(start.findViewById(R.id.recyclerView), ListingBroadcastItemView.class).performClick();
			final Intent intent = shadowOf(start).getNextStartedActivity();
			// When no screen was started, id stays 0 and the loop tries again.
			id[0] = intent == null ? 0 : ((ShortBroadcastInfo) intent.getParcelableExtra("shortInfo")).broadcastId;
			// Retries until the first row's broadcast is Tatort, i.e. until the prime-time program
			// has arrived.
			return id[0] != 0 && "Tatort".equals(BroadcastFactoryNG.findBroadcastFast(id[0]).getCleanTitle());
		});
		return id[0];
	}

	private static Activity openByLink(long id) throws Exception {
		final Activity catcher = Robolectric.buildActivity(LinkCatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("klack://details/" + id))).setup().get();
		final Activity detail = follow(catcher);
		waitFor(() -> StartApp.texts(detail.getWindow().getDecorView()).contains("Beschreibung"));
		// Extra time after the text appears, so pages and their layout finish before callers
		// measure them.
		settle(Duration.ofMillis(500));
		return detail;
	}

	/**
	 * Depth-first search: the view itself if it matches, else the first match among its children
	 * in child order, or null if none matches.
	 */
	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Start, Tipps, a further airing of the shown highlight: its detail screen with its data.
	 */
	private static Activity openDetailsFromTips() throws Exception {
		final Activity tips = follow(click(StartApp.launch(), R.id.nav_btn_quick_tips));
		waitFor(() -> ((AdapterView<?>) tips.findViewById(R.id.viewPager)).getSelectedView() != null);
		openRebroadcast(tips);
		final Activity detail = follow(tips);
		waitFor(() -> StartApp.texts(detail.getWindow().getDecorView()).contains("Beschreibung"));
		return detail;
	}

	private static Intent openRebroadcast(Activity tips) {
		// The rebroadcast list on the currently shown highlight; its first child is the first
		// airing.
		final ViewGroup rebroadcasts = ((AdapterView<?>) tips.findViewById(R.id.viewPager)).getSelectedView().findViewById(R.id.item_rebroadcasts);
		rebroadcasts.getChildAt(0).performClick();
		// Peeked so a caller can still follow the started screen.
		final Intent next = shadowOf(tips).peekNextStartedActivity();
		assertNotNull("a click on an airing starts a screen", next);
		return next;
	}

	private static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work posted by the click, so the intent it starts is recorded before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Builds the screen the activity started last, as the system would, and lets its data arrive.
	 */
	@SuppressWarnings("unchecked")
	private static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each started screen is
		// followed once.
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// The class comes from the intent's component name; setup takes the activity through
		// create, start and resume until it is visible.
		final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		settle(Duration.ofMillis(300));
		return activity;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Twenty-second wall-clock deadline. The condition is checked first, so one that already
		// holds returns without settling.
		for (long end = System.currentTimeMillis() + 20000L; !condition.getAsBoolean(); ) {
			// Fails the test once the deadline has passed with the condition still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			settle(Duration.ofMillis(100));
		}
	}

	/**
	 * Runs the main looper with its clock (layout passes and posted redraws) while the server answers.
	 */
	private static void settle(Duration duration) throws InterruptedException {
		// idleFor moves the looper clock on and runs delayed messages. The sleep gives server and
		// background threads real time, and the final idle runs what they posted meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		Thread.sleep(duration.toMillis());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The texts the view draws, in drawing order; drawing also makes the overview load what it shows.
	 */
	private static List<String> drawnTexts(View view) {
		final List<String> texts = new ArrayList<>();
		// The bitmap is sized to the view, so the view must already be laid out; a zero width or
		// height makes createBitmap throw.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	private static void drag(View view, int dx, int dy) {
		// Every drag starts at the view's centre.
		final float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 50 ms apart, each adding a tenth of the distance; for dy -600 that is -60
			// per step, ending at -600.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
		}
		// lifted well after the last move: no fling
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Runs the scroll work the gesture posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(View view, float x, float y) {
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper clock by one second lets the long-press timeout fire while the
		// finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view, float x, float y) {
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up 50 ms apart with no movement, so the view takes it as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
