package com.norvenia.neuro.loader;

/**
 * The outcome of a load: either its result or the exception it ended with.
 */
public class Response<D> {
    private final D mResult;
    private final Exception mError;

    private Response(D result, Exception error) {
        mResult = result;
        mError = error;
    }

    public static <D> Response<D> ok(D result) {
        return new Response<>(result, null);
    }

    public static <D> Response<D> error(Exception error) {
        return new Response<>(null, error);
    }

    public boolean hasError() {
        return mError != null;
    }

    public D getResult() {
        return mResult;
    }

    public Exception getError() {
        return mError;
    }
}
