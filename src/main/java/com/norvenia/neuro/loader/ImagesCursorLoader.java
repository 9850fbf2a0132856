/*
 * Loads an image cursor from an ImageSource, passing along the bundle given at construction. If
 * reading media is refused, it returns a stub cursor instead.
 */
package com.norvenia.neuro.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.norvenia.neuro.data.ImageSource;
import com.norvenia.neuro.utils.Utils;

public class ImagesCursorLoader extends BasicCursorLoader<ImageSource> {
    public static final int ID = 1008;

    private Bundle bundle;

    public ImagesCursorLoader(Context context, ImageSource imageSource, Bundle bundle) {
        super(context, imageSource);
        this.bundle = bundle;
    }

    @Override
    @NonNull
    public Cursor getCursor(@NonNull ImageSource imageSource) {
        Cursor returnCursor;
        try {
            // The same bundle goes to the source on every load; a SecurityException from it
            // becomes a stub, so the result is never null.
            returnCursor = imageSource.getCursor(getContext(), bundle);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            returnCursor = Utils.createStubCursorWithNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        return returnCursor;
    }
}
