/*
 * Launches the app through StartApp, opens the side menu with the main menu button and checks that
 * each entry in a table starts the activity paired with it. The drawer animation only advances
 * when frames are drawn, so slide pumps the main looper and draws the decor view until a condition
 * holds. The test also folds and unfolds the settings section by its header. It ends by clicking
 * the entry of the screen already shown, which must start nothing and close the drawer. The
 * GuideServer lives in StartApp's static field, so startServer must run before launch.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Menü" opens the side menu; each of its entries leads to its screen, the entry of the screen shown closes the
 * menu, and a section header folds its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/**
	 * StartApp keeps one server in a static field and starts it only when none is running, so
	 * classes that run one after another never start a second one.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	/**
	 * Stops the server and clears the field, so the next test class starts a new one.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void entriesLeadToTheirScreens() throws Exception {
		final Activity home = StartApp.launch();
		final DrawerLayout drawer = home.findViewById(R.id.drawer);
		final View menu = home.findViewById(R.id.nav_drawer);
		// The drawer opens animated, so its state is polled through slide rather than checked
		// right after the click.
		home.findViewById(R.id.btn_main_menu).performClick();
		assertTrue(slide(home, () -> drawer.isDrawerOpen(menu)));

		// Each row pairs a menu view id with the activity its click must start. Three settings
		// entries share SettingsActivity, and imprint and privacy share InfoActivity, so only the
		// class is compared, not the extras.
		final Object[][] entries = {
				{ R.id.nav_btn_overview, BroadcastMatrixActivity.class }, { R.id.nav_btn_tips, TipsActivity.class },
				{ R.id.nav_btn_streaming, StreamingListingActivity.class }, { R.id.nav_btn_channels, ChannelsActivity.class },
				{ R.id.nav_btn_search, SearchActivity.class }, { R.id.nav_btn_tvplaner, TVPlanerListingActivity.class },
				{ R.id.nav_btn_edit_channels, SettingsActivity.class }, { R.id.nav_btn_subscription, SettingsActivity.class },
				{ R.id.nav_btn_edit_startup, SettingsActivity.class }, { R.id.nav_btn_login, LoginActivity.class },
				{ R.id.nav_btn_imprint, InfoActivity.class }, { R.id.nav_btn_privacy, InfoActivity.class } };
		for (Object[] entry : entries) {
			// getNextStartedActivity removes the intent it returns, so each round sees only the
			// start caused by its own click. The resource entry name serves as the assertion
			// message, so a failure names the entry.
			home.findViewById((Integer) entry[0]).performClick();
			final Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(home.getResources().getResourceEntryName((Integer) entry[0]), ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
		}

		final View settingsHeader = Screens.findText(menu, "Einstellungen");
		settingsHeader.performClick();
		// One click on the header sets the entry to GONE, and a second click sets it back to
		// VISIBLE.
		assertEquals(View.GONE, home.findViewById(R.id.nav_btn_edit_channels).getVisibility());
		settingsHeader.performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.nav_btn_edit_channels).getVisibility());

		// nav_btn_program belongs to the screen already shown (StartupScreenTest expects
		// ProgramListingActivity after launch), so no activity may start.
		home.findViewById(R.id.nav_btn_program).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(slide(home, () -> !drawer.isDrawerOpen(menu)));
	}

	/**
	 * Lets the menu slide: the drawer moves a step with each frame drawn.
	 */
	private static boolean slide(Activity pActivity, BooleanSupplier pDone) throws InterruptedException {
		// A 1×1 bitmap is enough because the draw only needs to run the drawer's per-frame work;
		// the pixels are never read.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		return Screens.await(() -> {
			// Each round advances the main looper's clock by 50 ms, draws once and then asks
			// pDone; Screens.await repeats the round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pActivity.getWindow().getDecorView().draw(canvas);
			return pDone.getAsBoolean();
		});
	}
}
