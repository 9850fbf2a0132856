/*
 * Reports a tap on an adapter row: its holder and the tapped view.
 */
package com.norvenia.neuro.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickListener {
    void onItemClick(@NonNull RecyclerView.ViewHolder viewHolder, View view);
}
