/*
 * Shows a factory screen with two swipeable tabs, one built as FactoryFragment1 and one as
 * FactoryFragment2, and keeps both up to date from the server. onCreate takes level, clan, clan id
 * and coordinates from saved state or from the intent extras, builds a ten-row material list and
 * registers the two tabs. The pager adapter records each live fragment by position so that later
 * code can reach it. Each onResume schedules a POST whose decrypted JSON reply fills the material
 * rows and is handed to whichever fragments exist at that moment; any failure ends in a lighter
 * refresh of the second tab and an error toast.
 */
package net.teltevia.revenge.building.factory;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;
import net.teltevia.revenge.utils.SlidingTabLayout;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONObject;

/**
 * Holds the factory's identity and position and owns the shared material list that the network
 * reply updates in place.
 */
public class FactoryActivity extends AdmobActivity {

    private Integer mLevel;
    private String mClan;
    private Integer mStClanId;
    /**
     * A value of zero is treated as unknown: onResume skips the request unless both coordinates
     * are non-zero.
     */
    private double mLat;
    private double mLon;
    /**
     * Row 0 is built from the materials and num strings, rows 1 to 9 match the Mat1 to Mat9 keys
     * of the reply, so positions must stay fixed.
     */
    private ArrayList<Mat> mDataSource;
    private ViewPager mViewPager;
    private Toolbar mToolbar;

    /**
     * Describes one tab: its title, colors and the arguments its fragment needs; the tag alone
     * decides which fragment type is built.
     */
    static class SamplePagerItem {
        private final int mTag;
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final Integer mLevel;
        private final Integer mStClanId;
        private final double mLat;
        private final double mLon;
        private final ArrayList<Mat> mDataSource;

        SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor, Integer level, Integer stClanId, double lat, double lon, ArrayList<Mat> dataSource) {
            mTag = tag;
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mLevel = level;
            mStClanId = stClanId;
            mLat = lat;
            mLon = lon;
            mDataSource = dataSource;
        }

        /**
         * Any tag other than 0 yields the second fragment, so TAG_SHOP and any future value both
         * lead to FactoryFragment2; the work tab passes a null list because this branch never
         * reads it.
         */
        Fragment createFragment() {
            if(mTag == 0){
                return FactoryFragment1.newInstance(mLat, mLon, mLevel, mStClanId);
            }else{
                return FactoryFragment2.newInstance(mDataSource, mLat, mLon, mStClanId);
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

    /**
     * Order here is page order: index 0 must be the work tab and index 1 the shop tab, because
     * getFragment results are cast by position.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<>();

    private static final String TAG = "FactoryActivity";

    private static final int TAG_WORK = 0;
    private static final int TAG_SHOP = 1;

    public static final Integer FACTORY_MEMBERS = 2;

    /**
     * Runs only after mToolbar is looked up; enabling home-as-up is what makes the
     * android.R.id.home item reach onOptionsItemSelected.
     */
    private void initToolbar(){

        if (mToolbar!= null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Stores every field onCreate needs, under the same keys it reads back, so a recreated
     * activity skips the intent and keeps the current material rows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt("mLevel", mLevel);
        savedInstanceState.putString("mClan", mClan);
        savedInstanceState.putInt("mStClanId", mStClanId);
        savedInstanceState.putDouble("mLat", mLat);
        savedInstanceState.putDouble("mLon", mLon);
        savedInstanceState.putParcelableArrayList("mDataSource", mDataSource);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Order matters: the fields must be filled before the title and the tab items are built, and
     * the tabs must be added before the adapter is attached, since getCount reads mTabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        mToolbar = findViewById(R.id.toolbar);
        initToolbar();

        initAdmob();

        Revenge revenge = (Revenge) getApplicationContext();

        // Saved state wins over the intent; Bundle.getInt and getDouble return 0 for a missing
        // key, which for coordinates later triggers the error toast in onResume.
        if (savedInstanceState != null) {

            mLevel = savedInstanceState.getInt("mLevel");
            mClan = savedInstanceState.getString("mClan");
            mStClanId = savedInstanceState.getInt("mStClanId");
            mLat = savedInstanceState.getDouble("mLat");
            mLon = savedInstanceState.getDouble("mLon");
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");

        }else{

            Bundle b = getIntent().getExtras();

            mLevel = b.getInt("level");
            mClan = b.getString("clan");
            mStClanId = b.getInt("st_clan_id");
            mLat = b.getDouble("lat");
            mLon = b.getDouble("lon");

            mDataSource = new ArrayList<>();

            // Row 0 gets text in both string slots, while rows 1 to 9 leave the second one empty
            // and start at 0 and 0f until a reply arrives.
            mDataSource.add(new Mat(0, getString(R.string.materials), getString(R.string.num), 0, 0f));

            mDataSource.add(new Mat(1, getString(R.string.mat1), "", 0, 0f));
            mDataSource.add(new Mat(2, getString(R.string.mat2), "", 0, 0f));
            mDataSource.add(new Mat(3, getString(R.string.mat3), "", 0, 0f));
            mDataSource.add(new Mat(4, getString(R.string.mat4), "", 0, 0f));
            mDataSource.add(new Mat(5, getString(R.string.mat5), "", 0, 0f));
            mDataSource.add(new Mat(6, getString(R.string.mat6), "", 0, 0f));
            mDataSource.add(new Mat(7, getString(R.string.mat7), "", 0, 0f));
            mDataSource.add(new Mat(8, getString(R.string.mat8), "", 0, 0f));
            mDataSource.add(new Mat(9, getString(R.string.mat9), "", 0, 0f));
        }

        // For level 3 and clan "North" this reads the factory_short text followed by " Lv. 3 -
        // North".
        setTitle(getString(R.string.factory_short) + " Lv. " + mLevel + " - " + mClan);

        // Work tab: red indicator and divider color 0, with no material list.
        mTabs.add(
                new SamplePagerItem(
                        TAG_WORK,
                        getString(R.string.factory_work),
                        Revenge.getColor(this, R.color.red),
                        0,
                        mLevel,
                        mStClanId,
                        mLat,
                        mLon,
                        null
                )
        );

        // Shop tab: blue indicator and receives mDataSource, the same list whose Mat objects the
        // network reply later updates.
        mTabs.add(
                new SamplePagerItem(
                        TAG_SHOP,
                        getString(R.string.factory_shop),
                        Revenge.getColor(this, R.color.blue),
                        0,
                        mLevel,
                        mStClanId,
                        mLat,
                        mLon,
                        mDataSource
                )
        );

        // Uses the activity's own fragment manager; the adapter reads mTabs for count, titles and
        // fragments.
        mViewPager = findViewById(R.id.pager);
        SampleFragmentPagerAdapter sampleFragmentPagerAdapter = new SampleFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(sampleFragmentPagerAdapter);

        SlidingTabLayout mSlidingTabLayout = findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setViewPager(mViewPager);

        // Set a TabColorizer to customize the indicator and divider colors. Here we just retrieve
        // the tab at the position, and return its set color
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });

        // Set with the single-argument form at the end of setup; the request later calls the
        // two-argument form with its refresh flag.
        setActIndVisibility(true);

    }

    /**
     * The home arrow closes the screen; any other item goes to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds to the standard pager adapter a position-to-fragment map that only contains pages
     * currently instantiated.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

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

        /**
         * super.instantiateItem may return a fragment restored by the fragment manager rather than
         * one from getItem, so registering here also covers recreated pages.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Removing the entry first means getRegisteredFragment returns null for a page torn down
         * by the pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

    }

    /**
     * Returns null when the page at that position is not currently instantiated, which is why
     * every caller checks before refreshing.
     */
    private Fragment getFragment(int position) {
        SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) mViewPager.getAdapter();
        return adapter.getRegisteredFragment(position);
    }

