/*
 * Binds a list of NeuroAPI.Doc items into item_doc rows, switching each row between a finished
 * look (collage image plus likes, share and more controls) and a pending look (photo and style
 * thumbnails with a countdown). The feed type fixed at construction decides whether rows show the
 * author name or a private toggle. setItems only swaps the list without notifying, while
 * changeItem patches like state in place and refreshes one row. Pending rows keep a self-reposting
 * Runnable in the countdown TextView's tag, and each bind removes it before posting a new one.
 * Taps on row controls go to one shared OnItemClickListener.
 */
package com.norvenia.neuro.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.controls.CheckableImageView;
import com.norvenia.neuro.controls.ViewUtils;
import com.norvenia.neuro.fragment.FeedFragment;
import com.norvenia.neuro.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DocRecyclerViewAdapter extends RecyclerView.Adapter<DocRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final FeedFragment.FeedType mFeedType;
    private OnItemClickListener mOnClickListener;
    /**
     * Starts empty, but setItems accepts null, which is why getItemCount and getItem guard against
     * a null list.
     */
    private List<NeuroAPI.Doc> mItems = new ArrayList<>();

    public DocRecyclerViewAdapter(Context context, FeedFragment.FeedType feedType) {
        // Glide loads go through the application context, so image requests follow the application
        // rather than the lifecycle of the passed context.
        mContext = context.getApplicationContext();
        mInflater = LayoutInflater.from(context);
        mFeedType = feedType;
        // Stable ids come from Doc.id in getItemId, so ids must be unique within the list for
        // RecyclerView change tracking to match rows correctly.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).id;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public void setItems(List<NeuroAPI.Doc> items) {
        mItems = items;
    }

    public NeuroAPI.Doc getItem(int location) {
        return mItems == null ? null : mItems.get(location);
    }

    /**
     * Finds the first item with the same id and copies only its like count and liked flag; the
     * other fields of doc are ignored. It returns true and rebinds that one row only when either
     * value differed. For example, an old item with 3 likes and not liked, given a doc with 4
     * likes and liked, gets both copied. A null doc, an empty list or no match returns false.
     */
    public boolean changeItem(NeuroAPI.Doc doc) {
        NeuroAPI.Doc old = null;
        int location = -1;
        // The null check on doc sits in the loop condition, so a null doc skips the search and
        // leaves old null.
        for (int i = 0; getItemCount() != 0 && doc != null && i < getItemCount(); i++) {
            NeuroAPI.Doc item = mItems.get(i);
            if (item != null && item.id == doc.id) {
                old = item;
                location = i;
                break;
            }
        }

        boolean changed = false;

        // doc is non-null whenever old is, because old is set only inside the loop, which runs
        // only for a non-null doc.
        if (old != null && (old.likes != doc.likes || old.isMeLiked() != doc.isMeLiked())) {
            old.likes = doc.likes;
            old.setMeLiked(doc.isMeLiked());
            changed = true;
        }

        if (changed) {
            notifyItemChanged(location);
        }

        return changed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_doc, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NeuroAPI.Doc item = getItem(position);
        if (item == null) {
            return;
        }

        // In the ME feed the private icon is checked when the doc is not public; other feeds show
        // the author name, blank when there is no user.
        if (mFeedType == FeedFragment.FeedType.ME) {
            holder.imgPrivate.setChecked(!item.isPublic());
        } else {
            holder.txtUserName.setText(item.user != null ? item.user.name : null);
        }
        holder.txtLikes.setText(String.format(Locale.US, "%d", item.likes));
        holder.txtLikes.setChecked(item.isMeLiked());

        // A recycled holder may still carry the countdown of its previous item, so it is stopped
        // first; otherwise two runnables could write to one label, or a finished row could keep
        // updating.
        removeEstimationCallbacks(holder.txtEstimated);

        if (item.status == NeuroAPI.Doc.Status.ok) {
            // Prefers the collage url, then the result url, and falls back to Uri.EMPTY rather
            // than null.
            Uri collage = item.collage != null && !TextUtils.isEmpty(item.collage.url) ?
                    Uri.parse(item.collage.url) :
                    item.result != null && item.result.url != null ?
                            Uri.parse(item.result.url) :
                            Uri.EMPTY;

            // Clears the pending thumbnails so loads started for this holder's previous pending
            // item do not finish into hidden views.
            Glide.clear(holder.imgPhoto);
            Glide.clear(holder.imgStyle);
            Glide.with(mContext).load(collage).into(holder.imgCollage);

            holder.imgCollage.setVisibility(View.VISIBLE);

            holder.txtLikes.setVisibility(View.VISIBLE);
            holder.share.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the pending area's layout space, so the row size
            // does not jump between states.
            holder.containerPending.setVisibility(View.INVISIBLE);
        } else {

            // Mirrors the finished branch: any collage load left from a recycled row is cancelled
            // before the pending views are shown.
            Glide.clear(holder.imgCollage);

            holder.imgCollage.setVisibility(View.INVISIBLE);

            holder.txtLikes.setVisibility(View.INVISIBLE);
            holder.share.setVisibility(View.INVISIBLE);
            holder.more.setVisibility(View.INVISIBLE);

            Uri photo = !Utils.isEmpty(item.photo) && !Utils.isEmpty(item.photo.url)
                    ? Uri.parse(item.photo.url) : Uri.EMPTY;
            Uri style = !Utils.isEmpty(item.style) && !Utils.isEmpty(item.style.url)
                    ? Uri.parse(item.style.url) : Uri.EMPTY;

            Glide.with(mContext).load(photo).into(holder.imgPhoto);
            Glide.with(mContext).load(style).into(holder.imgStyle);

            // A null estimatedReadyAt still fills the label, which then reads as one minute.
            fillEstimationAndPostUpdate(holder.txtEstimated, item.estimatedReadyAt);

            holder.containerPending.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The tag holds the runnable posted by fillEstimationAndPostUpdate; clearing it makes a
     * repeated call do nothing.
     */
    private void removeEstimationCallbacks(@NonNull final TextView txtEstimated) {
        if (txtEstimated.getTag() instanceof Runnable) {
            txtEstimated.removeCallbacks((Runnable) txtEstimated.getTag());
            txtEstimated.setTag(null);
        }
    }

    /**
     * Fills the label at once, then refreshes it every 30 seconds (30 * 1000 ms) with the same
     * captured view and date, until the next bind of this holder calls removeEstimationCallbacks.
     */
    private void fillEstimationAndPostUpdate(@NonNull final TextView txtEstimated, @Nullable final Date estimatedReadyAt) {
        fillEstimation(txtEstimated, estimatedReadyAt);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DocRecyclerViewAdapter.this.fillEstimation(txtEstimated, estimatedReadyAt);
                // Reposts itself; the tag still points at this same runnable, so removeCallbacks
                // with the tag stops the chain.
                txtEstimated.postDelayed(this, 30 * 1000);
            }
        };
        txtEstimated.setTag(r);
        txtEstimated.postDelayed(r, 30 * 1000);
    }

    private void fillEstimation(@NonNull final TextView txtEstimated, @Nullable final Date estimatedReadyAt) {
        String estimatedStr = getEstimatedString(mContext, estimatedReadyAt);
        txtEstimated.setText(mContext.getString(R.string.estimated_prefix, estimatedStr));
    }

    /**
     * Whole hours are shown from one hour up, capped at 10, otherwise whole minutes clamped to
     * 1..60; integer division truncates. Examples: 90 minutes left gives 5,400,000 / 3,600,000 = 1
     * hour; 45 min 30 s gives 45 minutes; 20 seconds gives 0, raised to 1 minute; 15 hours gives
     * 10 hours. A null or past date gives 1 minute.
     */
    private static String getEstimatedString(@NonNull Context ctx, @Nullable Date estimatedReadyAt) {
        Date now = new Date();
        String res;
        if (estimatedReadyAt != null && !now.after(estimatedReadyAt)) {
            long diffMills = estimatedReadyAt.getTime() - now.getTime();
            if (diffMills >= 60 * 60 * 1000) {
                int n = (int) Math.max(1, Math.min(10, diffMills / (60 * 60 * 1000)));
                res = ctx.getResources().getQuantityString(R.plurals.estimated_num_hours, n, n);
            } else {
                int n = (int) Math.max(1, Math.min(60, diffMills / (60 * 1000)));
                res = ctx.getResources().getQuantityString(R.plurals.estimated_num_minutes, n, n);
            }
        } else {
            int n = 1;
            res = ctx.getResources().getQuantityString(R.plurals.estimated_num_minutes, n, n);
        }
        return res;
    }

    public void setOnClickListener(OnItemClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    /**
     * Non-static so the constructor can read mFeedType and mOnClickListener from the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imgCollage;
        public final ImageView imgPhoto;
        public final ImageView imgStyle;
        public final TextView txtUserName;
        public final CheckedTextView txtLikes;
        public final View share;
        public final View more;
        public final View containerPending;
        public final TextView txtEstimated;
        public final CheckableImageView imgPrivate;

        public ViewHolder(View itemView) {
            super(itemView);

            imgCollage = (ImageView) itemView.findViewById(R.id.image_collage);
            imgPhoto = (ImageView) itemView.findViewById(R.id.image_photo);
            imgStyle = (ImageView) itemView.findViewById(R.id.image_style);
            txtUserName = (TextView) itemView.findViewById(R.id.text_user_name);
            txtLikes = (CheckedTextView) itemView.findViewById(R.id.text_likes);
            share = itemView.findViewById(R.id.image_share);
            more = itemView.findViewById(R.id.image_more);
            containerPending = itemView.findViewById(R.id.container_pending);
            txtEstimated = (TextView) itemView.findViewById(R.id.text_estimated);
            imgPrivate = (CheckableImageView) itemView.findViewById(R.id.image_private);

            // Visibility is set once per holder because the feed type never changes; binding only
            // sets content.
            txtUserName.setVisibility(mFeedType == FeedFragment.FeedType.ME ? View.GONE : View.VISIBLE);
            imgPrivate.setVisibility(mFeedType == FeedFragment.FeedType.ME ? View.VISIBLE : View.GONE);

            // One listener serves every control, and the receiver tells them apart by the view
            // passed. mOnClickListener is read at click time, so a listener set after holders
            // exist still receives clicks.
            View.OnClickListener onClickListener = view -> {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(ViewHolder.this, view);
                }
            };

            ViewUtils.compatTintList(more);
            ViewUtils.compatTintList(share);

            Resources res = itemView.getResources();
            // The like icon is tinted through R.color.like_btn_icon and placed to the left of the
            // count text.
            Drawable drawable = ViewUtils.compatTintList(res, res.getDrawable(R.drawable.ic_like), R.color.like_btn_icon);
            txtLikes.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            // In the USER feed the name is not clickable.
            if (mFeedType != FeedFragment.FeedType.USER) {
                txtUserName.setOnClickListener(onClickListener);
            } else {
                txtUserName.setClickable(false);
            }

            txtLikes.setOnClickListener(onClickListener);
            share.setOnClickListener(onClickListener);
            more.setOnClickListener(onClickListener);
            imgPrivate.setOnClickListener(onClickListener);
            imgCollage.setOnClickListener(onClickListener);
        }
    }
}
