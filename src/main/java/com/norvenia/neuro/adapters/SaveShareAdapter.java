package com.norvenia.neuro.adapters;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvenia.neuro.R;
import com.norvenia.neuro.model.ActivityChooserModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveShareAdapter extends RecyclerView.Adapter {

    public static final int DOWNLOAD_ITEM_ID = 10001;

    /**
     * Order matters: while history is short, packages earlier in this list get larger seeded
     * weights, so they rank ahead of later ones.
     */
    public static final ArrayList<String> PREFERRED_SHARE_PKGS = new ArrayList<>(
            Arrays.asList(
                    "com.google.android.apps.plus",
                    "com.vkontakte.android",
                    "com.google.android.gm",
                    "com.whatsapp",
                    "com.pinterest",
                    "com.instagram.android",
                    "com.twitter.android",
                    "com.facebook.katana"
            )
    );

    private Context mContext;
    private Callback mCallback;
    private PackageManager pm;
    private LayoutInflater inflater;

    private ActivityChooserModel activityChooserModel;

    /**
     * The observer field is already set when this body runs, because field initializers run before
     * the constructor body; image loads use the application context, and inflation uses the
     * activity.
     */
    public SaveShareAdapter(Activity activity) {
        super();
        mContext = activity.getApplicationContext();
        inflater = activity.getLayoutInflater();

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        pm = activity.getPackageManager();
        activityChooserModel = ActivityChooserModel.get(activity, "activity_choser_model_history.xml");
        activityChooserModel.setActivitySorter(new DefaultSorter());
        activityChooserModel.setIntent(shareIntent);
        activityChooserModel.registerObserver(dataSetObserver);
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Returns the adapter row for a package and activity class, shifted by one for the download
     * row: a match at model index 2 gives row 3, and no match gives -1. Entries with null info are
     * skipped.
     */
    public int getPosition(String packageName, String name) {
        final int cnt = activityChooserModel.getActivityCount();
        for (int i = 0; i < cnt; i++) {
            ResolveInfo resolveInfo = activityChooserModel.getActivity(i);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                if (packageName.equals(resolveInfo.activityInfo.applicationInfo.packageName)
                        && name.equals(resolveInfo.activityInfo.name)) {
                    return i + 1;
                }
            }
        }

        return -1;
    }

    /**
     * Takes a model index, not an adapter row; any error is printed and swallowed.
     */
    public void chooseActivity(int position) {
        try {
            activityChooserModel.chooseActivity(position);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Redraws every row on any model change, since a DataSetObserver carries no item positions.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }
    };

    /**
     * Until this is called, the model keeps a reference to this adapter through the observer.
     */
    public void onDestroy() {
        activityChooserModel.unregisterObserver(dataSetObserver);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_share_provider, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final ViewHolder vh = (ViewHolder) holder;
            // Cancels any pending Glide load on a recycled view so that an earlier row's icon
            // cannot land on this row after it is rebound.
            Glide.clear(vh.imageView);

            if (position == 0) {
                vh.imageView.setImageResource(R.drawable.ic_result_download);
                vh.textView.setText(R.string.download);
            } else {
                ResolveInfo resolveInfo = activityChooserModel.getActivity(position - 1);

                vh.textView.setText(resolveInfo.loadLabel(pm));

                // A declared icon resource is loaded by Glide through an android.resource URI in
                // the target app's package; with id 0 or no activity info, the package manager
                // loads the icon directly.
                int resId = resolveInfo.getIconResource();
                if (resId != 0 && resolveInfo.activityInfo != null) {
                    Uri uri = Uri.parse("android.resource://" + resolveInfo.activityInfo.packageName + "/" + resId);
                    Glide.with(mContext).load(uri).into(vh.imageView);
                } else {
                    vh.imageView.setImageDrawable(resolveInfo.loadIcon(pm));
                }
            }

            // The click listener reads this tag to learn which row was clicked.
            holder.itemView.setTag(position);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the download entry at position 0.
        return activityChooserModel.getActivityCount() + 1;
    }

    /**
     * Shared by every row. Nothing happens until a callback is set, and clicks within 1000 ms of
     * the last send selection are ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        private long lastClickTime;

        @Override
        public void onClick(View v) {
            if (mCallback == null) {
                return;
            }

            if (System.currentTimeMillis() - lastClickTime < 1000) {
                return;
            }

            final int position = (int) v.getTag();

            if (position == 0) {
                mCallback.onDownloadSelected();
            } else {
                try {
                    final int index = position - 1;
                    lastClickTime = System.currentTimeMillis();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");

                    ResolveInfo resolveInfo = activityChooserModel.getActivity(index);
                    intent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                    mCallback.onItemSelected(intent, index);
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }
        }
    };

    public interface Callback {
        public void onItemSelected(Intent intent, int position);

        public void onDownloadSelected();
    }

    /**
     * Looks up the platform icon and text1 ids in the item layout and attaches the shared click
     * listener once per created holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(android.R.id.icon);
            textView = (TextView) itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(clickListener);
        }
    }


    /**
     * Hack: seeds the share history with preferred packages so they rank first
     * while the real history is still short.
     */

    // The weight with which to start historical records
    private static final float DEFAULT_HISTORICAL_RECORD_WEIGHT = 1.0f;

    /**
     * Runs only while history has fewer records than the preferred list has packages. It maps each
     * installed preferred package to its last index in activities, drops packages already in
     * history, and starts from the smallest existing history weight, capped at 1.0. Each remaining
     * package, in preferred order, gets a record weighted 0.95 times the one before. Example:
     * history weights 1.0 and 0.8 give seeds of 0.76, then 0.722. A new list is returned with the
     * seeds ahead of the real records.
     */
    private static List<ActivityChooserModel.HistoricalRecord> fillDefaultHistoricalRecord(
            List<ActivityChooserModel.ActivityResolveInfo> activities,
            List<ActivityChooserModel.HistoricalRecord> historicalRecords) {

        if (historicalRecords.size() < PREFERRED_SHARE_PKGS.size()) {
            int count = activities.size();

            final HashMap<String, Integer> ins = new HashMap<>();
            for (int i = 0; i < count; i++) {
                ActivityChooserModel.ActivityResolveInfo activity = activities.get(i);
                ResolveInfo resolveInfo = activity.resolveInfo;
                if (resolveInfo != null && resolveInfo.activityInfo != null
                        && resolveInfo.activityInfo.applicationInfo != null) {
                    String pkg = resolveInfo.activityInfo.applicationInfo.packageName;
                    if (!TextUtils.isEmpty(pkg) && PREFERRED_SHARE_PKGS.contains(pkg)) {
                        ins.put(pkg, i);
                    }
                }
            }

            float nextRecordWeight = DEFAULT_HISTORICAL_RECORD_WEIGHT;
            for (ActivityChooserModel.HistoricalRecord record : historicalRecords) {
                String pkg = record.activity.getPackageName();
                ins.remove(pkg);
                nextRecordWeight = Math.min(nextRecordWeight, record.weight);
            }

            float WEIGHT_DECAY_COEFFICIENT = 0.95f;
            List<ActivityChooserModel.HistoricalRecord> mod = new ArrayList<>();
            for (String pkg : PREFERRED_SHARE_PKGS) {
                try {
                    if (ins.containsKey(pkg)) {
                        int i = ins.get(pkg);
                        // Skips an index outside the activities list; each seed is wrapped so that
                        // one failing entry does not stop the rest.
                        if (i < 0 || i >= count) {
                            continue;
                        }

                        ResolveInfo resolveInfo = activities.get(i).resolveInfo;

                        final ComponentName pkgComp = new ComponentName(
                                resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                        nextRecordWeight = nextRecordWeight * WEIGHT_DECAY_COEFFICIENT;
                        ActivityChooserModel.HistoricalRecord record = new
                                ActivityChooserModel.HistoricalRecord(pkgComp, System.currentTimeMillis(),
                                nextRecordWeight);

                        mod.add(record);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            // Seeds go first because the sorter walks history from the end, so these front entries
            // get the most decayed multipliers.
            mod.addAll(historicalRecords);
            historicalRecords = mod;
        }

        return historicalRecords;
    }

    /**
     * Scores each activity from share history and then sorts the list in place by the
     * ActivityResolveInfo ordering.
     */
    private static final class DefaultSorter implements ActivityChooserModel.ActivitySorter {
        private static final float WEIGHT_DECAY_COEFFICIENT = 0.95f;

        private final Map<String, ActivityChooserModel.ActivityResolveInfo> mPackageNameToActivityMap
                = new HashMap<String, ActivityChooserModel.ActivityResolveInfo>();

        @Override
        public void sort(
                Intent intent,
                List<ActivityChooserModel.ActivityResolveInfo> activities,
                List<ActivityChooserModel.HistoricalRecord> historicalRecords) {

            final Map<String, ActivityChooserModel.ActivityResolveInfo> packageNameToActivityMap =
                    mPackageNameToActivityMap;
            // The map is reused across sorts, so it is cleared first; activities that share a
            // package collapse to the last one listed.
            packageNameToActivityMap.clear();

            final int activityCount = activities.size();
            for (int i = 0; i < activityCount; i++) {
                ActivityChooserModel.ActivityResolveInfo activity = activities.get(i);
                activity.weight = 0.0f;
                String packageName = activity.resolveInfo.activityInfo.packageName;
                packageNameToActivityMap.put(packageName, activity);
            }

            historicalRecords = fillDefaultHistoricalRecord(activities, historicalRecords);

            // Walks the history from newest to oldest. Each record adds its weight times a
            // multiplier that starts at 1 and shrinks by 0.95 after every record that matches an
            // activity. For history A, B, A, each with weight 1, A scores 1 + 0.9025 and B scores
            // 0.95. Records for packages with no activity leave the multiplier unchanged.
            final int lastShareIndex = historicalRecords.size() - 1;
            float nextRecordWeight = 1;
            for (int i = lastShareIndex; i >= 0; i--) {
                ActivityChooserModel.HistoricalRecord historicalRecord = historicalRecords.get(i);
                String packageName = historicalRecord.activity.getPackageName();
                ActivityChooserModel.ActivityResolveInfo activity = packageNameToActivityMap.get(packageName);
                if (activity != null) {
                    activity.weight += historicalRecord.weight * nextRecordWeight;
                    nextRecordWeight = nextRecordWeight * WEIGHT_DECAY_COEFFICIENT;
                }
            }

            Collections.sort(activities);
        }
    }
}
