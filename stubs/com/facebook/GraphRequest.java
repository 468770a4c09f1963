/*
 * Stand-in for the Facebook SDK's graph request. It answers from the stand-in's social graph
 * (see FacebookSdk), on the main looper as the real one does: a path the graph holds gives its
 * object, with "data" cut to the "limit" parameter; any other path gives an error response.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    public void executeAsync() {
        Log.i("Facebook", method + " " + graphPath + " " + parameters);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(respond());
            }
        });
    }

    private GraphResponse respond() {
        JSONObject graph = FacebookSdk.getGraph();
        if (accessToken.isExpired() || !graph.has(graphPath)) {
            return new GraphResponse(null, "Unknown path components: " + graphPath);
        }
        try {
            JSONObject body = new JSONObject(graph.getJSONObject(graphPath).toString());
            JSONArray data = body.optJSONArray("data");
            String limit = parameters.getString("limit");
            if (data != null && limit != null) {
                JSONArray cut = new JSONArray();
                for (int i = 0; i < data.length() && i < Integer.parseInt(limit); i++) {
                    cut.put(data.get(i));
                }
                body.put("data", cut);
            }
            return new GraphResponse(body, null);
        } catch (Exception e) {
            return new GraphResponse(null, e.toString());
        }
    }

    public interface Callback {

        void onCompleted(GraphResponse response);
    }
}
