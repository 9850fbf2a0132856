/*
 * Shows a paged, swipe-refreshable grid of docs that a Retrofit-backed loader fills through
 * onSuccess and onFailure. The feed type and a user id are stored in the fragment arguments, read
 * back in onViewCreated, and passed to the loader in onCreateLoader. A tap on an item's subview is
 * routed by view id to a popup menu, to another screen, or to a REST call. After a successful call
 * the doc is changed in place, and both the adapter and a per-doc content URI are notified.
 * Scrolling to the end asks the loader for the page after the last item's id, and mLoadingMore
 * together with the loader's state prevents overlapping requests.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.BaseActivity;
import com.norvenia.neuro.FullscreenActivity;
import com.norvenia.neuro.MainActivity;
import com.norvenia.neuro.OrderActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.SaveShareActivity;
import com.norvenia.neuro.UserActivity;
import com.norvenia.neuro.adapters.DocRecyclerViewAdapter;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.controls.EmptyRecyclerView;
import com.norvenia.neuro.events.FeedRefreshEvent;
import com.norvenia.neuro.loader.FeedLoader;
import com.norvenia.neuro.loader.RetrofitLoader;
import com.norvenia.neuro.loader.RetrofitLoaderManager;
import com.norvenia.neuro.model.Order;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.norvenia.neuro.utils.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class FeedFragment extends ToolbarFragment
        implements com.norvenia.neuro.loader.Callback<List<NeuroAPI.Doc>> {

    /**
     * Loader id used by every getLoader and destroyLoader call in this fragment, so all lookups
     * find the same feed loader.
     */
    private static final int FEED_LOADER = 0;
    public static final String TAG = Utils.getTag(FeedFragment.class);

    /**
     * Saved and restored by ordinal, so reordering these constants changes what an existing
     * argument bundle means.
     */
    public enum FeedType
    {
        BEST,
        RECENT,
        ME,
        USER;

        private static final String EXTRA = "feed_type";

        public void saveState(Bundle bundle)
        {
            bundle.putInt(EXTRA, ordinal());
        }

        public static FeedType restoreState(Bundle bundle)
        {
            // A null bundle or a missing key gives ordinal 0, so the feed type falls back to BEST.
            return create(bundle != null ? bundle.getInt(EXTRA, 0) : 0);
        }

        private static FeedType create(int ordinal)
        {
            // An out-of-range ordinal also falls back to BEST; for example, 7 with four constants
            // yields BEST instead of throwing.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : BEST;
        }
    }

    public static FeedFragment newInstance(FeedType feedType)
    {
        // A USER feed needs a user id, so it can only be built through newUserInstance.
        if(feedType == FeedType.USER) throw new IllegalArgumentException("feedType");
        FeedFragment f = new FeedFragment();
        Bundle args = new Bundle();
        feedType.saveState(args);
        // Non-user feeds store uid 0 because onCreateLoader reads this key for every feed type.
        args.putInt(Intent.EXTRA_UID, 0);
        f.setArguments(args);
        return f;
    }

    public static FeedFragment newUserInstance(int userId)
    {
        // Ids below 1 are rejected, so a user feed never carries the 0 that the other feed types
        // store.
        if(userId < 1) throw new IllegalArgumentException("userId");
        FeedFragment f = new FeedFragment();
        Bundle args = new Bundle();
        FeedType.USER.saveState(args);
        args.putInt(Intent.EXTRA_UID, userId);
        f.setArguments(args);
        return f;
    }

    private FeedType mFeedType;

    private DocRecyclerViewAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;

    private SwipeRefreshLayout mSwipeRefresh;
    private EmptyRecyclerView mRecyclerView;
    private View mEmptyView;

    /**
     * Set when a next-page request starts and cleared in onSuccess or onFailure; inProcess checks
     * it first so that scroll events do not queue duplicate page loads.
     */
    private boolean mLoadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The type comes from the fragment arguments, which the framework keeps across recreation,
        // so it needs no separate saved state.
        mFeedType = FeedType.restoreState(getArguments());
        initLists(view);
    }

    private void initLists(View root) {
        final Activity activity = getActivity();
        final Resources res = activity.getResources();

        mSwipeRefresh = (SwipeRefreshLayout) root.findViewById(android.R.id.widget_frame);
        mSwipeRefresh.setOnRefreshListener(() -> refresh());

        mRecyclerView = (EmptyRecyclerView) root.findViewById(android.R.id.list);
        mRecyclerView.addOnScrollListener(mSimpleListScrollListener);

        mEmptyView = root.findViewById(R.id.empty);

        // Two columns when the landscape resource flag is set, otherwise one.
        int spanCount = res.getBoolean(R.bool.is_landscape) ? 2 : 1;
        mGridLayoutManager = new GridLayoutManager(activity, spanCount);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mAdapter = new DocRecyclerViewAdapter(activity, mFeedType);
        // The listener receives the holder and the tapped subview; the subview's id decides which
        // action runs below.
        mAdapter.setOnClickListener((holder, view) -> {
            int position = holder.getAdapterPosition();
            // NO_POSITION means the holder no longer maps to an adapter item, so the tap is
            // ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // The resolver and the doc are captured at tap time because the network callbacks
            // below run later and use both.
            final ContentResolver contentResolver = getContext().getContentResolver();
            final NeuroAPI.Doc sel = mAdapter.getItem(position);

            final int resId = view != null ? view.getId() : 0;

            if(resId == R.id.image_more) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.BOTTOM);
                popupMenu.inflate(R.menu.doc_more);

                // The abuse entries are hidden on the user's own feed, on docs the user owns, and
                // on docs with no user; the abuse branch dereferences sel.user.id, so it can only
                // be reached when a user is present.
                boolean isVisibleAbuse = !(mFeedType == FeedType.ME || sel.isMeOwner() || sel.user == null);

                if (!isVisibleAbuse) {
                    final Menu menu = popupMenu.getMenu();
                    if (menu != null) {
                        menu.removeItem(R.id.doc_abuse);
                        menu.removeItem(R.id.user_abuse);
                    }
                }

                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.use_style:
                            // Continues only when checkLogin finds a token and showIfNeed returns
                            // false; it then opens the order screen with an Order that holds this
                            // doc's style URL as its remote style.
                            if (checkLogin() && !NoCreditsDialogFragment.showIfNeed(getActivity())) {
                                GoogleAnalyticsHelper.trackUiEvent(getContext(), "use_this_style");

                                String style = sel.style.url;

                                final Intent intent = new Intent(getActivity(), OrderActivity.class);
                                Order order = new Order();
                                order.setRemoteStyleUri(Uri.parse(style));
                                intent.putExtra("extraOrder", order);

                                getActivity().startActivity(intent);
                            }
                            break;
                        case R.id.copy_doc_url:
                            GoogleAnalyticsHelper.trackUiEvent(getContext(), "copy_doc_url");
                            ClipData clip = ClipData.newUri(getContext().getContentResolver(),
                                    getString(R.string.copy_clipboard_doc_format), Uri.parse(sel.url));
                            Utils.copyToClipboard(getContext(), clip);
                            break;
                        case R.id.doc_abuse:
                        case R.id.user_abuse:
                            // Both menu items share one dialog, and this flag tells it whether the
                            // doc or its author is being reported.
                            final boolean docAbuse = item.getItemId() == R.id.doc_abuse;
                            final AbuseDialogFragment fragment = AbuseDialogFragment.showDialog(activity, docAbuse, sel.id, sel.user.id);

                            fragment.setAbuseCallback(() -> {

                                // After reporting a user while viewing that user's own feed, the
                                // app returns to the main screen; doc reports leave the current
                                // feed open.
                                if (mFeedType == FeedType.USER && !docAbuse) {
                                    Intent intent = MainActivity.create(getActivity(), false);
                                    startActivity(intent);
                                }
                            });
                            break;
                    }

                    return false;
                });
                popupMenu.show();
            } else if (resId == R.id.text_user_name && sel.user != null) {
                final Intent intent = UserActivity.create(getActivity(), sel.user.id, sel.user.name);
                startActivity(intent);
            } else if (resId == R.id.text_likes && sel.me != null) {

                if(checkLogin()) {
                    // The like state and count are snapshots taken at tap time, and the response
                    // applies the toggle to them; for example, 5 likes and not liked become 6
                    // likes and liked, while 5 and liked become 4 and not liked.
                    final boolean wasLiked = sel.isMeLiked();
                    final int likes = sel.likes;
                    (wasLiked ? RestClient.getClient().unlike(sel.id) : RestClient.getClient().like(sel.id))
                            .enqueue(new retrofit2.Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    // Local state changes only after the server confirms, so a
                                    // failed request leaves the doc unchanged and only shows the
                                    // error.
                                    if(ErrorHandler.isSuccessful(activity, response)) {
                                        sel.setMeLiked(!wasLiked);
                                        sel.likes = likes + (wasLiked ? -1 : 1);
                                        // The position captured at tap time may be stale by now,
                                        // and notifyDocChange checks it before using it.
                                        notifyDocChange(contentResolver, sel.id, position);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    ErrorHandler.show(activity, t, mRecyclerView);
                                }
                            });
                }
            } else if (resId == R.id.image_private && sel.me != null && sel.me.isOwner) {
                // The menu resource depends on the current visibility, and its
                // android.R.id.button1 item confirms the toggle to the opposite state.
                final boolean wasPublic = sel.isPublic();
                PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.BOTTOM);
                popupMenu.inflate(wasPublic ? R.menu.make_private : R.menu.make_public);
                popupMenu.setOnMenuItemClickListener(item -> {
                    //noinspection ResourceType
                    if(item.getItemId() == android.R.id.button1){
                        (wasPublic ? RestClient.getClient().make_private(sel.id) : RestClient.getClient().make_public(sel.id))
                                .enqueue(new retrofit2.Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        if(ErrorHandler.isSuccessful(activity, response)) {
                                            sel.setPublic(!wasPublic);
                                            notifyDocChange(contentResolver, sel.id, position);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        ErrorHandler.show(activity, t, mRecyclerView);
                                    }
                                });
                    }
                    return false;
                });
                popupMenu.show();
            } else if (resId == R.id.image_collage && sel.status == NeuroAPI.Doc.Status.ok && !Utils.isEmpty(sel.result)) {
                startActivity(FullscreenActivity.getIntent(activity, Uri.parse(sel.result.url)));
            } else if(resId == R.id.image_share && sel.status == NeuroAPI.Doc.Status.ok && !Utils.isEmpty(sel.result) && !Utils.isEmpty(sel.collage)) {
                startActivity(SaveShareActivity.getIntent(activity, sel));
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Clearing the Glide request on a recycled holder stops an earlier image load from
        // completing into a view that now shows another doc.
        mRecyclerView.setRecyclerListener(holder -> {
            DocRecyclerViewAdapter.ViewHolder docViewHolder = (DocRecyclerViewAdapter.ViewHolder) holder;
            Glide.clear(docViewHolder.imgCollage);
        });

    }

    /**
     * Refreshes the adapter row for a changed doc, then tells content observers of that doc's URI.
     */
    private void notifyDocChange(ContentResolver contentResolver, final long docId, final int adapterPosition) {
        if(mAdapter != null) {
            // A targeted update is used only if the position is still in range and still holds the
            // same doc id; otherwise the whole list is redrawn, because the list changed after the
            // tap.
            if(mAdapter.getItemCount() > adapterPosition && mAdapter.getItemId(adapterPosition) == docId) {
                mAdapter.notifyItemChanged(adapterPosition);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }

        if(contentResolver != null) {
            ContentObserver docChangeObserver = null;
            // The feed loader's own observer is passed as the change originator, so
            // ContentResolver skips it while other observers of this doc URI are notified.
            if(!Utils.isDeadFragment(this) && getLoaderManager() != null) {
                Loader loader = getLoaderManager().getLoader(FEED_LOADER);
                if (loader != null && loader instanceof FeedLoader) {
                    docChangeObserver = ((FeedLoader) loader).getDocChangeObserver();
                }
            }
            Uri uri = Uri.parse("http://app.example/d/" + docId);
            contentResolver.notifyChange(uri, docChangeObserver);
        }
    }

    private boolean checkLogin() {
        // With no token, the main screen is opened with the flag set to true and false is
        // returned, so callers abandon the action.
        if(!UserToken.hasToken()) {
            final Intent intent = MainActivity.create(getActivity(), true);
            startActivity(intent);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onViewCreated; initLoader uses mSwipeRefresh, which
        // initLists has already set by this point.
        initLoader();
    }

    private void initLoader() {
        final LoaderManager lm = getLoaderManager();

        // fake initial refresh
        mSwipeRefresh.setRefreshing(true);

        // Registers this fragment as the result callback for the FEED_LOADER id; the loader itself
        // is built in onCreateLoader.
        RetrofitLoaderManager.init(lm, FEED_LOADER, this);
    }

    /**
     * Reloads through the existing FeedLoader when there is one; otherwise, for example after
     * onFailure destroyed it, a new loader is created.
     */
    final void refresh() {
        final Loader loader = getLoaderManager().getLoader(FEED_LOADER);
        if (loader instanceof FeedLoader) {
            mSwipeRefresh.setRefreshing(true);
            ((FeedLoader) loader).refresh();
        } else {
            initLoader();
        }

        // On the user's own feed, any earlier sticky FeedRefreshEvent is removed and a fresh one
        // is posted, so subscribers that register later still receive it.
        if (mFeedType == FeedType.ME) {
            EventBus.getDefault().removeStickyEvent(FeedRefreshEvent.class);
            EventBus.getDefault().postSticky(new FeedRefreshEvent());
        }
    }

    private RecyclerView.OnScrollListener mSimpleListScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {

        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // check if end reached
            final int visibleThreshold = 1;
            int lastVisibleItem = mGridLayoutManager.findLastVisibleItemPosition();
            if(lastVisibleItem == RecyclerView.NO_POSITION) {
                return;
            }
            final int totalItemCount = mAdapter.getItemCount();
            // With a threshold of 1, the end is reached once the last visible position is the
            // final item; with 20 items, that is position 19.
            boolean endReached = totalItemCount > 0 && (lastVisibleItem >= totalItemCount - visibleThreshold);
            if (endReached) {
                // The id of the last adapter item is used as the cursor for the next page.
                tryToGetNextResult(mAdapter.getItemId(mAdapter.getItemCount() - 1));
            }
        }
    };

    private void tryToGetNextResult(long itemId) {
        // Nothing is requested while the fragment is dead or a load is already running.
        if (Utils.isDeadFragment(this) || inProcess()) {
            return;
        }
        final LoaderManager loaderManager = getLoaderManager();
        if(loaderManager != null) {
            final Loader loader = loaderManager.getLoader(FEED_LOADER);
            if (loader instanceof FeedLoader) {
                FeedLoader feedLoader = (FeedLoader) loader;

                // Once the loader reports the end, no more pages are requested, and the method
                // returns without creating a new loader.
                if (!feedLoader.isEndReached()) {
                    feedLoader.loadMore(itemId);
                    mLoadingMore = true;
                    mSwipeRefresh.setRefreshing(true);
                    BaseActivity.safeSetProgress(getActivity(), true, "feed");
                }
                return;
            }
        }
        // If no FeedLoader exists, for example after a failure destroyed it, reaching the end
        // creates one again.
        initLoader();
    }

    /**
     * Returns true while a next-page load is pending or the feed loader is started and the manager
     * has loaders running; a dead fragment gives false unless mLoadingMore is still set.
     */
    private boolean inProcess() {
        if (mLoadingMore) {
            return true;
        }
        if (Utils.isDeadFragment(this)) {
            return false;
        }
        final LoaderManager loaderManager = getLoaderManager();
        return loaderManager.hasRunningLoaders() && loaderManager.getLoader(FEED_LOADER) != null
                && loaderManager.getLoader(FEED_LOADER).isStarted();
    }

    @Override
    public RetrofitLoader<List<NeuroAPI.Doc>, NeuroAPI> onCreateLoader() {
        // getInt returns 0 when the key is missing, which matches the uid stored for non-user
        // feeds.
        return new FeedLoader(getActivity(), RestClient.getClient(), mFeedType, getArguments().getInt(Intent.EXTRA_UID));
    }

    @Override
    public void onFailure(Exception ex) {
        // The failed loader is destroyed so that the retry action, which calls refresh, or the
        // next scroll to the end builds a new one.
        getLoaderManager().destroyLoader(FEED_LOADER);
        ErrorHandler.show(getActivity(), ex, mRecyclerView, (v) -> refresh());

        BaseActivity.safeSetProgress(getActivity(), false, "feed");
        mSwipeRefresh.setRefreshing(false);
        mLoadingMore = false;
    }

    @Override
    public void onSuccess(List<NeuroAPI.Doc> result) {
        // The empty view is attached only after the first result arrives, so it does not show
        // during the initial load.
        mRecyclerView.setEmptyView(mEmptyView);
        Log.d(TAG, "onSuccess");
        displayResults(result);

        BaseActivity.safeSetProgress(getActivity(), false, "feed");
        mLoadingMore = false;
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Hands the loader's list to the adapter and redraws every row; a null result or a dead
     * fragment leaves the current list unchanged.
     */
    private void displayResults(List<NeuroAPI.Doc> result) {
        if (!Utils.isDeadFragment(this) && result != null) {
            mAdapter.setItems(result);
            mAdapter.notifyDataSetChanged();
        }
    }

}
