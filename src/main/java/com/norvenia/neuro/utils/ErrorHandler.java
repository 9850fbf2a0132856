package com.norvenia.neuro.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.norvenia.neuro.R;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Shows errors to the user. Callable from any thread: what the user sees is posted to the main
 * looper.
 */
public class ErrorHandler {
    /**
     * True for a successful response; otherwise shows the server's error message and returns
     * false.
     */
    public static boolean isSuccessful(final Context context, Response<?> response) {
        if (response.isSuccessful()) {
            return true;
        }
        if (context != null) {
            final String message = response.code() == 401
                    ? context.getString(R.string.error_not_authorized) : getErrorMessage(response);
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
        return false;
    }

    public static void show(Context context, Throwable t) {
        show(context, t, null, null);
    }

    public static void show(Context context, Throwable t, View view) {
        show(context, t, view, null);
    }

    /**
     * A snackbar on the view, with a retry action when a listener is given; a toast without a
     * view.
     */
    public static void show(final Context context, Throwable t, final View view,
                final View.OnClickListener retryListener) {
        final String message = t.getMessage() != null ? t.getMessage() : t.toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (view != null) {
                Snackbar snackbar = Snackbar.make(view, message,
                        retryListener != null ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
                if (retryListener != null) {
                    snackbar.setAction(R.string.retry, retryListener);
                }
                snackbar.show();
            } else if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The "error" field of the server's JSON error body, else the HTTP status message.
     */
    public static String getErrorMessage(Response<?> response) {
        try {
            String error = new JSONObject(response.errorBody().string()).optString("error");
            if (!TextUtils.isEmpty(error)) {
                return error;
            }
        } catch (Exception ignore) {
        }
        return response.message();
    }
}
