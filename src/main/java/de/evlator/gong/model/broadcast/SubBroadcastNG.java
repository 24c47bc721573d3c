package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The few facts of a broadcast needed to remember it, or to list it as a rebroadcast or another
 * episode: id, channel, start (epoch seconds), duration (seconds) and title.
 */
public class SubBroadcastNG implements Parcelable {

	public final long id;
	public final short channelId;
	public final int time;
	public final int duration;
	public final String episodeTitle;

	SubBroadcastNG(long pId, short pChannelId, int pTime, int pDuration, String pEpisodeTitle) {
		id = pId;
		channelId = pChannelId;
		time = pTime;
		duration = pDuration;
		episodeTitle = pEpisodeTitle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeLong(id);
		pDest.writeInt(channelId);
		pDest.writeInt(time);
		pDest.writeInt(duration);
		pDest.writeString(episodeTitle);
	}

	public static final Creator<SubBroadcastNG> CREATOR = new Creator<SubBroadcastNG>() {
		@Override
		public SubBroadcastNG createFromParcel(Parcel pIn) {
			return new SubBroadcastNG(pIn.readLong(), (short) pIn.readInt(), pIn.readInt(), pIn.readInt(), pIn.readString());
		}

		@Override
		public SubBroadcastNG[] newArray(int pSize) {
			return new SubBroadcastNG[pSize];
		}
	};

}
