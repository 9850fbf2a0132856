/*
 * Lets the user pick an image from the device's albums, either as a photo or as a style, depending
 * on the ContentType passed to newInstance. It hosts an ImageSourceFragment as a child in the
 * image_source container and an AlbumPicker over the root view. Choosing an album updates the
 * album label and hands the bucket name to the child fragment as extras. The album loader starts
 * only once read-storage permission is granted, either right away or from the permission result.
 * The picker's state is saved and restored across recreation and is released in onDestroy.
 */
package com.norvenia.neuro.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.neuro.R;
import com.norvenia.neuro.controls.AlbumPicker;
import com.norvenia.neuro.controls.ViewUtils;
import com.norvenia.neuro.data.MediaStoreSource;
import com.norvenia.neuro.loader.AlbumCursorLoader;
import com.norvenia.neuro.model.ContentType;
import com.norvenia.neuro.utils.Utils;

public class SelectPhotoFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(SelectPhotoFragment.class);

    /**
     * Request code passed to checkPermission and matched in onRequestPermissionsResult to start
     * the album loader.
     */
    private static final int PERMISSIONS_REQUEST_READ_STORAGE = 20001;
    /**
     * Uses AlbumCursorLoader's own id, with mAlbumPicker acting as the loader callbacks.
     */
    private static final int ID_DEVICE_ALBUMS_LOADER = AlbumCursorLoader.LOADER_ID;

    private TextView txtAlbum;
    private View imageSource;
    private ContentType contentType;
    private AlbumPicker mAlbumPicker;

    public static SelectPhotoFragment newInstance(@NonNull ContentType contentType) {
        SelectPhotoFragment fragment = new SelectPhotoFragment();

        Bundle bundle = new Bundle();
        // ContentType writes itself into the arguments, and onViewCreated reads it back with
        // restoreState.
        contentType.saveState(bundle);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentType = ContentType.restoreState(getArguments());

        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // STYLE gets a close icon; passing 0 makes the action bar use the theme's default
                // up indicator.
                actionBar.setHomeAsUpIndicator(contentType == ContentType.STYLE ?
                        R.drawable.ic_close :
                        0);
            }
        }
        // Only PHOTO gets the select-photo title; every other type shows the upload-style title.
        getActivity().setTitle(contentType == ContentType.PHOTO ?
                R.string.select_photo :
                R.string.upload_style);
        imageSource = view.findViewById(R.id.image_source);
        txtAlbum = (TextView) view.findViewById(R.id.txtAlbum);
        txtAlbum.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ViewUtils.compatTintColor(getResources(), R.drawable.ic_arrow_drop_down,
                        R.color.colorAccent), null);
        txtAlbum.setOnClickListener(v -> showAlbums());
        FragmentManager fm = getChildFragmentManager();
        // On recreation the child fragment is restored into the container, so a new one is added
        // only when none is there.
        if (fm.findFragmentById(R.id.image_source) == null) {
            ImageSourceFragment fragment = ImageSourceFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.image_source, fragment, ImageSourceFragment.TAG)
                    .commit();
        }
        // Only album selection matters here; expand and collapse changes are ignored.
        mAlbumPicker = new AlbumPicker(getActivity(), (ViewGroup) view, new AlbumPicker.Callback() {
            @Override
            public void onAlbumSelected(String bucketName) {
                setBucketName(bucketName);
            }

            @Override
            public void onStateChanged(boolean expand) { }
        });
        if (savedInstanceState != null) {
            // Runs after the picker exists, passing it the image source view it restores against.
            mAlbumPicker.restoreState(savedInstanceState, imageSource);
        }
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_READ_STORAGE)) {
            // initLoader reuses a loader already registered under this id instead of starting a
            // new one.
            getLoaderManager().initLoader(ID_DEVICE_ALBUMS_LOADER, new Bundle(), mAlbumPicker);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().initLoader(ID_DEVICE_ALBUMS_LOADER, new Bundle(), mAlbumPicker);
        }
    }

    public ContentType getContentType() {
        return contentType;
    }

    private void showAlbums() {
        // The picker is sized from the current height of the image source view, so that view must
        // already be laid out.
        mAlbumPicker.show(imageSource.getHeight());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAlbumPicker is created in onViewCreated, so it is null if the view was never built.
        if (mAlbumPicker != null) {
            mAlbumPicker.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAlbumPicker != null) {
            mAlbumPicker.onDestroy();
        }
    }

    public void setBucketName(String bucketName) {
        // The label shows the display name from AlbumPicker, while the raw bucket name goes to the
        // child fragment under MediaStoreSource.EXTRA_BUCKET_NAME.
        txtAlbum.setText(AlbumPicker.getAlbumName(getContext(), bucketName));
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.image_source);
        // The instanceof check also fails when no child fragment is present, and then nothing is
        // passed on.
        if (fragment instanceof ImageSourceFragment) {
            Bundle bundle = new Bundle();
            bundle.putString(MediaStoreSource.EXTRA_BUCKET_NAME, bucketName);
            ((ImageSourceFragment) fragment).setExtras(bundle);
        }
    }
}
