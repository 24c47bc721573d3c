package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameLayoutTest {

	@Test
	public void handsItsChildrenOverWithTheirLayoutParams() {
		FrameLayout source = new FrameLayout(RuntimeEnvironment.getApplication());
		FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
		View first = new View(source.getContext());
		View second = new View(source.getContext());
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT);
		source.addView(first, params);
		source.addView(second);

		target.hook(source.unhook());
		assertEquals(0, source.getChildCount());
		assertSame(first, target.getChildAt(0));
		assertSame(second, target.getChildAt(1));
		assertEquals(40, target.getChildAt(0).getLayoutParams().width);
	}
}
