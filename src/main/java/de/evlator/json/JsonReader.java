/*
 * Reads JSON text as a forward-only stream of tokens and turns the values it finds into Java
 * primitives, strings or org.json trees. Characters come from a Reader through a 4096-char buffer.
 * peek() works out the next token from the state on top of a scope stack, stores scalar text in
 * valStr and booleans in valBool, and caches the token until a consuming method resets it to
 * TOKEN_NONE. The opt* methods take that cached token and either convert it leniently, return a
 * fallback, or skip the whole value; optJSONObject and optJSONArray recurse to build nested trees.
 * The root value must be an object or an array.
 */
package de.evlator.json;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance walks one document forward only. Closing it closes the wrapped Reader, and the
 * static helpers create and close their own instance.
 */
public final class JsonReader implements Closeable {

	/**
	 * Begin of a JSON array, '['
	 */
	public static final int TOKEN_BEGIN_ARRAY = 1;
	/**
	 * End of a JSON array, ']'
	 */
	public static final int TOKEN_END_ARRAY = 4;
	/**
	 * Begin of a JSON object, '{'
	 */
	public static final int TOKEN_BEGIN_OBJECT = 2;
	/**
	 * End of a JSON object, '}'
	 */
	public static final int TOKEN_END_OBJECT = 6;
	/**
	 * Name of a key, '"name":'
	 */
	public static final int TOKEN_NAME = 7;
	/**
	 * Value 'true' or 'false'
	 */
	public static final int TOKEN_BOOLEAN = 3;
	/**
	 * An explicit 'null' value
	 */
	public static final int TOKEN_NULL = 8;
	/**
	 * A number, either integer or double
	 */
	public static final int TOKEN_NUMBER = 9;
	/**
	 * A string value
	 */
	public static final int TOKEN_STRING = 10;
	/**
	 * End of a JSON document
	 */
	public static final int TOKEN_END_DOCUMENT = 5;

