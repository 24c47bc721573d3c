/*
 * Checks the info screen reached from the side menu's imprint button. The local server runs once
 * for the class, and before each test the payment state is reset so the user counts as unpaid.
 * Each tab is checked by the URL last loaded into the screen's WebView and by which tab view is
 * selected; the privacy tab must also show the consent button group.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Impressum" in the side menu shows the imprint page of the configuration; its "Datenschutz" tab the privacy
 * page with the consent button, which users without subscription get.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Before
	public void unpaid() throws Exception {
		// Runs before every test, so the consent buttons on the privacy tab are expected for a
		// user without a subscription.
		Screens.resetPaymentVault();
	}

	@Test
	public void imprintAndPrivacyTabsLoadTheirPages() throws Exception {
		final Activity info = Screens.click(StartApp.launch(), R.id.nav_btn_imprint);
		assertEquals(InfoActivity.class, info.getClass());
		// The WebView and the tab views are looked up with ids from two other resource packages,
		// not from the phone app's R.
		final WebView page = info.findViewById(de.gong.base.R.id.webview);
		assertEquals("http://localhost:8917/info/imprint", shadowOf(page).getLastLoadedUrl());
		assertTrue("the tab strip marks Impressum", info.findViewById(evlator.klack.base.R.id.tab_imprint).isSelected());

		// Switching tabs loads the new page into the same WebView, so getLastLoadedUrl changes and
		// the selected state moves from one tab to the other.
		Screens.clickable(Screens.findText(info.getWindow().getDecorView(), "Datenschutz")).performClick();
		assertEquals("http://localhost:8917/info/privacy", shadowOf(page).getLastLoadedUrl());
		assertTrue("the tab strip marks Datenschutz", info.findViewById(evlator.klack.base.R.id.tab_privacy).isSelected());
		assertFalse(info.findViewById(evlator.klack.base.R.id.tab_imprint).isSelected());
		// The privacy tab shows the consent button group for the unpaid user set up in unpaid().
		assertEquals(android.view.View.VISIBLE, info.findViewById(evlator.klack.base.R.id.group_btn_privacy).getVisibility());
	}
}
