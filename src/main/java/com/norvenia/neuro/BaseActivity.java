/*
 * Base activity that restores and saves Icepick-annotated fields across recreation, shows a
 * toolbar progress indicator while any named loading job is active, and passes memory-pressure
 * signals on to Glide's cache. Callers mark a job as started or finished by a string key, either
 * through setToolbarProgress or through the static safe wrappers, and each change re-evaluates the
 * whole set.
 */
package com.norvenia.neuro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.controls.ContentLoadingProgressBar;
import com.norvenia.neuro.utils.Utils;

import icepick.Icepick;

import java.util.HashSet;

public class BaseActivity extends AppCompatActivity {

    /**
     * Keys of the loading jobs in progress. Because it is a set, adding the same key twice counts
     * once and a single remove clears it: adding "image" twice and then removing it once leaves
     * the set empty and the bar hidden.
     */
    private HashSet<String> loadingSet = new HashSet<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    private ContentLoadingProgressBar getToolbarProgressBar() {
        View v = findViewById(R.id.toolbar_progress);
        // Null when the layout has no toolbar_progress view or that view is another type, so the
        // refresh does nothing.
        return (v instanceof ContentLoadingProgressBar) ? (ContentLoadingProgressBar) v : null;
    }

    public void setToolbarProgress(boolean isLoading, String loadingMode) {
        if (isLoading) {
            loadingSet.add(loadingMode);
        } else {
            loadingSet.remove(loadingMode);
        }
        refreshToolbarProgress();
    }

    public void refreshToolbarProgress() {
        Log.d("LoadingSet", "Size: " + loadingSet.size() + " " + loadingSet.toString());

        ContentLoadingProgressBar progressBar = getToolbarProgressBar();
        if (progressBar != null) {
            if (loadingSet.isEmpty()) {
                progressBar.hide();
            } else {
                progressBar.show();
            }
        }
    }

    public static void safeRefreshProgress(Activity act) {
        // Skips activities that are not BaseActivity or that Utils reports as dead, so async
        // callbacks can call this after the screen is gone.
        if ((act instanceof BaseActivity) && !Utils.isDeadActivity(act)) {
            ((BaseActivity) act).refreshToolbarProgress();
        }
    }

    public static void safeSetProgress(Activity act, boolean isLoading, String loadingMode) {
        if ((act instanceof BaseActivity) && !Utils.isDeadActivity(act)) {
            ((BaseActivity) act).setToolbarProgress(isLoading, loadingMode);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @TargetApi(14)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Glide errors are swallowed so a memory callback never crashes the activity.
        try {
            Glide.get(this).trimMemory(level);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Throwable ignored) {}
    }
}
