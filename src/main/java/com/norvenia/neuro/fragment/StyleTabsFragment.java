/*
 * Inflates fragment_style_tabs and titles the host activity with the app name. It then fills the
 * pager with two tabs: StylesFragment under tab_styles and MyStylesFragment under tab_my_styles.
 */
package com.norvenia.neuro.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.neuro.R;
import com.norvenia.neuro.utils.Utils;

/**
 * Style choice of the order: the server's styles and the user's own styles as two tabs under the
 * host OrderActivity's toolbar.
 */
public class StyleTabsFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(StyleTabsFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_style_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // Passing 0 resets the up indicator to the theme's default. The instanceof and
                // null checks skip this when the host has no support action bar.
                ab.setHomeAsUpIndicator(0);
            }
        }
        getActivity().setTitle(R.string.app_name);

        // Position 0 gets StylesFragment and any other position gets MyStylesFragment. The count
        // of title ids sets how many pages exist.
        TabsAdapter.setUp(this, view, position -> position == 0 ? new StylesFragment() : new MyStylesFragment(),
                R.string.tab_styles, R.string.tab_my_styles);
    }
}
