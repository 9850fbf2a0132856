/*
 * Unchecked exception whose message ErrorHandler.getErrorMessage builds from a Retrofit response.
 */
package com.norvenia.neuro.exceptions;

import android.support.annotation.NonNull;

import com.norvenia.neuro.utils.ErrorHandler;

import retrofit2.Response;

public class ErrorServerResponse extends IllegalStateException {

    public ErrorServerResponse(@NonNull Response<?> response) {
        super(ErrorHandler.getErrorMessage(response));
    }
}
