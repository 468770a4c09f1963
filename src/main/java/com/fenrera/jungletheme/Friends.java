/*
 * Keeps one in-memory copy of the player's friend lists: playing, invitable and a list synced from
 * a server. It also keeps their fetch times, and it stores everything as one JSON string in
 * Cocos2dx local storage. get builds and loads the instance and creates the websocket Controller
 * that syncPsFriends sends through. attemptUpdate refreshes at most once a day:
 * updatePlayingFriends stores the playing list and asks for invitable friends, and
 * updateInvitableFriends stores those and stamps lastUpdate. The server list arrives through
 * respHandler, and getRandomInvitable decodes pictures that downloadTopKInvitableFriends saved
 * under each friend's name.
 */
package com.fenrera.jungletheme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends{

  private static Context context = null;

  public static Controller friendsController = null;

  private static Friends friends = null;

  private JSONArray invitableFriends = new JSONArray();

  private JSONArray playingFriends = new JSONArray();

  private JSONArray psFriends = new JSONArray();

  /**
   * Seconds timestamp of the last completed two-step Facebook fetch; at 0 the next attemptUpdate
   * always fetches.
   */
  private long lastUpdate = 0;

  private long lastPsUpdate = 0;

  private int lastReqTo = 0;

  private int lastInviteTo = 0;

  private JSONObject sentAtMap = new JSONObject();

  private Friends(){}

  public static Friends get(){
    if (friends == null){
        friends = new Friends();
        // load runs only after the field is assigned, because load's failure path saves through
        // the static friends reference.
        friends.load();
    }

    if (friendsController == null){
        friendsController = new Controller("ws://friends.example:9000/ws");
    }

    return friends;
  }

  public static void setContext(Context ctx){
    context = ctx;
  }

  private boolean load(){
    boolean ret = true;
    try {
      // A missing key or unreadable string lands in the catch, which writes the current fields
      // (defaults on first run) back to storage so the next load succeeds; fields read before the
      // failing key keep their stored values.
      String jsonStr =  Cocos2dxLocalStorage.getItem("jm_friends.json");
      JSONObject json = new JSONObject(jsonStr);
      playingFriends = json.getJSONArray("playingFriends");
      invitableFriends = json.getJSONArray("invitableFriends");

      lastUpdate = json.getLong("lastUpdate");
      lastReqTo = json.getInt("lastReqTo");
      lastInviteTo = json.getInt("lastInviteTo");

      sentAtMap = json.getJSONObject("sentAtMap");

      psFriends = json.getJSONArray("psFriends");
      lastPsUpdate = json.getLong("lastPsUpdate");

    }
    catch(Exception e){
      friends.save();
      ret = false;
      Log.i("JungleTheme","Exception when reading friends data.");
    }
    return ret;
  }

  /**
   * Serializes the fields of the static instance rather than this, under the key load reads; a
   * serialization error is logged to Crashlytics and returns false.
   */
  public boolean save(){
    boolean ret = true;
    JSONObject json = new JSONObject();
    try {
      json.put("playingFriends", friends.playingFriends);
      json.put("invitableFriends", friends.invitableFriends);
      json.put("psFriends", friends.psFriends);

      json.put("lastUpdate", friends.lastUpdate);
      json.put("lastPsUpdate", friends.lastPsUpdate);
      json.put("lastReqTo", friends.lastReqTo);
      json.put("lastInviteTo", friends.lastInviteTo);

      json.put("sentAtMap", friends.sentAtMap);

      Cocos2dxLocalStorage.setItem("jm_friends.json", json.toString());
    }
    catch(Exception e){
      Crashlytics.logException(e);
      ret = false;
    }
    return ret;
  }

  public static void attemptUpdate(){
    if(friends == null){
      try {
        friends = Friends.get();
      }
      catch(Exception e){
        Crashlytics.logException(e);
        return;
      }
    }

    Log.i("JungleTheme", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");
    long now = Util.getCurrentTimestamp();

    // Timestamps are in seconds, so 86400 is one day: a lastUpdate of 0 always fetches, and one
    // from an hour ago is skipped.
    if(now - friends.lastUpdate > 86400){
      FacebookWrapper.getPlayingFriends();
    }
    else {
        Log.i("JungleTheme", "DEBUG:: Unable to fetch friends right now " + friends.lastUpdate);
    }

    // The server list is checked on its own daily clock whether or not the Facebook fetch ran.
    attemptPsFriendsUpdate();
  }

  public static void attemptPsFriendsUpdate(){
    if(friends == null){
      try {
        friends = Friends.get();
      }
      catch(Exception e){
        Crashlytics.logException(e);
        return;
      }
    }
    Log.i("JungleTheme", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");
    long now = Util.getCurrentTimestamp();

    if(now - friends.lastPsUpdate > 86400){
      syncPsFriends();
    }
    else {
        Log.i("JungleTheme", "DEBUG:: Unable to fetch friends right now ");
    }
  }

  /**
   * Clears every list and timestamp in memory only; storage keeps the old data until save runs,
   * and the instance must already exist.
   */
  public static void reset(){
    Log.d("JungleTheme", "DEBUG:: reset friends called");
    friends.invitableFriends = new JSONArray();
    friends.playingFriends = new JSONArray();
    friends.psFriends = new JSONArray();

    friends.lastUpdate = 0;
    friends.lastPsUpdate = 0;

    friends.lastReqTo = 0;
    friends.lastInviteTo = 0;

    friends.sentAtMap = new JSONObject();
  }

  public static void updatePlayingFriends(JSONObject json)  {
    try {
      if(friends == null){
        try {
            friends = Friends.get();
        }
        catch(Exception e){
            Crashlytics.logException(e);
            return;
        }
      }

      // Reloading first keeps the stored invitable list, timestamps and map, so only the playing
      // list is replaced before saving.
      friends.load();

      friends.playingFriends = json.getJSONArray("data");
      friends.save();

      // lastUpdate is not stamped here but in updateInvitableFriends, so if that second step never
      // completes the daily fetch stays due.
      FacebookWrapper.getInvitableFriends();
    }
    catch (Exception e){
        Crashlytics.logException(e);
    }
  }

  public static void updateInvitableFriends(JSONObject json){
    try {
      if(friends == null){
        friends = Friends.get();
      }

      if(friends != null) {
        friends.load();
        friends.invitableFriends = json.getJSONArray("data");
        Log.i("JungleTheme","Invitable friends:" + friends.invitableFriends.length());

        // Stamping lastUpdate here marks both steps done and starts the one-day wait in
        // attemptUpdate.
        friends.lastUpdate = Util.getCurrentTimestamp();
        friends.save();
        Log.i("JungleTheme","DEBUG:: Friends fetched:" + friends.invitableFriends.length() + ";" + friends.playingFriends.length());
        Flags flags = Flags.get();
        flags.setFriendsFetched(true);
        flags.save("friends");
        Track.setContext(context);
        Game.setContext(context);
      }
    } catch (Exception e) {
        Crashlytics.logException(e);
    }
  }

  /**
   * Returns -2 with no instance and -3 for an empty list. A draw at or above the list length falls
   * back to index 0.
   */
  public static int getRandomInvitableIndex() {
    int temp = 0;
    // Get random index from invitable friend list
    if (friends == null) {
      temp = -2;
    } else {
      int flen = friends.invitableFriends.length();
      if (flen == 0) {
        temp = -3;
      } else {
        // With 4 friends, a draw of 7 falls back to 0 and a draw of 2 stays 2.
        int rand = Util.getRandomIntInRange(0, 10);

        temp = rand < flen ? rand : temp;
      }
    }
    return temp;
  }
  /**
   * Fills the first cnt slots of both arrays and returns the last index used, or -2/-3 from
   * getRandomInvitableIndex, -4 when a picture file can't be decoded, -1 on a JSON error.
   */
  public static int getRandomInvitable(Bitmap[] invitableFriendsData, String[] friendIds, int cnt){
    int temp = -1;
    // Get random index from invitable friend list
    int rand = getRandomInvitableIndex();
    if (rand == -1 || rand == -2 || rand == -3) {
      temp = rand;
    } else {
      int flen = friends.invitableFriends.length();
      try {
        for(int i = 0; i < cnt; i++) {
          // The step grows with i: from a start of 2 with 5 friends and cnt 3 the indices are 2,
          // 3, then 5, which wraps to 0, and 0 is returned.
          rand = (rand + i) % 10;
          if (rand >= flen) {
            rand = 0;
          }

          JSONObject friend = friends.invitableFriends.getJSONObject(rand);
          friendIds[i] = friend.getString("name");

          invitableFriendsData[i] = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/" + friendIds[i] + ".jpg");
          if(invitableFriendsData[i] == null) {
            return -4;
          }
        }
        temp = rand;
      } catch(Exception e) {
        Crashlytics.logException(e);
        temp = -1;
      }
    }
    return temp;
  }

  public static void syncPsFriends(){
    Log.i("JungleTheme", "Attempting to sync ps friends");
    try {
      // A User.get failure is only logged; the base map is read either way.
      User.get();
    }
    catch(Exception e){
      Crashlytics.logException(e);
    }

    HashMap<String, String> base = User.getBaseMap();

    // All three credentials must be non-empty; otherwise nothing is sent and lastPsUpdate keeps
    // its old value, so the next attemptPsFriendsUpdate tries again.
    if(base.get("fbAccessToken").equals("") || base.get("refId").equals("") || base.get("fbid").equals("")){
      Log.i("JungleTheme", "Not yet ready to fetch ps friends");
      return;
    }

    friendsController.sendRequest("psfriends","sync", base);
  }

  public static void respHandler(String type, JSONObject data, boolean success){
    if(type.equals("sync")){
      if(success){
        try {
          // The psfriends field holds a JSON string, parsed a second time to reach its Friends
          // array; only a successful sync replaces the list and stamps lastPsUpdate.
          String friendsStr = data.getString("psfriends");
          JSONObject friendsJSON = new JSONObject(friendsStr);
          friends.psFriends = friendsJSON.getJSONArray("Friends");
          friends.lastPsUpdate = Util.getCurrentTimestamp();
          friends.save();
        }
        catch(Exception e){
          Crashlytics.logException(e);
        }
      }
    }
  }

  /**
   * cnt must not exceed the invitable list length, or getJSONObject throws JSONException. Each
   * friend's picture is downloaded into "name.jpg", the file getRandomInvitable reads; the log
   * lists them as "url,name.jpg;".
   */
  public static void downloadTopKInvitableFriends(int cnt) throws JSONException {
    Log.d("JungleTheme", "starting download top k friends");
    // download the first cnt invitable friends' pictures
    String reqUrls = "";
    for(int i = 0; i < cnt; ++i) {
      JSONObject friend = friends.invitableFriends.getJSONObject(i);
      reqUrls += friend.getJSONObject("picture").getJSONObject("data").getString("url") + "," + friend.getString("name") + ".jpg;";
      Util.downloadFile(friend.getString("name") + ".jpg", friend.getJSONObject("picture").getJSONObject("data").getString("url"),"", "", "");
    }
    Log.d("JungleTheme", "downloading invitable friends " + reqUrls);
  }

  public String getFbPicUrl(String id){
    // Builds the Graph picture address for a 200 by 200 image of the given id.
    return "https://graph.facebook.com/" + id + "/picture?type=normal&width=200&height=200";
  }

}
