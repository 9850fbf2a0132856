// Stand-in for the Facebook SDK's AccessToken: the token the sign-in stand-in made, held in memory.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /**
     * Never expires in this stub, unlike the SDK's token, which expires at its expiry date.
     */
    public boolean isExpired() {
        return false;
    }

    public String getToken() {
        return token;
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final AccessToken accessToken = current;
            if (accessToken != null) {
                callback.OnTokenRefreshed(accessToken);
            } else {
                callback.OnTokenRefreshFailed(new FacebookException("No current access token"));
            }
        });
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