	@IntDef({
		TOKEN_BEGIN_ARRAY,
		TOKEN_BEGIN_OBJECT,
		TOKEN_NAME,
		TOKEN_BOOLEAN,
		TOKEN_END_ARRAY,
		TOKEN_END_OBJECT,
		TOKEN_NULL,
		TOKEN_NUMBER,
		TOKEN_STRING,
		TOKEN_END_DOCUMENT
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface JsonToken {
	}

	/**
	 * Means no token is cached, so the next peek() must read input. It is deliberately outside the
	 * JsonToken set.
	 */
	private static final int TOKEN_NONE = 0;

	/**
	 * The scope states describe the position inside the current container, and the top of the
	 * stack decides how peek() reads on. EMPTY and NONEMPTY differ in whether a ',' must come
	 * before the next element. DANGLING_NAME means a key and its ':' were read and the value comes
	 * next. CLOSED is set by close().
	 */
	private static final int SCOPE_EMPTY_ARRAY = 3;
	private static final int SCOPE_NONEMPTY_ARRAY = 6;
	private static final int SCOPE_EMPTY_OBJECT = 5;
	private static final int SCOPE_DANGLING_NAME = 2;
	private static final int SCOPE_NONEMPTY_OBJECT = 8;
	private static final int SCOPE_EMPTY_DOCUMENT = 4;
	private static final int SCOPE_NONEMPTY_DOCUMENT = 7;
	private static final int SCOPE_CLOSED = 1;

	private final Reader in;
	/**
	 * Unread input lies in buf from pos (next char) up to lim (end of valid data); fillBuffer()
	 * moves that remainder to the front before reading more.
	 */
	private final char[] buf = new char[4096];
	/**
	 * Text that sits in a single buffer run is turned into a String through stringPool.get(buf,
	 * offset, length).
	 */
	private final StringPool stringPool = new StringPool();
	private int pos;
	private int lim;
	@JsonToken
	private int token = TOKEN_NONE;
	/**
	 * Holds the text of the last scalar or key: the literal text for numbers, "true"/"false" for
	 * booleans, and null for JSON null. An empty string literal is also reported as null.
	 */
	private String valStr;
	private boolean valBool;
	/**
	 * The scope stack starts at depth zero in the empty-document state; push() grows it four slots
	 * at a time.
	 */
	private int[] scope = new int[] { SCOPE_EMPTY_DOCUMENT, 0, 0, 0 };
	private int scopePos;

	/**
	 * While this is true, nextString() and nextNumber() still check the syntax but return null
	 * instead of building text.
	 */
	private boolean skipping;

	/**
	 * The stream is decoded as UTF-8.
	 */
	public JsonReader(@NonNull InputStream in) {
		this(new InputStreamReader(in, Charset.forName("utf-8")));
	}

	public JsonReader(@NonNull String json) {
		this(new StringReader(json));
	}

	public JsonReader(@NonNull Reader in) {
		this.in = in;
	}

	/**
	 * Return a JSON object by parsing a given JSON string
	 * @param json The JSON string
	 * @return null if the given String does not represente a JSON object. Notice that a JSON array is not an object
	 * @throws IOException
	 * @throws de.evlator.json.JsonException
	 */
	@Nullable
	public static JSONObject optJSONObject(@NonNull String json) throws IOException, JsonException {
		final JsonReader reader = new JsonReader(new StringReader(json));
		// The finally block closes the reader even when parsing throws. A root array makes
		// optJSONObject() skip it and return null.
		try {
			return reader.optJSONObject();
		} finally {
			reader.close();
		}
	}

	/**
	 * Return a JSON array by parsing a given JSON string
	 * @param json The JSON string
	 * @return null if the given String does not represente a JSON array
	 * @throws IOException
	 * @throws de.evlator.json.JsonException
	 */
	@Nullable
	public static JSONArray optJSONArray(@NonNull String json) throws IOException, JsonException {
		final JsonReader reader = new JsonReader(new StringReader(json));
		try {
			return reader.optJSONArray();
		} finally {
			reader.close();
		}
	}

	@Override
	public void close() throws IOException {
		// Only the first call closes the Reader. Afterwards peek() throws IOException unless a
		// token is already cached.
		if (scope[scopePos] != SCOPE_CLOSED) {
			scope[scopePos] = SCOPE_CLOSED;
			in.close();
		}
	}

	/**
	 * Pre-increments scopePos and grows the array when the new index reaches its length. Example:
	 * length 4 and scopePos 3 gives index 4, so the array becomes 8 slots with the old states
	 * copied over.
	 */
	private void push(int state) {
		if (++scopePos == scope.length) {
			final int[] tmp = new int[scope.length + 4];
			System.arraycopy(scope, 0, tmp, 0, scope.length);
			scope = tmp;
		}
		scope[scopePos] = state;
	}

	/**
	 * Keeps unread chars and appends new input. Example: pos 4090 and lim 4096 move 6 chars to
	 * 0..5, set lim to 6 and pos to 0, then read into the space from 6 on. End of input throws
	 * JsonEOFException, so this method only ever returns true.
	 */
	private boolean fillBuffer() throws IOException, JsonException {
		if (lim != pos) {
			// lim -= pos computes the number of unread chars and stores it as the new lim in one
			// step.
			System.arraycopy(buf, pos, buf, 0, lim -= pos);
		} else {
			lim = 0;
		}
		pos = 0;
		while (true) {
			final int l = in.read(buf, lim, buf.length - lim);
			if (l == -1)
				throw new JsonEOFException();
			// Reads again when read() delivered zero chars and nothing is buffered.
			if ((lim += l) > 0)
				return true;
		}
	}

	/**
	 * Only space, tab, LF and CR count as whitespace; the returned char is already consumed.
	 */
	private char nextNonWhitespace() throws IOException, JsonException {
		while (true) {
			if (pos < lim || fillBuffer()) {
				final char c = buf[pos++];
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
					continue;
				return c;
			}
			throw new MalformedJsonException();
		}
	}

	/**
	 * Repeated calls return the same cached token without reading, until a consumer sets token
	 * back to TOKEN_NONE.
	 */
	@JsonToken
	public int peek() throws IOException, JsonException {
		if (token != TOKEN_NONE)
			return token;
		switch (scope[scopePos]) {
			case SCOPE_EMPTY_ARRAY: // Undetermined [ ...
				return nextInArray(true);
			case SCOPE_NONEMPTY_ARRAY: // "1" , ...
				return nextInArray(false);
			case SCOPE_EMPTY_OBJECT: // { ...
				return nextInObject(true);
			case SCOPE_DANGLING_NAME: // "key": ...
				// The state changes before the value is read, so after the value the next peek()
				// expects ',' or '}'.
				scope[scopePos] = SCOPE_NONEMPTY_OBJECT;
				return nextValue();
			case SCOPE_NONEMPTY_OBJECT: // "name": 1, ...
				return nextInObject(false);
			// This state is reached again once the root container has closed. Running out of input
			// here yields END_DOCUMENT; any further value or character makes the document
			// malformed.
			case SCOPE_NONEMPTY_DOCUMENT: { // JSON
				try {
					nextValue();
				} catch (final JsonEOFException e) {
					// End of input after the root value
					return this.token = TOKEN_END_DOCUMENT;
				}
				throw new MalformedJsonException();
			}
			case SCOPE_EMPTY_DOCUMENT: {
				// The state is set before the root value is read, so when the root container pops
				// back to depth zero, the NONEMPTY_DOCUMENT case above applies. A scalar root such
				// as 42 is rejected.
				scope[scopePos] = SCOPE_NONEMPTY_DOCUMENT;
				final int token = nextValue();
				switch (token) {
					case TOKEN_BEGIN_ARRAY:
					case TOKEN_BEGIN_OBJECT:
						return token;
					default:
						break;
				}
				throw new MalformedJsonException();
			}
			case SCOPE_CLOSED:
				throw new IOException();
			default:
				throw new MalformedJsonException();
		}
	}

	/**
	 * Chooses the value kind from its first non-whitespace char and sets token, valStr and
	 * valBool. Containers push a new scope; scalars leave the current scope as it is.
	 */
	@JsonToken
	private int nextValue() throws IOException, JsonException {
		char c = nextNonWhitespace();
		switch (c) {
			case 'f':
				// The leading 'f' is already consumed, so nextBoolean() checks only the remaining
				// letters.
				nextBoolean(false);
				valStr = "false";
				valBool = false;
				return token = TOKEN_BOOLEAN;
			case 't':
				nextBoolean(true);
				valStr = "true";
				valBool = true;
				return token = TOKEN_BOOLEAN;
			case 'n':
				nextNull();
				valStr = null;
				return token = TOKEN_NULL;
			case '"':
				valStr = nextString();
				return token = TOKEN_STRING;
			case '[':
				push(SCOPE_EMPTY_ARRAY);
				return token = TOKEN_BEGIN_ARRAY;
			case '{':
				push(SCOPE_EMPTY_OBJECT);
				return token = TOKEN_BEGIN_OBJECT;
			case '-':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// The first char is put back so nextNumber() sees the sign or first digit itself.
				--pos;
				valStr = nextNumber();
				return token = TOKEN_NUMBER;
		}
		throw new MalformedJsonException();
	}

	/**
	 * Refills until 3 or 4 chars follow pos. fillBuffer() compacts the buffer, so pos is 0 after
	 * any refill and the indexed checks stay inside valid data.
	 */
	private void nextBoolean(boolean expected) throws IOException, JsonException {
		if (expected) {
			while (pos + 3 > lim) {
				fillBuffer();
			}
			if (buf[pos] == 'r' && buf[pos + 1] == 'u' && buf[pos + 2] == 'e') {
				pos += 3;
			} else {
				throw new MalformedJsonException();
			}
		} else {
			while (pos + 4 > lim) {
				fillBuffer();
			}
			if (buf[pos] == 'a' && buf[pos + 1] == 'l' && buf[pos + 2] == 's' && buf[pos + 3] == 'e') {
				pos += 4;
			} else {
				throw new MalformedJsonException();
			}
		}
	}

	/**
	 * The leading 'n' is already consumed; this checks the following "ull".
	 */
	private void nextNull() throws IOException, JsonException {
		while (pos + 3 > lim) {
			fillBuffer();
		}
		if (buf[pos] == 'u' && buf[pos + 1] == 'l' && buf[pos + 2] == 'l') {
			pos += 3;
			valStr = null;
		} else {
			throw new MalformedJsonException();
		}
	}

	// Number parser state bits: 0x01 sign, 0x02 integer digit, 0x04 non-zero integer digit,
	// 0x08 decimal point, 0x10 fraction digit, 0x20 exponent marker, 0x40 exponent sign or digit,
	// 0x80 exponent digit
	private String nextNumber() throws IOException, JsonException {
		// Example "-12.5e+3": '-' sets 0x01, the digits 1 and 2 set 0x06, '.' sets 0x08 (it needs
		// an integer digit first), '5' sets 0x10, 'e' sets 0x20, '+' sets 0x40, and '3' sets 0xc0,
		// for a final state of 0xff.
		StringBuilder sb;
		int state = 0;
		sb = null;
		while (true) {
			// _pos marks where the current buffer run starts. When a number crosses a refill, the
			// part already read is saved in sb before fillBuffer() moves the data.
			final int _pos = pos;
			while (pos < lim) {
				final char c = buf[pos++];
				switch (c) {
					case '-': {
						if ((state & 0x20) != 0) {
							if ((state & 0x40) != 0)
								throw new MalformedJsonException();
							state |= 0x40;
						} else if ((state & 0xff) != 0) {
							throw new MalformedJsonException();
						} else {
							state |= 0x01;
						}
					}
					break;
					case '0': {
						if ((state & 0x20) == 0 && (state & 0x08) == 0) {
							// A zero right after a lone leading zero is rejected, so "00" fails.
							if ((state & 0x06) == 0x02)
								throw new MalformedJsonException();
							state |= 0x02;
							break;
						}
					}
					// fallthrough: zero in the fraction or the exponent
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9': {
						if ((state & 0x20) != 0) {
							state |= 0xc0;
						} else if ((state & 0x08) != 0) {
							state |= 0x10;
						} else {
							state |= 0x06;
						}
					}
					break;
					case '.': {
						if ((state & 0x06) == 0 || (state & 0x08) != 0) {
							throw new MalformedJsonException();
						} else {
							state |= 0x08;
						}
					}
					break;
					case 'E':
					case 'e': {
						if ((state & 0x20) != 0 || (state & 0x1e) == 0) {
							throw new MalformedJsonException();
						} else {
							state |= 0x20;
						}
					}
					break;
					case '+': {
						if ((state & 0x20) == 0 || (state & 0x40) != 0) {
							throw new MalformedJsonException();
						} else {
							state |= 0x40;
						}
					}
					break;
					default: {
						// Any other char ends the number and is left unread for the caller, e.g.
						// ',' or ']'. The check rejects a missing integer digit ("-"), a point
						// without fraction digits ("1."), and an exponent without digits ("1e+":
						// 0x60 & 0xe0 is not 0xe0).
						--pos;
						if ((state & 0x06) == 0 ||
								(state & 0x18) == 0x08 ||
								((state & 0x20) != 0 && (state & 0xe0) != 0xe0))
							throw new MalformedJsonException();
						if (skipping)
							return null;
						if (sb == null) {
							// A number that lies entirely within one buffer run is taken straight
							// from the buffer.
							return stringPool.get(buf, _pos, pos - _pos);
						} else {
							return sb.append(buf, _pos, pos - _pos).toString();
						}
					}
				}
			}
			if (!skipping && pos > _pos) {
				if (sb == null)
					sb = new StringBuilder();
				sb.append(buf, _pos, pos - _pos);
			}
			fillBuffer();
		}
	}

	/**
	 * Runs the same state machine as nextNumber() over valStr. It returns false only for complete
	 * JSON number text. Examples: "3.5" gives false; "abc" gives true at 'a'; " 12" gives true at
	 * the space; "" gives true because no integer digit was seen.
	 */
	private boolean isNaN() {
		if (valStr == null)
			return true;
		final int len = valStr.length();
		int state = 0;
		for (int idx = 0; idx < len; ++idx) {
			final char c = valStr.charAt(idx);
			switch (c) {
				case '-': {
					if ((state & 0x20) != 0) {
						if ((state & 0x40) != 0)
							return true;
						state |= 0x40;
					} else if ((state & 0xff) != 0) {
						return true;
					} else {
						state |= 0x01;
					}
				}
				break;
				case '0': {
					if ((state & 0x20) == 0 && (state & 0x08) == 0) {
						if ((state & 0x06) == 0x02)
							return true;
						state |= 0x02;
						break;
					}
				}
				// fallthrough: zero in the fraction or the exponent
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9': {
					if ((state & 0x20) != 0) {
						state |= 0xc0;
					} else if ((state & 0x08) != 0) {
						state |= 0x10;
					} else {
						state |= 0x06;
					}
				}
				break;
				case '.': {
					if ((state & 0x06) == 0 || ((state & 0x08) != 0)) {
						return true;
					} else {
						state |= 0x08;
					}
				}
				break;
				case 'E':
				case 'e': {
					if ((state & 0x20) != 0 || (state & 0x1e) == 0) {
						return true;
					} else {
						state |= 0x20;
					}
				}
				break;
				case '+': {
					if ((state & 0x20) == 0 || (state & 0x40) != 0) {
						return true;
					} else {
						state |= 0x40;
					}
				}
				break;
				default:
					return true;
			}
		}
		return (state & 0x06) == 0 ||
				(state & 0x18) == 0x08 ||
				((state & 0x20) != 0 && (state & 0xe0) != 0xe0);
	}

