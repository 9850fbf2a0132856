package com.norvenia.neuro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * Shows the rows of a cursor; ids come from its _id column. The cursor is owned by its loader, so
 * swapCursor does not close the old one.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final Context mContext;
    private Cursor mCursor;
    private int mRowIdColumn;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        return mRowIdColumn != -1 && mCursor.moveToPosition(position) ? mCursor.getLong(mRowIdColumn) : RecyclerView.NO_ID;
    }

    /**
     * The cursor moved to position.
     */
    public Object getItem(int position) {
        mCursor.moveToPosition(position);
        return mCursor;
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        mRowIdColumn = cursor == null ? -1 : cursor.getColumnIndex(BaseColumns._ID);
        notifyDataSetChanged();
    }
}
