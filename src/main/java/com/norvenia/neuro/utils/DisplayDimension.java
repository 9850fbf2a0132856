package com.norvenia.neuro.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Pixel sizes of the display's shorter and longer side, set by calcDisplayDimension.
 */
public class DisplayDimension {
    public static int displayMinDimension;
    public static int displayMaxDimension;

    public static void calcDisplayDimension(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        displayMinDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        displayMaxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
