/*
 * Builds JSON text in a StringBuilder with the same scope stack and the same call-order checks as
 * JsonStreamWriter, appending where that class writes. The private value() writes the separator
 * and advances the state before each value, and the begin and end calls push and pop scopes. No
 * close step exists; toString() returns the builder's text whenever it is called.
 */
package de.evlator.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.util.Formatter;
import java.util.Locale;

public final class JsonStringer implements JsonWriter {
	private static final int SCOPE_CLOSED = 1;
	private static final int SCOPE_DANGLING_NAME = 2;
	private static final int SCOPE_EMPTY_ARRAY = 3;
	private static final int SCOPE_EMPTY_DOCUMENT = 4;
	private static final int SCOPE_EMPTY_OBJECT = 5;
	private static final int SCOPE_NONEMPTY_ARRAY = 6;
	private static final int SCOPE_NONEMPTY_DOCUMENT = 7;
	private static final int SCOPE_NONEMPTY_OBJECT = 8;

	private static final char[] ARRAY_OPEN = {'['};
	private static final char[] ARRAY_CLOSE = {']'};
	private static final char[] BOOLEAN_TRUE = {'1'};
	private static final char[] BOOLEAN_FALSE = {'0'};
	private static final char[] CHAR_BACKSLASH = {'\\', '\\'};
	private static final char[] CHAR_BACKSPACE = {'\\', 'b'};
	private static final char[] CHAR_FORM_FEED = {'\\', 'f'};
	private static final char[] CHAR_LINE_SEPARATOR = {'\\', 'u', '2', '0', '2', '8'};
	private static final char[] CHAR_PARAGRAPH_SEPARATOR = {'\\', 'u', '2', '0', '2', '9'};
	private static final char[] CHAR_NEWLINE = {'\\', 'n'};
	private static final char[] CHAR_QUOTE = {'\\', '\"'};
	private static final char[] CHAR_RETURN = {'\\', 'r'};
	private static final char[] CHAR_TAB = {'\\', 't'};
	private static final char[] COLON = {':'};
	private static final char[] COMMA = {','};
	private static final char[] NULL = {'n', 'u', 'l', 'l'};
	private static final char[] OBJECT_OPEN = {'{'};
	private static final char[] OBJECT_CLOSE = {'}'};
	private static final char[] QUOTE = {'\"'};

	/**
	 * When the caller passes a builder, this is that same object, so the caller sees the JSON grow
	 * after the builder's earlier content.
	 */
	private StringBuilder builder;
	/**
	 * Created on first need and bound to builder; it appends the hex escapes for control
	 * characters.
	 */
	private Formatter formatter;
	/**
	 * Scope stack with slot 0 for the document and one slot above it for each open array or
	 * object.
	 */
	private int[] scope = {SCOPE_EMPTY_DOCUMENT, 0, 0, 0};
	private int scopePos;


	/** Creates a new json stringer to be done with {@link #toString()}. */
	public JsonStringer(@Nullable final StringBuilder builder) {
		// A null argument gets a fresh, empty builder.
		this.builder = (builder == null ? new StringBuilder() : builder);
	}


	/**
	 * Grows the stack by four slots when the top reaches its end, then stores next as the new top.
	 */
	private void push(final int next) {
		if (++scopePos == scope.length) {
			final int[] array = new int[scope.length + 4];
			System.arraycopy(scope, 0, array, 0, scope.length);
			scope = array;
		}
		scope[scopePos] = next;
	}


	/**
	 * Allowed only at document start, inside an array or after a name; value() runs before push so
	 * that the separator and nonempty mark go to the enclosing scope.
	 */
	@Override
	@NonNull
	public JsonStringer beginObject() throws JsonException {
		switch (scope[scopePos]) {
		case SCOPE_CLOSED:
		case SCOPE_NONEMPTY_DOCUMENT:
		case SCOPE_NONEMPTY_OBJECT:
		case SCOPE_EMPTY_OBJECT:
			throw new JsonExpectException();
		}

		value();
		push(SCOPE_EMPTY_OBJECT);
		builder.append(OBJECT_OPEN, 0, 1);
		return this;
	}


	/**
	 * A comma goes before every name except the first; the dangling-name state makes value() write
	 * the colon and blocks a second name or endObject until a value comes.
	 */
	@Override
	@NonNull
	public JsonStringer name(@NonNull final String name) throws JsonException {
		if (scope[scopePos] == SCOPE_NONEMPTY_OBJECT) {
			builder.append(COMMA, 0, 1);
		} else if (scope[scopePos] != SCOPE_EMPTY_OBJECT) {
			throw new JsonExpectException();
		}

		scope[scopePos] = SCOPE_DANGLING_NAME;
		string(name);
		return this;
	}


	/**
	 * Pops without touching the parent, which value() already marked nonempty when the object
	 * began.
	 */
	@Override
	@NonNull
	public JsonStringer endObject() throws JsonException {
		if (scope[scopePos] != SCOPE_EMPTY_OBJECT && scope[scopePos] != SCOPE_NONEMPTY_OBJECT) {
			throw new JsonExpectException();
		}

		scopePos--;
		builder.append(OBJECT_CLOSE, 0, 1);
		return this;
	}


	/**
	 * Mirrors beginObject, but pushes an empty-array scope.
	 */
	@Override
	@NonNull
	public JsonStringer beginArray() throws JsonException {
		switch (scope[scopePos]) {
		case SCOPE_CLOSED:
		case SCOPE_NONEMPTY_DOCUMENT:
		case SCOPE_NONEMPTY_OBJECT:
		case SCOPE_EMPTY_OBJECT:
			throw new JsonExpectException();
		}

		value();
		push(SCOPE_EMPTY_ARRAY);
		builder.append(ARRAY_OPEN, 0, 1);
		return this;
	}


