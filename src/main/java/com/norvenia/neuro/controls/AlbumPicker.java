package com.norvenia.neuro.controls;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.R;
import com.norvenia.neuro.adapters.CursorRecyclerViewAdapter;
import com.norvenia.neuro.adapters.OnItemClickListener;
import com.norvenia.neuro.loader.AlbumCursorLoader;
import com.norvenia.neuro.utils.Utils;

/**
 * Shows a popup list of albums loaded through a cursor loader, reports the chosen bucket to the
 * callback and survives state save and restore. A bucket name of null means "all".
 */
public class AlbumPicker implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXTRA_ALBUM_SHOWING = "EXTRA_ALBUM_SHOWING";
    private static final String EXTRA_BUCKET_NAME = "EXTRA_BUCKET_NAME";
    /**
     * Placeholder bucket name for the "all" row. It is never reported to the callback: clicks turn
     * it into null.
     */
    public static final String ALL_ALBUM_STUB_NAME = "MAGIC_ALL_NAME";
    private AlbumRecyclerViewAdapter mAlbumsAdapter;
    private ViewGroup mParent;
    private PopupWindow mPopupWindow;
    private Context mContext;
    private Callback mCallback;
    private String bucketName;

    public AlbumPicker(Context context, ViewGroup parent, Callback callback) {
        mContext = context;
        mCallback = callback;
        mParent = parent;
        createPopup();
    }

    // Empty names and the stub name are shown as the localized "all" label.
    public static String getAlbumName(Context context, String name) {

        if(TextUtils.isEmpty(name) || ALL_ALBUM_STUB_NAME.equals(name)){
            return context.getString(R.string.all);
        }

        return name;
    }

    private View createView(ViewGroup parent) {

        RecyclerView listView = (RecyclerView) LayoutInflater.from(mContext).inflate(R.layout.album_list, parent, false);
        listView.setLayoutManager(new LinearLayoutManager(mContext));
        mAlbumsAdapter = new AlbumRecyclerViewAdapter(mContext, null);
        listView.setAdapter(mAlbumsAdapter);

        mAlbumsAdapter.setOnClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View child){

                if(vh != null) {
                    int position = vh.getAdapterPosition();
                    Cursor cursor = (Cursor) mAlbumsAdapter.getItem(position);
                    if (cursor != null) {
                        // Column 1 is read as the bucket name, here and in onBindViewHolder, so
                        // the cursor's column order must stay fixed.
                        String bucketInnerName = cursor.getString(1);
                        // The "all" row is reported as null, so callers only ever see real bucket
                        // names or null.
                        if (ALL_ALBUM_STUB_NAME.equals(bucketInnerName)) {
                            bucketInnerName = null;
                        }
                        bucketName = bucketInnerName;
                        if (mCallback != null) {
                            mCallback.onAlbumSelected(bucketName);
                        }
                        // Dismissing fires the dismiss listener, so onStateChanged(false) follows
                        // onAlbumSelected.
                        mPopupWindow.dismiss();
                    }
                }
            }
        });

        return listView;
    }

    private void createPopup(){

        View contentView = createView(mParent);

        // The height is replaced on every show().
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // On older platform versions, PopupWindow dismisses on outside touches and the back key
        // only when it has a background.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPopupWindow.setAnimationStyle(R.style.ExpandableAnimation);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                if(mCallback != null){
                    mCallback.onStateChanged(false);
                }
            }
        });
    }

    /**
     * Does nothing while already showing. With no albums it shows a toast and returns without
     * showing the popup or calling onStateChanged(true).
     */
    public void show(int height) {

        if(mPopupWindow != null && !mPopupWindow.isShowing()) {

            if(Utils.isEmpty(mAlbumsAdapter)){
                Utils.showStylizedToast(mContext, R.string.empty_label, Toast.LENGTH_SHORT);
                return;
            }

            mPopupWindow.setHeight(height);

            mPopupWindow.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);

            if(mCallback != null){
                mCallback.onStateChanged(true);
            }
        }
    }

    public boolean isShowing(){
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void onDestroy() {

        // The listener is cleared first so teardown does not send onStateChanged(false) to a
        // callback that may already be gone.
        if(isShowing()){
            mPopupWindow.setOnDismissListener(null);
            mPopupWindow.dismiss();
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(EXTRA_ALBUM_SHOWING, isShowing());
        outState.putString(EXTRA_BUCKET_NAME, bucketName);
    }

    /**
     * The view's context must be an Activity, or the cast in the delayed task fails.
     */
    public void restoreState(@NonNull Bundle savedInstanceState, final View imagePicker) {

        if (savedInstanceState.getBoolean(EXTRA_ALBUM_SHOWING)) {
            // The delay gives the view time to be laid out and attached, so its height is real and
            // the popup has a window to show in. The activity may have died in the meantime, so it
            // is checked first.
            imagePicker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isDeadActivity((Activity)imagePicker.getContext())) {
                        show(imagePicker.getHeight());
                    }
                }
            }, 500);
        }

        // Restored whether or not the popup was showing. onLoadFinished reports it again once
        // albums arrive.
        bucketName = savedInstanceState.getString(EXTRA_BUCKET_NAME);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AlbumCursorLoader(mContext, mContext.getContentResolver());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Every completed load re-reports the current bucket, including one restored from saved
        // state. Any error is only logged, so a bad cursor never crashes the caller.
        try {

            if(!cursor.isClosed() && mAlbumsAdapter != null) {
                mAlbumsAdapter.swapCursor(cursor);

                if (mCallback != null) {
                    mCallback.onAlbumSelected(bucketName);
                }
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            if(loader != null && (loader.getId() == AlbumCursorLoader.LOADER_ID || mAlbumsAdapter != null)) {
                // The adapter must drop the cursor before the loader closes it.
                mAlbumsAdapter.swapCursor(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class AlbumRecyclerViewAdapter extends CursorRecyclerViewAdapter<AlbumRecyclerViewAdapter.ViewHolder> {

        private final LayoutInflater mInflater;
        private int sampleHeight;
        private OnItemClickListener mOnClickListener;

        /**
         * Initializes a new {@link AlbumRecyclerViewAdapter} instance.
         *
         * @param context The context associated with this adapter.
         * @param c A {@link Cursor} with images to show in this adapter.
         */
        public AlbumRecyclerViewAdapter(Context context, Cursor c) {
            super(context, c);

            mInflater = LayoutInflater.from(context);
            // Thumbnail edge of 58dp converted to pixels, for example 116 px at density 2.0.
            // Thumbnails are decoded square at this size and center-cropped.
            sampleHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
        }

        /**
         * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
         * an item.
         * This new ViewHolder should be constructed with a new View that can represent the items
         * of the given type.
         * You can either create a new View manually or inflate it from an XML layout file.
         *
         * @see #onBindViewHolder(ViewHolder, Cursor)
         *
         * @param parent The ViewGroup into which the new View will be added after it is bound to
         *               an adapter position.
         * @param viewType The view type of the new View.
         * @return a new {@link ViewHolder} that holds a View of the given view type.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = mInflater.inflate(R.layout.album_list_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Called by RecyclerView to display the data at the specified position. This method should
         * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
         * position.
         *
         * @see #onCreateViewHolder(ViewGroup, int)
         *
         * @param holder The {@link ViewHolder} instance corresponding to the required position.
         * @param cursor A {@link Cursor}, moved to the item in this adapter for the current
         *               position.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, Cursor cursor) {

            holder.name.setText(getAlbumName(mContext, cursor.getString(1)));
            // Column 3 is read as the image id and appended to the external images URI to load the
            // album's thumbnail.
            holder.count.setText(cursor.getString(2)); // images_count

            Uri uri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    , Integer.toString(cursor.getInt(3)));

            if (uri == null) {
                Glide.clear(holder.imageView);
                holder.imageView.setImageBitmap(null);
            } else {
                Glide.with(mContext)
                        .load(uri)
                        .override(sampleHeight, sampleHeight)
                        .centerCrop()
                        .into(holder.imageView);
            }
        }

        public void setOnClickListener(OnItemClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView name;
            public final TextView count;

            public ViewHolder(View itemView) {
                super(itemView);

                // android.R.id.icon
                imageView = (ImageView) itemView.findViewById(android.R.id.icon);
                name = (TextView) itemView.findViewById(android.R.id.text1);
                count = (TextView) itemView.findViewById(android.R.id.text2);

                // The adapter's listener is read at click time, so it may be set after holders are
                // created.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnClickListener != null){
                            mOnClickListener.onItemClick(ViewHolder.this, v);
                        }
                    }
                });
            }
        }
    }

    /**
     * onAlbumSelected receives null for "all". onStateChanged reports popup visibility.
     */
    public interface Callback {
        void onAlbumSelected(String bucketName);
        void onStateChanged(boolean showing);
    }
}
