package de.evlator.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evlator.json.JsonException;
import de.evlator.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientJsonReaderTaskTest {

	/**
	 * Reads {"name": ...} and records what it was told.
	 */
	private static final class NameTask extends HttpClientJsonReaderTask {
		private final String mUrl;
		String name, events = "";
		int errorCode;

		NameTask(String pUrl) {
			mUrl = pUrl;
		}

		@Override
		public URL getUrl() throws MalformedURLException {
			return new URL(mUrl);
		}

		@Override
		public void onProcess(JsonReader pReader) throws JsonException, IOException {
			events += "process ";
			pReader.optBeginObject();
			while (pReader.hasNext()) {
				if ("name".equals(pReader.nextName())) {
					name = pReader.optString(null);
				} else {
					pReader.skipValue();
				}
			}
			pReader.endObject();
		}

		@Override
		public void onFinish() {
			events += "finish";
		}

		@Override
		public void onFailure(int pErrorCode, int pResponseCode, Throwable pException) {
			events += "failure";
			errorCode = pErrorCode;
		}
	}

	/**
	 * Answers one request on loopback with the body, runs the task off the main thread (so
	 * HttpClient does not fork) and waits for it.
	 */
	private static NameTask run(final String pBody) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final NameTask task = new NameTask("http://127.0.0.1:" + server.getLocalPort() + "/data");
			final Thread client = new Thread(new Runnable() {
				@Override
				public void run() {
					task.execute(0);
				}
			});
			client.start();
			try (Socket socket = server.accept()) {
				final InputStream in = socket.getInputStream();
				int last = 0, c;
				// read up to the empty line ending the request head
				while ((c = in.read()) != -1 && !(last == '\n' && c == '\r')) {
					if (c != '\r') {
						last = c;
					}
				}
				final byte[] body = pBody.getBytes(StandardCharsets.UTF_8);
				final OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
				client.join(10000);
			}
			return task;
		}
	}

	@Test
	public void readsTheResponseAsJsonAndFinishes() throws Exception {
		final NameTask task = run("{\"id\":1,\"name\":\"Tatort\"}");
		assertEquals("process finish", task.events);
		assertEquals("Tatort", task.name);
		assertEquals(HttpClientJsonReaderTask.STATE_DONE, task.getState());
	}

	@Test
	public void malformedJsonFailsTheTask() throws Exception {
		final NameTask task = run("{\"name\" \"Tatort\"}");
		assertTrue(task.events, task.events.endsWith("failure"));
		assertEquals(HttpClientJsonReaderTask.STATE_FAILURE, task.getState());
		assertEquals(HttpClientTaskState.FailureProcessing.ordinal(), task.errorCode);
	}
}
