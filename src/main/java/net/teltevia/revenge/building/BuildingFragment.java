/*
 * Shows two swipeable pages of building entries, one built from the server's "StructClan" array
 * and one from "StructAff", with a row of dots marking the current page. onCreateView restores or
 * creates the two shared lists, wraps each in a SamplePagerItem, and hands those to a pager
 * adapter that creates one BuildingFragmentSub per page. About 500 ms later refresh posts the user
 * id to the server, decrypts the reply, refills both lists in place, inserts count headers and
 * tells each live page to redraw. Profile-update callbacks from the application are forwarded to
 * the pages as poolOk or poolFail, and the listener is removed again in onDestroy.
 */
package net.teltevia.revenge.building;

import android.os.Bundle;
import android.os.Handler;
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
import java.util.List;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.map.UserFound;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingFragment extends BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "BuildingFragment";
    /**
     * Tab tags double as page indices: TAG_B1 is page 0 and the "StructClan" list, TAG_B2 is page
     * 1 and the "StructAff" list.
     */
    private static final int TAG_B1 = 0;
    private static final int TAG_B2 = 1;

    private ViewPager mViewPager;
    private LinearLayout mDotViewPager;
    /**
     * A field, so it outlives the view; onCreateView clears it before adding tabs so a recreated
     * view does not end up with four pages.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<>();

    /**
     * The same list objects are passed to the tab items, and refresh clears and refills these
     * objects rather than assigning new ones, so the references held by the tabs keep pointing at
     * the current data.
     */
    private ArrayList<UserFound> mDataSource;
    private ArrayList<UserFound> mDataSource2;

    /**
     * Stores the section number under ARG_SECTION_NUMBER in the fragment arguments.
     */
    public static BuildingFragment newInstance(int sectionNumber) {
        BuildingFragment fragment = new BuildingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public BuildingFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving both lists lets onCreateView restore them after recreation instead of starting
        // empty.
        outState.putParcelableArrayList("mDataSource", mDataSource);
        outState.putParcelableArrayList("mDataSource2", mDataSource2);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notab_paged, container, false);

        // Returns the bare inflated layout when the fragment is not attached, since the steps
        // below need the activity.
        if(!isAdded()){
            return rootView;
        }

        final Revenge app = (Revenge) getActivity().getApplicationContext();

        initFragment(rootView);

        // A restored state brings back the last fetched lists, headers included, but refresh below
        // still clears and refetches them.
        if(savedInstanceState != null){
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
            mDataSource2 = savedInstanceState.getParcelableArrayList("mDataSource2");
        }else {
            mDataSource = new ArrayList<>();
            mDataSource2 = new ArrayList<>();
        }

        // Create some tabs
        mTabs.clear();
        // Both tabs use the same title and differ only in tag, indicator colour and list; 0 is
        // passed as the divider colour.
        mTabs.add(new SamplePagerItem(TAG_B1,
                getString(R.string.building),
                Revenge.getColor(getActivity(),R.color.red),
                0,
                mDataSource));
        mTabs.add(new SamplePagerItem(TAG_B2,
                getString(R.string.building),
                Revenge.getColor(getActivity(),R.color.blue),
                0,
                mDataSource2));

        // Always 2 here, one per tab added above.
        int pageCount = mTabs.size();

        // The dot diameter is 8 converted by Revenge.getSizeInPixels, while the 6-pixel side
        // margins below are used as raw pixels.
        final int dotSize = Revenge.getSizeInPixels(getActivity() , 8);

        mDotViewPager = (LinearLayout)rootView.findViewById(R.id.dot_pager);

        // Creates one dot per page, tagged 100 + index so the page listener can find it with
        // findViewWithTag; every dot starts filled until the first scroll callback sets the
        // states.
        for(int i=0;i<pageCount;i++){
            ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);

            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins((int)6,0,(int)6,0);
            imageParams.width = dotSize;
            imageParams.height = dotSize;

            imageView.setLayoutParams(imageParams);
            imageView.setTag(100+i);
            mDotViewPager.addView(imageView);
        }

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Uses the child fragment manager so the page fragments are nested in this fragment and
        // follow its lifecycle.
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager()));
        // Switches each dot between the filled and empty drawables as the pager moves.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // position is the page at the left edge of the scroll, so while dragging from page 0
            // toward page 1 dot 100 stays filled until page 1 takes over; with position 1, dot 100
            // turns empty and dot 101 filled.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int pageCount = mTabs.size();
                for(int i=0;i<pageCount;i++){
                    ImageView imageView = (ImageView)mDotViewPager.findViewWithTag(100+i);
                    if(imageView != null){
                        if(i != position){
                            imageView.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
                        }else{
                            imageView.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
                        }
                    }
                }
            }

            // Tells the newly selected page it is visible; nothing is called when the adapter has
            // not instantiated that page yet.
            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    BuildingFragmentSub fragmentSub = (BuildingFragmentSub)getFragment(0);
                    if(fragmentSub != null){
                        fragmentSub.didAppear();
                    }
                }else if(position == 1){
                    BuildingFragmentSub fragmentSub = (BuildingFragmentSub)getFragment(1);
                    if(fragmentSub != null){
                        fragmentSub.didAppear();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Registered with this fragment as the key, which is what clearOnProfileUpdateListener in
        // onDestroy uses to remove it.
        app.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
            @Override
            public void onResponse(Integer result_code, String result_ko, String LastImgMapUpdate, String pool64) {
                if(isAdded() && getActivity() != null){
                    PoolManager.manage(BuildingFragment.this,false);

                    if(mViewPager != null){
                        BuildingFragmentSub fragmentSub = (BuildingFragmentSub)getFragment(0);
                        if(fragmentSub != null){
                            fragmentSub.poolOk(mViewPager.getCurrentItem() == 0);
                        }
                        BuildingFragmentSub fragmentSub2 = (BuildingFragmentSub)getFragment(1);
                        if(fragmentSub2 != null){
                            fragmentSub2.poolOk(mViewPager.getCurrentItem() == 1);
                        }
                    }
                }
            }

            // On failure both live pages get poolFail, whichever is visible.
            @Override
            public void onFail() {
                if(getActivity() == null || !isAdded()){
                    return;
                }

                if(mViewPager != null){
                    BuildingFragmentSub fragmentSub = (BuildingFragmentSub)getFragment(0);
                    if(fragmentSub != null){
                        fragmentSub.poolFail();
                    }
                    BuildingFragmentSub fragmentSub2 = (BuildingFragmentSub)getFragment(1);
                    if(fragmentSub2 != null){
                        fragmentSub2.poolFail();
                    }
                }
            }
        });

        // The indicator stays on until the delayed refresh runs; the Handler posts to the looper
        // of the thread running onCreateView.
        setActIndVisibility(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the 500 ms delay, so attachment is
                // checked again before fetching.
                if(getActivity() == null || !isAdded()){
                    return;
                }
                refresh(true);
            }
        },500);

        return rootView;
    }

    /**
     * Returns the fragment currently registered for the page, or null if the adapter has not
     * created it or has destroyed it; mViewPager must already be set by onCreateView.
     */
    private Fragment getFragment(int page){
        return ((SampleFragmentPagerAdapter)mViewPager.getAdapter()).getRegisteredFragment(page);
    }

    @Override
    public void onDestroy() {
        // Unregisters the profile listener so the application no longer calls back into this
        // destroyed fragment.
        Revenge app = (Revenge) getActivity().getApplicationContext();
        app.clearOnProfileUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes true here, while the profile response path passes false.
        PoolManager.manage(this,true);
    }

    /**
     * Synchronized on the fragment, so two calls cannot build and launch their requests at the
     * same time; the responses still arrive independently through the listener.
     */
    public synchronized void refresh(boolean showAnimationIndicator){
        if(!isAdded() || getActivity() == null){
            return;
        }

        final SimpleHttpTask task = new SimpleHttpTask();

        setActIndVisibility(true, showAnimationIndicator);

        final Revenge app = (Revenge) getActivity().getApplicationContext();

        // Falls back to user id 0 when no "user_id" preference is stored.
        final Integer user_id = (Integer)app.getPreference("int","user_id",0);
        final String key = app.getPreference("string","key","").toString();

        // The UserID goes into a DataPack whose getData(key) result is sent as the single "Data"
        // parameter, and the same key decrypts the reply below.
        DataPack dataPack = new DataPack();
        dataPack.put("UserID", String.valueOf(user_id));

        // Server host comes from the "server" preference, and the user id is also appended to the
        // path.
        SimpleHttpRequest request = new SimpleHttpRequest("post","https://" + app.getPreference("string","server","") + "/find_all_structure/" + user_id);
        request.setParam("Data",dataPack.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String result) {
                if(getActivity() == null || !isAdded()){
                    return;
                }
                // Both lists are emptied first, so a null or "KO" reply, or an error before any
                // entry is added, leaves both pages empty rather than showing stale data.
                mDataSource.clear();
                mDataSource2.clear();

                if(result == null || result.equals("KO")){
                    Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }else{
                    try{
                        result = EncryptionUtils.decrypt(key,result);
                        JSONObject rootObject = new JSONObject(result);
                        // Both arrays are read before anything is added, so a missing key throws
                        // before either list changes; a bad entry inside the second array still
                        // leaves the first list filled.
                        JSONArray arrayAreaC = rootObject.getJSONArray("StructClan");
                        JSONArray arrayAreaA = rootObject.getJSONArray("StructAff");

                        // Headers are added after each list is complete because
                        // addHeaderToDataSource needs the final positions and counts of each kind.
                        addItemToDataSource(TAG_B1, arrayAreaC);
                        addHeaderToDataSource(TAG_B1);
                        addItemToDataSource(TAG_B2, arrayAreaA);
                        addHeaderToDataSource(TAG_B2);
                    }catch(Exception exception){
                        exception.printStackTrace();

                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                }

                // The pages re-read their data on the UI thread; runOnUiThread runs at once when
                // already on it and posts otherwise.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BuildingFragmentSub fragmentSub = (BuildingFragmentSub)getFragment(0);
                        if(fragmentSub != null){
                            fragmentSub.refresh();
                        }
                        BuildingFragmentSub fragmentSub2 = (BuildingFragmentSub)getFragment(1);
                        if(fragmentSub2 != null){
                            fragmentSub2.refresh();
                        }
                    }
                });
            }

            @Override
            public void onFail() {
                if(getActivity() == null || !isAdded()){
                    return;
                }
                // On a network failure the lists are left as they were, and the pages are still
                // asked to refresh.
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BuildingFragmentSub fragmentSub = (BuildingFragmentSub)getFragment(0);
                        if(fragmentSub != null){
                            fragmentSub.refresh();
                        }
                        BuildingFragmentSub fragmentSub2 = (BuildingFragmentSub)getFragment(1);
                        if(fragmentSub2 != null){
                            fragmentSub2.refresh();
                        }
                    }
                });
            }
        });

        task.execute(request);
    }

    /**
     * Turns each JSON entry into a UserFound and appends it to the list chosen by pos; any missing
     * or mistyped field throws JSONException and stops the loop, keeping entries already added.
     */
    private void addItemToDataSource(Integer pos, JSONArray array) throws JSONException{
        for(int i=0;i<array.length();i++){
            JSONObject obj = array.getJSONObject(i);

            Integer ClanID = obj.getInt("ClanID");
            String ClanName = obj.getString("ClanName");
            Integer ClanColor = obj.getInt("ClanColor");
            Integer SNum = obj.getInt("Num");
            Integer SLevel = obj.getInt("Level");
            double SLat = obj.getDouble("Lat");
            double SLon = obj.getDouble("Lon");
            String locality = obj.getString("Location");
            String adminarea = obj.getString("AdminArea");
            String country = obj.getString("Country");

            // The label is a kind name plus level, e.g. Num 2 and Level 4 give the bank string
            // followed by " Lv. 4"; a Num other than 1, 2 or 3 leaves just " Lv. 4".
            String info = " Lv. " + SLevel;
            if(SNum == 1){
                info = getString(R.string.hq) + info;
            }else if(SNum == 2){
                info = getString(R.string.bank) + info;
            }else if(SNum == 3){
                info = getString(R.string.factory) + info;
            }

            // The level goes into the Float parameter, and Num is kept so addHeaderToDataSource
            // can group entries by kind.
            UserFound user = new UserFound(-40,
                    info,
                    ClanID,
                    ClanName,
                    "",
                    ClanColor,
                    SNum,
                    Float.valueOf(SLevel),
                    SLat,
                    SLon);
            user.setLocality(locality);
            user.setAdminarea(adminarea);
            user.setCountry(country);
            // pos is unboxed and compared to the int TAG_B1, so any other value goes to the second
            // list.
            if(pos == TAG_B1){
                mDataSource.add(user);
            }else {
                mDataSource2.add(user);
            }
        }
    }

    /**
     * Puts a count header before the first entry of each kind, in the order factories, banks,
     * headquarters. A kind with no entries gets no header, and entries whose Num is not 1, 2 or 3
     * are never counted. For example, [F, F, B, H] gives f=0, b=2, h=3.
     * Inserting at 0, then 3, then 5 gives [Factories (2), F, F, Banks (1), B, HQ (1), H].
     */
    private void addHeaderToDataSource(Integer pos){
        ArrayList dataSource;
        if(pos == TAG_B1){
            dataSource = mDataSource;
        }else {
            dataSource = mDataSource2;
        }

        int f = -1;
        int b = -1;
        int h = -1;
        int countF = 0;
        int countB = 0;
        int countH = 0;
        for(int i=0;i<dataSource.size();i++){
            if(dataSource != null && dataSource.size()>i){
                UserFound b1 = null;
                // An entry that cannot be read as a UserFound is skipped and counted under no
                // kind.
                try{b1 = (UserFound) dataSource.get(i);}catch (Exception e){}
                if(b1 != null){
                    if(b1.getNum().equals(3)){
                        if(f == -1){
                            f = i;
                        }
                        countF++;
                    }else if(b1.getNum().equals(2)){
                        if(b == -1){
                            b = i;
                        }
                        countB++;
                    }else if(b1.getNum().equals(1)){
                        if(h == -1){
                            h = i;
                        }
                        countH++;
                    }
                }
            }
        }
        // Each inserted header shifts the following insert positions by one
        if(f != -1){
            dataSource.add(f,new UserFound(getString(R.string.factories) + " (" + countF + ")",""));
        }
        if(b != -1){
            // A bank header only moves if the factory header went in earlier in the list; with [H,
            // B] the bank header goes to index 1, giving [H, Banks (1), B].
            if(f != -1 && f < b){b=b+1;}
            dataSource.add(b,new UserFound(getString(R.string.banks) + " (" + countB + ")",""));
        }
        if(h != -1){
            // The HQ index moves once for each header already inserted before it; continuing [H,
            // Banks (1), B], h is 0 and nothing precedes it, so the result is [HQ (1), H, Banks
            // (1), B].
            if(f != -1 && f < h){h=h+1;}
            if(b != -1 && b < h){h=h+1;}
            dataSource.add(h,new UserFound(getString(R.string.hq) + " (" + countH + ")",""));
        }
    }

    /**
     * Keeps a position-to-fragment map of live pages so the parent can call into them;
     * instantiateItem also returns fragments the manager already holds, so the map fills again
     * after the view is rebuilt.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Called by FragmentPagerAdapter only when the fragment manager has no fragment for
            // that position yet.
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

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the fragment whether it was just created by getItem or reattached from the
            // manager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped from the map before the base class detaches it, so getFragment returns null
            // for it from here on.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Holds one tab's tag, title, colours and the list its page fragment is built from.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final int mTag;
        private final ArrayList<UserFound> mDataSource;

        SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor, ArrayList<UserFound> dataSource) {
            mTag = tag;
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mDataSource = dataSource;
        }

        /**
         * TAG_B1 gives a page of the first kind; any other tag gives a TAG_B2 page, both built
         * from this item's list.
         */
        Fragment createFragment() {
            if(mTag == TAG_B1){
                return BuildingFragmentSub.newInstance(TAG_B1,mDataSource);
            }else {
                return BuildingFragmentSub.newInstance(TAG_B2,mDataSource);
            }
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
