/*
 * Draws the programme grid from a BroadcastMatrixCursor, which owns the scroll position, the
 * mapping between times and pixels, and the broadcasts per column; the view keeps only the pixel
 * sizes and paints. setMatrixCursor hands the cursor the geometry and viewport and activates it;
 * the cursor then reports position changes through onViewPortPositionChanged and data changes
 * through aOnDataChanged, and both cause a redraw. onDraw paints in three passes (cells, hour
 * ruler, channel header), each later pass covering the edges of the earlier ones. Touch goes
 * through a GestureDetector: drags scroll the cursor directly, while flings run an OverScroller
 * that computeScroll applies frame by frame.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import de.evlator.epg.model.matrix.BroadcastMatrixCursor;
import de.evlator.epg.model.matrix.IMatrixCursor;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The overview: channels across in columns under a header of channel names, time down with an
 * hour ruler at the left, each broadcast a cell from its start to its end. Scrolls and flings both
 * ways through its BroadcastMatrixCursor; a tap on a cell clicks, a long press long-clicks the
 * broadcast.
 */
public class BroadcastMatrixView extends View implements IMatrixCursor.OnViewPortPositionChangedListener
{
	/**
	 * Source of every position, time and broadcast drawn; while set, this view is registered as
	 * its position listener and it is active.
	 */
	private BroadcastMatrixCursor aCursor;
	private OnBroadcastClickListener aOnBroadcastClickListener;

	private final int aHeaderHeight;
	private final int aRulerWidth;
	private final int aColumnWidth;
	/**
	 * Vertical scale shared with the cursor; at density 2 this is 5 px per minute, so an hour is
	 * 300 px tall.
	 */
	private final float aPixelsPerMinute;
	private final float aPadding;

	private final Paint aCellPaint = new Paint();
	private final Paint aLinePaint = new Paint();
	private final TextPaint aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint aTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private final GestureDetector aGestureDetector;
	private final OverScroller aScroller;
	/**
	 * Handed to the cursor on activation; it schedules a redraw for the next animation frame.
	 */
	private final Runnable aOnDataChanged = this::postInvalidateOnAnimation;

	public BroadcastMatrixView(final Context context)
	{
		this(context, null);
	}

	public BroadcastMatrixView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BroadcastMatrixView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		// All sizes are in dp scaled to pixels, e.g. at density 2 the ruler is 88 px and a column
		// 240 px.
		final float density = context.getResources().getDisplayMetrics().density;
		aHeaderHeight = (int) (32 * density);
		aRulerWidth = (int) (44 * density);
		aColumnWidth = (int) (120 * density);
		aPixelsPerMinute = 2.5f * density;
		aPadding = 4 * density;

		aCellPaint.setColor(0xff22384f);
		aLinePaint.setColor(0xff565656);
		aLinePaint.setStrokeWidth(Math.max(1f, density));
		aTextPaint.setColor(0xffffffff);
		aTextPaint.setTextSize(12 * density);
		aTimePaint.setColor(0xffb0b0b0);
		aTimePaint.setTextSize(11 * density);

