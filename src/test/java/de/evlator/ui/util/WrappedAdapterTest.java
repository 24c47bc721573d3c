package de.evlator.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.PageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrappedAdapterTest {

	static class Source extends BaseAdapter implements PageAdapter {
		int observers;
		final View page;

		Source(View page) {
			this.page = page;
		}

		@Override public void registerDataSetObserver(DataSetObserver observer) { observers++; super.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { observers--; super.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return 3; }
		@Override public String getItem(int position) { return "item" + position; }
		@Override public long getItemId(int position) { return position * 10; }
		@Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
		@Override public View getPageView(int position, View oldView, ViewGroup parent) { return page; }
	}

	static class Counter extends DataSetObserver {
		int changed;
		int invalidated;

		@Override public void onChanged() { changed++; }
		@Override public void onInvalidated() { invalidated++; }
	}

	@Test
	public void forwardsItemsAndObservesTheWrappedAdapterOnlyWhileObserved() {
		Source source = new Source(new View(org.robolectric.RuntimeEnvironment.getApplication()));
		final int[] refreshed = {0};
		WrappedAdapter<String, Source> wrapper = new WrappedAdapter<String, Source>(source) {
			@Override
			public void notifyDataSetChanged() {
				refreshed[0]++;
				super.notifyDataSetChanged();
			}
		};
		assertEquals(3, wrapper.getCount());
		assertEquals("item2", wrapper.getItem(2));
		assertEquals(20, wrapper.getItemId(2));
		assertSame(source.page, wrapper.getPageView(1, null, null));

		// Nobody watches the wrapper, so it does not watch the source.
		assertEquals(0, source.observers);
		Counter counter = new Counter();
		wrapper.registerDataSetObserver(counter);
		Counter second = new Counter();
		wrapper.registerDataSetObserver(second);
		assertEquals(1, source.observers);

		// Changes of the source pass through the wrapper's own notifyDataSetChanged.
		source.notifyDataSetChanged();
		source.notifyDataSetInvalidated();
		assertEquals(1, refreshed[0]);
		assertEquals(1, counter.changed);
		assertEquals(1, counter.invalidated);

		wrapper.unregisterDataSetObserver(counter);
		assertEquals(1, source.observers);
		wrapper.unregisterDataSetObserver(second);
		assertEquals(0, source.observers);
		source.notifyDataSetChanged();
		assertEquals(1, refreshed[0]);

		// Swapping the wrapped adapter moves the observation and tells the observers.
		wrapper.registerDataSetObserver(counter);
		Source other = new Source(null);
		wrapper.setAdapter(other);
		assertEquals(0, source.observers);
		assertEquals(1, other.observers);
		assertEquals(2, counter.changed);
	}
}
