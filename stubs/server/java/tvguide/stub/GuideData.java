// Part of the stand-in for the TV-guide server (stubs/server): development and tests only, never in the app.
package tvguide.stub;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The guide data file and what follows from it: the broadcasts of any channel on any TV day
 * (05:30 to 05:30 Berlin time) from the weekly schedule, and the streaming offers.
 * <p>
 * A TV broadcast's id is channel * 100000000 + its start in epoch minutes; a stream item's id is
 * channel * 100000000 + its index + 1.
 */
final class GuideData {

	static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
	static final int DAY_START_MINUTES = 5 * 60 + 30;
	static final long ID_FACTOR = 100000000L;

	final Map<String, Object> root;
	final Map<Integer, Map<String, Object>> channels = new LinkedHashMap<>();
	final Map<Integer, Map<String, Object>> genres = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> shows = new LinkedHashMap<>();
	/** Per channel its slots: [minute of day, show id, weekdays or null]. */
	private final Map<Integer, List<Object[]>> mSlots = new LinkedHashMap<>();
	/** Per streaming channel its items. */
	final Map<Integer, List<Map<String, Object>>> streams = new LinkedHashMap<>();
	/** Per streaming channel the days its offers are available: [first, last] counted from today's TV day. */
	private final Map<Integer, List<Object>> mAvailableDays = new LinkedHashMap<>();
	private final Map<String, List<Broadcast>> mDays = new ConcurrentHashMap<>();

	/** One computed TV broadcast or stream item. */
	static final class Broadcast {
		long id;
		int channel;
		int time, timeEnd;
		Map<String, Object> show;
		/** The episode of the show, or null. */
		Map<String, Object> episode;
		/** Stream item, null for TV. */
		Map<String, Object> stream;

		String title() {
			return (String) show.get("title");
		}

		String episodeTitle() {
			return episode != null ? (String) episode.get("title") : null;
		}
	}

