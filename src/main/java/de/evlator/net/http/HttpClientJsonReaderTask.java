package de.evlator.net.http;

import de.evlator.httpx.HttpClientTask;
import de.evlator.json.JsonException;
import de.evlator.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request whose response is read as JSON while it streams in. Subclasses name the URL, read the
 * document in {@link #onProcess(JsonReader)} and get {@link #onFinish()} or
 * {@link #onFailure(int, int, Throwable)} afterwards. A {@link JsonException} from onProcess makes
 * the task fail.
 */
public abstract class HttpClientJsonReaderTask extends HttpClientTask {

	/**
	 * Reads the response; called on the request thread.
	 */
	public abstract void onProcess(JsonReader pReader) throws JsonException, IOException;

	@Override
	public final void onProcess(InputStream pInputStream) throws IOException {
		try {
			onProcess(new JsonReader(pInputStream));
		} catch (JsonException e) {
			throw new IOException(e);
		}
	}
}
