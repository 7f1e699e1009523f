/*
 * Loads one clan's structures (HQ, banks, factories) into a pull-to-refresh list and lets the
 * player jump to a structure's position, open it, or pay to upgrade it. onCreate restores its
 * fields from saved state or intent extras. After 500 ms it calls refresh, which posts to
 * find_structure, decrypts the JSON reply, refills mDataSource and inserts one header per
 * structure kind. Tapping a row builds a choice dialog. The upgrade path runs
 * dialogUpgradeStruncture, then requestStructureUpgrade, then the server call, and refreshes again
 * on success. mDataSource is the one list shared by the adapter, the click handler and refresh,
 * and mStClanId decides whether an upgrade may be requested.
 */
package net.teltevia.revenge.building.hq;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.map.UserFound;
import net.teltevia.revenge.map.UserFoundAdapter;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so a pull gesture on the swipe container calls
 * onRefresh.
 */
public class HQActivity extends AdmobActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "HQActivity";

    private Toolbar mToolbar;
    /**
     * Read only for the title and for saved state.
     */
    private Integer mLevel;
    private String mClan;
    /**
     * Sent as ClanID to find_structure and compared with the user_id preference before an upgrade
     * request is allowed.
     */
    private Integer mStClanId;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Rows shown by the list, headers included. The adapter is built on this list, and refresh
     * clears and refills it in place before notifying the adapter.
     */
    private ArrayList<UserFound> mDataSource;
    private RecyclerView mListView;
    /**
     * Taken from the extras; the first refresh runs only when both are non-zero, otherwise an
     * error toast is shown instead.
     */
    private double mLat, mLon;

    /**
     * Turns on the toolbar's up button, whose android.R.id.home click is handled in
     * onOptionsItemSelected.
     */
    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The Integer fields are unboxed here. Saving the list lets rows appear at once on
        // recreation, before the delayed refresh replaces them.
        outState.putInt("mLevel", mLevel);
        outState.putString("mClan", mClan);
        outState.putInt("mStClanId", mStClanId);
        outState.putDouble("mLat", mLat);
        outState.putDouble("mLon", mLon);
        outState.putParcelableArrayList("mDataSource", mDataSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_hq);

        mToolbar = findViewById(R.id.toolbar);
        initToolbar();
        initAdmob();
        
        final Revenge gEngine = (Revenge) getApplicationContext();

        // Recreation path: reads back exactly the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mLevel = savedInstanceState.getInt("mLevel");
            mClan = savedInstanceState.getString("mClan");
            mStClanId = savedInstanceState.getInt("mStClanId");
            mLat = savedInstanceState.getDouble("mLat");
            mLon = savedInstanceState.getDouble("mLon");
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
        } else {
            // First launch: the extras use different key names (level, clan, st_clan_id, lat, lon)
            // from the saved-state keys, and the list starts empty.
            final Bundle b = getIntent().getExtras();
            mLevel = b.getInt("level");
            mClan = b.getString("clan");
            mStClanId = b.getInt("st_clan_id");
            mLat = b.getDouble("lat");
            mLon = b.getDouble("lon");
            mDataSource = new ArrayList<UserFound>();
        }

        // For example, level 3 and clan "Rossi" give the hq_short string followed by " Lv. 3 -
        // Rossi".
        setTitle(getString(R.string.hq_short) + " Lv. " + mLevel + " - " + mClan);

        mSwipeLayout = findViewById(R.id.swipe_container);
        // The four colors alternate red and dark red while the refresh spinner turns.
        mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red, R.color.dark_red);
        mSwipeLayout.setOnRefreshListener(this);

        mListView = findViewById(R.id.listItem);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.scrollToPosition(0);
        mListView.setLayoutManager(mLayoutManager);
        mListView.setHasFixedSize(true);

        // The adapter gets the same mDataSource object that refresh later clears and fills.
        final UserFoundAdapter adapter = new UserFoundAdapter(mDataSource);
        mListView.setAdapter(adapter);
        adapter.setOnAdapterClickListener(new UserFoundAdapter.OnAdapterClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                final UserFound item = mDataSource.get(position);

                final Integer num = item.getNum();
                // The level is the item's perc value rounded to the nearest integer; upgrade
                // labels show level+1 as the target.
                final Integer level = Math.round(item.getPerc());
                final Double lat = item.getLat();
                final Double lon = item.getLon();
                final String location = item.getLocality();
                final String adminarea = item.getAdminarea();
                final String country = item.getCountry();
                final Integer st_clan_id = item.getClanId();
                // The clan check below compares the row's clan id with the user_id preference,
                // which defaults to 0.
                final Integer myClanId = (Integer) gEngine.getPreference("int", "user_id", 0);

                final ArrayList<String> dlg_items = new ArrayList<>();
                // The go-to option is always first, so the list is never empty.
                dlg_items.add(getString(R.string.goto_pos_city));

                // Num picks the extra options: 1 adds only an upgrade entry, 2 and 3 add a work
                // entry plus an upgrade entry, and upgrades appear only when the row's clan
                // matches. Example: Num 2, own clan, level 4 gives go-to, the build2 work label,
                // and the build2 upgrade label followed by " 5".
                if (num == 1) {
                    if (myClanId.intValue() == st_clan_id.intValue())
                        dlg_items.add(getString(R.string.action_upgrade_build1) + " " + (level+1));
                } else if (num == 2) {
                    dlg_items.add(getString(R.string.action_work_build2));
                    if (myClanId.intValue() == st_clan_id.intValue())
                        dlg_items.add(getString(R.string.action_upgrade_build2) + " " + (level+1));
                } else if (num == 3) {
                    dlg_items.add(getString(R.string.action_work_build3));
                    if (myClanId.intValue() == st_clan_id.intValue())
                        dlg_items.add(getString(R.string.action_upgrade_build3) + " " + (level+1));
                }
                if (dlg_items.size() > 0) {
                    DialogUtils.alertChoiceDialog(HQActivity.this, getString(R.string.actions), dlg_items, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String response) {
                            // Upgrade labels carry the appended target level, so they are matched
                            // with startsWith; work labels have nothing appended and are matched
                            // with equals.
                            if (response.startsWith(getString(R.string.goto_pos_city))) {
                                updateMapPosition(lat, lon, location, adminarea, country);
                                gEngine.trackEvent("map", "go to", "pos");
                            } else if (response.startsWith(getString(R.string.action_upgrade_build1))) {
                                // All three upgrade branches pass the same arguments; the price
                                // formula is chosen inside by num.
                                dialogUpgradeStruncture(num, level, lat, lon);
                            } else if (response.equals(getString(R.string.action_work_build2))) {
                                // Opens the structure screen for both bank and factory work
                                // entries with the row's clan, kind, level and position.
                                gEngine.openStructure(HQActivity.this, st_clan_id, mClan, num, level, lat, lon);
                            } else if (response.startsWith(getString(R.string.action_upgrade_build2))) {
                                dialogUpgradeStruncture(num, level, lat, lon);
                            } else if (response.equals(getString(R.string.action_work_build3))) {
                                gEngine.openStructure(HQActivity.this, st_clan_id, mClan, num, level, lat, lon);
                            } else if (response.startsWith(getString(R.string.action_upgrade_build3))) {
                                dialogUpgradeStruncture(num, level, lat, lon);
                            }
                        }
                        @Override
                        public void onCancel(String response) {

                        }
                    }).show();
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });

        mListView.setItemAnimator(new DefaultItemAnimator());

        // The activity indicator is turned on now; refresh or the error branch runs after the
        // delay below.
        setActIndVisibility(true);
        // Handler() binds to the looper of the thread running onCreate, so refresh(true) runs
        // there 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A position of exactly 0 in either coordinate counts as missing, and no request
                // is sent.
                if (mLat != 0 && mLon != 0) {
                    refresh(true);
                } else {
                    Toast.makeText(HQActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);
    }

    /**
     * Shows the current money, the target level, the price and a per-kind help text, and on
     * confirmation hands the same price to requestStructureUpgrade.
     */
    private void dialogUpgradeStruncture(final Integer type, final Integer level, final Double lat, final Double lon) {
        final Revenge gEngine = (Revenge) getApplicationContext();
        // Money is read as a float preference, defaulting to 0.
        final Float curMoney = (Float) gEngine.getPreference("float", "money", 0.0f);
        final Float price;
        String helpMess = "";
        // The building_price int preference is converted to float, so all price math below is done
        // in float.
        final Float resourcePrice = (float) (int) gEngine.getPreference("int", "building_price", 0);
        if (type == 1) {
            // HQ price is 2,000,000 + R*L*L; with R = 1000 and L = 3 it is 2,000,000 + 9,000 =
            // 2,009,000.
            price = ((2000000) + (resourcePrice * (level * level)));
            helpMess = getString(R.string.hq_help);
        } else if (type == 2) {
            // Bank price is 2,000,000 + R*L*(L+1) - R; with R = 1000 and L = 3 it is 2,000,000 +
            // 12,000 - 1,000 = 2,011,000. The factory price on the next branch uses the same
            // formula.
            price = ((2000000) + (resourcePrice * (level  * (level + 1))) - (resourcePrice));
            helpMess = getString(R.string.bank_help);
        } else if (type == 3) {
            price = ((2000000) + (resourcePrice * (level  * (level + 1))) - (resourcePrice));
            helpMess = getString(R.string.factory_help);
        } else {
            // Any other kind costs 0 and gets an empty help text.
            price = 0.0f;
        }
        // The message_upgrade_build format gets money and price as USA currency strings and the
        // target level as level+1.
        final String dlgMsg = getString(R.string.message_upgrade_build, MathUtils.formatUSACurrency(curMoney), String.valueOf(level+1), MathUtils.formatUSACurrency(price))
                + "\n" + helpMess;
        final Float tmp_price = price;
        CustomDialog.alertYesNo(
                HQActivity.this,
                getString(R.string.title_picciotti),
                dlgMsg,
                new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String response) {
                        // The price is used only for the local money check; the request body
                        // carries level and position, not the price.
                        requestStructureUpgrade(type, level, lat, lon, tmp_price);
                    }

                    @Override
                    public void onCancel(String response) {

                    }
                }).show();
    }

    /**
     * Runs two local checks, then POSTs the upgrade. On OK it flags level rewards and refreshes;
     * every other outcome hides the indicator and shows a matching toast.
     */
    private void requestStructureUpgrade(final Integer type, final Integer level, final Double lat, final Double lon, final Float price) {
        final Revenge gEngine = (Revenge) getApplicationContext();
        final Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
        // Only the user whose user_id equals this screen's clan id may upgrade; otherwise a toast
        // is shown and no request is made.
        if (mStClanId.intValue() != user_id.intValue()) {
            Toast.makeText(HQActivity.this, getString(R.string.alert_st_clan), Toast.LENGTH_SHORT).show();
            return;
        }
        final Float curMoney = (Float)gEngine.getPreference("float", "money", 0.0f);
        final Float tmp = curMoney - price;
        // Example: money 2,000,000 and price 2,009,000 give tmp = -9,000, so the not-money toast
        // is shown. Zero or negative money is rejected even when the price is 0.
        if(curMoney<=0.0f || tmp<0.0f){
            Toast.makeText(HQActivity.this, getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
            return;
        }

        setActIndVisibility(true);

        SimpleHttpTask task = new SimpleHttpTask();
        // The key preference is used both to pack the request data and, in refresh, to decrypt the
        // reply.
        final String key = gEngine.getPreference("string", "key", "").toString();
        final DataPack pack = new DataPack();
        // Level is the current level, not the target, as a string.
        pack.put("Level", String.valueOf(level));
        pack.put("Lat", String.valueOf(lat));
        pack.put("Lon", String.valueOf(lon));
        SimpleHttpRequest request = new SimpleHttpRequest("post","https://" + gEngine.getPreference("string", "server", "") + "/structure_upgrade/" + user_id);
        request.setParam("Data", pack.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                // Reward thresholds apply to the new level level+1 and are cumulative. Example:
                // type 2 at level 19 reaches 20, so rewards 10, 13 and 16 are each set pending
                // unless already done.
                if (response != null && response.equals("OK")) {
                    gEngine.trackEvent("map", "build_upgrade", String.valueOf(type));
                    if (level + 1 >= 10) {
                        if (type == 1) {
                            if (!gEngine.isDone(getString(R.string.gs_reward9))) {
                                gEngine.setPending("reward9_pending");
                            }
                        } else if (type == 2) {
                            if (!gEngine.isDone(getString(R.string.gs_reward10))) {
                                gEngine.setPending("reward10_pending");
                            }
                        } else if (type == 3) {
                            if (!gEngine.isDone(getString(R.string.gs_reward11))) {
                                gEngine.setPending("reward11_pending");
                            }
                        }
                    }
                    if (level + 1 >= 15) {
                        if (type == 1) {
                            if (!gEngine.isDone(getString(R.string.gs_reward12))) {
                                gEngine.setPending("reward12_pending");
                            }
                        } else if (type == 2) {
                            if (!gEngine.isDone(getString(R.string.gs_reward13))) {
                                gEngine.setPending("reward13_pending");
                            }
                        } else if (type == 3) {
                            if (!gEngine.isDone(getString(R.string.gs_reward14))) {
                                gEngine.setPending("reward14_pending");
                            }
                        }
                    }
                    if (level + 1 >= 20) {
                        if (type == 1) {
                            if (!gEngine.isDone(getString(R.string.gs_reward15))) {
                                gEngine.setPending("reward15_pending");
                            }
                        } else if (type == 2) {
                            if (!gEngine.isDone(getString(R.string.gs_reward16))) {
                                gEngine.setPending("reward16_pending");
                            }
                        } else if (type == 3) {
                            if (!gEngine.isDone(getString(R.string.gs_reward17))) {
                                gEngine.setPending("reward17_pending");
                            }
                        }
                    }

                    // The indicator stays on here; refresh(true) turns it off when its own request
                    // finishes.
                    refresh(true);
                } else if (response != null && response.equals("NOT_MONEY")) {
                    setActIndVisibility(false);
                    Toast.makeText(HQActivity.this, getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("NOT_CLAN")) {
                    setActIndVisibility(false);
                    Toast.makeText(HQActivity.this, getString(R.string.alert_st_clan_error), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("NOT_REFRESH")) {
                    setActIndVisibility(false);
                    Toast.makeText(HQActivity.this, getString(R.string.alert_wait_refresh), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("NOT_HQ")) {
                    setActIndVisibility(false);
                    Toast.makeText(HQActivity.this, getString(R.string.alert_hq_level), Toast.LENGTH_SHORT).show();
                } else {
                    setActIndVisibility(false);
                    Toast.makeText(HQActivity.this, getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(HQActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });
        task.execute(request);
    }

    /**
     * Fetches all structures for mStClanId and rebuilds mDataSource from the decrypted JSON array.
     * Both the first load and the swipe path come here.
     */
    private synchronized void refresh(boolean useActInd) {

        SimpleHttpTask task = new SimpleHttpTask();

        // The useActInd flag is passed on to the two-argument setActIndVisibility: true from the
        // first load and after an upgrade, false from a swipe.
        setActIndVisibility(true, useActInd);

        final Revenge gEngine = (Revenge) getApplicationContext();
        final Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();
        final DataPack pack = new DataPack();
        // The request body holds only the clan id; the URL path carries the user id.
        pack.put("ClanID", String.valueOf(mStClanId));
        SimpleHttpRequest request = new SimpleHttpRequest("post","https://" + gEngine.getPreference("string", "server", "") + "/find_structure/" + user_id);
        request.setParam("Data", pack.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {

                // Clearing comes first, so a KO, null or unparsable reply leaves the list empty
                // when the adapter is notified below.
                mDataSource.clear();

                if (response!=null && !response.equals("KO")) {
                    try {
                        // The reply is decrypted with the same key preference before it is parsed
                        // as a JSON array.
                        response = EncryptionUtils.decrypt(key, response);
                        JSONArray jArr = new JSONArray(response);
                        // Rows must be added before headers, because addHeaderToDataSource finds
                        // each kind's first row to place its header. If parsing throws partway,
                        // the rows added so far stay and no headers are added.
                        addItemToDataSource(jArr);
                        addHeaderToDataSource();
                        setActIndVisibility(false);
                        mSwipeLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setActIndVisibility(false);
                        mSwipeLayout.setRefreshing(false);
                        Toast.makeText(HQActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    setActIndVisibility(false);
                    mSwipeLayout.setRefreshing(false);
                    Toast.makeText(HQActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
                // Runs after success and after both error branches, so the adapter always sees the
                // cleared or refilled list.
                mListView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFail() {
                setActIndVisibility(false);
                mSwipeLayout.setRefreshing(false);
                Toast.makeText(HQActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });
        task.execute(request);
    }

    /**
     * Appends one row per array element. A missing or mistyped key throws JSONException, which
     * stops the loop and is caught in refresh.
     */
    private void addItemToDataSource(JSONArray jArr) throws JSONException {
        for (int i = 0; i < jArr.length(); i++) {
            final JSONObject jObj = jArr.getJSONObject(i);
            Integer ClanID = jObj.getInt("ClanID");
            String ClanName = jObj.getString("ClanName");
            Integer ClanColor = jObj.getInt("ClanColor");
            Integer Num = jObj.getInt("Num");
            Integer Level = jObj.getInt("Level");
            double Lat = jObj.getDouble("Lat");
            double Lon = jObj.getDouble("Lon");
            String locality = jObj.getString("Location");
            String city = jObj.getString("AdminArea");
            String country = jObj.getString("Country");
            // Example: Num 2 at Level 4 gives the bank string followed by " Lv. 4"; any other Num
            // keeps just " Lv. 4".
            String info = " Lv. " + Level;
            if (Num == 1)
                info = getString(R.string.hq) + info;
            else if (Num == 2)
                info = getString(R.string.bank) + info;
            else if (Num == 3)
                info = getString(R.string.factory) + info;
            // The level is passed as a float, and each row also gets the location, admin area and
            // country.
            UserFound item = new UserFound(-40, info, ClanID, ClanName, "", ClanColor, Num, (float) Level, Lat, Lon);
            item.setLocality(locality);
            item.setAdminarea(city);
            item.setCountry(country);
            mDataSource.add(item);
        }
    }

    /**
     * Inserts one header row above the first row of each structure kind, with the count of that
     * kind in its label. Each header inserted above a later anchor pushes it down by
     * one. Example: [F, F, B, H] gives a factory header at 0, a bank header at 2+1=3 and an HQ
     * header at 3+2=5, which yields [F-hdr, F, F, B-hdr, B, H-hdr, H].
     */
    private void addHeaderToDataSource() {
        // -1 marks a kind with no rows; its header is then skipped.
        int posAnchorFactory = -1;
        int posAnchorBank = -1;
        int posAnchorHQ = -1;
        int totFactory = 0;
        int totBank = 0;
        int totHQ = 0;
        // A single pass records the first index and the count of each kind; rows whose Num is not
        // 1, 2 or 3 are not counted.
        for (int i = 0; i < mDataSource.size(); i++) {
            if (mDataSource!=null && mDataSource.size()>i) {
                UserFound it = null;
                try {
                    it = mDataSource.get(i);
                } catch (Exception e) {

                }
                if (it != null) {
                    if (it.getNum().equals(3)) {
                        if (posAnchorFactory == -1)
                            posAnchorFactory = i;
                        totFactory++;
                    } else if (it.getNum().equals(2)) {
                        if (posAnchorBank == -1)
                            posAnchorBank = i;
                        totBank++;
                    } else if (it.getNum().equals(1)) {
                        if (posAnchorHQ == -1)
                            posAnchorHQ = i;
                        totHQ++;
                    }
                }
            }
        }
        // The factory header goes in first, at its unshifted index.
        if (posAnchorFactory != -1) {
            final UserFound item = new UserFound(getString(R.string.factories) + " (" + totFactory + ")", "");
            mDataSource.add(posAnchorFactory, item);
        }
        // The bank anchor was found before the factory header went in, so it moves down one if
        // that header went in above it.
        if (posAnchorBank != -1) {
            if (posAnchorFactory != -1 && posAnchorFactory < posAnchorBank)
                posAnchorBank++;
            final UserFound item = new UserFound(getString(R.string.banks) + " (" + totBank + ")", "");
            mDataSource.add(posAnchorBank, item);
        }
        if (posAnchorHQ != -1) {
            if (posAnchorFactory != -1 && posAnchorFactory < posAnchorHQ)
                posAnchorHQ++;
            // posAnchorBank here already holds its shifted value, and the bank header sits at that
            // index, so it counts as above the HQ anchor only when it is lower.
            if (posAnchorBank != -1 && posAnchorBank < posAnchorHQ)
                posAnchorHQ++;
            final UserFound item = new UserFound(getString(R.string.hq) + " (" + totHQ + ")", "");
            mDataSource.add(posAnchorHQ, item);
        }
    }

    /**
     * Stores the chosen structure's position as the user's map position, then closes this screen
     * so the caller can show it.
     */
    private void updateMapPosition(final double lat, final double lon, final String location, final String city, final String country) {
        final Revenge gEngine = (Revenge) getApplicationContext();
        // Both coordinates are stored as strings, not as numbers.
        gEngine.setPreference("string", "user_pos_lat", String.valueOf(lat));
        gEngine.setPreference("string", "user_pos_lon", String.valueOf(lon));
        // The place is saved only when locality and country are both non-empty; the admin area may
        // be empty.
        if (!location.isEmpty() && !country.isEmpty()) {
            Logger.d(TAG, "Go to structure city " + location);
            gEngine.saveCityAndCountryPos(location, city, country);
        }
        // finish() runs 100 ms later on this thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar up button set in initToolbar closes the screen; other items go to the
        // superclass.
        if (id==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The refresh is posted to run on a later pass of the looper, not inside the swipe
        // callback. It uses false, so setActIndVisibility gets the same flag the swipe path always
        // passes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresh(false);
            }
        });
    }
}
