/*
 * Stand-in for the Autobahn websocket library's connection handler. Its methods are called on the
 * main looper.
 */
package de.tavendo.autobahn;

public interface WebSocketHandler {

    void onOpen();

    void onTextMessage(String payload);

    void onClose(int code, String reason);
}
