/*
 * Checks DrawerView's open state and its change listener: the drawer starts closed and INVISIBLE,
 * and a run of open, toggle and close calls must end open while reporting only real state flips.
 */
package de.evlator.gong.ui;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerViewTest {

	@Test
	public void reportsEachChangeOnceAndStaysLaidOutWhenClosed() {
		final DrawerView drawer = new DrawerView(RuntimeEnvironment.getApplication());
		final List<Boolean> changes = new ArrayList<>();
		drawer.setOnDrawerStateChangedListener((dv, open) -> changes.add(open));

		assertFalse(drawer.isDrawerOpen());
		// closed, the panel is invisible but not gone, so lists inside still get laid out
		assertEquals(View.INVISIBLE, drawer.getVisibility());

		// Traced: open (closed to open, reports true), open again (no change, no report), toggle
		// (reports false), close while closed (no report), toggle (reports true), which gives the
		// three entries asserted below.
		drawer.openDrawer();
		drawer.openDrawer();
		drawer.toggleDrawer();
		drawer.closeDrawer();
		drawer.toggleDrawer();

		assertTrue(drawer.isDrawerOpen());
		assertEquals(List.of(true, false, true), changes);
	}
}
