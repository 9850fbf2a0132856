/*
 * Stand-in for the device's media store (content authority "media"), which Robolectric lacks.
 * Image rows live in an in-memory SQLite table, the image files under the app's files dir/media.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, datetaken INTEGER,"
                + " date_modified INTEGER, mime_type TEXT, title TEXT, _display_name TEXT,"
                + " width INTEGER, height INTEGER, orientation INTEGER, _size INTEGER)");
        return true;
    }

    /** The row id of content://media/external/images/media/<id>, or null for the table. */
    private static String rowId(Uri uri) {
        return uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        String id = rowId(uri);
        if (id != null) {
            qb.appendWhere("_id = ?");
            String[] args = new String[(selectionArgs != null ? selectionArgs.length : 0) + 1];
            args[0] = id;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        // The builder wraps the selection in parentheses, which lets callers close it to add a
        // GROUP BY.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String id = rowId(uri);
        if (id == null) {
            return "vnd.android.cursor.dir/image";
        }
        return column(id, "mime_type");
    }

    /** One column of the row with that id, or null when there is no such row. */
    private String column(String id, String name) {
        try (Cursor c = db.query(TABLE, new String[]{name}, "_id = ?", new String[]{id}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Fills the file path, bucket id and dates the real store would derive. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues cv = new ContentValues(values);
        try {
            File dir = new File(getContext().getFilesDir(), "media");
            dir.mkdirs();
            String mime = cv.getAsString("mime_type");
            cv.put("_data", File.createTempFile("img", "image/png".equals(mime) ? ".png" : ".jpg", dir).getPath());
        } catch (IOException e) {
            return null;
        }
        String bucket = cv.getAsString("bucket_display_name");
        if (bucket != null) {
            cv.put("bucket_id", bucket.hashCode());
        }
        long now = System.currentTimeMillis();
        if (!cv.containsKey("datetaken")) cv.put("datetaken", now);
        if (!cv.containsKey("date_added")) cv.put("date_added", now / 1000);
        cv.put("date_modified", now / 1000);
        long id = db.insert(TABLE, null, cv);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(IMAGES, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** Opens a row's image file, for reading ("r") or writing ("w"). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = rowId(uri);
        String path = id != null ? column(id, "_data") : null;
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Puts a picture into the bucket, as a phone's gallery would hold it. */
    public static Uri addImage(Context context, String bucketName, byte[] jpegOrPng, String mime) {
        ContentValues cv = new ContentValues();
        cv.put("bucket_display_name", bucketName);
        cv.put("mime_type", mime);
        cv.put("_size", jpegOrPng.length);
        Uri uri = context.getContentResolver().insert(IMAGES, cv);
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            os.write(jpegOrPng);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return uri;
    }
}
