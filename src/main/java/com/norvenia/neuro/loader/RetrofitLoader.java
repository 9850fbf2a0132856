/*
 * Runs a subclass's blocking call on an AsyncTaskLoader background thread and wraps the result or
 * exception in a Response, so failures arrive as data. The last response is cached. onStartLoading
 * redelivers it at once and reloads only when content changed or nothing is cached, and
 * getCachedData lets call build on it.
 */
package com.norvenia.neuro.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.io.IOException;

public abstract class RetrofitLoader<D, R> extends AsyncTaskLoader<Response<D>> {
    private final R mService;
    private final Uri uri;

    private Response<D> mCachedResponse;

    /**
     * Registered on the given URI; a notification on it or its descendants forces a reload.
     */
    private Loader<Response<D>>.ForceLoadContentObserver mObserver;

    public RetrofitLoader(Context context, R service, Uri uri) {
        super(context);
        this.uri = uri;
        mService = service;
    }

    @Override
    public Response<D> loadInBackground() {
        try {
            final D data = call(mService);
            mCachedResponse = Response.ok(data);
        } catch (Exception ex) {
            mCachedResponse = Response.error(ex);
        }

        return mCachedResponse;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mObserver == null) {
            mObserver = new Loader.ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
        }

        if (mCachedResponse != null) {
            deliverResult(mCachedResponse);
        }

        if (takeContentChanged() || mCachedResponse == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
        }

        super.onReset();
        // Cleared after unregistering, so the next start loads from scratch.
        mCachedResponse = null;
    }

    public abstract D call(R service) throws IOException;

    protected D getCachedData() {
        // An error response counts as no cache, so FeedLoader then starts from an empty list.
        return mCachedResponse == null || mCachedResponse.hasError() ? null : mCachedResponse.getResult();
    }
}
