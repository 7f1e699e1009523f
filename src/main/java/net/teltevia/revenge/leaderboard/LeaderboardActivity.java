/*
 * Shows a ranked list of players or gangs loaded from the game server, and offers message, invite
 * and info actions when a row is tapped. onCreate restores or initialises the endpoint path (mUrl)
 * and page name (mPage), binds a LeaderAdapter to mDataSource, sets the title, and 500 ms later
 * calls one of three request methods chosen by mUrl. Each request method posts a DataPack built
 * with the stored key, decrypts the reply with that same key, empties mDataSource and refills it
 * with a header row plus one row per JSON entry, then notifies the adapter on the UI thread.
 * mDataSource is the one list shared by the adapter, the click handler and state saving, so the
 * code changes it in place and only assigns it in onCreate.
 */
package net.teltevia.revenge.leaderboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import net.teltevia.revenge.message.MessageWriteActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * initAdmob and setActIndVisibility come from AdmobActivity; every request sets the indicator true
 * before it starts, and each parse path sets it false when it ends.
 */
public class LeaderboardActivity extends AdmobActivity {

    private static final String TAG = "LeaderboardActivity";
    /**
     * Used only in the header text, as in "Players (37 / 500)"; it does not limit how many rows
     * are added.
     */
    private static final int MAX = 500;

    /**
     * Server path added after the host and before the user id; it also picks the title and which
     * request method runs. Defaults to "/leaderboard_clan_point/".
     */
    private String mUrl;
    /**
     * Chooses which array of the reply is shown and is sent as the Page field: "city", "country"
     * or "global", or "daily" for the clan point board.
     */
    private String mPage;

    private RecyclerView mListView;
    /**
     * Rows shown by the adapter; after a successful load, index 0 is the header row built from two
     * strings.
     */
    private ArrayList<Leader> mDataSource;

    private Toolbar mToolbar;

    /**
     * Holds the delayed first request so onDestroy can cancel it.
     */
    private Handler mHandler;