	@SuppressWarnings("unchecked")
	GuideData(String pJson) {
		root = (Map<String, Object>) Json.parse(pJson);
		for (Object o : list(root, "channels")) channels.put(num(o, "id"), (Map<String, Object>) o);
		for (Object o : list(root, "genres")) genres.put(num(o, "id"), (Map<String, Object>) o);
		for (Object o : list(root, "shows")) shows.put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
		for (Object o : list(root, "schedule")) {
			final List<Object[]> slots = new ArrayList<>();
			for (Object s : (List<Object>) ((Map<String, Object>) o).get("slots")) {
				final List<Object> slot = (List<Object>) s;
				final LocalTime start = LocalTime.parse((String) slot.get(0));
				int minute = start.getHour() * 60 + start.getMinute();
				// slots before the day start run after midnight, at the end of the TV day
				if (minute < DAY_START_MINUTES) minute += 24 * 60;
				if (!shows.containsKey(slot.get(1))) throw new IllegalArgumentException("unknown show " + slot.get(1));
				slots.add(new Object[] { minute, slot.get(1), slot.size() > 2 ? slot.get(2) : null });
			}
			slots.sort(Comparator.comparingInt(a -> (Integer) a[0]));
			mSlots.put(num(o, "channel"), slots);
		}
		for (Object o : list(root, "streams")) {
			final List<Map<String, Object>> items = new ArrayList<>();
			for (Object i : (List<Object>) ((Map<String, Object>) o).get("items")) items.add((Map<String, Object>) i);
			streams.put(num(o, "channel"), items);
			mAvailableDays.put(num(o, "channel"), list((Map<String, Object>) o, "availableDays"));
		}
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> pMap, String pKey) {
		final Object o = pMap.get(pKey);
		return o instanceof List ? (List<Object>) o : Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	static int num(Object pMap, String pKey) {
		final Object o = ((Map<String, Object>) pMap).get(pKey);
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	static boolean flag(Map<String, Object> pMap, String pKey) {
		return Boolean.TRUE.equals(pMap.get(pKey));
	}

	boolean isStreaming(int pChannel) {
		final Map<String, Object> channel = channels.get(pChannel);
		return channel != null && flag(channel, "streaming");
	}

	/** The TV day (its calendar date) epoch second pTime lies in. */
	static LocalDate tvDay(long pTime) {
		final ZonedDateTime z = Instant.ofEpochSecond(pTime).atZone(ZONE);
		return z.getHour() * 60 + z.getMinute() < DAY_START_MINUTES ? z.toLocalDate().minusDays(1) : z.toLocalDate();
	}

	static int dayStart(LocalDate pDay) {
		return (int) pDay.atTime(DAY_START_MINUTES / 60, DAY_START_MINUTES % 60).atZone(ZONE).toEpochSecond();
	}

	/** The broadcasts of a TV channel on a TV day, in time order; empty for other channels. */
	List<Broadcast> day(int pChannel, LocalDate pDay) {
		return mDays.computeIfAbsent(pChannel + "@" + pDay, k -> computeDay(pChannel, pDay));
	}

	private List<Broadcast> computeDay(int pChannel, LocalDate pDay) {
		final List<Object[]> slots = mSlots.get(pChannel);
		final List<Broadcast> result = new ArrayList<>();
		if (slots == null) return result;
		final DayOfWeek weekday = pDay.getDayOfWeek();
		final List<Object[]> today = new ArrayList<>();
		for (Object[] slot : slots) {
			if (slot[2] == null || ((String) slot[2]).indexOf((char) ('0' + weekday.getValue())) >= 0) today.add(slot);
		}
		final int dayEnd = dayStart(pDay.plusDays(1));
		for (int i = 0; i < today.size(); i++) {
			final int minute = (Integer) today.get(i)[0];
			final Broadcast b = new Broadcast();
			b.channel = pChannel;
			b.time = (int) pDay.atStartOfDay(ZONE).plusMinutes(minute).toEpochSecond();
			// one day holds no two slots at the same minute
			if (!result.isEmpty() && result.get(result.size() - 1).time == b.time) continue;
			b.timeEnd = i + 1 < today.size() ? (int) pDay.atStartOfDay(ZONE).plusMinutes((Integer) today.get(i + 1)[0]).toEpochSecond() : dayEnd;
			b.id = pChannel * ID_FACTOR + b.time / 60;
			b.show = shows.get((String) today.get(i)[1]);
			final List<Object> episodes = list(b.show, "episodes");
			if (!episodes.isEmpty()) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> episode = (Map<String, Object>) episodes.get((int) Math.floorMod(pDay.toEpochDay() + i, (long) episodes.size()));
				b.episode = episode;
			}
			result.add(b);
		}
		return result;
	}

	/** The offer of a streaming channel; its times are the availability, from the start of its first TV day to the end of its last. */
	List<Broadcast> streamItems(int pChannel) {
		final List<Broadcast> result = new ArrayList<>();
		final List<Map<String, Object>> items = streams.get(pChannel);
		if (items == null) return result;
		final LocalDate today = tvDay(System.currentTimeMillis() / 1000L);
		final List<Object> days = mAvailableDays.get(pChannel);
		for (int i = 0; i < items.size(); i++) {
			final Broadcast b = new Broadcast();
			b.channel = pChannel;
			b.id = pChannel * ID_FACTOR + i + 1;
			b.time = dayStart(today.plusDays(((Number) days.get(0)).longValue()));
			b.timeEnd = dayStart(today.plusDays(((Number) days.get(1)).longValue() + 1));
			b.stream = items.get(i);
			b.show = shows.get((String) b.stream.get("show"));
			result.add(b);
		}
		return result;
	}

	/** The broadcast with this id, null when there is none. */
	Broadcast find(long pId) {
		if (pId <= 0) return null;
		final int channel = (int) (pId / ID_FACTOR);
		final long rest = pId % ID_FACTOR;
		if (!channels.containsKey(channel)) return null;
		if (isStreaming(channel)) {
			final List<Broadcast> items = streamItems(channel);
			return rest >= 1 && rest <= items.size() ? items.get((int) rest - 1) : null;
		}
		for (Broadcast b : day(channel, tvDay(rest * 60))) {
			if (b.id == pId) return b;
		}
		return null;
	}

	/** The broadcast after b on its channel (over the day border), or null. */
	Broadcast after(Broadcast pBroadcast) {
		if (pBroadcast.stream != null) return null;
		final LocalDate day = tvDay(pBroadcast.time);
		for (int d = 0; d < 2; d++) {
			for (Broadcast b : day(pBroadcast.channel, day.plusDays(d))) {
				if (b.time >= pBroadcast.timeEnd) return b;
			}
		}
		return null;
	}

	/** All TV broadcasts of the channels ending after pFrom, over pDays TV days, by time. */
	List<Broadcast> range(Iterable<Integer> pChannels, int pFrom, int pDays) {
		final List<Broadcast> result = new ArrayList<>();
		final LocalDate first = tvDay(pFrom);
		for (int channel : pChannels) {
			for (int d = 0; d < pDays; d++) {
				for (Broadcast b : day(channel, first.plusDays(d))) {
					if (b.timeEnd > pFrom) result.add(b);
				}
			}
		}
		result.sort(Comparator.comparingInt((Broadcast b) -> b.time).thenComparingInt(b -> b.channel));
		return result;
	}

}
