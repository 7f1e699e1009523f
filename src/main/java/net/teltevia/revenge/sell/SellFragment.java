/*
 * Hosts a two-page swipeable pager, auction first and shop second, with a row of dot indicators
 * built to match the page count. The pager adapter creates each page from a list of tab
 * descriptors and records the live child fragment for each position, so this fragment can reach
 * the pages directly. Page selection and profile-update callbacks are routed to those children
 * through that record. A profile-update listener is registered against this fragment when the view
 * is built and removed in onDestroy. PoolManager.manage runs with true on each resume and with
 * false when a profile update arrives.
 */
package net.teltevia.revenge.sell;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class SellFragment extends BaseFragment {
    private static final String TAG = SellFragment.class.getSimpleName();
    /**
     * Key under which newInstance stores the section number in the arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Tags that tell pager items apart; createFragment maps TAG_AUD to an auction page and any
     * other tag to a shop page.
     */
    private static final int TAG_AUD = 0;
    private static final int TAG_SHOP = 1;

    /**
     * One descriptor per page, in page order; the adapter reads its count, titles and fragments
     * from this list, and onPageScrolled reads its size to know how many dots to update.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<>();
    private ViewPager mViewPager;
    private LinearLayout mDotViewPager;

    /**
     * The section number is passed through the arguments bundle so it survives the framework
     * recreating the fragment.
     */
    public static SellFragment newInstance(int sectionNumber) {
        SellFragment fragment = new SellFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_notab_paged, container, false);

        // Everything below needs a live activity, so a fragment that is not attached returns a
        // bare inflated layout.
        if (isAdded()) {
            Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            initFragment(mRootView);

            // The list is a field that outlives the view, so it is emptied before refilling;
            // otherwise a second onCreateView would give four pages.
            mTabs.clear();
            mTabs.add(new SamplePagerItem(TAG_AUD, getString(R.string.auction), Revenge.getColor(getActivity(), R.color.red),
                    0));
            mTabs.add(new SamplePagerItem(TAG_SHOP, getString(R.string.shop), Revenge.getColor(getActivity(), R.color.blue),
                    0));

            final int T = mTabs.size();
            // Dot size is 8 dp converted to pixels, used for both width and height so each dot
            // stays square.
            int w = Revenge.getSizeInPixels(getActivity(), 8);

            // Page indicator dots, tagged with 100 + page index
            mDotViewPager = (LinearLayout) mRootView.findViewById(R.id.dot_pager);
            for (int i = 0; i < T; i++) {
                ImageView o = new ImageView(getActivity());
                o.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, unlike the dp-based size above.
                params.setMargins(6, 0, 6, 0);
                params.width = w;
                params.height = w;

                o.setLayoutParams(params);
                // The 100 offset lets onPageScrolled find dot i again with findViewWithTag(i +
                // 100).
                o.setTag(i + 100);
                mDotViewPager.addView(o);
            }

            mViewPager = (ViewPager) mRootView.findViewById(R.id.pager);
            mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // position is the leftmost visible page, so while dragging from page 0 toward
                    // page 1 dot 0 stays filled until page 1 fully takes over; every other dot is
                    // set to the empty style.
                    final int T = mTabs.size();
                    for (int i = 0; i < T; i++) {
                        ImageView o = (ImageView) mDotViewPager.findViewWithTag(i + 100);
                        if (o != null) {
                            if (i != position) o.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
                            else o.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Only positions 0 and 1 are handled, matching the two descriptors; the child
                    // may not be instantiated yet, so a null result is skipped.
                    if (position == 0) {
                        AuctionFragment f = (AuctionFragment) getFragment(0);
                        if (f != null) f.didAppear();
                    } else if (position == 1) {
                        ShopFragment f = (ShopFragment) getFragment(1);
                        if (f != null) f.didAppear();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The listener is registered with this fragment as its owner so onDestroy can remove
            // it; without that removal the callbacks would keep referring to a destroyed fragment.
            gEngine.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
                @Override
                public void onResponse(Integer p, String first, String second, String third) {
                    // The response can arrive after the fragment is detached, so the attachment
                    // check guards every UI step.
                    if (isAdded() && getActivity() != null) {
                        PoolManager.manage(SellFragment.this, false);
                        if (mViewPager != null) {
                            AuctionFragment f1 = (AuctionFragment) getFragment(0);
                            // Each child is told whether it is the page currently shown, so only
                            // the visible page reacts to the update.
                            if (f1 != null) f1.poolOk(mViewPager.getCurrentItem() == 0);

                            ShopFragment f2 = (ShopFragment) getFragment(1);
                            if (f2 != null) f2.poolOk(mViewPager.getCurrentItem() == 1);
                        }
                    }
                }

                @Override
                public void onFail() {
                    if (getActivity() != null && isAdded() && mViewPager != null) {
                        AuctionFragment f1 = (AuctionFragment) getFragment(0);
                        if (f1 != null) f1.poolFail();

                        ShopFragment f2 = (ShopFragment) getFragment(1);
                        if (f2 != null) f2.poolFail();
                    }
                }
            });

            setActIndVisibility(true);
        }

        return mRootView;
    }

    /**
     * Returns null for a position whose page has not been instantiated or has been destroyed;
     * callers must set the pager first and check for null.
     */
    private Fragment getFragment(int position) {
        SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
        return adapter.getRegisteredFragment(position);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, before the superclass teardown.
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        gEngine.clearOnProfileUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        PoolManager.manage(this, true);
    }
    // -------------------------------------------------------------------------
    // ADAPTER
    // -------------------------------------------------------------------------
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps position to the fragment actually attached, filled in instantiateItem and emptied
         * in destroyItem.
         */
        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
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

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds, for example
            // after recreation, instead of calling getItem, so the returned instance is recorded
            // rather than a newly created one.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass detaches it, so getRegisteredFragment never hands out
            // a destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    // -------------------------------------------------------------------------
    // PAGER ITEM
    // -------------------------------------------------------------------------
    static class SamplePagerItem {
        /**
         * Indicator and divider colors are stored per page; this class passes 0 as every divider
         * color.
         */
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
         * A new fragment is created on each call; the adapter calls this only when the
         * FragmentManager has no fragment for the position.
         */
        Fragment createFragment() {
            if (mTag == TAG_AUD) return AuctionFragment.newInstance();
            else return ShopFragment.newInstance();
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
}
