/*
 * Stand-in for the Facebook SDK's login (a sign-in service, not rebuilt here): login signs the
 * graph's user in at once with a new local token carrying the permissions asked for; logOut
 * drops the token.
 */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.LinkedHashSet;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        String userId = FacebookSdk.getGraph().optJSONObject("/me").optString("id");
        AccessToken token = new AccessToken(userId, new LinkedHashSet<String>(permissions));
        AccessToken.setCurrentAccessToken(token);
        Log.i("Facebook", "Logged in " + userId + " with " + permissions);
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Log.i("Facebook", "Logged out");
    }
}
