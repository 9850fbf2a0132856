/*
 * Image source backed by the my_styles table and its own notification URI; it overrides pruning
 * with a no-op, so its entries never expire.
 */
package com.norvenia.neuro.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

public class MyStylesSource extends AbsImageSource {
    public static final Uri MY_STYLES_URI = Uri.parse("content://com.norvenia.neuro/my_styles");

    public MyStylesSource(@NonNull Context context) {
        super(context);
    }

    @Override
    protected String getTable() {
        return DbImpl.TABLE_MY_STYLES;
    }

    @Override
    protected Uri getNotificationUri() {
        return MY_STYLES_URI;
    }

    @Override
    protected void deleteDeathLink(SQLiteDatabase db) {
    }
}
