/*
 * Shows the user's saved styles in a grid fed by a cursor loader, and hands the chosen style's
 * remote URI to OrderActivity. The upload button asks the same activity to pick a photo as a new
 * style. onViewCreated builds the adapter with no cursor, onActivityCreated starts the loader, and
 * onLoadFinished and onLoaderReset swap its cursor in and out. Both the tap handler and the upload
 * button assume the host is an OrderActivity.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.neuro.OrderActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.adapters.MyStyleRecyclerViewAdapter;
import com.norvenia.neuro.controls.EmptyRecyclerView;
import com.norvenia.neuro.data.MyStylesSource;
import com.norvenia.neuro.loader.MyStylesCursorLoader;
import com.norvenia.neuro.model.ContentType;
import com.norvenia.neuro.utils.Utils;

public class MyStylesFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = Utils.getTag(MyStylesFragment.class);
    private static final int STYLES_LOADER = 0;

    private EmptyRecyclerView mRecyclerView;
    private MyStyleRecyclerViewAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_styles, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initLists(view);

        view.findViewById(R.id.btnUpload).setOnClickListener(v -> ((OrderActivity) getActivity()).
                showPhoto(ContentType.STYLE));
    }

    private void initLists(View root) {
        Activity activity = getActivity();
        Resources res = activity.getResources();

        mRecyclerView = (EmptyRecyclerView) root.findViewById(android.R.id.list);

        mRecyclerView.setEmptyView(root.findViewById(R.id.empty));

        // Four columns in landscape and two otherwise, chosen from a resource flag rather than by
        // measuring the screen.
        int spanCount = res.getBoolean(R.bool.is_landscape) ? 4 : 2;
        mGridLayoutManager = new GridLayoutManager(activity, spanCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // The adapter starts with no cursor, so until the first load finishes the list is empty
        // and the empty view shows.
        mAdapter = new MyStyleRecyclerViewAdapter(activity, null);
        mAdapter.setOnClickListener((holder, view) -> {
            int pos = holder.getAdapterPosition();
            // NO_POSITION means the holder no longer maps to an adapter row, for example while an
            // item is being removed, so the tap is ignored.
            if (pos == RecyclerView.NO_POSITION) return;

            // The item is cast to a Cursor and read as the row that was tapped; a null item is
            // skipped without any feedback.
            final Cursor cursor = (Cursor) mAdapter.getItem(pos);
            if (cursor != null) {
                // column 1 holds the remote URI of the style
                final Uri remoteUri = Uri.parse(
                        cursor.getString(1));
                ((OrderActivity) getActivity()).onStyleSelected(remoteUri);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            // Started here, after onViewCreated has built the adapter, so results have somewhere
            // to go. initLoader reuses an existing loader with this id instead of starting over.
            loaderManager.initLoader(MyStylesCursorLoader.ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are not checked, so every loader this fragment asks for is a
        // MyStylesCursorLoader over MyStylesSource.
        return new MyStylesCursorLoader(getActivity(), new MyStylesSource(getContext()));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            if (mAdapter != null) {
                // The null check covers a load that finishes when no adapter exists. Any error
                // from the swap is printed and swallowed so it cannot crash the loader callback.
                mAdapter.swapCursor(cursor);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            if (loader != null && (loader.getId() == MyStylesCursorLoader.ID || mAdapter != null)) {
                // Clearing the cursor stops the adapter from reading a cursor the loader is about
                // to release.
                mAdapter.swapCursor(null);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }
}
