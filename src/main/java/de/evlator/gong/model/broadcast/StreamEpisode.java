/*
 * Extends StreamInfo with an episode number so that a season's episodes can be played like any
 * stream. BroadcastNG.readSeasons creates instances, and the parcel methods keep that number in
 * front of the inherited fields.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;

/**
 * An episode of a {@link StreamSeason}, playable like any {@link StreamInfo}; the duration is in
 * minutes.
 */
public class StreamEpisode extends StreamInfo {

	private final int mEpisodeNumber;

	StreamEpisode(int pEpisodeNumber, String pTitle, int pDuration, String pLanguages, String pLink, String pDeepLink) {
		super(pTitle, pDuration, pLanguages, pLink, pDeepLink);
		mEpisodeNumber = pEpisodeNumber;
	}

	public int getEpisodeNumber() {
		return mEpisodeNumber;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		// The number is written first because createFromParcel reads it first; the inherited
		// fields then follow in StreamInfo's order.
		pDest.writeInt(mEpisodeNumber);
		super.writeToParcel(pDest, pFlags);
	}

	/**
	 * Its own CREATOR, so unparcelling yields a StreamEpisode with its number rather than a plain
	 * StreamInfo.
	 */
	public static final Creator<StreamEpisode> CREATOR = new Creator<StreamEpisode>() {
		@Override
		public StreamEpisode createFromParcel(Parcel pIn) {
			return new StreamEpisode(pIn.readInt(), pIn.readString(), pIn.readInt(), pIn.readString(), pIn.readString(), pIn.readString());
		}

		@Override
		public StreamEpisode[] newArray(int pSize) {
			return new StreamEpisode[pSize];
		}
	};

}
