/*
 * Checks how a day-aligned matrix cursor turns times into pixel positions and back, and how it
 * moves its viewport by time, by position and back to a saved anchor, clamping to the matrix
 * bounds. Every change of viewport position is counted through the listener.
 */
package de.evlator.epg.model.matrix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.gong.model.broadcast.BroadcastFactoryNG;

import java.util.Calendar;

// BroadcastFactoryNG (the local calendar) sets up a main-thread Handler
@RunWith(RobolectricTestRunner.class)
public class BroadcastMatrixCursorTest
{
	@Test
	public void viewportMovesByTimeAndStaysInsideTheMatrix()
	{
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.set(2026, Calendar.MARCH, 10, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// midnight is local midnight in epoch seconds, and time is 14:37 on the same day.
		final int midnight = (int) (calendar.getTimeInMillis() / 1000L);
		final int time = midnight + 14 * 3600 + 37 * 60;

		final BroadcastMatrixCursor cursor = new BroadcastDataQuery.Builder().setTime(time, true).build().createMatrixCursor();
		final int[] moves = new int[1];
		cursor.addOnViewPortPositionChangedListener(() -> moves[0]++);
		cursor.setGeometry(2f, 100);
		// The viewport's primary extent is 600 pixels, which the end clamp below subtracts and
		// half of which the centred move subtracts.
		cursor.setViewPortSize(600, 300);

		// day aligned: row 0 is local midnight, two pixels per minute
		assertEquals(midnight, cursor.getTimeAt(0));
		assertEquals(120, cursor.getPositionAt(midnight + 3600));
		assertEquals(midnight + 3600, cursor.getTimeAt(120));

		cursor.moveViewPortToTime(time, IMatrixCursor.MOVE_TIME_TO_TOP);
		assertEquals(cursor.getPositionAt(time), cursor.getPrimaryViewPortPosition());
		// With flag 0 the time lands in the middle of the 600-pixel viewport, so the top sits 300
		// pixels above the time's position.
		cursor.moveViewPortToTime(time, 0);
		assertEquals(cursor.getPositionAt(time) - 300, cursor.getPrimaryViewPortPosition());

		// The anchor captures the centred position so that it can be restored after the clamped
		// moves.
		final ICursorAnchor anchor = cursor.createAnchor();
		cursor.moveViewPortTo(-50, 0);
		// A negative position clamps to the start of the matrix.
		assertEquals(0, cursor.getPrimaryViewPortPosition());
		cursor.moveViewPortTo(Integer.MAX_VALUE / 2, 0);
		// An oversized position clamps to the last full viewport: DAYS days of 24·60 minutes at 2
		// pixels each, minus the 600-pixel extent.
		assertEquals(BroadcastDataQuery.DAYS * 24 * 60 * 2 - 600, cursor.getPrimaryViewPortPosition());
		cursor.moveViewPortTo(anchor);
		assertEquals(cursor.getPositionAt(time) - 300, cursor.getPrimaryViewPortPosition());
		assertEquals(6, moves[0]);
	}
}
