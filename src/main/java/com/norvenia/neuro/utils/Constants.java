package com.norvenia.neuro.utils;

import android.net.Uri;

/**
 * Notification URIs of the server's lists; loaders observe them and changes are notified on them.
 */
public class Constants {
    public static final Uri FEED_BEST_URI = Uri.parse("http://app.example/feed/best");
    public static final Uri FEED_RECENT_URI = Uri.parse("http://app.example/feed/recent");
    public static final Uri FEED_ME_URI = Uri.parse("http://app.example/feed/me");
    public static final Uri STYLES_URI = Uri.parse("http://app.example/styles");
}
