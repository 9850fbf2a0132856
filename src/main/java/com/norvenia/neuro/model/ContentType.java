package com.norvenia.neuro.model;

import android.os.Bundle;

/**
 * What a picked image is for: the photo of an order or its style.
 */
public enum ContentType {
    PHOTO, STYLE;

    private static final String KEY = "content_type";

    public void saveState(Bundle bundle) {
        bundle.putString(KEY, name());
    }

    public static ContentType restoreState(Bundle bundle) {
        return valueOf(bundle.getString(KEY));
    }
}