	/**
	 * Pops only when the top is an array.
	 */
	@Override
	@NonNull
	public JsonStringer endArray() throws JsonException {
		if (scope[scopePos] != SCOPE_EMPTY_ARRAY && scope[scopePos] != SCOPE_NONEMPTY_ARRAY) {
			throw new JsonExpectException();
		} else if (scope[--scopePos] == SCOPE_DANGLING_NAME) {
			scope[scopePos] = SCOPE_NONEMPTY_OBJECT;
		}

		builder.append(ARRAY_CLOSE, 0, 1);
		return this;
	}


	/**
	 * Appends 1 for true and 0 for false.
	 */
	@Override
	@NonNull
	public JsonStringer value(final boolean value) throws JsonException {
		value();
		builder.append(value ? BOOLEAN_TRUE : BOOLEAN_FALSE, 0, 1);
		return this;
	}


	@Override
	@NonNull
	public JsonStringer value(final int value) throws JsonException {
		value();
		builder.append(value);
		return this;
	}


	@Override
	@NonNull
	public JsonStringer value(final long value) throws JsonException {
		value();
		builder.append(value);
		return this;
	}


	/**
	 * Non-finite values are refused before value() runs, so output and scope stay as they were.
	 */
	@Override
	@NonNull
	public JsonStringer value(final float value) throws JsonException {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new JsonExpectException();
		}

		value();
		builder.append(value);
		return this;
	}


	@Override
	@NonNull
	public JsonStringer value(final double value) throws JsonException {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new JsonExpectException();
		}

		value();
		builder.append(value);
		return this;
	}


	/**
	 * null gives the null literal; any other string is quoted and escaped.
	 */
	@Override
	@NonNull
	public JsonStringer value(@Nullable @Size(min=1) final String value) throws JsonException {
		value();
		if (value == null) {
			builder.append(NULL, 0, 4);
		} else {
			string(value);
		}
		return this;
	}


	@Override
	@NonNull
	public JsonStringer nullValue() throws JsonException {
		value();
		builder.append(NULL, 0, 4);
		return this;
	}


	/**
	 * Writes the separator the current scope needs and marks the scope nonempty; it throws where
	 * no value may stand, such as after the one top-level value or where an object expects a name.
	 */
	private void value() throws JsonException {
		if (scope[scopePos] == SCOPE_NONEMPTY_ARRAY) {
			builder.append(COMMA, 0, 1);
		} else if (scope[scopePos] == SCOPE_DANGLING_NAME) {
			scope[scopePos] = SCOPE_NONEMPTY_OBJECT;
			builder.append(COLON, 0, 1);
		} else if (scope[scopePos] == SCOPE_EMPTY_ARRAY) {
			scope[scopePos] = SCOPE_NONEMPTY_ARRAY;
		} else if (scope[scopePos] == SCOPE_EMPTY_DOCUMENT) {
			scope[scopePos] = SCOPE_NONEMPTY_DOCUMENT;
		} else {
			throw new JsonExpectException();
		}
	}


	/**
	 * Reserves room for the unescaped text plus two quotes. Then it appends each run between
	 * escapes with one call; append(CharSequence, start, end) takes an end index, so the run is
	 * value[out, pos).
	 */
	private void string(@NonNull @Size(min=1) final String value) {
		builder.ensureCapacity(builder.length() + value.length() + 2);
		builder.append(QUOTE, 0, 1);
		int out = 0, pos = 0;
		for (final int len = value.length(); pos < len; ++pos) {
			final char current = value.charAt(pos);
			final char[] replacement;
			switch (current) {
			case '\"':
				replacement = CHAR_QUOTE;
				break;
			case '\t':
				replacement = CHAR_TAB;
				break;
			case '\r':
				replacement = CHAR_RETURN;
				break;
			case '\n':
				replacement = CHAR_NEWLINE;
				break;
			case '\\':
				replacement = CHAR_BACKSLASH;
				break;
			case '\b':
				replacement = CHAR_BACKSPACE;
				break;
			case '\f':
				replacement = CHAR_FORM_FEED;
				break;
			case '\u2028':
				replacement = CHAR_LINE_SEPARATOR;
				break;
			case '\u2029':
				replacement = CHAR_PARAGRAPH_SEPARATOR;
				break;
			default:
				// Control codes below 32 without a short escape become backslash-u plus four
				// lowercase hex digits; code 1 gives 0001.
				if (current > 31) {
					continue;
				}

				if (out != pos) {
					builder.append(value, out, pos);
					out = pos + 1;
				} else {
					out++;
				}
				// Bound to builder, so each escape is appended in sequence after the flushed run.
				if (formatter == null) {
					formatter = new Formatter(builder, null);
				}
				formatter.format((Locale)null, "\\u%04x", (int) current);
				continue;
			}

			// Flush the run before the escape; if out equals pos, the previous character was also
			// escaped, so only out moves past it.
			if (out != pos) {
				builder.append(value, out, pos);
				out = pos + 1;
			} else {
				out++;
			}
			builder.append(replacement, 0, replacement.length);
		}

		// Appends the tail after the last escape; an empty string gives just two quotes.
		if (out != pos) {
			builder.append(value, out, pos);
		}

		builder.append(QUOTE, 0, 1);
	}


	/** Returns the result. */
	@Override
	public String toString() {
		// Includes any text the builder held before construction, and does not check that every
		// array and object has ended.
		return builder.toString();
	}
}
