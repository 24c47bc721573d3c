package de.evlator.epg.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;

import java.util.Arrays;
import java.util.Calendar;

/**
 * What the overview shows: the channels of a group from a start time on, for DAYS days.
 */
public final class BroadcastDataQuery implements Parcelable
{
	public static final int DAYS = 2;

	final int time;
	final boolean dayAligned;
	final int[] channelIds;

	private BroadcastDataQuery(final int time, final boolean dayAligned, final int[] channelIds)
	{
		this.time = time;
		this.dayAligned = dayAligned;
		this.channelIds = channelIds == null ? new int[0] : channelIds;
	}

	public BroadcastMatrixCursor createMatrixCursor()
	{
		return new BroadcastMatrixCursor(this);
	}

	/**
	 * The first time of the matrix: the start of the local day of the time when day aligned,
	 * otherwise the time rounded down to the full hour.
	 */
	int getStartTime()
	{
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.setTimeInMillis(1000L * time);
		if (dayAligned) calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return (int) (calendar.getTimeInMillis() / 1000L);
	}

	boolean sameChannels(final BroadcastDataQuery other)
	{
		return other != null && Arrays.equals(channelIds, other.channelIds);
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
		dest.writeInt(dayAligned ? 1 : 0);
		dest.writeIntArray(channelIds);
	}

	public static final Creator<BroadcastDataQuery> CREATOR = new Creator<BroadcastDataQuery>()
	{
		@Override
		public BroadcastDataQuery createFromParcel(final Parcel source)
		{
			return new BroadcastDataQuery(source.readInt(), source.readInt() != 0, source.createIntArray());
		}

		@Override
		public BroadcastDataQuery[] newArray(final int size)
		{
			return new BroadcastDataQuery[size];
		}
	};

	public static final class Builder
	{
		private int time = (int) (System.currentTimeMillis() / 1000L);
		private boolean dayAligned = true;
		private int[] channelIds;

		/**
		 * Starts from an existing query (null keeps the defaults).
		 */
		public Builder setQuery(final BroadcastDataQuery query)
		{
			if (query != null)
			{
				time = query.time;
				dayAligned = query.dayAligned;
				channelIds = query.channelIds.clone();
			}
			return this;
		}

		/**
		 * The time to show; day aligned makes the matrix start at the local start of its day.
		 */
		public Builder setTime(final int time, final boolean dayAligned)
		{
			this.time = time;
			this.dayAligned = dayAligned;
			return this;
		}

		public Builder setChannelGroup(final ChannelGroup group)
		{
			channelIds = group == null ? null : group.getChannels().clone();
			return this;
		}

		public BroadcastDataQuery build()
		{
			return new BroadcastDataQuery(time, dayAligned, channelIds);
		}
	}
}
