/*
 * Holds one broadcast parsed from the server's JSON and answers display questions about it. The
 * static read method walks a JsonReader object key by key: it fills the public fields directly and
 * hands arrays to helpers for genres, strings, ratings, nested broadcasts, streams and seasons.
 * Unknown keys are skipped, so extra server fields do not break parsing. Entries of rebroadcasts
 * and moreEpisodes go through the same read method and are reduced to SubBroadcastNG. The getters
 * derive flag bits, minute durations, local time strings and soft-hyphen-free titles, and cache
 * the titles after the first call.
 */
package de.evlator.gong.model.broadcast;

import de.evlator.json.JsonException;
import de.evlator.json.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * One broadcast as the server sends it. Times are epoch seconds. The flags hold: bits 0-2 the tip
 * rating (0-7), 0x8 stereo, 0x10/0x20 dolby, 0x40 subtitles, 0x80 live, 0x700 the age rating level
 * (see {@link #getFSK()}), 0x10000 a gallery exists, 0x100000 a stream placeholder without media
 * data, 0x200000 the stream is in the flatrate, 0x400000 the stream is free, 0x800000 a stream
 * item (no air time; the footer text is shown instead).
 */
public class BroadcastNG {

	/**
	 * Package-private masks tested by the isStream... methods below.
	 */
	static final int FLAG_STREAM_PLACEHOLDER = 0x100000;
	static final int FLAG_STREAM_IN_FLATRATE = 0x200000;
	static final int FLAG_STREAM = 0x800000;

	/**
	 * Invisible break hint inside titles and countries; clean() removes it before display.
	 */
	private static final char SOFT_HYPHEN = '\u00ad';

	public long id;
	public short channelId;
	public int time, timeEnd;
	public int flags;

	public String title, episodeTitle, season, episode;
	public String genre, country, year;
	public String image, imageDetail;
	public String description, sourceDescription, sourceImage;
	public String imdb, imdbLink;
	public String footerText, tmpStreamPlaceHolderText;
	public String streamProviderLink, streamWSELink;
	public int additionalPaidSeasonsCount;

	/** Name/role pairs. */
	public String[] persons;
	/** Key/value pairs. */
	public String[] moreInfo;
	/** Rating categories and their values 0-3, index by index. */
	public String[] ratingsStr;
	/**
	 * Parallel to ratingsStr, index by index; readRatings clamps every value to 0-3, so the byte
	 * cast cannot wrap.
	 */
	public byte[] ratingsInt;

	/** The following broadcast on the channel, Long.MIN_VALUE when there is none. */
	public long afterId = Long.MIN_VALUE;
	public int afterTime;
	/**
	 * Not public; readers get it through getCleanAfterTitle, with soft hyphens removed.
	 */
	private String mAfterTitle;

	/**
	 * Filled by readSubs; null when the key is missing or its value is not an array.
	 */
	public SubBroadcastNG[] rebroadcasts, moreEpisodes;

	/**
	 * Starts as an empty array and readGenres never returns null, so getGenreFiltered never yields
	 * null.
	 */
	private int[] mGenres = new int[0];
	/**
	 * May hold null entries, which stand for a stream the user picks in a dialog (see
	 * readStreams).
	 */
	private StreamInfo[] mStreamInfos;
	private StreamSeason[] mStreamSeasons;

	/** Whether the details (texts, persons, ratings ...) were sent, not only the listing facts. */
	boolean full;

	/**
	 * Lazily filled caches; each is computed once, so a later assignment to title, mAfterTitle or
	 * country is not reflected.
	 */
	private String tmpCleanTitle, tmpCleanAfterTitle, tmpCleanCountry;

	/**
	 * Package-private; instances come from read().
	 */
	BroadcastNG() {
	}

	public String getCleanTitle() {
		// A null title leaves the cache empty and returns null; the indexOf check in clean()
		// avoids building a new string when there is no soft hyphen.
		if (tmpCleanTitle == null && title != null) tmpCleanTitle = clean(title);
		return tmpCleanTitle;
	}

	public String getCleanAfterTitle() {
		if (tmpCleanAfterTitle == null && mAfterTitle != null) tmpCleanAfterTitle = clean(mAfterTitle);
		return tmpCleanAfterTitle;
	}

	/** The production countries without soft hyphens, "D/F" as "D, F". */
	public String getCountryClean() {
		if (tmpCleanCountry == null && country != null) tmpCleanCountry = clean(country).replace("/", ", ");
		return tmpCleanCountry;
	}

	/** Length in minutes, as the watch items keep it. */
	public int getDuration() {
		// Integer division truncates, and a negative span gives 0. Example: time 1000, timeEnd
		// 4600 gives 3600 / 60 = 60; a span of 119 seconds gives 1; timeEnd before time gives 0.
		return Math.max(0, timeEnd - time) / 60;
	}

	/** Drawable level of the age rating: 0 none, 1 FSK 0, 2 FSK 6, 3 FSK 12, 4 FSK 16, 5 FSK 18. */
	public int getFSK() {
		// Bits 8-10. Example: flags 0x305 gives (0x305 >> 8) & 7 = 3 (FSK 12), while its low bits
		// hold a tip rating of 5.
		return (flags >> 8) & 7;
	}

	/** The genre ids, positive and each once. */
	public int[] getGenreFiltered() {
		return mGenres;
	}

	public StreamInfo[] getStreamInfos() {
		return mStreamInfos;
	}

	public StreamSeason[] getStreamSeasons() {
		return mStreamSeasons;
	}

	public boolean hasStreamProviderLink() {
		// && binds tighter than ||, so this is true for a non-empty provider link or a non-empty
		// stream list; null entries in that list still count.
		return streamProviderLink != null && streamProviderLink.length() > 0 || mStreamInfos != null && mStreamInfos.length > 0;
	}

	public boolean hasStreamSeasons() {
		if (mStreamSeasons != null) {
			for (StreamSeason season : mStreamSeasons) {
				// A season list made only of seasons without episodes counts as none.
				if (season.hasEpisodes()) return true;
			}
		}
		return false;
	}

	public boolean isStreamBroadcast() {
		return (flags & FLAG_STREAM) != 0;
	}

	public boolean isStreamInFlatrate() {
		return (flags & FLAG_STREAM_IN_FLATRATE) != 0;
	}

	public boolean isStreamPlaceHolder() {
		return (flags & FLAG_STREAM_PLACEHOLDER) != 0;
	}

	/** Start as "HH:mm" local time. */
	public String getNormalizedTimeString() {
		return getNormalizedTimeString(time);
	}

	/** Start date as "dd.MM.yyyy" local time. */
	public String getNormalizedDateYearString() {
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		// The long literal makes the product long; time * 1000 in int arithmetic would overflow
		// for any current epoch second.
		calendar.setTimeInMillis(time * 1000L);
		// Calendar.MONTH counts from 0, hence the + 1.
		return String.format(Locale.GERMAN, "%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
	}

	/** pTime (epoch seconds) as "HH:mm" local time. */
	public static String getNormalizedTimeString(int pTime) {
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.setTimeInMillis(pTime * 1000L);
		return String.format(Locale.GERMAN, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	SubBroadcastNG toSub() {
		// The sub item carries the cleaned title and the duration in minutes from getDuration.
		return new SubBroadcastNG(id, channelId, time, getDuration(), getCleanTitle());
	}

	private static String clean(String pText) {
		// Replaces every occurrence; a string without the character is returned as the same
		// instance.
		return pText.indexOf(SOFT_HYPHEN) < 0 ? pText : pText.replace(String.valueOf(SOFT_HYPHEN), "");
	}

	// /////////////////////////////////////////////////////////////////////////
	// reading the server's JSON
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Reads one broadcast object; returns null (value skipped) for anything else, e.g. null.
	 */
	static BroadcastNG read(JsonReader pReader) throws IOException, JsonException {
		// Nested entries of rebroadcasts and moreEpisodes also come through here, so read must
		// leave the reader right after the value in every case.
		if (!pReader.optBeginObject()) {
			return null;
		}
		final BroadcastNG b = new BroadcastNG();
		while (pReader.hasNext()) {
			switch (pReader.nextName()) {
				case "id": b.id = pReader.optLong(0); break;
				// The cast keeps the low 16 bits; for example 40000 becomes -25536.
				case "channelId": b.channelId = (short) pReader.optInt(0); break;
				case "time": b.time = pReader.optInt(0); break;
				case "timeEnd": b.timeEnd = pReader.optInt(0); break;
				case "flags": b.flags = pReader.optInt(0); break;
				case "full": b.full = pReader.optBoolean(false); break;
				case "title": b.title = pReader.optString(null); break;
				case "episodeTitle": b.episodeTitle = pReader.optString(null); break;
				case "season": b.season = pReader.optString(null); break;
				case "episode": b.episode = pReader.optString(null); break;
				case "genre": b.genre = pReader.optString(null); break;
				// Replaces the initial empty array; readGenres returns an empty array rather than
				// null.
				case "genres": b.mGenres = readGenres(pReader); break;
				case "country": b.country = pReader.optString(null); break;
				case "year": b.year = pReader.optString(null); break;
				case "image": b.image = pReader.optString(null); break;
				case "imageDetail": b.imageDetail = pReader.optString(null); break;
				case "description": b.description = pReader.optString(null); break;
				case "sourceDescription": b.sourceDescription = pReader.optString(null); break;
				case "sourceImage": b.sourceImage = pReader.optString(null); break;
				case "imdb": b.imdb = pReader.optString(null); break;
				case "imdbLink": b.imdbLink = pReader.optString(null); break;
				case "footerText": b.footerText = pReader.optString(null); break;
				// Stored in the field named tmpStreamPlaceHolderText.
				case "placeholderText": b.tmpStreamPlaceHolderText = pReader.optString(null); break;
				case "streamProviderLink": b.streamProviderLink = pReader.optString(null); break;
				case "streamWSELink": b.streamWSELink = pReader.optString(null); break;
				case "additionalPaidSeasonsCount": b.additionalPaidSeasonsCount = pReader.optInt(0); break;
				case "persons": b.persons = readStrings(pReader); break;
				case "moreInfo": b.moreInfo = readStrings(pReader); break;
				// Writes ratingsStr and ratingsInt directly; when the value is not an array both
				// keep their earlier values, null for a new broadcast.
				case "ratings": readRatings(pReader, b); break;
				case "afterId": b.afterId = pReader.optLong(Long.MIN_VALUE); break;
				case "afterTime": b.afterTime = pReader.optInt(0); break;
				case "afterTitle": b.mAfterTitle = pReader.optString(null); break;
				case "rebroadcasts": b.rebroadcasts = readSubs(pReader); break;
				case "moreEpisodes": b.moreEpisodes = readSubs(pReader); break;
				case "streams": b.mStreamInfos = readStreams(pReader); break;
				case "seasons": b.mStreamSeasons = readSeasons(pReader); break;
				// Skipping the value of an unknown key keeps the reader on the next name.
				default: pReader.skipValue();
			}
		}
		// Consumes the closing brace so that a caller iterating an array sees the next element.
		pReader.endObject();
		return b;
	}

	private static int[] readGenres(JsonReader pReader) throws IOException, JsonException {
		final ArrayList<Integer> list = new ArrayList<>();
		if (pReader.optBeginArray()) {
			while (pReader.hasNext()) {
				final int genre = pReader.optInt(0);
				// Drops zero, negatives and repeats, keeping first-seen order. Example: [3, 0, 3,
				// 7, -1] gives [3, 7].
				if (genre > 0 && !list.contains(genre)) list.add(genre);
			}
			pReader.endArray();
		}
		final int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) result[i] = list.get(i);
		return result;
	}

	static String[] readStrings(JsonReader pReader) throws IOException, JsonException {
		if (!pReader.optBeginArray()) {
			return null;
		}
		final ArrayList<String> list = new ArrayList<>();
		while (pReader.hasNext()) {
			// Null entries stay in the list so name/role and key/value pairs keep their positions.
			list.add(pReader.optString(null));
		}
		pReader.endArray();
		// A value that is not an array gives null above, while [] gives an empty array.
		return list.toArray(new String[0]);
	}

	/** [["Humor", 2], ...] into the parallel name and value arrays. */
	private static void readRatings(JsonReader pReader, BroadcastNG pBroadcast) throws IOException, JsonException {
		if (!pReader.optBeginArray()) {
			return;
		}
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<Integer> values = new ArrayList<>();
		while (pReader.hasNext()) {
			if (pReader.optBeginArray()) {
				// hasNext guards let short pairs through: ["Action"] gets value 0, and an empty
				// pair gets no name and is dropped below.
				final String name = pReader.hasNext() ? pReader.optString(null) : null;
				final int value = pReader.hasNext() ? pReader.optInt(0) : 0;
				while (pReader.hasNext()) pReader.skipValue();
				pReader.endArray();
				if (name != null) {
					names.add(name);
					// Example: ["Humor", 5] is stored as 3 and ["Humor", -1] as 0.
					values.add(Math.max(0, Math.min(3, value)));
				}
			}
		}
		pReader.endArray();
		pBroadcast.ratingsStr = names.toArray(new String[0]);
		pBroadcast.ratingsInt = new byte[values.size()];
		for (int i = 0; i < pBroadcast.ratingsInt.length; i++) pBroadcast.ratingsInt[i] = (byte) (int) values.get(i);
	}

	private static SubBroadcastNG[] readSubs(JsonReader pReader) throws IOException, JsonException {
		if (!pReader.optBeginArray()) {
			return null;
		}
		final ArrayList<SubBroadcastNG> list = new ArrayList<>();
		while (pReader.hasNext()) {
			final BroadcastNG b = read(pReader);
			// Entries that are not objects give null from read and are left out; the rest keep
			// their order.
			if (b != null) list.add(b.toSub());
		}
		pReader.endArray();
		return list.toArray(new SubBroadcastNG[0]);
	}

	private static StreamInfo[] readStreams(JsonReader pReader) throws IOException, JsonException {
		if (!pReader.optBeginArray()) {
			return null;
		}
		final ArrayList<StreamInfo> list = new ArrayList<>();
		while (pReader.hasNext()) {
			if (!pReader.optBeginObject()) {
				// a null entry stands for a stream the app lets the user choose in a dialog
				list.add(null);
				continue;
			}
			String title = null, languages = null, link = null, deepLink = null;
			int duration = 0;
			while (pReader.hasNext()) {
				switch (pReader.nextName()) {
					case "title": title = pReader.optString(null); break;
					case "duration": duration = pReader.optInt(0); break;
					case "languages": languages = pReader.optString(null); break;
					case "link": link = pReader.optString(null); break;
					case "deepLink": deepLink = pReader.optString(null); break;
					default: pReader.skipValue();
				}
			}
			pReader.endObject();
			list.add(new StreamInfo(title, duration, languages, link, deepLink));
		}
		pReader.endArray();
		return list.toArray(new StreamInfo[0]);
	}

	private static StreamSeason[] readSeasons(JsonReader pReader) throws IOException, JsonException {
		if (!pReader.optBeginArray()) {
			return null;
		}
		final ArrayList<StreamSeason> list = new ArrayList<>();
		while (pReader.hasNext()) {
			// An entry that is not an object adds no season.
			if (!pReader.optBeginObject()) continue;
			int id = 0, number = 0;
			String language = null, packageText = null;
			final ArrayList<StreamEpisode> episodes = new ArrayList<>();
			while (pReader.hasNext()) {
				switch (pReader.nextName()) {
					case "id": id = pReader.optInt(0); break;
					case "season": number = pReader.optInt(0); break;
					case "language": language = pReader.optString(null); break;
					case "package": packageText = pReader.optString(null); break;
					case "episodes":
						if (pReader.optBeginArray()) {
							while (pReader.hasNext()) {
								if (!pReader.optBeginObject()) continue;
								int episode = 0, duration = 0;
								String title = null, link = null, deepLink = null;
								while (pReader.hasNext()) {
									switch (pReader.nextName()) {
										case "episode": episode = pReader.optInt(0); break;
										case "title": title = pReader.optString(null); break;
										case "duration": duration = pReader.optInt(0); break;
										case "link": link = pReader.optString(null); break;
										case "deepLink": deepLink = pReader.optString(null); break;
										default: pReader.skipValue();
									}
								}
								pReader.endObject();
								// Each episode takes the season language known at this point, so
								// it reaches the episodes only when "language" comes before
								// "episodes" in the season object; otherwise they get null.
								episodes.add(new StreamEpisode(episode, title, duration, language, link, deepLink));
							}
							pReader.endArray();
						}
						break;
					default: pReader.skipValue();
				}
			}
			pReader.endObject();
			// A season without an episodes array still gets an empty episode array.
			list.add(new StreamSeason(id, number, language, packageText, episodes.toArray(new StreamEpisode[0])));
		}
		pReader.endArray();
		return list.toArray(new StreamSeason[0]);
	}

}