	/**
	 * With first true, a ']' right after '[' ends an empty array; any other char is put back.
	 * Otherwise a ',' or ']' is required. Closing pops the scope by decrementing scopePos.
	 */
	private int nextInArray(boolean first) throws IOException, JsonException {
		if (first) {
			if (nextNonWhitespace() == ']') {
				--scopePos;
				token = TOKEN_END_ARRAY;
				return TOKEN_END_ARRAY;
			} else {
				--pos;
			}
		} else {
			switch (nextNonWhitespace()) {
				case ',':
					break;
				case ']':
					--scopePos;
					token = TOKEN_END_ARRAY;
					return TOKEN_END_ARRAY;
				default:
					throw new MalformedJsonException();
			}
		}
		// The array is marked non-empty before its element is read, so the next call demands a
		// separator. Example "[1,2]": the element 1 is read on the first pass, ",2" on the second,
		// ']' on the third.
		scope[scopePos] = SCOPE_NONEMPTY_ARRAY;
		return nextValue();
	}

	/**
	 * Reads the key and its ':' in one step and leaves the key in valStr. DANGLING_NAME makes the
	 * next peek() read the member value.
	 */
	private int nextInObject(boolean first) throws IOException, JsonException {
		if (first) {
			if (nextNonWhitespace() == '}') {
				--scopePos;
				token = TOKEN_END_OBJECT;
				return TOKEN_END_OBJECT;
			} else {
				--pos;
			}
		} else {
			switch (nextNonWhitespace()) {
				case ',':
					break;
				case '}':
					--scopePos;
					token = TOKEN_END_OBJECT;
					return TOKEN_END_OBJECT;
				default:
					throw new MalformedJsonException();
			}
		}
		if (nextNonWhitespace() != '"')
			throw new MalformedJsonException();
		valStr = nextString();
		if (nextNonWhitespace() != ':')
			throw new MalformedJsonException();
		scope[scopePos] = SCOPE_DANGLING_NAME;
		token = TOKEN_NAME;
		return TOKEN_NAME;
	}

