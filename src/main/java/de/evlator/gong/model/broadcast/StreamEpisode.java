package de.evlator.gong.model.broadcast;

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

}
