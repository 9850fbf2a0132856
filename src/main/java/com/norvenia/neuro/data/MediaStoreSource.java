/*
 * Lists device images from MediaStore, newest taken first and excluding GIFs, from either the
 * album named in the extras or every album but one. When no album is named and a camera app can
 * take a picture, a synthetic first row with ID Integer.MIN_VALUE is merged in. getImageUri turns
 * that row into the image-capture action instead of a content URI. Items cannot be toggled.
 */
package com.norvenia.neuro.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norvenia.neuro.controls.AlbumPicker;
import com.norvenia.neuro.fragment.ImageSourceFragment;
import com.norvenia.neuro.utils.Storage;
import com.norvenia.neuro.utils.Utils;

public class MediaStoreSource extends ImageSource {
    public static final int DEFAULT_INDEX = 2;
    public static String EXTRA_BUCKET_NAME = "bucket_name";

    @Override
    public boolean supportParameters() {
        return true;
    }

    @Override
    public Uri getImageUri(Cursor cursor) {
        // Column 0 is _ID in both the query and the synthetic row, since that row is built from
        // the query's own column names.
        int imageID = cursor.getInt(0);
        return (imageID == Integer.MIN_VALUE)
                ? ImageSourceFragment.ImageSelector.IMAGE_CAPTURE_ACTION
                : Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Integer.toString(imageID));
    }

    @Override
    public Cursor getCursor(Context context, Bundle extras) {
        final String bucketName = (extras != null) ? extras.getString(EXTRA_BUCKET_NAME) : null;

        // With a bucket name the filter keeps only that bucket; without one it keeps every bucket
        // except the one named by the default argument below.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +
                (bucketName != null ? " = ?" : " != ?") +
                " AND " + MediaStore.Images.Media.MIME_TYPE + " != 'image/gif'";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = (bucketName != null) ? bucketName : "Artbot";

        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};
        Cursor ret = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // The synthetic row has the same columns but only index 0 is filled; the rest stay null.
        if (ret != null && bucketName == null && Storage.isTakePictureIntentResolved(context)) {
            String[] cols = ret.getColumnNames();
            MatrixCursor cursor = new MatrixCursor(cols, 1);
            Object[] row = new Object[cols.length];
            row[0] = Integer.MIN_VALUE;
            cursor.addRow(row);
            ret = new MergeCursor(new Cursor[]{cursor, ret});
        }
        // A null result from the resolver is replaced by a stub cursor, so callers never get null.
        if (ret == null)
            ret = Utils.createStubCursorWithNotificationUri(context);
        return ret;
    }

    @Override
    public String getSourceName(Context context, Bundle extras) {
        final String bucketName = (extras != null) ? extras.getString(EXTRA_BUCKET_NAME) : null;
        return AlbumPicker.getAlbumName(context, bucketName);
    }

    @Override
    public boolean toggleItem(Context context, Uri uri, boolean forcePut) {
        return false;
    }
}
