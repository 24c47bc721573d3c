/*
 * Runs the broadcast data layer against a local guide server that is started once for the class.
 * Each test builds a BroadcastDataNG request, enqueues it with BroadcastFactoryNG and pumps the
 * main looper until a done or failed callback arrives, then checks the fields the factory filled
 * in. The tests cover a channel listing, details, search and a refused request. They also check
 * that a repeated details request is answered from the cache at once, and that findBroadcastFast
 * finds listing broadcasts.
 */
package de.evlator.gong.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import tvguide.stub.GuideServer;

/**
 * The data layer against the guide stand-in, on the port res/values/urls.xml names. A plain
 * Application keeps the app's start-up out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastFactoryNGTest {

	/**
	 * Every channel id the searches ask for.
	 */
	private static final int[] ALL_CHANNELS = { 1, 2, 3, 4, 5, 6, 7, 8 };

	/**
	 * Shared by all tests, started before the first and stopped after the last.
	 */
	private static GuideServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = GuideServer.start(GuideServer.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/** Records the callbacks; finished after done or failed. */
	private static final class Recorder extends BroadcastDataNGAdapter {
		int starts, dones, failures;

		@Override
		public void onBroadcastDataStart(BroadcastDataNG pData) {
			starts++;
		}

		@Override
		public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage, int pCode) {
			failures++;
		}

		@Override
		public void onBroadcastDataDone(BroadcastDataNG pData) {
			dones++;
		}
	}

	/**
	 * Registers the recorder before enqueueing so that no callback is missed. It then loops until
	 * a done or a failure arrives or 15 s pass. On timeout it returns zero counts, and the
	 * callers' count assertions fail.
	 */
	private static Recorder load(BroadcastDataNG pData) throws InterruptedException {
		final Recorder recorder = new Recorder();
		pData.addListener(recorder);
		BroadcastFactoryNG.enqueue(pData);
		final long end = System.currentTimeMillis() + 15000;
		while (recorder.dones + recorder.failures == 0 && System.currentTimeMillis() < end) {
			// Results posted to the main thread run only when the paused Robolectric looper is
			// idled, so each round idles it and then sleeps 10 ms.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return recorder;
	}

	@Test
	public void listingOfAChannelHoldsTheBroadcastRunningAtTheTime() throws Exception {
		final int time = (int) (System.currentTimeMillis() / 1000L);
		// a channel no other test loads, so the answer comes from the server, not the cache
		final BroadcastDataNG data = BroadcastDataNG.obtainProgramByStation(time, false, false, 2);
		final Recorder recorder = load(data);

		assertEquals(1, recorder.starts);
		assertEquals(1, recorder.dones);
		// One requested channel gives one row, and done equal to rowCount means every row is
		// loaded.
		assertEquals(1, data.rowCount);
		assertEquals(data.rowCount, data.done);
		assertEquals(2, data.rowChannelIds[0]);
		// rowPositions[0] is the index, within row 0, of the broadcast running at the requested
		// time, and broadcastIds[0] is its id.
		final BroadcastNG running = data.rows[0].broadcasts[data.rowPositions[0]];
		assertTrue(running.time <= time && time < running.timeEnd);
		assertEquals(running.id, data.broadcastIds[0]);
		// findBroadcastFast returns the very instance the listing holds, not a copy.
		assertSame(running, BroadcastFactoryNG.findBroadcastFast(running.id));
	}

	@Test
	public void detailsAreLoadedOnceAndThenAnsweredFromTheCache() throws Exception {
		final BroadcastDataNG listing = BroadcastDataNG.obtainProgramByStation((int) (System.currentTimeMillis() / 1000L), false, false, 1);
		load(listing);
		final BroadcastNG first = listing.rows[0].broadcasts[0];

		// Requests the details of the first broadcast in channel 1's listing.
		final BroadcastDataNG details = BroadcastDataNG.obtainDetails(first.id, 0, -1, true);
		assertEquals(1, load(details).dones);
		final BroadcastNG b = details.broadcast;
		assertEquals(first.id, b.id);
		assertEquals(first.getCleanTitle(), b.getCleanTitle());
		// afterId names the broadcast that follows, which is the listing's second entry.
		assertEquals(listing.rows[0].broadcasts[1].id, b.afterId);
		assertNotNull(b.moreInfo);

		// a second request for the details is answered before enqueue returns
		final BroadcastDataNG again = BroadcastDataNG.obtainDetails(first.id, 0, -1, true);
		BroadcastFactoryNG.enqueue(again);
		assertEquals(1, again.done);
		// The cached answer is the same broadcast object, not a new one.
		assertSame(b, again.broadcast);
	}

	@Test
	public void searchFindsByPersonAndAnUnknownTextGivesNoRows() throws Exception {
		final int time = (int) (System.currentTimeMillis() / 1000L);
		// Each row of a person search holds a broadcast titled Tatort on that row's channel. The
		// row time is the broadcast's start, or Integer.MIN_VALUE for a stream broadcast.
		final BroadcastDataNG found = BroadcastDataNG.obtainSearch(time, null, null, null, "anna berg", ALL_CHANNELS);
		assertEquals(1, load(found).dones);
		assertTrue(found.rowCount > 0);
		for (int i = 0; i < found.rowCount; i++) {
			final BroadcastNG b = found.rows[i].broadcasts[0];
			assertEquals("Tatort", b.getCleanTitle());
			assertEquals(b.channelId, found.rowChannelIds[i]);
			assertEquals(b.isStreamBroadcast() ? Integer.MIN_VALUE : b.time, found.times[i]);
		}

		// An unknown title completes normally with zero rows instead of failing.
		final BroadcastDataNG empty = BroadcastDataNG.obtainSearch(time, null, "kein solcher titel", null, null, ALL_CHANNELS);
		assertEquals(1, load(empty).dones);
		assertEquals(0, empty.rowCount);
		assertEquals(0, empty.rows.length);
	}

	@Test
	public void aRejectedRequestReachesTheFailurePath() throws Exception {
		// a search without any text is refused by the server
		final BroadcastDataNG data = BroadcastDataNG.obtainSearch((int) (System.currentTimeMillis() / 1000L), null, null, null, null, ALL_CHANNELS);
		final Recorder recorder = load(data);
		assertEquals(1, recorder.failures);
		assertEquals(0, recorder.dones);
		// rowCount is set although the request failed, so done staying 0 keeps the data from
		// counting as fully loaded.
		assertEquals(0, data.done);
		assertFalse(data.rowCount == data.done);
	}

}
