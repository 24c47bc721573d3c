package de.evlator.epg.model.matrix;

import android.os.Parcel;

import de.evlator.epg.model.OnErrorListener;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The overview's cursor: time runs down the primary axis from the query's start time for
 * BroadcastDataQuery.DAYS days at getScale() pixels per minute, the query's channels run across in
 * columns. The program of a channel is loaded per day, through BroadcastFactoryNG, when the
 * viewport reaches it while the cursor is active.
 */
public class BroadcastMatrixCursor implements IMatrixCursor
{
	private BroadcastDataQuery aQuery;
	private int aStartTime;
	private float aScale = 2f;
	private int aColumnWidth = 1;

	private int aPrimaryPosition;
	private int aPrimarySize;
	private int aSecondaryPosition;
	private int aSecondarySize;

	private boolean aActive;
	private Runnable aOnDataChanged;
	private final HashMap<Long, BroadcastDataNG> aData = new HashMap<>();
	private final ArrayList<OnViewPortPositionChangedListener> aPositionListeners = new ArrayList<>();
	private final ArrayList<OnErrorListener> aErrorListeners = new ArrayList<>();

	private final IBroadcastDataNGListener aDataListener = new IBroadcastDataNGListener()
	{
		@Override
		public void onBroadcastDataStart(final BroadcastDataNG pData)
		{
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG pData)
		{
			if (aOnDataChanged != null) aOnDataChanged.run();
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pMessage, final int pCode)
		{
			for (OnErrorListener l : new ArrayList<>(aErrorListeners))
			{
				l.onError(pMessage);
			}
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData)
		{
			if (aOnDataChanged != null) aOnDataChanged.run();
		}
	};

	BroadcastMatrixCursor(final BroadcastDataQuery query)
	{
		aQuery = query;
		aStartTime = query.getStartTime();
	}

	public BroadcastDataQuery getQuery()
	{
		return aQuery;
	}

	/**
	 * Takes a new query. Other channels or another start time drop the loaded program, which is kept
	 * by days from the start time; the time at the top of the viewport stays where it is.
	 */
	public void updateQuery(final BroadcastDataQuery query)
	{
		if (query == null) return;
		final int topTime = getTimeAt(aPrimaryPosition);
		if (!query.sameChannels(aQuery) || query.getStartTime() != aStartTime) releaseData();
		aQuery = query;
		aStartTime = query.getStartTime();
		aPrimaryPosition = clampPrimary(getPositionAt(topTime));
		aSecondaryPosition = clampSecondary(aSecondaryPosition);
		if (aOnDataChanged != null) aOnDataChanged.run();
		notifyPosition();
	}

	/*
	 * Geometry, set by the view
	 */

	public float getScale()
	{
		return aScale;
	}

	/**
	 * Pixels per minute and column width; the time at the top of the viewport stays.
	 */
	public void setGeometry(final float pixelsPerMinute, final int columnWidth)
	{
		final int topTime = getTimeAt(aPrimaryPosition);
		aScale = Math.max(0.01f, pixelsPerMinute);
		aColumnWidth = Math.max(1, columnWidth);
		aPrimaryPosition = clampPrimary(getPositionAt(topTime));
		aSecondaryPosition = clampSecondary(aSecondaryPosition);
	}

	public void setViewPortSize(final int primarySize, final int secondarySize)
	{
		if (aPrimarySize != primarySize || aSecondarySize != secondarySize)
		{
			aPrimarySize = primarySize;
			aSecondarySize = secondarySize;
			aPrimaryPosition = clampPrimary(aPrimaryPosition);
			aSecondaryPosition = clampSecondary(aSecondaryPosition);
			notifyPosition();
		}
	}

	public int getColumnCount()
	{
		return aQuery.channelIds.length;
	}

	public int getChannelId(final int column)
	{
		return column >= 0 && column < aQuery.channelIds.length ? aQuery.channelIds[column] : 0;
	}

	/** The height of the whole matrix. */
	public int getPrimarySize()
	{
		return (int) (BroadcastDataQuery.DAYS * 24 * 60 * aScale);
	}

	/** The width of all columns. */
	public int getSecondarySize()
	{
		return getColumnCount() * aColumnWidth;
	}

	@Override
	public int getPrimaryViewPortPosition()
	{
		return aPrimaryPosition;
	}

	@Override
	public int getPrimaryViewPortSize()
	{
		return aPrimarySize;
	}

	@Override
	public int getSecondaryViewPortPosition()
	{
		return aSecondaryPosition;
	}

	@Override
	public int getTimeAt(final int primaryPosition)
	{
		return aStartTime + (int) Math.floor(primaryPosition / aScale * 60f);
	}

	@Override
	public int getPositionAt(final int time)
	{
		return Math.round((time - aStartTime) / 60f * aScale);
	}

	private int clampPrimary(final int position)
	{
		return Math.max(0, Math.min(position, Math.max(0, getPrimarySize() - aPrimarySize)));
	}

	private int clampSecondary(final int position)
	{
		return Math.max(0, Math.min(position, Math.max(0, getSecondarySize() - aSecondarySize)));
	}

	/*
	 * Moving
	 */

	/**
	 * Moves the viewport by pixels; answers whether it moved.
	 */
	public boolean scrollBy(final int dx, final int dy)
	{
		final int primary = clampPrimary(aPrimaryPosition + dy);
		final int secondary = clampSecondary(aSecondaryPosition + dx);
		if (primary == aPrimaryPosition && secondary == aSecondaryPosition) return false;
		aPrimaryPosition = primary;
		aSecondaryPosition = secondary;
		notifyPosition();
		return true;
	}

