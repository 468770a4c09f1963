/*
 * Holds one shared user profile read from the "jm_user.json" item in local storage. get() needs
 * setContext() first. It creates the instance once but reloads it on every call. getRefId reloads
 * while the id is still empty, so a profile stored later is picked up. The static helpers read the
 * shared instance.
 */
package com.fenrera.jungletheme;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Encapsulates User data.
 * Responsible for loading user from local storage.
 *
 */
public class User {
	/**
	 * Every field starts as "", so getters return empty strings until a profile loads.
	 */
	private String refId;
	private String name;
	private String email;
	private String gender;
	private String fbid;
	private String curDevice;
	private String deviceHash;
	private String infoHash;
	private String created;
	
	private static User user = null;
	private static Context context = null;

	private User() {
		refId = "";
		name = "";
		email = "";
		gender = "";
		fbid = "";
		curDevice = "";
		deviceHash = "";
		infoHash = "";
		created = "";
	}

	public static User get() throws Exception {
		if (context != null) {
			if (user == null) {
				user = new User();
			}
			user.load();
		} else {
			throw new Exception("User context must be initialized before asking for user object.");
		}
		return user;
	}

	public static void setContext(Context c) {
		context = c;
	}
	
	/**
	 * Fields are set one at a time. If a key is missing, fields read earlier keep their new
	 * values, the rest keep their old ones, Analytics is not updated, and the result is false.
	 */
	private boolean load() {
		boolean retVal = true;
		try {
			String jsonStr = Cocos2dxLocalStorage.getItem("jm_user.json");
			JSONObject json = new JSONObject(jsonStr);
			this.refId = json.getString("refId");
			this.name = json.getString("name");
			this.email = json.getString("email");
			this.gender = json.getString("gender");
			this.fbid = json.getString("fbid");
			this.curDevice = json.getString("curDevice");
			this.deviceHash = json.getString("deviceHash");
			this.infoHash = json.getString("infoHash");
			this.created = json.getString("created");
			Analytics.setUserId(this.refId);
		} catch (Exception e) {
			Log.i("JungleTheme", "No data for user yet.");
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Calls load() on each access while the id is empty.
	 */
	public String getRefId() {
		if (this.refId == null || "".equals(this.refId)) {
			load();
		}
		return this.refId;
	}

	public String getName() {
		return this.name;
	}

	public String getEmail() {
		return this.email;
	}

	public String getGender() {
		return this.gender;
	}

	public String getFbid() {
		return this.fbid;
	}

	public String getCurDevice() {
		return this.curDevice;
	}

	public String getDeviceHash() {
		return this.deviceHash;
	}

	public String getInfoHash() {
		return this.infoHash;
	}

	public String getCreated() {
		return this.created;
	}

	/**
	 * Example: refId "abc" with factor 3 gives "abc_3_" followed by the timestamp. "unknown" is
	 * used before any user exists.
	 */
	public static String getPurchaseToken(int factor) {
		return (user != null ? user.getRefId() : "unknown") + "_" + factor
				+ "_" + Util.getCurrentTimestamp();
	}

	/**
	 * Needs get() to have run. With no user, the first getter call throws to the caller.
	 */
	public static HashMap<String, String> getBaseMap() {
		HashMap<String, String> params = new HashMap<String, String>();
		String fbAccessToken = FacebookWrapper.getAccessToken();
		params.put("refId", user.getRefId());
		params.put("name", user.getName());
		params.put("email", user.getEmail());
		params.put("gender", user.getGender());
		params.put("fbid", user.getFbid());
		params.put("fbAccessToken", fbAccessToken);
		params.put("curDevice", user.getCurDevice());
		params.put("infoHash", user.getInfoHash());
		params.put("deviceHash", user.getDeviceHash());
		params.put("createdAt", user.getCreated());
		return params;
	}

}
