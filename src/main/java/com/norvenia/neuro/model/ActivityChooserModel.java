/*
 * Keeps one shared model per history file name, listing the activities that can handle an intent
 * in the order a pluggable ActivitySorter gives them from past choices. The work is lazy.
 * setIntent and setActivitySorter only set flags, and every read goes through
 * ensureConsistentState, which queries the package manager, reads the history file once and sorts
 * when needed. chooseActivity appends a record, trims the history to the latest 50, rewrites the
 * file, sorts again and notifies the registered DataSetObservers. Both setIntent and
 * setActivitySorter must be called before the first read.
 */
package com.norvenia.neuro.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that take an intent, ordered by an ActivitySorter over the history of choices.
 * The history is kept in the named file among the app's files, one "package/class time weight"
 * line per choice. There is one model per history file.
 */
public class ActivityChooserModel extends DataSetObservable {

    private static final String TAG = "ActivityChooserModel";

    /**
     * Once a choice makes the list longer than this, the oldest records are dropped first. For
     * example, adding the 51st record removes the first one.
     */
    private static final int HISTORY_MAX_SIZE = 50;

    /**
     * The weight given to each new choice. Records read from the file keep the weight stored with
     * them.
     */
    private static final float DEFAULT_HISTORICAL_RECORD_WEIGHT = 1.0f;

    /**
     * Guarded by its own lock in get. It is keyed by file name, so callers that share a file share
     * one model.
     */
    private static final Map<String, ActivityChooserModel> sDataModelRegistry = new HashMap<>();

    private final Context mContext;
    private final String mHistoryFileName;
    private final List<ActivityResolveInfo> mActivities = new ArrayList<>();
    private final List<HistoricalRecord> mHistoricalRecords = new ArrayList<>();

    private Intent mIntent;
    private ActivitySorter mActivitySorter;
    private boolean mReloadActivities;
    private boolean mHistoryLoaded;
    private boolean mSortNeeded;

    /**
     * The application context is stored, so the shared model holds no passed activity. A later
     * call with another context returns the model made first.
     */
    public static ActivityChooserModel get(Context context, String historyFileName) {
        synchronized (sDataModelRegistry) {
            ActivityChooserModel model = sDataModelRegistry.get(historyFileName);
            if (model == null) {
                model = new ActivityChooserModel(context.getApplicationContext(), historyFileName);
                sDataModelRegistry.put(historyFileName, model);
            }
            return model;
        }
    }

    private ActivityChooserModel(Context context, String historyFileName) {
        mContext = context;
        mHistoryFileName = historyFileName;
    }

    public void setActivitySorter(ActivitySorter activitySorter) {
        mActivitySorter = activitySorter;
        mSortNeeded = true;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
        mReloadActivities = true;
    }

    public int getActivityCount() {
        ensureConsistentState();
        return mActivities.size();
    }

    public ResolveInfo getActivity(int index) {
        ensureConsistentState();
        return mActivities.get(index).resolveInfo;
    }

    /**
     * Records the choice of the activity at index, saves the history and sorts again.
     */
    public void chooseActivity(int index) {
        ensureConsistentState();
        final ResolveInfo chosen = mActivities.get(index).resolveInfo;
        final ComponentName component = new ComponentName(
                chosen.activityInfo.packageName, chosen.activityInfo.name);
        mHistoricalRecords.add(new HistoricalRecord(component, System.currentTimeMillis(),
                DEFAULT_HISTORICAL_RECORD_WEIGHT));
        // Example: with 50 records, one more choice makes 51, and one pass removes index 0,
        // leaving the newest 50.
        while (mHistoricalRecords.size() > HISTORY_MAX_SIZE) {
            mHistoricalRecords.remove(0);
        }
        // The whole history is rewritten on each choice, on the calling thread.
        persistHistory();
        sortActivities();
        notifyChanged();
    }

    /**
     * Each step runs only when its flag is set, so repeated reads with no changes do no work. Any
     * reload or first history read leads to exactly one sort at the end, after both lists are in
     * place.
     */
    private void ensureConsistentState() {
        if (mReloadActivities) {
            mReloadActivities = false;
            mActivities.clear();
            for (ResolveInfo resolveInfo : mContext.getPackageManager().queryIntentActivities(mIntent, 0)) {
                mActivities.add(new ActivityResolveInfo(resolveInfo));
            }
            mSortNeeded = true;
        }
        if (!mHistoryLoaded) {
            // Marked as loaded before reading, so an absent or unreadable file is not read again.
            mHistoryLoaded = true;
            readHistory();
            mSortNeeded = true;
        }
        if (mSortNeeded) {
            sortActivities();
        }
    }

    private void sortActivities() {
        mSortNeeded = false;
        // The sorter gets the live lists, so whatever order and weights it leaves on them is what
        // getActivity returns.
        mActivitySorter.sort(mIntent, mActivities, mHistoricalRecords);
    }

    private void readHistory() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(mContext.openFileInput(mHistoryFileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: "com.example/.Main 1000 1.0" splits into three parts. Lines with
                // another number of parts, or with a name unflattenFromString rejects, are
                // skipped.
                final String[] parts = line.split(" ");
                final ComponentName activity = parts.length == 3 ? ComponentName.unflattenFromString(parts[0]) : null;
                if (activity != null) {
                    mHistoricalRecords.add(new HistoricalRecord(activity,
                            Long.parseLong(parts[1]), Float.parseFloat(parts[2])));
                }
            }
        } catch (FileNotFoundException ignore) {
            // no history yet
        } catch (IOException | NumberFormatException e) {
            // A number that fails to parse ends the read at that line; records added before it are
            // kept.
            Log.e(TAG, "Error reading history file " + mHistoryFileName, e);
        }
    }

    private void persistHistory() {
        // openFileOutput with MODE_PRIVATE replaces the file's contents, so the file mirrors the
        // list in memory.
        try (Writer writer = new OutputStreamWriter(
                mContext.openFileOutput(mHistoryFileName, Context.MODE_PRIVATE), "UTF-8")) {
            for (HistoricalRecord record : mHistoricalRecords) {
                // Each line holds the flattened component, the time in ms and the weight,
                // separated by spaces, which is the form readHistory parses.
                writer.write(record.activity.flattenToString() + " " + record.time + " " + record.weight + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing history file " + mHistoryFileName, e);
        }
    }

    public interface ActivitySorter {
        void sort(Intent intent, List<ActivityResolveInfo> activities, List<HistoricalRecord> historicalRecords);
    }

    /**
     * An activity that takes the intent with its weight; the heavier ones come first.
     */
    public static final class ActivityResolveInfo implements Comparable<ActivityResolveInfo> {

        public final ResolveInfo resolveInfo;

        /**
         * Not final: it is left for the sorter to set, and compareTo orders by it.
         */
        public float weight;

        public ActivityResolveInfo(ResolveInfo resolveInfo) {
            this.resolveInfo = resolveInfo;
        }

        @Override
        public int compareTo(ActivityResolveInfo another) {
            // The arguments are swapped to get a descending order. Weights 3.0 and 1.0 compare so
            // that 3.0 sorts first.
            return Float.compare(another.weight, weight);
        }
    }

    /**
     * One choice of an activity at a time, with its weight.
     */
    public static final class HistoricalRecord {

        public final ComponentName activity;

        public final long time;

        public final float weight;

        public HistoricalRecord(ComponentName activity, long time, float weight) {
            this.activity = activity;
            this.time = time;
            this.weight = weight;
        }
    }
}
