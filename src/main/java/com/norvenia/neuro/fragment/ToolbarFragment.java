package com.norvenia.neuro.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import icepick.Icepick;

/**
 * Base for the app's fragments: restores their Icepick state, tracks the paused state and asks for
 * runtime permissions.
 */
public class ToolbarFragment extends Fragment {

    private boolean mPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * When not yet granted, asks for it and returns false; the answer arrives in
     * onRequestPermissionsResult with requestCode.
     */
    public boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Toolbar back arrow: acts as Back.
     */
    protected void onNavigationClick() {
        getActivity().onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }
}