    /**
     * The up button this enables is handled in onOptionsItemSelected, which finishes the activity.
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
        // Leader must be Parcelable for putParcelableArrayList; onCreate reads the list back under
        // the same keys.
        outState.putString("mUrl", mUrl);
        outState.putString("mPage", mPage);
        outState.putParcelableArrayList("mDataSource", mDataSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_list);
        mToolbar = findViewById(R.id.toolbar);
        initToolbar();

        initAdmob();

        final Revenge gEngine = ((Revenge) getApplicationContext());

        // On recreation the saved rows appear at once, but the delayed request below still runs
        // and replaces them.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("mUrl");
            mPage = savedInstanceState.getString("mPage");
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
        } else {
            mUrl = "/leaderboard_clan_point/";
            mPage = "global";
            // When extras exist, both url and page come from them and the defaults above are
            // replaced.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                mUrl = b.getString("url");
                mPage = b.getString("page");
            }
            mDataSource = new ArrayList<>();
        }

        mListView = findViewById(R.id.listItem);

        // Vertical list that starts at the top.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.scrollToPosition(0);
        mListView.setLayoutManager(llm);

        mListView.setHasFixedSize(true);

        // The adapter gets the same list instance, so filling mDataSource in place and calling
        // notifyDataSetChanged is enough to redraw.
        final LeaderAdapter adapter = new LeaderAdapter(mDataSource);
        mListView.setAdapter(adapter);

        adapter.setOnAdapterClickListener(new LeaderAdapter.OnAdapterClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mDataSource directly, header row included.
                final Leader player = mDataSource.get(position);
                // The current user's id, 0 when none is stored.
                Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
                // A menu opens only for rows with a positive id that is not the current user.
                if (player.getId() > 0 && !player.getId().equals(userID)) {
                    ArrayList<String> actions = new ArrayList<>();
                    // Player rows (isClan 0) get a direct message, a boss message when the clan id
                    // is neither the current user nor the player, both invite actions when
                    // isInvitable agrees, and info. Clan rows get only the boss message.
                    if (player.getIsClan() == 0) {
                        actions.add(getString(R.string.action_send_message));
                        if (!player.getClanId().equals(userID) && !player.getClanId().equals(player.getId())) {
                            actions.add(getString(R.string.action_send_message_to_boss));
                        }
                        if (gEngine.isInvitable(player.getId(), player.getClanId())) {
                            actions.add(getString(R.string.action_invite_clan));
                            actions.add(getString(R.string.action_reverse_invite_clan));
                        }
                        actions.add(getString(R.string.info));
                    } else {
                        actions.add(getString(R.string.action_send_message_to_boss));
                    }

                    if (actions.size() > 0)
                        DialogUtils.alertChoiceDialog(LeaderboardActivity.this, player.getName(), actions, new DialogUtils.OnAlertDialogListener() {

                            @Override
                            public void onOk(String itemChecked) {
                                // The chosen item is matched by its label, so these string
                                // resources must all differ.
                                if (itemChecked.equals(getString(R.string.action_send_message))) {
                                    Intent intent = new Intent(LeaderboardActivity.this, MessageWriteActivity.class);
                                    intent.putExtra("ToID", player.getId());
                                    intent.putExtra("ToName", player.getName());
                                    startActivity(intent);
                                } else if (itemChecked.equals(getString(R.string.action_send_message_to_boss))) {
                                    Intent intent = new Intent(LeaderboardActivity.this, MessageWriteActivity.class);
                                    // The boss message goes to the row's clan id, shown as the
                                    // clan boss label followed by the clan's full name.
                                    intent.putExtra("ToID", player.getClanId());
                                    intent.putExtra("ToName", getString(R.string.to_clan_boss) + " " + player.getClanFullName());
                                    startActivity(intent);
                                } else if (itemChecked.equals(getString(R.string.action_invite_clan))) {
                                    // The indicator is turned on before the invite request starts.
                                    setActIndVisibility(true);
                                    gEngine.requestClanInvite(LeaderboardActivity.this, null, player.getId());
                                } else if (itemChecked.equals(getString(R.string.action_reverse_invite_clan))) {
                                    setActIndVisibility(true);
                                    gEngine.requestReverseClanInvite(LeaderboardActivity.this, null, player.getId());
                                } else if (itemChecked.equals(getString(R.string.info))) {
                                    gEngine.dialogInfo(LeaderboardActivity.this, player.getId(), player.getClanId(), false);
                                }
                            }

                            @Override
                            public void onCancel(String itemChecked) {

                            }

                        }).show();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

        });

        mListView.setItemAnimator(new DefaultItemAnimator());

        /**
         * Titolo
         */
        String page = getString(R.string.global);
        // Positional city and country are used unless either one is empty; in that case both are
        // taken from getCity and getCountry together.
        String city = gEngine.getCityPos();
        String cntr = gEngine.getCountryPos();
        if (city.isEmpty() || cntr.isEmpty()) {
            city = gEngine.getCity();
            cntr = gEngine.getCountry();
        }

        // Word shown in quotes in the title; "global" keeps the global label. For example, mPage
        // "city" with city "Rome" gives a title ending in "Rome" in quotes.
        switch (mPage) {
            case "daily":
                page = getString(R.string.daily);
                break;
            case "country":
                page = cntr;
                break;
            case "city":
                page = city;
                break;
            case "global":
                break;
        }

        // An mUrl that none of these cases match leaves the title unchanged.
        switch (mUrl) {
            case "/leaderboard_clan_zone/":
                setTitle(getString(R.string.action_leaderboard_clan_zone) + " \"" + page + "\"");
                break;
            case "/leaderboard_user_zone/":
                setTitle(getString(R.string.action_leaderboard_user_zone) + " \"" + page + "\"");
                break;
            case "/leaderboard_user_lose/":
                setTitle(getString(R.string.action_leaderboard_user_lose) + " \"" + page + "\"");
                break;
            case "/leaderboard_user_win/":
                setTitle(getString(R.string.action_leaderboard_user_win) + " \"" + page + "\"");
                break;
            case "/leaderboard_clan_point/":
                setTitle(getString(R.string.action_leaderboard_clan_point) + " \"" + page + "\"");
                break;
        }

