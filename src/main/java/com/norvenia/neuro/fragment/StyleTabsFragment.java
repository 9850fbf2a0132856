package com.norvenia.neuro.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPageAdapter(getChildFragmentManager()));

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class TabPageAdapter extends FragmentPagerAdapter {

        TabPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the server's styles and 1 the user's own, in step with getPageTitle.
            return position == 0 ? new StylesFragment() : new MyStylesFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_styles : R.string.tab_my_styles);
        }
    }
}
