/*
 * Streams JSON text to a Writer one token at a time and checks that the calls arrive in a valid
 * order. A stack of scope codes, with scopePos at its top, records the current state: the
 * top-level document, an empty or nonempty array or object, or a name that still waits for its
 * value. Each value-writing call, including beginObject and beginArray, first calls value(), which
 * writes the comma or colon and advances the top state, or throws JsonExpectException where no
 * value may appear. The begin calls push a new scope and the end calls pop it. close() requires
 * every container to have ended.
 */
package de.evlator.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Formatter;
import java.util.Locale;

/**
 * A writer for streams.
 */
public final class JsonStreamWriter implements JsonWriter, Closeable {
	/**
	 * Scope codes held in the scope stack; they are only compared for equality, so only their
	 * distinctness matters.
	 */
	private static final int SCOPE_CLOSED = 1;
	private static final int SCOPE_DANGLING_NAME = 2;
	private static final int SCOPE_EMPTY_ARRAY = 3;
	private static final int SCOPE_EMPTY_DOCUMENT = 4;
	private static final int SCOPE_EMPTY_OBJECT = 5;
	private static final int SCOPE_NONEMPTY_ARRAY = 6;
	private static final int SCOPE_NONEMPTY_DOCUMENT = 7;
	private static final int SCOPE_NONEMPTY_OBJECT = 8;

	/**
	 * Tokens and escape sequences kept as char arrays so they can be written with write(char[],
	 * off, len) without building strings; booleans are output as the digits 1 and 0.
	 */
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
	 * Created the first time a control character needs a hex escape, then reused; close() drops
	 * it.
	 */
	private Formatter formatter;
	/**
	 * Slot 0 holds the document state, and each slot above it belongs to one open array or object.
	 */
	private int[] scope = {SCOPE_EMPTY_DOCUMENT, 0, 0, 0};
	/**
	 * Index of the current scope; 0 means no array or object is open.
	 */
	private int scopePos;
	private final Writer writer;


	/**
	 * Creates a new json writter to be closed with {@link #close()}.
	 */
	public JsonStreamWriter(@NonNull final Writer writer) {
		this.writer = writer;
	}


	/**
	 * Creates a new json writter to be closed with {@link #close()}.
	 */
	public JsonStreamWriter(@NonNull final OutputStream os) {
		// Encodes characters as UTF-8; close() closes this OutputStreamWriter and, through it, the
		// stream.
		this(new OutputStreamWriter(os, Charset.forName("utf-8")));
	}


	/**
	 * A document with no value written also closes without error.
	 */
	@Override
	public void close() throws IOException {
		// A nonzero top means an array or object is still open, so the writer is left open and
		// IOException is thrown.
		if (scopePos != 0) {
			throw new IOException();
		} else if (scope[0] == SCOPE_CLOSED) {
			// A second close is a no-op.
			return;
		}
		// Marking slot 0 closed makes any later value, name or container call throw
		// JsonExpectException.
		scope[0] = SCOPE_CLOSED;
		writer.close();
		formatter = null;
	}


	/**
	 * Moves the top up one slot and stores next there, first copying the stack into an array four
	 * slots longer when the top reaches the end; with three containers open, opening a fourth
	 * grows it from 4 to 8 slots.
	 */
	private void push(final int next) {
		if (++scopePos == scope.length) {
			final int[] array = new int[scope.length + 4];
			System.arraycopy(scope, 0, array, 0, scope.length);
			scope = array;
		}
		scope[scopePos] = next;
	}


