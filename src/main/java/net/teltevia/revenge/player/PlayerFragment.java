/*
 * A two-page pager screen with a Stats page and an Item page, plus a row of dot indicators under
 * it. onCreateView builds the tab list, the dots, the adapter and a page listener. It also
 * registers a profile-update listener on the Revenge application object, which onDestroy removes
 * again. Live child pages are tracked by the adapter's registeredFragments as they are
 * instantiated and destroyed. getFragment reads that map, so every forwarding call (didAppear,
 * poolOk, poolFail, updateStats, updateEquip) silently skips a page that is not instantiated.
 * PoolManager.manage is called with true in onResume and with false when a profile response
 * arrives.
 */
package net.teltevia.revenge.player;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;

public class PlayerFragment extends BaseFragment {
    private static final String TAG = "PlayerFragment";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Each of these two constants is used both as a tab tag and as a page position. They must
     * match the order in which tabs are added in onCreateView, because onPageSelected and
     * getFragment use them as positions.
     */
    private static final int TAG_STATS = 0;
    private static final int TAG_ITEM = 1;

    /**
     * The adapter's getCount, getItem and getPageTitle read this list, so it must be filled before
     * setAdapter is called.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<>();
    private LinearLayout mDotViewPager;
    private ViewPager mViewPager;

    /**
     * The section number goes into the arguments Bundle, so it is kept when the system recreates
     * the fragment.
     */
    public static PlayerFragment newInstance(int sectionNumber) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notab_paged, container, false);
        // Without a host activity, getActivity() would be null for the casts and resource lookups
        // below. In that case the bare inflated layout is returned without tabs, dots or
        // listeners.
        if(isAdded()) {
            Revenge revenge = (Revenge) getActivity().getApplicationContext();

            initFragment(rootView);

            // onCreateView can run again on the same instance when its view is recreated. Clearing
            // first keeps the list at exactly two tabs instead of appending duplicates.
            mTabs.clear();
            mTabs.add(new SamplePagerItem(TAG_STATS, getString(R.string.stats), Revenge.getColor(getActivity(), R.color.red), 0));
            mTabs.add(new SamplePagerItem(TAG_ITEM, getString(R.string.item), Revenge.getColor(getActivity(), R.color.blue), 0));

            int pageCount = mTabs.size();
            // The dot side length is computed from 8 through Revenge.getSizeInPixels, while the
            // margins below are raw pixel values.
            int size = Revenge.getSizeInPixels(getActivity(),8);

            mDotViewPager = (LinearLayout) rootView.findViewById(R.id.dot_pager);

            for (int i = 0; i < pageCount; i++) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(6, 0, 6, 0);
                params.width = size;
                params.height = size;
                imageView.setLayoutParams(params);
                // Dot i is tagged with the boxed Integer i + 100. The scroll listener finds it
                // with findViewWithTag(i + 100), which compares with equals, so the offset must be
                // the same in both places.
                imageView.setTag(i+100);

                mDotViewPager.addView(imageView);
            }

            mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

            // The child fragment manager is used because the pages are fragments nested inside
            // this one.
            mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // The position argument is the index of the leftmost visible page. The dot for
                // that index gets the filled drawable and every other dot gets the empty one. For
                // example, while dragging from page 0 toward page 1, dot 0 stays filled until
                // position becomes 1.
                @Override public void  onPageScrolled (int position, float positionOffset, int pageScrollStateChanged) {
                    int size = mTabs.size();

                    for(int i=0; i < size; i++) {
                        ImageView imageView = (ImageView) mDotViewPager.findViewWithTag(i+100);

                        if(imageView != null) {
                            if (i != position) {
                                imageView.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
                            } else {
                                imageView.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
                            }
                        }
                    }
                }

                @Override public void onPageScrollStateChanged(int state) { }

                // This tells the newly selected page that it has appeared. A page not yet
                // instantiated returns null from getFragment and is skipped.
                @Override public void onPageSelected(int position) {
                    switch (position) {
                        case TAG_STATS:
                            StatsFragment statsFragment = (StatsFragment) getFragment(TAG_STATS);
                            if (statsFragment != null) statsFragment.didAppear();
                            break;
                        case TAG_ITEM:
                            ItemFragment itemFragment = (ItemFragment) getFragment(TAG_ITEM);
                            if (itemFragment != null) itemFragment.didAppear();
                            break;
                        default:
                            break;
                    }
                }
            });

            // The listener is keyed by this fragment, so onDestroy can remove exactly this
            // registration with clearOnProfileUpdateListener(this).
            revenge.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
                @Override
                public void onResponse(Integer inLega, String race, String item, String stats) {
                    // A response can arrive after the fragment has been detached. In that case
                    // nothing is touched.
                    if(!isAdded() || getActivity() == null) return;

                    PoolManager.manage(PlayerFragment.this, false);

                    if(mViewPager == null) return;

                    StatsFragment statsFragment = (StatsFragment) getFragment(TAG_STATS);
                    // Each page learns through the boolean whether it is the page currently shown.
                    // For example, with the Item page visible, Stats gets false and Item gets
                    // true.
                    if(statsFragment != null) statsFragment.poolOk(mViewPager.getCurrentItem() == TAG_STATS);

                    ItemFragment itemFragment = (ItemFragment) getFragment(TAG_ITEM);
                    if(itemFragment != null) itemFragment.poolOk(mViewPager.getCurrentItem() == TAG_ITEM);
                }

                @Override
                public void onFail() {
                    if(getActivity() == null || !isAdded() || mViewPager == null) return;

                    StatsFragment statsFragment = (StatsFragment) getFragment(TAG_STATS);
                    if(statsFragment != null) statsFragment.poolFail();

                    ItemFragment itemFragment = (ItemFragment) getFragment(TAG_ITEM);
                    if(itemFragment != null) itemFragment.poolFail();
                }
            });

            setActIndVisibility(true);
        }
        return rootView;
    }

    /**
     * Built on FragmentPagerAdapter, so the fragment manager keeps pages alive and reuses them
     * across view recreation. registeredFragments maps each position to its live fragment
     * instance.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        SampleFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The framework calls this only when no fragment exists yet for the position, so each
            // tab's createFragment runs once per new page.
            return mTabs.get(position).createFragment();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super returns either the existing fragment from the fragment manager or a new one
            // from getItem. Recording the result here means restored pages are also tracked, not
            // only newly created ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the page is torn down, so getRegisteredFragment never
            // hands out a destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Holds one tab's tag, title and two colours. The tag decides which page class createFragment
     * builds.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final int mTag;

        SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor) {
            mTag = tag;
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
        }

        /**
         * A tag that is neither TAG_STATS nor TAG_ITEM falls through to the final return and gets
         * an ItemFragment.
         */
        Fragment createFragment() {
            switch (mTag) {
                case TAG_STATS:
                    return StatsFragment.newInstance();
                case TAG_ITEM:
                    return ItemFragment.newInstance();
                default:
                    break;
            }

            return ItemFragment.newInstance();
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }
    }

    /**
     * mViewPager must already have been set by onCreateView with an added fragment, because the
     * adapter is read from it and cast. The result is null for a position whose page is not
     * instantiated.
     */
    private Fragment getFragment(int position) {
        return ((SampleFragmentPagerAdapter) mViewPager.getAdapter()).getRegisteredFragment(position);
    }

    @Override
    public void onDestroy() {
        // This removes the listener registered in onCreateView through the same application
        // object.
        Revenge revenge = (Revenge) getActivity().getApplicationContext();
        revenge.clearOnProfileUpdateListener(this);
        super.onDestroy();
    }

    /**
     * The method is synchronized on this fragment, like updateEquip. It returns quietly when
     * detached and forwards the values only to an instantiated Stats page.
     */
    public synchronized void updateStats(Integer forza, Integer punteggio, Integer forzaT, Integer forzaP, String ico) {
        if(getActivity() == null) return;
        if(!isAdded()) return;

        StatsFragment statsFragment = (StatsFragment) getFragment(TAG_STATS);
        if(statsFragment != null) statsFragment.updateStats(forza, punteggio, forzaT, forzaP, ico);
    }

    public synchronized void updateEquip(boolean isEq) {
        if(getActivity() == null) return;
        if(!isAdded()) return;

        ItemFragment itemFragment = (ItemFragment) getFragment(TAG_ITEM);
        if(itemFragment != null) itemFragment.updateEquip(isEq);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, after super.onResume, with true. The profile response handler
        // calls it with false.
        PoolManager.manage(this, true);
    }
}
