package de.evlator.gong.model.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.evlator.app.ContextProvider;
import de.evlator.gong.base.R;
import de.evlator.json.JsonException;
import de.evlator.json.JsonReader;
import de.evlator.json.JsonStringer;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Loads {@link BroadcastDataNG} from the server and keeps what was loaded: the answers by request
 * (reused for 10 minutes) and the broadcasts by id ({@link #findBroadcastFast}). Requests go
 * through {@link HttpClient} as GET {user_agent_url_format with the path}?data={json}&amp;
 * {user_agent_qs_epgdata}&amp;api={API_LEVEL}; answers are read with {@link JsonReader}.
 * Call from the main thread; listeners are called there.
 */
public final class BroadcastFactoryNG {

	private static final String TAG = "BroadcastFactoryNG";

	/** Sent with every request as "api"; the application sets it at start. */
	public static int API_LEVEL = 1;

	/** The server's time zone; its TV day starts at 05:30. */
	private static final TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
	private static final int REMOTE_DAY_START_MINUTES = 5 * 60 + 30;

	private static final long ANSWER_MAX_AGE_MS = 10 * 60 * 1000L;
	private static final int MAX_BROADCASTS = 4096;
	private static final int MAX_ANSWERS = 64;

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** Running requests by key of their data. */
	private static final HashMap<String, Request> sRequests = new HashMap<>();

	private static final Map<String, Answer> sAnswers = Collections.synchronizedMap(new LinkedHashMap<String, Answer>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Answer> pEldest) {
			return size() > MAX_ANSWERS;
		}
	});

	private static final Map<Long, BroadcastNG> sBroadcasts = Collections.synchronizedMap(new LinkedHashMap<Long, BroadcastNG>(256, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, BroadcastNG> pEldest) {
			return size() > MAX_BROADCASTS;
		}
	});

	private BroadcastFactoryNG() {
	}

	// /////////////////////////////////////////////////////////////////////////
	// calendars
	// /////////////////////////////////////////////////////////////////////////

	/** A new calendar in the device's time zone. */
	public static Calendar getLocalCalendar() {
		return Calendar.getInstance(TimeZone.getDefault(), Locale.GERMANY);
	}

	/** A new calendar in the server's time zone (Europe/Berlin). */
	public static Calendar getRemoteCalendar() {
		return Calendar.getInstance(REMOTE_TIME_ZONE, Locale.GERMANY);
	}

	/**
	 * The start (05:30 server time, epoch seconds) of the TV day pTime lies in; times before 05:30
	 * belong to the day before.
	 */
	public static int alignRemoteDay(int pTime) {
		final Calendar calendar = getRemoteCalendar();
		calendar.setTimeInMillis(pTime * 1000L);
		if (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) < REMOTE_DAY_START_MINUTES) {
			calendar.add(Calendar.DAY_OF_YEAR, -1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, REMOTE_DAY_START_MINUTES / 60);
		calendar.set(Calendar.MINUTE, REMOTE_DAY_START_MINUTES % 60);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return (int) (calendar.getTimeInMillis() / 1000L);
	}

	// /////////////////////////////////////////////////////////////////////////
	// loading
	// /////////////////////////////////////////////////////////////////////////

	/** A broadcast loaded before, null when none with this id was. */
	public static BroadcastNG findBroadcastFast(long pBroadcastId) {
		return sBroadcasts.get(pBroadcastId);
	}

	/**
	 * Loads the data unless it holds a fresh answer or is loading already. A cached answer is
	 * applied at once (done is set when this returns, and the listeners got update and done);
	 * otherwise the listeners get start now and update and done, or failed, later.
	 */
	public static void enqueue(BroadcastDataNG pData) {
		pData.mWeak = false;
		if (pData.mRequest != null || pData.isLoaded() && System.currentTimeMillis() - pData.mLoadedAt < ANSWER_MAX_AGE_MS) {
			return;
		}

		if (restore(pData)) {
			notifyDone(pData);
			return;
		}

		final String key = pData.getKey();
		Request request = sRequests.get(key);
		if (request == null) {
			request = new Request(key, pData);
			sRequests.put(key, request);
			request.mDatas.add(pData);
			pData.mRequest = request;
			for (IBroadcastDataNGListener l : pData.listeners()) l.onBroadcastDataStart(pData);
			request.start();
		} else {
			request.mDatas.add(pData);
			pData.mRequest = request;
			for (IBroadcastDataNGListener l : pData.listeners()) l.onBroadcastDataStart(pData);
		}
	}

	/**
	 * Hands the data back: it gets no more calls for a running request, which is cancelled when no
	 * other data waits for it. What it loaded stays usable after {@link BroadcastDataNG#strengthen()}.
	 */
	public static void remove(BroadcastDataNG pData) {
		pData.mWeak = true;
		final Request request = pData.mRequest;
		if (request != null) {
			pData.mRequest = null;
			request.mDatas.remove(pData);
			if (request.mDatas.isEmpty()) {
				sRequests.remove(request.mKey);
				request.abort();
			}
		}
	}

	/** Puts the loaded answer of the data back into the caches. */
	static void keep(BroadcastDataNG pData) {
		if (!pData.isLoaded()) {
			return;
		}
		final Answer answer = new Answer();
		answer.mBroadcast = pData.broadcast;
		answer.mRows = pData.rows;
		answer.mPositions = pData.rowPositions;
		answer.mLoadedAt = pData.mLoadedAt;
		if (System.currentTimeMillis() - answer.mLoadedAt < ANSWER_MAX_AGE_MS) {
			sAnswers.put(pData.getKey(), answer);
		}
		answer.cacheBroadcasts();
	}

	/**
	 * Fills the data from a fresh cached answer (details also from a broadcast cached by id);
	 * false when there is none.
	 */
	static boolean restore(BroadcastDataNG pData) {
		Answer answer = sAnswers.get(pData.getKey());
		if (answer != null && System.currentTimeMillis() - answer.mLoadedAt >= ANSWER_MAX_AGE_MS) {
			answer = null;
		}
		if (answer == null && pData.type == BroadcastDataNG.TYPE_DETAILS) {
			final BroadcastNG cached = findBroadcastFast(pData.broadcastId);
			if (cached != null && (cached.full || !pData.full)) {
				answer = new Answer();
				answer.mBroadcast = cached;
				answer.mLoadedAt = System.currentTimeMillis();
			}
		}
		if (answer == null) {
			return false;
		}
		answer.applyTo(pData);
		return true;
	}

	private static void notifyDone(BroadcastDataNG pData) {
		for (IBroadcastDataNGListener l : pData.listeners()) l.onBroadcastDataUpdate(pData);
		for (IBroadcastDataNGListener l : pData.listeners()) l.onBroadcastDataDone(pData);
	}

	// /////////////////////////////////////////////////////////////////////////
	// request and answer
	// /////////////////////////////////////////////////////////////////////////

	/** What the server answered for one request. */
	static final class Answer {
		BroadcastNG mBroadcast;
		BroadcastChannelNG[] mRows;
		int[] mPositions;
		long mLoadedAt;

		void cacheBroadcasts() {
			if (mBroadcast != null) cache(mBroadcast);
			if (mRows != null) {
				for (BroadcastChannelNG row : mRows) {
					if (row == null || row.broadcasts == null) continue;
					for (BroadcastNG b : row.broadcasts) {
						if (b != null) cache(b);
					}
				}
			}
		}

		private static void cache(BroadcastNG pBroadcast) {
			// details already loaded are not replaced by the listing facts of the same broadcast
			final BroadcastNG old = sBroadcasts.get(pBroadcast.id);
			if (old == null || pBroadcast.full || !old.full) {
				sBroadcasts.put(pBroadcast.id, pBroadcast);
			}
		}

		/** Sets the answer into the data; row positions the data holds for a channel are kept. */
		void applyTo(BroadcastDataNG pData) {
			pData.mLoadedAt = mLoadedAt;
			if (pData.type == BroadcastDataNG.TYPE_DETAILS) {
				pData.broadcast = mBroadcast;
				pData.rowCount = 1;
				pData.done = 1;
				return;
			}
			final BroadcastChannelNG[] rows = mRows != null ? mRows : new BroadcastChannelNG[0];
			final int count = rows.length;
			final int[] oldChannels = pData.rowChannelIds, oldPositions = pData.rowPositions;
			final int[] channels = new int[count], positions = new int[count], days = new int[count], times = new int[count];
			final long[] ids = new long[count];
			final BroadcastChannelNG[] own = new BroadcastChannelNG[count];
			for (int i = 0; i < count; i++) {
				final BroadcastChannelNG row = rows[i];
				final BroadcastNG[] broadcasts = row.broadcasts != null ? row.broadcasts : new BroadcastNG[0];
				own[i] = new BroadcastChannelNG(row.channelId, broadcasts);
				channels[i] = row.channelId;
				positions[i] = mPositions != null && mPositions.length > i ? mPositions[i] : 0;
				if (oldChannels != null && oldPositions != null) {
					for (int c = 0; c < oldChannels.length && c < oldPositions.length; c++) {
						if (oldChannels[c] == row.channelId) {
							positions[i] = oldPositions[c];
							break;
						}
					}
				}
				final BroadcastNG shown = broadcasts.length > 0 ? broadcasts[Math.max(0, Math.min(broadcasts.length - 1, positions[i]))] : null;
				if (pData.type == BroadcastDataNG.TYPE_REMEMBER && pData.broadcastIds != null && pData.broadcastIds.length == count) {
					ids[i] = pData.broadcastIds[i];
					times[i] = shown != null ? shown.time : pData.times != null && pData.times.length == count ? pData.times[i] : 0;
				} else if (pData.type == BroadcastDataNG.TYPE_PROGRAM || pData.type == BroadcastDataNG.TYPE_GENRE) {
					ids[i] = shown != null ? shown.id : Long.MIN_VALUE;
					times[i] = pData.time;
				} else {
					ids[i] = shown != null ? shown.id : Long.MIN_VALUE;
					// a stream has no air time
					times[i] = shown == null ? pData.time : shown.isStreamBroadcast() ? Integer.MIN_VALUE : shown.time;
				}
				days[i] = times[i] == Integer.MIN_VALUE ? Integer.MIN_VALUE : alignRemoteDay(times[i]);
			}
			pData.rows = own;
			pData.rowChannelIds = channels;
			pData.rowPositions = positions;
			pData.days = days;
			pData.times = times;
			pData.broadcastIds = ids;
			pData.rowCount = count;
			pData.done = count;
		}
	}

	/** One server call, shared by equal data. */
	static final class Request extends HttpClientTask {

		final String mKey;
		final ArrayList<BroadcastDataNG> mDatas = new ArrayList<>();
		private final BroadcastDataNG mTemplate;
		private Answer mAnswer;
		private boolean mDelivered;

		Request(String pKey, BroadcastDataNG pTemplate) {
			mKey = pKey;
			mTemplate = pTemplate;
		}

		void start() {
			final Context context = ContextProvider.getContext();
			String url = null;
			if (context != null) {
				try {
					final Map<String, String> params = new HashMap<>();
					params.put("data", buildQuery(mTemplate));
					url = HttpClient.formatUrl(context.getString(R.string.user_agent_url_format), context.getString(getPath(mTemplate.type)), params,
							context.getString(R.string.user_agent_qs_epgdata) + "&api=" + API_LEVEL);
				} catch (JsonException e) {
					Log.e(TAG, ".start()", e);
				}
			}
			if (url == null) {
				sMainHandler.post(() -> deliver(null, null, -1));
				return;
			}
			HttpClient.execute(context, url, this, HttpClient.acquire(context), HttpClient.FLAG_FORK | HttpClient.FLAG_DEFAULTS_AUTO);
		}

		@Override
		public void onProcess(InputStream pInputStream) throws IOException {
			final Answer answer = new Answer();
			try {
				final JsonReader reader = new JsonReader(pInputStream);
				if (!reader.optBeginObject()) {
					throw new IOException("no object");
				}
				while (reader.hasNext()) {
					switch (reader.nextName()) {
						case "broadcast":
							answer.mBroadcast = BroadcastNG.read(reader);
							break;
						case "rows":
							readRows(reader, answer);
							break;
						default:
							reader.skipValue();
					}
				}
				reader.endObject();
			} catch (JsonException e) {
				setErrorState(HttpClientTaskState.FailureProcessing, e, null);
				return;
			}
			if (mTemplate.type != BroadcastDataNG.TYPE_DETAILS && answer.mRows == null) {
				setErrorState(HttpClientTaskState.FailureProcessing, null, null);
				return;
			}
			answer.mLoadedAt = System.currentTimeMillis();
			mAnswer = answer;
		}

		@Override
		public void onFinish() {
			// runs on the pool thread, after onProcess, also when it failed
			final boolean failed = getState().isFailure();
			final Answer answer = mAnswer;
			sMainHandler.post(() -> deliver(failed ? null : answer, null, -1));
		}

		@Override
		public void onFailure(String pTitle, String pMessage) {
			final int code = getState() == HttpClientTaskState.FailureNotFoundStatusCodeReceived ? 404 : -1;
			sMainHandler.post(() -> deliver(null, pMessage, code));
		}

		/** On the main thread: the answer to all waiting data, or the failure when it is null. */
		private void deliver(Answer pAnswer, String pMessage, int pCode) {
			if (mDelivered || getState().isCancelled()) {
				return;
			}
			mDelivered = true;
			if (sRequests.get(mKey) == this) {
				sRequests.remove(mKey);
			}
			final ArrayList<BroadcastDataNG> datas = new ArrayList<>(mDatas);
			mDatas.clear();
			if (pAnswer != null) {
				sAnswers.put(mKey, pAnswer);
				pAnswer.cacheBroadcasts();
			}
			for (BroadcastDataNG data : datas) {
				data.mRequest = null;
				if (pAnswer != null) {
					pAnswer.applyTo(data);
					notifyDone(data);
				} else {
					for (IBroadcastDataNGListener l : data.listeners()) l.onBroadcastDataFailed(data, pMessage, pCode);
				}
			}
		}

		private static void readRows(JsonReader pReader, Answer pAnswer) throws IOException, JsonException {
			if (!pReader.optBeginArray()) {
				return;
			}
			final ArrayList<BroadcastChannelNG> rows = new ArrayList<>();
			final ArrayList<Integer> positions = new ArrayList<>();
			while (pReader.hasNext()) {
				if (!pReader.optBeginObject()) continue;
				int channelId = 0, position = 0;
				final ArrayList<BroadcastNG> broadcasts = new ArrayList<>();
				while (pReader.hasNext()) {
					switch (pReader.nextName()) {
						case "channelId": channelId = pReader.optInt(0); break;
						case "position": position = pReader.optInt(0); break;
						case "broadcasts":
							if (pReader.optBeginArray()) {
								while (pReader.hasNext()) {
									final BroadcastNG b = BroadcastNG.read(pReader);
									if (b != null) broadcasts.add(b);
								}
								pReader.endArray();
							}
							break;
						default: pReader.skipValue();
					}
				}
				pReader.endObject();
				rows.add(new BroadcastChannelNG(channelId, broadcasts.toArray(new BroadcastNG[0])));
				positions.add(position);
			}
			pReader.endArray();
			pAnswer.mRows = rows.toArray(new BroadcastChannelNG[0]);
			pAnswer.mPositions = new int[positions.size()];
			for (int i = 0; i < pAnswer.mPositions.length; i++) pAnswer.mPositions[i] = positions.get(i);
		}

		private static int getPath(int pType) {
			switch (pType) {
				case BroadcastDataNG.TYPE_DETAILS: return R.string.user_agent_uri_broadcast;
				case BroadcastDataNG.TYPE_PROGRAM: return R.string.user_agent_uri_program;
				case BroadcastDataNG.TYPE_STATION: return R.string.user_agent_uri_station;
				case BroadcastDataNG.TYPE_GENRE: return R.string.user_agent_uri_genre;
				case BroadcastDataNG.TYPE_SEARCH: return R.string.user_agent_uri_search;
				case BroadcastDataNG.TYPE_REMEMBER: return R.string.user_agent_uri_broadcasts;
				case BroadcastDataNG.TYPE_STREAMING: return R.string.user_agent_uri_streaming;
				default: return R.string.user_agent_uri_highlights;
			}
		}

		/** The "data" parameter: the request's fields as JSON. */
		private static String buildQuery(BroadcastDataNG pData) throws JsonException {
			final JsonStringer json = new JsonStringer(null).beginObject();
			switch (pData.type) {
				case BroadcastDataNG.TYPE_DETAILS:
					json.name("id").value(pData.broadcastId).name("channelId").value(pData.channelId).name("full").value(pData.full);
					break;
				case BroadcastDataNG.TYPE_STATION:
					json.name("channelId").value(pData.channelId).name("time").value(pData.time).name("fromTime").value(pData.fromTime)
							.name("streaming").value(pData.streaming);
					break;
				case BroadcastDataNG.TYPE_REMEMBER:
					json.name("ids").beginArray();
					if (pData.broadcastIds != null) for (long id : pData.broadcastIds) json.value(id);
					json.endArray();
					break;
				case BroadcastDataNG.TYPE_HIGHLIGHTS:
					json.name("date").value(pData.date);
					break;
				case BroadcastDataNG.TYPE_STREAMING:
					break;
				default:
					json.name("time").value(pData.time);
					if (pData.type == BroadcastDataNG.TYPE_GENRE) json.name("genre").value(pData.genreId);
					if (pData.type == BroadcastDataNG.TYPE_SEARCH) {
						if (pData.search != null) json.name("all").value(pData.search);
						if (pData.searchTitle != null) json.name("title").value(pData.searchTitle);
						if (pData.searchDescription != null) json.name("description").value(pData.searchDescription);
						if (pData.searchActor != null) json.name("actor").value(pData.searchActor);
					}
			}
			if (pData.inChannelIds != null && pData.type != BroadcastDataNG.TYPE_REMEMBER && pData.type != BroadcastDataNG.TYPE_STATION) {
				json.name("channels").beginArray();
				for (int id : pData.inChannelIds) json.value(id);
				json.endArray();
			}
			return json.endObject().toString();
		}

	}

}
