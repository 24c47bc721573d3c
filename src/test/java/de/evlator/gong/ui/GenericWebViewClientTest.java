/*
 * Exercises how GenericWebViewClient's PIT callback parses call URLs and how the client picks
 * which links it takes over. RecordingCallback writes each handler call it receives into one list
 * of strings, so a single equality check covers dispatch order and the parsed arguments together.
 * The first test feeds URLs straight to onPITUrl. The second installs the recorder on the client
 * from getInstance, drives shouldOverrideUrlLoading, and sets the callback back to null at the
 * end.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenericWebViewClientTest {

	/**
	 * Records the calls it gets; only details, view and close are handled.
	 */
	private static class RecordingCallback extends GenericWebViewClient.AbstractPITCallback {

		/**
		 * Calls in arrival order, one string per logging handler, so the expected list below pins
		 * both the handler chosen and the values it got.
		 */
		final List<String> calls = new ArrayList<>();

		@Override public boolean onShowDetails(Context c, WebView v, long id) { calls.add("details " + id); return true; }
		@Override public boolean onShowDetails(Context c, WebView v, long id, int time) { calls.add("details " + id + " " + time); return true; }
		/**
		 * Logs the call but returns false, so here a logged call and a handled call are not the
		 * same thing.
		 */
		@Override public boolean onShowRepetition(Context c, WebView v, long id) { calls.add("repetition " + id); return false; }
		@Override public void onStatusText(Context c, WebView v, String status) { calls.add("status " + status); }
		@Override public boolean onClose(Context c, WebView v) { calls.add("close"); return true; }
		@Override public String getAppVersion(Context c) { return "1"; }
		@Override public boolean onShare(Context c, WebView v, String id, String title, String text, String channel, String image, String longUrl, String shortUrl) { calls.add("share " + title); return true; }
		@Override public void onPageLoaded(Context c, WebView v) { }
		@Override public void onScaleChanged(Context c, WebView v, float o, float n) { }
		@Override public void onSizeChanged(Context c, WebView v, int w, int h, int ow, int oh) { }
		@Override public boolean onShowView(Context c, WebView v, String name) { calls.add("view " + name); return true; }
		@Override public boolean onReceivedError(Context c, WebView v, int code, String d, String url) { return false; }
	}

	@Test
	public void pitCallsAreParsedAndDispatched() {
		final RecordingCallback callback = new RecordingCallback();
		final Context context = RuntimeEnvironment.getApplication();

		// With and without time the same action lands in different onShowDetails overloads, as the
		// two log entries "details 42 1700000000" and "details 42" show.
		assertTrue(callback.onPITUrl(context, null, "details?id=42&time=1700000000"));
		assertTrue(callback.onPITUrl(context, null, "details?id=42"));
		assertTrue(callback.onPITUrl(context, null, "view?name=overview"));
		// The %20 in the title must reach onShare decoded into a space, as the last expected log
		// entry shows.
		assertTrue(callback.onPITUrl(context, null, "share?id=1&title=Tatort%20heute"));
		// a broken or unknown call reaches no handler
		assertFalse(callback.onPITUrl(context, null, "details?id=abc"));
		assertFalse(callback.onPITUrl(context, null, "unknown?id=1"));
		// A null URL gives false instead of an exception.
		assertFalse(callback.onPITUrl(context, null, null));

		// Only the four accepted calls log anything; a non-numeric id, an unknown action and null
		// add no entries.
		assertEquals(List.of("details 42 1700000000", "details 42", "view overview", "share Tatort heute"), callback.calls);
	}

	@Test
	public void onlyPitLinksAreTakenFromTheWebView() {
		// The callback is set on the instance getInstance returns and is set to null again at the
		// end, so later code using that instance does not dispatch into this recorder.
		final GenericWebViewClient client = GenericWebViewClient.getInstance();
		final RecordingCallback callback = new RecordingCallback();
		client.setPITCallback(callback);
		final WebView view = new WebView(RuntimeEnvironment.getApplication());

		assertTrue(client.shouldOverrideUrlLoading(view, "pit://close"));
		assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost/page"));
		assertEquals(List.of("close"), callback.calls);
		client.setPITCallback(null);
	}
}
