/*
 * Stand-in for the Autobahn websocket connection, under the obfuscated name the project's
 * Connection uses: a(uri, handler) connects, a(text) sends. It hands the work on to
 * Java-WebSocket; every connect opens a new socket, and the handler is called on the main looper.
 */
package a.a.a;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class d {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;

    public void a(String wsUri, final f connectionHandler) throws e {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (Exception ex) {
            throw new e("Bad websocket URI: " + wsUri);
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new e("Unsupported websocket scheme: " + wsUri);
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
                handler.post(() -> connectionHandler.onClose(code, reason));
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Autobahn", "Websocket error: " + ex);
            }
        };
        client.connect();
    }

    public void a(String payload) {
        Log.i("Autobahn", "Sending " + payload);
        client.send(payload);
    }
}