	@Override
	@NonNull
	public JsonStreamWriter beginObject() throws IOException, JsonException {
		// An object may start only at document start, inside an array or after a name.
		switch (scope[scopePos]) {
		case SCOPE_CLOSED:
		case SCOPE_NONEMPTY_DOCUMENT:
		case SCOPE_NONEMPTY_OBJECT:
		case SCOPE_EMPTY_OBJECT:
			throw new JsonExpectException();
		}

		// value() must run before push so that its separator and nonempty mark apply to the
		// enclosing scope, not to the new one.
		value();
		push(SCOPE_EMPTY_OBJECT);
		writer.write(OBJECT_OPEN, 0, 1);
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter name(@NonNull final String name) throws IOException, JsonException {
		// A comma goes before every name except the first; outside an object a name is rejected.
		if (scope[scopePos] == SCOPE_NONEMPTY_OBJECT) {
			writer.write(COMMA, 0, 1);
		} else if (scope[scopePos] != SCOPE_EMPTY_OBJECT) {
			throw new JsonExpectException();
		}

		// The dangling-name state makes the next value write the colon, and it rejects a second
		// name or endObject until that value arrives.
		scope[scopePos] = SCOPE_DANGLING_NAME;
		string(name);
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter endObject() throws IOException, JsonException {
		if (scope[scopePos] != SCOPE_EMPTY_OBJECT && scope[scopePos] != SCOPE_NONEMPTY_OBJECT) {
			throw new JsonExpectException();
		}

		// The parent needs no update, because value() already marked it nonempty when the object
		// began.
		scopePos--;
		writer.write(OBJECT_CLOSE, 0, 1);
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter beginArray() throws IOException, JsonException {
		// Same checks and order as beginObject, but an empty-array scope is pushed.
		switch (scope[scopePos]) {
		case SCOPE_CLOSED:
		case SCOPE_NONEMPTY_DOCUMENT:
		case SCOPE_NONEMPTY_OBJECT:
		case SCOPE_EMPTY_OBJECT:
			throw new JsonExpectException();
		}

		value();
		push(SCOPE_EMPTY_ARRAY);
		writer.write(ARRAY_OPEN, 0, 1);
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter endArray() throws IOException, JsonException {
		// The array scope is popped only if the top is an array.
		if (scope[scopePos] != SCOPE_EMPTY_ARRAY && scope[scopePos] != SCOPE_NONEMPTY_ARRAY) {
			throw new JsonExpectException();
		} else if (scope[--scopePos] == SCOPE_DANGLING_NAME) {
			scope[scopePos] = SCOPE_NONEMPTY_OBJECT;
		}

		writer.write(ARRAY_CLOSE, 0, 1);
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter value(final boolean value) throws IOException, JsonException {
		value();
		writer.write(value ? BOOLEAN_TRUE : BOOLEAN_FALSE, 0, 1);
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter value(final int value) throws IOException, JsonException {
		value();
		writer.write(Integer.toString(value, 10));
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter value(final long value) throws IOException, JsonException {
		value();
		writer.write(Long.toString(value, 10));
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter value(final float value) throws IOException, JsonException {
		// Checked before value() so that a rejected NaN or infinity writes no separator and leaves
		// the scope unchanged.
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new JsonExpectException();
		}

		value();
		writer.write(Float.toString(value));
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter value(final double value) throws IOException, JsonException {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new JsonExpectException();
		}

		value();
		writer.write(Double.toString(value));
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter value(@Nullable @Size(min=1) final String value) throws IOException, JsonException {
		// A null string writes the null literal, as nullValue() does; any other string is quoted
		// and escaped by string().
		value();
		if (value == null) {
			writer.write(NULL, 0, 4);
		} else {
			string(value);
		}
		return this;
	}


	@Override
	@NonNull
	public JsonStreamWriter nullValue() throws IOException, JsonException {
		value();
		writer.write(NULL, 0, 4);
		return this;
	}


	/**
	 * Comma before every array element except the first, colon after a pending name, and empty
	 * states become nonempty. Only one top-level value is allowed; a finished document, an object
	 * that expects a name, or a closed writer throws.
	 */
	private void value() throws IOException, JsonException {
		if (scope[scopePos] == SCOPE_NONEMPTY_ARRAY) {
			writer.write(COMMA, 0, 1);
		} else if (scope[scopePos] == SCOPE_DANGLING_NAME) {
			scope[scopePos] = SCOPE_NONEMPTY_OBJECT;
			writer.write(COLON, 0, 1);
		} else if (scope[scopePos] == SCOPE_EMPTY_ARRAY) {
			scope[scopePos] = SCOPE_NONEMPTY_ARRAY;
		} else if (scope[scopePos] == SCOPE_EMPTY_DOCUMENT) {
			scope[scopePos] = SCOPE_NONEMPTY_DOCUMENT;
		} else {
			throw new JsonExpectException();
		}
	}


	/**
	 * Writes value between quotes and copies each run of characters that needs no escape with one
	 * write call. out marks the start of the pending run: at an escaped character at pos,
	 * out..pos-1 is flushed and out moves past pos. For a, quote, b it writes a, then
	 * backslash-quote, then b after the loop.
	 */
	private void string(@NonNull @Size(min=1) final String value) throws IOException {
		writer.write(QUOTE, 0, 1);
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
				// Characters above 31 pass through; lower control codes without a short escape
				// become backslash-u with four lowercase hex digits, so code 31 gives 001f.
				if (current > 31) {
					continue;
				}

				// The else branch handles an escape that follows another escape directly, where
				// the run is empty and out only steps past pos.
				if (out != pos) {
					writer.write(value, out, pos - out);
					out = pos + 1;
				} else {
					out++;
				}
				// The Formatter appends to the writer itself, so the escape lands after the
				// flushed run; the null locale applies no localization.
				if (formatter == null) {
					formatter = new Formatter(writer, null);
				}
				formatter.format((Locale)null, "\\u%04x", (int) current);
				continue;
			}

			if (out != pos) {
				writer.write(value, out, pos - out);
				out = pos + 1;
			} else {
				out++;
			}
			writer.write(replacement, 0, replacement.length);
		}

		// Flushes the tail after the last escape, or the whole string if nothing needed escaping;
		// an empty string writes just the two quotes.
		if (out != pos) {
			writer.write(value, out, pos - out);
		}

		writer.write(QUOTE, 0, 1);
	}
}
