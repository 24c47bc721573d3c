package de.evlator.ui.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextStructTest {

	/** Every character one pixel wide, so widths are character counts. */
	static class MonoPaint extends Paint {
		@Override public float measureText(String text) { return text.length(); }
		@Override public float measureText(String text, int start, int end) { return end - start; }
	}

	private static List<String> lines(TextStruct struct) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < struct.getLineCount(); i++) {
			result.add(struct.getLine(i));
		}
		return result;
	}

	@Test
	public void breaksAtSpacesHyphensAndSoftHyphensAndCutsTheLastLine() {
		Paint paint = new MonoPaint();
		TextStruct struct = new TextStruct();
		assertEquals(-1, struct.getLineCount());

		struct.update("Tatort: Der Fluch des Sport\u00ADwagens", 10, 5, false, 0, paint);
		assertEquals(List.of("Tatort:", "Der Fluch", "des Sport-", "wagens"), lines(struct));

		// A word wider than the line is broken between characters; a hyphen stays on its line.
		struct.update("Donaudampfschiff Nord-Ost", 10, 5, false, 0, paint);
		assertEquals(List.of("Donaudampf", "schiff", "Nord-Ost"), lines(struct));

		// Over the line limit the last line ends with an ellipsis, or is cut for fading.
		struct.update("eins zwei drei vier fuenf", 9, 2, false, 0, paint);
		assertEquals(List.of("eins zwei", "drei vie\u2026"), lines(struct));
		struct.update("eins zwei drei vier fuenf", 9, 2, true, 4, paint);
		assertEquals(List.of("eins zwei", "drei vier"), lines(struct));
		assertEquals(true, struct.isFadingLastLine());

		struct.update(null, 9, 2, true, 4, paint);
		assertEquals(0, struct.getLineCount());
		struct.clear();
		assertEquals(-1, struct.getLineCount());
	}
}
