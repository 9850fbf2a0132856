/*
 * Shows a grid of images from a MediaStoreSource, whose cursor comes from an ImagesCursorLoader,
 * and lets the host activity add images to or remove them from its selection. onCreateView builds
 * the grid and starts the loader, and onLoadFinished and onLoaderReset swap the cursor into
 * ImageAdapter. A tap goes through the shared click listener, which checks the cell's tag and the
 * last touched position before calling the host's ImageSelector. Selection changes are broadcast
 * on IMAGE_SELECTED_CHANGE, and the observer registered in onCreate rebinds every visible cell so
 * the highlight follows the host's state.
 */
package com.norvenia.neuro.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.neuro.R;
import com.norvenia.neuro.adapters.CursorRecyclerViewAdapter;
import com.norvenia.neuro.controls.EmptyRecyclerView;
import com.norvenia.neuro.data.ImageSource;
import com.norvenia.neuro.data.MediaStoreSource;
import com.norvenia.neuro.loader.ImagesCursorLoader;
import com.norvenia.neuro.utils.DisplayDimension;
import com.norvenia.neuro.utils.Utils;

/**
 * Grid of images from a MediaStoreSource, loaded through loader ImagesCursorLoader.ID. Tapping a
 * cell only has an effect when the host activity implements ImageSelector, which owns the
 * selection state.
 */
