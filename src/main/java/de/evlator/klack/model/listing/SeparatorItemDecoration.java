/*
 * Draws grey separator bands between RecyclerView rows and, when enabled, dark date headers above
 * rows the adapter marks as day starts, optionally pinned to the top edge. getItemOffsets reserves
 * space below each row and above day-start rows, and onDrawOver paints into that space after the
 * children are drawn. Header labels are built once per time value and cached in timeTexts. Each
 * draw pass records the times it used in timesTouched and then evicts cached labels that were not
 * drawn. scrollPositionOffset lets the adapter shift scroll targets so a pinned header does not
 * cover the target row.
 */
package de.evlator.klack.model.listing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.IntSet;

import java.util.Calendar;

import evlator.klack.phone.R;

class SeparatorItemDecoration extends RecyclerView.ItemDecoration
{
	/*
	 * Dimensions
	 */
	private final int separatorSize;
	/**
	 * Zero when headers are off, so the offset sums in scrollPositionOffset and getItemOffsets add
	 * nothing.
	 */
	private final int dateHeaderSize;

	/*
	 * Date text
	 */
	private final boolean showDateHeader;
	private final boolean pinDateHeader;
	/**
	 * Times whose headers were drawn in the current onDrawOver pass; emptied at the end of each
	 * pass.
	 */
	private final IntSet timesTouched;
	private final SparseArray<String> timeTexts;
	private final StringBuilder builder;
	private final TextPaint paint;
	private final float textX;
	/**
	 * Baseline offset from the top of a header band.
	 */
	private final float textY;

	/**
	 * Header-only fields are allocated only when showDateHeader is true and are null otherwise;
	 * every other method reads them only behind a showDateHeader check.
	 */
	SeparatorItemDecoration(Context context, boolean showDateHeader, boolean pinDateHeader)
	{
		separatorSize = context.getResources().getDimensionPixelSize(R.dimen.bc_list_separator_size);

		this.showDateHeader = showDateHeader;
		this.pinDateHeader = pinDateHeader;
		if (showDateHeader)
		{
			dateHeaderSize = context.getResources().getDimensionPixelSize(R.dimen.bc_list_date_header_size);
			textX = context.getResources().getDimension(R.dimen.bc_list_date_header_text_x);

			timesTouched = new IntSet();
			timeTexts = new SparseArray<>();
			builder = new StringBuilder();

			TextPaint paint = this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			paint.setTextSize(context.getResources().getDimension(R.dimen.bc_list_date_header_text_size));
			paint.setTypeface(TypefaceCache.getAssetTypeface(context, "verdana", Typeface.BOLD));
			paint.setColor(0xffffffff);

			final Path path = new Path();
			final RectF bounds = new RectF();
			// Measures the height of an "M" glyph to centre it vertically: with a 48px header and
			// a 20px glyph, (48 - 20) / 2 + 20 = 34px below the band's top.
			paint.getTextPath("M", 0, 1, 0f, 0f, path);
			path.computeBounds(bounds, true);

			this.textY = (dateHeaderSize - bounds.height()) / 2 + bounds.height();
		}
		else
		{
			dateHeaderSize = 0;
			textX = 0;
			textY = 0;

			timesTouched = null;
			timeTexts = null;
			builder = null;
			paint = null;
		}
	}

	int scrollPositionOffset(AbstractBroadcastRecyclerAdapter adapter, int position)
	{
		// When headers are pinned, a scroll target inside a day lands below the pinned header and
		// its separator, e.g. 40 + 2 = 42px lower; the first row and day-start rows need no shift.
		if (position != 0 && showDateHeader && pinDateHeader && !adapter.isDayStart(position)) return dateHeaderSize + separatorSize;
		return 0;
	}

