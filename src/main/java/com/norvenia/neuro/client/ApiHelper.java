package com.norvenia.neuro.client;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import retrofit2.Call;

public class ApiHelper {

    static final int CLIENT_ID = 1;

    /**
     * Signs in with a provider token. No referral code is held by the app, so none is sent.
     */
    public static Call<NeuroAPI.AuthResult> auth(Context context, String provider, String providerToken) {
        String pushToken = PreferenceManager.getDefaultSharedPreferences(context).getString("gcmToken", null);
        return RestClient.getClient().auth(Build.MODEL, "android", Build.VERSION.RELEASE,
                provider, providerToken, pushToken, null, CLIENT_ID);
    }
}
