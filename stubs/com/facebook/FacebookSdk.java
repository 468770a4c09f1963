/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here). sdkInitialize loads the
 * small social graph that this stand-in answers from: facebook_graph.json in stubs/, read from
 * the class path.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class FacebookSdk {
    private static JSONObject graph;

    public static void sdkInitialize(Context context) {
        try (InputStream in = FacebookSdk.class.getResourceAsStream("/facebook_graph.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            graph = new JSONObject(scanner.useDelimiter("\\A").next());
            Log.i("Facebook", "SDK initialized with the graph of " + getGraph().getJSONObject("/me"));
        } catch (Exception e) {
            throw new FacebookException("No social graph: " + e);
        }
    }

    public static JSONObject getGraph() {
        return graph;
    }
}
