package net.teltevia.revenge.clan;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.SlidingTabLayout;

/**
 * Shows the clan and user zone lists as tabs of a {@link ViewPager}.
 */
public class ClanDetailActivity extends AdmobActivity {
    private static final String TAG = "ClanDetailActivity";
    /**
     * Tab tags, stored in SamplePagerItem alongside each tab.
     */
    private static final int TAG_ZONE_CLAN = 0;
    private static final int TAG_ZONE_USER = 1;

    private Toolbar mToolbar;
    private ArrayList<Profile> mDataZoneClan;
    private ArrayList<Profile> mDataZoneUser;

    /**
     * List of {@link SamplePagerItem} which represent the tabs.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();

    /**
     * getSupportActionBar returns the toolbar just set, so the calls below cannot hit null.
     */
    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, and mToolbar must be assigned before
        // initToolbar.
        setContentView(R.layout.activity_detail);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        initAdmob();
        setTitle(getString(R.string.clan_detail));
        // Without extras both lists stay null, and the tabs pass null on to their fragments.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // These keys must match the ones the starting Intent uses.
            mDataZoneClan = extras.getParcelableArrayList("mDataZoneClan");
            mDataZoneUser = extras.getParcelableArrayList("mDataZoneUser");
        }
        /**
         * Populate our tab list with tabs. Each item contains a title, indicator color and divider
         * color, which are used by {@link SlidingTabLayout}.
         */
        mTabs.add(new SamplePagerItem(TAG_ZONE_CLAN, getString(R.string.clan), Revenge.getColor(this, R.color.red), 0,mDataZoneClan));
        // The order of add calls fixes tab positions. The pager and the colorizer both index mTabs
        // by position, so both tabs must be added before the adapter is set. A divider color of 0
        // is fully transparent.
        mTabs.add(new SamplePagerItem(TAG_ZONE_USER, getString(R.string.zone_user), Revenge.getColor(this, R.color.blue), 0,mDataZoneUser));

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        final ViewPager viewPager = findViewById(R.id.pager);
        // FragmentPagerAdapter keeps fragments by position and calls getItem only when none exists
        // for that position.
        final SampleFragmentPagerAdapter adapter = new SampleFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        final SlidingTabLayout mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(viewPager);

        // Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
        // the tab at the position, and return it's set color
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // position comes from the pager and must be within mTabs.
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });
        Revenge app = (Revenge) getApplicationContext();
    }




    /**
     * The adapter used to display the tab pages. Each page is a {@link ClanDetailFragment}.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Creates a new fragment on each call; caching is left to FragmentPagerAdapter.
            return mTabs.get(i).createFragment();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }
    }

    /**
     * This class represents a tabs and holds a
     * {@link ClanDetailFragment} instance.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        /**
         * Same list instance the activity received. It is handed to the fragment's arguments, not
         * copied here.
         */
        private final ArrayList<Profile> mDataSource;
        private final int mTag;

        SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor, ArrayList<Profile> data) {
            mTag = tag;
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mDataSource = data;
        }

        /**
         * @return A new {@link Fragment} to be displayed by a {@link ViewPager}
         */
        Fragment createFragment() {
            // Passes the data through arguments so it survives fragment recreation.
            return ClanDetailFragment.newInstance(mDataSource);
        }

        /**
         * @return the title which represents this tab.
         */
        CharSequence getTitle() {
            return mTitle;
        }

        /**
         * @return the color to be used for indicator on the {@link SlidingTabLayout}
         */
        int getIndicatorColor() {
            return mIndicatorColor;
        }

        /**
         * @return the color to be used for right divider on the {@link SlidingTabLayout}
         */
        int getDividerColor() {
            return mDividerColor;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity instead of navigating to a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
