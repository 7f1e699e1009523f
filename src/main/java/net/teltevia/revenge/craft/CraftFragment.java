/*
 * Shows a two-page pager of craftable recipes and material counts, with a row of dots marking the
 * current page. onCreateView builds or restores both lists, wires the pager and a profile-update
 * listener, then schedules refresh. refresh posts to the server, decrypts the reply and writes
 * nine material counts into the material list. refreshRecipes then rebuilds the recipe list from
 * the application's recipe and item data, marks each recipe enabled or not, inserts level headers,
 * and tells whichever child pages exist to redraw. Child pages are looked up through the adapter's
 * registry, so any of them may be absent and each call checks for null.
 */
package net.teltevia.revenge.craft;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import java.util.HashMap;
import java.util.List;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.building.factory.Mat;
import net.teltevia.revenge.player.Item;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONObject;

public class CraftFragment extends BaseFragment {
	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String TAG = "CraftFragment";
	
	/**
	 * These page indices also serve as ViewPager positions, as keys for getFragment and as the
	 * switch in SamplePagerItem.createFragment. They must match the order in which tabs are added
	 * in onCreateView.
	 */
	private static final int TAG_RECIPES = 0;
	private static final int TAG_MATS = 1;
	
	private LinearLayout mDotViewPager;
	private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();
	private ViewPager mViewPager;
	
	/**
	 * Both lists are saved in onSaveInstanceState and restored in onCreateView. Index 0 of the
	 * material list is a header row, and indices 1 to 9 hold the counts that refresh fills.
	 */
	private ArrayList<Parcelable> mRecipeDataSource;
	private ArrayList<Parcelable> mMatDataSource;