	@Override
	public void moveViewPortTo(final int primaryPosition, final int flags)
	{
		aPrimaryPosition = clampPrimary(primaryPosition);
		if ((flags & MOVE_SECONDARY_TO_START) != 0) aSecondaryPosition = 0;
		notifyPosition();
	}

	@Override
	public void moveViewPortTo(final ICursorAnchor anchor)
	{
		if (!(anchor instanceof Anchor)) return;
		final Anchor a = (Anchor) anchor;
		aPrimaryPosition = clampPrimary(getPositionAt(a.time));
		aSecondaryPosition = clampSecondary(Math.round(a.column * aColumnWidth));
		notifyPosition();
	}

	@Override
	public void moveViewPortToTime(final int time, final int flags)
	{
		final int position = getPositionAt(time);
		moveViewPortTo((flags & MOVE_TIME_TO_TOP) != 0 ? position : position - aPrimarySize / 2, flags);
	}

	/**
	 * Remembers the time at the top and the column at the left edge.
	 */
	@Override
	public ICursorAnchor createAnchor()
	{
		return new Anchor(getTimeAt(aPrimaryPosition), aSecondaryPosition / (float) aColumnWidth);
	}

	public void addOnViewPortPositionChangedListener(final OnViewPortPositionChangedListener listener)
	{
		if (listener != null && !aPositionListeners.contains(listener)) aPositionListeners.add(listener);
	}

	public void removeOnViewPortPositionChangedListener(final OnViewPortPositionChangedListener listener)
	{
		aPositionListeners.remove(listener);
	}

	public void addOnErrorListener(final OnErrorListener listener)
	{
		if (listener != null && !aErrorListeners.contains(listener)) aErrorListeners.add(listener);
	}

	public void removeOnErrorListener(final OnErrorListener listener)
	{
		aErrorListeners.remove(listener);
	}

	private void notifyPosition()
	{
		for (OnViewPortPositionChangedListener l : new ArrayList<>(aPositionListeners))
		{
			l.onViewPortPositionChanged();
		}
	}

	/*
	 * Data
	 */

	/**
	 * While active the cursor loads what the viewport reaches; inactive it releases its data.
	 */
	public void setActive(final boolean active, final Runnable onDataChanged)
	{
		aActive = active;
		aOnDataChanged = active ? onDataChanged : null;
		if (!active) releaseData();
	}

	private void releaseData()
	{
		for (BroadcastDataNG data : aData.values())
		{
			data.removeListener(aDataListener);
			BroadcastFactoryNG.remove(data);
		}
		aData.clear();
	}

	/**
	 * The broadcasts of a column overlapping [fromTime, toTime), in time order; starts loading the
	 * days of that range not loaded yet.
	 */
	public ArrayList<BroadcastNG> getBroadcasts(final int column, final int fromTime, final int toTime)
	{
		final ArrayList<BroadcastNG> result = new ArrayList<>();
		final int channelId = getChannelId(column);
		if (channelId == 0) return result;
		// a TV day runs from early morning to early morning: the hours after midnight belong to the
		// day before, so the program is asked for at noon of each day, starting one day earlier
		final int firstDay = Math.max(-1, Math.floorDiv(fromTime - aStartTime, 86400) - 1);
		final int lastDay = Math.min(BroadcastDataQuery.DAYS - 1, Math.floorDiv(toTime - aStartTime, 86400));
		for (int day = firstDay; day <= lastDay; day++)
		{
			final BroadcastDataNG data = obtain(channelId, day);
			if (data == null || data.rows == null) continue;
			for (BroadcastChannelNG row : data.rows)
			{
				if (row == null || row.broadcasts == null) continue;
				for (BroadcastNG b : row.broadcasts)
				{
					if (b != null && b.time < toTime && b.timeEnd > fromTime && !contains(result, b.id)) insertSorted(result, b);
				}
			}
		}
		return result;
	}

	private BroadcastDataNG obtain(final int channelId, final int day)
	{
		final long key = ((long) channelId << 8) | (day + 1);
		BroadcastDataNG data = aData.get(key);
		if (data == null && aActive)
		{
			data = BroadcastDataNG.obtainProgramByStation(aStartTime + day * 86400 + 43200, false, false, channelId);
			if (data != null)
			{
				aData.put(key, data);
				data.addListener(aDataListener);
				BroadcastFactoryNG.enqueue(data);
			}
		}
		return data;
	}

	private static boolean contains(final ArrayList<BroadcastNG> list, final long id)
	{
		for (BroadcastNG b : list)
		{
			if (b.id == id) return true;
		}
		return false;
	}

	private static void insertSorted(final ArrayList<BroadcastNG> list, final BroadcastNG b)
	{
		int i = list.size();
		while (i > 0 && list.get(i - 1).time > b.time) i--;
		list.add(i, b);
	}

	/**
	 * A time at the top and a column position at the left edge.
	 */
	static final class Anchor implements ICursorAnchor
	{
		final int time;
		final float column;

		Anchor(final int time, final float column)
		{
			this.time = time;
			this.column = column;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeInt(time);
			dest.writeFloat(column);
		}

		public static final Creator<Anchor> CREATOR = new Creator<Anchor>()
		{
			@Override
			public Anchor createFromParcel(final Parcel source)
			{
				return new Anchor(source.readInt(), source.readFloat());
			}

			@Override
			public Anchor[] newArray(final int size)
			{
				return new Anchor[size];
			}
		};
	}
}
