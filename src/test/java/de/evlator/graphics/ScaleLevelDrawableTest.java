package de.evlator.graphics;

import static org.junit.Assert.assertSame;

import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleLevelDrawableTest {

	private static ShapeDrawable sized(int pSize) {
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(pSize);
		drawable.setIntrinsicHeight(pSize);
		return drawable;
	}

	@Test
	public void drawsTheSmallestLevelCoveringTheBounds() {
		final ShapeDrawable small = sized(50), large = sized(200);
		final ScaleLevelDrawable drawable = new ScaleLevelDrawable(small, large);
		drawable.setBounds(0, 0, 40, 40);
		assertSame(small, drawable.getCurrent());
		drawable.setBounds(0, 0, 120, 40);
		assertSame(large, drawable.getCurrent());
		drawable.setBounds(0, 0, 400, 400);
		assertSame(large, drawable.getCurrent());
	}
}
