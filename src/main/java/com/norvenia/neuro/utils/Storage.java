package com.norvenia.neuro.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Camera captures, the gallery (the device's media store) and temporary files for sharing.
 */
public class Storage {
    static final String FILE_PROVIDER_AUTHORITY = "com.norvenia.neuro.fileprovider";
    private static final String CAMERA_ALBUM = "Camera";

    public static boolean isTakePictureIntentResolved(Context context) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Starts the camera, from the fragment when one is given, to write a new file of ours. Returns
     * that file's content Uri, or null when no camera app is there or the file can't be made.
     */
    public static Uri dispatchTakePictureIntent(Activity activity, Fragment fragment, int requestCode) {
        if (!isTakePictureIntentResolved(activity)) {
            return null;
        }
        try {
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg",
                    dir != null ? dir : activity.getFilesDir());
            Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            return uri;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the taken picture into the gallery and returns its media store Uri; if that fails,
     * the picture's own Uri.
     */
    public static Uri galleryAddPic(Context context, Uri photoUri) {
        try {
            Uri uri = addToMediaStore(context, CAMERA_ALBUM,
                    context.getContentResolver().openInputStream(photoUri));
            return uri != null ? uri : photoUri;
        } catch (IOException e) {
            e.printStackTrace();
            return photoUri;
        }
    }

    /**
     * Copies the file at path into the gallery album and returns its media store Uri.
     */
    public static Uri downloadResult(Context context, String album, String path) throws IOException {
        return addToMediaStore(context, album, new FileInputStream(path));
    }

    public static File getTempSaveFile(Context context) {
        return new File(context.getCacheDir(), "share_image.jpg");
    }

    private static Uri addToMediaStore(Context context, String album, InputStream in) throws IOException {
        OutputStream out = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "IMG_" + now);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + now + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
            values.put(MediaStore.Images.Media.DATE_TAKEN, now);
            values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            out = resolver.openOutputStream(uri);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return uri;
        } finally {
            Utils.closeSilently(out);
            Utils.closeSilently(in);
        }
    }
}
