/*
 * Shows a three-tab search screen for the current map position: nearby players, city zones with
 * saved markers, and structures. onCreate sets up the toolbar and ads, shows the activity
 * indicator and, after a 500 ms delay, calls refresh. refresh reverse-geocodes the map coordinates
 * on a background thread to choose a locality, admin area and country, falling back to positions
 * stored in the application object. requestSearchData posts those values to the server's find
 * endpoint, decrypts the JSON reply and refills the three shared lists with data rows and header
 * rows. postInit then builds the pager tabs over those same lists.
 */
package net.teltevia.revenge.map;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;
import net.teltevia.revenge.utils.SlidingTabLayout;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSearchActivity extends AdmobActivity {

    private static final String TAG = MapSearchActivity.class.getSimpleName();

    /**
     * Tags handed to each SamplePagerItem, one per tab, in the same order the tabs are added.
     */
    private static final int TAG_USER_CITY = 1;
    private static final int TAG_CLAN_ZONE = 2;
    private static final int TAG_STRUCTURE = 3;

    /**
     * One entry per tab, in display order. The pager adapter and the tab colorizer both index into
     * it by position, so it must be filled before the adapter is set.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<>();

    private Toolbar mToolbar;
    /**
     * These three lists are created once in onCreate and reused. Each response clears and refills
     * them, and each SamplePagerItem holds the same list reference that it passes to
     * MapSearchFragment.newInstance.
     */
    private ArrayList<UserFound> mDataUserCity;
    private ArrayList<UserFound> mDataClanZone;
    private ArrayList<UserFound> mDataStructures;

    /**
     * Runs only when the layout supplies a toolbar; after setSupportActionBar the support action
     * bar is that toolbar, so the up-button calls act on it.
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

        setContentView(R.layout.activity_detail);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        initAdmob();

        final Revenge gEngine = (Revenge) getApplicationContext();

        mDataUserCity = new ArrayList<>();
        mDataClanZone = new ArrayList<>();
        mDataStructures = new ArrayList<>();

        setTitle(getString(R.string.map_search));
        // The indicator stays visible until requestSearchData hides it on success, on an error
        // reply or on failure.
        setActIndVisibility(true);

        // The Handler is built on the thread running onCreate, the main thread, so refresh is
        // started from there after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 500);
    }

    /**
     * Runs only after a response has been parsed, so every tab wraps a list that is already
     * filled. Each tab gets its own indicator colour and a divider colour of 0.
     */
    private void postInit() {
        mTabs.add(new SamplePagerItem(TAG_USER_CITY, getString(R.string.near_players), Revenge.getColor(this, R.color.red), 0, mDataUserCity));
        mTabs.add(new SamplePagerItem(TAG_CLAN_ZONE, getString(R.string.city_gang), Revenge.getColor(this, R.color.blue), 0, mDataClanZone));
        mTabs.add(new SamplePagerItem(TAG_STRUCTURE, getString(R.string.structure_city), Revenge.getColor(this, R.color.green), 0, mDataStructures));

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads mTabs for its count, titles and fragments, which is why the three tabs
        // are added above first.
        viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager()));

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(viewPager);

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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // With home-as-up enabled in initToolbar, the toolbar's up arrow closes this screen.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    //HTTP REQUESTS//

    private void refresh() {
        // Geocoder lookups block, so they run on a new thread. Each path that ends in
        // requestSearchData is posted back with runOnUiThread.
        new Thread() {
            public void run() {
                final Revenge gEngine = (Revenge) getApplicationContext();
                Geocoder gcd = new Geocoder(gEngine, Locale.ENGLISH);

                boolean bFound = false;

                try {
                    // Asks for up to 10 addresses for the map's current latitude and longitude.
                    List<Address> listAddresses = gcd.getFromLocation(gEngine.getMapLat(), gEngine.getMapLon(), 10);

                    if(listAddresses != null) {
                        String sLocality = null;
                        String sAdminArea = null;
                        String sCountry = null;

                        // Walks the results from last to first. Each field is taken from the first
                        // address in that order that has it non-null, and the walk stops once all
                        // three are set and non-empty. Example: with [A(loc X, admin null, country
                        // C), B(loc null, admin Y, country C)], B supplies Y and C and A supplies
                        // X, giving X/Y/C. A field set to an empty string is never replaced, so
                        // that field then blocks this match.
                        for (int i = listAddresses.size() - 1; i >= 0; i--) {
                            Address address = listAddresses.get(i);

                            if (sLocality == null) {
                                sLocality = address.getLocality();
                            }
                            if (sAdminArea == null) {
                                sAdminArea = address.getAdminArea();
                            }
                            if (sCountry == null) {
                                sCountry = address.getCountryName();
                            }

                            if (sLocality != null && sAdminArea != null && sCountry != null) {
                                if (!sLocality.isEmpty() && !sAdminArea.isEmpty() && !sCountry.isEmpty()) {
                                    final String ssLocality = sLocality;
                                    final String ssAdminArea = sAdminArea;
                                    final String ssCountry = sCountry;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            requestSearchData(ssLocality, ssAdminArea, ssCountry);
                                        }
                                    });

                                    bFound = true;
                                    break;
                                }
                            }
                        }

                        // Second choice when no usable admin area was found: locality and country
                        // alone, with the admin area sent as an empty string.
                        if(!bFound) {
                            if (sLocality != null && sCountry != null) {
                                if (!sLocality.isEmpty() && !sCountry.isEmpty()) {
                                    final String ssLocality = sLocality;
                                    final String ssCountry = sCountry;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            requestSearchData(ssLocality, "", ssCountry);
                                        }
                                    });

                                    bFound = true;
                                }
                            }
                        }
                    }
                }catch (IOException e) {}

                // Reached when the geocoder threw, returned null, or gave no usable locality and
                // country. The stored position values are used, and if their city or country is
                // empty the other stored city, admin area and country getters are used instead.
                if(!bFound) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String sLocality = gEngine.getCityPos();
                            String sAdminArea = gEngine.getAdminAreaPos();
                            String sCountry = gEngine.getCountryPos();
                            if(sLocality.isEmpty() || sCountry.isEmpty()) {
                                sLocality = gEngine.getCity();
                                sAdminArea = gEngine.getAdminArea();
                                sCountry = gEngine.getCountry();
                            }
                            requestSearchData(sLocality, sAdminArea, sCountry);
                        }
                    });
                }
            }
        }.start();
    }

    private void requestSearchData(String sLocality, String sAdminArea, String sCountry) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Revenge gEngine = (Revenge) getApplicationContext();
        final Integer iUserId = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String sKey = gEngine.getPreference("string", "key", "").toString();

        DataPack mData = new DataPack();
        mData.put("Location", sLocality);
        mData.put("AdminArea", sAdminArea);
        mData.put("Country", sCountry);

        SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/find/" + iUserId);
        // The same key sKey later decrypts the response.
        request.setParam("Data", mData.getData(sKey));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(String response) {
                // Cleared before parsing so a reply never adds to rows from an earlier one. On a
                // "KO" or null reply the lists stay empty.
                mDataUserCity.clear();
                mDataClanZone.clear();
                mDataStructures.clear();

                // A null body or the literal "KO" is treated as an error and only shows a toast.
                if (response != null && !response.equals("KO")) {
                    try {
                        final String json = EncryptionUtils.decrypt(sKey, response);
                        JSONObject arrayData = new JSONObject(json);

                        // Total cell count, used as the denominator of each player's percentage. A
                        // missing key or a non-array value below throws JSONException, which the
                        // catch at the end turns into the error toast.
                        final Integer iTotCells = arrayData.getInt("CityCell");
                        JSONArray arrayUser = arrayData.getJSONArray("UserCity");
                        JSONArray arrayClan = arrayData.getJSONArray("ClanCity");
                        JSONArray arrayStructs = arrayData.getJSONArray("StructCity");

                        if(arrayUser != null) {
                            Integer iUserID, iClanID, iClanColor, iNumCells;
                            Float fPerc;
                            String sName, sClanName, sClanFullName;
                            Double dLat, dLon;

                            int k = 0;
                            while (k < arrayUser.length()) {
                                JSONObject objUser = arrayUser.getJSONObject(k);

                                iUserID = objUser.getInt("UserID");
                                sName = objUser.getString("Name");
                                iClanID = objUser.getInt("ClanID");
                                sClanName = objUser.getString("ClanName");
                                sClanFullName = objUser.getString("ClanFullName");
                                iClanColor = objUser.getInt("ClanColor");
                                iNumCells = objUser.getInt("Num");
                                // Percentage of the city's cells held by this player: Num 5 with
                                // CityCell 20 gives 5/20*100 = 25.0. In float arithmetic a
                                // CityCell of 0 gives Infinity, or NaN when Num is also 0, instead
                                // of throwing.
                                fPerc = Float.valueOf((float)iNumCells.intValue()) / Float.valueOf((float)iTotCells.intValue()) * Float.valueOf(100.0f);
                                dLat = objUser.getDouble("Lat");
                                dLon = objUser.getDouble("Lon");

                                UserFound item = new UserFound(iUserID, sName, iClanID, sClanName, sClanFullName, iClanColor, iNumCells, fPerc, dLat, dLon);
                                mDataUserCity.add(item);

                                k++;
                            }

                            // The count is taken before the header is inserted, so it counts only
                            // player rows. The header then goes to index 0.
                            UserFound header = new UserFound(getString(R.string.players) + " (" + mDataUserCity.size() + ")", getString(R.string.zones));
                            mDataUserCity.add(0, header);
                        }

                        if(arrayClan != null) {
                            String sLocality, sAdminArea, sCountry;
                            Integer iNumCells;
                            Double dLat, dLon;

                            int k = 0;
                            while (k < arrayClan.length()) {
                                JSONObject obj = arrayClan.getJSONObject(k);

                                sLocality = obj.getString("Location");
                                sAdminArea = obj.getString("AdminArea");
                                sCountry = obj.getString("Country");
                                iNumCells = obj.getInt("Num");
                                dLat = obj.getDouble("Lat");
                                dLon = obj.getDouble("Lon");

                                // City rows use -10 as the user id and "city" as the clan name,
                                // with -1 for colour and percentage. Their location fields are set
                                // through the setters.
                                UserFound item = new UserFound(-10, "", 0, "city", "", -1, iNumCells, -1.0f, dLat, dLon);
                                item.setLocality(sLocality);
                                item.setAdminarea(sAdminArea);
                                item.setCountry(sCountry);
                                mDataClanZone.add(item);

                                k++;
                            }

                            // Same pattern as the players header: city rows are counted first,
                            // then the header goes on top.
                            UserFound header = new UserFound(getString(R.string.cities) + " (" + mDataClanZone.size() + ")", getString(R.string.zones));
                            mDataClanZone.add(0, header);

                            int iTotMarkers = 0;
                            // Checks the five marker slots bmarker_*0 to 4 in preferences, and
                            // only slots with a non-empty position string are used. Each marker
                            // goes to index 0, so markers end up above the cities header in
                            // reverse slot order. Example: slots 0 and 2 set gives [Markers (2/5),
                            // m2, m0, Cities header, cities...].
                            for(int iM = 0; iM < 5; iM++) {
                                final String sMPos = gEngine.getPreference("string", "bmarker_pos"+ iM, "").toString();
                                final String sMName = gEngine.getPreference("string", "bmarker_name"+ iM, "").toString();
                                final String sMLocality = gEngine.getPreference("string", "bmarker_location"+ iM, "").toString();
                                final String sMAdminArea = gEngine.getPreference("string", "bmarker_adminarea"+ iM, "").toString();
                                final String sMCountry = gEngine.getPreference("string", "bmarker_country"+ iM, "").toString();

                                if(!sMPos.isEmpty()) {
                                    // Reset because dLat and dLon still hold the last city's
                                    // values. A bad position string would otherwise reuse them.
                                    dLat = 0.0; dLon = 0.0;
                                    try {
                                        // The position is stored as "lat/lon". With no slash,
                                        // sPos[1] throws and the exception is swallowed, so "12.3"
                                        // gives lat 12.3 and lon 0.0. A non-numeric latitude
                                        // leaves both at 0.0.
                                        String[] sPos = sMPos.split("/");
                                        dLat = Double.parseDouble(sPos[0]);
                                        dLon = Double.parseDouble(sPos[1]);
                                    }catch(Exception e2){}

                                    // Marker rows use -20 as the id and "marker" as the clan name,
                                    // with the marker name in both the name and full-name fields.
                                    UserFound item = new UserFound(-20, sMName, 0, "marker", sMName, -1, -1, -1.0f, dLat, dLon);
                                    item.setLocality(sMLocality);
                                    item.setAdminarea(sMAdminArea);
                                    item.setCountry(sMCountry);

                                    mDataClanZone.add(0, item);

                                    iTotMarkers++;
                                }
                            }

                            // The marker header is added last, so it sits above every marker row,
                            // and its count is out of the five slots.
                            if(iTotMarkers > 0) {
                                UserFound itemHeader = new UserFound(getString(R.string.markers) + " (" + iTotMarkers + "/5)", "");
                                mDataClanZone.add(0, itemHeader);
                            }
                        }

                        if(arrayStructs != null) {
                            // Rows must be added before headers, because addHeaderToDataSourceS
                            // finds header positions from the rows already in the list.
                            addItemToDataSourceS(arrayStructs);
                            addHeaderToDataSourceS();
                        }

                        // Runs only when the whole reply parsed. Any exception above skips it,
                        // leaving the tabs unbuilt and the lists possibly half filled.
                        postInit();

                    } catch (Exception e){
                        // Decryption, JSON and parse errors all end here and show the generic
                        // error toast.
                        e.printStackTrace();
                        Toast.makeText(MapSearchActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }

                    setActIndVisibility(false);

                } else {
                    setActIndVisibility(false);
                    Toast.makeText(MapSearchActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(MapSearchActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);
    }

    /**
     * Turns each structure object into a row with id -30. Num picks the label: 1 HQ, 2 bank, 3
     * factory. Any other value keeps only " Lv. n". Example: Num 2, Level 4 gives the bank string
     * followed by " Lv. 4". The level is also stored as a float in the percentage slot, and a
     * non-empty Name becomes the row description.
     */
    private void addItemToDataSourceS(JSONArray arrayItems) throws JSONException {
        String sName, sClanFullName, sClanName;
        Integer iLevel, iClanColor, iClanID, iStructure;
        Double dLat, dLon;

        int i = 0;
        while(i<arrayItems.length()){
            JSONObject obj = arrayItems.getJSONObject(i);

            sName = obj.getString("Name");
            sClanFullName = obj.getString("ClanFullName");
            iClanID = obj.getInt("ClanID");
            sClanName = obj.getString("ClanName");
            iClanColor = obj.getInt("ClanColor");
            iStructure = obj.getInt("Num");
            iLevel = obj.getInt("Level");
            dLat = obj.getDouble("Lat");
            dLon = obj.getDouble("Lon");

            String sStructText = " Lv. " + iLevel;
            if(iStructure == 1) sStructText = getString(R.string.hq) + sStructText;
            else if(iStructure == 2) sStructText = getString(R.string.bank) + sStructText;
            else if(iStructure == 3) sStructText = getString(R.string.factory) + sStructText;

            UserFound item = new UserFound(-30, sStructText, iClanID, sClanName, sClanFullName, iClanColor, iStructure, iLevel.floatValue(), dLat, dLon);
            if(!sName.isEmpty()) item.setDescr(sName);

            mDataStructures.add(item);

            i++;
        }
    }

    /**
     * Inserts a "Name (count)" header above the first row of each structure kind (rows grouped by
     * kind, in any order). Example: [F,F,B,H] gives F=0, B=2, H=3. After the factory header goes
     * in, the bank header goes at 3 and the HQ header at 3+2=5, giving [Fh,F,F,Bh,B,Hh,H].
     */
    private void addHeaderToDataSourceS() {
        int iIndexF = -1, iIndexB = -1, iIndexH = -1;
        int iNumF = 0, iNumB = 0, iNumH = 0;

        // One pass records the first index and the count of each kind, keyed on the Num field: 3
        // factory, 2 bank, 1 HQ. Rows with any other Num are counted under no kind and get no
        // header.
        for(int k=0; k<mDataStructures.size(); k++) {
            UserFound itemCurr = null;

            if(mDataStructures != null) {
                if(mDataStructures.size() > k) {
                    try {
                        itemCurr = mDataStructures.get(k);
                    } catch (Exception e) {}

                    if(itemCurr == null) continue;

                    if(itemCurr.getNum().equals(3)) {
                        if(iIndexF == -1) {
                            iIndexF = k;
                        }
                        iNumF++;
                    } else if(itemCurr.getNum().equals(2)) {
                        if(iIndexB == -1) {
                            iIndexB = k;
                        }
                        iNumB++;
                    } else if(itemCurr.getNum().equals(1)) {
                        if(iIndexH == -1) {
                            iIndexH = k;
                        }
                        iNumH++;
                    }
                }
            }
        }

        // Headers are inserted in a fixed order, factory then bank then HQ, because the index
        // corrections below assume exactly the headers already inserted.
        if(iIndexF != -1) {
            UserFound itemHeader = new UserFound(getString(R.string.factories) + " (" + iNumF + ")", "");
            mDataStructures.add(iIndexF, itemHeader);
        }

        if(iIndexB != -1) {
            // A factory header inserted above the first bank row pushes it down by one.
            if(iIndexF != -1 && iIndexF < iIndexB) {
                iIndexB++;
            }
            
            UserFound itemHeader = new UserFound(getString(R.string.banks) + " (" + iNumB + ")", "");
            mDataStructures.add(iIndexB, itemHeader);
        }

        if(iIndexH != -1) {
            // Each header already inserted above the first HQ row pushes it down by one.
            if(iIndexF != -1 && iIndexF < iIndexH) {
                iIndexH++;
            }
            if(iIndexB != -1 && iIndexB < iIndexH) {
                iIndexH++;
            }


            UserFound itemHeader = new UserFound(getString(R.string.hqs) + " (" + iNumH + ")", "");
            mDataStructures.add(iIndexH, itemHeader);
        }
    }

    /**
     * Builds pages from mTabs. The page count, titles and fragments all come from the
     * SamplePagerItem at the same position.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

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
     * Holds one tab's title, colours, tag and the shared list that its fragment displays. The list
     * is held by reference, so refilling it in requestSearchData changes what later fragments
     * receive.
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
         * Each call builds a new MapSearchFragment over this tab's list.
         */
        Fragment createFragment() {
            return MapSearchFragment.newInstance(mDataSource);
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
