/*
 * Inflates each file in the app's layout folder under Robolectric with the app theme, and fails
 * with a list of every layout whose inflation threw.
 */
package evlator.klack.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout of the app inflates with the app theme, so each view class a layout names exists
 * and takes the attributes given to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutInflationTest {

	@Test
	public void everyLayoutInflates() {
		// Theme attributes used by the layouts resolve through this AppTheme wrapper.
		final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// The path is relative to the working directory; a missing folder gives null, which fails
		// the check below.
		final String[] files = new File("src/main/res/layout").list();
		assertTrue(files != null && files.length > 0);

		final List<String> failures = new ArrayList<>();
		for (String file : files) {
			// Drops the extension to get the resource name, e.g. main.xml gives main.
			final String name = file.substring(0, file.length() - ".xml".length());
			final int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
			try {
				inflater.inflate(id, new FrameLayout(context), false);
			} catch (RuntimeException e) {
				// The innermost cause names the real failure that inflation wraps.
				Throwable cause = e;
				while (cause.getCause() != null) cause = cause.getCause();
				failures.add(name + ": " + cause);
			}
		}
		assertEquals(String.join("\n", failures), 0, failures.size());
	}
}
