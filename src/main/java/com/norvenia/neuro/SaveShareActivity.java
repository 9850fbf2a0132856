/*
 * Shows two result images, a collage and a photo, as tabs of a ViewPager, with a horizontal list
 * of share targets in a bottom panel fragment. The activity acts as the panel adapter's callback
 * and forwards each pick to the SaveShareFragment on the current tab. It finds that fragment by
 * the tag FragmentPagerAdapter gives it. Both image Uris come from intent extras built by the
 * static getIntent from a NeuroAPI.Doc.
 */
package com.norvenia.neuro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.neuro.adapters.SaveShareAdapter;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.fragment.SaveShareFragment;
import com.norvenia.neuro.fragment.ToolbarFragment;

public class SaveShareActivity extends BaseActivity implements SaveShareAdapter.Callback {

    private static final String ARG_PHOTO = "photo";
    private static final String ARG_COLLAGE = "collage";

    private Uri photo;
    private Uri collage;

    private ViewPager mViewPager;

    /**
     * A static overload by its parameters: the argument-free getIntent() calls in onCreate still
     * use Activity's own method.
     */
    public static Intent getIntent(Context context, NeuroAPI.Doc doc) {
        Intent intent = new Intent(context, SaveShareActivity.class);
        intent.putExtra(ARG_PHOTO, Uri.parse(doc.result.url));
        intent.putExtra(ARG_COLLAGE, Uri.parse(doc.collage.url));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_and_share);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        photo = getIntent().getParcelableExtra(ARG_PHOTO);
        collage = getIntent().getParcelableExtra(ARG_COLLAGE);


        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        final TabPageAdapter tabsAdapter = new TabPageAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(tabsAdapter);


        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);


        // After recreation the FragmentManager restores the panel, so adding it again would create
        // a second one.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.bottom_panel, new SharePanel(), "SharePanel").commit();
        }
    }

    public class TabPageAdapter extends FragmentPagerAdapter {

        private final Context mContext;

        public TabPageAdapter(@NonNull Context context,
                              @NonNull FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        /**
         * Position 0 is the collage and 1 is the photo. The pager asks for an item only when no
         * fragment exists under its tag, so these arguments are set just once per page.
         */
        @Override
        public Fragment getItem(int position) {
            final SaveShareFragment fragment = new SaveShareFragment();
            final Bundle args = new Bundle();
            args.putParcelable(Intent.EXTRA_STREAM, position == 0 ? collage : photo);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public int getCount() {
            // Matches the two Uris the activity holds.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.collage : R.string.photo);
        }
    }

    @Override
    public void onItemSelected(Intent shareIntent, int activityPosition) {
        final SaveShareFragment delegate = getCurrent();
        if(delegate != null){
            delegate.onItemSelected(shareIntent, activityPosition);
        }
    }

    @Override
    public void onDownloadSelected() {
        final SaveShareFragment delegate = getCurrent();
        if(delegate != null){
            delegate.onDownloadSelected();
        }
    }

    /**
     * Depends on makeFragmentName matching FragmentPagerAdapter's tag format. It returns null
     * before the current page's fragment has been added, and both callbacks then do nothing.
     */
    private SaveShareFragment getCurrent(){
        String name = makeFragmentName(mViewPager.getId(), mViewPager.getCurrentItem());
        Fragment f = getSupportFragmentManager().findFragmentByTag(name);
        return ( f instanceof SaveShareFragment ? (SaveShareFragment) f : null);
    }

    // Tag that FragmentPagerAdapter gives to its fragments
    protected static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    public static class SharePanel extends ToolbarFragment {

        private SaveShareAdapter adapter;
        private RecyclerView recyclerView;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout's root view is the RecyclerView itself, so it is cast directly and
            // returned as the fragment view.
            recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_share, container, false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new SaveShareAdapter(getActivity());
            // The cast ties this panel to SaveShareActivity; hosting it in another activity would
            // throw ClassCastException.
            adapter.setCallback((SaveShareActivity) getActivity());
            recyclerView.setAdapter(adapter);
            return recyclerView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The adapter is released together with the view and is built again in the next
            // onCreateView.
            adapter.onDestroy();
        }

        /**
         * Marks the chosen activity in the adapter, then scrolls to the entry for that package and
         * activity, where -1 means it isn't in the list. Nothing happens unless both names are
         * given, and any error is printed and swallowed, so a failed scroll doesn't take down the
         * screen.
         */
        public void sortAndScroll(String pack, String activity, int activityPosition) {
            if (pack != null && activity != null) {
                try {
                    adapter.chooseActivity(activityPosition);
                    int position = adapter.getPosition(pack, activity);
                    if (position != -1) {
                        recyclerView.smoothScrollToPosition(position);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
