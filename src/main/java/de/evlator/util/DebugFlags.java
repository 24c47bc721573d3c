package de.evlator.util;

/**
 * Switches for extra debug logging; all off in release builds.
 */
public final class DebugFlags {

	/**
	 * HttpClient logs every request URL.
	 */
	public static boolean HTTPCLIENT_URL = false;

	/**
	 * With {@link #HTTPCLIENT_URL}, HttpClient also logs the content type and body of POSTs.
	 */
	public static boolean HTTPCLIENT_POST_DATA = false;

	private DebugFlags() {
	}
}
