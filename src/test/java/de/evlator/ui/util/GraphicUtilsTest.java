package de.evlator.ui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphicUtilsTest {

	@Test
	public void fitsInsideOrCoversTheBox() {
		// A 400x100 logo in a 100x50 box: fitting is bound by the width, covering by the height.
		assertEquals(0.25f, GraphicUtils.measureScale(100, 50, 400, 100), 0f);
		assertEquals(0.5f, GraphicUtils.measureScaleOverscan(100, 50, 400, 100), 0f);
		assertEquals(1f, GraphicUtils.measureScale(100, 50, 0, 100), 0f);
	}
}
