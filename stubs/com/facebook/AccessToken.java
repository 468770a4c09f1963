/*
 * Stand-in for the Facebook SDK's access token: a local token for the graph's user, carrying the
 * permissions that were asked for, valid for 60 days.
 */
package com.facebook;

import java.util.Set;
import java.util.UUID;

public class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static AccessToken current;
    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final long expiresAtMs;

    public AccessToken(String userId, Set<String> permissions) {
        this.token = UUID.randomUUID().toString();
        this.userId = userId;
        this.permissions = permissions;
        this.expiresAtMs = System.currentTimeMillis() + LIFETIME_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /**
     * Builds a new local token with a fresh 60-day expiry and calls back at once, never through
     * OnTokenRefreshFailed. The real SDK refreshes over the network.
     */
    public static void refreshCurrentAccessToken(AccessTokenRefreshCallback callback) {
        current = new AccessToken(current.userId, current.permissions);
        callback.OnTokenRefreshed(current);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMs;
    }

    public interface AccessTokenRefreshCallback {

        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
