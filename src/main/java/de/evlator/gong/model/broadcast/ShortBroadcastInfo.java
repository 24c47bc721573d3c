package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a detail page needs to load a broadcast: its id, and for streams the channel.
 */
public final class ShortBroadcastInfo implements Parcelable {

	public static final ShortBroadcastInfo[] EMPTY = new ShortBroadcastInfo[0];

	public final long broadcastId;
	public final int channelId;
	public final boolean isStreaming;

	private ShortBroadcastInfo(long pBroadcastId, int pChannelId, boolean pIsStreaming) {
		broadcastId = pBroadcastId;
		channelId = pChannelId;
		isStreaming = pIsStreaming;
	}

	/**
	 * Returns null for an id that names no broadcast (zero or negative, e.g. Long.MIN_VALUE for a
	 * missing one).
	 */
	public static ShortBroadcastInfo buildFrom(long pBroadcastId, int pChannelId, boolean pIsStreaming) {
		return pBroadcastId > 0 ? new ShortBroadcastInfo(pBroadcastId, pChannelId, pIsStreaming) : null;
	}

	/** Null-safe comparison of all three fields. */
	public static boolean equals(ShortBroadcastInfo pA, ShortBroadcastInfo pB) {
		return pA == pB || pA != null && pA.equals(pB);
	}

	@Override
	public boolean equals(Object pOther) {
		if (!(pOther instanceof ShortBroadcastInfo)) {
			return false;
		}
		final ShortBroadcastInfo other = (ShortBroadcastInfo) pOther;
		return broadcastId == other.broadcastId && channelId == other.channelId && isStreaming == other.isStreaming;
	}

	@Override
	public int hashCode() {
		return (int) (broadcastId ^ (broadcastId >>> 32)) * 31 + channelId * 2 + (isStreaming ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeLong(broadcastId);
		pDest.writeInt(channelId);
		pDest.writeInt(isStreaming ? 1 : 0);
	}

	public static final Creator<ShortBroadcastInfo> CREATOR = new Creator<ShortBroadcastInfo>() {
		@Override
		public ShortBroadcastInfo createFromParcel(Parcel pIn) {
			return new ShortBroadcastInfo(pIn.readLong(), pIn.readInt(), pIn.readInt() != 0);
		}

		@Override
		public ShortBroadcastInfo[] newArray(int pSize) {
			return new ShortBroadcastInfo[pSize];
		}
	};

}