		aScroller = new OverScroller(context);
		aGestureDetector = new GestureDetector(context, new Gestures());
		setClickable(true);
		setLongClickable(true);
	}

	/**
	 * Shows the cursor's matrix; null detaches the old cursor, which then releases its data.
	 */
	public void setMatrixCursor(final BroadcastMatrixCursor cursor)
	{
		// Setting the same cursor again would otherwise deactivate and reactivate it and register
		// the listener twice.
		if (aCursor == cursor) return;
		if (aCursor != null)
		{
			aCursor.removeOnViewPortPositionChangedListener(this);
			aCursor.setActive(false, null);
		}
		// A running fling would otherwise carry on in computeScroll and move the new cursor to the
		// old cursor's offsets.
		aScroller.forceFinished(true);
		aCursor = cursor;
		if (aCursor != null)
		{
			aCursor.setGeometry(aPixelsPerMinute, aColumnWidth);
			// The ruler is not part of the scrollable area; before layout the width is 0, and the
			// max keeps the viewport width at 0 rather than negative.
			aCursor.setViewPortSize(getHeight(), Math.max(0, getWidth() - aRulerWidth));
			aCursor.addOnViewPortPositionChangedListener(this);
			aCursor.setActive(true, aOnDataChanged);
		}
		invalidate();
	}

	public void setOnBroadcastClickListener(final OnBroadcastClickListener listener)
	{
		aOnBroadcastClickListener = listener;
	}

	/**
	 * The header covers the top of the viewport, so the middle of the visible time band lies half
	 * a header lower than the viewport's middle.
	 */
	public int getHourPositionShift()
	{
		// At density 2 the header is 64 px, so the shift is 32 px.
		return aHeaderHeight / 2;
	}

	@Override
	public void onViewPortPositionChanged()
	{
		invalidate();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the cursor's viewport in step with the view, again minus the ruler.
		if (aCursor != null) aCursor.setViewPortSize(h, Math.max(0, w - aRulerWidth));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops further computeScroll steps once the view leaves the window.
		aScroller.forceFinished(true);
	}

	/*
	 * Drawing
	 */

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		final BroadcastMatrixCursor cursor = aCursor;
		if (cursor == null) return;

		final int width = getWidth();
		final int height = getHeight();
		// top and left are the viewport's offsets in content pixels; the header covers the first
		// aHeaderHeight pixels of the viewport.
		final int top = cursor.getPrimaryViewPortPosition();
		final int left = cursor.getSecondaryViewPortPosition();
		// fromTime and toTime bound the time range visible from the viewport's top to its bottom
		// edge.
		final int fromTime = cursor.getTimeAt(top);
		final int toTime = cursor.getTimeAt(top + height);
		final float lineHeight = aTextPaint.getFontSpacing();

		// cells
		final int firstColumn = Math.max(0, left / aColumnWidth);
		// Columns touched by the viewport; with left 500, width 1080, ruler 88 and column 240 the
		// first is 500 / 240 = 2 and the last (500 + 992) / 240 = 6, clamped to the last column.
		final int lastColumn = Math.min(cursor.getColumnCount() - 1, (left + width - aRulerWidth) / aColumnWidth);
		for (int column = firstColumn; column <= lastColumn; column++)
		{
			// Screen x of the column; for column 2 above it is 88 + 480 − 500 = 68, so its left
			// part lies under the ruler drawn later.
			final float x = aRulerWidth + column * aColumnWidth - left;
			for (BroadcastNG b : cursor.getBroadcasts(column, fromTime, toTime))
			{
				final float y0 = cursor.getPositionAt(b.time) - top;
				final float y1 = cursor.getPositionAt(b.timeEnd) - top;
				canvas.save();
				// The clip keeps text inside the cell and off the header area.
				canvas.clipRect(x, Math.max(y0, aHeaderHeight), x + aColumnWidth, y1);
				canvas.drawRect(x, y0, x + aColumnWidth, y1, aCellPaint);
				canvas.drawLine(x, y0, x + aColumnWidth, y0, aLinePaint);
				// A cell that began above the visible band keeps its start time and title pinned
				// just below the header instead of scrolling out of sight.
				final float textY = Math.max(y0, aHeaderHeight) + aPadding - aTextPaint.ascent();
				canvas.drawText(formatTime(b.time), x + aPadding, textY, aTimePaint);
				final String title = b.getCleanTitle();
				if (title != null)
				{
					// Titles are cut with an ellipsis to the column width minus both paddings.
					canvas.drawText(TextUtils.ellipsize(title, aTextPaint, aColumnWidth - 2 * aPadding, TextUtils.TruncateAt.END).toString(), x + aPadding, textY + lineHeight, aTextPaint);
				}
				canvas.restore();
			}
			// Column separator, drawn from the header down.
			canvas.drawLine(x, aHeaderHeight, x, height, aLinePaint);
		}

		// hour ruler
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.setTimeInMillis(1000L * fromTime);
		// The first hour line is rounded down to the full hour, e.g. 14:37 gives 14:00; lines
		// above the header are clipped.
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		canvas.save();
		canvas.clipRect(0, aHeaderHeight, aRulerWidth, height);
		canvas.drawColor(0xff1a2f44);
		// Times are Unix seconds, so each step adds one hour.
		for (int time = (int) (calendar.getTimeInMillis() / 1000L); time <= toTime; time += 3600)
		{
			final float y = cursor.getPositionAt(time) - top;
			canvas.drawLine(0, y, aRulerWidth, y, aLinePaint);
			canvas.drawText(formatTime(time), aPadding, y + aPadding - aTimePaint.ascent(), aTimePaint);
		}
		canvas.restore();

		// channel header
		canvas.save();
		// Drawn last, so cells scrolled under the header are covered.
		canvas.clipRect(0, 0, width, aHeaderHeight);
		canvas.drawColor(0xff1a2f44);
		for (int column = firstColumn; column <= lastColumn; column++)
		{
			final float x = aRulerWidth + column * aColumnWidth - left;
			final Channel channel = AbstractSession.getChannelById(cursor.getChannelId(column));
			final String name = channel != null ? channel.getNameClean() : null;
			if (name != null)
			{
				// Starting at the ruler keeps a partly hidden column's name readable; the y value
				// centres the text between ascent and descent.
				canvas.drawText(TextUtils.ellipsize(name, aTextPaint, aColumnWidth - 2 * aPadding, TextUtils.TruncateAt.END).toString(), Math.max(x, aRulerWidth) + aPadding, (aHeaderHeight - aTextPaint.ascent() - aTextPaint.descent()) / 2f, aTextPaint);
			}
			canvas.drawLine(x, 0, x, aHeaderHeight, aLinePaint);
		}
		canvas.drawLine(0, aHeaderHeight, width, aHeaderHeight, aLinePaint);
		canvas.restore();
	}

	/**
	 * Seconds to local "HH:mm" with zero padding, e.g. 9:05 becomes "09:05".
	 */
	private static String formatTime(final int time)
	{
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.setTimeInMillis(1000L * time);
		final int h = calendar.get(Calendar.HOUR_OF_DAY);
		final int m = calendar.get(Calendar.MINUTE);
		return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
	}

	/**
	 * The broadcast drawn at a point of the view, or null.
	 */
	BroadcastNG findBroadcastAt(final float x, final float y)
	{
		// Reverses the drawing math: the point is offset by the scroll position and divided by the
		// column width, and its y is turned into a time.
		final BroadcastMatrixCursor cursor = aCursor;
		if (cursor == null || x < aRulerWidth || y < aHeaderHeight) return null;
		final int column = (int) ((x - aRulerWidth + cursor.getSecondaryViewPortPosition()) / aColumnWidth);
		if (column >= cursor.getColumnCount()) return null;
		final int time = cursor.getTimeAt((int) y + cursor.getPrimaryViewPortPosition());
		// Asks for the one second under the point, then checks the broadcast really covers it,
		// because the cursor may return neighbours.
		for (BroadcastNG b : cursor.getBroadcasts(column, time, time + 1))
		{
			if (b.time <= time && b.timeEnd > time) return b;
		}
		return null;
	}

	/*
	 * Touch
	 */

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		final boolean handled = aGestureDetector.onTouchEvent(event);
		// The view scrolls both ways itself, so parents must not take over the drag.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		// Falls back to View's own handling when no gesture used the event.
		return handled || super.onTouchEvent(event);
	}

	@Override
	public void computeScroll()
	{
		// The scroller yields absolute offsets; the cursor takes deltas from its current position.
		if (aCursor != null && aScroller.computeScrollOffset())
		{
			aCursor.scrollBy(aScroller.getCurrX() - aCursor.getSecondaryViewPortPosition(), aScroller.getCurrY() - aCursor.getPrimaryViewPortPosition());
			postInvalidateOnAnimation();
		}
	}

	private final class Gestures extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(final MotionEvent e)
		{
			// Touching the view stops any fling at once.
			aScroller.forceFinished(true);
			return aCursor != null;
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
		{
			// Drag distances go to the cursor as they are; its return value decides whether the
			// gesture counts as handled.
			return aCursor != null && aCursor.scrollBy((int) distanceX, (int) distanceY);
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			if (aCursor == null) return false;
			// Velocities are negated because content moves against the finger; the bounds are
			// content size minus viewport, floored at 0 when content is smaller.
			aScroller.fling(aCursor.getSecondaryViewPortPosition(), aCursor.getPrimaryViewPortPosition(), (int) -velocityX, (int) -velocityY,
					0, Math.max(0, aCursor.getSecondarySize() - (getWidth() - aRulerWidth)), 0, Math.max(0, aCursor.getPrimarySize() - getHeight()));
			postInvalidateOnAnimation();
			return true;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e)
		{
			final BroadcastNG b = findBroadcastAt(e.getX(), e.getY());
			if (b == null || aOnBroadcastClickListener == null) return false;
			// The click sound plays only when a broadcast was hit and someone listens.
			playSoundEffect(android.view.SoundEffectConstants.CLICK);
			return aOnBroadcastClickListener.onBroadcastClicked(b.id, null, BroadcastMatrixView.this);
		}

		@Override
		public void onLongPress(final MotionEvent e)
		{
			final BroadcastNG b = findBroadcastAt(e.getX(), e.getY());
			// Haptic feedback only when the listener accepted the long click.
			if (b != null && aOnBroadcastClickListener != null && aOnBroadcastClickListener.onBroadcastLongClicked(b.id, null, BroadcastMatrixView.this))
			{
				performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
			}
		}
	}
}
