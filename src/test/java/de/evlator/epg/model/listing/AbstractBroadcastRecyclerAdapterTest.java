/*
 * Tests the listing adapter's position mapping, its load listeners and its genre ordering through
 * TestAdapter. TestAdapter hands a BroadcastDataNG to the adapter through setBroadcastData, and
 * ListingTestData then answers or fails that data by calling the listeners registered on it. Each
 * test shows the data before answering it, so the adapter is already on the data's listener list
 * when the callbacks run. The ad test loads placements into the static AdsFactory, and noAds loads
 * a null configuration after every test so those placements do not reach the next one.
 */
package de.evlator.epg.model.listing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.AdsFactoryTest;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ListingTestData;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AbstractBroadcastRecyclerAdapterTest
{
	/** A listing with the given ad flags whose data the test hands in. */
	static class TestAdapter extends AbstractBroadcastGenreRecyclerAdapter
	{
		/**
		 * Ad flags the adapter reads through getAdViewFlags. The tests pass 0 for a plain listing,
		 * where two broadcasts give exactly two rows.
		 */
		private final int flags;

		TestAdapter(final int flags)
		{
			this.flags = flags;
		}

		void show(final BroadcastDataNG data)
		{
			setBroadcastData(data);
		}

		@Override
		protected AdsExtraData getAdsExtraData()
		{
			// No extra ads data is supplied, because the tests check only which rows are ads and
			// never what an ad contains.
			return null;
		}

		@Override
		protected int getAdViewFlags()
		{
			return flags;
		}

		@Override
		public AbstractViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			// Every row gets an ad view holder. The tests here read counts, types, broadcasts and
			// times through the adapter and bind no row, so one holder kind is enough.
			return createAdViewHolder(parent);
		}
	}

	@After
	public void noAds()
	{
		AdsFactory.load(null);
	}

	/**
	 * Builds count back-to-back one-hour broadcasts on one channel with ids from 100. With start
	 * 36000, broadcast i runs from 36000 + 3600·i to 36000 + 3600·(i + 1), so index 2 is the
	 * broadcast with id 102.
	 */
	private static BroadcastNG[] broadcasts(final int channelId, final int count, final int start)
	{
		final BroadcastNG[] b = new BroadcastNG[count];
		for (int i = 0; i < count; i++)
		{
			b[i] = ListingTestData.broadcast(100 + i, channelId, start + i * 3600, start + (i + 1) * 3600);
		}
		return b;
	}

	@Test
	public void adRowsSitOnThePlacementsAndItemsFillTheRest() throws Exception
	{
		// Starts from the reset factory state and reports a started activity to the factory before
		// the placements are loaded.
		AdsFactoryTest.reset();
		AdsFactory.onActivityStarted(Robolectric.buildActivity(Activity.class).get());
		// program listing: an ad every third position from 2 on, three times (2, 5, 8)
		AdsFactory.load(new JSONObject("{\"b\":{\"p\":[{\"a\":3,\"r\":2}]}}"));

		final int flags = (1 << 17) | AdsFactory.VIEW_TYPE_PROGRAM;
		// Trace for 7 items: slots 0 and 1 hold items 0 and 1, and slot 2 is an ad (-1). Items 2
		// and 3 follow, slot 5 is an ad, items 4 and 5 follow, slot 8 is an ad, and item 6 ends
		// the list. Each ad moves every later item one slot down, giving 10 slots in all.
		assertArrayEquals(new int[]{0, 1, -1, 2, 3, -1, 4, 5, -1, 6}, AbstractBroadcastRecyclerAdapter.mapPositions(7, flags));
		// no ad after the last item, none for flags without a view type
		assertArrayEquals(new int[]{0, 1}, AbstractBroadcastRecyclerAdapter.mapPositions(2, flags));
		// Flags 0 carry no view type, so each of the three items maps to itself.
		assertArrayEquals(new int[]{0, 1, 2}, AbstractBroadcastRecyclerAdapter.mapPositions(3, 0));

		final TestAdapter adapter = new TestAdapter(flags);
		final BroadcastDataNG data = BroadcastDataNG.obtainGenre(1000, 4, new int[]{7});
		adapter.show(data);
		// The answer arrives after show, so the adapter's listener sees the done callback and
		// rebuilds its rows from the seven broadcasts.
		ListingTestData.answer(data, new int[]{7}, new BroadcastNG[][]{broadcasts(7, 7, 36000)});

		// Ten rows are the seven broadcasts plus the three ad slots from the mapping above.
		assertEquals(10, adapter.getItemCount());
		// Slot 2 is an ad row with a positive view type. Slot 3 is a broadcast row of type 0 that
		// holds item 2, the broadcast with id 102.
		assertTrue(adapter.getItemViewType(2) > 0);
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(102, adapter.getItemBroadcast(3).id);
		// An ad slot has no broadcast and reports time 0.
		assertEquals(null, adapter.getItemBroadcast(5));
		assertEquals(0, adapter.getItemTime(5));
	}

	@Test
	public void loadOutcomesReachTheEmptyAndErrorListeners()
	{
		final ArrayList<Boolean> empty = new ArrayList<>();
		final ArrayList<String> errors = new ArrayList<>();
		final TestAdapter adapter = new TestAdapter(0);
		adapter.setOnEmptyListener(empty::add);
		adapter.setOnErrorListener(errors::add);

		final BroadcastDataNG data = BroadcastDataNG.obtainGenre(1000, 4, new int[]{7});
		adapter.show(data);
		assertFalse("not empty while loading", adapter.isEmpty());

		// A failure passes the message on to the error listener and leaves the adapter empty,
		// which gives the first empty report, true.
		ListingTestData.fail(data, "Serverfehler");
		assertEquals("Serverfehler", errors.get(0));
		assertTrue(adapter.isEmpty());

		// Answering the same data afterwards gives rows, so the empty listener reports false.
		ListingTestData.answer(data, new int[]{7}, new BroadcastNG[][]{broadcasts(7, 2, 36000)});
		assertFalse(adapter.isEmpty());
		assertEquals(2, adapter.getItemCount());

		// A second request, answered with no channels and no rows, brings back the empty state and
		// the third report, true.
		final BroadcastDataNG none = BroadcastDataNG.obtainGenre(1000, 5, new int[]{7});
		adapter.show(none);
		ListingTestData.answer(none, new int[0], new BroadcastNG[0][]);
		assertTrue(adapter.isEmpty());
		assertEquals("[true, false, true]", empty.toString());
	}

	@Test
	public void genreItemsRunByTimeWithADateHeaderPerDay()
	{
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		// The calendar's milliseconds stay as they were, but dividing by 1000 drops them, so
		// evening is 21:00 local time in whole seconds.
		calendar.set(2026, Calendar.MARCH, 10, 21, 0, 0);
		final int evening = (int) (calendar.getTimeInMillis() / 1000L);
		final TestAdapter adapter = new TestAdapter(0);
		final BroadcastDataNG data = BroadcastDataNG.obtainGenre(evening, 4, new int[]{1, 2});
		adapter.show(data);
		// channel 1: 22:00 and 01:00 the next day; channel 2: 21:00
		ListingTestData.answer(data, new int[]{1, 2}, new BroadcastNG[][]{
				{ListingTestData.broadcast(11, 1, evening + 3600, evening + 7200), ListingTestData.broadcast(12, 1, evening + 4 * 3600, evening + 5 * 3600)},
				{ListingTestData.broadcast(21, 2, evening, evening + 3600)}});

		// Rows run by start time across channels: 21:00 on channel 2 (id 21), then 22:00 (id 11)
		// and 01:00 (id 12) on channel 1. The order of channels in the answer therefore does not
		// decide the row order.
		assertEquals(21, adapter.getItemBroadcast(0).id);
		assertEquals(11, adapter.getItemBroadcast(1).id);
		assertEquals(12, adapter.getItemBroadcast(2).id);
		// The first row starts a day, and so does the 01:00 row, which falls after local midnight.
		// The 22:00 row shares the day of the row before it.
		assertTrue(adapter.isDayStart(0));
		assertFalse(adapter.isDayStart(1));
		assertTrue(adapter.isDayStart(2));
	}
}
