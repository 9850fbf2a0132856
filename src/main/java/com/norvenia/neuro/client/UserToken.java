/*
 * Holds the API access token as a lazily loaded, immutable singleton backed by private shared
 * preferences. setToken stores or removes the token only when it changes, then rebuilds the
 * instance and tells RestClient; in every case it passes the response's user on to Profile.
 */
package com.norvenia.neuro.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.FacebookSdk;

public class UserToken {

    static final String PREFS_NAME = "access_token";
    static final String TOKEN_KEY = "token";

    private final String token;

    private volatile static UserToken instance;

    private UserToken(String token) {
        this.token = token;
    }

    private UserToken() {
        token = FacebookSdk.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(TOKEN_KEY, null);
    }

    public static String getToken() {
        return getInstance().token;
    }

    public static boolean hasToken() {
        return getInstance().token != null;
    }

    public static void setToken(NeuroAPI.AuthResult authResult) {
        SharedPreferences.Editor editor = FacebookSdk
                .getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit();

        String current = authResult != null ? authResult.token : null;
        String saved = getToken();

        // TextUtils.equals treats two nulls as equal, so clearing an absent token writes nothing
        // and skips the RestClient notice.
        if (!TextUtils.equals(saved, current)) {
            if (authResult == null) {
                editor.remove(TOKEN_KEY);
            } else {
                editor.putString(TOKEN_KEY, current);
            }
            editor.apply();

            synchronized (UserToken.class) {
                instance = new UserToken(current);
            }

            RestClient.tokenChanged();
        }

        Profile.setSelfUser(authResult != null ? authResult.me : null);
    }

    /**
     * setToken(null) already clears Profile, so the second call finds an equal empty profile and
     * does nothing.
     */
    public static void clear() {
        setToken(null);
        Profile.clear();
    }

    /**
     * Same double-checked pattern as Profile: the first read loads the token from preferences, and
     * the token is null when none is stored.
     */
    static UserToken getInstance() {
        if (instance == null) {
            synchronized (UserToken.class) {
                if (instance == null) {
                    instance = new UserToken();
                }
            }
        }

        return instance;
    }
}
