/*
 * Checks through StartApp.launch that the launcher chain ends on ProgramListingActivity, showing
 * the title "Programm" and a list with items. A second test checks that changes of the session's
 * channel groups observable reach their observers only on the main looper's thread. The
 * GuideServer comes from StartApp's shared static field.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;

import de.evlator.gong.model.session.AbstractSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// launch follows the launcher activity through up to three hand-offs and waits until a
		// list has items.
		final Activity activity = StartApp.launch();

		assertEquals(ProgramListingActivity.class, activity.getClass());
		final List<String> texts = StartApp.texts(activity.getWindow().getDecorView());
		assertTrue("title Programm in " + texts, texts.contains("Programm"));
		assertTrue("no broadcasts listed", StartApp.hasListItems(activity.getWindow().getDecorView()));
	}

	@Test
	public void appDataReachesTheScreensOnTheMainThread() throws Exception {
		// Creates the Application, which StartApp says is built lazily, before the session
		// singleton is reached and the observer registered.
		RuntimeEnvironment.getApplication();
		final List<Thread> threads = new ArrayList<>();
		AbstractSession.getInstance().aCurrentChannelGroupsObservable.registerObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				threads.add(Thread.currentThread());
			}
		});
		StartApp.launch();
		// allMatch on an empty list is true, so this check keeps the thread check below from
		// passing when nothing was applied.
		assertFalse("app data applied", threads.isEmpty());
		assertTrue("on " + threads, threads.stream().allMatch(thread -> thread == Looper.getMainLooper().getThread()));
	}
}
