/*
 * Shows a fixed menu of fourteen leaderboard choices as Profile rows and opens LeaderboardActivity
 * with "url" and "page" extras that depend on the tapped position. The labels are built once in
 * onCreate from string resources plus the player's country and city, and are saved in instance
 * state so they survive rotation. The order of the rows added in onCreate must match the position
 * branches in the click handler. Positions 0 and 1 always open; every other position opens only
 * when both location values are non-empty at the moment of the tap, and otherwise shows a short
 * toast.
 */
package net.teltevia.revenge.leaderboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.clan.Profile;
import net.teltevia.revenge.clan.ProfileAdapter;

public class LeaderListActivity extends AdmobActivity {

    private final static String TAG = "LeaderListActivity";

    // Toolbar
    private Toolbar mToolbar;

    // List
    private ArrayList<Profile> mDataSource;
    private RecyclerView mListView;

    /**
     * Runs only when the layout provided a toolbar; it becomes the action bar, and its Up arrow is
     * then handled by onOptionsItemSelected under android.R.id.home.
     */
    private void initToolbar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the list in case of rotation.
        super.onSaveInstanceState(savedInstanceState);
        // Stores the menu under the key "mDataSource", which onCreate reads back;
        // putParcelableArrayList requires Profile to be Parcelable.
        savedInstanceState.putParcelableArrayList("mDataSource", mDataSource);
    }

    /**
     * The activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leader_list);

        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();

        // Admob
        initAdmob();

        // Must run after setSupportActionBar so that the toolbar shows this title.
        setTitle(getString(R.string.action_all_score));

        final Revenge gEngine = (Revenge) getApplicationContext();
        // If either positional value is empty, both are replaced by the plain city and country, so
        // the pair always comes from the same source. For example, an empty city position with a
        // set country position still switches both to getCity and getCountry.
        String cityPos = gEngine.getCityPos();
        String countryPos = gEngine.getCountryPos();
        if ( cityPos.isEmpty() || countryPos.isEmpty() ) {
            cityPos = gEngine.getCity();
            countryPos = gEngine.getCountry();
        }

        if (savedInstanceState != null) {
            // A restored list is used as it is, so its labels keep the location text from when
            // they were first built, not the current location.
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
        }
        else {
            // The row order here defines the positions used by the click handler: 0-1 clan points
            // (global, daily), 2-4 clan zone, 5-7 user zone, 8-10 user wins, 11-13 user losses,
            // each group being global, country and city. Every row gets the same first argument
            // -10 and a label made of a resource string followed by the scope in quotes.
            mDataSource = new ArrayList<>();

            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_clan_point) + " \"" + getString(R.string.global) + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_clan_point) + " \"" + getString(R.string.daily) + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_clan_zone) + " \"" + getString(R.string.global) + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_clan_zone) + " \"" + countryPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_clan_zone) + " \"" + cityPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_zone) + " \"" + getString(R.string.global) + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_zone) + " \"" + countryPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_zone) + " \"" + cityPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_win) + " \"" + getString(R.string.global) + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_win) + " \"" + countryPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_win) + " \"" + cityPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_lose) + " \"" + getString(R.string.global) + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_lose) + " \"" + countryPos + "\""));
            mDataSource.add(new Profile(-10, getString(R.string.action_leaderboard_user_lose) + " \"" + cityPos + "\""));

        }

        // list items
        mListView = (RecyclerView) findViewById(R.id.listItem);

        // Creating new LinearLayoutManager
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LeaderListActivity.this);

        // Set the layout to be Vertical Scrollable
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Starts the list at its first row.
        linearLayoutManager.scrollToPosition(0);
        mListView.setLayoutManager(linearLayoutManager);

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full layout pass when items change.
        mListView.setHasFixedSize(true);

        // Creating ListAdapter
        final ProfileAdapter adapter = new ProfileAdapter(mDataSource);

        // Setting ListAdapter
        mListView.setAdapter(adapter);

        // Add Animation
        mListView.setItemAnimator(new DefaultItemAnimator());

        // listener onClick
        adapter.setOnAdapterClickListener(new ProfileAdapter.OnAdapterClickListener() {

            @Override
            public void onItemClick(View v, int position) {

                // The size check guards against positions past the end; a negative position passes
                // this check, makes get throw, and leaves obj null, so nothing happens.
                if (mDataSource != null && mDataSource.size() > position) {

                    Profile obj = null;
                    try {
                        obj = mDataSource.get(position);
                    }
                    catch (Exception e) {
                        // empty
                    }

                    if (obj != null) {
                        // User selected
                        obj.getName();

                        // Location is read again at tap time with the same fallback used in
                        // onCreate, so the checks below use current values rather than the text
                        // shown in the labels.
                        String cityPosNow = gEngine.getCityPos();
                        String countryPosNow = gEngine.getCountryPos();
                        if ( cityPosNow.isEmpty() || countryPosNow.isEmpty() ) {
                            cityPosNow = gEngine.getCity();
                            countryPosNow = gEngine.getCountry();
                        }

                        // Clan point boards (global and daily) are the only choices that open
                        // without a location check.
                        if ( position == 0 ) {
                            final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                            appInfo.putExtra("url", "/leaderboard_clan_point/");
                            appInfo.putExtra("page", "global");
                            startActivity(appInfo);
                        }
                        else if ( position == 1 ) {
                            final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                            appInfo.putExtra("url", "/leaderboard_clan_point/");
                            appInfo.putExtra("page", "daily");
                            startActivity(appInfo);
                        }
                        else if ( position == 2 ) {
                            // Even the global clan zone board requires both city and country to be
                            // non-empty; otherwise a short toast appears and nothing opens.
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_clan_zone/");
                                appInfo.putExtra("page", "global");
                                startActivity(appInfo);
                            }
                            else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 3 ) {
                            // Clan zone board for the country scope, under the same location
                            // requirement.
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_clan_zone/");
                                appInfo.putExtra("page", "country");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 4 ) {
                            // Clan zone board for the city scope; positions 5 to 13 below repeat
                            // this same check with other url and page values.
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_clan_zone/");
                                appInfo.putExtra("page", "city");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 5 ) {
                            // User zone boards start at this position and use the page values
                            // global, country and city for positions 5, 6 and 7.
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_zone/");
                                appInfo.putExtra("page", "global");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 6 ) {
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_zone/");
                                appInfo.putExtra("page", "country");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 7 ) {
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_zone/");
                                appInfo.putExtra("page", "city");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 8 ) {
                            // User win boards use positions 8 to 10; the global page here is still
                            // gated on location.
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_win/");
                                appInfo.putExtra("page", "global");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 9 ) {
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_win/");
                                appInfo.putExtra("page", "country");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 10 ) {
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_win/");
                                appInfo.putExtra("page", "city");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 11 ) {
                            // User loss boards use positions 11 to 13; a position above 13 matches
                            // no branch and the tap is ignored.
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_lose/");
                                appInfo.putExtra("page", "global");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 12 ) {
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_lose/");
                                appInfo.putExtra("page", "country");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if ( position == 13 ) {
                            if ( !cityPosNow.isEmpty() && !countryPosNow.isEmpty() ) {
                                final Intent appInfo = new Intent(LeaderListActivity.this, LeaderboardActivity.class);
                                appInfo.putExtra("url", "/leaderboard_user_lose/");
                                appInfo.putExtra("page", "city");
                                startActivity(appInfo);
                            } else {
                                Toast.makeText(LeaderListActivity.this, getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }

                }

            }

            // Long presses on menu rows are ignored.
            @Override
            public void onItemLongClick(View v, int pos) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow from initToolbar closes this screen and returns true to consume the event;
        // any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // This comes from the Up button that is the left arrow button on the top left-hand corner of the shown Action Bar
                finish();
                return true;
            }
            default: {
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
