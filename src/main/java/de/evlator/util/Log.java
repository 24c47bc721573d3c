/*
 * Each public method passes its priority, tag, message and optional throwable to one private
 * println, which drops the call when isLoggable finds the priority below LOGLEVEL_MINIMUM, joins
 * message and stack trace, and turns the tag into a string with tagOf. LOGLEVEL_MINIMUM is a
 * mutable static shared by every caller.
 */
package de.evlator.util;

/**
 * Logging over android.util.Log. The tag is a string, or any object whose class name then serves as tag.
 * Messages below {@link #LOGLEVEL_MINIMUM} (an android.util.Log priority) are dropped.
 */
public final class Log {

	/**
	 * Read at each call, so setting it to android.util.Log.WARN silences all v and d calls across
	 * the app at once.
	 */
	public static int LOGLEVEL_MINIMUM = android.util.Log.VERBOSE;

	private Log() {
	}

	public static void v(Object tag, String msg) {
		println(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static void v(Object tag, String msg, Throwable t) {
		println(android.util.Log.VERBOSE, tag, msg, t);
	}

	public static void d(Object tag, String msg) {
		println(android.util.Log.DEBUG, tag, msg, null);
	}

	public static void d(Object tag, String msg, Throwable t) {
		println(android.util.Log.DEBUG, tag, msg, t);
	}

	public static void w(Object tag, String msg) {
		println(android.util.Log.WARN, tag, msg, null);
	}

	public static void w(Object tag, String msg, Throwable t) {
		println(android.util.Log.WARN, tag, msg, t);
	}

	public static void w(Object tag, Throwable t) {
		println(android.util.Log.WARN, tag, null, t);
	}

	public static void e(Object tag, String msg) {
		println(android.util.Log.ERROR, tag, msg, null);
	}

	public static void e(Object tag, String msg, Throwable t) {
		println(android.util.Log.ERROR, tag, msg, t);
	}

	public static void e(Object tag, Throwable t) {
		println(android.util.Log.ERROR, tag, null, t);
	}

	public static boolean isLoggable(int priority) {
		return priority >= LOGLEVEL_MINIMUM;
	}

	private static void println(int priority, Object tag, String msg, Throwable t) {
		if (!isLoggable(priority)) {
			return;
		}
		String text = msg == null ? "" : msg;
		if (t != null) {
			// With only a throwable the text is just its stack trace; with both, the message comes
			// first, then a newline and the trace.
			text = text.isEmpty() ? android.util.Log.getStackTraceString(t) : text + '\n' + android.util.Log.getStackTraceString(t);
		}
		android.util.Log.println(priority, tagOf(tag), text);
	}

	/**
	 * A String is used as is, a Class gives its simple name, null gives "null" and any other
	 * object gives its class's simple name, so passing this tags by the caller's class.
	 */
	private static String tagOf(Object tag) {
		if (tag instanceof String) {
			return (String) tag;
		}
		if (tag instanceof Class) {
			return ((Class<?>) tag).getSimpleName();
		}
		return tag == null ? "null" : tag.getClass().getSimpleName();
	}
}
