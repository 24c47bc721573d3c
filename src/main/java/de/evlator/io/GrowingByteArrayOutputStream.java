package de.evlator.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A byte buffer that grows as it is written and can be read back without copying, and reused
 * after {@link #clear()}.
 */
public class GrowingByteArrayOutputStream extends ByteArrayOutputStream {

	public GrowingByteArrayOutputStream() {
		super(8192);
	}

	/**
	 * Empties the buffer and keeps its memory.
	 */
	public synchronized void clear() {
		reset();
	}

	/**
	 * Reads the bytes written so far. The stream shares the buffer, so it must be read before the
	 * next write or clear.
	 */
	public synchronized InputStream getInputStream() {
		return new ByteArrayInputStream(buf, 0, count);
	}
}
