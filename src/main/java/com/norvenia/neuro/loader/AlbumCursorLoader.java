/*
 * Builds an album list from the device's MediaStore images with two queries. One query gives a
 * single summary row counting all non-GIF images outside one excluded bucket. The other gives one
 * row per bucket with its image count, newest first. The two are merged with the summary row on
 * top, and a refused query or two null results give a stub cursor instead.
 */
package com.norvenia.neuro.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.norvenia.neuro.utils.Utils;

public class AlbumCursorLoader extends BasicCursorLoader<ContentResolver> {
    public static final int LOADER_ID = 26334;

    /**
     * Being false, this flag makes both selections end with a GROUP BY; the GIF filter applies
     * either way.
     */
    private static final boolean isGifSupported = false;

    public AlbumCursorLoader(Context context, ContentResolver contentResolver) {
        super(context, contentResolver);
    }

    @Override
    @NonNull
    public Cursor getCursor(@NonNull ContentResolver contentResolver) {
        Cursor returnCursor;
        try {
            final String[] PROJECTION_BUCKET = {
                    "bucket_id",
                    "bucket_display_name",
                    "COUNT(*) as images_count",
                    "_id",
            };

            // The selection closes the WHERE clause so that a GROUP BY can be appended
            final String BUCKET_GROUP_BY =
                    "mime_type != 'image/gif'" +
                            (isGifSupported ? "" : ") GROUP BY (2");
            final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

            final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            Cursor cursorAlbums = contentResolver.query(images, PROJECTION_BUCKET, BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);

            // Both name columns hold the same literal, so grouping by column 2 folds every
            // matching image into one row whose count is the total.
            final String[] PROJECTION_ALL = {
                    "'MAGIC_ALL_NAME'",
                    "'MAGIC_ALL_NAME'",
                    "COUNT(*) as images_count",
                    "_id",
            };

            final String ALL_GROUP_BY =
                    "bucket_display_name != ? AND mime_type != 'image/gif'" +
                            (isGifSupported ? "" : ") GROUP BY (2");
            // The argument fills the ? and keeps that bucket's images out of the total; the bucket
            // still gets its own row from the first query.
            Cursor cursorAll = contentResolver.query(images, PROJECTION_ALL, ALL_GROUP_BY, new String[]{"Artbot"}, BUCKET_ORDER_BY);

            // The stub is used only when both queries return null; if just one does, the merge is
            // still built.
            if (cursorAll == null && cursorAlbums == null) {
                returnCursor = Utils.createStubCursorWithNotificationUri(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                //noinspection ConstantConditions
                returnCursor = new MergeCursor(new Cursor[]{cursorAll, cursorAlbums});
            }
        } catch (SecurityException ex) {
            // The query throws this when the app may not read external media; the stub keeps the
            // @NonNull promise.
            ex.printStackTrace();
            returnCursor = Utils.createStubCursorWithNotificationUri(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        return returnCursor;
    }
}
