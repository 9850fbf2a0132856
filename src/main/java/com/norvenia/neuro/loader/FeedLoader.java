/*
 * Loads a paged feed of docs from the NeuroAPI service on a loader background thread, for one of
 * four feed types. Three entry points each set state and then call onContentChanged. refresh
 * restarts from the first page, loadMore asks for the page after an offset id, and the doc
 * observer queues single doc ids to update. call reads that state once and either patches changed
 * docs inside the cached list or fetches a page and appends it to the cache, while endReached
 * records when a page came back empty.
 */
package com.norvenia.neuro.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.exceptions.ErrorServerResponse;
import com.norvenia.neuro.exceptions.IllegalServerAnswer;
import com.norvenia.neuro.fragment.FeedFragment;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.neuro.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;

public class FeedLoader extends RetrofitLoader<List<NeuroAPI.Doc>, NeuroAPI> {
    public static final int NO_OFFSET = -1;

    private final FeedFragment.FeedType feedType;
    private final int userId;
    private ContentObserver docChangeObserver;
    private boolean endReached;
    private long mOffsetId = NO_OFFSET;
    /**
     * Concurrent because the observer adds ids on its handler's thread while call drains the set
     * on the loader's background thread.
     */
    private Set<Long> mChangedDocSet = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public FeedLoader(@NonNull Context context, NeuroAPI service, FeedFragment.FeedType feedType, int userId) {
        super(context, service, makeUri(feedType, userId));
        this.feedType = feedType;
        this.userId = userId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (docChangeObserver == null) {
            docChangeObserver = new DocChangeObserver();
            // Descendants are included so that notifications for child URIs carrying a doc id
            // reach onChange(boolean, Uri).
            getContext().getContentResolver().registerContentObserver(Uri.parse("http://app.example/d/"), true, docChangeObserver);
        }
    }

    @Override
    protected void onReset() {
        if (docChangeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(docChangeObserver);
        }
        super.onReset();
    }

    public ContentObserver getDocChangeObserver() {
        return docChangeObserver;
    }

    /**
     * Gives the URI that RetrofitLoader watches to force a reload; a user feed gets its own URI
     * ending in the user id.
     */
    public static Uri makeUri(@NonNull FeedFragment.FeedType feedType, int userId) {
        Uri uri;
        switch (feedType) {
            case BEST:
                uri = Constants.FEED_BEST_URI;
                break;
            case RECENT:
                uri = Constants.FEED_RECENT_URI;
                break;
            case ME:
                uri = Constants.FEED_ME_URI;
                break;
            case USER:
                uri = Uri.parse("http://app.example/feed/user/" + userId);
                break;
            default:
                throw new IllegalArgumentException("feedType");
        }

        return uri;
    }

    private class DocChangeObserver extends ContentObserver {
        public DocChangeObserver() {
            // The Handler binds to the looper of the thread that creates the observer, so onChange
            // runs on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // Takes the last path segment as the id; a missing or non-numeric segment throws,
                // and the catch falls back to a full refresh.
                long id = ContentUris.parseId(uri);
                reloadDoc(id);
            } catch (Throwable e) {
                e.printStackTrace();
                onChange(selfChange);
            }
        }
    }

    @Override
    public List<NeuroAPI.Doc> call(NeuroAPI service) throws IOException {
        // Read and reset together, so a later load that loadMore did not request starts from the
        // first page again.
        final long offsetId = mOffsetId;
        mOffsetId = NO_OFFSET;

        final ArrayList<Long> changedDocs = new ArrayList<>(mChangedDocSet);
        mChangedDocSet.clear();

        List<NeuroAPI.Doc> feedDocs = null;
        final List<NeuroAPI.Doc> cachedDocs = getCachedData();
        // With cached docs [A, B, C] and B changed, only B is fetched, and its likes, liked and
        // public flags are copied into the cached object. Without an offset, the patched cache is
        // returned and no feed page is requested.
        if (!Utils.isEmpty(cachedDocs) && !Utils.isEmpty(changedDocs)) {
            for (NeuroAPI.Doc doc : cachedDocs) {
                if (doc != null && changedDocs.contains(doc.id)) {
                    Call<NeuroAPI.Doc> docCall = service.fetchDoc(doc.id);
                    final retrofit2.Response<NeuroAPI.Doc> docResponse = docCall.execute();
                    final NeuroAPI.Doc docFromServer = docResponse.body();
                    // A doc that can no longer be fetched (deleted or made private) keeps what the
                    // cache has.
                    if (docFromServer == null) {
                        continue;
                    }
                    doc.likes = docFromServer.likes;
                    doc.setMeLiked(docFromServer.isMeLiked());
                    doc.setPublic(docFromServer.isPublic());
                }
            }

            if (offsetId == NO_OFFSET) {
                return new ArrayList<>(cachedDocs);
            }
        }

        // Offset 0 counts as a real offset. With 20 cached docs, a loadMore page of 10 gives 30.
        // An empty page sets endReached, and later loadMore calls return the cache without a
        // request until a first-page load clears the flag.
        if (!Utils.isEmpty(cachedDocs) && offsetId > NO_OFFSET) {
            feedDocs = new ArrayList<>(cachedDocs);
            if (endReached) return feedDocs;
        }

        endReached = false;
        Call<List<NeuroAPI.Doc>> call = null;
        switch (feedType) {
            case BEST:
                call = offsetId == NO_OFFSET ? service.bestFeed() : service.bestFeed(offsetId);
                break;
            case RECENT:
                call = offsetId == NO_OFFSET ? service.recentFeed() : service.recentFeed(offsetId);
                break;
            case ME:
                call = offsetId == NO_OFFSET ? service.meFeed() : service.meFeed(offsetId);
                break;
            case USER:
                // A user feed with a non-positive id leaves call null, which ends in the
                // IllegalArgumentException below and an error Response from RetrofitLoader.
                if (userId > 0) {
                    call = offsetId == NO_OFFSET ? service.userFeed(userId) : service.userFeed(userId, offsetId);
                }
                break;
        }

        if (call != null) {
            retrofit2.Response<List<NeuroAPI.Doc>> response = call.execute();
            if (response.isSuccessful()) {
                final List<NeuroAPI.Doc> body = response.body();
                if (body == null) {
                    throw new IllegalServerAnswer();
                } else {
                    endReached = Utils.isEmpty(body);
                    if (!Utils.isEmpty(feedDocs)) {
                        // Cached docs go in front, so the list grows page by page in feed order.
                        body.addAll(0, feedDocs);
                    }
                    return body;
                }
            } else {
                throw new ErrorServerResponse(response);
            }
        } else {
            throw new IllegalArgumentException("Bad FeedType");
        }
    }

    public void loadMore(long offsetId) {
        mOffsetId = offsetId;
        // onContentChanged forces a load if the loader is started; otherwise it flags a change
        // that onStartLoading picks up.
        onContentChanged();
    }

    public void refresh() {
        mOffsetId = NO_OFFSET;
        // Pending doc updates are dropped because the first page is fetched anew.
        mChangedDocSet.clear();
        onContentChanged();
    }

    private void reloadDoc(long docId) {
        mChangedDocSet.add(docId);
        onContentChanged();
    }

    public boolean isEndReached() {
        return endReached;
    }
}
