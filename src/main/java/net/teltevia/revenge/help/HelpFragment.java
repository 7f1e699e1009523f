/*
 * Builds a swipeable picture guide for one help section, with a row of dots under the pager that
 * marks the current page. The section number from the arguments picks the page list mTabs; only
 * SECTION_CITY adds pages, so any other number gives a pager with no pages and no dots. The
 * adapter, the dot builder and the scroll listener all read mTabs, so they agree on the page
 * count.
 */
package net.teltevia.revenge.help;

import android.os.Bundle;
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

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;

public class HelpFragment extends BaseFragment {
	private static final String TAG = "HelpFragment";

	private static final String ARG_SECTION_NUMBER = "section_number";

	private final static int SECTION_CITY = 2;
	private final static int SECTION_GANG = 3;
	private final static int SECTION_PG = 4;
	private final static int SECTION_TEAM = 5;
	private final static int SECTION_CRAFT = 6;
	private final static int SECTION_SHOP = 7;

	private ViewPager mViewPager;
	private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();

	private LinearLayout mDotViewPager;

	/**
	 * The section number goes into the arguments bundle, which onCreateView reads; unlike a
	 * constructor field, it survives the fragment being recreated.
	 */
	public static HelpFragment newInstance(int sectionNum) {
		HelpFragment fragment = new HelpFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNum);
		fragment.setArguments(args);
		return fragment;
	}


	/** The {@link androidx.viewpager.widget.PagerAdapter} that will provide fragments for each of the sections. */
	class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		SampleFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position){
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
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}


	/**
	 * Holds the data for one page. The tag, image name, description and last-page flag are passed
	 * to ImageFragment; title and colors are only exposed through getters.
	 */
	static class SamplePagerItem {
		private final int mTag;

		private final CharSequence mTitle;
		private final int mIndicatorColor;
		private final int mDividerColor;

		private final String mImage;
		private final String mDescr;

		private final boolean mIsLast;


		SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor, String image, String descr, boolean isLast) {
			mTag = tag;
			mTitle = title;
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;

			mImage = image;
			mDescr = descr;

			mIsLast = isLast;
		}

		Fragment createFragment() {
			return ImageFragment.newInstance(mTag, mImage, mDescr, mIsLast);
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


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notab_paged, container, false);

		// The code below calls getActivity(), so a detached fragment returns the bare layout with
		// no pages.
		if (!isAdded()) {
			return rootView;
		}

		final Revenge app = (Revenge) getActivity().getApplicationContext();

		initFragment(rootView);

		int sectionNum = getArguments().getInt(ARG_SECTION_NUMBER);

		// The fragment, and with it mTabs, can outlive its view; clearing the list stops pages
		// from being added twice when the view is rebuilt.
		mTabs.clear();


		if (sectionNum == SECTION_CITY) {
			// Each page gets the tag sectionNum-1, which is 1 for SECTION_CITY (2), and only the
			// third page is flagged as the last one.
			mTabs.add(new SamplePagerItem(sectionNum-1, "", Revenge.getColor(getActivity(), R.color.white), 0, "guide_map1", getString(R.string.guide_map1), false));
			mTabs.add(new SamplePagerItem(sectionNum-1, "", Revenge.getColor(getActivity(), R.color.white), 0, "guide_map2", getString(R.string.guide_map2), false));
			mTabs.add(new SamplePagerItem(sectionNum-1, "", Revenge.getColor(getActivity(), R.color.white), 0, "guide_map3", getString(R.string.guide_map3), true));
		}

		final int ntabs = mTabs.size();
		final int pagerDotSize = Revenge.getSizeInPixels(getActivity(), 8);

		mDotViewPager = (LinearLayout) rootView.findViewById(R.id.dot_pager);

		// One dot is added per page and tagged 100+i so the listener can find it later; three
		// pages give tags 100, 101 and 102. All dots start filled until the listener first runs.
		for (int i = 0; i < ntabs; i++) {
			ImageView dot = new ImageView(getActivity());

			dot.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);

			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			lp1.setMargins(6, 0, 6, 0);

			lp1.width = pagerDotSize;
			lp1.height = pagerDotSize;

			dot.setLayoutParams(lp1);

			dot.setTag(100 + i);

			mDotViewPager.addView(dot);
		}

		// Get the ViewPager and set it's PagerAdapter so that it can display items
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Using the child fragment manager makes the page fragments belong to this fragment rather
		// than to the activity.
		mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				final int ntabs = mTabs.size();

				for (int i = 0; i < ntabs; i++) {
					ImageView ivDot = (ImageView) mDotViewPager.findViewWithTag(100 + i);

					if (ivDot != null) {
						if (i != position) {
							ivDot.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
						}
						else {
							ivDot.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
						}
					}
				}
			}

			@Override
			public void onPageSelected(int arg0) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		return rootView;
	}

}
