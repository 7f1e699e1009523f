/*
 * Shows another player's profile in two swipeable tabs: a player summary and a list of the zones
 * they own. onCreate takes the player ID and a clan-zone flag from saved state or the launching
 * intent, fills the profile fields with defaults and, after a short delay, calls requestInfo.
 * requestInfo posts an encoded request and parses the reply into the profile fields and
 * mDataSource. Only then does postInit copy those fields into two SamplePagerItem objects and
 * attach the pager and tab strip. postInit must therefore run after parsing, or the tabs get the
 * default values.
 */
package net.teltevia.revenge.info;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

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
import net.teltevia.revenge.clan.ClanDetailFragment;
import net.teltevia.revenge.clan.Profile;
import net.teltevia.revenge.utils.DataPack;
import net.teltevia.revenge.utils.SlidingTabLayout;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoActivity extends AdmobActivity {

    private static final String TAG = "InfoActivity";

    /**
     * Tags that pick the fragment each tab builds: the player tab gets an InfoFragment and any
     * other tag gets a ClanDetailFragment.
     */
    private static final int TAG_PLAYER = 0;
    private static final int TAG_ZONE = 1;

    /**
     * ID of the profile being shown. An ID of 0 stops the request and shows an error instead.
     */
    private Integer mPlayerID;
    private String mName;
    private String mClanLogo;
    private String mClanFullName;
    private String mClassCode;
    private String mJobCode;
    private Integer mExp;
    private Integer mWin;
    private Integer mLose;
    private boolean mTeam;
    private Integer mStr;
    private Integer mDex;
    private Integer mMnd;
    private Integer mCon;
    private Integer mClanColor;

    /**
     * When true, the request also asks for clan data by adding ClanInfo=1 to the payload.
     */
    private boolean mFullClanZone;

    /**
     * Rows for the zones tab: a header row at index 0, then one row per owned cell. The same list
     * object is handed to the zones tab, so it is cleared and refilled in place and never
     * replaced.
     */
    private ArrayList<net.teltevia.revenge.clan.Profile> mDataSource;

    /**
     * Filled once by postInit. Both the pager adapter and the tab colorizer index into it by
     * position.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();

    private Toolbar mToolbar;

    /**
     * Only wires the toolbar as the action bar when the layout contains one, and turns on the Up
     * arrow that onOptionsItemSelected handles.
     */
    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Saves only the request inputs. Profile data is not saved, so after a restore onCreate
     * fetches it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mPlayerID", mPlayerID);
        outState.putBoolean("mFullClanZone", mFullClanZone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        initAdmob();

        Revenge gEngine = (Revenge) getApplicationContext();

        // A restored state takes priority over the intent, so the restored ID and flag are used
        // instead of the intent's.
        if (savedInstanceState != null) {
            mPlayerID = savedInstanceState.getInt("mPlayerID");
            mFullClanZone = savedInstanceState.getBoolean("mFullClanZone");
        } else {
            // get param from intent
            Bundle extras = getIntent().getExtras();
            mPlayerID = extras.getInt("player_id");
            mFullClanZone = extras.getBoolean("full_clan_zone");
        }

        // Defaults used until the response arrives. They match the fallback values InfoFragment
        // uses when it has no arguments.
        mName = "";
        mClanLogo = "1";
        mClanFullName = "";
        mClanColor = -1;
        mClassCode = "";
        mJobCode = "";
        mExp = 1;
        mWin = 0;
        mLose = 0;
        mTeam = false;
        mStr = 0;
        mDex = 0;
        mMnd = 0;
        mCon = 0;
        mDataSource = new ArrayList<Profile>();

        setTitle(getString(R.string.info));

        // The busy indicator stays visible until the delayed check fails, or until requestInfo
        // gets a response or a failure.
        setActIndVisibility(true);

        // The Handler is created on the main thread, so the runnable runs there about 500 ms after
        // onCreate.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // A missing player_id extra reads as 0, which lands here and shows a generic error
                // without contacting the server.
                if (mPlayerID == 0) {
                    setActIndVisibility(false);
                    Toast.makeText(InfoActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                } else {
                    requestInfo();
                }
            }

        }, 500);
    }

    /**
     * Each tab gets its own copy of the current field values, taken at this moment. The player tab
     * gets no list, and the zones tab also gets mDataSource by reference.
     */
    private void postInit() {
        mTabs.add(new SamplePagerItem(TAG_PLAYER, getString(R.string.player),
                Revenge.getColor(this, R.color.red), 0,
                mPlayerID, mName, mClassCode, mJobCode, mClanFullName, mClanLogo, mClanColor,
                mExp, mWin, mLose, mTeam, mStr, mDex, mMnd, mCon, null));
        // The divider colour 0 is passed to both tabs. Only the indicator colour differs: red for
        // the player tab, blue for the zones tab.
        mTabs.add(new SamplePagerItem(TAG_ZONE, getString(R.string.zones),
                Revenge.getColor(this, R.color.blue), 0,
                mPlayerID, mName, mClassCode, mJobCode, mClanFullName, mClanLogo, mClanColor,
                mExp, mWin, mLose, mTeam, mStr, mDex, mMnd, mCon, mDataSource));

        // The adapter reads mTabs, so it is set only after both items are added.
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager()));

        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);

        // The colorizer looks up colours by tab position in mTabs, so its positions line up with
        // the adapter's pages.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });
    }

    /**
     * The Up button just closes this screen rather than navigating to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a POST to the profile_player endpoint on the stored server host and sends it with
     * SimpleHttpTask. The response listener either shows a toast or fills the profile fields and
     * rows and then calls postInit.
     */
    private void requestInfo() {

        final SimpleHttpTask httpTask = new SimpleHttpTask();
        final Revenge gEngine = (Revenge) getApplicationContext();

        // The stored user ID goes in the URL path, and the stored key is used both to build the
        // payload and to read the reply.
        final Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        final DataPack dataPack = new DataPack();
        // Payload fields: PlayerID always, ClanInfo only when the clan-zone flag is set.
        dataPack.put("PlayerID", String.valueOf(mPlayerID));
        if (mFullClanZone) {
            dataPack.put("ClanInfo", "1");
        }

        SimpleHttpRequest simpleHttpRequest = new SimpleHttpRequest(
                "post", "https://" + gEngine.getPreference("string", "server", "") +
                "/profile_player/" + userId);
        // The whole payload travels as one Data parameter, produced by DataPack from the stored
        // key.
        simpleHttpRequest.setParam("Data", dataPack.getData(key));

        httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(String responseData) {

                // The indicator is hidden for every kind of response, before any branch is taken.
                setActIndVisibility(false);
                // Cleared before parsing, so rows from an earlier response never mix with the new
                // ones, even when this response fails.
                mDataSource.clear();

                // Two plain-text replies are checked before decryption: NOT_MONEY and KO each only
                // show a toast and build no tabs. Any other reply is treated as encrypted JSON.
                if (responseData != null &&
                        responseData.equals("NOT_MONEY")) {
                    Toast.makeText(InfoActivity.this, getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                } else if (responseData != null && responseData.equals("KO")) {
                    Toast.makeText(InfoActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                } else {

                    // Any exception in decryption or parsing, such as a missing key or a wrong
                    // type, falls to the catch below and shows a generic error, and postInit is
                    // not called.
                    try {
                        String decryptData = EncryptionUtils.decrypt(key, responseData);

                        JSONObject jsonObject = new JSONObject(decryptData);

                        // The reply must hold a Profile object and a Cell array. getJSONObject and
                        // getJSONArray throw if either is absent.
                        JSONObject profile = jsonObject.getJSONObject("Profile");
                        JSONArray cells = jsonObject.getJSONArray("Cell");

                        mName = profile.getString("Name");
                        // The ClanName value is stored as the logo. InfoFragment later parses it
                        // as an integer to draw the clan logo.
                        mClanLogo = profile.getString("ClanName");
                        mClanFullName = profile.getString("ClanFullName");
                        mClanColor = profile.getInt("ClanColor");
                        mClassCode = profile.getString("Class");
                        mJobCode = profile.getString("Job");
                        mExp = profile.getInt("Exp");
                        mWin = profile.getInt("Win");
                        mLose = profile.getInt("Lose");
                        mTeam = profile.getBoolean("Team");
                        mStr = profile.getInt("Str");
                        mDex = profile.getInt("Dex");
                        mMnd = profile.getInt("Mnd");
                        mCon = profile.getInt("Con");

                        // Sums Num over all cells. For example, cells with Num 3 and 5 give 8, and
                        // the header reads the zones label followed by " (8)".
                        Integer totOwned = 0;
                        if (cells != null) {
                            for (int i = 0; i < cells.length(); i += 1) {
                                JSONObject cell = cells.getJSONObject(i);

                                Integer num = cell.getInt("Num");
                                totOwned += num;
                                String locality = cell.getString("Location");
                                String adminarea = cell.getString("AdminArea");
                                String country = cell.getString("Country");

                                // Each cell becomes a row with ID -1 whose second argument is the
                                // count as text. Place, admin area and country are set afterwards
                                // through setters.
                                net.teltevia.revenge.clan.Profile item =
                                        new net.teltevia.revenge.clan.Profile(-1,
                                                String.valueOf(num), "", 0, "");
                                item.setLocality(locality);
                                item.setAdminarea(adminarea);
                                item.setCountry(country);

                                mDataSource.add(item);
                            }
                        }

                        // header row with the total of owned zones
                        mDataSource.add(0, new net.teltevia.revenge.clan.Profile(
                                -3,
                                getString(R.string.zones) + " (" + totOwned + ")",
                                getString(R.string.city), 0, ""));

                        // Built only after a fully parsed reply, so the tabs always receive the
                        // parsed values.
                        postInit();

                    } catch (Exception ex) {
                        Toast.makeText(InfoActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Network failure: hide the indicator and show a generic error. No tabs are built.
            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(InfoActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });
        httpTask.execute(simpleHttpRequest);
    }

    /**
     * Pages are created lazily from mTabs. The page count is 0 until postInit fills the list.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        SampleFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Each call builds a new fragment from the stored snapshot, so a page recreated by the
         * pager shows the same data.
         */
        @Override
        public Fragment getItem(int i) {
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
     * An immutable snapshot of one tab: title, colours, the profile values for the player tab and
     * the row list for the zones tab.
     */
    static class SamplePagerItem {
        private final int mTag;
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final Integer mPlayerID;
        private final String mName;
        private final String mClanLogo;
        private final String mClanFullName;
        private final String mClassCode;
        private final String mJobCode;
        private final Integer mExp;
        private final Integer mWin;
        private final Integer mLose;
        private final boolean mTeam;
        private final Integer mStr;
        private final Integer mDex;
        private final Integer mMnd;
        private final Integer mCon;
        private final Integer mClanColor;
        private final ArrayList<Profile> mDataSource;

        /**
         * The constructor takes the clan full name before the clan logo value, which is the
         * reverse of InfoFragment.newInstance's order. Keep each argument matched to its own
         * field.
         */
        SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor,
                        Integer player_id,
                        String name,
                        String class_code,
                        String job_code,
                        String clan_full_name,
                        String clan_name,
                        Integer clan_color,
                        Integer exp,
                        Integer win,
                        Integer lose,
                        boolean team,
                        Integer str,
                        Integer dex,
                        Integer mnd,
                        Integer con,
                        ArrayList<Profile> dataSource) {
            mTag = tag;
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
            mPlayerID = player_id;
            mName = name;
            mClassCode = class_code;
            mClanLogo = clan_name;
            mClanFullName = clan_full_name;
            mClanColor = clan_color;
            mJobCode = job_code;
            mExp = exp;
            mWin = win;
            mLose = lose;
            mTeam = team;
            mStr = str;
            mDex = dex;
            mMnd = mnd;
            mCon = con;
            mDataSource = dataSource;
        }

        /**
         * TAG_PLAYER builds an InfoFragment from the profile values. Any other tag builds a
         * ClanDetailFragment from the shared row list, which is null for the player tab.
         */
        Fragment createFragment() {
            if (mTag == TAG_PLAYER) {
                return InfoFragment.newInstance(mPlayerID, mName, mClassCode, mJobCode,
                        mClanFullName, mClanLogo, mClanColor, mExp, mWin, mLose, mTeam, mStr, mDex, mMnd, mCon);
            } else {
                return ClanDetailFragment.newInstance(mDataSource);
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