	/**
	 * Called after the opening quote has been consumed, and reads up to the matching unescaped
	 * quote. In skipping mode only positions are moved.
	 */
	private String nextString() throws IOException, JsonException {
		if (skipping) {
			outer:
			while (true) {
				while (pos < lim) {
					switch (buf[pos++]) {
						case '"':
							return null;
						case '\\':
							readEscapeCharacter();
							// readEscapeCharacter() may have refilled the buffer, so the scan
							// restarts from the new pos.
							continue outer;
					}
				}
				if (!fillBuffer())
					break;
			}
		} else {
			StringBuilder sb = null;
			do {
				// On a backslash, the text before it and the decoded char go into sb, and _pos
				// moves past the escape. Example "a\nb": "a" is added, then a newline, and "b" is
				// added at the closing quote.
				int _pos = pos;
				while (pos < lim) {
					switch (buf[pos++]) {
						case '"':
							if (sb == null) {
								if (pos - _pos - 1 == 0) {
									return null;
								} else {
									return stringPool.get(buf, _pos, pos - _pos - 1);
								}
							} else {
								return sb.append(buf, _pos, pos - _pos - 1).toString();
							}
						case '\\': {
							if (sb == null) {
								sb = new StringBuilder(pos - _pos);
							}
							sb.append(buf, _pos, pos - _pos - 1);
							sb.append(readEscapeCharacter());
							_pos = pos;
							continue;
						}
					}
				}
				// The buffer ran out inside the string. The pending run must be saved before
				// fillBuffer() reuses the buffer, or those chars would be lost.
				if (pos > _pos) {
					if (sb == null) {
						sb = new StringBuilder();
					}
					sb.append(buf, _pos, pos - _pos);
				}
			} while (fillBuffer());
		}
		throw new MalformedJsonException();
	}

