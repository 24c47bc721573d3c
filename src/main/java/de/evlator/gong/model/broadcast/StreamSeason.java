/*
 * Immutable season of a streamed series, built by BroadcastNG.readSeasons with its episodes;
 * BroadcastNG.hasStreamSeasons asks each season hasEpisodes.
 */
package de.evlator.gong.model.broadcast;

/**
 * A season of a streamed series with its episodes, language (ISO 639-1) and package label.
 */
public class StreamSeason {

	private final int mId;
	private final int mSeasonNumber;
	private final String mLanguage;
	private final String mPackageText;
	private final StreamEpisode[] mEpisodes;

	StreamSeason(int pId, int pSeasonNumber, String pLanguage, String pPackageText, StreamEpisode[] pEpisodes) {
		mId = pId;
		mSeasonNumber = pSeasonNumber;
		mLanguage = pLanguage;
		mPackageText = pPackageText;
		// A null array becomes an empty one, so hasEpisodes and getEpisodes never need a null
		// check.
		mEpisodes = pEpisodes != null ? pEpisodes : new StreamEpisode[0];
	}

	public int getId() {
		return mId;
	}

	public int getSeasonNumber() {
		return mSeasonNumber;
	}

	/**
	 * Returns the server's value unchanged, null when the season object had no language.
	 */
	public String getLanguageAsIso() {
		return mLanguage;
	}

	public String getPackageText() {
		return mPackageText;
	}

	public boolean hasEpisodes() {
		return mEpisodes.length > 0;
	}

	public StreamEpisode[] getEpisodes() {
		return mEpisodes;
	}

}
