/*
 * Shows a bottom sheet grid of apps that can handle a share Intent, and starts the one that is
 * picked. show packs the ResolveInfo list and the Intent into the fragment arguments and adds the
 * sheet. setupDialog reads them back, sizes the grid and hands the list to SheetItemAdapter. A tap
 * goes from SheetItemHolder to the OnItemClickListener built in setupDialog, which dismisses the
 * sheet and launches the Intent aimed at that app.
 */
package com.norvenia.neuro.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.R;
import com.norvenia.neuro.adapters.OnItemClickListener;
import com.norvenia.neuro.utils.DisplayDimension;
import com.norvenia.neuro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class InviteBottomSheets extends BottomSheetDialogFragment {

    public static final String TAG = Utils.getTag(InviteBottomSheets.class);

    private static final String EXTRA_SHARE_INTENT = "extra_share_intent";
    private static final String EXTRA_SHARE_LIST = "extra_share_list";

    // setRetainInstance keeps the same sheet across activity recreation, and
    // commitAllowingStateLoss lets it be added even after the activity state was saved, at the
    // cost that such a transaction can be lost if the activity is later restored.
    public static InviteBottomSheets show(@NonNull FragmentManager fragmentManager,
                                          @NonNull ArrayList<ResolveInfo> shareList,
                                          @NonNull Intent shareIntent) {
        final InviteBottomSheets sheet = new InviteBottomSheets();

        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SHARE_LIST, shareList);
        args.putParcelable(EXTRA_SHARE_INTENT, shareIntent);
        sheet.setArguments(args);

        // use the same sheet while activity re-create
        sheet.setRetainInstance(true);
        fragmentManager
                .beginTransaction()
                .add(sheet, TAG)
                .commitAllowingStateLoss();

        return sheet;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final Bundle args = getArguments();
        final ArrayList<ResolveInfo> shareList = args.getParcelableArrayList(EXTRA_SHARE_LIST);
        final Intent shareIntent = args.getParcelable(EXTRA_SHARE_INTENT);

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.dialog_resolve_list, null, false);
        dialog.setContentView(contentView);

        final RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);

        int itemMinWidth = context.getResources().getDimensionPixelSize(R.dimen.share_item_min_width);
        // Columns are as many minimum-width items as fit across the shorter screen side, capped by
        // the number of apps: 1080 px / 240 px = 4 columns, but a list of 3 apps gives 3.
        int spanCount = Math.min(DisplayDimension.displayMinDimension / itemMinWidth, shareList.size());
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new SheetItemAdapter(context, shareList, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                // Dismissed before the position check, so even a tap that is then ignored closes
                // the sheet.
                dialog.dismiss();
                int position = vh.getAdapterPosition();
                // getAdapterPosition is negative when the holder is no longer bound; any position
                // outside the list is ignored.
                if (position < 0 || position >= shareList.size()) return;
                try {
                    ResolveInfo item = shareList.get(position);
                    // A copy of the share Intent gets an explicit component from the chosen
                    // activity, so it opens that app directly; any failure to start it is printed
                    // and ignored.
                    startActivity(new Intent(shareIntent)
                            .setClassName(item.activityInfo.applicationInfo.packageName, item.activityInfo.name)
                    );
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }));
    }

    static class SheetItemAdapter extends RecyclerView.Adapter<SheetItemAdapter.SheetItemHolder> {
        private final LayoutInflater mInflater;
        private final PackageManager mPackageManager;
        private final List<ResolveInfo> mShareList;
        private final OnItemClickListener mOnItemClickListener;
        private Context context;

        public SheetItemAdapter(@NonNull Context context,
                                @NonNull List<ResolveInfo> shareList,
                                @NonNull OnItemClickListener onItemClickListener) {
            mInflater = LayoutInflater.from(context);
            mPackageManager = context.getPackageManager();
            mShareList = shareList;
            mOnItemClickListener = onItemClickListener;
            this.context = context;
            // Using the position as the id holds because the list is never changed after
            // construction.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return mShareList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public SheetItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_resolve_info, parent, false);
            return new SheetItemHolder(view);
        }


        @Override
        public void onBindViewHolder(SheetItemHolder holder, int position) {
            ResolveInfo item = mShareList.get(position);
            holder.text.setText(item.loadLabel(mPackageManager));
            // A non-zero icon resource is loaded by Glide from an android.resource URI in the
            // activity's package; otherwise, or without activityInfo, the icon comes straight from
            // PackageManager.loadIcon.
            int iconRes = item.getIconResource();
            if (iconRes == 0 || item.activityInfo == null) {
                holder.icon.setImageDrawable(item.loadIcon(mPackageManager));
            } else {
                Uri androidResourceUri = Uri.parse("android.resource://" +
                        item.activityInfo.packageName + "/" + iconRes);
                Glide.with(context)
                        .load(androidResourceUri)
                        .into(holder.icon);
            }
        }

        public class SheetItemHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;

            public final TextView text;

            public SheetItemHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(android.R.id.icon);
                text = (TextView) itemView.findViewById(android.R.id.text1);

                // The holder itself is passed on, so the listener can read its current adapter
                // position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick(SheetItemHolder.this, v);
                    }
                });
            }
        }
    }
}