	private char readEscapeCharacter() throws IOException, JsonException {
		if (pos == lim && !fillBuffer())
			throw new MalformedJsonException();
		switch (buf[pos++]) {
			case 'u': {
				while (pos + 4 > lim) {
					fillBuffer();
				}
				char result = buf[pos++];
				if ((result >= '0' && result <= '9') || (result >= 'a' && result <= 'f') || (result >= 'A' && result <= 'F')) {
				} else {
					throw new MalformedJsonException();
				}
				result = buf[pos++];
				if ((result >= '0' && result <= '9') || (result >= 'a' && result <= 'f') || (result >= 'A' && result <= 'F')) {
				} else {
					throw new MalformedJsonException();
				}
				result = buf[pos++];
				if ((result >= '0' && result <= '9') || (result >= 'a' && result <= 'f') || (result >= 'A' && result <= 'F')) {
				} else {
					throw new MalformedJsonException();
				}
				result = buf[pos++];
				if ((result >= '0' && result <= '9') || (result >= 'a' && result <= 'f') || (result >= 'A' && result <= 'F')) {
				} else {
					throw new MalformedJsonException();
				}
				// pos has already moved past the four digits, so they start at pos - 4.
				return (char) Integer.parseInt(stringPool.get(buf, pos - 4, 4), 16);
			}
			case 't':
				return '\t';
			case 'b':
				return '\b';
			case 'n':
				return '\n';
			case 'r':
				return '\r';
			case 'f':
				return '\f';
		}
		// Any other escaped char is returned as it is, so \" gives a quote and \\ a backslash.
		return buf[pos - 1];
	}

