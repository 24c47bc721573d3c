package de.evlator.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.evlator.net.http.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small static helpers for strings, arrays, URLs and links shared by the whole app.
 */
public final class Helper {

	private static final String TAG = "Helper";

	/**
	 * Key sent with the API requests; the application sets it before the first request.
	 */
	public static String API_KEY;

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * Natural string order with null first, for sorting word lists.
	 */
	public static final Comparator<String> STRING_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String pLeft, String pRight) {
			if (pLeft == null) {
				return pRight == null ? 0 : -1;
			}
			return pRight == null ? 1 : pLeft.compareTo(pRight);
		}
	};

	private Helper() {
	}

	/**
	 * Splits at every separator and keeps empty parts, also trailing ones: "a::" gives
	 * ["a", "", ""]. No regular expression is involved.
	 */
	public static String[] split(String pText, char pSeparator) {
		final int length = pText.length();
		int count = 1;
		for (int i = 0; i < length; i++) {
			if (pText.charAt(i) == pSeparator) {
				count++;
			}
		}

		final String[] parts = new String[count];
		int start = 0, n = 0;
		for (int i = 0; i < length; i++) {
			if (pText.charAt(i) == pSeparator) {
				parts[n++] = pText.substring(start, i);
				start = i + 1;
			}
		}
		parts[n] = pText.substring(start);
		return parts;
	}

	/**
	 * The first value that is neither null nor empty, or null when there is none.
	 */
	public static String selectNotEmpty(String... pValues) {
		for (String value : pValues) {
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The first value that is neither null nor empty, or null when there is none.
	 */
	public static CharSequence selectNotEmpty(CharSequence... pValues) {
		for (CharSequence value : pValues) {
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The first non-null value, or null when all are null.
	 */
	@SafeVarargs
	public static <T> T selectNotNull(T... pValues) {
		for (T value : pValues) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public static int countCharIn(CharSequence pText, char pChar) {
		int count = 0;
		for (int i = 0, length = pText.length(); i < length; i++) {
			if (pText.charAt(i) == pChar) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Position of the first pChar in pText, or -1.
	 */
	public static int indexOf(CharSequence pText, char pChar) {
		for (int i = 0, length = pText.length(); i < length; i++) {
			if (pText.charAt(i) == pChar) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Normalises user input for a search: runs of white space become one space, runs of '*' one
	 * '*', and the ends are trimmed. With pWildcardEnd a '*' is appended unless the text already
	 * ends with one. Returns null when nothing is left, so null stands for an empty field.
	 */
	public static String mangleSearchString(String pText, boolean pWildcardEnd) {
		if (pText == null) {
			return null;
		}

		final StringBuilder builder = new StringBuilder(pText.length() + 1);
		for (int i = 0, length = pText.length(); i < length; i++) {
			char c = pText.charAt(i);
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				c = ' ';
			}
			final int last = builder.length() - 1;
			if ((c == ' ' || c == '*') && last >= 0 && builder.charAt(last) == c) {
				continue;
			}
			if (c == ' ' && last < 0) {
				continue;
			}
			builder.append(c);
		}

		int end = builder.length();
		if (end > 0 && builder.charAt(end - 1) == ' ') {
			builder.setLength(--end);
		}
		if (end == 0) {
			return null;
		}
		if (pWildcardEnd && builder.charAt(end - 1) != '*') {
			builder.append('*');
		}
		return builder.toString();
	}

	/**
	 * Builds a map from alternating keys and values, keeping their order.
	 */
	public static Map<String, String> toMap(String... pKeysAndValues) {
		if (pKeysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("odd number of keys and values");
		}
		final Map<String, String> map = new LinkedHashMap<>(pKeysAndValues.length);
		for (int i = 0; i < pKeysAndValues.length; i += 2) {
			map.put(pKeysAndValues[i], pKeysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Same rules as {@link HttpClient#formatUrl(String, String, Map, String)}.
	 */
	public static String formatUrl(String pTemplate, String pPath, Map<String, String> pParameters, String pExtraParams) {
		return HttpClient.formatUrl(pTemplate, pPath, pParameters, pExtraParams);
	}

	/**
	 * Percent-encodes text as UTF-8 form data; null gives "".
	 */
	public static String UrlEncode(String pText) {
		if (pText == null) {
			return "";
		}
		try {
			return URLEncoder.encode(pText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Opens the link in the app that handles it. Empty links and links no app can open are
	 * ignored.
	 */
	public static void onLinkClicked(Context pContext, String pUrl) {
		if (pContext == null || TextUtils.isEmpty(pUrl)) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
		if (!(pContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			pContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no app for " + pUrl, e);
		}
	}

	/**
	 * The array itself when it already has the length, else a copy cut or padded with null.
	 */
	public static <T> T[] resize(T[] pArray, int pLength) {
		return pArray.length == pLength ? pArray : Arrays.copyOf(pArray, pLength);
	}

	/**
	 * The array itself when it is long enough, else a copy with room for at least pMinLength
	 * values, rounded up to a multiple of 16.
	 */
	public static int[] growAligned(int[] pArray, int pMinLength) {
		if (pArray.length >= pMinLength) {
			return pArray;
		}
		return Arrays.copyOf(pArray, (pMinLength + 15) & ~15);
	}

	/**
	 * Resizes at the front: the old values keep their place counted from the end, so growing by
	 * one frees index 0 ([1, 2] becomes [0, 1, 2]) and shrinking drops the first values.
	 */
	public static long[] resizeFromRight(long[] pArray, int pLength) {
		if (pArray.length == pLength) {
			return pArray;
		}
		final long[] result = new long[pLength];
		final int count = Math.min(pLength, pArray.length);
		System.arraycopy(pArray, pArray.length - count, result, pLength - count, count);
		return result;
	}

	/**
	 * See {@link #resizeFromRight(long[], int)}.
	 */
	public static int[] resizeFromRight(int[] pArray, int pLength) {
		if (pArray.length == pLength) {
			return pArray;
		}
		final int[] result = new int[pLength];
		final int count = Math.min(pLength, pArray.length);
		System.arraycopy(pArray, pArray.length - count, result, pLength - count, count);
		return result;
	}

	/**
	 * See {@link #resizeFromRight(long[], int)}.
	 */
	public static boolean[] resizeFromRight(boolean[] pArray, int pLength) {
		if (pArray.length == pLength) {
			return pArray;
		}
		final boolean[] result = new boolean[pLength];
		final int count = Math.min(pLength, pArray.length);
		System.arraycopy(pArray, pArray.length - count, result, pLength - count, count);
		return result;
	}
}
