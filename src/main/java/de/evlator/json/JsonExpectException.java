/*
 * Thrown by both writers on an out-of-order call or a non-finite number.
 */
package de.evlator.json;

final class JsonExpectException extends JsonException {
}