	@Override
	public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state)
	{
		final int position = parent.getChildAdapterPosition(view);
		// The last row gets no bottom separator; rect is left unchanged in that case.
		if (position + 1 < state.getItemCount()) rect.set(0, 0, 0, separatorSize);

		if (showDateHeader)
		{
			final RecyclerView.Adapter<?> a = parent.getAdapter();
			if (a instanceof AbstractBroadcastRecyclerAdapter && ((AbstractBroadcastRecyclerAdapter)a).isDayStart(position))
			{
				// Day-start rows also reserve room above for the header band plus the separator
				// line under it.
				rect.top += dateHeaderSize + separatorSize;
			}
		}
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		final int count = parent.getChildCount();
		if (count == 0) return;

		for (int i = count - 1; i >= 0; --i)
		{
			final View child = parent.getChildAt(i);
			if (child.getVisibility() == View.GONE) continue;

			c.save();
			// Uses getY, so separators follow translated or animating children; clipRect returns
			// false for an empty area and drawing is skipped.
			if (c.clipRect(child.getLeft(), child.getY() - separatorSize, child.getRight(), child.getY()))
			{
				c.drawColor(0xff565656);
			}
			c.restore();

			c.save();
			if (c.clipRect(child.getLeft(), child.getY() + child.getHeight(), child.getRight(), child.getY() + child.getHeight() + separatorSize))
			{
				c.drawColor(0xff565656);
			}
			c.restore();
		}

		if (!showDateHeader) return;

		final RecyclerView.Adapter<?> a = parent.getAdapter();
		if (!(a instanceof AbstractBroadcastRecyclerAdapter)) return;

		final AbstractBroadcastRecyclerAdapter adapter = (AbstractBroadcastRecyclerAdapter)a;
		final IntSet timesTouched = this.timesTouched;
		final int width = parent.getWidth();
		// The loop runs from the bottom child up, and maxy holds the top of the header drawn last.
		// Each new header is pushed up so it ends at that edge: header 40, separator 2, lower
		// header at y=30, so a header computed at y=10 moves to 30 - 42 = -12.
		float maxy = Float.MAX_VALUE;
		// After the loop this holds the adapter position of child 0.
		int position = Integer.MAX_VALUE;

		for (int i = count - 1; i >= 0; --i)
		{
			final View child = parent.getChildAt(i);
			position = parent.getChildAdapterPosition(child);
			if (!adapter.isDayStart(position)) continue;

			float y = child.getY() - dateHeaderSize - separatorSize;
			if (pinDateHeader && y < 0) y = 0;
			if (y + dateHeaderSize + separatorSize > maxy) y = maxy - dateHeaderSize - separatorSize;
			if (y < maxy) maxy = y;

			final int time = adapter.getItemTime(position);
			timesTouched.add(time);
			drawDateAt(c, y, width, time);
		}

		if (pinDateHeader)
		{
			// maxy > 0 means no header reached the top edge, so the header of the day containing
			// the rows above is pinned there.
			if (maxy > 0)
			{
				// find time
				position = Math.min(position - 1, adapter.getItemCount() - 1);
				// Walks back from the row above child 0 (capped at the last item) to the nearest
				// row with a positive time or a stream row, and uses its time for the label.
				int i, time = 0;
				for (i = position; i >= 0; --i)
				{
					time = adapter.getItemTime(i);
					if (time > 0 || adapter.isItemStream(i)) break;
				}

				if (i >= 0)
				{
					float y = 0;
					// A header rising from below pushes the pinned one up and off the top.
					if (y + dateHeaderSize + separatorSize > maxy) y = maxy - dateHeaderSize - separatorSize;

					timesTouched.add(time);
					drawDateAt(c, y, width, time);
				}
			}
		}

		// Evicts cached labels for times not drawn in this pass, so the cache only holds headers
		// on screen.
		for (int i = timeTexts.size() - 1; i >= 0; --i)
		{
			if (!timesTouched.has(timeTexts.keyAt(i))) timeTexts.removeAt(i);
		}
		timesTouched.clear();
	}

	private void drawDateAt(Canvas c, float y, int width, int time)
	{
		// Non-positive times draw nothing, except Integer.MIN_VALUE, which gets the "Streaming"
		// label.
		if (time <= 0 && time != Integer.MIN_VALUE) return;

		String t = timeTexts.get(time);
		if (t == null)
		{
			builder.setLength(0);
			if (time == Integer.MIN_VALUE)
			{
				builder.append("Streaming");
			}
			else
			{
				final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
				// Times are in seconds, so they are scaled to milliseconds.
				calendar.setTimeInMillis(1000L * time);

				final int aktuellerTag = (int)(System.currentTimeMillis() / 1000L);
				// Only day differences from -1 to 2 get a relative prefix; other days go straight
				// to the weekday.
				switch (TimeUtil.getLocalDayDiff(time, aktuellerTag))
				{
					case -1:
						builder.append("Gestern, ");
						break;
					case 0:
						builder.append("Heute, ");
						break;
					case 1:
						builder.append("Morgen, ");
						break;
					case 2:
						builder.append("Übermorgen, ");
						break;
					default:
				}

				switch (calendar.get(Calendar.DAY_OF_WEEK))
				{
					case Calendar.SUNDAY:
						builder.append("Sonntag, ");
						break;
					case Calendar.MONDAY:
						builder.append("Montag, ");
						break;
					case Calendar.TUESDAY:
						builder.append("Dienstag, ");
						break;
					case Calendar.WEDNESDAY:
						builder.append("Mittwoch, ");
						break;
					case Calendar.THURSDAY:
						builder.append("Donnerstag, ");
						break;
					case Calendar.FRIDAY:
						builder.append("Freitag, ");
						break;
					case Calendar.SATURDAY:
						builder.append("Samstag, ");
						break;
					default:
						break;
				}

				// Day and month are padded to two digits, e.g. day 5 of month 3 gives "05.03.".
				final int d = calendar.get(Calendar.DAY_OF_MONTH);
				if (d < 10) builder.append('0');
				builder.append(d).append('.');
				final int m = calendar.get(Calendar.MONTH) + 1;
				if (m < 10) builder.append('0');
				builder.append(m).append('.');
			}

			t = builder.toString();
			builder.delete(0, builder.length());
			timeTexts.put(time, t);
		}

		c.save();
		// Paints the header band with its text, then the separator strip just below it.
		if (c.clipRect(0, y, width, dateHeaderSize + y))
		{
			c.drawColor(0xff1a2f44);
			c.drawText(t, textX, y + textY, paint);
		}
		c.restore();

		c.save();
		if (c.clipRect(0, y + dateHeaderSize, width, y + dateHeaderSize + separatorSize))
		{
			c.drawColor(0xff565656);
		}
		c.restore();
	}

	/**
	 * Drops all cached labels so they are rebuilt on the next draw, which refreshes the relative
	 * day prefix that depends on the current time.
	 */
	public void clearTimes()
	{
		timeTexts.clear();
		timesTouched.clear();
	}

}
