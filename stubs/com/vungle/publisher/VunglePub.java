// Stand-in for the Vungle SDK's VunglePub: ads are a hosted service; it only remembers it was initialised.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private boolean initialized;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        initialized = true;
    }
}
