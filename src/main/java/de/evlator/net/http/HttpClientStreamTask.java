/*
 * Declares no members of its own and only inherits the state and callback hooks of HttpClientTask.
 */
package de.evlator.net.http;

public abstract class HttpClientStreamTask extends HttpClientTask {

}
