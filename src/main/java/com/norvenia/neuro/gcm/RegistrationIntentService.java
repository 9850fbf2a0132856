/*
 * Runs on the IntentService worker thread, where the blocking token and network calls are allowed.
 * It fetches an instance ID push token for the configured sender and stores it under gcmToken. If
 * a user token exists, it sends the push token with a synchronous updatePushToken call. Any
 * exception is logged, and the run ends with sentTokenToServer false.
 */
package com.norvenia.neuro.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;

/**
 * Gets the push token, keeps it as "gcmToken" and, when signed in, sends it to the server.
 * "sentTokenToServer" is true only after a successful send.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sent = false;
        try {
            final String token = InstanceID.getInstance(this).getToken(
                    getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // Saved before the server call, so ApiHelper.auth can pass the token at a later
            // sign-in even if this send fails.
            preferences.edit().putString("gcmToken", token).apply();

            if (UserToken.hasToken()) {
                sent = RestClient.getClient().updatePushToken(token).execute().isSuccessful();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to register the push token", e);
        }
        // Written on every run, so a failed or skipped send replaces an earlier true.
        preferences.edit().putBoolean("sentTokenToServer", sent).apply();
    }
}
