package de.evlator.klack.app;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app started through its manifest (launcher activity, then the startup intent) shows the program listing
 * with broadcasts from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Test
	public void launcherLeadsToProgramListing() throws Exception {
		final Activity activity = StartApp.launch();

		assertEquals(ProgramListingActivity.class, activity.getClass());
		final List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
		assertTrue("title Programm in " + texts, texts.contains("Programm"));
		assertTrue("no broadcasts listed", StartApp.hasListItems(activity.getWindow().getDecorView()));
	}
}
