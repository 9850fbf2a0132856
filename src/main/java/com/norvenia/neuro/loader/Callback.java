package com.norvenia.neuro.loader;

/**
 * Receives a loader's outcome and supplies the RetrofitLoader that produces it.
 */
public interface Callback<D> {

    void onSuccess(D data);

    void onFailure(Exception e);

    RetrofitLoader<D, ?> onCreateLoader();

}
