/*
 * Sends HTTP GET and POST requests with HttpURLConnection and reports each outcome to an
 * HttpClientTask, either on the calling thread or on a shared cached thread pool. All execute
 * overloads end in the byte[] overload, which resolves the auto flags, may append device-info
 * query parameters, normalizes the URL and hands an InternalHttpClientTask to the pool or runs it
 * directly. That task's loop retries transient socket errors, follows 301/302, decodes gzip or
 * deflate bodies, applies cookies and maps status codes to HttpClientTaskState values. prepare
 * fills the user agent, the device info and the stored server-time offset that requests and
 * getServerTime read, so it has to run before them. Failures can be sent to Crashlytics with a
 * message built from the state, URL and response content.
 */
package de.evlator.net.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.io.FileManager;
import de.evlator.io.GrowingByteArrayOutputStream;
import de.evlator.io.StreamUtil;
import de.evlator.net.INetworkListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * @if H1
 * <h1>HttpClient</h1>
 * @endif
 */
public final class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * Bit set of process-wide state; only PFLAG_INITIALIZED is used, read once outside and once
     * inside the class lock in prepare so setup runs a single time.
     */
    private static volatile int sFlags = 0;
    private static final int PFLAG_INITIALIZED = 1;
    /**
     * Shared instance that acquire and newInstance hand out, created lazily on first request.
     */
    private static HttpClient sNoOpInstance;
    /**
     * Sent as User-Agent when non-empty; stays null until prepare has run.
     */
    private static String sUserAgent;
    /**
     * When true, each request carries an Authorization header with the value of getAuth().
     */
    private static boolean sIsDeveloperVersion;

    /**
     * Server clock in milliseconds at the instant sServerTimeRealClock (an elapsedRealtime
     * reading) was taken; 0 means no server time is known and the time getters fall back.
     */
    private static long sServerTime;
    private static long sServerTimeRealClock;
    /**
     * Private file holding "serverMillis:wallMillis", written after each time update and read back
     * by prepare.
     */
    private static File sPathToTime;

    /**
     * Message codes for sForegroundHandler; the message's obj is always the HttpClientTask to call
     * back.
     */
    static final int MSG_TASK_SUCCESS = 1;
    static final int MSG_TASK_FAILURE = 2;
    /**
     * Runs task callbacks on the main thread. error() posts MSG_TASK_FAILURE here when the request
     * ran on a pool thread, so onFailure reaches the UI thread; returning false for other codes
     * leaves them to the Handler itself.
     */
    static final Handler sForegroundHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
	@Override
	public boolean handleMessage(Message msg) {
	    switch (msg.what) {
	        case MSG_TASK_SUCCESS:
	    	((HttpClientTask) msg.obj).onFinish();
	    	return true;
	        case MSG_TASK_FAILURE:
	    	((HttpClientTask) msg.obj).onFailure(null, null);
	    	return true;
	        default:
	    	return false;
	    }
	}
    });

    /** @hide */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpClientFlags {
    }

    /**
     * @if H2
     * <h2>HttpClient Flags</h2>
     * @endif
     */
    public static final int FLAG_FORK = 1 << 0;
    /**
     * Appends each sDeviceInfo entry to the URL as a query parameter, whatever the host.
     */
    public static final int FLAG_ADD_DEVICE_INFO = 1 << 1;
    /**
     * Like FLAG_ADD_DEVICE_INFO, but only takes effect when the URL host was registered with
     * registerTimeHost.
     */
    public static final int FLAG_ADD_DEVICE_INFO_AUTO = 1 << 2;
    /**
     * Reads the response Date header to update the server clock and the time file.
     */
    public static final int FLAG_TAKE_TIME = 1 << 3;
    public static final int FLAG_TAKE_TIME_AUTO = 1 << 4;
    /**
     * FLAG_DEFAULTS forces both behaviours for any host; FLAG_DEFAULTS_AUTO applies them only to
     * registered hosts.
     */
    public static final int FLAG_DEFAULTS = FLAG_ADD_DEVICE_INFO | FLAG_TAKE_TIME;
    public static final int FLAG_DEFAULTS_AUTO = FLAG_ADD_DEVICE_INFO_AUTO | FLAG_TAKE_TIME_AUTO;
    /**
     * Sends Cache-Control: no-cache. FLAG_REVALIDATE_CACHE sends max-age=0 instead, but only when
     * FLAG_NO_CACHE is absent and the platform is newer than ICE_CREAM_SANDWICH_MR1.
     */
    public static final int FLAG_NO_CACHE = 1 << 6;
    public static final int FLAG_REVALIDATE_CACHE = 1 << 5;

    /** @hide */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpClientInternalFlags {
    }

    /**
     * Set by execute when the caller is on the main thread without FLAG_FORK, so the request still
     * runs on the pool and failures go through the handler.
     */
    private static final int FLAG_FORK_FORCED = 1 << 7;
    /**
     * Keeps the log call at the end of run from reporting a FailureProcessing state.
     */
    public static final int FLAG_SUPPRESS_LOG_PROCESSING = 1 << 8;

    /**
     * Unmodifiable, insertion-ordered map built by prepare; the order fixes the order of the
     * appended query parameters.
     */
    private static Map<String, String> sDeviceInfo;
    /**
     * Cached pool: creates threads on demand and reuses idle ones, so concurrent requests are not
     * queued behind each other.
     */
    private static final ExecutorService sExecutorService;
    private static final CookieManager sCookieManager;
    /**
     * Lower-cased host names that get the auto flags; every access synchronizes on the set itself.
     */
    private static final HashSet<String> sTimeHosts;

    /**
     * Cookie manager used for requests made with this instance; starts as the shared
     * sCookieManager.
     */
    private CookieManager aCookieManager;

    static {
	sExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {
	    public Thread newThread(Runnable r) {
		return new Thread(r, "HttpClient-Pool-Worker");
	    }
	});
    }

    static {
	// Installs the process-wide default CookieHandler with a store that keeps nothing: add drops
	// cookies and every getter returns an empty list. Connections that consult the default handler
	// therefore neither store nor send cookies, and run applies cookies itself through an explicit
	// CookieManager. The null checks throw as the CookieStore contract requires for null
	// arguments.
	CookieManager.setDefault(new CookieManager(new CookieStore() {
	    @Override
	    public void add(URI uri, HttpCookie cookie) {
		if (cookie == null) {
		    throw new NullPointerException("cookie is null");
		}
	    }

	    @Override
	    public List<HttpCookie> get(URI uri) {
		if (uri == null) {
		    throw new NullPointerException("uri is null");
		}
		return Collections.emptyList();
	    }

	    @Override
	    public List<HttpCookie> getCookies() {
		return Collections.emptyList();
	    }

	    @Override
	    public List<URI> getURIs() {
		return Collections.emptyList();
	    }

	    @Override
	    public boolean remove(URI uri, HttpCookie cookie) {
		if (cookie == null) {
		    throw new NullPointerException("cookie is null");
		}
		return false;
	    }

	    @Override
	    public boolean removeAll() {
		return false;
	    }
	}, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
	// Separate manager with its own in-memory store; this is the one run uses when no client is
	// given, and the one getCookieStore exposes.
	sCookieManager = new CookieManager();
    }

    static {
	sTimeHosts = new HashSet<>();
    }

    /**
     * Only acquire creates instances, so all callers share one object and one cookie manager slot.
     */
    private HttpClient() {
	super();
	aCookieManager = sCookieManager;
    }

    public static CookieStore getCookieStore() {
	return sCookieManager.getCookieStore();
    }

    /**
     * Prepares the {@link HttpClient} for use.
     * 
     * @param context The {@link Context} to use for preparation
     * @param preheat Currently unused
     */
    public static void prepare(Context context, boolean preheat) {

	// Double-checked setup: the cheap unlocked test skips the lock once initialized, the second
	// test inside the lock stops two racing threads from both running setup.
	if ((sFlags & PFLAG_INITIALIZED) == 0) {
	    synchronized (HttpClient.class) {

		if ((sFlags & PFLAG_INITIALIZED) == 0) {
		    sUserAgent = context.getString(R.string.user_agent);
		    Map<String, String> deviceInfo = new LinkedHashMap<>();
		    // The two clamps map any density into 199..200: a 160 dpi device sends 199, a 480 dpi
		    // device sends 200.
		    int displayDensity = context.getResources().getDisplayMetrics().densityDpi;
		    displayDensity = Math.max(199, displayDensity);
		    displayDensity = Math.min(200, displayDensity);
		    deviceInfo.put("displayDensity", Integer.toString(displayDensity));
		    deviceInfo.put("sdkInt", String.valueOf(android.os.Build.VERSION.SDK_INT));
		    sDeviceInfo = Collections.unmodifiableMap(deviceInfo);
		    // The host of the user-agent URL format, filled with "/", becomes a time host, so
		    // auto-flag requests to it get device info and time sync.
		    String userAgentUrl = Uri.parse(context.getString(R.string.user_agent_url_format, "/")).getHost();
		    registerTimeHost(userAgentUrl);
		    sPathToTime = context.getFileStreamPath("time");
		    if (sPathToTime.isFile()) {

			try {
			    final String timeContent = FileManager.getContent(sPathToTime).toString();
			    // The file holds "server:local"; parts that are empty or not all digits leave the
			    // server time unset (0).
			    final String[] timeParts = Helper.split(timeContent, ':');

			    if (timeParts.length == 2 && !TextUtils.isEmpty(timeParts[0]) && !TextUtils.isEmpty(timeParts[1])

				    && TextUtils.isDigitsOnly(timeParts[0]) && TextUtils.isDigitsOnly(timeParts[1])) {
				long serverTime = Long.parseLong(timeParts[0]);
				long directTime = Long.parseLong(timeParts[1]);
				// Carries the stored offset forward by the wall time passed since it was saved.
				// Example: file "1000000:990000" and current wall time 995000 give sServerTime
				// 1005000, anchored at the current elapsedRealtime.
				sServerTime = serverTime + System.currentTimeMillis() - directTime;
				sServerTimeRealClock = SystemClock.elapsedRealtime();
			    }

			} catch (Throwable e) {
			    // Any read or parse failure deletes the file so later starts do not fail on it
			    // again.
			    sPathToTime.delete();
			}

		    }

		    sFlags |= PFLAG_INITIALIZED;
		    sIsDeveloperVersion = context.getResources().getBoolean(R.bool.isDeveloperVersion);
		}

	    }

	}

    }

    /**
     * Registers a host name for which the server timestamps should be checked.
     * 
     * @param host The host name
     */
    public static void registerTimeHost(String host) {
	// Trims and lower-cases with a fixed locale so the lookup in execute, which lower-cases the
	// URL host the same way, matches; null or blank names are ignored.
	if (!TextUtils.isEmpty(host)) {
	    host = host.trim().toLowerCase(Locale.ENGLISH);

	    if (!TextUtils.isEmpty(host)) {

		synchronized (sTimeHosts) {
		    sTimeHosts.add(host);
		}

	    }

	}

    }

    /**
     * Performs the HTTP request with the given parameters.
     */
    public static void execute(Context context, String url) {
	// Plain GET without task or client and with no flags: it runs on the calling thread, unless
	// that is the main thread, in which case it is moved to the pool.
	execute(context, url, null, (byte[]) null, null, null, 0);
    }

    /** @hide */
    public static void execute(Context context, String url, HttpClientTask task, HttpClient client, final int flags) {
	execute(context, url, null, (byte[]) null, task, client, flags);
    }

    /** @hide */
    public static void execute(Context context, String url, Map<String, String> postData, HttpClientTask task, HttpClient client, final int flags) {
	execute(context, url, null, postData, task, client, flags);
    }

    /** @hide */
    public static void execute(Context context, String url, String postContentType, Map<String, String> postData, HttpClientTask task, HttpClient client,
	    final int flags) {

	// Builds an application/x-www-form-urlencoded body: keys and values are escaped with
	// Uri.encode and joined by '&'. Example: {a="x y", b="1&2"} gives "a=x%20y&b=1%262". An empty
	// map still yields an empty array, so the request becomes a POST with Content-Length 0.
	byte[] tPostData = null;

	if (postData != null) {
	    StringBuilder tPostDataBuilder = new StringBuilder();

	    for (Map.Entry<String, String> tParam : postData.entrySet()) {
		if (tPostDataBuilder.length() > 0) {
		    tPostDataBuilder.append('&');
		}

		tPostDataBuilder.append(Uri.encode(tParam.getKey()));
		tPostDataBuilder.append('=');
		tPostDataBuilder.append(Uri.encode(tParam.getValue()));
	    }

	    // Copies exactly the remaining encoded bytes; the buffer's backing array may be longer
	    // than the content.
	    ByteBuffer tPostDataBuffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(tPostDataBuilder));
	    tPostData = new byte[tPostDataBuffer.remaining()];
	    tPostDataBuffer.get(tPostData);

	    // The default type is only filled in when a body exists; a caller-supplied type is kept.
	    if (postContentType == null) {
		postContentType = "application/x-www-form-urlencoded";
	    }

	}

	execute(context, url, postContentType, tPostData, task, client, flags);
    }

    /** @hide */
    public static void execute(Context context, String url, String postContentType, String postData, HttpClientTask task, HttpClient client, final int flags) {
	byte[] tPostData = null;

	if (postData != null) {
	    // Any non-null string, even an empty one, makes the request a POST; null leaves it a GET
	    // unless a content type is given.
	    tPostData = postData.length() > 0 ? postData.getBytes(Charset.forName("UTF-8")) : Helper.EMPTY_BYTE_ARRAY;
	}

	execute(context, url, postContentType, tPostData, task, client, flags);
    }

    /** @hide */
    public static void execute(Context context, String url, String postContentType, byte[] postData, HttpClientTask task, HttpClient client, int flags) {

	// The auto bit counts only when its explicit bit is clear. Example: FLAG_DEFAULTS_AUTO to a
	// registered host sets both explicit bits; to any other host neither is set and the request
	// goes out without device info or time sync.
	if ((flags & (FLAG_ADD_DEVICE_INFO_AUTO | FLAG_ADD_DEVICE_INFO)) == FLAG_ADD_DEVICE_INFO_AUTO || (flags & (FLAG_TAKE_TIME_AUTO | FLAG_TAKE_TIME)) == FLAG_TAKE_TIME_AUTO) {
	    String tHost = Uri.parse(url).getHost();

	    if (tHost != null) {

		synchronized (sTimeHosts) {

		    if (sTimeHosts.contains(tHost.toLowerCase(Locale.ENGLISH))) {

			if ((flags & FLAG_ADD_DEVICE_INFO_AUTO) != 0) {
			    flags |= FLAG_ADD_DEVICE_INFO;
			}

			if ((flags & FLAG_TAKE_TIME_AUTO) != 0) {
			    flags |= FLAG_TAKE_TIME;
			}

		    }

		}

	    }

	}

	// Requires prepare to have filled sDeviceInfo.
	if ((flags & FLAG_ADD_DEVICE_INFO) != 0) {
	    Uri.Builder tUrlBuilder = Uri.parse(url).buildUpon();

	    for (Map.Entry<String, String> tInfo : sDeviceInfo.entrySet()) {
		tUrlBuilder.appendQueryParameter(tInfo.getKey(), tInfo.getValue());
	    }

	    url = tUrlBuilder.toString();

	    int tPos = url.indexOf(':');

	    // repair a scheme separator that lost one of its slashes
	    if (tPos >= 0 && !"://".equals(url.substring(tPos, tPos + 3))) {
		final int tPos_ = tPos + 2;

		if (":/".equals(url.substring(tPos, tPos_))) {
		    url = url.substring(0, tPos) + "://" + url.substring(tPos_);
		}

	    }

	}

	URL tUrl = null;
	URI tUri = null;

	// Single-pass loop: break leaves it after parsing succeeds, while each catch reports the
	// failure and returns.
	for (int i = 0; i < 1; i++) {

	    try {
		tUrl = new URL(url);
		// Collapses runs of slashes in the path, e.g. "/a//b///c" becomes "/a/b/c", and rebuilds
		// the URL by replacing the path text in the URL string.
		String tPathNorm = tUrl.getPath().replaceAll("\\/\\/+", "/");

		if (!tUrl.getPath().equals(tPathNorm)) {
		    String tUrlNorm = url.replace(tUrl.getPath(), tPathNorm);
		    tUrl = new URL(tUrlNorm);
		}

		// The URI is needed by the cookie manager; a URL that cannot be turned into one fails here
		// as FailureURL.
		tUri = tUrl.toURI();

		if (task != null) {
		    // The task keeps the URL string with device info added but before path normalization.
		    task.mUrl = url;
		}

		break;
	    } catch (MalformedURLException found) {
		Log.e(TAG, ".run()", found);

		if (task != null) {
		    // URL errors are reported on the caller's thread before any forking, and without the
		    // Crashlytics log that error() would do.
		    task.setErrorState(HttpClientTaskState.FailureURL, found, null);
		    task.onFailure(null, null);
		}

		return;
	    } catch (URISyntaxException found) {
		Log.e(TAG, ".run()", found);

		if (task != null) {
		    task.setErrorState(HttpClientTaskState.FailureURL, found, null);
		    task.onFailure(null, null);
		}

		return;
	    }

	}

	// Network work never runs on the main thread: a call from there without FLAG_FORK is forked
	// anyway.
	if ((flags & FLAG_FORK) == 0 && Looper.getMainLooper().getThread() == Thread.currentThread()) {
	    flags |= FLAG_FORK_FORCED;
	}

	if ((flags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {

	    synchronized (sExecutorService) {
		sExecutorService.execute(new InternalHttpClientTask(tUrl, tUri, postContentType, postData, task, client, flags));
	    }

	} else {
	    // Runs on the calling thread, so every callback of the task also runs there.
	    new InternalHttpClientTask(tUrl, tUri, postContentType, postData, task, client, flags).run();
	}

    }

    /**
     * Extrapolates the last known server time by the monotonic time passed since it was anchored.
     * Example: sServerTime 1000000 anchored at elapsed 50000, now elapsed 53000, gives 1003000.
     * Shares the class lock with the update in run.
     */
    public synchronized static long getServerTime() {
	return sServerTime > 0 ? sServerTime + SystemClock.elapsedRealtime() - sServerTimeRealClock : 0;
    }

    public synchronized static long getLocalTime() {
	if (sServerTime > 0) {
	    long tNow = System.currentTimeMillis();
	    // Adds to current wall time its lead over the stored server time plus the monotonic time
	    // since the anchor. Example: wall 1000000, sServerTime 999000, 2000 ms since the anchor,
	    // gives 1003000.
	    return tNow + tNow - sServerTime + SystemClock.elapsedRealtime() - sServerTimeRealClock;
	}

	return 0;
    }

    public static long getTime() {
	// Falls back to the device wall clock until a server time is known.
	return sServerTime > 0 ? getServerTime() : System.currentTimeMillis();
    }

    public static int getTimeInt() {
	// Seconds, truncated toward zero.
	return (int) (getTime() / 1000);
    }

    public static void release() {
    }

    /**
     * Lazily creates the single shared instance; the Context is not read.
     */
    public static HttpClient acquire(Context context) {

	if (sNoOpInstance == null) {
	    synchronized (HttpClient.class) {

		if (sNoOpInstance == null) {
		    sNoOpInstance = new HttpClient();
		}

	    }

	}

	return sNoOpInstance;
    }

    /**
     * Returns the same shared instance as acquire, so setCookieManager on the result changes it
     * for every holder.
     */
    public static HttpClient newInstance(Context context) {
	return acquire(context);
    }

    public static String formatUrl(String template, String path, Map<String, String> parameterList, String extraParams) {
	Uri url = null;

	if (template != null) {

	    if (template.endsWith("%s")) {
		url = Uri.parse(path != null ? String.format(template, path) : String.format(template, "/"));
	    } else {
		url = Uri.parse(template);

		if (path != null) {

		    if (url.getEncodedPath() == null || url.getEncodedPath().length() == 0) {
			url = url.buildUpon().encodedPath(Uri.parse(path).getEncodedPath()).build();
		    } else {
			url = url.buildUpon().appendEncodedPath(Uri.parse(path).getEncodedPath()).build();
		    }

		}

	    }

	    if (parameterList != null) {
		Uri.Builder p = url.buildUpon();

		for (Map.Entry<String, String> pe : parameterList.entrySet()) {
		    p.appendQueryParameter(pe.getKey(), pe.getValue());
		}

		url = p.build();
	    }

	}

	String formatedUrl = url != null ? url.toString() : null;

	if (formatedUrl != null && extraParams != null) {

	    if (formatedUrl.lastIndexOf('?') < 0) {
		formatedUrl = formatedUrl + "?" + extraParams;
	    } else {

		// Avoids a doubled separator when the URL already ends with '&'.
		if (!formatedUrl.endsWith("&")) {
		    formatedUrl = formatedUrl + "&";
		}

		formatedUrl = formatedUrl + extraParams;
	    }

	}

	return formatedUrl;
    }

    public static CookieManager getDefaultCookieManager() {
	return sCookieManager;
    }

    /**
     * Creates a version-0 (Netscape-style) cookie scoped to the host and path of the given URI.
     */
    public static HttpCookie createCookie(URI uri, String key, String value) {
	HttpCookie cookie = new HttpCookie(key, value);
	cookie.setVersion(0);
	cookie.setDomain(uri.getHost());
	cookie.setPath(uri.getPath());
	return cookie;
    }

    public CookieManager getCookieManager() {
	return aCookieManager;
    }

    /**
     * Returns the previous manager so a caller can restore it later.
     */
    public CookieManager setCookieManager(CookieManager cookieManager) {
	CookieManager previousValue = aCookieManager;
	aCookieManager = cookieManager;
	return previousValue;
    }

    private static String getAuth() {
	return null;
    }

    /**
     * Reports a failed task to Crashlytics, only when the session enables non-fatal logging and
     * the state is a failure other than FailureNetworkDown. The message lines are the state name
     * without "Failure", the response code for non-OK statuses, path plus query, and at most 100
     * characters of the exception content. Example: FailureNonOkStatusCodeReceived with 500 on
     * /api?x=1 gives "NonOkStatusCodeReceived\n500\n/api?x=1".
     */
    private static void log(HttpClientTask task, URL url) {
	if (!AbstractSession.isNonFatalCrashlyticsLoggingActivated()) {
	    return;
	}

	HttpClientTaskState mState = task.mState;

	if (!mState.isFailure() || mState == HttpClientTaskState.FailureNetworkDown) {
	    return;
	}

	Throwable mException = task.mException;

	/*
	 * build exception message
	 */
	String excMsg = null;

	try {
	    StringBuilder excMsgBuilder = new StringBuilder();
	    excMsgBuilder.append(mState.name().substring("Failure".length()));
	    excMsgBuilder.append('\n');

	    if (mState == HttpClientTaskState.FailureNonOkStatusCodeReceived) {
		excMsgBuilder.append(task.mResponseCode);
		excMsgBuilder.append('\n');
	    }

	    {
		String excMsgPath = url.getPath();

		if (!TextUtils.isEmpty(excMsgPath)) {
		    excMsgBuilder.append(excMsgPath);
		}

	    }

	    {
		String excMsgQuery = url.getQuery();

		if (!TextUtils.isEmpty(excMsgQuery)) {
		    excMsgBuilder.append('?');
		    excMsgBuilder.append(excMsgQuery);
		}

	    }

	    {
		String excMsgContent = task.mExceptionContent;

		if (!TextUtils.isEmpty(excMsgContent)) {
		    excMsgBuilder.append('\n');

		    if (excMsgContent.length() > 100) {
			excMsgBuilder.append(excMsgContent, 0, 100);
		    } else {
			excMsgBuilder.append(excMsgContent);
		    }

		}

	    }

	    excMsg = excMsgBuilder.toString();
	} catch (Throwable e) {
	}

	/*
	 * check exception message
	 */

	if (excMsg != null) {
	    boolean excWrapped;

	    if (mException != null) {

		try {
		    // Appends the built message to the task's own exception by writing Throwable's private
		    // detailMessage through reflection, which changes that exception object in place.
		    Field excField = Throwable.class.getDeclaredField("detailMessage");
		    excField.setAccessible(true);
		    String excLastMsg = mException.getMessage();
		    excField.set(mException, !TextUtils.isEmpty(excLastMsg) ? excLastMsg + "\n" + excMsg : excMsg);

		    // Rewriting worked, so the original exception is reported as is.
		    excWrapped = false;
		} catch (Throwable f) {
		    excWrapped = true;
		}

	    } else {
		excWrapped = true;
	    }

	    if (excWrapped) {

		try {

		    // If rewriting fails or there is no exception, a wrapper whose class names the failure
		    // state carries the message, with the original exception as cause.
		    switch (mState) {
		    case FailureUnknown:
			mException = new FailureUnknownException(excMsg, mException);
			break;
		    case FailureProcessing:
			mException = new FailureProcessingException(excMsg, mException);
			break;
		    case FailureNotFoundStatusCodeReceived:
			mException = new FailureNotFoundStatusCodeReceivedException(excMsg, mException);
			break;
		    case FailureNonOkStatusCodeReceived:
			mException = new FailureNonOkStatusCodeReceivedException(excMsg, mException);
			break;
		    case FailureConnection:
			mException = new FailureConnectionException(excMsg, mException);
			break;
		    case FailureURL:
			mException = new FailureURLException(excMsg, mException);
			break;
		    default:
			mException = new Exception(excMsg, mException);
			break;
		    }

		} catch (Throwable e) {
		    // If even wrapping fails, nothing is reported.
		    return;
		}

	    }

	}

	/*
	 * report exception
	 */

	if (mException != null) {

	    try {
		// Reporting errors are swallowed so logging can never break the request flow.
		Crashlytics.logException(mException);
	    } catch (Throwable e) {
	    }

	}

    }

    /** @hide */
    private static class InternalHttpClientTask implements Runnable, INetworkListener {
	/**
	 * InternalHttpClientTask performs one request with its retries and redirects, using the flags
	 * resolved by execute; flags is also read by error() to choose how the failure callback is
	 * delivered.
	 */
	private static final String TAG = "InternalHttpClientTask";
	// as many redirects as HttpURLConnection follows on its own
	private static final int MAX_REDIRECTS = 20;

	private final URL url;
	private final URI uri;
	private final HttpClientTask task;
	private final HttpClient client;
	private final String contentType;
	private final byte[] postData;
	private int flags;

	InternalHttpClientTask(URL url, URI uri, String contentType, byte[] postData, HttpClientTask task, HttpClient client, int flags) {
	    super();
	    this.url = url;
	    this.uri = uri;
	    this.task = task;
	    this.client = client;
	    this.contentType = contentType;
	    this.postData = postData;
	    this.flags = flags;
	}

	@Override
	public void onNetworkDown() {
	}

	@Override
	public void onNetworkUp() {
	}

	@Override
	public void run() {

	    // A task cancelled before the run starts gets no callback at all.
	    if (task != null && task.mState.isCancelled()) {
		return;
	    }

	    // A given client's manager wins; otherwise the shared sCookieManager applies cookies.
	    CookieManager tCookieManager = client != null ? client.aCookieManager : sCookieManager;
	    URL tUrl = url;

	    // needRetry starts true so the loop makes its first attempt, and only a fully read 200
	    // response sets it false. Connection failures allow three attempts, data failures four,
	    // and redirects up to MAX_REDIRECTS.
	    boolean needRetry = true;
	    GrowingByteArrayOutputStream tResponseContent = null;
	    int tFailureConnectionRetries = 0;
	    int tFailureDataRetries = 0;
	    int tRedirects = 0;

	    try {

		while (true) {

		    // Also leaves on cancellation, but then the task gets no callback.
		    if (!needRetry || task != null && task.mState.isCancelled()) {

			// hand the received response over to the task
			if (task != null && !task.mState.isCancelled()) {

			    // Buffered tasks receive the body only here, after the connection is closed;
			    // stream tasks already read it inside the loop.
			    if (!(task instanceof HttpClientStreamTask)) {
				task.mState = HttpClientTaskState.Processing;
				task.onProcess(tResponseContent.getInputStream());
			    }

			    // onFinish runs on the thread executing run, not through the handler; Done is set
			    // only if the state is still Processing, so a state changed by onProcess is kept.
			    if (task.mState == HttpClientTaskState.Processing) {
				task.onFinish();
				task.mState = HttpClientTaskState.Done;
			    } else {
				task.onFinish();
			    }

			}

			break;
		    }

		    HttpURLConnection c;

		    try {

			if (DebugFlags.HTTPCLIENT_URL) {

			    // The class lock keeps the log lines of concurrent requests together.
			    synchronized (HttpClient.class) {

				if (contentType != null || postData != null) {
				    Log.v(TAG, "POST: " + tUrl);

				    if (DebugFlags.HTTPCLIENT_POST_DATA) {

					if (contentType != null) {
					    Log.v(TAG, "TYPE: " + contentType);
					}

					if (postData != null) {
					    Log.v(TAG, "DATA: " + new String(postData, Charset.forName("UTF-8")));
					}

				    }

				} else {
				    Log.v(TAG, "GET: " + tUrl);
				}

				Log.v(TAG, "----");
			    }

			}

			URLConnection tAbstractConnection = tUrl.openConnection();

			if (tAbstractConnection instanceof HttpURLConnection) {
			    c = (HttpURLConnection) tAbstractConnection;
			    // 15 seconds to connect and for each read.
			    c.setConnectTimeout(15000);
			    c.setReadTimeout(15000);
			} else {
			    Log.e(TAG, ".run() - unexpected connection object");
			    error(task, HttpClientTaskState.FailureConnection, null, tUrl);
			    return;
			}

		    } catch (IOException e) {

			// Only timeouts, socket errors and EOF are retried, at once and without delay; the
			// third such failure, like any other IOException, ends in FailureConnection.
			if (!(e instanceof SocketTimeoutException
				|| e instanceof SocketException
				|| e instanceof EOFException)

				|| ++tFailureConnectionRetries >= 3) {
			    Log.e(TAG, ".run() - failed to create connection object", e);
			    error(task, HttpClientTaskState.FailureConnection, e, tUrl);
			    return;
			}

			needRetry = true;
			continue;
		    }

		    try {

			// A content type or a body, even an empty one, makes the request a POST.
			if (contentType != null || postData != null) {

			    try {
				c.setRequestMethod("POST");
			    } catch (ProtocolException e) {
				Log.e(TAG, ".run() - POST method wasn't accepted for connection object", e);
				error(task, HttpClientTaskState.FailureConnection, e, tUrl);
				return;
			    }

			    if (contentType != null) {
				c.addRequestProperty("Content-Type", contentType);
			    }

			    // Output is enabled only for a non-empty body; an empty one is announced as length
			    // 0 and nothing is written.
			    if (postData != null && postData.length > 0) {
				c.addRequestProperty("Content-Length", Integer.toString(postData.length));
				c.setDoOutput(true);
			    } else {
				c.addRequestProperty("Content-Length", "0");
			    }

			}

			String tAgent = sUserAgent;

			if (!TextUtils.isEmpty(tAgent)) {
			    c.addRequestProperty("User-Agent", tAgent);
			}

			if (sIsDeveloperVersion) {
			    c.addRequestProperty("Authorization", getAuth());
			}

			{
			    // Because the encoding is requested explicitly, the body is decoded below by its
			    // Content-Encoding header.
			    c.addRequestProperty("Accept-Encoding", "gzip,deflate");
			}

			c.setDoInput(true);

			try {

			    // The manager returns header names with value lists; only the first value of each
			    // is added. A URI or store error leaves the request without cookies.
			    for (Map.Entry<String, List<String>> p : tCookieManager.get(tUrl.toURI(), c.getRequestProperties()).entrySet()) {

				if (!p.getValue().isEmpty()) {
				    c.addRequestProperty(p.getKey(), p.getValue().get(0));
				}

			    }

			} catch (IOException | URISyntaxException ignored) {
			}

			// On ICE_CREAM_SANDWICH_MR1 and older, caching is always disabled.
			if ((flags & FLAG_NO_CACHE) != 0 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			    c.addRequestProperty("Cache-Control", "no-cache");
			} else if ((flags & FLAG_REVALIDATE_CACHE) != 0) {
			    c.addRequestProperty("Cache-Control", "max-age=0");
			}

			// Taken before connecting so the response time can be placed at the round-trip
			// midpoint.
			final long timeBegin = SystemClock.elapsedRealtime();

			try {
			    c.connect();
			} catch (IOException e) {

			    if (!(e instanceof SocketTimeoutException
				    || e instanceof SocketException
				    || e instanceof EOFException)

				    || ++tFailureConnectionRetries >= 3) {
				Log.e(TAG, ".run() - failed to connect", e);
				error(task, HttpClientTaskState.FailureConnection, e, tUrl);
				return;
			    }

			    needRetry = true;
			    continue;
			}

			// The body is written after connect and before the response code is read.
			if (postData != null && postData.length > 0) {
			    final OutputStream tPostDataOutput = c.getOutputStream();
			    tPostDataOutput.write(postData);
			    tPostDataOutput.flush();
			    tPostDataOutput.close();
			}

			// Blocks until the status line arrives.
			final int tResponseCode = c.getResponseCode();
			final long timeEnd = SystemClock.elapsedRealtime();

			// a response was received, so connection retries start over
			tFailureConnectionRetries = 0;

			if (task != null) {
			    task.mResponseCode = tResponseCode;
			}

			// -1 means the reply was not a valid HTTP response.
			if (tResponseCode == -1) {
			    error(task, HttpClientTaskState.FailureUnknown, null, tUrl);
			    return;
			}

			Log.v(TAG, "CODE: " + tResponseCode);
			Log.v(TAG, "----");

			if ((flags & FLAG_TAKE_TIME) != 0) {
			    final long tDate = c.getDate();

			    if (tDate > 0) {

				synchronized (HttpClient.class) {
				    // Example: timeBegin 10000 and timeEnd 10400 anchor the Date value at elapsed
				    // 10200.
				    sServerTime = tDate;
				    // assume the server stamped the response halfway through the round trip
				    sServerTimeRealClock = timeEnd - (timeEnd - timeBegin) / 2;

				    // Stores the extrapolated server time together with the current wall time, so
				    // prepare can rebuild the offset on the next start.
				    if (sPathToTime != null) {
					/*
					 * update server time
					 */
					final long timeServerUpdate = getServerTime();
					final long timeLocalUpdate = System.currentTimeMillis();
					FileManager.putContent(sPathToTime, timeServerUpdate + ":" + timeLocalUpdate);
				    }

				}

			    }

			}

			try {
			    // Cookies are stored under the URL the connection ended up at.
			    tCookieManager.put(c.getURL().toURI(), c.getHeaderFields());
			} catch (URISyntaxException e) {
			    Log.e(TAG, ".run() - error extracting cookies", e);
			}

			if (tResponseCode == 200) {
			    // Only 200 counts as success; every other code ends below.
			    InputStream tResponseBodyInput = new BufferedInputStream(c.getInputStream(), 8192);

			    try {
				String tContentEncoding = c.getHeaderField("Content-Encoding");

				if (tContentEncoding != null) {

				    if (tContentEncoding.equalsIgnoreCase("gzip")) {
					tResponseBodyInput = new GZIPInputStream(tResponseBodyInput);
				    } else if (tContentEncoding.equalsIgnoreCase("deflate")) {
					tResponseBodyInput = new InflaterInputStream(tResponseBodyInput, new Inflater(false));
				    } else {
					// An unknown encoding cannot be decoded, so the task fails instead of getting
					// raw bytes.
					c.disconnect();
					error(task, HttpClientTaskState.FailureUnknown, null, tUrl);
					return;
				    }

				}

				// A stream task reads the live, decoded stream here, inside the connection's
				// lifetime.
				if (task instanceof HttpClientStreamTask) {
				    task.mState = HttpClientTaskState.Processing;
				    task.onProcess(tResponseBodyInput);
				} else {

				    // The buffer is created once and cleared before each new attempt, so bytes
				    // from an interrupted read never prefix the final body.
				    if (tResponseContent == null) {
					tResponseContent = new GrowingByteArrayOutputStream();
				    } else {
					tResponseContent.clear();
				    }

				    StreamUtil.pump(tResponseBodyInput, tResponseContent);
				}

				// Leaves the loop at its next check, where the buffered body is handed to the
				// task.
				needRetry = false;
				tFailureConnectionRetries = 0;
			    } finally {
				// Closing the decoding stream also closes the connection stream under it.
				tResponseBodyInput.close();
			    }

			} else if (tResponseCode == 404) {
			    // resource not found
			    error(task, HttpClientTaskState.FailureNotFoundStatusCodeReceived, null, tUrl);
			    return;
			} else if (tResponseCode == 301
				|| tResponseCode == 302) {
			    //
			    // redirect
			    //
			    String tLocation = c.getHeaderField("Location");

			    if (tLocation != null && tLocation.length() > 0 && ++tRedirects <= MAX_REDIRECTS) {
				// Only 301 and 302 are followed, by opening the Location as a new URL. A relative
				// Location throws MalformedURLException and ends up in the outer handler. Past
				// MAX_REDIRECTS in one request the task fails, so redirects in a circle end.
				tUrl = new URL(tLocation);
				needRetry = true;
				// The next attempt reuses contentType and postData, so a POST is sent to the new
				// location as a POST again.
				continue;
			    } else {
				// A missing or empty Location, or one redirect too many, fails with the status
				// code kept in task.mResponseCode.
				error(task, HttpClientTaskState.FailureNonOkStatusCodeReceived, null, tUrl);
				return;
			    }

			} else {
			    // any other status code is treated as failure
			    error(task, HttpClientTaskState.FailureNonOkStatusCodeReceived, null, tUrl);
			    return;
			}

		    } catch (IOException e) {

			// An unknown host fails at once; error() turns it into FailureNetworkDown.
			if (e instanceof UnknownHostException) {
			    Log.e(TAG, ".run() - failed to connect", e);
			    error(task, HttpClientTaskState.FailureConnection, e, tUrl);
			    return;
			} else if (e instanceof SocketTimeoutException
				|| e instanceof SocketException
				|| e instanceof EOFException) {

			    // Up to three retries while reading data; the fourth such failure ends the
			    // request.
			    if (++tFailureDataRetries > 3) {
				Log.e(TAG, ".run() - error while retrieving data", e);
				error(task, HttpClientTaskState.FailureConnection, e, tUrl);
				return;
			    }

			    needRetry = true;
			} else {
			    // Any other IOException goes to the outer handler below.
			    throw e;
			}

		    } finally {
			// Runs on every path out of the attempt, including continue and return.
			c.disconnect();
		    }

		}

	    } catch (Throwable e) {
		Log.e(TAG, ".run() - unhandled exception", e);

		// A failure state already set by error() is left untouched; otherwise the state at the
		// time of the throw picks the result, and onFailure is called directly on this thread with
		// a fixed title and message.
		if (task != null && !task.mState.isFailure()) {

		    if (task.mState == HttpClientTaskState.Loading) {

			// While loading, a network reported down becomes FailureNetworkDown and opens the
			// network-down screen instead of calling onFailure.
			if (!NetworkStatusTracker.isNetworkUp(null)) {
			    task.mState = HttpClientTaskState.FailureNetworkDown;
			    NetworkDownActivity.startActivity((Context) null);
			} else {
			    task.mState = HttpClientTaskState.FailureUnknown;
			    task.mException = e;
			    task.onFailure("\u00dcbertragungsfehler",
				    "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
			}

		    } else if (task.mState == HttpClientTaskState.Processing) {
			task.mState = HttpClientTaskState.FailureProcessing;
			task.mException = e;
			task.onFailure("\u00dcbertragungsfehler",
				"Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
		    } else {
			task.mState = HttpClientTaskState.FailureUnknown;
			task.mException = e;
			task.onFailure("\u00dcbertragungsfehler",
				"Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
		    }

		}

	    }

	    // Reached only after the loop exits or the outer handler runs, since error() paths return
	    // early after logging; it reports failures set there or by the task during processing,
	    // using the last URL after redirects.
	    if (task != null && task.mState.isFailure() && ((flags & FLAG_SUPPRESS_LOG_PROCESSING) == 0 || task.mState != HttpClientTaskState.FailureProcessing)) {
		log(task, tUrl);
	    }

	}

	/**
	 * Sets the failure state on the task, logs it and delivers onFailure. A connection failure
	 * becomes FailureNetworkDown when the host was unknown or the tracker says the network is
	 * down, and its exception is dropped. Forked requests get the callback on the main thread
	 * through sForegroundHandler, others on the current thread.
	 */
	private void error(HttpClientTask task, HttpClientTaskState state, Throwable e, URL tUrl) {

	    if (task != null) {

		if (state == HttpClientTaskState.FailureConnection && ((e instanceof UnknownHostException) || !NetworkStatusTracker.isNetworkUp(null))) {
		    state = HttpClientTaskState.FailureNetworkDown;
		    e = null;
		}

		task.setErrorState(state, e, null);

		log(task, tUrl);

		if ((flags & (FLAG_FORK | FLAG_FORK_FORCED)) != 0) {
		    Message tMessage = Message.obtain(sForegroundHandler, MSG_TASK_FAILURE, task);
		    tMessage.sendToTarget();
		} else {
		    task.onFailure(null, null);
		}

	    }

	}

    }

    /*
     * EXCEPTIONS
     */

    @SuppressWarnings("serial")
    private static class FailureURLException extends Exception {

	/**
	 * This and the following exception classes are only created by log, which wraps a failure in
	 * the class matching its state when the original exception's message cannot be extended.
	 */
	public FailureURLException(String detailMessage, Throwable cause) {
	    super(detailMessage, cause);
	}

    }

    /**
     * Wraps FailureConnection reports.
     */
    @SuppressWarnings("serial")
    private static class FailureConnectionException extends Exception {

	public FailureConnectionException(String detailMessage, Throwable cause) {
	    super(detailMessage, cause);
	}

    }

    /**
     * Wraps FailureNonOkStatusCodeReceived reports; the message includes the response code.
     */
    @SuppressWarnings("serial")
    private static class FailureNonOkStatusCodeReceivedException extends Exception {

	public FailureNonOkStatusCodeReceivedException(String detailMessage, Throwable cause) {
	    super(detailMessage, cause);
	}

    }

    /**
     * Wraps FailureNotFoundStatusCodeReceived reports, i.e. 404 responses.
     */
    @SuppressWarnings("serial")
    private static class FailureNotFoundStatusCodeReceivedException extends Exception {

	public FailureNotFoundStatusCodeReceivedException(String detailMessage, Throwable cause) {
	    super(detailMessage, cause);
	}

    }

    /**
     * Wraps FailureProcessing reports, raised while the task handled the body.
     */
    @SuppressWarnings("serial")
    private static class FailureProcessingException extends Exception {

	public FailureProcessingException(String detailMessage, Throwable cause) {
	    super(detailMessage, cause);
	}

    }

    /**
     * Wraps FailureUnknown reports, such as an invalid response or an unsupported content
     * encoding.
     */
    @SuppressWarnings("serial")
    private static class FailureUnknownException extends Exception {

	public FailureUnknownException(String detailMessage, Throwable cause) {
	    super(detailMessage, cause);
	}

    }

}
