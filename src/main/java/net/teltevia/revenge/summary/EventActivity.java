/*
 * Shows the rewards of one numbered event. The event's number, title, time and message come from
 * Intent extras on a first start or from saved state after a restore, and the texts are shown at
 * once. Half a second later init posts the number to the server. The reply is decoded into a
 * points total and a list of rewards, and each reward is matched against the application's item
 * data. Rows are written straight into mDataSource, the same list the RewardAdapter holds, so a
 * single notifyDataSetChanged redraws the list.
 */
package net.teltevia.revenge.summary;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.player.Item;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventActivity extends AdmobActivity {
    private static final String TAG = "EventActivity";
    private RecyclerView mListView;
    /**
     * Backing list shared with the RewardAdapter; after the adapter is built it is cleared and
     * refilled in place, never reassigned, so the adapter keeps seeing its contents.
     */
    private ArrayList<Reward> mDataSource;
    /**
     * Event number; 0, the value used when no extras arrive, stops init from being called at all.
     */
    private Integer mNum;
    private String mTitle;
    private String mTime;
    private String mMessage;
    private Toolbar mToolbar;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // mNum is unboxed by putInt; all five values are read back under these same keys in
        // onCreate.
        savedInstanceState.putParcelableArrayList("mDataSource", mDataSource);
        savedInstanceState.putInt("mNum", mNum);
        savedInstanceState.putString("mTitle", mTitle);
        savedInstanceState.putString("mMessage", mMessage);
        savedInstanceState.putString("mTime", mTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void initToolbar() {
        if(mToolbar != null) {
            // Set a Toolbar to replace the ActionBar.
            setSupportActionBar(mToolbar);
            try { getSupportActionBar().setDisplayHomeAsUpEnabled(true); } catch (Exception e) { }
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        initToolbar();
        // Fill Admob adds
        initAdmob();
        // Create an empty array item
        if(savedInstanceState != null) {
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
            mNum = savedInstanceState.getInt("mNum");
            mTitle = savedInstanceState.getString("mTitle");
            mTime = savedInstanceState.getString("mTime");
            mMessage = savedInstanceState.getString("mMessage");
        }
        else {
            mDataSource = new ArrayList<Reward>();
            mNum = 0;
            mTitle = "";
            mTime = "";
            mMessage = "";
            // The extras are written by EventsListActivity.openEventDetails under the keys num,
            // title, time and message.
            Bundle bund = getIntent().getExtras();
            if(bund != null) {
                mNum = bund.getInt("num");
                mTitle = bund.getString("title");
                mTime = bund.getString("time");
                mMessage = bund.getString("message");
            }
        }
        // The three texts are shown before any request runs, so they appear even if the reward
        // request fails.
        setTitle(mTitle);
        final TextView timeTx = (TextView)findViewById(R.id.time_event);
        final TextView msgTx = (TextView)findViewById(R.id.message_event);
        timeTx.setText(mTime);
        msgTx.setText(mMessage);
        mListView = (RecyclerView)findViewById(R.id.listItem);
        // use a linear layout manager
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.scrollToPosition(0);
        mListView.setLayoutManager(llm);
        mListView.setHasFixedSize(true);
        final RewardAdapter adapter = new RewardAdapter(mDataSource);
        // specify an adapter
        mListView.setAdapter(adapter);
        final Revenge gEngine = (Revenge)getApplicationContext();
        setActIndVisibility(true);
        // The request starts 500 ms after onCreate and also runs after a restore, so restored rows
        // are replaced by a fresh reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mNum > 0) {
                    // Init Data
                    init();
                }
            }
        }, 500);
    }

    private void init() {
        final SimpleHttpTask task = new SimpleHttpTask();
        final Revenge gEngine = (Revenge)getApplicationContext();
        final Integer userID = (Integer)gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();
        final DataPack pack = new DataPack();
        pack.put("Num", String.valueOf(mNum));
        final String url2 = "https://"+gEngine.getPreference("string", "server", "")+"/event_reward/"+userID;
        final SimpleHttpRequest request = new SimpleHttpRequest("post", url2);
        request.setParam("Data", pack.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String responseData) {
                // Clearing first means a null or "KO" reply leaves the list empty rather than
                // showing the previous rows.
                mDataSource.clear();
                if((responseData != null) && !responseData.equals("KO")) {
                    try {
                        final HashMap<String, Parcelable> itemData = gEngine.getItemData();
                        // The reply is decoded with the same stored key used to build the request
                        // data, and must hold an integer Points total and a Rewards array.
                        final String raw = EncryptionUtils.decrypt(key, responseData);
                        final JSONObject objs = new JSONObject(raw);
                        final Integer points = objs.getInt("Points");
                        final JSONArray rewards = objs.getJSONArray("Rewards");
                        for(int i = 0; i < rewards.length(); i++){
                            final JSONObject jsonObject = rewards.getJSONObject(i);
                            final Integer pointsRw = jsonObject.getInt("Points");
                            final String item = jsonObject.getString("ItemName");
                            final Integer quality = jsonObject.getInt("ItemQuality");
                            // Money arrives as a string; a non-numeric value throws and, like any
                            // missing key, jumps to the catch with the rows added so far kept.
                            final Float money = Float.parseFloat(jsonObject.getString("Money"));
                            final Item itm = ((Item)itemData.get(item));
                            // A reward becomes an item row when ItemName is found in the item data
                            // and its quality is at least 1; otherwise it becomes a money row only
                            // if Money is above 0, and it is dropped if neither holds.
                            if((itm != null) && (quality >= 1)) {
                                // The last argument is 1 when the user's total reaches the
                                // reward's threshold: with Points 120, a reward at 100 gets 1 and
                                // one at 150 gets 0.
                                final Reward rw = new Reward(pointsRw, itm.getNameTx(), itm.getType(), quality, money, (points >= pointsRw ? 1 : 0));
                                mDataSource.add(rw);
                            }
                            else if(money > 0) {
                                final Reward rw = new Reward(pointsRw, "", "MONEY", 0, money, (points >= pointsRw ? 1 : 0));
                                mDataSource.add(rw);
                            }
                        }
                        // Counted before the header row is added, so three rewards give a label
                        // ending in (3) and a list of four rows.
                        final Integer n = mDataSource.size();
                        if(n > 0) {
                            // Add progress info to data source array
                            final Reward rwInfo = new Reward();
                            rwInfo.setName(getString(R.string.reward_progress)+" ("+n+")");
                            rwInfo.setPoints(points);
                            // Index 0 puts the progress row above the rewards, which keep the
                            // order the server sent them in.
                            mDataSource.add(0, rwInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Runs for every reply, including KO and parse failures, so the adapter always
                // shows the cleared or refilled list.
                mListView.getAdapter().notifyDataSetChanged();
                setActIndVisibility(false);
            }
            @Override
            public void onFail() {
                // A failed request leaves the list untouched and only shows a short error toast.
                setActIndVisibility(false);
                Toast.makeText(EventActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });
        task.execute(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the activity; other items go to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
