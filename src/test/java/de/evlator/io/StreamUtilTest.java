package de.evlator.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StreamUtilTest {

	@Test
	public void pumpCopiesPastTheBufferSizeAndTheBufferReadsBack() throws IOException {
		final byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		final GrowingByteArrayOutputStream out = new GrowingByteArrayOutputStream();
		out.write(1);
		out.clear();
		assertEquals(data.length, StreamUtil.pump(new ByteArrayInputStream(data), out));

		final InputStream in = out.getInputStream();
		final byte[] back = new byte[data.length];
		int n = 0, read;
		while ((read = in.read(back, n, back.length - n)) > 0) {
			n += read;
		}
		assertEquals(-1, in.read());
		assertArrayEquals(data, back);
	}

	@Test
	public void getContentDecodesUtf8() throws IOException {
		final String text = "Übermorgen – 20:15";
		assertEquals(text, StreamUtil.getContent(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
	}
}
