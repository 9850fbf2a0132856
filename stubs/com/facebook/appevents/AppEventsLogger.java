// Stand-in for the Facebook SDK's AppEventsLogger: app activation is a hosted service and does nothing here.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
