/*
 * Stand-in for the Autobahn websocket connection: connect(uri, handler) connects,
 * sendTextMessage(text) sends. It hands the work on to Java-WebSocket; every connect opens a new
 * socket, and the handler is called on the main looper.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;

    public void connect(String wsUri, final WebSocketHandler connectionHandler) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (Exception ex) {
            throw new WebSocketException("Bad websocket URI: " + wsUri);
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("Unsupported websocket scheme: " + wsUri);
        }
        Log.i("Autobahn", "Connecting to " + wsUri);
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.post(connectionHandler::onOpen);
            }

            @Override
            public void onMessage(final String message) {
                handler.post(() -> connectionHandler.onTextMessage(message));
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                // Java-WebSocket's close code and reason are passed on unchanged, whereas the
                // Autobahn library gives its handler its own small close codes.
                handler.post(() -> connectionHandler.onClose(code, reason));
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Autobahn", "Websocket error: " + ex);
            }
        };
        client.connect();
    }

    public void sendTextMessage(String payload) {
        Log.i("Autobahn", "Sending " + payload);
        client.send(payload);
    }
}
