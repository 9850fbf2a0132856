/*
 * Shows the image passed in the arguments under Intent.EXTRA_STREAM as a full-size preview with a
 * watermark, and lets the user share it to a chosen app or save it to device storage. Both actions
 * go through doSaveShareTask. It has Glide decode the same URI, with the same watermark, into a
 * bitmap, then runs a SaveTempAsyncTask subclass that writes a temporary JPEG; that subclass's
 * onPostExecute then shares the file or reports where it was saved. A share pick records its
 * target, which onResume later passes to the share panel in the bottom_panel container. Saving
 * needs write-storage permission, and a granted request re-enters onDownloadSelected.
 */
package com.norvenia.neuro.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.neuro.BaseActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.SaveShareActivity;
import com.norvenia.neuro.adapters.SaveShareAdapter;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.norvenia.neuro.utils.ShareHelper;
import com.norvenia.neuro.utils.Storage;
import com.norvenia.neuro.utils.Utils;
import com.norvenia.neuro.utils.WatermarkTransformation;

import java.io.File;
import java.io.FileOutputStream;

public class SaveShareFragment extends ToolbarFragment implements SaveShareAdapter.Callback {

    /**
     * Request code sent through checkPermission and matched in onRequestPermissionsResult to
     * resume a download.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 20_001;
    /**
     * The same watermark goes on the on-screen preview and on the exported bitmap, so the shared
     * or saved file matches what the user sees.
     */
    private static final int sWatermarkResId = R.drawable.watermark;
    private Uri mUri;
    private ViewGroup mSnackbarContainer;
    /**
     * -1 means no pending share target; onResume acts only when this and both names below are set.
     */
    private int pendingSortPosition = -1;
    //the selected share target is applied to the share panel only in onResume
    private String pendingSortPackageName;
    private String pendingSortClassName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_shared_image, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The root view is kept as the Snackbar anchor for onFailed and showDownloadItemResult.
        mSnackbarContainer = (ViewGroup) view;
        ImageView fullscreenView = (ImageView) view.findViewById(android.R.id.primary);
        // The arguments must be present and hold the URI; the export in doSaveShareTask reloads
        // from this same value.
        mUri = getArguments().getParcelable(Intent.EXTRA_STREAM);
        // The image is loaded at full resolution and kept out of Glide's memory cache, while its
        // source data stays in the disk cache.
        Glide.with(this).load(mUri).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true).transform(new WatermarkTransformation(getContext(), sWatermarkResId))
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(fullscreenView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingSortPackageName != null && pendingSortClassName != null && pendingSortPosition != -1) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                Fragment fragment = fm.findFragmentById(R.id.bottom_panel);
                if (fragment instanceof SaveShareActivity.SharePanel){
                    ((SaveShareActivity.SharePanel)fragment)
                            .sortAndScroll(pendingSortPackageName, pendingSortClassName, pendingSortPosition);
                }
            }
            // The values are cleared even when the panel is not found, so each recorded pick is
            // applied at most once.
            pendingSortPackageName = null;
            pendingSortClassName = null;
            pendingSortPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {
            // Only one permission is requested, so only the first result is checked; a denial does
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the download, which runs the permission check again before saving.
                onDownloadSelected();
            }
        }
    }

    @Override
    public void onItemSelected(final Intent shareIntent, int activityPosition) {
        // The target is recorded only when the intent names an explicit component with both a
        // package and a class; otherwise the pending fields stay as they were.
        if (shareIntent != null && shareIntent.getComponent() != null) {
            String packageName = shareIntent.getComponent().getPackageName();
            if (packageName != null) {
                String className = shareIntent.getComponent().getClassName();
                if (className != null) {
                    pendingSortPackageName = packageName;
                    pendingSortClassName = className;
                    pendingSortPosition = activityPosition;
                }
            }
        }
        GoogleAnalyticsHelper.trackShareEvent(getContext(), "share", pendingSortPackageName);
        // The base doInBackground writes the temp file; this subclass only decides what to do with
        // the resulting path.
        doSaveShareTask(new SaveTempAsyncTask() {
            @Override
            protected void onPostExecute(String path) {
                // Progress is cleared before either branch runs, so it goes off on both success
                // and failure.
                BaseActivity.safeSetProgress(getActivity(), false, "share");
                if (path == null) {
                    onFailed();
                } else {
                    ShareHelper.shareStream(getContext(), shareIntent, path);
                }
            }
        });
    }

    @Override
    public void onDownloadSelected() {
        GoogleAnalyticsHelper.trackShareEvent(getContext(), "share", "Download");
        // If permission is still missing, nothing is saved now; onRequestPermissionsResult calls
        // this method again once it is granted.
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE)) {
            doSaveShareTask(new SaveTempAsyncTask() {
                // Set in doInBackground and read in onPostExecute; it stays null if copying the
                // file into storage fails.
                private Uri downloadedUri;
                @Override
                protected String doInBackground(Bitmap... params) {
                    // The temp JPEG is written first, and only a successful write is copied on
                    // through Storage.downloadResult.
                    String path = super.doInBackground(params);
                    if (path != null) {
                        try {
                            downloadedUri = Storage.downloadResult(getContext(), "Artbot", path);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    return path;
                }

                @Override
                protected void onPostExecute(String path) {
                    BaseActivity.safeSetProgress(getActivity(), false, "share");
                    if (path == null || downloadedUri == null) {
                        onFailed();
                    } else {
                        showDownloadItemResult(downloadedUri);
                    }
                }
            });
        }
    }

    /**
     * Progress is turned on here, and each task's onPostExecute or a failed load turns it off.
     * The task runs only after Glide delivers the full-size watermarked bitmap.
     */
    private void doSaveShareTask(final SaveTempAsyncTask saveTempAsyncTask) {
        BaseActivity.safeSetProgress(getActivity(), true, "share");
        Glide.with(this).load(mUri).asBitmap()
                .transform(new WatermarkTransformation(getContext(), sWatermarkResId))
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        // An AsyncTask can run only once, which is why every caller passes in a
                        // newly created task.
                        saveTempAsyncTask.execute(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failed load never reaches the task, so progress has to be cleared
                        // here.
                        BaseActivity.safeSetProgress(getActivity(), false, "share");
                        onFailed();
                    }
                });
    }

    @SuppressWarnings("deprecation")
    private void showDownloadItemResult(final Uri uri) {
        Log.d("SharingLOG", "showDownloadItemResult: uri=" + uri);
        try {
            // The Snackbar is shown only when there is a container, a URI and a live fragment;
            // otherwise the same message appears as a toast.
            if (mSnackbarContainer != null && uri != null && !Utils.isDeadFragment(this)) {
                Snackbar snackbar = Snackbar.make(mSnackbarContainer, R.string.image_saved, Snackbar.LENGTH_LONG)
                        .setAction(R.string.download_open, view -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            Utils.safeStartActivity(this, intent);
                        })
                        .setActionTextColor(getResources().getColor(R.color.colorAccent));
                snackbar.show();
            } else {
                Utils.showStylizedToast(getContext(), R.string.image_saved, Toast.LENGTH_LONG);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void onFailed() {
        // Relies on mSnackbarContainer, which onViewCreated sets.
        Snackbar.make(mSnackbarContainer, R.string.error_saving, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Writes the bitmap it receives to a temporary JPEG and returns the absolute path, or null on
     * any exception; subclasses add the follow-up in onPostExecute.
     */
    private class SaveTempAsyncTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            String path = null;
            try {
                Bitmap bitmap = params[0];
                File file = Storage.getTempSaveFile(getContext());
                FileOutputStream os = new FileOutputStream(file);
                try {
                    // JPEG at quality 90; the boolean result of compress is not checked.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                } finally {
                    // The stream is closed even when compress throws.
                    Utils.closeSilently(os);
                }
                // The path is assigned only after a completed write, so callers can treat null as
                // failure.
                path = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return path;
        }
    }
}
