/*
 * Checks a row view that pages through one channel's broadcasts. Row creates holders that record
 * the broadcast bound to them, and an in-place provider serves three consecutive broadcasts. The
 * test checks that update selects the broadcast running at a given local hour and minute, that
 * scrollToNext reports the new index and start time to the two listeners, and that no page follows
 * the last one. A measure and layout pass decides which holder sits at x 0.
 */
package de.evlator.epg.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ListingTestData;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AbstractListingBroadcastRowViewTest
{
	static class Holder extends AbstractListingBroadcastRowView.AbstractViewHolder
	{
		/**
		 * The broadcast last bound to this holder, or null when the row bound it without a current
		 * target.
		 */
		BroadcastNG shown;

		Holder(final View view)
		{
			super(view);
		}
	}

	static class Row extends AbstractListingBroadcastRowView<Holder>
	{
		/**
		 * Every holder the row created, in creation order, so the test can find the one at rest
		 * after layout.
		 */
		final ArrayList<Holder> created = new ArrayList<>();

		Row()
		{
			super(RuntimeEnvironment.getApplication(), null, 0);
		}

		@Override
		protected Holder onCreateViewHolder()
		{
			final Holder holder = new Holder(new View(getContext()));
			created.add(holder);
			return holder;
		}

		@Override
		protected void onBindViewHolder(final Holder holder, final IBroadcastProvider.BroadcastTarget now, final IBroadcastProvider.BroadcastTarget next, final IBroadcastProvider.BroadcastTarget live, final int position)
		{
			// Keeps only the current target, and ignores the next and live targets.
			holder.shown = now != null ? now.broadcast : null;
		}
	}

	@Test
	public void pagingSelectsByTimeAndReportsIndexAndTime()
	{
		// Three back-to-back hours on channel 5, starting at epoch seconds 36000, 39600 and 43200.
		final BroadcastNG[] day = {
				ListingTestData.broadcast(1, 5, 36000, 39600),
				ListingTestData.broadcast(2, 5, 39600, 43200),
				ListingTestData.broadcast(3, 5, 43200, 46800)};
		final IBroadcastProvider provider = new IBroadcastProvider()
		{
			@Override
			public int getBroadcastCount()
			{
				return day.length;
			}

			@Override
			public BroadcastTarget getBroadcastTarget(final int index)
			{
				// Out-of-range indexes give null instead of throwing.
				if (index < 0 || index >= day.length) return null;
				final BroadcastTarget t = new BroadcastTarget();
				t.broadcast = day[index];
				return t;
			}
		};
		final ArrayList<String> reports = new ArrayList<>();
		final Row row = new Row();
		row.setOnIndexChangedListener((channelId, index, dragging) -> reports.add("index " + channelId + "/" + index));
		row.setOnTimeChangedListener((time, dragging) -> reports.add("time " + time));

		// the broadcast running at the hour and minute of the second one's start is selected
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		// Reading 39600 through the local calendar gives the local hour and minute of the second
		// broadcast's start in any time zone, so update can find it by clock time.
		calendar.setTimeInMillis(1000L * 39600);
		row.update(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0, provider);
		assertEquals(2, shownAtRest(row).shown.id);

		row.scrollToNext();
		// A single step from index 1 to index 2 reports channel 5 with index 2, and then that
		// broadcast's start, 43200. The index report comes before the time report.
		assertEquals("[index 5/2, time 43200]", reports.toString());
		row.scrollToNext();
		assertEquals("no page after the last", 2, reports.size());
	}

	/** The page holder whose view sits at x 0 once the row is laid out. */
	private static Holder shownAtRest(final Row row)
	{
		// An exact 400 by 100 measure and layout places the pages. The holder at rest is the one
		// attached to the row with its left edge at 0, or null if there is none.
		row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 400, 100);
		for (Holder h : row.created)
		{
			if (h.itemView.getParent() == row && h.itemView.getLeft() == 0) return h;
		}
		return null;
	}
}
