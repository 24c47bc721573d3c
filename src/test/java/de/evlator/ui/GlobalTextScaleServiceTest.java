package de.evlator.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalTextScaleServiceTest {

	@Test
	public void tellsRegisteredObserversOfChangesWithinTheRange() {
		Context context = RuntimeEnvironment.getApplication();
		final List<Float> heard = new ArrayList<>();
		GlobalTextScaleService.IGlobalTextScaleObserver observer = heard::add;
		GlobalTextScaleService.registerObserver(observer);
		GlobalTextScaleService.registerObserver(observer);

		GlobalTextScaleService.setTextScale(context, 1.25f);
		GlobalTextScaleService.setTextScale(context, 1.25f);
		GlobalTextScaleService.setTextScale(context, 9f);
		assertEquals(List.of(1.25f, GlobalTextScaleService.MAX_SCALE), heard);
		assertEquals(GlobalTextScaleService.MAX_SCALE, GlobalTextScaleService.getTextScale(context), 0f);

		GlobalTextScaleService.unregisterObserver(observer);
		GlobalTextScaleService.setTextScale(context, 1f);
		assertEquals(2, heard.size());
	}
}
