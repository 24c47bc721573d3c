package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.session.WatchItemManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A request for broadcasts and, once {@link BroadcastFactoryNG#enqueue} loaded it, its answer.
 * Details hold one {@link #broadcast}; all other types hold rows: parallel arrays with one entry
 * per row ({@link #rows}, {@link #rowChannelIds}, {@link #rowPositions}, {@link #days},
 * {@link #times}, {@link #broadcastIds}).
 * <p>
 * {@link #rows} is null and {@link #done} is 0 until loaded, then the number of loaded rows (1 for details).
 * {@link #rowCount} is -1 for rows not loaded yet (1 for details), so rowCount == done marks a
 * complete load.
 */
public class BroadcastDataNG implements Parcelable {

	/** One broadcast by id. */
	public static final int TYPE_DETAILS = 0;
	/** One row per channel: its broadcasts of the TV day around a time. */
	public static final int TYPE_PROGRAM = 1;
	/** One row: the broadcasts of one channel on the TV day of a time. */
	public static final int TYPE_STATION = 2;
	/** One row per channel with the broadcasts of a genre from a time on. */
	public static final int TYPE_GENRE = 3;
	/** One row per found broadcast. */
	public static final int TYPE_SEARCH = 4;
	/** One row per remembered broadcast (TV planner), in the order of the watch items. */
	public static final int TYPE_REMEMBER = 5;
	/** One row (channel 0) with the tips of a TV day. */
	public static final int TYPE_HIGHLIGHTS = 6;
	/** One row per streaming channel with its offer. */
	public static final int TYPE_STREAMING = 7;

	// the request
	public final int type;
	/** Details: the broadcast asked for. */
	public final long broadcastId;
	/** Details of a stream and station: the channel. */
	public final int channelId;
	/** Epoch seconds the listing is about, -1 when not known. */
	public final int time;
	/** Highlights: the day (05:30 remote time) in epoch seconds. */
	public final int date;
	/** Details: with texts, persons, ratings ... */
	final boolean full;
	/** Station: only from time on instead of the whole TV day. */
	final boolean fromTime;
	/** Station: the channel is a streaming channel. */
	final boolean streaming;
	final int genreId;
	final String search, searchTitle, searchDescription, searchActor;
	/** The channels asked for (remember: the channel of each watch item). */
	public int[] inChannelIds;

	// the answer
	public BroadcastNG broadcast;
	/** Null until loaded. */
	public BroadcastChannelNG[] rows;
	public int[] rowChannelIds, rowPositions, days, times;
	/** Per row the broadcast shown (remember: the remembered ids, known before loading). */
	public long[] broadcastIds;
	public int rowCount;
	public int done;

	private final ArrayList<IBroadcastDataNGListener> mListeners = new ArrayList<>();

	/** The running request, null when none. Main thread only. */
	BroadcastFactoryNG.Request mRequest;
	/** Wall time of the answer in ms, 0 before. */
	long mLoadedAt;
	/** Set by {@link BroadcastFactoryNG#remove}, cleared by {@link #strengthen()} and enqueue. */
	boolean mWeak;

	private BroadcastDataNG(int pType, long pBroadcastId, int pChannelId, int pTime, int pDate, boolean pFull, boolean pFromTime, boolean pStreaming,
			int pGenreId, String pSearch, String pSearchTitle, String pSearchDescription, String pSearchActor, int[] pInChannelIds) {
		type = pType;
		broadcastId = pBroadcastId;
		channelId = pChannelId;
		time = pTime;
		date = pDate;
		full = pFull;
		fromTime = pFromTime;
		streaming = pStreaming;
		genreId = pGenreId;
		search = pSearch;
		searchTitle = pSearchTitle;
		searchDescription = pSearchDescription;
		searchActor = pSearchActor;
		inChannelIds = pInChannelIds;
		rowCount = pType == TYPE_DETAILS ? 1 : -1;
	}

	// /////////////////////////////////////////////////////////////////////////
	// the requests
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * One broadcast. pChannelId only for streams (else 0), pTime its start when known (else -1),
	 * pFull with the detail texts.
	 */
	public static BroadcastDataNG obtainDetails(long pBroadcastId, int pChannelId, int pTime, boolean pFull) {
		return new BroadcastDataNG(TYPE_DETAILS, pBroadcastId, pChannelId, pTime, 0, pFull, false, false, 0, null, null, null, null, null);
	}

	/**
	 * The broadcasts of one channel on the TV day of pTime, or only from pTime on (pFromTime).
	 * rowPositions[0] is the one running at pTime.
	 */
	public static BroadcastDataNG obtainProgramByStation(int pTime, boolean pFromTime, boolean pStreaming, int pChannelId) {
		return new BroadcastDataNG(TYPE_STATION, 0, pChannelId, pTime, 0, false, pFromTime, pStreaming, 0, null, null, null, null, new int[] { pChannelId });
	}

	/** For each channel the broadcasts of the TV day of pTime; rowPositions the one running then. */
	public static BroadcastDataNG obtainProgram(int pTime, int[] pChannelIds) {
		return new BroadcastDataNG(TYPE_PROGRAM, 0, 0, pTime, 0, false, false, false, 0, null, null, null, null, pChannelIds.clone());
	}

	/** For each channel the broadcasts of genre pGenreId from pTime to the end of its TV day; empty rows are left out. */
	public static BroadcastDataNG obtainGenre(int pTime, int pGenreId, int[] pChannelIds) {
		return new BroadcastDataNG(TYPE_GENRE, 0, 0, pTime, 0, false, false, false, pGenreId, null, null, null, null, pChannelIds.clone());
	}

	/**
	 * Broadcasts of the channels from pTime on whose title, description or persons contain pAll,
	 * or, when pAll is null, matching each given field (null fields are not checked).
	 */
	public static BroadcastDataNG obtainSearch(int pTime, String pAll, String pTitle, String pDescription, String pActor, int[] pChannelIds) {
		return new BroadcastDataNG(TYPE_SEARCH, 0, 0, pTime, 0, false, false, false, 0, pAll, pTitle, pDescription, pActor, pChannelIds.clone());
	}

	/** For each streaming channel its offer (stream items, no air time). */
	public static BroadcastDataNG obtainStreaming(int[] pChannelIds) {
		return new BroadcastDataNG(TYPE_STREAMING, 0, 0, -1, 0, false, false, false, 0, null, null, null, null, pChannelIds.clone());
	}

	/** The remembered broadcasts (watch items), one row each in their order. */
	public static BroadcastDataNG obtainRememberBroadcasts() {
		final WatchItemNG[] items = WatchItemManager.getWatchItems();
		final int count = items != null ? items.length : 0;
		final int[] channels = new int[count];
		final long[] ids = new long[count];
		final int[] times = new int[count];
		for (int i = 0; i < count; i++) {
			channels[i] = items[i].getChannelId();
			ids[i] = items[i].getId();
			times[i] = items[i].getStartTime();
		}
		final BroadcastDataNG data = new BroadcastDataNG(TYPE_REMEMBER, 0, 0, -1, 0, false, false, false, 0, null, null, null, null, channels);
		data.broadcastIds = ids;
		data.times = times;
		data.rowChannelIds = channels.clone();
		return data;
	}

	/** The tips of the TV day pDate (05:30 remote time, epoch seconds) in one row. */
	public static BroadcastDataNG obtainHighlights(int pDate) {
		return new BroadcastDataNG(TYPE_HIGHLIGHTS, 0, 0, pDate, pDate, false, false, false, 0, null, null, null, null, null);
	}

	// /////////////////////////////////////////////////////////////////////////
	// listeners and life cycle
	// /////////////////////////////////////////////////////////////////////////

	public void addListener(IBroadcastDataNGListener pListener) {
		if (pListener != null && !mListeners.contains(pListener)) {
			mListeners.add(pListener);
		}
	}

	public void removeListener(IBroadcastDataNGListener pListener) {
		mListeners.remove(pListener);
	}

	/**
	 * Takes the data back after {@link BroadcastFactoryNG#remove}: its broadcasts are found by
	 * {@link BroadcastFactoryNG#findBroadcastFast} again and its answer is reused.
	 */
	public void strengthen() {
		mWeak = false;
		BroadcastFactoryNG.keep(this);
	}

	// /////////////////////////////////////////////////////////////////////////
	// reading the rows
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The ids to page through in the details: flat one per row (the one at its position), else
	 * every broadcast of every row in order. Before a remember list is loaded, its watch item ids.
	 */
	public long[] getBroadcastIds(boolean pFlat) {
		if (type == TYPE_DETAILS) {
			return new long[] { broadcast != null ? broadcast.id : broadcastId };
		}
		if (rows == null && broadcastIds != null) {
			return broadcastIds.clone();
		}
		final ArrayList<BroadcastNG> list = collect(pFlat);
		final long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) result[i] = list.get(i).id;
		return result;
	}

	/** The channel of each id of {@link #getBroadcastIds(boolean)}. */
	public int[] getChannelIds(boolean pFlat) {
		if (type == TYPE_DETAILS) {
			return new int[] { broadcast != null ? broadcast.channelId : channelId };
		}
		if (rows == null && broadcastIds != null) {
			return inChannelIds != null && inChannelIds.length == broadcastIds.length ? inChannelIds.clone() : new int[broadcastIds.length];
		}
		final ArrayList<BroadcastNG> list = collect(pFlat);
		final int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) result[i] = list.get(i).channelId;
		return result;
	}

	private ArrayList<BroadcastNG> collect(boolean pFlat) {
		final ArrayList<BroadcastNG> list = new ArrayList<>();
		for (int r = 0; rows != null && r < rows.length; r++) {
			final BroadcastNG[] broadcasts = rows[r] != null ? rows[r].broadcasts : null;
			if (broadcasts == null || broadcasts.length == 0) {
				continue;
			}
			if (pFlat) {
				final int pos = rowPositions != null && rowPositions.length > r ? rowPositions[r] : 0;
				final BroadcastNG b = broadcasts[Math.max(0, Math.min(broadcasts.length - 1, pos))];
				if (b != null) list.add(b);
			} else {
				for (BroadcastNG b : broadcasts) {
					if (b != null) list.add(b);
				}
			}
		}
		return list;
	}

	// /////////////////////////////////////////////////////////////////////////
	// used by the factory
	// /////////////////////////////////////////////////////////////////////////

	/** Identifies equal requests, which share one server call and one cached answer. */
	String getKey() {
		final StringBuilder key = new StringBuilder().append(type).append('|').append(broadcastId).append('|').append(channelId).append('|')
				.append(type == TYPE_DETAILS ? 0 : time).append('|').append(full).append('|').append(fromTime).append('|').append(streaming)
				.append('|').append(genreId).append('|').append(search).append('|').append(searchTitle).append('|').append(searchDescription)
				.append('|').append(searchActor).append('|').append(Arrays.toString(inChannelIds));
		if (type == TYPE_REMEMBER) key.append('|').append(Arrays.toString(broadcastIds));
		return key.toString();
	}

	boolean isLoaded() {
		return mLoadedAt != 0;
	}

	List<IBroadcastDataNGListener> listeners() {
		return new ArrayList<>(mListeners);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Parcelable: the request, the channels and the row positions; the answer comes back from the
	// factory's cache or a new load
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeInt(type);
		pDest.writeLong(broadcastId);
		pDest.writeInt(channelId);
		pDest.writeInt(time);
		pDest.writeInt(date);
		pDest.writeInt((full ? 1 : 0) | (fromTime ? 2 : 0) | (streaming ? 4 : 0));
		pDest.writeInt(genreId);
		pDest.writeString(search);
		pDest.writeString(searchTitle);
		pDest.writeString(searchDescription);
		pDest.writeString(searchActor);
		pDest.writeIntArray(inChannelIds);
		pDest.writeLongArray(type == TYPE_REMEMBER ? broadcastIds : null);
		pDest.writeIntArray(type == TYPE_REMEMBER ? times : null);
		pDest.writeIntArray(rowChannelIds);
		pDest.writeIntArray(rowPositions);
	}

	public static final Creator<BroadcastDataNG> CREATOR = new Creator<BroadcastDataNG>() {
		@Override
		public BroadcastDataNG createFromParcel(Parcel pIn) {
			final int type = pIn.readInt();
			final long broadcastId = pIn.readLong();
			final int channelId = pIn.readInt(), time = pIn.readInt(), date = pIn.readInt(), bits = pIn.readInt(), genreId = pIn.readInt();
			final BroadcastDataNG data = new BroadcastDataNG(type, broadcastId, channelId, time, date, (bits & 1) != 0, (bits & 2) != 0, (bits & 4) != 0,
					genreId, pIn.readString(), pIn.readString(), pIn.readString(), pIn.readString(), pIn.createIntArray());
			data.broadcastIds = pIn.createLongArray();
			data.times = pIn.createIntArray();
			final int[] channels = pIn.createIntArray(), positions = pIn.createIntArray();
			BroadcastFactoryNG.restore(data);
			if (channels != null && positions != null && channels.length == positions.length) {
				data.rowChannelIds = data.rowChannelIds != null && data.rowChannelIds.length == channels.length ? data.rowChannelIds : channels;
				data.rowPositions = positions;
			}
			return data;
		}

		@Override
		public BroadcastDataNG[] newArray(int pSize) {
			return new BroadcastDataNG[pSize];
		}
	};

}
