/*
 * Shows saved styles from a Cursor as image tiles, first loading the local uri in column 0 and,
 * only if Glide reports a failure, loading the remote uri in column 1 into the same view. Taps
 * anywhere on a tile go to an optional OnItemClickListener. Cursor handling and mContext come from
 * the CursorRecyclerViewAdapter superclass.
 */
package com.norvenia.neuro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.neuro.R;

public class MyStyleRecyclerViewAdapter extends CursorRecyclerViewAdapter<MyStyleRecyclerViewAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private OnItemClickListener mOnClickListener;
    private int sampleHeight;

    public MyStyleRecyclerViewAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = LayoutInflater.from(context);
        sampleHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_style, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
        // Both uris are parsed before loading, so the failure callback can reach remoteUri.
        final Uri localUri = Uri.parse(cursor.getString(0));
        final Uri remoteUri = Uri.parse(cursor.getString(1));
        Glide.with(mContext).load(localUri).listener(new RequestListener<Uri, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                Glide.with(mContext).load(remoteUri).into(holder.image);
                return true;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide put the loaded drawable into the view as usual.
                return false;
            }
        }).into(holder.image);
    }

    public void setOnClickListener(OnItemClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;


        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(android.R.id.primary);
            // The whole tile is clickable; mOnClickListener is read at click time, so it may be
            // set after holders are created.
            itemView.setOnClickListener(view -> {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(ViewHolder.this, view);
                }
            });

        }
    }
}
