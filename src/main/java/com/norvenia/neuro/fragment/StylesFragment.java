/*
 * Fetches the list of styles from the server through a Retrofit-based loader and shows them in a
 * grid. Tapping a style passes its URL to the hosting OrderActivity. The grid is built in
 * onViewCreated and the loader is started in onActivityCreated. The "styles" progress indicator
 * goes on when loading starts and off on either success or failure. On failure the loader is
 * destroyed and the error handler offers a retry that runs initLoader again.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.neuro.BaseActivity;
import com.norvenia.neuro.OrderActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.adapters.StyleRecyclerViewAdapter;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.controls.EmptyRecyclerView;
import com.norvenia.neuro.loader.Callback;
import com.norvenia.neuro.loader.RetrofitLoader;
import com.norvenia.neuro.loader.RetrofitLoaderManager;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.Utils;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class StylesFragment extends ToolbarFragment implements Callback<NeuroAPI.Styles> {

    public static final String TAG = Utils.getTag(StylesFragment.class);
    /**
     * Loader id used both when starting the load and when destroying it after a failure.
     */
    private static final int STYLES_LOADER = 0;

    private EmptyRecyclerView mRecyclerView;
    private View mEmptyView;
    private GridLayoutManager mGridLayoutManager;
    private StyleRecyclerViewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_styles, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLists(view);
    }

    private void initLists(View root) {
        Activity activity = getActivity();
        Resources res = activity.getResources();
        mRecyclerView = (EmptyRecyclerView) root.findViewById(android.R.id.list);
        mEmptyView = root.findViewById(R.id.empty);
        // Four columns when the is_landscape resource is true, otherwise two.
        int column = res.getBoolean(R.bool.is_landscape) ? 4 : 2;
        mGridLayoutManager = new GridLayoutManager(activity, column);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mAdapter = new StyleRecyclerViewAdapter(activity);
        mAdapter.setOnClickListener((vh, view) -> {
            // NO_POSITION is returned for a holder whose position is no longer known, for example
            // during removal; such taps are ignored.
            int position = vh.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                NeuroAPI.Style sel = mAdapter.getItem(position);
                ((OrderActivity) getActivity()).onStyleSelected(Uri.parse(sel.style.url));
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLoader();
    }

    private void initLoader() {
        LoaderManager lm = getLoaderManager();
        // Progress is turned on only when a load is actually started.
        if (lm != null) {
            BaseActivity.safeSetProgress(getActivity(), true, "styles");
            RetrofitLoaderManager.init(getLoaderManager(), STYLES_LOADER, this);
        }
    }

    @Override
    public RetrofitLoader<NeuroAPI.Styles, ?> onCreateLoader() {
        return new StylesLoader(getActivity(), RestClient.getClient());
    }

    @Override
    public void onFailure(Exception ex) {
        // The failed loader is removed before the retry is offered.
        getLoaderManager().destroyLoader(STYLES_LOADER);
        ErrorHandler.show(getActivity(), ex, mRecyclerView, v -> initLoader());
        BaseActivity.safeSetProgress(getActivity(), false, "styles");
    }

    @Override
    public void onSuccess(NeuroAPI.Styles result) {
        Log.d(TAG, "onSuccess");
        // The empty view is attached only once a result arrives.
        mRecyclerView.setEmptyView(mEmptyView);
        displayResults(result);
        BaseActivity.safeSetProgress(getActivity(), false, "styles");
    }

    private void displayResults(NeuroAPI.Styles result) {
        // A result that arrives after the fragment is gone is dropped; onSuccess still clears the
        // progress.
        if (Utils.isDeadFragment(this)) {
            return;
        }
        List<NeuroAPI.Style> list = result.styles;
        // A null list leaves the current items in place.
        if (list != null) {
            // Scrolls back to the top so the new list is shown from its first item.
            mRecyclerView.scrollToPosition(0);
            mAdapter.setItems(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    static class StylesLoader extends RetrofitLoader<NeuroAPI.Styles, NeuroAPI> {
        public StylesLoader(Context context, NeuroAPI service) {
            // Passes Constants.STYLES_URI to the base loader together with the service.
            super(context, service, Constants.STYLES_URI);
        }

        @Override
        public NeuroAPI.Styles call(NeuroAPI service) throws IOException {
            // Blocking Retrofit call; body() is null for a response that is not successful, and
            // that value is returned as it is.
            Response<NeuroAPI.Styles> response = service.styleList().execute();
            return response.body();
        }
    }
}
