/*
 * Initializes app-wide SDKs once per process before any activity starts: Facebook with app-event
 * activation, the analytics tracker, AdMob, and Vungle. AdMob and Vungle receive their app ids as
 * string literals.
 */
package com.norvenia.neuro;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.vungle.publisher.VunglePub;

public class NeuroApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = this.getApplicationContext();
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(this);

        GoogleAnalyticsHelper.getTracker(context);

        MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");

        VunglePub.getInstance().init(context, "YOUR_VUNGLE_APP_ID");
    }
}
