package de.evlator.ui.dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragAdapterTest {

	static class Channel implements DragData {
		@Override public boolean hasType(int type) { return type == 1; }
		@Override public Object getData(int type) { return type == 1 ? 42L : null; }
	}

	static class Recorder extends DragAdapter {
		final String name;
		final int type;
		final List<String> events;
		int[] stateOnLocation;

		Recorder(String name, int type, View view, LinearLayout frame, List<String> events) {
			super(view, frame);
			this.name = name;
			this.type = type;
			this.events = events;
		}

		@Override
		public boolean onDragEvent(DragEvent event) {
			events.add(name + event.action + (event.action == DragEvent.ACTION_LOCATION ? "@" + (int) event.x + "," + (int) event.y : ""));
			if (event.action == DragEvent.ACTION_LOCATION) {
				event.newState = stateOnLocation;
			}
			return true;
		}

		@Override
		public boolean accepts(DragData data) {
			return data.hasType(type);
		}
	}

	private static void touch(View view, int action, float rawX, float rawY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, rawX, rawY, 0));
	}

	@Test
	public void carriesTheDragFromListToListAndDropsWhereReleased() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout frame = new LinearLayout(activity);
		View left = new View(activity);
		View right = new View(activity);
		View groupsOnly = new View(activity);
		frame.addView(left, new LinearLayout.LayoutParams(100, 200));
		frame.addView(right, new LinearLayout.LayoutParams(100, 200));
		frame.addView(groupsOnly, new LinearLayout.LayoutParams(100, 200));
		activity.setContentView(frame);
		frame.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 300, 200);
		int[] origin = new int[2];
		frame.getLocationOnScreen(origin);

		List<String> events = new ArrayList<>();
		Recorder owner = new Recorder("L", 1, left, frame, events);
		Recorder target = new Recorder("R", 1, right, frame, events);
		target.stateOnLocation = DragAdapter.DISABLED_STATE_SET;
		new Recorder("G", 3, groupsOnly, frame, events);

		View row = new View(activity);
		row.layout(0, 0, 80, 20);
		DragDrawableBuilder.ShadowDrawable shadow = (DragDrawableBuilder.ShadowDrawable) DragDrawableBuilder.build(row);
		owner.startDrag(new Channel(), left, 10, 10, shadow, -5, -5);
		assertTrue(owner.isDragging());
		assertEquals(List.of("L1", "L2", "L3@10,10"), events);
		assertEquals(5, shadow.getBounds().left);

		events.clear();
		touch(left, MotionEvent.ACTION_MOVE, origin[0] + 150, origin[1] + 50);
		assertEquals(List.of("L4", "R2", "R3@50,50"), events);
		assertEquals(145, shadow.getBounds().left);
		assertFalse(shadow.isEnabledState());

		// The third view does not take this data and hears nothing, even when hovered.
		events.clear();
		touch(left, MotionEvent.ACTION_MOVE, origin[0] + 250, origin[1] + 50);
		assertEquals(List.of("R4"), events);

		events.clear();
		touch(left, MotionEvent.ACTION_MOVE, origin[0] + 160, origin[1] + 60);
		touch(left, MotionEvent.ACTION_UP, origin[0] + 160, origin[1] + 60);
		assertEquals(List.of("R2", "R3@60,60", "R6", "L5", "R5"), events);
		assertFalse(owner.isDragging());
	}
}
