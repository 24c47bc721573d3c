package de.evlator.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient conversions of org.json values: numbers may arrive as JSON numbers or as numeric
 * strings.
 */
public final class JSONUtils {

	private JSONUtils() {
	}

	public static int toInt(JSONObject pObject, String pName) throws JSONException {
		return toInt(pObject.get(pName));
	}

	/**
	 * A number, or a string holding one, as int; a fraction is cut off. Anything else throws.
	 */
	public static int toInt(Object pValue) throws JSONException {
		return (int) toLong(pValue);
	}

	/**
	 * Like {@link #toInt(Object)}, cast to short.
	 */
	public static short toShort(Object pValue) throws JSONException {
		return (short) toLong(pValue);
	}

	/**
	 * A number, or a string holding one, as long; a fraction is cut off. Anything else, JSON null
	 * included, throws.
	 */
	public static long toLong(Object pValue) throws JSONException {
		if (pValue instanceof Number) {
			return ((Number) pValue).longValue();
		}
		if (pValue instanceof String) {
			final String text = ((String) pValue).trim();
			try {
				return Long.parseLong(text);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(text);
				} catch (NumberFormatException e2) {
					// reported below
				}
			}
		}
		throw new JSONException("not a number: " + pValue);
	}

	/**
	 * The value as text; null and JSON null give "".
	 */
	public static String toNotNullString(Object pValue) {
		return pValue == null || pValue == JSONObject.NULL ? "" : pValue.toString();
	}

	/**
	 * The value as text, or null when the name is missing or holds JSON null (unlike
	 * JSONObject.optString, which gives "" or "null").
	 */
	public static String optString(JSONObject pObject, String pName) {
		return toStringOrNull(pObject.opt(pName));
	}

	/**
	 * The value as text, or null when the index is out of range or holds JSON null.
	 */
	public static String optString(JSONArray pArray, int pIndex) {
		return toStringOrNull(pArray.opt(pIndex));
	}

	private static String toStringOrNull(Object pValue) {
		return pValue == null || pValue == JSONObject.NULL ? null : pValue.toString();
	}
}
