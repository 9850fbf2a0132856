/*
 * Wraps LoaderManager.initLoader so that a Callback supplies the loader and receives the outcome
 * split in two. A Response that carries an error goes to onFailure. Any other goes to onSuccess
 * with its result, which may be null. If a loader already exists for the id, it is reused and the
 * Callback's onCreateLoader is not called.
 */
package com.norvenia.neuro.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Starts a RetrofitLoader made by a Callback and hands each Response to its onSuccess or onFailure.
 */
public final class RetrofitLoaderManager {

    private RetrofitLoaderManager() {
    }

    public static <D> void init(LoaderManager manager, int id, final Callback<D> callback) {
        manager.initLoader(id, null, new LoaderManager.LoaderCallbacks<Response<D>>() {
            @Override
            public Loader<Response<D>> onCreateLoader(int id, Bundle args) {
                return callback.onCreateLoader();
            }

            @Override
            public void onLoadFinished(Loader<Response<D>> loader, Response<D> data) {
                // data must be non-null, so the loader has to deliver a Response every time.
                if (data.hasError()) {
                    callback.onFailure(data.getError());
                } else {
                    callback.onSuccess(data.getResult());
                }
            }

            @Override
            public void onLoaderReset(Loader<Response<D>> loader) {
            }
        });
    }
}
