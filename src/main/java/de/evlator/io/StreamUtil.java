package de.evlator.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying and reading. Neither method closes the streams it is given.
 */
public final class StreamUtil {

	private static final int BUFFER_SIZE = 8192;

	private StreamUtil() {
	}

	/**
	 * Copies everything from pIn to pOut until the end of pIn.
	 *
	 * @return The number of bytes copied.
	 */
	public static long pump(InputStream pIn, OutputStream pOut) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int read;
		while ((read = pIn.read(buffer)) != -1) {
			pOut.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	/**
	 * Reads the rest of the stream as UTF-8 text.
	 */
	public static String getContent(InputStream pIn) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		pump(pIn, out);
		return out.toString("UTF-8");
	}
}