        /**
         * Richiesta al server
         */
        setActIndVisibility(true);
        // The request runs 500 ms later on this thread's looper; onDestroy removes it so it cannot
        // fire after the activity is destroyed.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Win and lose boards share one parser, both zone boards share another, and the
                // clan point board has its own.
                switch (mUrl) {
                    case "/leaderboard_user_lose/":
                    case "/leaderboard_user_win/":
                        requestLeaderboardWinLoseInfo(mPage);
                        break;
                    case "/leaderboard_clan_zone/":
                    case "/leaderboard_user_zone/":
                        requestLeaderboardZoneInfo(mPage);
                        break;
                    case "/leaderboard_clan_point/":
                        requestLeaderboardClanPointsInfo(mPage);
                        break;
                }
            }

        }, 500);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the delayed request.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Posted to the UI thread. Because mDataSource was already cleared in onResponse, the refresh
     * shows an empty list; then the indicator is hidden and a generic error toast appears.
     */
    private void showLoadError() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListView.getAdapter().notifyDataSetChanged();
                setActIndVisibility(false);
                Toast.makeText(LeaderboardActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Loads a zone board. The response must hold CityCell, CountryCell and the three arrays; each
     * row's Value is its Num as a percentage of the page's cell total.
     */
    private void requestLeaderboardZoneInfo(final String page) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Revenge gEngine = ((Revenge) getApplicationContext());
        final Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
        // This key is used both to build the request Data and to decrypt the reply, so the two
        // must match.
        final String key = gEngine.getPreference("string", "key", "").toString();

        String city = gEngine.getCityPos();
        String admn = gEngine.getAdminAreaPos();
        String cntr = gEngine.getCountryPos();
        // When either positional value is empty, all three fields, admin area included, are
        // replaced together so they describe one place.
        if (city.isEmpty() || cntr.isEmpty()) {
            city = gEngine.getCity();
            admn = gEngine.getAdminArea();
            cntr = gEngine.getCountry();
        }

        DataPack dp = new DataPack();
        dp.put("Page", page);
        dp.put("Location", city);
        dp.put("AdminArea", admn);
        dp.put("Country", cntr);

        // The URL is https, then the server preference, then mUrl, then the user id with no
        // separator, so path "/leaderboard_user_zone/" and id 42 end in
        // "/leaderboard_user_zone/42".
        SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + mUrl + userID);
        request.setParam("Data", dp.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            public void onResponse(String result) {
                // Cleared before the reply is checked, so any failure below leaves the list empty.
                mDataSource.clear();
                // A null reply or the literal "KO" counts as an error.
                if (result != null && !result.equals("KO")) {
                    try {
                        JSONObject json;
                        String temp = EncryptionUtils.decrypt(key, result);
                        json = new JSONObject(temp);

                        Integer CityCell = 0;
                        Integer CountryCell = 0;
                        JSONArray LeaderCity;
                        JSONArray LeaderCountry;
                        JSONArray LeaderGlobal;
                        String Element = getString(R.string.players);
                        Integer isClan = 0;
                        // The clan zone board labels its rows as gangs and marks them isClan 1, so
                        // tapping a row offers only the boss message.
                        if (mUrl.equals("/leaderboard_clan_zone/")) {
                            Element = getString(R.string.gangs);
                            isClan = 1;
                        }

                        // getInt and getJSONArray throw when a key is missing, and the catch below
                        // turns that into the load error. All three arrays are read even though
                        // only one is shown.
                        CityCell = json.getInt("CityCell");
                        CountryCell = json.getInt("CountryCell");

                        LeaderCity = json.getJSONArray("LeaderCity");
                        LeaderCountry = json.getJSONArray("LeaderCountry");
                        LeaderGlobal = json.getJSONArray("LeaderGlobal");

                        if (page.equals("city") && LeaderCity != null) {
                            // Header row: the element label with the count, for example "Players
                            // (37 / 500)", and the zones label as its second text.
                            mDataSource.add(new Leader(Element + " (" + LeaderCity.length() + " / " + MAX + ")", getString(R.string.zones)));
                            for (int i = 0; i < LeaderCity.length(); i++) {
                                JSONObject explrObject = LeaderCity.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                // Percentage of the city's cells. For Num 25 and CityCell 200, 25
                                // / 200 * 100 = 12.5. Float division by zero gives Infinity, or
                                // NaN when Num is also 0, and does not throw.
                                Float Value = ((Float.valueOf(Num) / Float.valueOf(CityCell)) * 100.0f);
                                // The two numeric values between Num and isClan are passed as -1
                                // and -1.0f, since zone rows have no second count.
                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, -1, -1.0f, isClan));
                            }
                        }
                        if (page.equals("country") && LeaderCountry != null) {
                            mDataSource.add(new Leader(Element + " (" + LeaderCountry.length() + " / " + MAX + ")", getString(R.string.zones)));
                            for (int i = 0; i < LeaderCountry.length(); i++) {
                                JSONObject explrObject = LeaderCountry.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                // Same percentage, but taken from CountryCell. For Num 30 and
                                // CountryCell 600 the result is 5.0.
                                Float Value = ((Float.valueOf(Num) / Float.valueOf(CountryCell)) * 100.0f);
                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, -1, -1.0f, isClan));
                            }
                        }
                        if (page.equals("global") && LeaderGlobal != null) {
                            mDataSource.add(new Leader(Element + " (" + LeaderGlobal.length() + " / " + MAX + ")", getString(R.string.zones)));
                            for (int i = 0; i < LeaderGlobal.length(); i++) {
                                JSONObject explrObject = LeaderGlobal.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                // The global page has no cell total, so Value is -1.0f and only
                                // Num is set.
                                Float Value = (-1.0f);
                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, -1, -1.0f, isClan));
                            }
                        }

                        // The adapter is refreshed and the indicator hidden on the UI thread once
                        // every row has been added.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mListView.getAdapter().notifyDataSetChanged();
                                setActIndVisibility(false);
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                } else {
                    showLoadError();
                }
            }

            // The transport failed. The list is neither cleared nor refreshed here, so rows
            // already on screen, such as restored ones, stay visible.
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(LeaderboardActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

        });
        task.execute(request);

    }

    /**
     * Loads the win or loss board for players. The request is built the same way as for zones, but
     * the reply has no cell totals, and each row carries two counts, Num and NumExtra.
     */
    private void requestLeaderboardWinLoseInfo(final String page) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Revenge gEngine = ((Revenge) getApplicationContext());
        final Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        String city = gEngine.getCityPos();
        String admn = gEngine.getAdminAreaPos();
        String cntr = gEngine.getCountryPos();
        if (city.isEmpty() || cntr.isEmpty()) {
            city = gEngine.getCity();
            admn = gEngine.getAdminArea();
            cntr = gEngine.getCountry();
        }

        DataPack dp = new DataPack();
        dp.put("Page", page);
        dp.put("Location", city);
        dp.put("AdminArea", admn);
        dp.put("Country", cntr);

        SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + mUrl + userID);
        request.setParam("Data", dp.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            public void onResponse(String result) {
                mDataSource.clear();
                if (result != null && !result.equals("KO")) {
                    try {
                        // Second header text: the wd string for wins, switched to dw for the loss
                        // board.
                        String wd = getString(R.string.wd);
                        if (mUrl.equals("/leaderboard_user_lose/")) {
                            wd = getString(R.string.dw);
                        }
                        JSONObject json;
                        String temp = EncryptionUtils.decrypt(key, result);
                        json = new JSONObject(temp);

                        JSONArray LeaderCity;
                        JSONArray LeaderCountry;
                        JSONArray LeaderGlobal;
                        // These boards list players only, so every row is isClan 0.
                        Integer isClan = 0;

                        LeaderCity = json.getJSONArray("LeaderCity");
                        LeaderCountry = json.getJSONArray("LeaderCountry");
                        LeaderGlobal = json.getJSONArray("LeaderGlobal");

                        if (page.equals("city") && LeaderCity != null) {
                            // Header row with the players label and count, for example "Players
                            // (12 / 500)".
                            mDataSource.add(new Leader(getString(R.string.players) + " (" + LeaderCity.length() + " / " + MAX + ")", wd));
                            for (int i = 0; i < LeaderCity.length(); i++) {
                                JSONObject explrObject = LeaderCity.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                Integer NumExtra = explrObject.getInt("NumExtra");
                                Float Value = (-1.0f);
                                Float ValueExtra = (-1.0f);
                                // The loss board swaps the two counts so the main count is the one
                                // the server sends as NumExtra. For Num 10 and NumExtra 3, the row
                                // gets Num 3 and NumExtra 10.
                                if (mUrl.equals("/leaderboard_user_lose/")) {
                                    Num = explrObject.getInt("NumExtra");
                                    NumExtra = explrObject.getInt("Num");
                                }

                                // Value and ValueExtra stay -1.0f, because these boards show
                                // counts, not percentages.
                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, NumExtra, ValueExtra, isClan));
                            }
                        }
                        if (page.equals("country") && LeaderCountry != null) {
                            mDataSource.add(new Leader(getString(R.string.players) + " (" + LeaderCountry.length() + " / " + MAX + ")", wd));
                            for (int i = 0; i < LeaderCountry.length(); i++) {
                                JSONObject explrObject = LeaderCountry.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                Integer NumExtra = explrObject.getInt("NumExtra");
                                Float Value = (-1.0f);
                                Float ValueExtra = (-1.0f);
                                // Same swap as on the city page, so the loss board always leads
                                // with the NumExtra count.
                                if (mUrl.equals("/leaderboard_user_lose/")) {
                                    Num = explrObject.getInt("NumExtra");
                                    NumExtra = explrObject.getInt("Num");
                                }

                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, NumExtra, ValueExtra, isClan));
                            }
                        }
                        if (page.equals("global") && LeaderGlobal != null) {
                            mDataSource.add(new Leader(getString(R.string.players) + " (" + LeaderGlobal.length() + " / " + MAX + ")", wd));
                            for (int i = 0; i < LeaderGlobal.length(); i++) {
                                JSONObject explrObject = LeaderGlobal.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                Integer NumExtra = explrObject.getInt("NumExtra");
                                Float Value = (-1.0f);
                                Float ValueExtra = (-1.0f);
                                // Same swap for the global page.
                                if (mUrl.equals("/leaderboard_user_lose/")) {
                                    Num = explrObject.getInt("NumExtra");
                                    NumExtra = explrObject.getInt("Num");
                                }

                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, NumExtra, ValueExtra, isClan));
                            }
                        }

                        // The list is fully built before this UI refresh runs.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mListView.getAdapter().notifyDataSetChanged();
                                setActIndVisibility(false);
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                } else {
                    showLoadError();
                }
            }

            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(LeaderboardActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

        });
        task.execute(request);

    }

    /**
     * Loads the clan point board. Only Page is sent, with no location fields, and the reply must
     * contain both LeaderDaily and LeaderGlobal.
     */
    private void requestLeaderboardClanPointsInfo(final String page) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Revenge gEngine = ((Revenge) getApplicationContext());
        final Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack dp = new DataPack();
        dp.put("Page", page);

        SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + mUrl + userID);
        request.setParam("Data", dp.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            public void onResponse(String result) {
                // Cleared before parsing, as in the other loaders, so an error leaves the list
                // empty.
                mDataSource.clear();
                if (result != null && !result.equals("KO")) {
                    try {
                        JSONObject json;
                        String temp = EncryptionUtils.decrypt(key, result);
                        json = new JSONObject(temp);

                        JSONArray LeaderDaily;
                        JSONArray LeaderGlobal;

                        // Both arrays must be present, or the catch reports a load error even for
                        // the page that is not shown.
                        LeaderDaily = json.getJSONArray("LeaderDaily");
                        LeaderGlobal = json.getJSONArray("LeaderGlobal");

                        if (page.equals("daily") && LeaderDaily != null) {
                            // Header row with the gangs label and the points label, for example
                            // "Gangs (8 / 500)".
                            mDataSource.add(new Leader(getString(R.string.gangs) + " (" + LeaderDaily.length() + " / " + MAX + ")", getString(R.string.points)));
                            for (int i = 0; i < LeaderDaily.length(); i++) {
                                JSONObject explrObject = LeaderDaily.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                Float Value = (-1.0f);
                                // Rows are marked isClan 1, so the click menu offers only the boss
                                // message, addressed to the row's ClanID.
                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, -1, -1.0f, 1));
                            }
                        }
                        if (page.equals("global") && LeaderGlobal != null) {
                            mDataSource.add(new Leader(getString(R.string.gangs) + " (" + LeaderGlobal.length() + " / " + MAX + ")", getString(R.string.points)));
                            for (int i = 0; i < LeaderGlobal.length(); i++) {
                                JSONObject explrObject = LeaderGlobal.getJSONObject(i);

                                Integer ID = explrObject.getInt("UserID");
                                String Name = explrObject.getString("Name");
                                Integer ClanID = explrObject.getInt("ClanID");
                                String ClanName = explrObject.getString("ClanName");
                                String ClanFullName = explrObject.getString("ClanFullName");
                                Integer ClanColor = explrObject.getInt("ClanColor");

                                Integer Num = explrObject.getInt("Num");
                                Float Value = (-1.0f);
                                // Same shape as the daily rows: Num holds the points and the value
                                // slots are -1.
                                mDataSource.add(new Leader(ID, Name, ClanID, ClanName, ClanFullName, ClanColor, Value, Num, -1, -1.0f, 1));
                            }
                        }

                        // The UI refresh runs only after every row has been added.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mListView.getAdapter().notifyDataSetChanged();
                                setActIndVisibility(false);
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadError();
                    }
                } else {
                    showLoadError();
                }
            }

            // The transport failed. Only the indicator and toast change, and the current rows are
            // left as they were.
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(LeaderboardActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

        });
        task.execute(request);

    }

}