	/**
	 * Begins an object if the next token is a begining object token and
	 * consumes it, otherwise skips the next value
	 * @return true if begining object was found
	 * @throws IOException
	 * @throws de.evlator.json.JsonException
	 */
	public boolean optBeginObject() throws IOException, JsonException {
		// The object's scope was already pushed by nextValue() during peek(); consuming only
		// clears the cached token. A value that is not an object is skipped in full.
		if (peek() == TOKEN_BEGIN_OBJECT) {
			token = TOKEN_NONE;
			return true;
		}
		skipValue();
		return false;
	}

	/**
	 * Ends the current object and consumes its end token
	 * @throws IOException
	 * @throws de.evlator.json.JsonException
	 */
	public void endObject() throws IOException, JsonException {
		// The scope was popped in nextInObject() when '}' was peeked; this only consumes the
		// cached END_OBJECT.
		if (peek() != TOKEN_END_OBJECT)
			throw new MalformedJsonException();
		token = TOKEN_NONE;
	}

	/**
	 * Works like optBeginObject() for arrays: a non-array value is skipped entirely and false is
	 * returned.
	 */
	public boolean optBeginArray() throws IOException, JsonException {
		if (peek() == TOKEN_BEGIN_ARRAY) {
			token = TOKEN_NONE;
			return true;
		}
		skipValue();
		return false;
	}

	public void endArray() throws IOException, JsonException {
		if (peek() != TOKEN_END_ARRAY)
			throw new MalformedJsonException();
		token = TOKEN_NONE;
	}

	/**
	 * Booleans and null are consumed and give the fallback. Strings are parsed only if isNaN()
	 * accepts them. Text with a '.' is truncated by the cast, so "3.9" gives 3 and "-3.9" gives
	 * -3. Text such as "1e3" or "3000000000" makes Integer.parseInt throw, which is logged and
	 * returns the fallback. Objects and arrays are skipped.
	 */
	public int optInt(int fallback) throws IOException, JsonException {
		switch (peek()) {
			case TOKEN_NONE:
				throw new MalformedJsonException();
			case TOKEN_BOOLEAN:
			case TOKEN_NULL:
				token = TOKEN_NONE;
				return fallback;
			case TOKEN_STRING:
				if (valStr == null || isNaN()) {
					token = TOKEN_NONE;
					return fallback;
				}
				// fallthrough
			case TOKEN_NUMBER:
				token = TOKEN_NONE;
				try {
					if (valStr.indexOf('.') < 0) {
						return Integer.parseInt(valStr);
					}
					// Java's narrowing cast clamps large doubles, so "1.5e20" gives
					// Integer.MAX_VALUE.
					return (int) Double.parseDouble(valStr);
				} catch (NumberFormatException e) {
					Log.w("JsonReader", notNull(e.getMessage()), e);
					return fallback;
				}
			case TOKEN_END_ARRAY:
			case TOKEN_END_DOCUMENT:
			case TOKEN_END_OBJECT:
			case TOKEN_NAME:
				throw new MalformedJsonException();
			default:
				skipValue();
				return fallback;
		}
	}

	/**
	 * Follows optInt() but uses long range. For example "3000000000" parses, while "1e3" still
	 * falls back after the NumberFormatException.
	 */
	public long optLong(long fallback) throws IOException, JsonException {
		switch (peek()) {
			case TOKEN_NONE:
				throw new MalformedJsonException();
			case TOKEN_BOOLEAN:
			case TOKEN_NULL:
				token = TOKEN_NONE;
				return fallback;
			case TOKEN_STRING:
				if (valStr == null || isNaN()) {
					token = TOKEN_NONE;
					return fallback;
				}
				// fallthrough
			case TOKEN_NUMBER:
				token = TOKEN_NONE;
				try {
					if (valStr.indexOf('.') < 0) {
						return Long.parseLong(valStr);
					}
					return (long) Double.parseDouble(valStr);
				} catch (NumberFormatException e) {
					Log.w("JsonReader", notNull(e.getMessage()), e);
					return fallback;
				}
			case TOKEN_END_ARRAY:
			case TOKEN_END_DOCUMENT:
			case TOKEN_END_OBJECT:
			case TOKEN_NAME:
				throw new MalformedJsonException();
			default:
				skipValue();
				return fallback;
		}
	}

	/**
	 * Number text and numeric strings both go through Double.parseDouble, so exponent forms such
	 * as "1e3" give 1000.0.
	 */
	public double optDouble(double fallback) throws IOException, JsonException {
		switch (peek()) {
			case TOKEN_NONE:
				throw new MalformedJsonException();
			case TOKEN_BOOLEAN:
			case TOKEN_NULL:
				token = TOKEN_NONE;
				return fallback;
			case TOKEN_STRING:
				if (valStr == null || isNaN()) {
					token = TOKEN_NONE;
					return fallback;
				}
				// fallthrough
			case TOKEN_NUMBER:
				token = TOKEN_NONE;
				try {
					return Double.parseDouble(valStr);
				} catch (NumberFormatException e) {
					Log.w("JsonReader", notNull(e.getMessage()), e);
					return fallback;
				}
			case TOKEN_END_ARRAY:
			case TOKEN_END_DOCUMENT:
			case TOKEN_END_OBJECT:
			case TOKEN_NAME:
				throw new MalformedJsonException();
			default:
				skipValue();
				return fallback;
		}
	}

