/*
 * Stand-in for the Autobahn websocket library's connection exception.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
