/*
 * Abstract checked base type for the package's JSON exceptions; it adds no members.
 */
package de.evlator.json;

public abstract class JsonException extends Exception {
}
