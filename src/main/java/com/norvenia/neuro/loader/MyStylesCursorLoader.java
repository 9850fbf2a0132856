/*
 * Hands the cursor from MyStylesSource.getList to the base loader on each load, with no query or
 * error handling of its own.
 */
package com.norvenia.neuro.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.norvenia.neuro.data.MyStylesSource;

public class MyStylesCursorLoader extends BasicCursorLoader<MyStylesSource> {
    public static final int ID = 1008;


    public MyStylesCursorLoader(Context context, MyStylesSource imageSource) {
        super(context, imageSource);
    }

    @Override
    @NonNull
    public Cursor getCursor(@NonNull MyStylesSource imageSource) {
        return imageSource.getList();
    }
}
