/*
 * Binds a list of NeuroAPI.Style items to item_style rows and loads each item's preview into the
 * row image with Glide. setItems only swaps the list reference, so the caller must call a notify
 * method afterwards. Clicks go through each ViewHolder to the one listener set on the adapter.
 * That listener is read at click time, so it can be set or replaced after the holders exist.
 */
package com.norvenia.neuro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.NeuroAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the server's styles by their preview. setItems notifies nothing; the caller does.
 */
public class StyleRecyclerViewAdapter extends RecyclerView.Adapter<StyleRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private OnItemClickListener mOnClickListener;
    /**
     * Starts empty, so getItemCount returns 0 before setItems runs. setItems keeps the caller's
     * list object itself, so later edits to that list show on the next bind.
     */
    private List<NeuroAPI.Style> mItems = new ArrayList<>();

    public StyleRecyclerViewAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(List<NeuroAPI.Style> items) {
        mItems = items;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    public NeuroAPI.Style getItem(int position) {
        return mItems.get(position);
    }

    public void setOnClickListener(OnItemClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The preview value is handed to Glide as the image to load. centerCrop fills the
        // ImageView and crops whatever overflows.
        Glide.with(mContext).load(getItem(position).getPreview()).centerCrop().into(holder.image);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            // item_style is shared with MyStyleRecyclerViewAdapter, which finds its image the same way.
            image = (ImageView) itemView.findViewById(android.R.id.primary);
            // The listener is looked up on each click rather than captured here, so while it is
            // null, clicks are simply ignored.
            itemView.setOnClickListener(view -> {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(ViewHolder.this, view);
                }
            });
        }
    }
}
