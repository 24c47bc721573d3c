/*
 * Checks JsonReader's pull API against output from JsonStringer and against hand-written input.
 * The tests show the call order the reader expects: optBeginObject or optBeginArray, then, while
 * hasNext is true, one nextName and exactly one value read or skipValue per member, then endObject
 * or endArray. They also cover the opt getters falling back on null or on a value of another type,
 * reading a whole object into an org.json JSONObject, input that arrives one character per read,
 * and a JsonException on malformed input.
 */
package de.evlator.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonReaderTest {

	@Test
	public void readsWhatTheStringerWrites() throws Exception {
		// The quoted word and the umlaut in the title make the writer escape them, and the reader
		// must undo that to match the original string.
		String json = new JsonStringer(null).beginObject()
			.name("id").value(42L)
			.name("title").value("Tatort \"Münster\"")
			.name("live").value(true)
			.name("tags").beginArray().value(1).value(2).endArray()
			.endObject().toString();

		JsonReader reader = new JsonReader(json);
		assertTrue(reader.optBeginObject());
		long id = 0;
		String title = null;
		boolean live = false;
		int tagSum = 0;
		// Each member gets one nextName and exactly one value read; names the switch does not know
		// go to skipValue, which keeps the reader in step with the members.
		while (reader.hasNext()) {
			String name = reader.nextName();
			switch (name) {
				case "id": id = reader.optLong(-1); break;
				case "title": title = reader.optString(null); break;
				case "live": live = reader.optBoolean(false); break;
				case "tags":
					assertTrue(reader.optBeginArray());
					while (reader.hasNext()) {
						// The tags 1 and 2 add up to the asserted 3.
						tagSum += reader.optInt(0);
					}
					reader.endArray();
					break;
				default: reader.skipValue();
			}
		}
		reader.endObject();
		assertEquals(42L, id);
		assertEquals("Tatort \"Münster\"", title);
		assertTrue(live);
		assertEquals(3, tagSum);
	}

	@Test
	public void readsLiteralsEscapesAndExponentsFromAStreamThatHandsOutOneCharAtATime() throws Exception {
		final Reader slow = new StringReader("{\"a\":true,\"d\":\"\\u0041\",\"e\":1e5}") {
			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				return super.read(buffer, offset, Math.min(1, length));
			}
		};
		final JSONObject object = new JsonReader(slow).optJSONObject();
		assertTrue(object.getBoolean("a"));
		assertEquals("A", object.getString("d"));
		// 1e5 must come back as a number that getLong reads as 100000.
		assertEquals(100000L, object.getLong("e"));
	}

	@Test
	public void optValuesFallBackOnNullAndOtherTypes() throws Exception {
		JsonReader reader = new JsonReader("{\"a\":null,\"b\":\"x\",\"c\":{\"d\":1}}");
		assertTrue(reader.optBeginObject());
		reader.nextName();
		// null under "a" gives the fallback 7 and the string under "b" gives the fallback -1; each
		// value is still consumed, because the next nextName succeeds.
		assertEquals(7, reader.optInt(7));
		reader.nextName();
		assertEquals(-1L, reader.optLong(-1));
		reader.nextName();
		assertEquals(1, reader.optJSONObject().getInt("d"));
		// Once the nested object under "c" is read whole, no members remain.
		assertFalse(reader.hasNext());
	}

	@Test
	public void malformedInputThrows() throws Exception {
		// The colon after "a" is missing, so one of the calls below must throw JsonException;
		// reaching fail means none of them did.
		JsonReader reader = new JsonReader("{\"a\" 1}");
		try {
			reader.optBeginObject();
			reader.nextName();
			reader.optInt(0);
			fail("malformed JSON was read");
		} catch (JsonException expected) {
		}
	}
}
