/*
 * Stores pairs of a local image URI (the row key) and a remote URL in one SQLite table chosen by
 * the subclass. It notifies content observers of the subclass's notification URI when rows change.
 * Subclasses supply only getTable and getNotificationUri and may override deleteDeathLink, and all
 * sources share the single DbImpl helper. getList prunes old rows, then returns visible ones
 * newest first; the hidden flag and date that put and the visibility methods write decide what it
 * returns.
 */
package com.norvenia.neuro.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.URLUtil;

import com.norvenia.neuro.utils.Utils;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AbsImageSource implements Closeable {
    private static final String TAG = Utils.getTag(AbsImageSource.class);
    private final Context context;
    private final DbImpl dbImpl;

    protected abstract String getTable();

    protected abstract Uri getNotificationUri();

    public AbsImageSource(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.dbImpl = DbImpl.getInstance(context);
    }

    /**
     * Deletes rows whose date sorts before SQLite's date('now','-1 day'), which is a date with no
     * time part compared as text. A row stamped yesterday at any hour sorts after that bare date
     * and survives, so only rows from the day before yesterday or earlier, in UTC, are removed.
     */
    protected void deleteDeathLink(SQLiteDatabase db) {
        db.delete(getTable(), DbImpl.COLUMN_DATE + " < date('now','-1 day')", null);
    }

    @NonNull
    public Cursor getList() throws SQLiteException {
        final SQLiteDatabase db = dbImpl.getReadableDatabase();
        deleteDeathLink(db);

        Cursor ret = db.query(getTable(),
                null,
                "NOT(" + DbImpl.COLUMN_IS_HIDDEN + ")",
                null,
                null,
                null,
                DbImpl.COLUMN_DATE + " DESC"
        );

        // Binding the cursor to the notification URI lets it be flagged for reload when put,
        // update, deleteRemote or a visibility change calls notifyChange on the same URI.
        ret.setNotificationUri(context.getContentResolver(), getNotificationUri());
        return ret;
    }

    /**
     * A remote URI that URLUtil rejects throws before the database is touched. The row is stored
     * unhidden and without a date, so the column default stamps the current time and the entry
     * lands at the top of getList.
     */
    public void put(@NonNull Uri local, @NonNull Uri remote) throws IllegalArgumentException {
        if (!URLUtil.isValidUrl(remote.toString())) {
            throw new IllegalArgumentException("'" + remote + "' is not a valid uri");
        }

        SQLiteDatabase db = dbImpl.getWritableDatabase();

        ContentValues cv = new ContentValues(3);
        cv.put(BaseColumns._ID, local.toString());
        cv.put(DbImpl.COLUMN_URI, remote.toString());
        cv.put(DbImpl.COLUMN_IS_HIDDEN, 0);

        // With CONFLICT_REPLACE, putting a local URI that already exists replaces its row, which
        // resets its date and unhides it.
        db.insertWithOnConflict(getTable(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        context.getContentResolver().notifyChange(getNotificationUri(), null);
    }

    /**
     * Since _ID is the primary key, at most one row matches. Returns null when there is no row or
     * when the query or the parsing throws, and the cursor is closed on every path.
     */
    public Uri tryGetRemoteUri(Uri local) {
        final SQLiteDatabase db = dbImpl.getReadableDatabase();
        Cursor ret = null;
        try {
            ret = db.query(getTable(), new String[]{DbImpl.COLUMN_URI},
                    BaseColumns._ID + "=?", new String[]{local.toString()},
                    null, null, DbImpl.COLUMN_DATE + " desc"
            );
            if (ret.moveToFirst()) {
                Uri uri = Utils.parseUri(ret.getString(0));
                Utils.closeSilently(ret);
                return uri;
            }
        } catch (Throwable ex) {
            Utils.closeSilently(ret);
            return null;
        }
        Utils.closeSilently(ret);
        return null;
    }

    public void hideRecent(Uri local) {
        setRecentVisibility(local, true);
    }

    public void showRecent(Uri local) {
        setRecentVisibility(local, false);
    }

    /**
     * Hiding only flips the flag and keeps the old date; showing also stamps the current time, so
     * the item moves to the top of the list. Any exception is printed and otherwise ignored.
     */
    private void setRecentVisibility(Uri local, boolean hidden) {
        SQLiteDatabase db = dbImpl.getReadableDatabase();
        try {
            String whereClause = BaseColumns._ID + "=?";

            ContentValues cv = new ContentValues(1);
            cv.put(DbImpl.COLUMN_IS_HIDDEN, hidden ? 1 : 0);
            if (!hidden) {
                // GMT and this pattern match the text form of SQLite's CURRENT_TIMESTAMP default,
                // so both kinds of stamp sort and compare together in getList and deleteDeathLink.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                cv.put(DbImpl.COLUMN_DATE, dateFormat.format(new Date()));
            }

            int count = db.update(getTable(), cv, whereClause, new String[]{local.toString()});
            if (count > 0) {
                context.getContentResolver().notifyChange(getNotificationUri(), null);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // too low importance
        }
    }

    /**
     * Nothing to release here; the database helper is a shared singleton and stays open.
     */
    @Override
    public void close() {

    }

    /**
     * Unlike put, the error message cuts the URI to 100 characters plus an ellipsis. The row is
     * stored hidden and with no _ID value, and no observers are notified, so it does not appear in
     * getList.
     */
    public void putFileUri(@NonNull Uri file, @NonNull Uri remote) {
        if (!URLUtil.isValidUrl(remote.toString())) {
            String remoteUri = remote.toString();
            if (remoteUri.length() > 100)
                remoteUri = remoteUri.substring(0, 100) + "...";

            throw new IllegalArgumentException("'" + remoteUri + "' is not a valid uri");
        }

        SQLiteDatabase db = dbImpl.getWritableDatabase();

        ContentValues cv = new ContentValues(3);
        cv.put(DbImpl.COLUMN_URI, remote.toString());
        cv.put(DbImpl.COLUMN_IS_HIDDEN, 1);

        long id = db.insertWithOnConflict(getTable(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // id is the row ID from insertWithOnConflict, or -1 if the insert failed.
        Log.i(TAG, "item " + id + "added");
    }

    /**
     * Same as put, but any failure, including an invalid remote URI, is logged as a warning
     * instead of thrown.
     */
    public void putIgnore(@NonNull Uri local, @NonNull Uri aRemotePath) {
        try {
            put(local, aRemotePath);
        } catch (Throwable ex) {
            Log.w(TAG, "recent.put", ex);
        }
    }

    /**
     * Both remote URIs must be valid URLs. Every row whose remote URI equals the old one is
     * re-keyed to uri, given the new remote URI and unhidden. Observers are notified even when
     * nothing matched.
     */
    public void update(@NonNull Uri uri, @NonNull Uri aOldRemotePath, @NonNull Uri aNewRemotePath) {
        if (!URLUtil.isValidUrl(aOldRemotePath.toString())) {
            throw new IllegalArgumentException("'" + aOldRemotePath + "' is not a valid uri");
        }
        if (!URLUtil.isValidUrl(aNewRemotePath.toString())) {
            throw new IllegalArgumentException("'" + aNewRemotePath + "' is not a valid uri");
        }

        SQLiteDatabase db = dbImpl.getWritableDatabase();

        ContentValues cv = new ContentValues(3);
        cv.put(BaseColumns._ID, uri.toString());
        cv.put(DbImpl.COLUMN_URI, aNewRemotePath.toString());
        cv.put(DbImpl.COLUMN_IS_HIDDEN, 0);

        int k = db.update(getTable(), cv, DbImpl.COLUMN_URI + "=?", new String[]{aOldRemotePath.toString()});
        Log.i(TAG, "k" + k);

        context.getContentResolver().notifyChange(getNotificationUri(), null);
    }


    /**
     * Removes every row whose remote URI matches exactly, whatever its local key or visibility;
     * observers hear of it only when at least one row was deleted.
     */
    public void deleteRemote(@NonNull Uri aRemotePath) {
        if (!URLUtil.isValidUrl(aRemotePath.toString())) {
            throw new IllegalArgumentException("'" + aRemotePath + "' is not a valid remote url!");
        }

        SQLiteDatabase db = dbImpl.getWritableDatabase();
        String remoteString = aRemotePath.toString();
        int count = db.delete(getTable(),
                DbImpl.COLUMN_URI + "=?", new String[]{remoteString});

        if (count > 0) {
            Log.i(TAG, "delete: " + remoteString);
            context.getContentResolver().notifyChange(getNotificationUri(), null);
        } else {
            Log.i(TAG, "nothing to delete: " + remoteString);
        }
    }
}
