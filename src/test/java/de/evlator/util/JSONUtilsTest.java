package de.evlator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

	@Test
	public void numbersMayComeAsTextButNullIsRejected() throws JSONException {
		final JSONObject object = new JSONObject("{\"id\":\"123456789012\",\"start\":17.9,\"channel\":\"-5\",\"none\":null}");
		assertEquals(123456789012L, JSONUtils.toLong(object.get("id")));
		assertEquals(17, JSONUtils.toInt(object, "start"));
		assertEquals((short) -5, JSONUtils.toShort(object.get("channel")));
		try {
			JSONUtils.toInt(object, "none");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void optionalTextIsNullWhenMissingOrJsonNull() throws JSONException {
		final JSONObject object = new JSONObject("{\"url\":null,\"msg\":\"ok\"}");
		assertNull(JSONUtils.optString(object, "url"));
		assertNull(JSONUtils.optString(object, "missing"));
		assertEquals("ok", JSONUtils.optString(object, "msg"));
		assertNull(JSONUtils.optString(new JSONArray("[1]"), 6));
		assertEquals("", JSONUtils.toNotNullString(JSONObject.NULL));
	}
}
