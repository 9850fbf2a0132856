package com.norvenia.neuro.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Abstract contract for a browsable image source: a cursor of items, the image URI of a cursor's
 * current row, a display name and a per-item toggle.
 */
public abstract class ImageSource {
    abstract public boolean supportParameters();
    abstract public Cursor getCursor(Context context, Bundle extras);
    abstract public Uri getImageUri(Cursor cursor);
    abstract public String getSourceName(Context context, Bundle extras);
    abstract public boolean toggleItem(Context context, Uri uri, boolean forcePut);
}
