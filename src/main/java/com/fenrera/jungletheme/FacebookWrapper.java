/*
 * Connects the Facebook SDK to a script layer. A singleton created on demand registers
 * game-request, link-share and login callbacks on one shared CallbackManager. Each outcome becomes
 * a JSON object passed to Util.sendJSCallBack under a single function name. setActivity must run
 * before get(), because get() returns null without an activity and the constructor starts the SDK
 * with it. Static entry points take comma-separated or JSON strings from the script side, and
 * several of them use fbWrapperObj directly, so get() or login() must have created it first. Graph
 * API responses are written to Cocos2dx local storage, and only the storage key is sent back.
 */
package com.fenrera.jungletheme;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.fenrera.junglematch.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {
    static final String TAG = "JungleTheme/FB";
    /**
     * The single instance, set by get() or login(). appRequests, logout and shareLink read it
     * directly, without creating it.
     */
    static FacebookWrapper fbWrapperObj;

    /**
     * JSON keys and type values used in every payload sent to the script callback; the TYPE key
     * tells the script which flow (login, appRequest, linkShare, api) a payload belongs to.
     */
    public static final String TYPE_LOGIN = "login", SUCCESS = "success", ACCESS_TOKEN = "accessToken",
            GRANTED_PERMISSIONS = "permissions", TYPE = "type", TYPE_API = "api", API_ID = "apiId", KEY_REQ_ID = "request",
            TYPE_APP_REQUEST = "appRequest", KEY_TO = "to", KEY_POST_ID = "postId", KEY_ERROR = "error", TYPE_LOGOUT = "logout";
    /**
     * Placed under the request key when a game request is cancelled or fails, because no real
     * request id exists then.
     */
    public static final int FBERROR = -2;

    /**
     * Ids passed to onApi as apiId; they also become part of the storage key. Only REQ_FRIENDS and
     * REQ_INVITABLE_FRIENDS get extra handling when a response arrives.
     */
    private static final int REQ_FRIENDS = 1, REQ_INVITABLE_FRIENDS = 2, REQ_ALL_OPEN = 3, REQ_DELETE_OPEN = 4, REQ_PHOTO_UPLOAD = 5;
    public static final String TYPE_LINK_SHARE = "linkShare";
    /**
     * If this text appears anywhere in the scope string given to login, the whole list is
     * requested as publish permissions instead of read permissions.
     */
    static final String PUBLISH_ACTIONS = "publish_actions";
    /**
     * Name of the script function that receives every payload built in this class.
     */
    private static final String CALLBACK_FUNCTION = "fbWrapperObj.jsbCallBack";
    /**
     * Shared by the game request dialog, share dialog and login manager; initFbSDK replaces it
     * each time it runs.
     */
    private static CallbackManager callbackManager;
    /**
     * Static, so all instances and static methods share it; the SDK, both dialogs and login all
     * use it.
     */
    private static Activity activity = null;

    public static void setActivity(Activity activity) {
        FacebookWrapper.activity = activity;
    }

    public GameRequestDialog grd;

    public GameRequestDialog getGrd() {
        return grd;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public LoginManager loginManager;
    private ShareDialog shareDialog;

    /**********************
     * Init functions
     **********************/

    private FacebookWrapper() {
       // Only get() and login() reach this private constructor, and only while fbWrapperObj is
       // null, so SDK setup normally happens once per process.
       initFbSDK();
    }

    /**
     * Returns null, with only a log line, when setActivity has not been called; callers must check
     * the result before using it.
     */
    public static FacebookWrapper get() {
        if (activity == null) {
            Log.e("JungleTheme", "Please set activity b4 init");
            return null;
        }
        if (fbWrapperObj == null) {
            fbWrapperObj = new FacebookWrapper();
        }
        return fbWrapperObj;
    }

    /**
     * Starts the SDK, builds the callback manager, then wires three callback sets in turn. Any
     * exception is logged to Crashlytics and swallowed, so fields assigned after the failing step
     * stay null.
     */
    public void initFbSDK() {
        try {
            Log.i("JungleTheme", "Setting activity in FB sdk:" + activity);
            FacebookWrapper.setActivity(FacebookWrapper.activity);
            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();

            // Results of game requests shown by appRequests arrive in the callback registered
            // here.
            grd = new GameRequestDialog(activity);
            grd.registerCallback(callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            String id = result.getRequestId();
                            Log.i("JungleTheme/GRD", "" + result.getRequestRecipients());
                            Log.i("JungleTheme/GRD", "" + id);
                            JSONObject obj = new JSONObject();
                            // Set when the joined recipient text is empty. In that case the player
                            // sees a message and the script receives no callback at all.
                            boolean showNoFriendsError = false;
                            try {
                                obj.put(TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                obj.put(KEY_REQ_ID, id);
                                obj.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                                List<String> recepients = result.getRequestRecipients();
                                StringBuilder builder = new StringBuilder();
                                // Each id is followed by a comma, and the trailing comma is
                                // trimmed further down.
                                for (String str : recepients) {
                                    builder.append(str + ",");
                                }
                                String usersList = builder.toString();
                                // userCount is the length of the joined text. For example,
                                // ["12","345"] gives "12,345,", which is 7 long and is trimmed to
                                // "12,345"; Analytics gets the number of recipients, 2.
                                int userCount = usersList.length();
                                if (userCount <= 0)
                                    showNoFriendsError = true;
                                else {
                                    usersList = usersList.substring(0, userCount - 1);
                                    obj.put(KEY_TO, usersList);
                                    // Analytics receives the list size, not the text length held
                                    // in userCount.
                                    Analytics.invite("request", "any", recepients.size());
                                }

                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }
                            if (showNoFriendsError)
                                Util.showMessage(FacebookWrapper.activity.getResources().getString(R.string.no_friends));
                            else
                                Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                        }

                        @Override
                        public void onCancel() {
                            Log.e("JungleTheme", "error cancel");
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put(TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                // The request key holds FBERROR (-2) here instead of an id, and
                                // success holds CANCEL (1).
                                obj.put(KEY_REQ_ID, FBERROR);
                                obj.put(SUCCESS, FacebookWrapper.LOGIN_RESULT.CANCEL.getValue());
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }
                            Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                        }

                        @Override
                        public void onError(FacebookException error) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put(TYPE, FacebookWrapper.TYPE_APP_REQUEST);
                                obj.put(KEY_REQ_ID, FBERROR);
                                obj.put(SUCCESS, FacebookWrapper.LOGIN_RESULT.ERROR.getValue());
                                // Unlike cancel, the error text is included so the script can
                                // report it.
                                obj.put(KEY_ERROR, error.getLocalizedMessage());
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                            }
                            Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                        }
                    });

            shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "share link success");
                    JSONObject obj = new JSONObject();
                    try {
                        // Share payloads carry type linkShare, so the script can tell them apart
                        // from game request results on the same callback.
                        obj.put(TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                        obj.put(KEY_POST_ID, result.getPostId());
                        obj.put(SUCCESS, FacebookWrapper.LOGIN_RESULT.SUCCESS.getValue());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "share link cancel");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                        obj.put(SUCCESS, FacebookWrapper.LOGIN_RESULT.CANCEL.getValue());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "share link error");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put(TYPE, FacebookWrapper.TYPE_LINK_SHARE);
                        // The error text goes under the same key as for failed game requests.
                        obj.put(KEY_ERROR, error.getLocalizedMessage());
                        obj.put(SUCCESS, FacebookWrapper.LOGIN_RESULT.ERROR.getValue());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
                }
            });
            loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "login success");
                    // Only success passes the LoginResult. Cancel and error pass null, which is
                    // safe because sendLoginCallBack reads loginResult only in the SUCCESS branch.
                    sendLoginCallBack(loginResult, LOGIN_RESULT.SUCCESS);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "login cancel");
                    sendLoginCallBack(null, LOGIN_RESULT.CANCEL);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "login error");
                    sendLoginCallBack(null, LOGIN_RESULT.ERROR);
                }
            });
        } catch(Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**************************
     * Requests
     **************************/

    public static void appRequests(String args) throws JSONException {
        // Reads optional message, to and title from a JSON string and shows the game request
        // dialog of the existing instance. Invalid JSON throws JSONException to the caller. The
        // outcome reaches the script through the callback registered in initFbSDK, not through a
        // return value.
        JSONObject obj = new JSONObject(args);
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        if (obj.has("message"))
            builder.setMessage(obj.getString("message"));
        if (obj.has(KEY_TO)) {
            String toList = (obj.getString(KEY_TO));
            builder.setTo(toList);
            // Logs how many ids the comma-separated text holds; for example "11,22,33" splits into
            // 3.
            Log.d("JungleTheme", "to = " + toList.split(",").length + "," + toList);
        }
        if (obj.has("title"))
            builder.setTitle(obj.getString("title"));
        fbWrapperObj.grd.show(builder.build());
    }

    /**********************************
     * Login & access tokens
     *********************************/

    static enum LOGIN_RESULT {
        /**
         * Codes sent under the success key: SUCCESS 0, CANCEL 1, ERROR 2. Failed logins do not use
         * them; sendLoginCallBack sends -1 instead.
         */
        SUCCESS(0), CANCEL(1), ERROR(2);
        private int value;

        LOGIN_RESULT(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public static void login(String scopes) {
        Log.d("JungleTheme/FB", "login attempt");
        // Creates the instance when needed. get() can still return null if no activity has been
        // set.
        if (fbWrapperObj == null)
            fbWrapperObj = FacebookWrapper.get();
        // Scopes arrive comma-separated. For example, "public_profile,publish_actions" requests
        // both as publish permissions, while "public_profile,email" requests both as read
        // permissions.
        String[] arr = scopes.split(",");
        if (scopes.contains(FacebookWrapper.PUBLISH_ACTIONS))
            fbWrapperObj.loginManager.logInWithPublishPermissions(activity, Arrays.asList(arr));
        else
            fbWrapperObj.loginManager.logInWithReadPermissions(activity, Arrays.asList(arr));
    }

    /**
     * On SUCCESS, sends the token text and the newly granted permissions joined with commas. Any
     * other result sends success = -1, so the script cannot tell a cancel from an error.
     */
    public static void sendLoginCallBack(LoginResult loginResult, FacebookWrapper.LOGIN_RESULT result) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(FacebookWrapper.TYPE, FacebookWrapper.TYPE_LOGIN);
            if (result == FacebookWrapper.LOGIN_RESULT.SUCCESS) {
                obj.put(FacebookWrapper.SUCCESS, FacebookWrapper.LOGIN_RESULT.SUCCESS.getValue());
                obj.put(FacebookWrapper.ACCESS_TOKEN, loginResult.getAccessToken().getToken());
                Set<String> set = loginResult.getRecentlyGrantedPermissions();
                String permissionList = "";
                for (String str : set) {
                    permissionList = permissionList + str + ",";
                }
                int len = permissionList.length();
                // The guard covers an empty permission set; otherwise the trailing comma is cut,
                // so {email, user_friends} becomes "email,user_friends" in the set's iteration
                // order.
                if (len > 0)
                    permissionList = permissionList.substring(0, len - 1);
                obj.put(FacebookWrapper.GRANTED_PERMISSIONS, permissionList);
            } else
                obj.put(FacebookWrapper.SUCCESS, -1);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
    }

    /**
     * Returns the current token text only when a token exists and has not expired. An expired
     * token starts an asynchronous refresh and this call returns "", so the caller must ask again
     * after the refresh.
     */
    public static String getAccessToken() {
        String accessToken = "";
        AccessToken token = AccessToken.getCurrentAccessToken();
        // This checks the same current token for null, so token is non-null inside this branch.
        if (isFacebookLoggedIn()) {
            if (token.isExpired() == false)
                accessToken = token.getToken();
            else {
                AccessToken.refreshCurrentAccessToken(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("JungleTheme", "access token refreshed");
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException e) {
                        Log.d("JungleTheme", "access token failed to refresh");
                    }
                });
            }
        }
        Log.d("JungleTheme/FB", "returning access token = " + accessToken);
        return accessToken;
    }

    /**
     * Any current token counts, even an expired one.
     */
    public static boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null;
        return isLoggedIn;
    }

    /**********************************
     * Graph API functions
     *********************************/


    //Convenience method
    static public void getPlayingFriends() {
        // Asks for up to 200 friends with 200x200 pictures. The response is stored as
        // friendsData1.json and passed to Friends.updatePlayingFriends.
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 200);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        onApi("/me/friends", "GET", params.toString(), REQ_FRIENDS);
    }

    //Convenience method
    static public void getInvitableFriends() {
        // Same fields as getPlayingFriends with a limit of 5000; stored as friendsData2.json and
        // passed to Friends.updateInvitableFriends.
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 5000);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        onApi("/me/invitable_friends", "GET", params.toString(), REQ_INVITABLE_FRIENDS);
    }

    /**
     * Sends a Graph request built from a JSON string of top-level parameters and reports the
     * response key to the script. No token, invalid JSON or an empty response body ends the call
     * with no callback, so the script must not wait for one.
     */
    static public void onApi(String path, String verb, String data, final int apiId) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The key depends only on apiId; for example, apiId 3 gives friendsData3.json, and each
        // new response overwrites the previous one.
        final String fileName = "friendsData" + apiId + ".json";
        if (token == null) {
            Log.i("JungleTheme", "DEBUG:: Not making api call as access token is null");
        } else {
            HttpMethod method = HttpMethod.GET;
            // A null verb or any other verb keeps the GET default; matching is case-sensitive, so
            // "post" also becomes GET.
            if (verb != null)
                switch (verb) {
                    case "GET":
                        method = HttpMethod.GET;
                        break;
                    case "POST":
                        method = HttpMethod.POST;
                        break;
                    case "DELETE":
                        method = HttpMethod.DELETE;
                        break;
                }
            Bundle parameters = new Bundle();
            JSONObject dataObj = null;
            try {
                dataObj = new JSONObject(data);
            } catch (JSONException e) {
                Log.e("JungleTheme", "Json exception while parsing in onApi:" + data);
                return;
            }

            if (dataObj != null) {
                Iterator<String> iter = dataObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        // Values are stored as text; a numeric limit of 200 becomes "200".
                        parameters.putString(key, dataObj.getString(key));
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                    }
                }
            }
            new GraphRequest(token, path, parameters, method, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.d(TAG, response.toString());
                    JSONObject obj = response.getJSONObject();
                    if (obj != null) {
                        //handle friends data
                        try {
                            // The response object gets the type and apiId keys before the Friends
                            // updates and before storage, so the stored copy contains them too.
                            obj.put(TYPE, TYPE_API);
                            obj.put(API_ID, apiId);
                            switch (apiId) {
                                case REQ_FRIENDS:
                                    Friends.updatePlayingFriends(obj);
                                    break;
                                case REQ_INVITABLE_FRIENDS:
                                    Friends.updateInvitableFriends(obj);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        String result = "";
                        try {
                            // The whole response is stored, and the script receives only its key
                            // under "data" and must read it back from storage.
                            Cocos2dxLocalStorage.setItem(fileName, obj.toString());
                            JSONObject objReceiverResult = new JSONObject();
                            objReceiverResult.put(TYPE, TYPE_API);
                            objReceiverResult.put("data", fileName);
                            objReceiverResult.put(API_ID, apiId);
                            result = objReceiverResult.toString();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        // If storing fails, result is still "" and the callback is sent with that
                        // empty string.
                        Util.sendJSCallBack(CALLBACK_FUNCTION, result);
                    }
                }
            }).executeAsync();
        }
    }

    /**********************************
     * Logout
     *********************************/

    public static void logout() {
        try {
            // Signs out through the SDK only; no payload is sent to the script here.
            fbWrapperObj.loginManager.logOut();
        } catch (Exception e) {
            Log.e("JungleTheme", "Logging out had exception");
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public static String getUserID() {
        String userId = "";
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // Without a current token this throws, the exception is logged, and "" is returned.
            userId = accessToken.getUserId();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return userId;
    }

    public static void shareLink(String opts) {
        // Starts as an empty object, so invalid opts leaves every field null instead of failing.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj = new JSONObject(opts);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        String url = null, title = null, description = null, image = null;
        try {
            // Each of link, title, text and image is read separately; a missing key is logged and
            // leaves that value null.
            url = jsonObj.getString("link");
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        try {
            title = jsonObj.getString("title");
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        try {
            description = jsonObj.getString("text");
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        try {
            image = jsonObj.getString("image");
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }

        // When the dialog cannot show link content, nothing is displayed and the script gets no
        // callback; otherwise the result arrives through the share callback registered in
        // initFbSDK.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(url == null ? null : Uri.parse(url))
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setImageUrl(image == null ? null : Uri.parse(image))
                    .build();
            fbWrapperObj.shareDialog.show(content);
        }
    }


}