	public static CraftFragment newInstance(int sectionNumber) {
		CraftFragment fragment = new CraftFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public CraftFragment() {
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Saving these lets a recreated fragment get the last fetched counts and recipes instead
		// of the zeroed defaults.
		outState.putParcelableArrayList("mRecipeDataSource", mRecipeDataSource);
		outState.putParcelableArrayList("mMatDataSource", mMatDataSource);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_notab_paged, container, false);
		
		if (isAdded()) {
			final Revenge mainApp = (Revenge) getActivity().getApplicationContext();
			
			//data
			if (savedInstanceState != null) {
				mRecipeDataSource = savedInstanceState.getParcelableArrayList("mRecipeDataSource");
				mMatDataSource = savedInstanceState.getParcelableArrayList("mMatDataSource");
			} else {
				mRecipeDataSource = new ArrayList<Parcelable>();
				mMatDataSource = new ArrayList<Parcelable>();
				// Row 0 is the column header with the material-name and count labels. Rows 1 to 9
				// are materials whose id equals their index, which refresh relies on when it reads
				// get(1) through get(9).
				mMatDataSource.add(new Mat(0, getString(R.string.materials), getString(R.string.num), 0, 0f));
				mMatDataSource.add(new Mat(1, getString(R.string.mat1), "", 0, 0f));
				mMatDataSource.add(new Mat(2, getString(R.string.mat2), "", 0, 0f));
				mMatDataSource.add(new Mat(3, getString(R.string.mat3), "", 0, 0f));
				mMatDataSource.add(new Mat(4, getString(R.string.mat4), "", 0, 0f));
				mMatDataSource.add(new Mat(5, getString(R.string.mat5), "", 0, 0f));
				mMatDataSource.add(new Mat(6, getString(R.string.mat6), "", 0, 0f));
				mMatDataSource.add(new Mat(7, getString(R.string.mat7), "", 0, 0f));
				mMatDataSource.add(new Mat(8, getString(R.string.mat8), "", 0, 0f));
				mMatDataSource.add(new Mat(9, getString(R.string.mat9), "", 0, 0f));
			}
			
			initFragment(rootView);
			
	        // The list is cleared first because this field outlives the view; without it, a second
	        // onCreateView on the same instance would append two more tabs.
	        mTabs.clear();
	        mTabs.add(new SamplePagerItem(TAG_RECIPES, getString(R.string.craft), Revenge.getColor(getActivity(), R.color.red), 0, mRecipeDataSource));
	        mTabs.add(new SamplePagerItem(TAG_MATS, getString(R.string.material), Revenge.getColor(getActivity(), R.color.blue), 0, mMatDataSource));
	        final int tabLenght = mTabs.size();
	        
			//dot's bar
			int padding = Revenge.getSizeInPixels(getActivity(), 8);
			mDotViewPager = (LinearLayout) rootView.findViewById(R.id.dot_pager);
			ImageView img;
			LinearLayout.LayoutParams imgParams;
			// Each tab gets one dot, tagged n + 100 so onPageScrolled can find dot n with
			// findViewWithTag. For example, the dot for TAG_MATS has tag 101.
			for (int n=0; n < tabLenght; n++) {
				img = new ImageView(getActivity());
				img.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
			    imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    imgParams.setMargins(6, 0, 6, 0);
			    // Width and height are the 8dp value converted to pixels, so each dot is a square
			    // of that size, while the margins are raw pixels.
			    imgParams.width = padding;
			    imgParams.height = padding;
			    img.setLayoutParams(imgParams);
			    img.setTag(n + 100);
			    mDotViewPager.addView(img);
			}

			// ViewPager manager
	        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
	        mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));
	        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override public void onPageScrollStateChanged(int state) {
	            	//do nothing!
	            }
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            	// Here position is the index of the first visible page, so while dragging from
	            	// page 0 toward page 1, dot 0 stays filled until page 1 is reached. Every
	            	// other dot is set to empty.
	            	final int tabCount = mTabs.size();
	            	for (int n=0; n < tabCount; n++) {
	            		ImageView dot = (ImageView) mDotViewPager.findViewWithTag(n + 100);
	            		if (dot != null) {
		            		if (n != position) {
		            			dot.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
		            		} else {
		            			dot.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
		            		}
	            		}
	            	}
	            }
	            @Override public void onPageSelected(int position) {
	            	//do nothing!
	            }
	        });
			
			//management of pool
			mainApp.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
				@Override
				public void onResponse(Integer tagInt, String tagStr, String data, String key) {
					// The callback can arrive after the fragment is detached, which is why these
					// checks run before touching the activity or the pager.
					if (isAdded() && getActivity() != null) {
						PoolManager.manage(CraftFragment.this, false);
						if (mViewPager != null) {
							RecipeFragment craft = (RecipeFragment) getFragment(TAG_RECIPES);
							if (craft != null) {
								craft.poolOk(mViewPager.getCurrentItem() == TAG_RECIPES);
							}
							MatFragment mat = (MatFragment) getFragment(TAG_MATS);
							if (mat != null) {
								mat.poolOk(mViewPager.getCurrentItem() == TAG_MATS);
							}
						}
					}
				}
				@Override
				public void onFail() {
					if (getActivity() != null && isAdded() && mViewPager != null) {
						RecipeFragment craft = (RecipeFragment) getFragment(TAG_RECIPES);
						if (craft != null) {
							craft.poolFail();
						}
						MatFragment mat = (MatFragment) getFragment(TAG_MATS);
						if (mat != null) {
							mat.poolFail();
						}
					}
				}
			});
			// The indicator stays on until refresh ends, either in refreshRecipes or in one of its
			// error branches, each of which hides it.
			setActIndVisibility(true);
			// The Handler is bound to the thread running onCreateView. The run method re-checks
			// attachment because the fragment may be gone 500 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && isAdded()) {
						refresh();
					}
				}
			}, 500);
		}
		return rootView;
	}
	
	/**
	 * Returns null until the adapter has instantiated that page, and again after the page is
	 * destroyed. Requires mViewPager to have been set by onCreateView.
	 */
	private Fragment getFragment(int position) {
		return ((SampleFragmentPagerAdapter) mViewPager.getAdapter()).getRegisteredFragment(position);
	}
	
	/**
	 * Needs an attached activity, since getActivity() is dereferenced without a check. The request
	 * body is a DataPack encoded with the stored profile key, and the same key decrypts the reply.
	 */
	public synchronized void refresh() {
		final SimpleHttpTask loadTask = new SimpleHttpTask();
		//rest client
    	final Revenge mainApp = (Revenge) getActivity().getApplicationContext();
    	final Integer userIdInt = (Integer) mainApp.getPreference("int", "user_id", 0);
    	final String profileKey = mainApp.getPreference("string", "key", "").toString();
		final DataPack dpack = new DataPack();
		dpack.put("Null", "0");
		final SimpleHttpRequest req = new SimpleHttpRequest("post", 
    			"https://" + mainApp.getPreference("string", "server", "") + "/mat/" + userIdInt
    		);
		req.setParam("Data", dpack.getData(profileKey));
		loadTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
			@Override
			public void onResponse(String response) {
				if (getActivity() != null && isAdded()) {
					// A null reply or the literal "KO" is treated as failure and shows the generic
					// error.
					if (response != null && !response.equals("KO")) {
						try {
							final String ris = EncryptionUtils.decrypt(profileKey, response);
							final JSONObject jsonObject = new JSONObject(ris);
							// A missing MatN key makes getInt throw, which lands in the catch
							// below, so no partial counts are applied.
							final Integer mat1Int = jsonObject.getInt("Mat1");
							final Integer mat2Int = jsonObject.getInt("Mat2");
							final Integer mat3Int = jsonObject.getInt("Mat3");
							final Integer mat4Int = jsonObject.getInt("Mat4");
							final Integer mat5Int = jsonObject.getInt("Mat5");
							final Integer mat6Int = jsonObject.getInt("Mat6");
							final Integer mat7Int = jsonObject.getInt("Mat7");
							final Integer mat8Int = jsonObject.getInt("Mat8");
							final Integer mat9Int = jsonObject.getInt("Mat9");
							
							// This guards the fixed get(1) to get(9) reads. A restored list
							// shorter than 10 only hides the indicator and leaves counts and
							// recipes unchanged.
							if (mMatDataSource.size() < 10) {
								setActIndVisibility(false);
								return;
							}
							
							final Mat mat1 = (Mat) mMatDataSource.get(1);
							final Mat mat2 = (Mat) mMatDataSource.get(2);
							final Mat mat3 = (Mat) mMatDataSource.get(3);
							final Mat mat4 = (Mat) mMatDataSource.get(4);
							final Mat mat5 = (Mat) mMatDataSource.get(5);
							final Mat mat6 = (Mat) mMatDataSource.get(6);
							final Mat mat7 = (Mat) mMatDataSource.get(7);
							final Mat mat8 = (Mat) mMatDataSource.get(8);
							final Mat mat9 = (Mat) mMatDataSource.get(9);
							// Counts are written into the Mat objects of mMatDataSource itself,
							// and addItemToDataSource then reads those same objects.
							mat1.setNum(mat1Int);
							mat2.setNum(mat2Int);
							mat3.setNum(mat3Int);
							mat4.setNum(mat4Int);
							mat5.setNum(mat5Int);
							mat6.setNum(mat6Int);
							mat7.setNum(mat7Int);
							mat8.setNum(mat8Int);
							mat9.setNum(mat9Int);
							refreshRecipes(mat1, mat2, mat3, mat4, mat5, mat6, mat7, mat8, mat9);
						} catch (Exception e) {
							setActIndVisibility(false);
							Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
						}
					} else {
						setActIndVisibility(false);
						Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onFail() {
				if (getActivity() != null && isAdded()) {
					setActIndVisibility(false);
					Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		loadTask.execute(req);
	}
	
	/**
	 * Adds to mRecipeDataSource each recipe from the application's recipe data whose job equals
	 * the stored player job, after attaching its item data and stamping the player's nine material
	 * counts on it. Nothing is added if the item data map is null. Callers must clear the list
	 * first, as refreshRecipes does.
	 */
	private void addItemToDataSource(Mat mat1, Mat mat2, Mat mat3, Mat mat4, 
			Mat mat5, Mat mat6, Mat mat7, Mat mat8, Mat mat9) {
		final Revenge mainApp = (Revenge) getActivity().getApplicationContext();
    	final String playerJob = (String) mainApp.getPreference("string", "job", "");

    	HashMap<String, Parcelable> itemData = mainApp.getItemData();
    	if (itemData != null) {
			Recipe r;
			for (Parcelable p : mainApp.getRecipeData()) {
				r = (Recipe) p;
				if (r.getJob().equals(playerJob)) {
					r.completeItem((Item) itemData.get(r.getName()));
					
					r.setMat1(mat1.getNum());
					r.setMat2(mat2.getNum());
					r.setMat3(mat3.getNum());
					r.setMat4(mat4.getNum());
					r.setMat5(mat5.getNum());
					r.setMat6(mat6.getNum());
					r.setMat7(mat7.getNum());
					r.setMat8(mat8.getNum());
					r.setMat9(mat9.getNum());
					
					// a recipe is enabled only if every required material is available
					Integer enabledBool = 1;
					
					if (r.getrMat1() > 0 && r.getMat1() < r.getrMat1()) {
						enabledBool = 0;
					}
					if (r.getrMat2() > 0 && r.getMat2() < r.getrMat2()) {
						enabledBool = 0;
					}
					if (r.getrMat3() > 0 && r.getMat3() < r.getrMat3()) {
						enabledBool = 0;
					}
					if (r.getrMat4() > 0 && r.getMat4() < r.getrMat4()) {
						enabledBool = 0;
					}
					if (r.getrMat5() > 0 && r.getMat5() < r.getrMat5()) {
						enabledBool = 0;
					}
					if (r.getrMat6() > 0 && r.getMat6() < r.getrMat6()) {
						enabledBool = 0;
					}
					if (r.getrMat7() > 0 && r.getMat7() < r.getrMat7()) {
						enabledBool = 0;
					}
					if (r.getrMat8() > 0 && r.getMat8() < r.getrMat8()) {
						enabledBool = 0;
					}
					if (r.getrMat9() > 0 && r.getMat9() < r.getrMat9()) {
						enabledBool = 0;
					}
					r.setEnabled(enabledBool);
					
					mRecipeDataSource.add(r);
				}
			}
	    	// Headers are added only when at least one recipe was added, so an empty result stays
	    	// empty instead of holding a lone "lvl. 0" header.
	    	if (mRecipeDataSource.size() > 0) {
				addHeaderToDataSource();
			}
    	}
	}
	
	/** Inserts a header row before each group of recipes of the same level **/
	private void addHeaderToDataSource() {
		Recipe currR;
		Recipe headerR;
		Integer headerLevel = 0;
		// The loop walks backward so that inserting at n + 1 never shifts items still to be
		// visited. Where the level changes, it inserts a header for the later group. For example,
		// levels [1, 1, 2] become [1, 1, H2, 2], and the final insert at 0 gives [H1, 1, 1, H2,
		// 2]. Recipes are expected to be grouped by level; a level split over separate runs gets
		// one header per run.
		for (int n = mRecipeDataSource.size() - 1; n >= 0; n--) {
			currR = (Recipe) mRecipeDataSource.get(n);
			
			// headerLevel is 0 only on the first visited item, so no header goes after the last
			// recipe.
			if (headerLevel.intValue() != 0 && headerLevel.intValue() != currR.getLevel().intValue()) {
				headerR= new Recipe();
				headerR.setName(getString(R.string.recipes) + " lvl. " + headerLevel);
				mRecipeDataSource.add(n + 1, headerR);
			}
			headerLevel = currR.getLevel();
		}
		// When the loop ends, headerLevel holds the level of item 0, whose group still needs its
		// header at the top.
		headerR= new Recipe();
		headerR.setName(getString(R.string.recipes) + " lvl. " + headerLevel);
		mRecipeDataSource.add(0, headerR);
	}
	
	/**
	 * Called from the response callback. It clears and rebuilds the recipe list, asks existing
	 * child pages to redraw, and then hides the indicator. Like refresh, it synchronizes on the
	 * fragment.
	 */
	private synchronized void refreshRecipes(Mat mat1, Mat mat2, Mat mat3, Mat mat4, 
			Mat mat5, Mat mat6, Mat mat7, Mat mat8, Mat mat9) {
		if (getActivity() != null && isAdded()) {
			mRecipeDataSource.clear();
			addItemToDataSource(mat1, mat2, mat3, mat4, mat5, mat6, mat7, mat8, mat9);
			RecipeFragment craft = (RecipeFragment) getFragment(TAG_RECIPES);
			if (craft != null) {
				craft.refresh();
			}
			MatFragment mat = (MatFragment) getFragment(TAG_MATS);
			if (mat != null) {
				mat.refresh();
			}
			setActIndVisibility(false);
		}
	}
	
	/** Fragment pager adapter **/
	class SampleFragmentPagerAdapter extends FragmentPagerAdapter{
		/**
		 * Maps each position to its live fragment. instantiateItem fills it, destroyItem empties
		 * it, and getFragment reads it.
		 */
		final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		
		SampleFragmentPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		/**
		 * Called only when the FragmentManager holds no fragment for this position; otherwise
		 * instantiateItem reuses the existing one without calling this.
		 */
		@Override public Fragment getItem(int position) {
			return mTabs.get(position).createFragment();
		}
		@Override public int getCount() {
			return mTabs.size();
		}
		@Override public CharSequence getPageTitle(int position) {
			return mTabs.get(position).getTitle();
		}
	    /**
	     * On each Fragment instantiation we are saving the reference of that Fragment in a SparseArray 
	     * It will help us to retrieve the Fragment by position
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }
	    /**
	     * Remove the saved reference from our SparseArray on the Fragment destroy
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	    /**
	     * Get the Fragment by position
	     * @param position tab position of the fragment
	     * @return the registered fragment, or null if none
	     */
	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
	}
	/**  Represents an individual page in the ViewPager **/
	static class SamplePagerItem {
		private final int mTag;
		private final CharSequence mTitle;
		@SuppressWarnings("unused")
		private final int mIndicatorColor;
		@SuppressWarnings("unused")
		private final int mDividerColor;
		@SuppressWarnings("unused")
		private final ArrayList<?> mDataSource;
		
		SamplePagerItem(int mTag, CharSequence title, int indicatorColor, int dividerColor, ArrayList<?> dataSource) {
			this.mTag = mTag;
			mTitle = title;
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;
			mDataSource = dataSource;
		}
		/**
		 * @return a new Fragment to be displayed by a ViewPager
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		Fragment createFragment() {
			// Any tag other than TAG_RECIPES yields the material page.
			if (mTag == TAG_RECIPES) {
				return RecipeFragment.newInstance((ArrayList) mDataSource);
			} else {
				return MatFragment.newInstance((ArrayList) mDataSource);
			}
		}
		/**
		 * @return the title which represents this tab. This is used directly by
		 * {@link FragmentPagerAdapter#getPageTitle(int)}
		 */
		CharSequence getTitle() {
			return mTitle;
		}
		/**
		 * @return the indicator color of this tab
		 */
		int getIndicatorColor() {
			return mIndicatorColor;
		}
		/**
		 * @return the divider color of this tab
		 */
		int getDividerColor() {
			return mDividerColor;
		}
	}
	
	/** Destroy Fragment **/
	@Override
	public void onDestroy() {
		// Requires the fragment to still be attached to its activity. Removes the profile-update
		// listener registered in onCreateView.
		final Revenge mainApp = (Revenge) getActivity().getApplicationContext();
		mainApp.clearOnProfileUpdateListener(this);
		super.onDestroy();
	}
	
	/** Resume Fragment **/
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume with true, while the listener's onResponse calls the same
		// method with false.
		PoolManager.manage(this, true);
	}
}
