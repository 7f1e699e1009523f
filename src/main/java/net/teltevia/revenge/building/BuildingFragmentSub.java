/*
 * Shows one page of a clan's structures as a swipe-to-refresh list and lets the user act on each
 * entry through choice and confirmation dialogs. Page 0 and other pages differ in their header
 * text and summary click target, and only page 0 offers upgrade actions. Tapping an entry builds
 * an action list. Each action then either moves the map to the structure, opens the structure
 * through the application object, or prices an upgrade, asks for confirmation and posts it to the
 * server. A successful upgrade may flag level rewards as pending and asks the parent
 * BuildingFragment to reload; the activity indicator belongs to that parent, and this fragment
 * toggles it through the parent.
 */
package net.teltevia.revenge.building;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.leaderboard.LeaderListActivity;
import net.teltevia.revenge.map.UserFound;
import net.teltevia.revenge.map.UserFoundAdapter;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

/**
 * Implements OnRefreshListener so that the swipe gesture on the list calls onRefresh.
 */
public class BuildingFragmentSub extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "BuildingFragmentSub";
    /**
     * Page index read from the arguments. 0 selects the upgrade-capable layout; any other value
     * selects the layout with the affiliate strings and the leaderboard link.
     */
    private Integer mPage;
    private TextView mText;
    private TextView mSummaryText;
    private RecyclerView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Backing list handed to the adapter in onCreateView. Item clicks index into this same list,
     * so adapter positions and list indexes must stay aligned.
     */
    private ArrayList<UserFound> mDataSource;

    /**
     * Passes page and list through the arguments bundle, which the framework keeps when it
     * recreates the fragment; onCreateView reads both back under the same keys. The list elements
     * must be Parcelable for putParcelableArrayList.
     */
    public static BuildingFragmentSub newInstance(Integer page, ArrayList<UserFound> data_source) {
        BuildingFragmentSub fragmentFirst = new BuildingFragmentSub();
        Bundle args = new Bundle();
        args.putInt("mPage", page);
        args.putParcelableArrayList("mDataSource", data_source);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the arguments bundle, but onCreateView reads the page only from
        // getArguments, not from savedInstanceState.
        outState.putInt("mPage", mPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_building, container, false);
        // When the fragment is not attached, the inflated layout is returned unbound and every
        // view field stays null.
        if (this.isAdded()) {
            Bundle args = getArguments();
            if (args != null) {
                mPage = args.getInt("mPage");
                mDataSource = args.getParcelableArrayList("mDataSource");
            } else {
                mPage = 0;
                mDataSource = new ArrayList<>();
            }
            // The application context is cast to Revenge and kept final so the click handlers
            // below can reach preferences, tracking and structure opening.
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            mSummaryText = (TextView) view.findViewById(R.id.summary);
            // On page 0 the summary leads back to the map; on other pages it opens the leaderboard
            // list.
            if (mPage == 0) {
                mSummaryText.setText(getString(R.string.summary_building));
                mSummaryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).goToMap();
                    }
                });
            } else {
                mSummaryText.setText(getString(R.string.summary_affilate));
                mSummaryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LeaderListActivity.class);
                        startActivity(intent);
                    }
                });
            }
            mText = (TextView) view.findViewById(R.id.numText);
            if (mPage == 0) {
                mText.setText(R.string.your_clan);
            } else {
                mText.setText(R.string.affiliate_clan);
            }
            mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            mSwipeLayout.setColorSchemeResources(R.color.red,
                    R.color.dark_red,
                    R.color.red,
                    R.color.dark_red);
            // Pulling the list down calls onRefresh on this fragment.
            mSwipeLayout.setOnRefreshListener(this);
            mListView = (RecyclerView) view.findViewById(R.id.listItem);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.scrollToPosition(0);
            mListView.setLayoutManager(linearLayoutManager);
            mListView.setHasFixedSize(true);
            // The adapter gets the same list object as mDataSource, so changes to that list appear
            // once refresh() notifies the adapter.
            UserFoundAdapter userAdapter = new UserFoundAdapter(mDataSource);
            mListView.setAdapter(userAdapter);
            userAdapter.setOnAdapterClickListener(new UserFoundAdapter.OnAdapterClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    UserFound fdata = (UserFound) mDataSource.get(position);
                    final Integer num = fdata.getNum();
                    // Level is the percentage rounded to the nearest integer, e.g. 4.6 becomes 5;
                    // upgrade labels then show the next level, here 6.
                    final Integer level = Math.round(fdata.getPerc().floatValue());
                    final Double lat = fdata.getLat();
                    final Double lon = fdata.getLon();
                    final String city = fdata.getLocality();
                    final String adminarea = fdata.getAdminarea();
                    final String country = fdata.getCountry();
                    final Integer st_clan_id = fdata.getClanId();
                    // The clan name defaults to clan_full_name; on page 0 a non-empty
                    // my_clan_full_name takes over.
                    String tmp_clan_full_name = (String) gEngine.getPreference("string", "clan_full_name", "");
                    if (mPage == 0 && ((String) gEngine.getPreference("string", "my_clan_full_name", "")).isEmpty() == false) {
                        tmp_clan_full_name = (String) gEngine.getPreference("string", "my_clan_full_name", "");
                    }
                    final String clan_full_name = tmp_clan_full_name;
                    ArrayList<String> dialog_items = new ArrayList<>();
                    // The go-to entry is always added, so the list is never empty and the size
                    // check below always passes.
                    dialog_items.add(getString(R.string.goto_pos_city));
                    // Num picks the structure type: 1 offers only an upgrade, 2 and 3 also offer a
                    // work action, and upgrade entries appear only on page 0. A num outside 1 to 3
                    // leaves just the go-to entry.
                    if (num == 1) {
                        //struttura n.1 (main)
                        if (mPage == 0) {
                            dialog_items.add(getString(R.string.action_upgrade_build1) + " " + (level + 1));
                        }
                    } else if (num == 2) {
                        //struttura n.2
                        dialog_items.add(getString(R.string.action_work_build2));
                        if (mPage == 0) {
                            dialog_items.add(getString(R.string.action_upgrade_build2) + " " + (level + 1));
                        }
                    } else if (num == 3) {
                        //struttura n.3
                        dialog_items.add(getString(R.string.action_work_build3));
                        if (mPage == 0) {
                            dialog_items.add(getString(R.string.action_upgrade_build3) + " " + (level + 1));
                        }
                    }
                    if (dialog_items.size() > 0) {
                        DialogUtils.alertChoiceDialog((AppCompatActivity) getActivity(), getString(R.string.actions), dialog_items, new DialogUtils.OnAlertDialogListener() {
                            @Override
                            public void onOk(String item) {
                                // The chosen item is matched back by its text. Upgrade labels
                                // carry the appended level, so they use startsWith; work labels
                                // are added bare, so equals suffices.
                                if (item.startsWith(getString(R.string.goto_pos_city))) {
                                    updateMapPosition(lat, lon, city, adminarea, country);
                                    gEngine.trackEvent("map", "go to", "pos");
                                } else if (item.startsWith(getString(R.string.action_upgrade_build1))) {
                                    dialogUpgradeStruncture(num, level, lat, lon);
                                } else if (item.equals(getString(R.string.action_work_build2))) {
                                    // Work actions for types 2 and 3 open the structure with the
                                    // clan name chosen above and the entry's type, level and
                                    // position.
                                    gEngine.openStructure(getActivity(), st_clan_id, clan_full_name, num, level, lat, lon);
                                } else if (item.startsWith(getString(R.string.action_upgrade_build2))) {
                                    dialogUpgradeStruncture(num, level, lat, lon);
                                } else if (item.equals(getString(R.string.action_work_build3))) {
                                    gEngine.openStructure(getActivity(), st_clan_id, clan_full_name, num, level, lat, lon);
                                } else if (item.startsWith(getString(R.string.action_upgrade_build3))) {
                                    dialogUpgradeStruncture(num, level, lat, lon);
                                }
                            }

                            @Override
                            public void onCancel(String selected) {

                            }
                        }).show();
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });
            mListView.setItemAnimator(new DefaultItemAnimator());
        }
        return view;
    }

    /**
     * Stores the target coordinates as string preferences, then switches the activity to its map.
     * City data is saved only when both city and country are non-empty; adminarea may be empty.
     */
    private void updateMapPosition(double lat, double lon, String city, String adminarea, String country) {
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        gEngine.setPreference("string", "user_pos_lat", String.valueOf(lat));
        gEngine.setPreference("string", "user_pos_lon", String.valueOf(lon));
        if (city.isEmpty() == false && country.isEmpty() == false) {
            Logger.d(TAG, "Go to structure city " + city);
            gEngine.saveCityAndCountryPos(city, adminarea, country);
        }
        ((MainActivity) getActivity()).goToMap();
    }

    /**
     * Shows current money, target level and computed price for confirmation; only Ok continues to
     * the server request, with the price passed along.
     */
    private void dialogUpgradeStruncture(final Integer num, final Integer level, final Double lat, final Double lon) {
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        final Float user_money = (Float) gEngine.getPreference("float", "money", 0.0F);
        Float new_structure_price = 0.0F;
        Integer build_price = (Integer) gEngine.getPreference("int", "building_price", 0);
        Float build_price_f = build_price.floatValue();
        String benefit = "";
        // Price is 2,000,000 plus a level-scaled multiple of building_price. Type 1 uses level
        // squared: level 3 with price 1000 gives 2,000,000 + 9*1000 = 2,009,000. Types 2 and 3 use
        // level*(level+1) minus one unit: level 3 gives 2,000,000 + 12*1000 - 1000 = 2,011,000.
        // Any other num keeps the price at 0 and the benefit text empty.
        if (num == 1) {
            new_structure_price = 2000000.0F + ((level * level) * build_price_f);
            benefit = getString(R.string.hq_help);
        } else if (num == 2) {
            new_structure_price = 2000000.0F + ((level * (level + 1)) * build_price_f) - build_price_f;
            benefit = getString(R.string.bank_help);
        } else if (num == 3) {
            new_structure_price = 2000000.0F + ((level * (level + 1)) * build_price_f) - build_price_f;
            benefit = getString(R.string.factory_help);
        }
        // Format arguments are, in order, the user's money, the target level and the price; the
        // benefit text goes on its own line.
        String message = getString(R.string.message_upgrade_build, MathUtils.formatUSACurrency(user_money), String.valueOf(level + 1), MathUtils.formatUSACurrency(new_structure_price)) + "\n" + benefit;
        // Effectively-final copy so the dialog listener can capture the price.
        final Float tmp_price = new_structure_price;
        CustomDialog.alertYesNo((AppCompatActivity) getActivity(), getString(R.string.title_picciotti), message, new DialogUtils.OnAlertDialogListener() {
            @Override
            public void onOk(String item) {
                requestStructureUpgrade(num, level, lat, lon, tmp_price);
            }

            @Override
            public void onCancel(String selected) {

            }
        }).show();
    }

    /**
     * Checks the locally stored money before any network call; the server can still refuse with
     * its own reply codes, handled below.
     */
    private void requestStructureUpgrade(final Integer num, final Integer level, final Double lat, final Double lon, Float new_structure_price) {
        if (this.isAdded() && getActivity() != null) {
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
            Float user_money = (Float) gEngine.getPreference("float", "money", 0.0F);
            // Rejects money at or below zero, or less than the price; e.g. money 2,000,000 against
            // a price of 2,009,000 gives -9,000 and stops here with a toast.
            if (user_money <= 0.0F || (user_money - new_structure_price < 0)) {
                Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
            } else {
                // The indicator is shown before the request. Each non-OK reply on an attached
                // fragment and each onFail hide it again, while the OK path ends in
                // refreshAll(true).
                setActIndVisibility(true);
                SimpleHttpTask httpTask = new SimpleHttpTask();
                String key = gEngine.getPreference("string", "key", "").toString();
                // Level, Lat and Lon go into a DataPack that is packed with the stored key. It is
                // sent as a single Data parameter in a POST to the stored server host under
                // /structure_upgrade/ followed by the user id.
                DataPack dataContent = new DataPack();
                dataContent.put("Level", String.valueOf(level));
                dataContent.put("Lat", String.valueOf(lat));
                dataContent.put("Lon", String.valueOf(lon));
                String request_url = "https://" + gEngine.getPreference("string", "server", "") + "/structure_upgrade/" + user_id;
                SimpleHttpRequest httpRequestPost = new SimpleHttpRequest("post", request_url);
                httpRequestPost.setParam("Data", dataContent.getData(key));
                httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
                    @Override
                    public void onResponse(String res) {
                        // Level is the pre-upgrade value, so level + 1 is the new level. The
                        // thresholds are independent, so upgrading from 19 to 20 passes the 10, 15
                        // and 20 blocks alike. Each reward is marked pending only if isDone
                        // reports it as not yet done.
                        if (res != null && res.equals("OK")) {
                            gEngine.trackEvent("map", "build_upgrade", String.valueOf(num));
                            if (level + 1 >= 10) {
                                if (num == 1) {
                                    if (gEngine.isDone(getString(R.string.gs_reward9)) == false) {
                                        gEngine.setPending("reward9_pending");
                                    }
                                } else if (num == 2) {
                                    if (gEngine.isDone(getString(R.string.gs_reward10)) == false) {
                                        gEngine.setPending("reward10_pending");
                                    }
                                } else if (num == 3) {
                                    if (gEngine.isDone(getString(R.string.gs_reward11)) == false) {
                                        gEngine.setPending("reward11_pending");
                                    }
                                }
                            }
                            if (level + 1 >= 15) {
                                if (num == 1) {
                                    if (gEngine.isDone(getString(R.string.gs_reward12)) == false) {
                                        gEngine.setPending("reward12_pending");
                                    }
                                } else if (num == 2) {
                                    if (gEngine.isDone(getString(R.string.gs_reward13)) == false) {
                                        gEngine.setPending("reward13_pending");
                                    }
                                } else if (num == 3) {
                                    if (gEngine.isDone(getString(R.string.gs_reward14)) == false) {
                                        gEngine.setPending("reward14_pending");
                                    }
                                }
                            }
                            if (level + 1 >= 20) {
                                if (num == 1) {
                                    if (gEngine.isDone(getString(R.string.gs_reward15)) == false) {
                                        gEngine.setPending("reward15_pending");
                                    }
                                } else if (num == 2) {
                                    if (gEngine.isDone(getString(R.string.gs_reward16)) == false) {
                                        gEngine.setPending("reward16_pending");
                                    }
                                } else if (num == 3) {
                                    if (gEngine.isDone(getString(R.string.gs_reward17)) == false) {
                                        gEngine.setPending("reward17_pending");
                                    }
                                }
                            }
                            // A hard reload through the parent follows every successful upgrade,
                            // whether or not a reward was flagged.
                            refreshAll(true);
                        } else if (getActivity() == null || !BuildingFragmentSub.this.isAdded()) {
                            // Detached: there is no screen left to show the message on.
                        } else if (res != null && res.equals("NOT_MONEY")) {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                        } else if (res != null && res.equals("NOT_CLAN")) {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_st_clan_error), Toast.LENGTH_SHORT).show();
                        } else if (res != null && res.equals("NOT_REFRESH")) {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_wait_refresh), Toast.LENGTH_SHORT).show();
                        } else if (res != null && res.equals("NOT_HQ")) {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_hq_level), Toast.LENGTH_SHORT).show();
                        } else {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFail() {
                        // Failures arriving after detach are dropped, because getString and the
                        // toast need an attached fragment.
                        if (getActivity() == null || !BuildingFragmentSub.this.isAdded()) {
                            return;
                        }
                        setActIndVisibility(false);
                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                });
                httpTask.execute(httpRequestPost);
            }
        }
    }

    /**
     * Brings the views in line with current data: the list redraws, both the parent indicator and
     * the swipe spinner stop, and either the summary or the list is shown. Page 0 shows the
     * summary when the list is empty. Other pages show it when my_clan_full_name is empty,
     * whatever the list size.
     */
    public synchronized void refresh() {
        if (getActivity() != null && this.isAdded()) {
            mListView.getAdapter().notifyDataSetChanged();
            setActIndVisibility(false);
            mSwipeLayout.setRefreshing(false);
            String my_clan_full_name = ((Revenge) getActivity().getApplicationContext()).getPreference("string", "my_clan_full_name", "").toString();
            if (mPage == 0) {
                if (mDataSource.size() == 0) {
                    mSwipeLayout.setVisibility(View.GONE);
                    mSummaryText.setVisibility(View.VISIBLE);
                } else {
                    mSummaryText.setVisibility(View.GONE);
                    mSwipeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                //affiliate clan
                if (my_clan_full_name.isEmpty()) {
                    mSwipeLayout.setVisibility(View.GONE);
                    mSummaryText.setVisibility(View.VISIBLE);
                } else {
                    mSummaryText.setVisibility(View.GONE);
                    mSwipeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Forwards to the parent BuildingFragment's refresh. Hard is true after an upgrade and false
     * from the swipe gesture. Any exception, including a parent of another type failing the cast,
     * is swallowed, and the call then does nothing.
     */
    private void refreshAll(boolean hard) {
        if (getActivity() != null && this.isAdded()) {
            try {
                BuildingFragment parent = (BuildingFragment) getParentFragment();
                if (parent != null) {
                    parent.refresh(hard);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Forwards to the parent's indicator in the same way, silently doing nothing when there is no
     * parent of that type.
     */
    private void setActIndVisibility(boolean visible) {
        if (getActivity() != null && this.isAdded()) {
            try {
                BuildingFragment parent = (BuildingFragment) getParentFragment();
                if (parent != null) {
                    parent.setActIndVisibility(visible);
                }
            } catch (Exception ex) {

            }
        }
    }

    public void poolOk(boolean refresh) {
        if (getActivity() != null && this.isAdded()) {
        }
    }

    public void poolFail() {

    }

    @Override
    public void onRefresh() {
        // A Handler created here binds to the calling thread's looper, the main thread for swipe
        // callbacks, so refreshAll runs after the current callback returns. Attachment is checked
        // again because the fragment can detach in between.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && BuildingFragmentSub.this.isAdded()) {
                    refreshAll(false);
                }
            }
        });
    }

    public void didAppear() {
    }
}