    /**
     * Builds, signs and sends one request; the listener runs the reply through the fragments.
     * Synchronized together with refresh on the activity instance.
     */
    private synchronized void requestFactoryInfo(boolean refresh, final double lat, final double lon) {

        final SimpleHttpTask t = new SimpleHttpTask();
        setActIndVisibility(true, refresh);

        Revenge app = (Revenge) getApplicationContext();
        // user_id falls back to 0 when no preference is stored and becomes the last path segment
        // of the URL.
        Integer user_id = (Integer) app.getPreference("int", "user_id", 0);
        final String key = app.getPreference("string", "key", "").toString();

        // Coordinates go as their String.valueOf text, e.g. 45.5 becomes "45.5", then the whole
        // pack is encoded with the stored key into the Data parameter.
        DataPack data = new DataPack();
        data.put("Lat", String.valueOf(lat));
        data.put("Lon", String.valueOf(lon));

        // The host comes from the server preference, so the URL is only as complete as that stored
        // value.
        SimpleHttpRequest r = new SimpleHttpRequest("post", "https://" + app.getPreference("string", "server", "") + "/factory/" + user_id);
        r.setParam("Data", data.getData(key));

        t.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {

                // A null body or the literal "KO" is treated like a failure: the shop tab gets
                // refreshLight and the user sees the error toast.
                if ((response != null) && (!response.equals("KO"))) {
                    try{

                        // The same key that encoded the request decrypts the reply; if decryption
                        // or JSON parsing throws, control jumps to the catch below.
                        String decrypt = EncryptionUtils.decrypt(key, response);

                        JSONObject json = new JSONObject(decrypt);

                        Integer Mat1 = json.getInt("Mat1");
                        Integer Mat2 = json.getInt("Mat2");
                        Integer Mat3 = json.getInt("Mat3");
                        Integer Mat4 = json.getInt("Mat4");
                        Integer Mat5 = json.getInt("Mat5");
                        Integer Mat6 = json.getInt("Mat6");
                        Integer Mat7 = json.getInt("Mat7");
                        Integer Mat8 = json.getInt("Mat8");
                        Integer Mat9 = json.getInt("Mat9");

                        // Prices arrive as strings and are parsed here, e.g. "2.5" becomes 2.5f; a
                        // missing key or non-numeric text throws and lands in the catch.
                        Float PzMat1 = Float.parseFloat(json.getString("PzMat1"));
                        Float PzMat2 = Float.parseFloat(json.getString("PzMat2"));
                        Float PzMat3 = Float.parseFloat(json.getString("PzMat3"));
                        Float PzMat4 = Float.parseFloat(json.getString("PzMat4"));
                        Float PzMat5 = Float.parseFloat(json.getString("PzMat5"));
                        Float PzMat6 = Float.parseFloat(json.getString("PzMat6"));
                        Float PzMat7 = Float.parseFloat(json.getString("PzMat7"));
                        Float PzMat8 = Float.parseFloat(json.getString("PzMat8"));
                        Float PzMat9 = Float.parseFloat(json.getString("PzMat9"));

                        // Guards the fixed indices 1 to 9; a shorter list skips the update but
                        // still lets the level and status fields reach the fragments.
                        if(mDataSource.size()>=10){

                            Mat mat1 = mDataSource.get(1);
                            Mat mat2 = mDataSource.get(2);
                            Mat mat3 = mDataSource.get(3);
                            Mat mat4 = mDataSource.get(4);
                            Mat mat5 = mDataSource.get(5);
                            Mat mat6 = mDataSource.get(6);
                            Mat mat7 = mDataSource.get(7);
                            Mat mat8 = mDataSource.get(8);
                            Mat mat9 = mDataSource.get(9);

                            mat1.setNum(Mat1);
                            mat2.setNum(Mat2);
                            mat3.setNum(Mat3);
                            mat4.setNum(Mat4);
                            mat5.setNum(Mat5);
                            mat6.setNum(Mat6);
                            mat7.setNum(Mat7);
                            mat8.setNum(Mat8);
                            mat9.setNum(Mat9);

                            mat1.setPrice(PzMat1);
                            mat2.setPrice(PzMat2);
                            mat3.setPrice(PzMat3);
                            mat4.setPrice(PzMat4);
                            mat5.setPrice(PzMat5);
                            mat6.setPrice(PzMat6);
                            mat7.setPrice(PzMat7);
                            mat8.setPrice(PzMat8);
                            mat9.setPrice(PzMat9);
                        }

                        // All of these keys are required; JSONObject throws if any is absent, so a
                        // partial reply refreshes no fragment with data.
                        Integer CurrentLevel = json.getInt("CurrentLevel");
                        Logger.d(TAG, "Level " + CurrentLevel);
                        String StartDate = json.getString("StartDate");
                        String LastAccessDate = json.getString("LastAccessDate");
                        Integer NumAccess = json.getInt("NumAccess");
                        boolean Enabled = json.getBoolean("Enabled");
                        String Descr = json.getString("Descr");

                        // Fragment 0 receives the level, the dates, the access count, the enabled
                        // flag and the description.
                        FactoryFragment1 f1 = (FactoryFragment1) getFragment(0);
                        if(f1!=null){
                            f1.refresh(CurrentLevel, StartDate, LastAccessDate, NumAccess, Enabled, Descr);
                        }

                        // Fragment 1 gets only the enabled flag; its material numbers and prices
                        // come from the Mat objects updated above.
                        FactoryFragment2 f2 = (FactoryFragment2) getFragment(1);
                        if(f2!=null){
                            f2.refresh(Enabled);
                        }

                    } catch (Exception e) {
                        // Every exception, whether from decryption, JSON or number parsing, ends
                        // the same way as a KO reply.
                        e.printStackTrace();

                        FactoryFragment2 f2 = (FactoryFragment2) getFragment(1);
                        if(f2!=null){
                            f2.refreshLight();
                        }

                        Toast.makeText(FactoryActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    FactoryFragment2 f = (FactoryFragment2) getFragment(1);
                    if(f!=null){
                        f.refreshLight();
                    }

                    Toast.makeText(FactoryActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }

            // Transport failure follows the same path: light refresh of the shop tab if it exists,
            // then the error toast.
            @Override
            public void onFail() {

                FactoryFragment2 f = (FactoryFragment2) getFragment(1);
                if(f!=null){
                    f.refreshLight();
                }

                Toast.makeText(FactoryActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });
        // Starts the task; the listener above handles the outcome.
        t.execute(r);
    }

    /**
     * Public entry point that always uses the coordinates stored in the activity.
     */
    public synchronized void refresh(boolean refresh){
        requestFactoryInfo(refresh, mLat, mLon);
    }

    /**
     * Each return to the screen schedules one fresh request, so the data is reloaded after every
     * pause.
     */
    @Override
    public void onResume(){
        super.onResume();

        // The 500 ms delay gives the pager time to instantiate its fragments, so getFragment is
        // more likely to find them when the reply arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both coordinates must be non-zero: with lat 45.1 and lon 0 no request is sent
                // and only the toast appears.
                if (mLat != 0 && mLon != 0) {
                    refresh(true);
                }else{
                    Toast.makeText(FactoryActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);
    }
}
