/*
 * Exercises the vertical ViewPagerV and the horizontal ViewPager on a 300×600 layout with Pages,
 * whose views carry their position as tag and whose ids are 100 plus the position. laidOut
 * measures and lays out exactly. settle advances the main looper by one second so scroll
 * animations finish, then lays out again. swipe sends a down, ten moves and an up at x 150. The
 * tests cover circular paging with selection and recycle callbacks, end stops on the horizontal
 * pager, and clamping of the selection when the adapter shrinks.
 */
package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerVTest {

	/** Pages are plain views tagged with their position; recycled views are recorded. */
	static class Pages extends BaseAdapter implements OnViewRecycledAdapterExpansion {
		final int count;
		final List<View> recycled = new ArrayList<>();

		Pages(int count) {
			this.count = count;
		}

		@Override public int getCount() { return count; }
		@Override public Object getItem(int position) { return position; }
		@Override public long getItemId(int position) { return 100 + position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given and sets the tag again, so a recycled view shows its
			// new position.
			View view = convertView != null ? convertView : new View(parent.getContext());
			view.setTag(position);
			return view;
		}

		@Override
		public void onViewRecycled(View view) {
			recycled.add(view);
		}
	}

	/**
	 * The pager has no parent, so exact specs of 300×600 are passed by hand before the layout.
	 */
	private static <T extends AbstractPagerView> T laidOut(T pager) {
		pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 300, 600);
		return pager;
	}

	private static void settle(AbstractPagerView pager) {
		// Advancing the clock by one second lets a running scroll finish; the second layout places
		// the children for the new selection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		laidOut(pager);
	}

	private static void swipe(AbstractPagerView pager, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Example: from 500 to 250, each of the ten moves goes 25 px up, 50 ms apart.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 150, fromY + (toY - fromY) * i / 10, 0));
		}
		// The up comes 600 ms after the down, 100 ms after the last move.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 150, toY, 0));
		settle(pager);
	}

	@Test
	public void pagesInACircleAndReportsSelectionAndRecycledPages() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPagerV pager = new ViewPagerV(activity);
		final List<Integer> selected = new ArrayList<>();
		final List<Boolean> settled = new ArrayList<>();
		pager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				assertEquals(position, view.getTag());
				assertEquals(100 + position, id);
				selected.add(position);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { selected.add(-1); }
		});
		// Records each change's trigger flag; the test later expects true after scrollToNext.
		pager.setOnPageChangedListener((page, position, trigger) -> settled.add(trigger));
		Pages pages = new Pages(3);
		pager.setAdapter(pages);
		// The adapter and the selection are both set before the first layout, and selected must
		// get a single report of 1.
		pager.setSelection(1);
		laidOut(pager);
		// setAdapter and setSelection before layout are reported once.
		assertEquals(List.of(1), selected);
		// Previous, selected and next page are children in that order, stacked vertically.
		assertEquals(3, pager.getChildCount());
		assertEquals(0, pager.getChildAt(0).getTag());
		assertSame(pager.getSelectedView(), pager.getChildAt(1));
		// Pages are 600 high, so the previous page sits at -600 and the next at 600 around the
		// selected page at 0.
		assertEquals(-600, pager.getChildAt(0).getTop());
		assertEquals(600, pager.getChildAt(2).getTop());

		// Takes a baseline, because the first layout may already have recycled views.
		int recycled = pages.recycled.size();
		pager.scrollToNext();
		settle(pager);
		assertEquals(2, pager.getSelectedItemPosition());
		assertTrue(settled.contains(true));
		// The page that left was handed back to the adapter.
		assertEquals(recycled + 1, pages.recycled.size());
		// After the last page comes the first again.
		assertEquals(0, pager.getChildAt(2).getTag());
		// From position 2 of 3 the next page wraps to 0.
		pager.scrollToNext();
		settle(pager);
		assertEquals(0, pager.getSelectedItemPosition());
		assertEquals(List.of(1, 2, 0), selected);

		// Swiping up past a third of the page goes on; a short swipe springs back.
		swipe(pager, 500, 250);
		// 500 to 250 is 250 px up, more than 200, a third of 600, so the pager moves from 0 to 1.
		assertEquals(1, pager.getSelectedItemPosition());
		// 50 px down is below 200, so the selection stays 1 and its top returns to 0.
		swipe(pager, 250, 300);
		assertEquals(1, pager.getSelectedItemPosition());
		assertEquals(0, pager.getSelectedView().getTop());
		// 400 px down goes back from 1 to 0.
		swipe(pager, 100, 500);
		assertEquals(0, pager.getSelectedItemPosition());
	}

	@Test
	public void horizontalPagerStopsAtItsEnds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Laid out once before the adapter is set and again after.
		ViewPager pager = laidOut(new ViewPager(activity));
		pager.setAdapter(new Pages(2));
		laidOut(pager);
		// On the horizontal pager, previous at position 0 does not wrap around.
		pager.doPagingPrevious();
		settle(pager);
		assertEquals(0, pager.getSelectedItemPosition());
		// Only the selected page and the next one exist at the start.
		assertEquals(2, pager.getChildCount());
		// With two pages, the second next has nowhere to go, and a left of 0 shows the pager
		// settled on page 1 rather than stopping part-way.
		pager.doPagingNext();
		settle(pager);
		pager.doPagingNext();
		settle(pager);
		assertEquals(1, pager.getSelectedItemPosition());
		assertEquals(0, pager.getSelectedView().getLeft());
	}

	@Test
	public void dataChangesKeepTheSelectionInRange() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPagerV pager = new ViewPagerV(activity);
		// The count lives in an array, so the anonymous adapter's getCount can change; the count
		// of Pages(0) is overridden.
		final int[] size = {5};
		BaseAdapter adapter = new Pages(0) {
			@Override public int getCount() { return size[0]; }
		};
		pager.setAdapter(adapter);
		pager.setSelection(4);
		laidOut(pager);
		// Shrinking to 2 while 4 is selected clamps the selection to the last index, 1.
		size[0] = 2;
		adapter.notifyDataSetChanged();
		assertEquals(1, pager.getSelectedItemPosition());
		// With no items the selection becomes INVALID_POSITION and every child is removed.
		size[0] = 0;
		adapter.notifyDataSetChanged();
		assertEquals(AdapterView.INVALID_POSITION, pager.getSelectedItemPosition());
		assertEquals(0, pager.getChildCount());
	}
}
