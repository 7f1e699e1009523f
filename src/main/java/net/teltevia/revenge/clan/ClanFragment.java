/*
 * Shows two swipeable pages of clan data and keeps them filled from one encrypted server call.
 * onCreateView restores or creates five profile lists and hands them to two pager items: the first
 * gets the in-clan lists, the second the others, and both share the user-zone list. It then builds
 * a dot indicator, registers a profile-update listener and posts refresh half a second later.
 * refresh posts to the server's /clan/ path and decrypts the reply off the UI thread. Back on the
 * UI thread it empties and refills the same list objects through the populate methods and
 * addItemToDataSource, then asks any live sub-page to redraw.
 */
package net.teltevia.revenge.clan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClanFragment extends BaseFragment {
	
	/**
	 * Becomes true once a refresh has finished by any path (parsed, KO reply or failed request);
	 * until then profile updates do not call refreshWithCheck.
	 */
	private boolean alreadyInit = false;
	
	private static final String TAG = "BuildingFragment";
	
	// Scrollview widgets
	private LinearLayout mDotViewPager;
	
	// Dataset
	private ArrayList<Profile> mDataSource, mDataSource2, mDataZoneClan, mDataZoneClan2, mDataZoneUser;
	
	// Page tags
	private static final int TAG_CLAN1 = 0;
	private static final int TAG_CLAN2 = 1;
	/**
	 * Bundle key under which newInstance stores the section number.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	private ViewPager mViewPager;
	/**
	 * Page descriptions whose list index is the pager position, so getItem, getCount and
	 * getPageTitle all read from it; onCreateView rebuilds it.
	 */
	private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();
	
	/**
	 * Pager adapter that keeps track of the fragments it has instantiated.
	 */
	class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Maps pager position to the fragment attached there; filled in instantiateItem and
		 * emptied in destroyItem, so asking for a page that is not instantiated yields null.
		 */
		final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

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
	        // The superclass either reuses a fragment the FragmentManager already holds or calls
	        // getItem, so this override records the page in both cases.
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // Dropped here so getRegisteredFragment stops returning a page once the pager lets it
	        // go.
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	
	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
	}
	
	/**
	 * Holds one page's settings; the list references it keeps are the fragment's own lists, handed
	 * to the sub-page when createFragment runs.
	 */
	static class SamplePagerItem {
		
	    private final int mTag;
	    private final CharSequence mTitle;
	    private final int mIndicatorColor;
	    private final int mDividerColor;
	    private final ArrayList<Profile> mDataSource;
	    private final ArrayList<Profile> mDataZoneClan;
	    private final ArrayList<Profile> mDataZoneUser;
	    
	    SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor, ArrayList<Profile> dataSource, ArrayList<Profile> dataZoneClan, ArrayList<Profile> dataZoneUser) {
	        mTag = tag;
	    	mTitle = title;
	        mIndicatorColor = indicatorColor;
	        mDividerColor = dividerColor;
	        mDataSource = dataSource;
	        mDataZoneClan = dataZoneClan;
	        mDataZoneUser = dataZoneUser;
	    }
	
	    Fragment createFragment() {
	    	
	    	// Only TAG_CLAN1 yields ClanFragmentSub1; any other tag yields ClanFragmentSub2.
	    	if (mTag == TAG_CLAN1)
	    		return ClanFragmentSub1.newInstance(mDataSource, mDataZoneClan, mDataZoneUser);
	    	else
	    		return ClanFragmentSub2.newInstance(mDataSource, mDataZoneClan, mDataZoneUser);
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
	
	public static ClanFragment newInstance(int sectionNumber) {
		
		ClanFragment fragment = new ClanFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// These keys are read back in onCreateView when a saved state is passed in.
		outState.putParcelableArrayList("mDataSource", mDataSource);
		outState.putParcelableArrayList("mDataSource2", mDataSource2);
		outState.putParcelableArrayList("mDataZoneClan", mDataZoneClan);
		outState.putParcelableArrayList("mDataZoneClan2", mDataZoneClan2);
		outState.putParcelableArrayList("mDataZoneUser", mDataZoneUser);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.fragment_notab_paged, container, false);
		
		// When the fragment is not attached, all setup below is skipped, but the inflated view is
		// still returned.
		if (isAdded()) {
			
			final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
			
			initFragment(fragmentView);
			
			// restores saved instance
			if (savedInstanceState != null) {
				// The tabs built below are bound to whichever list objects are assigned in this
				// branch.
				mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
				mDataSource2 = savedInstanceState.getParcelableArrayList("mDataSource2");
				mDataZoneClan = savedInstanceState.getParcelableArrayList("mDataZoneClan");
				mDataZoneClan2 = savedInstanceState.getParcelableArrayList("mDataZoneClan2");
				mDataZoneUser = savedInstanceState.getParcelableArrayList("mDataZoneUser");
			} else {
				mDataSource = new ArrayList<Profile>();
				mDataSource2 = new ArrayList<Profile>();
				mDataZoneClan = new ArrayList<Profile>();
				mDataZoneClan2 = new ArrayList<Profile>();
				mDataZoneUser = new ArrayList<Profile>();
			}
			
			// Cleared first because onCreateView can run again on the same instance when its view
			// is recreated, and the pager expects exactly two entries.
			mTabs.clear();
			// Page 0 gets the in-clan lists (mDataSource2, mDataZoneClan2) and page 1 the others;
			// both pages share mDataZoneUser. Both titles use the same string and the divider
			// color is 0.
			mTabs.add(new SamplePagerItem(TAG_CLAN1, getString(R.string.clan), Revenge.getColor(getActivity(), R.color.red), 0, mDataSource2, mDataZoneClan2, mDataZoneUser));
			mTabs.add(new SamplePagerItem(TAG_CLAN2, getString(R.string.clan), Revenge.getColor(getActivity(), R.color.blue), 0, mDataSource, mDataZoneClan, mDataZoneUser));
			
			int nrTabs = mTabs.size();
			
			// Each dot is a square of the pixel size getSizeInPixels returns for 8.
			int PX_25DP = Revenge.getSizeInPixels(getActivity(), 8);
			mDotViewPager = (LinearLayout) fragmentView.findViewById(R.id.dot_pager);

			for (int i = 0; i < nrTabs; i++) {
				ImageView sIV = new ImageView(getActivity());
				sIV.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Margins here are raw pixels, unlike the width and height set next.
				lp.setMargins(6, 0, 6, 0);
				lp.width = PX_25DP;
				lp.height = PX_25DP;
				sIV.setLayoutParams(lp);
				// The tag 100 + page index lets onPageScrolled find each dot again; every dot
				// starts filled until the first scroll event repaints them.
				sIV.setTag(100 + i);
				mDotViewPager.addView(sIV); 
			}
			
			mViewPager = (ViewPager) fragmentView.findViewById(R.id.pager);
			mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));
			
			// Updates the dot indicator and notifies the selected page
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
					// position is the page at the left edge during a drag, so the filled dot stays
					// on that page until the next one settles; e.g. dragging from page 0 to 1
					// keeps dot 0 filled until page 1 is fully shown.
					int nrTabs = mTabs.size();
					for (int i = 0; i < nrTabs; i++) {
						ImageView img = (ImageView) mDotViewPager.findViewWithTag(100 + i);
						if (img != null) {
							if (i != position)
								img.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
							else
								img.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
						}
					}
				}
				
				@Override
				public void onPageScrollStateChanged(int position) {
				}
				
				@Override
				public void onPageSelected(int position) {
					// getFragment returns null for a page not yet instantiated, hence the checks;
					// position 0 holds Sub1 because page 0 was built from TAG_CLAN1.
					if (position == 0) {
						ClanFragmentSub1 sub1 = (ClanFragmentSub1) getFragment(0);
						
						if (sub1 != null) {
							sub1.didAppear();
						}
						
					} else if (position == 1) {
						
						ClanFragmentSub2 sub2 = (ClanFragmentSub2) getFragment(1);
						
						if (sub2 != null) {
							sub2.didAppear();
						}
					}
				}
			});
			
			// Pairs with clearOnProfileUpdateListener in onDestroy.
			gEngine.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
				
				@Override
				public void onResponse(Integer statusCode, String cash, String rgo, String website) {
					
					if (isAdded() && getActivity() != null) {
						/*
						 * SIMPLE POOL MODE
						 */
						PoolManager.manage(ClanFragment.this, false);
						// Skipped until the first refresh has finished; afterwards
						// refreshWithCheck reloads only when the stored clan id has changed.
						if (alreadyInit)
							refreshWithCheck();
						
						if (mViewPager != null) {
							ClanFragmentSub1 sub1 = (ClanFragmentSub1) getFragment(0);
							if (sub1 != null) {
								// Each sub-page is told whether it is the page currently on
								// screen.
								sub1.poolOk((mViewPager.getCurrentItem() == 0));
							}
							ClanFragmentSub2 sub2 = (ClanFragmentSub2) getFragment(1);
							if (sub2 != null) {
								sub2.poolOk((mViewPager.getCurrentItem() == 1));
							}
						}
					}
				}
				
				@Override
				public void onFail() {
					
					// Both sub-pages are told about the failure, whichever one is visible.
					if (getActivity() != null && isAdded() && mViewPager != null) {
						
						ClanFragmentSub1 sub1 = (ClanFragmentSub1) getFragment(0);
						if (sub1 != null) {
							sub1.poolFail();
						}
						
						ClanFragmentSub2 sub2 = (ClanFragmentSub2) getFragment(1);
						if (sub2 != null) {
							sub2.poolFail();
						}
					}
				}
			});
			
			setActIndVisibility(true);
			
			// Handler() binds to the calling thread's looper, the UI thread here, so refresh runs
			// there 500 ms later; the check covers the fragment being detached in the meantime.
			new Handler().postDelayed(new Runnable() {
								
				@Override
				public void run() {
					if (getActivity() != null && isAdded())
						refresh(true);
				}
			}, 500);
		}
		
        return fragmentView;
    }
	
	private Fragment getFragment(int index) {
		
		// The cast holds because onCreateView installs only this adapter type; mViewPager is set
		// there, so this must not run before it.
		SampleFragmentPagerAdapter samplePagAdpt = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
		return samplePagAdpt.getRegisteredFragment(index);
	}
	
    @Override
	public void onDestroy() {
    	
    	Revenge gEngine = (Revenge) getActivity().getApplicationContext();
    	gEngine.clearOnProfileUpdateListener(this);
    	
		super.onDestroy();
	}
	
	/**
	 * Stores the three zone totals as decimal strings; refresh calls it after the populate methods
	 * and before the member list is parsed.
	 */
	private void saveLastClanData(String cell, String cell2, String inzone) {
		
		Revenge gEngine = (Revenge) getActivity().getApplicationContext();
		
		gEngine.setPreference("string", "clan_cell", cell);
		gEngine.setPreference("string", "clan_cell2", cell2);
		gEngine.setPreference("string", "user_cell", inzone);
	}
	
	/**
	 * Appends one Profile per entry to mDataZoneClan and returns the sum of the Num values.
	 * Example: entries with Num 3 and 5 give 8, two rows, then a header "zones (8)" at index 0,
	 * three rows in all. A null array adds nothing, not even a header, and returns 0; an empty
	 * array still adds a header with count 0.
	 */
	private Integer populateClanCell(JSONArray clancell) throws JSONException {
		
		Integer countZone = 0;
		
		if (clancell != null) {
		
			int len = clancell.length();
			for (int i = 0; i < len; i++) {
				
				JSONObject obj = clancell.getJSONObject(i);
				
				Integer num = obj.getInt("Num");
				countZone += num;
				
				String locality = obj.getString("Location");
				String adminarea = obj.getString("AdminArea");
				String country = obj.getString("Country");
				
				// Num goes in as the profile's text in the second constructor slot; the place
				// fields come from the setters below.
				Profile profile = new Profile(0, String.valueOf(num), "", 0, "");
				profile.setLocality(locality);
				profile.setAdminarea(adminarea);
				profile.setCountry(country);
				
				mDataZoneClan.add(profile);
			}
			
			mDataZoneClan.add(0, new Profile(-3, getString(R.string.zones) + " (" + countZone + ")", getString(R.string.city), 0, ""));
		}
		
		return countZone;
	}
	
	/**
	 * Same steps as populateClanCell, but reads the ClanCell2 array and fills mDataZoneClan2.
	 */
	private Integer populateClanCell2(JSONArray clancell2) throws JSONException {
		
		Integer countZone = 0;
		
		if (clancell2 != null) {
		
			int len = clancell2.length();
			for (int i = 0; i < len; i++) {
				
				JSONObject obj = clancell2.getJSONObject(i);
				
				Integer num = obj.getInt("Num");
				countZone += num;
				
				String locality = obj.getString("Location");
				String adminarea = obj.getString("AdminArea");
				String country = obj.getString("Country");
				
				Profile profile = new Profile(0, String.valueOf(num), "", 0, "");
				profile.setLocality(locality);
				profile.setAdminarea(adminarea);
				profile.setCountry(country);
				
				mDataZoneClan2.add(profile);
			}
			
			mDataZoneClan2.add(0, new Profile(-3, getString(R.string.zones) + " (" + countZone + ")", getString(R.string.city), 0, ""));
		}
		
		return countZone;
	}
	
	/**
	 * Same steps as populateClanCell, filling mDataZoneUser, except that each row's first
	 * constructor value is -1 instead of 0.
	 */
	private Integer populateUserCell(JSONArray usercell) throws JSONException {
		
		Integer countZone = 0;
		
		if (usercell != null) {
		
			int len = usercell.length();
			for (int i = 0; i < len; i++) {
				
				JSONObject obj = usercell.getJSONObject(i);
				
				Integer num = obj.getInt("Num");
				countZone += num;
				
				String locality = obj.getString("Location");
				String adminarea = obj.getString("AdminArea");
				String country = obj.getString("Country");
				
				Profile profile = new Profile(-1, String.valueOf(num), "", 0, "");
				profile.setLocality(locality);
				profile.setAdminarea(adminarea);
				profile.setCountry(country);
				
				mDataZoneUser.add(profile);
			}
			
			mDataZoneUser.add(0, new Profile(-3, getString(R.string.zones) + " (" + countZone + ")", getString(R.string.city), 0, ""));
		}
		
		return countZone;
	}
	
	/**
	 * Splits UserList rows into mDataSource2 (rows whose ClanID equals the stored user_id) and
	 * mDataSource (all others), moves special rows to the front, labels each row by rank tier,
	 * then prepends headers. It only appends, so refresh clears the lists first; a null array
	 * changes nothing.
	 */
	private void addItemToDataSource(JSONArray userlist) throws JSONException {
		
		if (userlist != null) {
			
			final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

			Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
			int nUserList = userlist.length();
			Integer max_members = (Integer) gEngine.getPreference("int", "max_members", 0);
			
			ArrayList<Integer> rankList = new ArrayList<Integer>();
			ArrayList<Integer> rankList2 = new ArrayList<Integer>();
			
			boolean isBackedUp = false;
			
			for (int i = 0; i < nUserList; i++) {
				
				JSONObject user = userlist.getJSONObject(i);
				
				Integer user_id = user.getInt("UserID");
				Integer clan_id = user.getInt("ClanID");
				String name = user.getString("Name");
				Integer win = user.getInt("Win");
				Integer lose = user.getInt("Lose");
				String type = user.getString("Class");
				
				// Rank is win minus lose, floored at 0; e.g. 4 wins and 9 losses give 0.
				Integer rank = Math.max(0, win - lose);
				
				// ClanID is compared with the current user's id, not with a clan id preference.
				boolean isInClan = userId.intValue() == clan_id.intValue();
				
				Profile profile = new Profile(user_id, name, "", rank, type);
				
				if (isInClan) {
					
					if (!rankList2.contains(rank))
						rankList2.add(rank);
					
					// The current user is moved to the front of the in-clan list; other rows are
					// appended after it.
					if (user_id.intValue() == userId.intValue()) {
						mDataSource2.add(0, profile);
						profile.setDescr("Boss"); // TODO Enemigo
					} else {
						mDataSource2.add(profile);	
					}
				} else {
					
					if (!rankList.contains(rank))
						rankList.add(rank);
					
					// A row whose UserID equals its ClanID goes first and is flagged, so the
					// current user can be placed right after it.
					if (user_id.intValue() == clan_id.intValue()) { // the boss
						mDataSource.add(0, profile);
						profile.setDescr("Big Boss");
						isBackedUp = true;
					} else if (user_id.intValue() == userId.intValue()) {
						// Either arrival order ends with that row at 0 and the current user at 1:
						// if the current user came first, the later insert at 0 pushes it to 1.
						// The same Profile object is also put first in mDataSource2.
						mDataSource.add(isBackedUp ? 1 : 0, profile);
						mDataSource2.add(0, profile);
						profile.setDescr("Boss"); // TODO Enemigo
					} else {
						mDataSource.add(profile);	
					}
				}
			}
			
			// sort list
			Collections.sort(rankList, Collections.reverseOrder());
			// Each rank list now holds distinct values in descending order, so a value's index is
			// its tier.
			Collections.sort(rankList2, Collections.reverseOrder());
			
			// keep the six highest ranks
			ArrayList<Integer> rankList_5 = new ArrayList<Integer>(rankList.subList(0, Math.min(6, rankList.size())));
			// Only the six highest distinct ranks get a tier; subList is bounded by the list size,
			// so fewer than six ranks is fine.
			ArrayList<Integer> rankList2_5 = new ArrayList<Integer>(rankList2.subList(0, Math.min(6, rankList2.size())));
			
			for (int i = 0; i < mDataSource.size(); i++) {
				Profile profile = mDataSource.get(i);
				// Example: ranks 7, 3, 3, 0 give [7, 3, 0]; a row of rank 3 has index 1 and gets
				// rank1, while a rank outside the kept list has index -1 and gets rankNeg.
				Integer resultIndex = rankList_5.indexOf(profile.getRankInt());
				profile.setRank(
						resultIndex == 0 ? getString(R.string.rank0) : 
						resultIndex == 1 ? getString(R.string.rank1) : 
						resultIndex == 2 ? getString(R.string.rank2) : 
						resultIndex == 3 ? getString(R.string.rank3) : 
						resultIndex == 4 ? getString(R.string.rank4) : 
						resultIndex == 5 ? getString(R.string.rank5) : 
					getString(R.string.rankNeg));
			}
			
			// A Profile in both lists is the same object, so the label set in this loop replaces
			// the one set above.
			for (int i = 0; i < mDataSource2.size(); i++) {
				Profile profile = mDataSource2.get(i);
				Integer resultIndex = rankList2_5.indexOf(profile.getRankInt());
				profile.setRank(
						resultIndex == 0 ? getString(R.string.rank0) : 
						resultIndex == 1 ? getString(R.string.rank1) : 
						resultIndex == 2 ? getString(R.string.rank2) : 
						resultIndex == 3 ? getString(R.string.rank3) : 
						resultIndex == 4 ? getString(R.string.rank4) : 
						resultIndex == 5 ? getString(R.string.rank5) : 
					getString(R.string.rankNeg));
			}
			
			if (mDataSource.size() > 0) {
				// The count is read before the header is inserted, so it counts only player rows.
				mDataSource.add(0, new Profile(-3, getString(R.string.affiliates) + " (" + mDataSource.size() + ")", getString(R.string.rank), 0, getString(R.string.race)));
			}
			
			if (mDataSource2.size() > 0) {
				// Example: 4 member rows and max_members 10 give "members (4 / 10)".
				mDataSource2.add(0, new Profile(-3, getString(R.string.members) + " (" + mDataSource2.size() + " / " + max_members + ")", getString(R.string.rank), 0, getString(R.string.race)));
				
				//ClanRewardsPending
				if (!gEngine.isDone(getString(R.string.gs_reward4))) {
					// Marks the reward as pending when there are members and isDone reports it as
					// not yet done.
					gEngine.setPending("reward4_pending");
				}
			}
		}
	}
	
	/**
	 * Reloads only when clan_id differs from prev_clan_id, and stores the new id first, so a
	 * repeat call with the same id does nothing.
	 */
	synchronized private void refreshWithCheck() {
		
		if (getActivity() != null && isAdded()) {
			
			final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
			Integer clan_id = (Integer) gEngine.getPreference("int", "clan_id", 0);
			Integer prev_clan_id = (Integer) gEngine.getPreference("int", "prev_clan_id", 0);
			
			if (clan_id.intValue() != prev_clan_id.intValue()) {
				
				gEngine.setPreference("int", "prev_clan_id", clan_id);
				
				refreshLogo();
				refresh(true);
			}
		}
	}
	
 	/**
 	 * Starts one POST and returns at once; all list changes happen later in its callbacks. doIt is
 	 * passed only to setActIndVisibility, and the lock covers building and starting the request,
 	 * not the response handling.
 	 */
 	synchronized public void refresh(boolean doIt) {
		
		if (getActivity() != null && isAdded()) {
		
			SimpleHttpTask shTask = new SimpleHttpTask();
			
			setActIndVisibility(true, doIt);

			final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
	        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
	        // The same key encodes the request payload and decrypts the reply.
	        final String key = gEngine.getPreference("string", "key", "").toString();
			
			DataPack pack = new DataPack();
			// The payload carries one placeholder entry; the user id travels in the URL path.
			pack.put("Null", "0");
			
			SimpleHttpRequest shReq = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/clan/"
					+ user_id);
			shReq.setParam("Data", pack.getData(key));
			
			shTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
				
				@Override
				public void onResponse(final String response) {
					
					if (isAdded()) {
						
						// A null reply or the literal KO skips parsing: sub-pages redraw lightly
						// from their current lists and the first refresh counts as finished.
						if (response != null && !response.equals("KO")) {
							final Activity activity = getActivity();
							new Thread() {
								public void run() {
									// Only decrypting runs on this worker thread. The lists are
									// cleared and rebuilt on the UI thread; if parsing throws,
									// their previous content is restored and an error is shown.
									String plain = null;
									try {
										plain = EncryptionUtils.decrypt(key, response);
									} catch (Exception e) { }
									final String plainData = plain;
									// activity was captured on the UI thread before the worker
									// started and is used here to post back to it.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
									if (!isAdded())
										return;
									// Shallow copies taken before the clear; the catch block
									// restores from them.
									ArrayList<Profile> prevSource = new ArrayList<Profile>(mDataSource);
									ArrayList<Profile> prevSource2 = new ArrayList<Profile>(mDataSource2);
									ArrayList<Profile> prevZoneClan = new ArrayList<Profile>(mDataZoneClan);
									ArrayList<Profile> prevZoneClan2 = new ArrayList<Profile>(mDataZoneClan2);
									ArrayList<Profile> prevZoneUser = new ArrayList<Profile>(mDataZoneUser);
									// Lists are cleared in place rather than replaced, so the
									// references held by the pager items stay current.
									mDataSource.clear();
									mDataSource2.clear();
									mDataZoneClan.clear();
									mDataZoneClan2.clear();
									mDataZoneUser.clear();
		
										// A reply that failed to decrypt leaves plainData null,
										// which the parse below rejects, so that case also ends in
										// the catch.
										try {
											final JSONObject data = new JSONObject(plainData);
											
											Log.d(TAG, data.toString());
											
											// All four arrays are read before any list is filled,
											// so a missing key throws while the lists are still
											// empty.
											final JSONArray js_arr = data.getJSONArray("UserList");
											final JSONArray clancell = data.getJSONArray("ClanCell");
											final JSONArray clancell2 = data.getJSONArray("ClanCell2");
											final JSONArray usercell = data.getJSONArray("UserCell");
											
											// Member info is stored from the raw array on its own
											// thread while the parsing below goes on.
											new Thread() {
												public void run() {
													
													gEngine.storeMemberInfo(js_arr);
												}
											}.start();
											
											Integer countClanCell = populateClanCell(clancell);
											Integer countClanCell2 = populateClanCell2(clancell2);
											Integer countUserCell = populateUserCell(usercell);
											
											String ucValue = String.valueOf(countClanCell);
											String ucValue2 = String.valueOf(countClanCell2);
											String uzValue = String.valueOf(countUserCell);
											
											// Totals are saved before addItemToDataSource runs, so
											// they stay saved even when member parsing throws and
											// the lists are restored.
											saveLastClanData(ucValue, ucValue2, uzValue);
											
											addItemToDataSource(js_arr);
										} catch (Exception e) {
											mDataSource.clear();
											mDataSource.addAll(prevSource);
											mDataSource2.clear();
											mDataSource2.addAll(prevSource2);
											mDataZoneClan.clear();
											mDataZoneClan.addAll(prevZoneClan);
											mDataZoneClan2.clear();
											mDataZoneClan2.addAll(prevZoneClan2);
											mDataZoneUser.clear();
											mDataZoneUser.addAll(prevZoneUser);
											Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
										}

										// Sub-page views can only be touched on the UI thread; this
										// code already runs there, so the refresh runs at once.
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												ClanFragmentSub1 sub1 = (ClanFragmentSub1) getFragment(0);
												if (sub1 != null) {
													sub1.refresh(true);
												}
												ClanFragmentSub2 sub2 = (ClanFragmentSub2) getFragment(1);
												if (sub2 != null) {
													sub2.refresh();
												}
											}
										});
										
										// Set only after the sub-pages have been refreshed. Until
										// then, profile updates do not call refreshWithCheck.
										alreadyInit = true;
										}
									});
									}
							}.start();
							
						} else {
							
							ClanFragmentSub1 sub1 = (ClanFragmentSub1) getFragment(0);
							if (sub1 != null) {
								sub1.refreshLight();
							}
							ClanFragmentSub2 sub2 = (ClanFragmentSub2) getFragment(1);
							if (sub2 != null) {
								sub2.refreshLight();
							}
							
							alreadyInit = true;
						}
					}
				}
				
				@Override
				public void onFail() {
					
					if (isAdded()) {
						
						ClanFragmentSub1 sub1 = (ClanFragmentSub1) getFragment(0);
						if (sub1 != null) {
							sub1.refreshLight();
						}
						ClanFragmentSub2 sub2 = (ClanFragmentSub2) getFragment(1);
						if (sub2 != null) {
							sub2.refreshLight();
						}

						// Unlike the KO path, a failed request also shows an error toast.
						Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
						
						alreadyInit = true;
					}
				}
			});
			
			shTask.execute(shReq);
		}
	}
	
	/**
	 * PoolManager receives this fragment with true here, and with false from profile updates.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		/*
		 * POOL MODE
		 */
		PoolManager.manage(this, true);
	}
}
