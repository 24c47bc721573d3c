/*
 * Immutable value describing one way to watch a stream, built by BroadcastNG.readStreams and, as
 * the base of StreamEpisode, by readSeasons. It travels between Android components as a
 * Parcelable, and subclasses reuse its writeToParcel.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One way to watch a streamed broadcast: a web link, an optional app deep link, the running time
 * in minutes and the offered languages.
 */
public class StreamInfo implements Parcelable {

	private final String mTitle;
	private final int mDuration;
	private final String mLanguages;
	private final String mLink;
	private final String mDeepLink;

	/**
	 * Package-private; only the broadcast readers and the CREATORs build instances.
	 */
	StreamInfo(String pTitle, int pDuration, String pLanguages, String pLink, String pDeepLink) {
		mTitle = pTitle;
		mDuration = pDuration;
		mLanguages = pLanguages;
		mLink = pLink;
		mDeepLink = pDeepLink;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getDuration() {
		return mDuration;
	}

	public String getLanguages() {
		return mLanguages;
	}

	public String getLink() {
		return mLink;
	}

	public String getDeepLink() {
		return mDeepLink;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		// This order must match the reads in createFromParcel and the reads StreamEpisode's
		// CREATOR makes after the episode number.
		pDest.writeString(mTitle);
		pDest.writeInt(mDuration);
		pDest.writeString(mLanguages);
		pDest.writeString(mLink);
		pDest.writeString(mDeepLink);
	}

	public static final Creator<StreamInfo> CREATOR = new Creator<StreamInfo>() {
		@Override
		public StreamInfo createFromParcel(Parcel pIn) {
			// Reads in write order: title, duration, languages, link, deep link.
			return new StreamInfo(pIn.readString(), pIn.readInt(), pIn.readString(), pIn.readString(), pIn.readString());
		}

		@Override
		public StreamInfo[] newArray(int pSize) {
			return new StreamInfo[pSize];
		}
	};

}
