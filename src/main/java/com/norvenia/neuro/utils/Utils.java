/*
 * Static helpers with no state of their own: lifecycle checks that count null as dead, emptiness
 * tests that accept null, quiet closing, an empty cursor that only carries a notification Uri, and
 * an activity start guarded by resolution.
 */
package com.norvenia.neuro.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.norvenia.neuro.client.NeuroAPI;

import java.io.Closeable;
import java.util.Collection;

public class Utils {

    public static String getTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); below it only null and
     * isFinishing make an activity count as dead.
     */
    public static boolean isDeadActivity(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static boolean isDeadFragment(Fragment fragment) {
        // A null activity from a detached fragment is caught by the null check in isDeadActivity.
        return fragment == null || !fragment.isAdded() || isDeadActivity(fragment.getActivity());
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * A media object whose url is null or empty counts as empty too.
     */
    public static boolean isEmpty(NeuroAPI.Media media) {
        return media == null || TextUtils.isEmpty(media.url);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(RecyclerView.Adapter<?> adapter) {
        return adapter == null || adapter.getItemCount() == 0;
    }

    public static boolean isNullOrEmpty(Uri uri) {
        return uri == null || TextUtils.isEmpty(uri.toString());
    }

    /**
     * Null or empty input gives null instead of an empty Uri, which isNullOrEmpty also treats as
     * empty.
     */
    public static Uri parseUri(String s) {
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    public static void closeSilently(Closeable closeable) {
        // Catches every Throwable so that a close in a finally block, as in
        // Storage.addToMediaStore, cannot replace the copy's result or its exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }

    // An empty cursor on the media store images, so a loader over it reloads when images change.
    public static Cursor createStubCursorWithNotificationUri(Context context) {
        return createStubCursorWithNotificationUri(context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Cursor createStubCursorWithNotificationUri(ContentResolver resolver, Uri uri) {
        // One _ID column and no rows; the cursor exists only to report changes on uri to whatever
        // observes it.
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID}, 0);
        cursor.setNotificationUri(resolver, uri);
        return cursor;
    }

    public static void copyToClipboard(Context context, ClipData clip) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }

    // Starts the intent only when some activity resolves it.
    public static boolean safeStartActivity(Fragment fragment, Intent intent) {
        // Needs an attached fragment, since getContext is dereferenced; returns false without
        // starting anything when no app handles the intent.
        if (intent.resolveActivity(fragment.getContext().getPackageManager()) == null) {
            return false;
        }
        fragment.startActivity(intent);
        return true;
    }

    public static void showStylizedToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
