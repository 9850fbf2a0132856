// Stand-in for the AppLovin SDK's AppLovinSdk: ads are a hosted service; it only remembers it was initialised.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private static boolean initialized;

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
        initialized = true;
    }
}
