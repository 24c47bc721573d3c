/*
 * Final, package-private JsonException subtype that adds no members of its own.
 */
package de.evlator.json;

final class JsonEOFException extends JsonException {
}
