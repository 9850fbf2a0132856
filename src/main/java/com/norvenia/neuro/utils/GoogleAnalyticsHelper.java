/*
 * Sends Google Analytics hits through one process-wide tracker, created lazily by getTracker; each
 * track method fetches it and sends one screen view or one event.
 */
package com.norvenia.neuro.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {
    private static Tracker sTracker;

    /**
     * Synchronized so that concurrent first calls cannot create two trackers; later calls return
     * the same one whatever context they pass.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context).newTracker("YOUR_GA_TRACKING_ID");
        }
        return sTracker;
    }

    public static void trackScreenName(Context context, String screenName) {
        Tracker tracker = getTracker(context);
        // The screen name stays set on the shared tracker for later hits until another one
        // replaces it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackUiEvent(Context context, String action) {
        getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory("UI").setAction(action).build());
    }

    public static void trackShareEvent(Context context, String action, String label) {
        getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory("Share").setAction(action).setLabel(label).build());
    }
}
