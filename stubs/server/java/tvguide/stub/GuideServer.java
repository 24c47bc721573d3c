// Part of the stand-in for the TV-guide server (stubs/server): development and tests only, never in the app.
package tvguide.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the TV-guide server, for development and tests only (not part of the app). It
 * answers the app's requests from the data file guide-data.json: app data (channels, genres,
 * channel groups), listings, details, search, tips, streaming offers, galleries, coupon checks
 * and solid placeholder images. Data requests carry their parameters as JSON in "data" (query or
 * form body). Listens on the loopback interface.
 * <p>
 * Start: java -cp &lt;classes&gt; tvguide.stub.GuideServer [port [data file]] (port 8917 by
 * default, as in the app's res/values/urls.xml).
 */
public final class GuideServer {

	/**
	 * Answers the app's HTTP API from one GuideData built at start. handle merges query and form
	 * fields into params, parses the JSON "data" field and dispatches on the path to a method that
	 * appends JSON to a StringBuilder, which is then sent in one response. Broadcast lists go out
	 * as rows through writeRows and writeBroadcast, which ask GuideData for the following
	 * broadcast and, in details, for rebroadcasts. Sessions live in a map, and registrations and
	 * settings change the parsed data's user maps in place, so both are kept only in memory.
	 * Requests run on four threads, so the account methods are synchronized.
	 */
	public static final int DEFAULT_PORT = 8917;

	/** The salt the app signs coupon checks with. */
	private static final String COUPON_SALT = "<SIGNATURE_SALT>";

	/**
	 * search looks this many TV days ahead of the asked time and returns at most SEARCH_MAX rows;
	 * later matches are dropped.
	 */
	private static final int SEARCH_DAYS = 7;
	private static final int SEARCH_MAX = 200;

	private final HttpServer mServer;
	private final GuideData mData;

	private GuideServer(HttpServer pServer, GuideData pData) {
		mServer = pServer;
		mData = pData;
	}

	/**
	 * Both arguments are optional: the port defaults to 8917 and the data to the bundled
	 * guide-data.json. A port that is not a number throws NumberFormatException before anything
	 * starts.
	 */
	public static void main(String[] pArgs) throws IOException {
		final int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : DEFAULT_PORT;
		final String json = pArgs.length > 1 ? new String(Files.readAllBytes(Paths.get(pArgs[1])), StandardCharsets.UTF_8) : readBundledData();
		final GuideServer server = start(port, json);
		// getPort reports the port actually bound, which is the useful one when port 0 was asked.
		System.out.println("guide server on http://localhost:" + server.getPort());
	}

	/** Starts on the loopback port (0: a free one) with the bundled data file. */
	public static GuideServer start(int pPort) throws IOException {
		return start(pPort, readBundledData());
	}

	/**
	 * Binding to the loopback address keeps the server unreachable from other hosts. A backlog of
	 * 0 lets the system pick the queue length.
	 */
	static GuideServer start(int pPort, String pJson) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		final GuideServer guide = new GuideServer(server, new GuideData(pJson));
		// One context on "/" sends every path to handle, which does its own dispatch.
		server.createContext("/", guide::handle);
		// Four daemon threads serve requests in parallel. They do not keep the JVM alive, and
		// state shared between requests needs locking.
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			final Thread t = new Thread(r, "guide-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return guide;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still running.
		mServer.stop(0);
	}

	private static String readBundledData() throws IOException {
		// The name is resolved against this class's package, so the file must lie at
		// tvguide/stub/guide-data.json on the class path.
		try (InputStream in = GuideServer.class.getResourceAsStream("guide-data.json")) {
			if (in == null) throw new IOException("guide-data.json not on the class path");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// dispatch
	// /////////////////////////////////////////////////////////////////////////

	private void handle(HttpExchange pExchange) throws IOException {
		try {
			final String path = pExchange.getRequestURI().getPath();
			final Map<String, String> params = params(pExchange);
			// Every link in the answers is built from the Host header the client sent, so it
			// points back to the address the client used.
			final String base = "http://" + pExchange.getRequestHeaders().getFirst("Host");
			// Image paths are answered before "data" is parsed, so they need no data parameter.
			if (path.startsWith("/img/")) {
				image(pExchange, path, params);
				return;
			}
			// A missing "data" counts as an empty object, so each handler falls back to its
			// defaults. A JSON array or plain value is refused with 400.
			final Object dataParam = params.containsKey("data") ? Json.parse(params.get("data")) : new HashMap<String, Object>();
			if (!(dataParam instanceof Map)) throw new IllegalArgumentException("data is no object");
			@SuppressWarnings("unchecked")
			final Map<String, Object> q = (Map<String, Object>) dataParam;
			final StringBuilder out = new StringBuilder();
			switch (path) {
				case "/api/appdata": appData(out, base); break;
				case "/api/broadcast": details(out, base, q); break;
				case "/api/program": program(out, base, q); break;
				case "/api/station": station(out, base, q); break;
				case "/api/genre": genre(out, base, q); break;
				case "/api/search": search(out, base, q); break;
				case "/api/broadcasts": broadcasts(out, base, q); break;
				case "/api/highlights": highlights(out, base, q); break;
				case "/api/streaming": streaming(out, base, q); break;
				case "/api/broadcastimages":
					// An unknown broadcast id gives 404 here, unlike /api/broadcast, which answers
					// null with 200.
					if (!gallery(out, base, q)) {
						send(pExchange, 404, "text/plain", "unknown broadcast".getBytes(StandardCharsets.UTF_8));
						return;
					}
					break;
				case "/api/coupon": coupon(out, q); break;
				// The account calls read plain form fields from params, not the "data" object.
				case "/api/user/login": login(out, params); break;
				case "/api/user/register": register(out, params); break;
				case "/api/user/logout": logout(out, params); break;
				case "/api/user/preselection": preselection(out); break;
				case "/api/user/settings": settings(out, params); break;
				case "/api/user/watchitem": watchItem(out, params); break;
				default:
					// Any other path may be one of the HTML pages. page returns null for an
					// unknown path, and that becomes a 404.
					final String page = page(path, params);
					if (page == null) {
						send(pExchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
					} else {
						send(pExchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
					}
					return;
			}
			send(pExchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | ClassCastException e) {
			send(pExchange, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(pExchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Query and POST body go into one map. The body is decoded second, so its value wins when both
	 * carry the same key.
	 */
	private static Map<String, String> params(HttpExchange pExchange) throws IOException {
		final Map<String, String> params = new HashMap<>();
		decode(pExchange.getRequestURI().getRawQuery(), params);
		if ("POST".equalsIgnoreCase(pExchange.getRequestMethod())) {
			decode(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void decode(String pQuery, Map<String, String> pInto) {
		if (pQuery == null || pQuery.isEmpty()) return;
		for (String pair : pQuery.split("&")) {
			final int eq = pair.indexOf('=');
			// A pair without '=' maps its key to an empty string. Within one string, the last
			// occurrence of a key wins.
			final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			pInto.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange pExchange, int pCode, String pType, byte[] pBody) throws IOException {
		pExchange.getResponseHeaders().set("Content-Type", pType);
		// A non-empty body is announced with its exact length. A length of 0 would make
		// HttpExchange use chunked encoding.
		pExchange.sendResponseHeaders(pCode, pBody.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(pBody);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// app data
	// /////////////////////////////////////////////////////////////////////////

	private void appData(StringBuilder pOut, String pBase) {
		// The JSON is written by hand in the data file's order, because the maps are
		// LinkedHashMaps. Every image is a link under /img/, which image answers with a solid PNG.
		pOut.append("{\"channels\":[");
		String sep = "";
		for (Map.Entry<Integer, Map<String, Object>> e : mData.channels.entrySet()) {
			final Map<String, Object> c = e.getValue();
			pOut.append(sep).append("{\"id\":").append(e.getKey()).append(",\"name\":");
			Json.quote(pOut, (String) c.get("name")).append(",\"label\":");
			Json.quote(pOut, (String) c.get("label")).append(",\"streaming\":").append(GuideData.flag(c, "streaming")).append(",\"externalAppPackageName\":");
			Json.quote(pOut, (String) c.get("externalAppPackageName")).append(",\"image\":");
			Json.quote(pOut, pBase + "/img/channel/" + e.getKey() + ".png").append(",\"imageLarge\":");
			// The large logo is the same image, asked at 256x256 through the w and h query
			// parameters.
			Json.quote(pOut, pBase + "/img/channel/" + e.getKey() + ".png?w=256&h=256").append('}');
			sep = ",";
		}
		pOut.append("],\"genres\":[");
		sep = "";
		for (Map.Entry<Integer, Map<String, Object>> e : mData.genres.entrySet()) {
			pOut.append(sep).append("{\"id\":").append(e.getKey()).append(",\"name\":");
			Json.quote(pOut, (String) e.getValue().get("name")).append(",\"singularName\":");
			Json.quote(pOut, (String) e.getValue().get("singularName")).append(",\"image\":");
			Json.quote(pOut, pBase + "/img/genre/" + e.getKey() + ".png").append('}');
			sep = ",";
		}
		pOut.append("],\"channelGroups\":[");
		sep = "";
		for (Object o : GuideData.list(mData.root, "channelGroups")) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> g = (Map<String, Object>) o;
			pOut.append(sep).append("{\"id\":").append(GuideData.num(g, "id")).append(",\"name\":");
			Json.quote(pOut, (String) g.get("name")).append(",\"streaming\":").append(GuideData.flag(g, "streaming")).append(",\"channels\":[");
			String sep2 = "";
			for (Object id : GuideData.list(g, "channels")) {
				pOut.append(sep2).append(((Number) id).intValue());
				sep2 = ",";
			}
			pOut.append("]}");
			sep = ",";
		}
		// The data file's ads value is handed to Json.write unchanged.
		Json.write(pOut.append("],\"ads\":"), mData.root.get("ads")).append('}');
	}

	// /////////////////////////////////////////////////////////////////////////
	// broadcasts
	// /////////////////////////////////////////////////////////////////////////

	private static int qInt(Map<String, Object> pQuery, String pKey, int pDefault) {
		// Only JSON numbers count: a string such as "5" or a missing key gives the default.
		// intValue cuts off any fraction.
		final Object o = pQuery.get(pKey);
		return o instanceof Number ? ((Number) o).intValue() : pDefault;
	}

	/**
	 * A missing or non-number id throws, so handle answers 400.
	 */
	private static long qLong(Map<String, Object> pQuery, String pKey) {
		final Object o = pQuery.get(pKey);
		if (!(o instanceof Number)) throw new IllegalArgumentException(pKey + " missing");
		return ((Number) o).longValue();
	}

	private static int qTime(Map<String, Object> pQuery) {
		// A missing, zero or negative time means now, in epoch seconds.
		final int time = qInt(pQuery, "time", -1);
		return time > 0 ? time : (int) (System.currentTimeMillis() / 1000L);
	}

	private static String qText(Map<String, Object> pQuery, String pKey) {
		// The text is trimmed and lower-cased with German rules, to compare with the texts search
		// lower-cases the same way. A blank or non-string value gives null, and search then skips
		// that field.
		final Object o = pQuery.get(pKey);
		return o instanceof String && !((String) o).trim().isEmpty() ? ((String) o).trim().toLowerCase(Locale.GERMAN) : null;
	}

	private List<Integer> qChannels(Map<String, Object> pQuery) {
		// Unknown channel ids are dropped and duplicates kept once, in the order first asked. A
		// non-number id throws ClassCastException, which handle turns into 400.
		final Set<Integer> result = new LinkedHashSet<>();
		for (Object o : GuideData.list(pQuery, "channels")) {
			final int id = ((Number) o).intValue();
			if (mData.channels.containsKey(id)) result.add(id);
		}
		return new ArrayList<>(result);
	}

	private void details(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		// An unknown id answers {"broadcast":null} with status 200.
		final GuideData.Broadcast b = mData.find(qLong(pQuery, "id"));
		pOut.append("{\"broadcast\":");
		if (b == null) pOut.append("null");
		else writeBroadcast(pOut, pBase, b, !Boolean.FALSE.equals(pQuery.get("full")));
		pOut.append('}');
	}

	/** Rows of the channels' TV day of time; position: the broadcast running at time. */
	private void program(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final int time = qTime(pQuery);
		final List<Row> rows = new ArrayList<>();
		// There is one row per known asked channel. A streaming channel's row holds all its stream
		// items.
		for (int channel : qChannels(pQuery)) rows.add(dayRow(channel, time, false));
		writeRows(pOut, pBase, rows);
	}

	private void station(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final int channel = qInt(pQuery, "channelId", 0);
		final List<Row> rows = new ArrayList<>();
		// An unknown channel gives an empty row list. With fromTime true, broadcasts already ended
		// at time are left out.
		if (mData.channels.containsKey(channel)) rows.add(dayRow(channel, qTime(pQuery), Boolean.TRUE.equals(pQuery.get("fromTime"))));
		writeRows(pOut, pBase, rows);
	}

	private Row dayRow(int pChannel, int pTime, boolean pFromTime) {
		final Row row = new Row(pChannel);
		if (mData.isStreaming(pChannel)) {
			row.broadcasts.addAll(mData.streamItems(pChannel));
			return row;
		}
		// The TV day runs from 05:30 to 05:30, so a time of 02:00 lists the broadcasts of the day
		// before.
		for (GuideData.Broadcast b : mData.day(pChannel, GuideData.tvDay(pTime))) {
			if (!pFromTime || b.timeEnd > pTime) row.broadcasts.add(b);
		}
		// position ends on the last broadcast starting at or before time. For starts 20:15, 21:45
		// and 23:00 with time 22:00, position is 1. Before the first start it stays 0, as it does
		// for streaming rows, which return early.
		for (int i = 0; i < row.broadcasts.size(); i++) {
			if (row.broadcasts.get(i).time <= pTime) row.position = i;
		}
		return row;
	}

	/** Per channel the broadcasts of the genre from time to the end of its TV day; no empty rows. */
	private void genre(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final int time = qTime(pQuery), genre = qInt(pQuery, "genre", 0);
		final List<Row> rows = new ArrayList<>();
		for (int channel : qChannels(pQuery)) {
			final Row row = new Row(channel);
			// Streaming channels offer all their items. TV channels offer only the TV day of time.
			final List<GuideData.Broadcast> candidates = mData.isStreaming(channel) ? mData.streamItems(channel) : mData.day(channel, GuideData.tvDay(time));
			for (GuideData.Broadcast b : candidates) {
				// Stream items pass whatever the time. A genre of 0 or less matches any. The genre
				// is boxed as a Double for contains, so it matches only list elements that are
				// Doubles.
				if ((b.stream != null || b.timeEnd > time) && (genre <= 0 || GuideData.list(b.show, "genres").contains((double) genre))) row.broadcasts.add(b);
			}
			if (!row.broadcasts.isEmpty()) rows.add(row);
		}
		writeRows(pOut, pBase, rows);
	}

	/** One row per match from time on (7 TV days), stream offers after the broadcasts. */
	private void search(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final String all = qText(pQuery, "all"), title = qText(pQuery, "title"), description = qText(pQuery, "description"), actor = qText(pQuery, "actor");
		// A request without any search text is refused with 400.
		if (all == null && title == null && description == null && actor == null) throw new IllegalArgumentException("no search text");
		final List<Integer> tv = new ArrayList<>(), streaming = new ArrayList<>();
		for (int channel : qChannels(pQuery)) (mData.isStreaming(channel) ? streaming : tv).add(channel);
		// range gives the TV broadcasts ending after time, sorted by start and then channel.
		// Stream items are appended after them, so they come last.
		final List<GuideData.Broadcast> candidates = mData.range(tv, qTime(pQuery), SEARCH_DAYS);
		for (int channel : streaming) candidates.addAll(mData.streamItems(channel));
		final List<Row> rows = new ArrayList<>();
		for (GuideData.Broadcast b : candidates) {
			// The title and the episode title are searched together. A broadcast without an
			// episode still gets a trailing space.
			final String t = (b.title() + " " + (b.episodeTitle() != null ? b.episodeTitle() : "")).toLowerCase(Locale.GERMAN);
			final String d = String.valueOf(b.show.get("description")).toLowerCase(Locale.GERMAN);
			final StringBuilder p = new StringBuilder();
			final List<Object> persons = GuideData.list(b.show, "persons");
			// Only the persons entries at even positions, from index 0, form the actor text, one
			// per line.
			for (int i = 0; i < persons.size(); i += 2) p.append(persons.get(i)).append('\n');
			final String a = p.toString().toLowerCase(Locale.GERMAN);
			// When "all" is given it overrides the other fields and matches if any text contains
			// it. Otherwise every given field must match.
			final boolean match = all != null ? t.contains(all) || d.contains(all) || a.contains(all)
					: (title == null || t.contains(title)) && (description == null || d.contains(description)) && (actor == null || a.contains(actor));
			// Matches past SEARCH_MAX are still tested but no longer added.
			if (match && rows.size() < SEARCH_MAX) {
				final Row row = new Row(b.channel);
				row.broadcasts.add(b);
				rows.add(row);
			}
		}
		writeRows(pOut, pBase, rows);
	}

	/** One row per asked id, in their order; an unknown id gives an empty row. */
	private void broadcasts(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final List<Row> rows = new ArrayList<>();
		for (Object o : GuideData.list(pQuery, "ids")) {
			final long id = ((Number) o).longValue();
			// The row's channel comes from the id even when no broadcast is found: 512345678 /
			// 100000000 gives channel 5.
			final Row row = new Row((int) (id / GuideData.ID_FACTOR));
			final GuideData.Broadcast b = mData.find(id);
			if (b != null) row.broadcasts.add(b);
			rows.add(row);
		}
		writeRows(pOut, pBase, rows);
	}

	/** The tips (rating above 0) of all TV channels on the TV day of date, in one row. */
	private void highlights(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		// A missing date means now.
		final int date = qInt(pQuery, "date", (int) (System.currentTimeMillis() / 1000L));
		final LocalDate day = GuideData.tvDay(date);
		final Row row = new Row(0);
		// range also returns broadcasts from the day before that run past 05:30. The tvDay check
		// keeps only broadcasts starting on this TV day, and the tip must be above 0. Channel 0
		// marks this one mixed row.
		for (GuideData.Broadcast b : mData.range(mData.channels.keySet(), GuideData.dayStart(day), 1)) {
			if (GuideData.num(b.show, "tip") > 0 && GuideData.tvDay(b.time).equals(day)) row.broadcasts.add(b);
		}
		final List<Row> rows = new ArrayList<>();
		rows.add(row);
		writeRows(pOut, pBase, rows);
	}

	private void streaming(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final List<Row> rows = new ArrayList<>();
		for (int channel : qChannels(pQuery)) {
			// Non-streaming channels are skipped, so there can be fewer rows than channels asked.
			if (!mData.isStreaming(channel)) continue;
			final Row row = new Row(channel);
			row.broadcasts.addAll(mData.streamItems(channel));
			rows.add(row);
		}
		writeRows(pOut, pBase, rows);
	}

	private boolean gallery(StringBuilder pOut, String pBase, Map<String, Object> pQuery) {
		final GuideData.Broadcast b = mData.find(qLong(pQuery, "broadcastId"));
		if (b == null) return false;
		pOut.append("{\"path\":");
		Json.quote(pOut, pBase + "/img/gallery/").append(",\"images\":[");
		// A show with images 3 lists id_1.png, id_2.png and id_3.png under /img/gallery/, and
		// image serves each of them as a solid PNG.
		for (int i = 1; i <= GuideData.num(b.show, "images"); i++) {
			pOut.append(i > 1 ? "," : "");
			Json.quote(pOut, b.id + "_" + i + ".png");
		}
		pOut.append("]}");
		return true;
	}

	/**
	 * Checks the signature, the token of a store purchase and its validity against the data file. A coupon code
	 * to redeem (the form without a token) is always refused: for it the stand-in is a licence server.
	 */
	private void coupon(StringBuilder pOut, Map<String, Object> pQuery) {
		final String token = (String) pQuery.get("token"), sig = (String) pQuery.get("sig"), code = (String) pQuery.get("coupon");
		String message = null;
		Map<String, Object> found = null;
		// Without a token the request counts as a coupon code to redeem and is refused. If code or
		// signature is missing the message says so; otherwise it names the code.
		if (token == null) {
			message = code == null || sig == null ? "Gutscheincode oder Signatur fehlt." : "Der Gutscheincode " + code + " wird nicht angenommen.";
		} else if (sig == null || !sig.equals(md5(token + COUPON_SALT))) {
			message = "Die Anfrage ist nicht gültig signiert.";
		} else {
			for (Object o : GuideData.list(mData.root, "coupons")) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> c = (Map<String, Object>) o;
				// If several coupons carry the token, the last one wins.
				if (token.equals(c.get("token"))) found = c;
			}
			// validUntil is compared in epoch seconds. A coupon without it reads as 0 and so
			// counts as expired.
			if (found == null) message = "Dieser Code ist unbekannt.";
			else if (GuideData.num(found, "validUntil") < System.currentTimeMillis() / 1000L) message = "Dieser Code ist abgelaufen.";
		}
		if (message != null) {
			pOut.append("{\"state\":false,\"msg\":");
			Json.quote(pOut, message).append('}');
		} else {
			// On success the answer carries the coupon's own code and its count.
			pOut.append("{\"state\":true,\"coupon\":");
			Json.quote(pOut, (String) found.get("coupon")).append(",\"count\":").append(GuideData.num(found, "count")).append('}');
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// accounts: the data file's users, logged-in sessions in memory
	// /////////////////////////////////////////////////////////////////////////

	private final Map<String, Map<String, Object>> mSessions = new HashMap<>();

	@SuppressWarnings("unchecked")
	private Map<String, Object> user(String pUsername) {
		// The data file's users are scanned in order. A null username, as from a login without
		// that form field, matches no one.
		for (Object o : GuideData.list(mData.root, "users")) {
			if (((Map<String, Object>) o).get("username").equals(pUsername)) return (Map<String, Object>) o;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private synchronized void login(StringBuilder pOut, Map<String, String> pForm) {
		final Map<String, Object> user = user(pForm.get("username"));
		// An unknown user and a wrong password give the same message.
		if (user == null || !user.get("password").equals(pForm.get("password"))) {
			failure(pOut, "Benutzername oder Passwort ist falsch.");
			return;
		}
		// Each login makes a new random session id, and earlier sessions of the same user stay
		// valid.
		final String sessionId = java.util.UUID.randomUUID().toString();
		// The session maps to the user map itself, so later settings changes show in the next
		// login's answer.
		mSessions.put(sessionId, user);
		pOut.append("{\"ok\":true,\"message\":");
		Json.quote(pOut, "Willkommen, " + user.get("username") + "!").append(",\"sessionId\":");
		Json.quote(pOut, sessionId).append(",\"profile\":");
		Json.write(pOut, user.get("profile")).append(",\"channelGroups\":");
		Json.write(pOut, user.get("channelGroups")).append(",\"watchItems\":[");
		// the account's remembered broadcasts in the form the app keeps them (duration in minutes)
		String separator = "";
		// The keys are broadcast ids as strings. Ids that find no longer resolves are skipped.
		for (String id : ((Map<String, Object>) user.getOrDefault("watchItems", new HashMap<>())).keySet()) {
			final GuideData.Broadcast b = mData.find(Long.parseLong(id));
			if (b == null) continue;
			// Duration is in minutes: a start of 72000 and an end of 77400 give (77400 - 72000) /
			// 60 = 90.
			pOut.append(separator).append("{\"id\":").append(b.id).append(",\"startTime\":").append(b.time)
					.append(",\"duration\":").append((b.timeEnd - b.time) / 60).append(",\"channelId\":").append(b.channel);
			field(pOut, "title", b.title());
			field(pOut, "channelName", (String) mData.channels.get(b.channel).get("name"));
			pOut.append('}');
			separator = ",";
		}
		pOut.append("]}");
	}

	@SuppressWarnings("unchecked")
	private synchronized void register(StringBuilder pOut, Map<String, String> pForm) {
		final String username = pForm.getOrDefault("username", ""), password = pForm.getOrDefault("password", ""), email = pForm.getOrDefault("email", "");
		// Username and password must be non-empty, and the email must contain an '@'.
		if (username.isEmpty() || password.isEmpty() || !email.contains("@")) {
			failure(pOut, "Bitte Benutzername, Passwort und E-Mail-Adresse angeben.");
		} else if (user(username) != null) {
			// A name already taken is refused, including names registered earlier in this run.
			failure(pOut, "Dieser Benutzername ist vergeben.");
		} else {
			final Map<String, Object> user = new java.util.LinkedHashMap<>();
			final Map<String, Object> profile = new java.util.LinkedHashMap<>();
			profile.put("username", username);
			profile.put("email", email);
			user.put("username", username);
			user.put("password", password);
			user.put("profile", profile);
			// The new user is appended to the parsed data's users list, which is created if
			// absent, so the account lasts only as long as the process.
			user.put("channelGroups", new ArrayList<>());
			((List<Object>) mData.root.computeIfAbsent("users", k -> new ArrayList<>())).add(user);
			// The same form is then used to log in, so a successful registration answers exactly
			// like login, including a session id.
			login(pOut, pForm);
		}
	}

	private synchronized void logout(StringBuilder pOut, Map<String, String> pForm) {
		// A missing or unknown session id counts as not logged in.
		if (mSessions.remove(pForm.get("sessionId")) == null) {
			failure(pOut, "Sie sind nicht angemeldet.");
		} else {
			pOut.append("{\"ok\":true,\"message\":\"Sie wurden abgemeldet.\"}");
		}
	}

	/** The data file's channel groups (without streaming ones) as suggestions. */
	@SuppressWarnings("unchecked")
	private void preselection(StringBuilder pOut) {
		// Streaming groups are left out of the suggestions.
		final List<Object> groups = new ArrayList<>();
		for (Object o : GuideData.list(mData.root, "channelGroups")) {
			if (!GuideData.flag((Map<String, Object>) o, "streaming")) groups.add(o);
		}
		Json.write(pOut.append("{\"ok\":true,\"message\":null,\"channelGroups\":"), groups).append('}');
	}

	private synchronized void settings(StringBuilder pOut, Map<String, String> pForm) {
		final Map<String, Object> user = mSessions.get(pForm.get("sessionId"));
		if (user == null) {
			failure(pOut, "Bitte melden Sie sich erneut an.");
			return;
		}
		// channelGroups and profile are each optional JSON text. Only the ones sent replace the
		// stored values, and one of the wrong shape rejects both.
		final Object groups = pForm.containsKey("channelGroups") ? Json.parse(pForm.get("channelGroups")) : null;
		final Object profile = pForm.containsKey("profile") ? Json.parse(pForm.get("profile")) : null;
		if ((groups != null && !(groups instanceof List)) || (profile != null && !(profile instanceof Map))) {
			failure(pOut, "Die Einstellungen sind ungültig.");
			return;
		}
		// The user map is shared with the session map and the users list, so the next login
		// returns the new values.
		if (groups != null) user.put("channelGroups", groups);
		if (profile != null) user.put("profile", profile);
		pOut.append("{\"ok\":true,\"message\":\"Die Einstellungen wurden gespeichert.\"}");
	}

	/** Keeps a known broadcast in the account's remembered ones (its id to the reminder minutes) or drops it. */
	@SuppressWarnings("unchecked")
	private synchronized void watchItem(StringBuilder pOut, Map<String, String> pForm) {
		final Map<String, Object> user = mSessions.get(pForm.get("sessionId"));
		// A missing broadcastId parses as 0, and find turns 0 into null. A non-numeric one throws
		// NumberFormatException, which gives 400.
		final GuideData.Broadcast b = mData.find(Long.parseLong(pForm.getOrDefault("broadcastId", "0")));
		if (user == null || b == null) {
			failure(pOut, user == null ? "Bitte melden Sie sich erneut an." : "Diese Sendung ist unbekannt.");
			return;
		}
		final Map<String, Object> items = (Map<String, Object>) user.computeIfAbsent("watchItems", k -> new java.util.LinkedHashMap<>());
		// Only a remember value of "true", in any case, stores id to minutes. A missing minutes
		// field then throws NumberFormatException and gives 400. Any other remember value removes
		// the id.
		if (Boolean.parseBoolean(pForm.get("remember"))) items.put(Long.toString(b.id), Integer.parseInt(pForm.get("minutes")));
		else items.remove(Long.toString(b.id));
		pOut.append("{\"ok\":true,\"message\":null}");
	}

	private static void failure(StringBuilder pOut, String pMessage) {
		Json.quote(pOut.append("{\"ok\":false,\"message\":"), pMessage).append('}');
	}

	private static String md5(String pText) {
		try {
			final StringBuilder hex = new StringBuilder();
			// Each byte becomes two lower-case hex digits. & 0xff keeps negative bytes from
			// sign-extending, so byte -1 gives "ff".
			for (byte b : MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			// MD5 is an algorithm every Java platform must provide, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// writing broadcasts
	// /////////////////////////////////////////////////////////////////////////

	private static final class Row {
		/**
		 * highlights uses channel 0 for its mixed row.
		 */
		final int channel;
		/**
		 * Index into broadcasts of the one running at the asked time, 0 by default.
		 */
		int position;
		final List<GuideData.Broadcast> broadcasts = new ArrayList<>();

		Row(int pChannel) {
			channel = pChannel;
		}
	}

	private void writeRows(StringBuilder pOut, String pBase, List<Row> pRows) {
		pOut.append("{\"rows\":[");
		for (int r = 0; r < pRows.size(); r++) {
			final Row row = pRows.get(r);
			pOut.append(r > 0 ? "," : "").append("{\"channelId\":").append(row.channel).append(",\"position\":").append(row.position).append(",\"broadcasts\":[");
			for (int i = 0; i < row.broadcasts.size(); i++) {
				if (i > 0) pOut.append(',');
				// List entries never carry details.
				writeBroadcast(pOut, pBase, row.broadcasts.get(i), false);
			}
			pOut.append("]}");
		}
		pOut.append("]}");
	}

	/** Age rating to the app's level: 0 none, 1 FSK 0, 2 FSK 6, 3 FSK 12, 4 FSK 16, 5 FSK 18. */
	private static int fskLevel(Map<String, Object> pShow) {
		// A show without an fsk key gives 0. Any value below 6, including 0, gives level 1, and
		// fsk 12 gives 3.
		if (!pShow.containsKey("fsk")) return 0;
		final int fsk = GuideData.num(pShow, "fsk");
		return fsk >= 18 ? 5 : fsk >= 16 ? 4 : fsk >= 12 ? 3 : fsk >= 6 ? 2 : 1;
	}

	private void writeBroadcast(StringBuilder pOut, String pBase, GuideData.Broadcast pB, boolean pFull) {
		final Map<String, Object> show = pB.show;
		final Map<String, Object> stream = pB.stream;
		final boolean placeholder = stream != null && GuideData.flag(stream, "placeholder");
		// The age level sits from bit 8 up: FSK 16 gives 4 << 8 = 0x400.
		int flags = fskLevel(show) << 8;
		if (GuideData.num(show, "images") > 0) flags |= 0x10000;
		if (stream == null) {
			// The low three bits hold the tip capped at 7, and every TV broadcast sets 0x8. A tip
			// of 2 with dolby and FSK 12 gives 0x300 | 0x2 | 0x8 | 0x10 = 794.
			flags |= Math.min(7, GuideData.num(show, "tip")) | 0x8;
			if (GuideData.flag(show, "dolby")) flags |= 0x10;
			if (GuideData.flag(show, "subtitle")) flags |= 0x40;
			if (GuideData.flag(show, "live")) flags |= 0x80;
		} else {
			// Every stream item sets 0x800000, and each of its placeholder, flatrate and free
			// flags adds its own bit.
			flags |= 0x800000;
			if (placeholder) flags |= 0x100000;
			if (GuideData.flag(stream, "flatrate")) flags |= 0x200000;
			if (GuideData.flag(stream, "free")) flags |= 0x400000;
		}
		final List<Object> genreIds = GuideData.list(show, "genres");
		// The first genre id gives the singular genre name. An id missing from the genres gives
		// null, and the field is left out.
		final Map<String, Object> firstGenre = genreIds.isEmpty() ? null : mData.genres.get(((Number) genreIds.get(0)).intValue());

		pOut.append("{\"id\":").append(pB.id).append(",\"channelId\":").append(pB.channel).append(",\"time\":").append(pB.time)
				.append(",\"timeEnd\":").append(pB.timeEnd).append(",\"flags\":").append(flags).append(",\"full\":").append(pFull);
		field(pOut, "title", pB.title());
		// A placeholder item ends after its title with fixed text, and it gets no details even
		// when full is asked.
		if (placeholder) {
			field(pOut, "placeholderText", "Keine Mediainformationen verfügbar.");
			pOut.append('}');
			return;
		}
		field(pOut, "episodeTitle", pB.episodeTitle());
		// Season and episode are written only when the broadcast has an episode.
		if (pB.episode != null) {
			field(pOut, "season", (String) pB.episode.get("season"));
			field(pOut, "episode", (String) pB.episode.get("episode"));
		}
		field(pOut, "genre", firstGenre != null ? (String) firstGenre.get("singularName") : null);
		pOut.append(",\"genres\":[");
		for (int i = 0; i < genreIds.size(); i++) pOut.append(i > 0 ? "," : "").append(((Number) genreIds.get(i)).intValue());
		pOut.append(']');
		field(pOut, "country", (String) show.get("country"));
		field(pOut, "year", (String) show.get("year"));
		field(pOut, "image", pBase + "/img/bc/" + pB.id + ".png");
		if (stream != null) {
			// free is checked before flatrate. An item with neither gets the rent-or-buy text.
			field(pOut, "footerText", GuideData.flag(stream, "free") ? "Kostenlos" : GuideData.flag(stream, "flatrate") ? "Im Abo" : "Leihen oder kaufen");
		} else {
			// after may lie on the next TV day. It is looked up for every listed TV broadcast.
			final GuideData.Broadcast after = mData.after(pB);
			if (after != null) {
				pOut.append(",\"afterId\":").append(after.id).append(",\"afterTime\":").append(after.time);
				field(pOut, "afterTitle", after.title());
			}
		}
		if (pFull) writeDetails(pOut, pBase, pB, firstGenre);
		pOut.append('}');
	}

	private void writeDetails(StringBuilder pOut, String pBase, GuideData.Broadcast pB, Map<String, Object> pGenre) {
		final Map<String, Object> show = pB.show;
		final Map<String, Object> stream = pB.stream;
		// The detail image is the list image asked at 640x360.
		field(pOut, "imageDetail", pBase + "/img/bc/" + pB.id + ".png?w=640&h=360");
		field(pOut, "description", (String) show.get("description"));
		field(pOut, "sourceDescription", (String) show.get("sourceDescription"));
		field(pOut, "sourceImage", (String) show.get("sourceImage"));
		final String imdb = (String) show.get("imdb");
		// The imdb link points to /imdb/{id}, which page answers with the show's title and
		// description.
		if (imdb != null) {
			field(pOut, "imdb", imdb);
			field(pOut, "imdbLink", pBase + "/imdb/" + imdb);
		}
		strings(pOut, "persons", GuideData.list(show, "persons"));
		// more is a flat list of label and value pairs. The date is the calendar date in Berlin
		// time, not the TV day, so a broadcast at 01:00 shows the following date.
		final List<Object> more = new ArrayList<>();
		if (stream == null) {
			more.add("Ausstrahlung");
			more.add(ZonedDateTime.ofInstant(Instant.ofEpochSecond(pB.time), GuideData.ZONE).toLocalDate().toString());
		}
		if (pGenre != null) {
			more.add("Genre");
			more.add(pGenre.get("singularName"));
		}
		if (show.get("country") != null) {
			more.add("Land");
			more.add(show.get("country"));
		}
		if (show.get("year") != null) {
			more.add("Jahr");
			more.add(show.get("year"));
		}
		strings(pOut, "moreInfo", more);
		pOut.append(",\"ratings\":[");
		final List<Object> ratings = GuideData.list(show, "ratings");
		for (int i = 0; i < ratings.size(); i++) {
			// Each rating is a pair of name and number, and the number is cut to an int.
			final List<?> rating = (List<?>) ratings.get(i);
			pOut.append(i > 0 ? "," : "").append('[');
			Json.quote(pOut, (String) rating.get(0)).append(',').append(((Number) rating.get(1)).intValue()).append(']');
		}
		pOut.append(']');
		if (stream == null) {
			// the same show elsewhere in the coming week, and its other episodes in the coming two
			final List<GuideData.Broadcast> rebroadcasts = new ArrayList<>(), episodes = new ArrayList<>();
			// The search covers all channels for 14 TV days from the end of this broadcast. Shows
			// are compared by identity, which works because every broadcast takes its show from
			// the same shows map.
			for (GuideData.Broadcast b : mData.range(mData.channels.keySet(), pB.timeEnd, 14)) {
				if (b.show != show || b.id == pB.id) continue;
				// An episode differs only when this broadcast has one and b's is another map. Up
				// to 5 of those come from the 14 days, and up to 5 rebroadcasts come from the
				// first 7 days after this start. Without an episode, every airing of the show
				// counts as a rebroadcast.
				final boolean otherEpisode = pB.episode != null && b.episode != pB.episode;
				if (otherEpisode && episodes.size() < 5) episodes.add(b);
				else if (!otherEpisode && rebroadcasts.size() < 5 && b.time < pB.time + 7 * 86400) rebroadcasts.add(b);
			}
			subs(pOut, "rebroadcasts", rebroadcasts);
			subs(pOut, "moreEpisodes", episodes);
		} else {
			writeStream(pOut, pBase, pB);
		}
	}

	private void writeStream(StringBuilder pOut, String pBase, GuideData.Broadcast pB) {
		final Map<String, Object> stream = pB.stream;
		// Links in the data file are paths, made absolute with the base. Without a link the item
		// gets neither a streams list nor episode links.
		final String link = stream.get("link") != null ? pBase + stream.get("link") : null;
		field(pOut, "streamProviderLink", link);
		// /streams/{show} is answered by page with the offers for that show.
		field(pOut, "streamWSELink", pBase + "/streams/" + stream.get("show"));
		pOut.append(",\"additionalPaidSeasonsCount\":").append(GuideData.num(stream, "additionalPaidSeasons"));
		// The offer's "streams" list is used if present; otherwise the offer itself is its one
		// stream.
		if (link != null) {
			// all streams of the offer: its "streams", else the offer itself as its one stream
			final List<Object> streams = stream.containsKey("streams") ? GuideData.list(stream, "streams") : List.of(stream);
			pOut.append(",\"streams\":[");
			for (int i = 0; i < streams.size(); i++) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> s = (Map<String, Object>) streams.get(i);
				pOut.append(i > 0 ? "," : "").append("{\"duration\":").append(GuideData.num(s, "duration"));
				// Every stream gets the same title, made from the show and the streaming channel's
				// name.
				field(pOut, "title", pB.title() + " bei " + mData.channels.get(pB.channel).get("name"));
				field(pOut, "languages", (String) s.get("languages"));
				field(pOut, "link", pBase + s.get("link"));
				field(pOut, "deepLink", (String) s.get("deepLink"));
				pOut.append('}');
			}
			pOut.append(']');
		}
		final List<Object> seasons = GuideData.list(stream, "seasons");
		if (!seasons.isEmpty()) {
			pOut.append(",\"seasons\":[");
			for (int s = 0; s < seasons.size(); s++) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> season = (Map<String, Object>) seasons.get(s);
				pOut.append(s > 0 ? "," : "").append("{\"id\":").append(GuideData.num(season, "id")).append(",\"season\":").append(GuideData.num(season, "season"));
				field(pOut, "language", (String) season.get("language"));
				field(pOut, "package", (String) season.get("package"));
				pOut.append(",\"episodes\":[");
				final List<Object> episodes = GuideData.list(season, "episodes");
				for (int e = 0; e < episodes.size(); e++) {
					final List<?> episode = (List<?>) episodes.get(e);
					// Episodes are numbered from 1 by position, and each entry is a pair of title
					// and duration.
					pOut.append(e > 0 ? "," : "").append("{\"episode\":").append(e + 1).append(",\"duration\":").append(((Number) episode.get(1)).intValue());
					field(pOut, "title", (String) episode.get(0));
					// Season 2, third episode gives the item's link followed by "/s2e3".
					field(pOut, "link", link != null ? link + "/s" + GuideData.num(season, "season") + "e" + (e + 1) : null);
					pOut.append('}');
				}
				pOut.append("]}");
			}
			pOut.append(']');
		}
	}

	private static void subs(StringBuilder pOut, String pName, List<GuideData.Broadcast> pList) {
		pOut.append(",\"").append(pName).append("\":[");
		for (int i = 0; i < pList.size(); i++) {
			final GuideData.Broadcast b = pList.get(i);
			pOut.append(i > 0 ? "," : "").append("{\"id\":").append(b.id).append(",\"channelId\":").append(b.channel).append(",\"time\":").append(b.time)
					.append(",\"timeEnd\":").append(b.timeEnd);
			// A broadcast with an episode is titled "Show: Episode".
			field(pOut, "title", b.episodeTitle() != null ? b.title() + ": " + b.episodeTitle() : b.title());
			pOut.append('}');
		}
		pOut.append(']');
	}

	private static void field(StringBuilder pOut, String pName, String pValue) {
		// A null value leaves the key out entirely instead of writing null.
		if (pValue == null) return;
		pOut.append(",\"").append(pName).append("\":");
		Json.quote(pOut, pValue);
	}

	private static void strings(StringBuilder pOut, String pName, List<Object> pValues) {
		// An empty list leaves the key out.
		if (pValues.isEmpty()) return;
		pOut.append(",\"").append(pName).append("\":[");
		for (int i = 0; i < pValues.size(); i++) {
			if (i > 0) pOut.append(',');
			Json.quote(pOut, (String) pValues.get(i));
		}
		pOut.append(']');
	}

	// /////////////////////////////////////////////////////////////////////////
	// images and web pages
	// /////////////////////////////////////////////////////////////////////////

	/** A solid PNG: channel logos in the channel's colour, others in a colour taken from the path. */
	private void image(HttpExchange pExchange, String pPath, Map<String, String> pParams) throws IOException {
		Color color = null;
		// Non-channel images default to 160x90; channel logos use 96x96.
		int w = 160, h = 90;
		if (pPath.startsWith("/img/channel/")) {
			// "5.png" gives id 5. A name that is not a number throws NumberFormatException, which
			// gives 400.
			final Map<String, Object> channel = mData.channels.get(parseId(pPath.substring("/img/channel/".length())));
			if (channel == null) {
				send(pExchange, 404, "text/plain", "unknown channel".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// The channel's color is a hex string: "FF0000" gives red.
			color = new Color(Integer.parseInt((String) channel.get("color"), 16));
			w = h = 96;
		}
		// Every other path gets a colour from its hash. Each component falls between 0x40 and
		// 0x7f, and the same path always gives the same colour.
		if (color == null) color = new Color(0x404040 | (pPath.hashCode() & 0x7f7f7f));
		// Sizes asked through w and h are clamped to 1..1024, so w=4000 gives 1024 and w=0 gives
		// 1.
		w = Math.max(1, Math.min(1024, pParams.containsKey("w") ? Integer.parseInt(pParams.get("w")) : w));
		h = Math.max(1, Math.min(1024, pParams.containsKey("h") ? Integer.parseInt(pParams.get("h")) : h));
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final int rgb = color.getRGB();
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(pExchange, 200, "image/png", png.toByteArray());
	}

	private static int parseId(String pName) {
		final int dot = pName.indexOf('.');
		return Integer.parseInt(dot < 0 ? pName : pName.substring(0, dot));
	}

	/** The web pages the app links to, built from the data; null for an unknown path. */
	private String page(String pPath, Map<String, String> pParams) {
		final StringBuilder body = new StringBuilder();
		if (pPath.equals("/account/password")) {
			body.append("<h1>Passwort vergessen</h1><form method=post><input name=email placeholder=E-Mail><button>Senden</button></form>");
		} else if (pPath.equals("/info/imprint")) {
			body.append("<h1>Impressum</h1><p>TV-Guide-Testserver, Musterstraße 1, 50667 Köln</p>");
		} else if (pPath.equals("/info/privacy")) {
			body.append("<h1>Datenschutz</h1><p>Dieser Testserver speichert keine Daten über die Sitzung hinaus.</p>");
		} else if (pPath.equals("/tvplaner")) {
			body.append("<h1>TV-Planer</h1><p>").append(mData.channels.size()).append(" Sender im Angebot.</p>");
		} else if (pPath.equals("/trailer") || pPath.startsWith("/imdb/")) {
			// /imdb/{id} takes the id from the path, while /trailer takes it from the id
			// parameter.
			final String imdb = pPath.startsWith("/imdb/") ? pPath.substring(6) : pParams.get("id");
			Map<String, Object> show = null;
			// If several shows share the imdb id, the last one wins.
			for (Map<String, Object> s : mData.shows.values()) if (imdb != null && imdb.equals(s.get("imdb"))) show = s;
			if (show == null) return null;
			body.append("<h1>").append(html((String) show.get("title"))).append("</h1><p>").append(html((String) show.get("description"))).append("</p>");
		} else if (pPath.equals("/streams") || pPath.startsWith("/streams/") || pPath.startsWith("/watch/")) {
			final String[] segments = pPath.split("/");
			// /streams/{show} or /watch/{channel}/{show}[/{episode}]
			final String showId = pPath.startsWith("/streams/") ? segments[2] : pPath.startsWith("/watch/") && segments.length > 3 ? segments[3] : null;
			body.append("<h1>Streaming</h1><ul>");
			for (Map.Entry<Integer, List<Map<String, Object>>> e : mData.streams.entrySet()) {
				for (Map<String, Object> item : e.getValue()) {
					if (showId != null && !showId.equals(item.get("show"))) continue;
					body.append("<li>").append(html((String) mData.shows.get((String) item.get("show")).get("title"))).append(" bei ")
							.append(html((String) mData.channels.get(e.getKey()).get("name"))).append("</li>");
				}
			}
			body.append("</ul>");
		} else {
			return null;
		}
		return "<!DOCTYPE html><html><head><meta charset=utf-8></head><body>" + body + "</body></html>";
	}

	private static String html(String pText) {
		// & is replaced first so the entities added after it are not escaped again. Quotes are not
		// escaped, and null gives an empty string.
		return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
