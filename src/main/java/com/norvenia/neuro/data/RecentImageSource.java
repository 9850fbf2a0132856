/*
 * Image source backed by the recent table; it keeps the inherited pruning, so getList drops
 * entries dated before yesterday in UTC.
 */
package com.norvenia.neuro.data;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

public class RecentImageSource extends AbsImageSource {
    public static final Uri RECENT_URI = Uri.parse("content://com.norvenia.neuro/recent");

    public RecentImageSource(@NonNull Context context) {
        super(context);
    }

    @Override
    protected String getTable() {
        return DbImpl.TABLE_RECENT;
    }

    @Override
    protected Uri getNotificationUri() {
        return RECENT_URI;
    }
}
