/*
 * Places child fragments of a host fragment into the view_pager and tab_layout of the host's view.
 * setUp builds a FragmentPagerAdapter over the host's child fragment manager. The page count is
 * the number of title ids. Pages are made on demand by the IntFunction, and titles are resolved
 * through the host's resources.
 */
package com.norvenia.neuro.fragment;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norvenia.neuro.R;

import java.util.function.IntFunction;

/**
 * Child fragments of a host fragment as titled tabs, in the pager and tab layout of its view.
 */
class TabsAdapter extends FragmentPagerAdapter {

    private final Fragment host;
    private final IntFunction<Fragment> pages;
    private final int[] titles;

    private TabsAdapter(Fragment host, IntFunction<Fragment> pages, int[] titles) {
        // The child fragment manager ties the pages to the host fragment rather than to the
        // activity.
        super(host.getChildFragmentManager());
        this.host = host;
        this.pages = pages;
        this.titles = titles;
    }

    /**
     * Page i is made by pages and titled by titles[i].
     */
    static void setUp(Fragment host, View view, IntFunction<Fragment> pages, int... titles) {
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabsAdapter(host, pages, titles));

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per page and takes each tab's text from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position, so
        // pages must return a new fragment each time.
        return pages.apply(position);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return host.getString(titles[position]);
    }
}
