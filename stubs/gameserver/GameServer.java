/*
 * Stand-in for the game's server (not part of this project): a small websocket server on this
 * machine that answers the two requests the app sends.
 *   track/sync      keeps the tracking records sent and answers success with the request's
 *                   trackId and the number of records saved.
 *   psfriends/sync  remembers the player (refId, fbid, name) and answers with the other players
 *                   it knows, as {"psfriends": "{\"Friends\":[...]}"}.
 * Run alone with its main, or start it from a test. The app reaches it through the host names in
 * its code, which the hosts file in stubs/ points at this machine.
 */
package gameserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends WebSocketServer {
    public static final int TRACKING_PORT = 9993;
    public static final int FRIENDS_PORT = 9000;

    private final List<JSONObject> records = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, JSONObject> players = new LinkedHashMap<String, JSONObject>();

    public GameServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new GameServer(TRACKING_PORT).start();
        new GameServer(FRIENDS_PORT).start();
    }

    /**
     * The tracking records received so far, in order.
     */
    public List<JSONObject> records() {
        return new ArrayList<JSONObject>(records);
    }

    @Override
    public void onStart() {
        System.out.println("GameServer: listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("GameServer: client connected on port " + getPort());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("GameServer: received " + message);
        try {
            JSONObject request = new JSONObject(message);
            String module = request.getString("module");
            String action = request.getString("action");
            JSONObject data = request.getJSONObject("data");
            JSONObject answer = new JSONObject();
            boolean success = true;
            if ("track".equals(module) && "sync".equals(action)) {
                JSONArray tracking = new JSONArray(data.getString("tracking"));
                for (int i = 0; i < tracking.length(); i++) {
                    records.add(tracking.getJSONObject(i));
                }
                answer.put("trackId", data.getString("trackId"));
                answer.put("savedCount", "" + tracking.length());
            } else if ("psfriends".equals(module) && "sync".equals(action)) {
                answer.put("psfriends", new JSONObject().put("Friends", syncPlayer(data)).toString());
            } else {
                success = false;
            }
            JSONObject response = new JSONObject();
            response.put("module", module);
            response.put("action", action);
            response.put("success", success);
            response.put("data", answer);
            conn.send(response.toString());
        } catch (Exception e) {
            System.out.println("GameServer: bad request " + e);
        }
    }

    private synchronized JSONArray syncPlayer(JSONObject data) throws Exception {
        JSONObject player = new JSONObject();
        player.put("refId", data.getString("refId"));
        player.put("fbid", data.getString("fbid"));
        player.put("name", data.optString("name"));
        players.put(player.getString("refId"), player);
        JSONArray others = new JSONArray();
        for (JSONObject known : players.values()) {
            if (known != player) {
                others.put(known);
            }
        }
        return others;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("GameServer: client left (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("GameServer: " + ex);
    }
}
