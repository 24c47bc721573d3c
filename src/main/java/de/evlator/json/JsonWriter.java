/*
 * Declares the token-by-token JSON writing calls shared by JsonStreamWriter, which writes to a
 * stream, and JsonStringer, which builds a string. Each call returns the writer for chaining, and
 * an out-of-order call throws JsonException. Inside an object, each value follows a name() call.
 */
package de.evlator.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.IOException;

/**
 * A simple json writer.
 */
public interface JsonWriter {
	@NonNull
	JsonWriter beginArray() throws IOException, JsonException;

	@NonNull
	JsonWriter beginObject() throws IOException, JsonException;

	@NonNull
	JsonWriter endArray() throws IOException, JsonException;

	@NonNull
	JsonWriter endObject() throws IOException, JsonException;

	@NonNull
	JsonWriter name(@NonNull String name) throws IOException, JsonException;

	@NonNull
	JsonWriter nullValue() throws IOException, JsonException;

	@NonNull
	JsonWriter value(double value) throws IOException, JsonException;

	@NonNull
	JsonWriter value(float value) throws IOException, JsonException;

	@NonNull
	JsonWriter value(int value) throws IOException, JsonException;

	@NonNull
	JsonWriter value(long value) throws IOException, JsonException;

	/**
	 * In both implementations, a null string writes the JSON null literal.
	 */
	@NonNull
	JsonWriter value(@Nullable @Size(min=1) String value) throws IOException, JsonException;

	@NonNull
	JsonWriter value(boolean value) throws IOException, JsonException;
}