public class ImageSourceFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = Utils.getTag(ImageSourceFragment.class);
    /**
     * Used only as a key for ContentResolver change notifications: notifySelectedChange posts to
     * it and the observer from onCreate listens on it.
     */
    public static final Uri IMAGE_SELECTED_CHANGE = Uri.parse("content://com.norvenia.neuro/inner_image_selected");
    private ImageSource imageSource;
    private ImageAdapter imageAdapter;
    private EmptyRecyclerView gridView;
    private Bundle mExtras;
    private ContentObserver dataObserver;
    /**
     * Adapter position under the most recent ACTION_DOWN, or -1; onClick compares it with the
     * tapped cell's tag.
     */
    private int lastTouchGridPosition = -1;

    /**
     * Every fragment registered at that moment rebinds its cells, since each one's observer calls
     * notifyDataSetChanged when this exact URI changes.
     */
    public static void notifySelectedChange(final ContentResolver contentResolver) {
        contentResolver.notifyChange(IMAGE_SELECTED_CHANGE, null);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The Handler on the main looper makes onChange run on the UI thread, where
        // notifyDataSetChanged must be called; the null check covers a notification that arrives
        // before onCreateView has built the adapter.
        dataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
            }
        };
        // notifyForDescendants is false, so only changes to this exact URI are delivered.
        getActivity().getContentResolver().registerContentObserver(IMAGE_SELECTED_CHANGE, false, dataObserver);
    }

    @Override
    public void onDetach() {
        // This pairs with the registration in onCreate; without it the resolver would keep calling
        // into a detached fragment.
        if (dataObserver != null) {
            if (getActivity() != null) {
                getActivity().getContentResolver().unregisterContentObserver(dataObserver);
            }
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_source, container, false);

        // On recreation the saved state, which onSaveInstanceState fills with mExtras, is used
        // instead of the original arguments, so extras set through setExtras survive rotation.
        mExtras = savedInstanceState == null ? getArguments() : savedInstanceState;

        imageSource = new MediaStoreSource();

        imageAdapter = new ImageAdapter(getActivity(), null, imageSource);

        gridView = (EmptyRecyclerView) view.findViewById(android.R.id.list);
        gridView.setEmptyView(view.findViewById(R.id.empty));
        gridView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), getImageGridColumnCount(getActivity(), imageSource));
        gridView.setLayoutManager(layoutManager);
        gridView.setAdapter(imageAdapter);
        gridView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                //Save last click
                if (recyclerView != null && motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    lastTouchGridPosition = recyclerView.getChildAdapterPosition(child);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });
        // initLoader reuses the existing loader when the view is recreated, instead of
        // querying again.
        reload(true);

        return view;
    }

    /**
     * Divides the screen side that runs across the grid by a minimum cell size and rounds down.
     * Example: a phone cell of 88 dp at density 2 is 176 px; in portrait the smaller side is used,
     * so 1080 / 176 = 6.1 gives 6 columns, while in landscape the larger side gives 1920 / 176 =
     * 10.9, so 10 columns.
     */
    public static int getImageGridColumnCount(Context context, ImageSource source) {
        Resources resources = context.getResources();
        float minSizeDp = resources.getBoolean(R.bool.is_tablet) ? 136f : 88f;
        float minSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSizeDp, resources.getDisplayMetrics());
        boolean isLandscape = resources.getBoolean(R.bool.is_landscape);
        int displayDimension = isLandscape ? DisplayDimension.displayMaxDimension : DisplayDimension.displayMinDimension;
        return (int) Math.floor(displayDimension / minSizePx);
    }

    /**
     * Contract for the host activity; the grid never stores selection itself and asks
     * isSelectedImage each time a cell is bound.
     */
    public interface ImageSelector {
        /**
         * Marker URI that the image source returns for the camera cell; it is only compared by
         * equality and never loaded.
         */
        Uri IMAGE_CAPTURE_ACTION = Uri.parse("fake://capture");

        boolean isSelectedImage(@Nullable Uri imageUri);

        boolean toggleImageUri(@NonNull Uri imageUri);

        void onCaptureImage();
    }

    private class ImageAdapter extends CursorRecyclerViewAdapter {
        private final LayoutInflater inflater;
        private final ImageSource imageSource;
        /**
         * Thumbnail size in pixels, used as both width and height of each Glide request.
         */
        private int sampleHeight;

        private ImageAdapter(Context context, Cursor c, ImageSource imageSource) {
            super(context, c);
            inflater = LayoutInflater.from(context);
            sampleHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
            this.imageSource = imageSource;
        }

        /**
         * Sets the grid_selector foreground on every bind and lets the selected state choose its
         * look; views that are not FrameLayouts stay unmarked.
         */
        public void markView(View view, boolean marked) {
            if (view != null && view instanceof FrameLayout) {
                ((FrameLayout) view).setForeground(view.getResources().getDrawable(R.drawable.grid_selector));
                view.setSelected(marked);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final Cursor cursor) {
            final View view = vh.itemView;
            final int position = cursor.getPosition();
            // Reset first because holders are recycled: a position left over from an earlier bind
            // would otherwise make the cell clickable before its new image is ready.
            view.setTag(-1);
            final ImageView imageView = ((ViewHolder) vh).imageView;
            // Without an ImageSelector context the cell is left as it is, with no image loaded.
            if (imageView == null || !(mContext instanceof ImageSelector)) {
                return;
            }

            Uri uri = imageSource.getImageUri(cursor);

            if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(uri)) {
                // Glide.clear cancels any load still pending on a recycled view, so it can't
                // overwrite the camera icon.
                Glide.clear(imageView);
                markView(view, false);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.ic_camera);

                view.setTag(ImageSelector.IMAGE_CAPTURE_ACTION);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                ImageSelector imageSelector = (ImageSelector) mContext;
                markView(view, imageSelector.isSelectedImage(uri));

                // A null URI leaves the cell blank with its tag at -1, so taps on it are ignored.
                if (uri == null) {
                    Glide.clear(imageView);
                    imageView.setImageBitmap(null);
                } else {
                    Glide.with(mContext)
                            .load(uri)
                            .override(sampleHeight, sampleHeight)
                            .centerCrop()
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri uri, Target<GlideDrawable> target, boolean isFirstResource) {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri uri, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // The cell becomes clickable only once its image is shown,
                                    // because onClick ignores the -1 tag set above; position is
                                    // the cursor row captured at bind time.
                                    view.setTag(position);
                                    return false;
                                }
                            })
                            .into(imageView);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.grid_photo_item, viewGroup, false);
            return new ViewHolder(view);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(android.R.id.icon);
            // One listener is shared by every cell and tells cells apart by the view's tag.
            view.setOnClickListener(clickListener);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are dropped while isPaused or Utils.isDeadFragment report true.
            if (isPaused() || Utils.isDeadFragment(ImageSourceFragment.this)) return;
            if (getActivity() instanceof ImageSelector) {
                Object tag = v.getTag();
                if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(tag)) {
                    ((ImageSelector) getActivity()).onCaptureImage();
                } else if (tag instanceof Integer) {
                    int position = (int) tag;
                    // A tap counts only when the cell's image has loaded and the same cell got the
                    // down event: tag 5 with lastTouchGridPosition 5 passes, while tag 5 with 4,
                    // or tag -1, is ignored.
                    if (position == -1 || lastTouchGridPosition != position) return;
                    Uri imageUri = imageSource.getImageUri((Cursor) imageAdapter.getItem(position));
                    ((ImageSelector) getActivity()).toggleImageUri(imageUri);
                    // Rebinds at once so the highlight reflects the state that isSelectedImage now
                    // reports.
                    imageAdapter.notifyDataSetChanged();

                    ImageSelector imageSelector = (ImageSelector) getActivity();
                    boolean isSelected = imageSelector.isSelectedImage(imageUri);
                    // The selection state after the toggle is passed to the image source; only
                    // when it returns true is the change broadcast on IMAGE_SELECTED_CHANGE, which
                    // makes this grid and any other registered grid rebind again.
                    boolean isCreated = imageSource.toggleItem(getContext(), imageUri, isSelected);
                    if (isCreated) {
                        ContentResolver contentResolver = getActivity().getContentResolver();
                        notifySelectedChange(contentResolver);
                    }
                }
            }
        }
    };

    /**
     * Only sources that report supportParameters accept new parameters; for any other source the
     * call does nothing. The loader is restarted with the new extras, and the scroll to the top is
     * posted to the grid's queue rather than run at once.
     */
    public void setExtras(Bundle extras) {
        if (imageSource.supportParameters()) {
            mExtras = extras;
            reload(false);

            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Loader parameters are the fragment arguments overlaid with mExtras, so a key found in both
     * takes its value from mExtras. With init true an existing loader and its cursor are kept;
     * with false the old loader is dropped and the query runs again with the new parameters.
     */
    private void reload(boolean init) {
        Bundle params = new Bundle(getArguments());
        params.putAll(mExtras);
        if (init) {
            getLoaderManager().initLoader(ImagesCursorLoader.ID, params, this);
        } else {
            getLoaderManager().restartLoader(ImagesCursorLoader.ID, params, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mExtras != null)
            outState.putAll(mExtras);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the merged bundle built in reload.
        return new ImagesCursorLoader(getActivity(), imageSource, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Any failure while swapping is printed and dropped instead of escaping from the loader
        // callback.
        try {
            if (imageAdapter != null) imageAdapter.swapCursor(cursor);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is releasing its data, so the adapter is given a null cursor; errors are
        // printed and dropped.
        try {
            if (loader != null && (loader.getId() == ImagesCursorLoader.ID || imageAdapter != null))
                imageAdapter.swapCursor(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ImageSourceFragment newInstance()
    {
        // Empty arguments give reload a non-null bundle to copy.
        final ImageSourceFragment ret = new ImageSourceFragment();
        ret.setArguments(Bundle.EMPTY);
        return ret;
    }
}