	/**
	 * The value is parsed as a float and widened on return, so "0.1" gives 0.10000000149011612.
	 */
	public double optFloat(float fallback) throws IOException, JsonException {
		switch (peek()) {
			case TOKEN_NONE:
				throw new MalformedJsonException();
			case TOKEN_BOOLEAN:
			case TOKEN_NULL:
				token = TOKEN_NONE;
				return fallback;
			case TOKEN_STRING:
				if (valStr == null || isNaN()) {
					token = TOKEN_NONE;
					return fallback;
				}
				// fallthrough
			case TOKEN_NUMBER:
				token = TOKEN_NONE;
				try {
					return Float.parseFloat(valStr);
				} catch (NumberFormatException e) {
					Log.w("JsonReader", e.getMessage(), e);
					return fallback;
				}
			case TOKEN_END_ARRAY:
			case TOKEN_END_DOCUMENT:
			case TOKEN_END_OBJECT:
			case TOKEN_NAME:
				throw new MalformedJsonException();
			default:
				skipValue();
				return fallback;
		}

	}

	/**
	 * Strings count as true unless they are null (which includes empty), "false" or "0", so "no"
	 * gives true. Numbers are false only for the exact text "0", so "0.0" gives true.
	 */
	public boolean optBoolean(boolean fallback) throws IOException, JsonException {
		switch (peek()) {
			case TOKEN_NONE:
				throw new MalformedJsonException();
			case TOKEN_BOOLEAN:
				token = TOKEN_NONE;
				return valBool;
			case TOKEN_NULL:
				token = TOKEN_NONE;
				return fallback;
			case TOKEN_STRING:
				token = TOKEN_NONE;
				return valStr != null && !"false".equals(valStr) && !"0".equals(valStr);
			case TOKEN_NUMBER:
				token = TOKEN_NONE;
				return !"0".equals(valStr);
			case TOKEN_END_ARRAY:
			case TOKEN_END_DOCUMENT:
			case TOKEN_END_OBJECT:
			case TOKEN_NAME:
				throw new MalformedJsonException();
			default:
				skipValue();
				return fallback;
		}

	}

	@Nullable
	public String optString() throws IOException, JsonException {
		return optString(null);
	}

	@Nullable
	@Size(min = 1)
	public String optString(@Nullable @Size(min = 1) String fallback) throws IOException, JsonException {
		switch (peek()) {
			case TOKEN_NONE:
			case TOKEN_END_ARRAY:
			case TOKEN_END_DOCUMENT:
			case TOKEN_END_OBJECT:
			case TOKEN_NAME:
				throw new MalformedJsonException();
			case TOKEN_BOOLEAN:
			case TOKEN_NULL:
			case TOKEN_NUMBER:
			case TOKEN_STRING:
				token = TOKEN_NONE;
				return valStr;
			default:
				skipValue();
				return fallback;
		}
	}

	@NonNull
	public String nextName() throws IOException, JsonException {
		if (peek() != TOKEN_NAME)
			throw new JsonExpectException();
		token = TOKEN_NONE;
		return valStr == null ? "" : valStr;
	}

	/**
	 * Keeps track of nesting depth: begin tokens raise it and end tokens lower it, until it
	 * returns to zero. A scalar is consumed in one pass. Example [1,[2]]: BEGIN(1), 1, BEGIN(2),
	 * 2, END(1), END(0), then stop. A close bracket or end of document as the next token throws.
	 */
	public void skipValue() throws IOException, JsonException {
		skipping = true;
		try {
			if (!hasNext() || token == TOKEN_END_DOCUMENT)
				throw new MalformedJsonException();
			int skipDepth = 0;
			do {
				if (peek() == TOKEN_BEGIN_ARRAY || token == TOKEN_BEGIN_OBJECT)
					++skipDepth;
				else if (token == TOKEN_END_ARRAY || token == TOKEN_END_OBJECT)
					--skipDepth;
				token = TOKEN_NONE;
			} while (skipDepth != 0);
		} finally {
			// Resetting the flag in finally means a failed skip does not leave later reads
			// returning null text.
			skipping = false;
		}
	}

