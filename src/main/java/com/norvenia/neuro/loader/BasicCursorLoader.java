/*
 * An AsyncTaskLoader that runs getCursor on a background thread, caches the resulting cursor and
 * delivers it whenever loading starts. A ForceLoadContentObserver registered on each new cursor
 * triggers a reload when its data changes. The loader owns its cursors and closes the ones that
 * are replaced, cancelled or reset.
 */
package com.norvenia.neuro.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor that getCursor makes from the source, keeps it, and loads again when a change is
 * notified on the cursor's notification URI.
 */
public abstract class BasicCursorLoader<T> extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final T mSource;
    private Cursor mCursor;

    public BasicCursorLoader(Context context, T source) {
        super(context);
        mSource = source;
    }

    @NonNull
    public abstract Cursor getCursor(@NonNull T source);

    @Override
    public Cursor loadInBackground() {
        final Cursor cursor = getCursor(mSource);
        if (cursor != null) {
            // Fills the window now, off the main thread.
            cursor.getCount();
            // The observer calls onContentChanged. That reloads at once while started, or marks
            // the content as changed for the next onStartLoading.
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset has no receiver, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the receiver never
        // holds a closed cursor. The identity check keeps the cached cursor open when
        // onStartLoading delivers it again.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Loads when no cursor is cached, or when a change was noticed while the loader was
        // stopped.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached cursor is closed.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
