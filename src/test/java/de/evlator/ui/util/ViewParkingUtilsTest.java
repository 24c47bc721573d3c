package de.evlator.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewParkingUtilsTest {

	@Test
	public void putsParkedViewsBackInOrderButLeavesMovedOnesAlone() {
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		View a = new View(frame.getContext());
		View b = new View(frame.getContext());
		View c = new View(frame.getContext());
		frame.addView(a);
		frame.addView(b);
		frame.addView(c);

		ViewParkingUtils.ViewParkData parked = ViewParkingUtils.parkView(frame);
		assertEquals(0, frame.getChildCount());
		FrameLayout elsewhere = new FrameLayout(frame.getContext());
		elsewhere.addView(b);
		View added = new View(frame.getContext());
		frame.addView(added);

		parked.restore();
		assertEquals(3, frame.getChildCount());
		assertSame(a, frame.getChildAt(0));
		assertSame(c, frame.getChildAt(1));
		assertSame(added, frame.getChildAt(2));
		assertSame(elsewhere, b.getParent());
	}
}