	/**
	 * The peek() result is cached, so the second comparison reads the same token without further
	 * input.
	 */
	public boolean hasNext() throws IOException, JsonException {
		return peek() != TOKEN_END_OBJECT && token != TOKEN_END_ARRAY;
	}

	/**
	 * Each member is read with nextName() and then nextValue() directly, which leaves the scope in
	 * DANGLING_NAME until the reset below. For a nested container, the recursive call's
	 * optBeginObject()/optBeginArray() reuses the token already cached by nextValue(). Duplicate
	 * keys keep the last value. org.json's put removes the key when the value is null, and throws
	 * JSONException for infinite doubles such as 1e400; that exception is logged and the member
	 * dropped.
	 */
	@Nullable
	public JSONObject optJSONObject() throws IOException, JsonException {
		if (!optBeginObject())
			return null;
		final JSONObject result = new JSONObject();
		while (hasNext()) {
			String name = nextName();
			Object value = null;
			switch (nextValue()) {
				case TOKEN_BEGIN_ARRAY:
					value = optJSONArray();
					break;
				case TOKEN_BEGIN_OBJECT:
					value = optJSONObject();
					break;
				case TOKEN_BOOLEAN:
					value = valBool;
					token = TOKEN_NONE;
					break;
				case TOKEN_STRING:
					value = valStr;
					token = TOKEN_NONE;
					break;
				case TOKEN_NUMBER:
					try {
						value = (valStr.indexOf('.') == -1) ?
								(Object) Long.valueOf(Long.parseLong(valStr, 10)) :
								Double.valueOf(Double.parseDouble(valStr));
					} catch (NumberFormatException e) {
						Log.w("JsonReader", notNull(e.getMessage()), e);
						// A number such as "1e5" or a value beyond long range is stored as Double.
						value = Double.valueOf(Double.parseDouble(valStr));
					}
					token = TOKEN_NONE;
					break;
				case TOKEN_NULL:
					value = null;
					token = TOKEN_NONE;
					break;
				default:
				case TOKEN_NONE:
				case TOKEN_END_ARRAY:
				case TOKEN_END_DOCUMENT:
				case TOKEN_END_OBJECT:
				case TOKEN_NAME:
					throw new MalformedJsonException();
			}
			try {
				result.put(name, value);
			} catch (JSONException e) {
				Log.w("JsonReader", notNull(e.getMessage()), e);
			}
			// Marks the object non-empty after each member, so the next hasNext() demands ',' or
			// '}'.
			scope[scopePos] = SCOPE_NONEMPTY_OBJECT;
		}
		endObject();
		return result;
	}

	@Nullable
	public JSONArray optJSONArray() throws IOException, JsonException {
		if (!optBeginArray())
			return null;
		final JSONArray result = new JSONArray();
		while (hasNext()) {
			// hasNext() has already cached the element token, so this peek() reads no input.
			switch (peek()) {
				case TOKEN_BEGIN_ARRAY:
					result.put(optJSONArray());
					break;
				case TOKEN_BEGIN_OBJECT:
					result.put(optJSONObject());
					break;
				case TOKEN_BOOLEAN:
					result.put(valBool);
					token = TOKEN_NONE;
					break;
				case TOKEN_STRING:
					result.put(valStr);
					token = TOKEN_NONE;
					break;
				case TOKEN_NUMBER:
					try {
						if (valStr.indexOf('.') == -1) {
							// Text without a '.' goes in as a long. "1e5" throws here and is added
							// as a Double by the catch below.
							result.put(Long.parseLong(valStr, 10));
						} else {
							result.put(Double.valueOf(Double.parseDouble(valStr)));
						}
					} catch (NumberFormatException e) {
						Log.w("JsonReader", notNull(e.getMessage()), e);
						result.put(Double.valueOf(Double.parseDouble(valStr)));
					}
					token = TOKEN_NONE;
					break;
				case TOKEN_NULL:
					result.put(null);
					token = TOKEN_NONE;
					break;
				case TOKEN_END_ARRAY:
					--scopePos;
					break;
				default:
				case TOKEN_NONE:
				case TOKEN_END_DOCUMENT:
				case TOKEN_END_OBJECT:
				case TOKEN_NAME:
					throw new MalformedJsonException();
			}
			// Keeps the array marked non-empty, so the next hasNext() expects ',' or ']'.
			scope[scopePos] = SCOPE_NONEMPTY_ARRAY;
		}
		endArray();
		return result;
	}

	@Override
	public String toString() {
		// Shows only the unread text still in the buffer (at most 4096 chars), not the rest of the
		// input.
		return new String(buf, pos, lim - pos);
	}

	@NonNull
	private static String notNull(String s) {
		// Gives Log.w a non-null message when an exception has none.
		return s == null ? "" : s;
	}

}
