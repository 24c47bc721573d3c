/*
 * Robolectric tests for the settings screen of a logged-in user, run against the local server
 * started once for the whole class. Each test opens settings either by logging the session in
 * directly or by registering through the login form. It then clicks or drags in the views and uses
 * Screens.runForResult to play out each dialog the screen starts, in the order the screen starts
 * them. The outcome is checked both in the app's Session singleton and in what a fresh HTTP login
 * returns from the server.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings of a logged-in user: the channel group, profile and subscription pages show, and a new channel
 * group is saved at the stand-in through the save dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SettingsScreenTest {

	/**
	 * One server serves every test in the class; the tests do not start their own.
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
	public void pagesShowAndANewChannelGroupIsSavedAtTheStandIn() throws Exception {
		final Activity settings = openLoggedIn();
		final View decor = settings.getWindow().getDecorView();
		// The text list is passed as the assertion message so a failure shows every text the
		// screen had.
		assertTrue(StartApp.texts(decor).toString(), StartApp.texts(decor).containsAll(List.of("Meine Sender", "Sender hinzufügen")));

		// The nav buttons switch pages inside the same activity, so the same decor view is read
		// after each click.
		settings.findViewById(R.id.nav_btn_edit_profile).performClick();
		assertTrue(StartApp.texts(decor).toString(), StartApp.texts(decor).containsAll(List.of("tester", "tester@example.org", "Tina")));
		settings.findViewById(R.id.nav_btn_subscription).performClick();
		assertTrue(StartApp.texts(decor).toString(), StartApp.texts(decor).contains("Werbefrei"));

		settings.findViewById(R.id.nav_btn_edit_channels).performClick();
		// a channel added in the channel choice is listed in its group on going back
		settings.findViewById(R.id.addChannels).performClick();
		// Idling builds the channel choice rows first; await then runs the looper, moving the
		// clock, until each row's logo has a drawable.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("every channel's logo shows", Screens.await(() -> everyImageShows(ViewUtil.findViewByClass(decor, ListView.class))));
		((View) Screens.findText(decor, "Kanal Vier").getParent()).findViewById(de.gong.base.R.id.item_add).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(Screens.runForResult(settings)).getResultCode());
		// Going back leaves the channel choice and returns to the group list, where the added
		// channel must now appear.
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartApp.texts(decor).toString(), StartApp.texts(decor).containsAll(List.of("Meine Sender", "Kanal Vier")));

		final ExpandableListView groups = ViewUtil.findViewByClass(decor, ExpandableListView.class);
		// The last adapter group is the "Sendergruppe hinzufügen" placeholder. Its packed position
		// becomes a flat list row: for example, with group 0 expanded and holding three channels,
		// the placeholder at group 1 lies at flat position 4.
		final int placeholder = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groups.getExpandableListAdapter().getGroupCount() - 1));
		groups.performItemClick(Screens.findText(decor, "Sendergruppe hinzufügen"), placeholder, groups.getItemIdAtPosition(placeholder));

		final Activity save = Screens.runForResult(settings);
		assertEquals(SaveSettingsProgressActivity.class, save.getClass());
		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		// Two groups: "Meine Sender" plus the one just added.
		assertEquals(2, Session.getInstance().getUserChannelGroups().length);
		// the stand-in keeps the groups: the next login gets both
		assertEquals(2, login().getJSONArray("channelGroups").length());
	}

	@Test
	public void aChannelDraggedByItsHandleAndDroppedLowerInItsGroupIsSavedInTheNewOrder() throws Exception {
		final Activity settings = openLoggedIn();
		final ExpandableListView groups = ViewUtil.findViewByClass(settings.getWindow().getDecorView(), ExpandableListView.class);
		// rows: the expanded group "Meine Sender", then its channels 1, 2 and 5
		final View handle = groups.getChildAt(1).findViewById(R.id.item_dragsource);
		// The down event uses the handle's own coordinates; its centre starts the drag.
		touch(handle, MotionEvent.ACTION_DOWN, handle.getWidth() / 2f, handle.getHeight() / 2f);
		final int[] last = new int[2];
		groups.getChildAt(3).getLocationOnScreen(last);
		// Move and up go to the list at a point 10 px inside the last row, so channel 1 lands
		// below channel 5.
		touch(groups, MotionEvent.ACTION_MOVE, last[0] + 10, last[1] + 10);
		touch(groups, MotionEvent.ACTION_UP, last[0] + 10, last[1] + 10);

		assertEquals(Activity.RESULT_OK, shadowOf(Screens.runForResult(settings)).getResultCode());
		final JSONArray channels = login().getJSONArray("channelGroups").getJSONObject(0).getJSONArray("channels");
		// Moving channel 1 from first to last turns 1, 2, 5 into 2, 5, 1.
		assertEquals("[2,5,1]", channels.toString());
	}

	/** The settings screen of a logged-in user. */
	private static Activity openLoggedIn() throws Exception {
		final Activity home = StartApp.launch();
		// the login screen has its own test; here the session logs in directly
		new SessionHandler(home).login("tester", "geheim1", new SessionHandler.RequestListener() {
			@Override
			public void onRequestSuccess(String pMessage) {
			}

			@Override
			public void onRequestFailure(String pMessage) {
			}
		});
		// Polls for up to 10 s; the listener ignores the answer, so only the session state shows
		// that the login worked.
		assertTrue(Screens.await(() -> Session.getInstance().hasSession()));
		final Activity settings = Screens.click(home, R.id.nav_btn_edit_channels);
		assertEquals(SettingsActivity.class, settings.getClass());
		return settings;
	}

	/** A touch as the view gets it; a motion event made here has its raw point at x, y. */
	private static void touch(View pView, int pAction, float pX, float pY) {
		// Down time and event time are both now; the final 0 is the meta state.
		final long now = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now, pAction, pX, pY, 0));
	}

	@Test
	public void aNewUsersSuggestedGroupsAreSavedAndTheFirstOpens() throws Exception {
		final Activity login = Screens.click(StartApp.launch(), R.id.nav_btn_login);
		((TextView) login.findViewById(R.id.myklackRegisterUsername)).setText("neu");
		((TextView) login.findViewById(R.id.myklackRegisterEmail)).setText("neu@example.org");
		((TextView) login.findViewById(R.id.myklackRegisterPassword)).setText("geheim2");
		((TextView) login.findViewById(R.id.myklackRegisterPasswordRepeat)).setText("geheim2");
		((CompoundButton) login.findViewById(R.id.myklackRegisterAgb)).setChecked(true);
		login.findViewById(R.id.myklackRegisterSubmit).performClick();
		// Runs the registration progress dialog to its end; its result code is not checked.
		Screens.runForResult(login);

		// without channel groups the page opens the preselection, whose groups are then saved
		final Activity settings = Screens.click(login, R.id.nav_btn_edit_channels);
		// A new user has no groups, so the first dialog is the preselection. Only after its result
		// arrives does the save dialog start, which the next call runs.
		assertEquals(Activity.RESULT_OK, shadowOf(Screens.runForResult(settings)).getResultCode());
		assertEquals(SaveSettingsProgressActivity.class, Screens.runForResult(settings).getClass());
		assertEquals(2, Session.getInstance().getUserChannelGroups().length);
		assertTrue(ViewUtil.findViewByClass(settings.getWindow().getDecorView(), ExpandableListView.class).isGroupExpanded(0));
	}

	private static boolean everyImageShows(ViewGroup pList) {
		for (int i = 0; i < pList.getChildCount(); i++) {
			if (((ImageView) pList.getChildAt(i).findViewById(de.gong.base.R.id.item_image)).getDrawable() == null) {
				return false;
			}
		}
		// An empty list counts as not shown, so await cannot pass before any rows exist.
		return pList.getChildCount() > 0;
	}

	/** The stand-in's answer to a login of the data file's user tester. */
	static JSONObject login() throws Exception {
		// Port 8917 must match the server's port. Enabling output makes the request a POST with a
		// form-encoded body.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + 8917 + "/api/user/login").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("username=tester&password=geheim1".getBytes(StandardCharsets.UTF_8));
		}
		// The JSON is read straight from the server, bypassing the app, so it shows what the
		// server itself kept.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
