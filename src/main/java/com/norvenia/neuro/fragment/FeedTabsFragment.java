/*
 * Home fragment that inflates fragment_feed_tabs and titles its own toolbar with the app name. It
 * sets up two tabs through TabsAdapter. Page 0 is a BEST FeedFragment under tab_best, and page 1
 * is a RECENT one under tab_recent.
 */
package com.norvenia.neuro.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.neuro.R;
import com.norvenia.neuro.utils.Utils;

/**
 * Home screen: the Best and Recent feeds as two tabs.
 */
public class FeedTabsFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(FeedTabsFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        // Any position other than 0 gets RECENT. The page count comes from the two title ids
        // passed after the factory.
        TabsAdapter.setUp(this, view, position -> FeedFragment.newInstance(
                        position == 0 ? FeedFragment.FeedType.BEST : FeedFragment.FeedType.RECENT),
                R.string.tab_best, R.string.tab_recent);
    }
}
