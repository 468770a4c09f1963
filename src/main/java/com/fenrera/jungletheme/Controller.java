package com.fenrera.jungletheme;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Speaks to one game server over its websocket Connection. Requests go out as
 * {"module", "action", "data"}; responses come back as {"module", "action", "success", "data"}
 * and are handed to the module that asked.
 */
public class Controller {

	private final Connection connection;

	public Controller(String uri) {
		connection = new Connection(uri, this);
	}

	public void sendRequest(String module, String action, HashMap<String, String> params) {
		try {
			JSONObject request = new JSONObject();
			request.put("module", module);
			request.put("action", action);
			request.put("data", new JSONObject(params));
			connection.sendMsg(request.toString());
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	public void clearPreviousMessages() {
		connection.clearMsgQueue();
	}

	public void processResponse(String payload) {
		try {
			JSONObject response = new JSONObject(payload);
			String module = response.getString("module");
			String action = response.getString("action");
			boolean success = response.getBoolean("success");
			JSONObject data = response.getJSONObject("data");
			if (module.equals("track")) {
				Track.respHandler(action, data, success);
			} else if (module.equals("psfriends")) {
				Friends.respHandler(action, data, success);
			} else {
				Log.i("JungleTheme", "Unknown module received from server:" + payload);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
