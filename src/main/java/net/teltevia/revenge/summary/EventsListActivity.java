/*
 * Lists the user's active missions using a fixed set of boxes in the layout: event 1 and events 10
 * to 14. All boxes are filled from one server reply and each is shown or hidden by its Enabled
 * flag. Half a second after onCreate, requestEvent posts to the event endpoint, decodes the reply
 * as a JSON array and routes each entry by its Num field to the views of the matching box. Event 1
 * shows a clan name and a logo drawn on a worker thread; events 10 to 14 show a title and a
 * countdown. A tap on boxes 10 to 14 opens EventActivity with the box's number, its current time
 * and title texts, and a fixed message string.
 */
package net.teltevia.revenge.summary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsListActivity extends AdmobActivity {
    private static final String TAG = "EventsListActivity";
    /**
     * Views for event 1: the outer box, its countdown text, and an info panel with clan logo, name
     * and full clan name; the panel is hidden when the reply carries an empty name.
     */
    private FrameLayout mEvent1;
    private TextView mEvent1Time;
    private FrameLayout mEvent1Info;
    private ImageView mEvent1Logo;
    private TextView mEvent1Name;
    private TextView mEvent1Clan;
    /**
     * Each of events 10 to 14 has the same trio of views: the clickable box, its countdown text
     * and its title text.
     */
    private FrameLayout mEvent10;
    private TextView mEvent10Time;
    private TextView mTitleEvent10;
    private FrameLayout mEvent11;
    private TextView mEvent11Time;
    private TextView mTitleEvent11;
    private FrameLayout mEvent12;
    private TextView mEvent12Time;
    private TextView mTitleEvent12;
    private FrameLayout mEvent13;
    private TextView mEvent13Time;
    private TextView mTitleEvent13;
    private FrameLayout mEvent14;
    private TextView mEvent14Time;
    private TextView mTitleEvent14;
    private Toolbar mToolbar;

    /**
     * Runs only when the layout has a toolbar; it then becomes the action bar and gets an up
     * button, which onOptionsItemSelected handles.
     */
    private void initToolbar() {
        if(mToolbar != null) {
            // Set a Toolbar to replace the ActionBar.
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        initToolbar();
        // Fill Admob adds
        initAdmob();
        // Set Title
        setTitle(getString(R.string.missions));
        final Revenge gEngine = (Revenge)getApplicationContext();
        // Data binding
        mEvent1 = (FrameLayout)findViewById(R.id.event1);
        mEvent1Time = (TextView)findViewById(R.id.event1Time);
        mEvent1Info = (FrameLayout)findViewById(R.id.event1info);
        mEvent1Logo = (ImageView)findViewById(R.id.event1logo);
        mEvent1Name = (TextView)findViewById(R.id.event1name);
        mEvent1Clan = (TextView)findViewById(R.id.event1clan);
        mEvent10 = (FrameLayout)findViewById(R.id.event10);
        mEvent10Time = (TextView)findViewById(R.id.event10Time);
        mTitleEvent10 = (TextView)findViewById(R.id.title_event10);
        mEvent11 = (FrameLayout)findViewById(R.id.event11);
        mEvent11Time = (TextView)findViewById(R.id.event11Time);
        mTitleEvent11 = (TextView)findViewById(R.id.title_event11);
        mEvent12 = (FrameLayout)findViewById(R.id.event12);
        mEvent12Time = (TextView)findViewById(R.id.event12Time);
        mTitleEvent12 = (TextView)findViewById(R.id.title_event12);
        mEvent13 = (FrameLayout)findViewById(R.id.event13);
        mEvent13Time = (TextView)findViewById(R.id.event13Time);
        mTitleEvent13 = (TextView)findViewById(R.id.title_event13);
        mEvent14 = (FrameLayout)findViewById(R.id.event14);
        mEvent14Time = (TextView)findViewById(R.id.event14Time);
        mTitleEvent14 = (TextView)findViewById(R.id.title_event14);
        // Set Click listeners for mission boxes
        mEvent10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number 10 is the value EventActivity later posts to fetch this box's
                // rewards.
                openEventDetails(10,
                                 mEvent10Time.getText().toString(),
                                 mTitleEvent10.getText().toString(),
                                 getString(R.string.message_event10));
            }
        });
        mEvent11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventDetails(11,
                        mEvent11Time.getText().toString(),
                        mTitleEvent11.getText().toString(),
                        getString(R.string.message_event11));
            }
        });
        mEvent12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventDetails(12,
                        mEvent12Time.getText().toString(),
                        mTitleEvent12.getText().toString(),
                        getString(R.string.message_event12));
            }
        });
        mEvent13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventDetails(13,
                        mEvent13Time.getText().toString(),
                        mTitleEvent13.getText().toString(),
                        getString(R.string.message_event13));
            }
        });
        mEvent14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventDetails(14,
                        mEvent14Time.getText().toString(),
                        mTitleEvent14.getText().toString(),
                        getString(R.string.message_event14));
            }
        });
        // Set Activity indicator visible
        setActIndVisibility(true);
        // Request data to server
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestEvent();
            }
        }, 500);
    }

    /**
     * Passes the four values as extras under the keys num, title, time and message, which
     * EventActivity.onCreate reads back.
     */
    private void openEventDetails(Integer num, String time, String title, String message) {
        final Intent intent = new Intent(this, EventActivity.class);
        intent.putExtra("num", num);
        intent.putExtra("title", title);
        intent.putExtra("time", time);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    private void requestEvent() {
        final SimpleHttpTask task = new SimpleHttpTask();
        final Revenge gEngine = (Revenge)getApplicationContext();
        final Integer userID = (Integer)gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();
        final DataPack pack = new DataPack();
        pack.put("Null", "0");
        final String url2 = "https://"+gEngine.getPreference("string", "server", "")+"/event/"+userID;
        final SimpleHttpRequest request = new SimpleHttpRequest("post", url2);
        request.setParam("Data", pack.getData(key));
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String responseData) {
                // A null or "KO" reply changes no box, so every box keeps its layout visibility
                // and text.
                if((responseData != null) && !responseData.equals("KO")) {
                    try {
                        // The reply is decoded with the stored key and must be a JSON array of
                        // objects, each with integer Num and Enabled fields.
                        final String raw = EncryptionUtils.decrypt(key, responseData);
                        final JSONArray objs = new JSONArray(raw);
                        // Entries are applied in order; a Num other than 1 or 10 to 14 is skipped,
                        // and when two entries share a Num the later one wins.
                        for(int i = 0; i < objs.length(); i++) {
                            final JSONObject jsonObject = objs.getJSONObject(i);
                            final Integer num = jsonObject.getInt("Num");
                            final Integer enabled = jsonObject.getInt("Enabled");
                            if(num == 1) {
                                // Only Enabled equal to 1 shows the box; any other value hides it
                                // with GONE.
                                if(enabled == 1) {
                                    final String name = jsonObject.getString("Name");
                                    final String clanFullName = jsonObject.getString("ClanFullName");
                                    final String clanLogo = jsonObject.getString("ClanName");
                                    final Integer clanColor = jsonObject.getInt("ClanColor");
                                    Integer timeLeft = jsonObject.getInt("Hours");
                                    final Integer min = jsonObject.getInt("Minutes");
                                    // Integer division gives whole days: Hours 50 and Minutes 5
                                    // give 2 days and 50 - 48 = 2 hours, shown as 2g 2h 5m; under
                                    // 24 hours days is 0 and the hours stay as sent.
                                    final Integer days = (timeLeft / 24);
                                    if(days > 0) { timeLeft = (timeLeft - (days * 24)); }
                                    mEvent1Time.setText(getString(R.string.time_event1)+" "+days+"g "+timeLeft+"h "+min+"m");
                                    // An empty name hides the info panel but still shows the box
                                    // with its countdown.
                                    if((name != null) && !name.isEmpty()) {
                                        mEvent1Name.setText(name);
                                        mEvent1Clan.setText(clanFullName);
                                        // The logo is drawn off the main thread and then set on
                                        // the UI thread. ClanName is parsed as an integer on that
                                        // thread, and a value that is not a number leaves the logo
                                        // unset.
                                        new Thread() {
                                            public void run() {
                                                final Bitmap logo;
                                                try {
                                                    logo = gEngine.drawLogoForRow(Integer.parseInt(clanLogo), clanColor);
                                                }
                                                catch (NumberFormatException e) {
                                                    Log.w(TAG, "Invalid clan logo value", e);
                                                    return;
                                                }
                                                // Show clan logo on the UI thread
                                                if(logo != null) {
                                                    // When drawLogoForRow returns null the image view
                                                    // keeps whatever it already held.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mEvent1Logo.setImageBitmap(logo);
                                                        }
                                                    });
                                                }
                                            }
                                        }.start();
                                        // The panel is shown at once, before the logo thread
                                        // finishes, so the name and clan appear first and the logo
                                        // follows.
                                        mEvent1Info.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        mEvent1Info.setVisibility(View.GONE);
                                    }
                                    // The box is shown whether or not the info panel is.
                                    mEvent1.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mEvent1.setVisibility(View.GONE);
                                }
                            }
                            else if(num == 10) {
                                // Events 10 to 14 share this logic and differ only in the views
                                // they write.
                                if(enabled == 1) {
                                    final String eventName = jsonObject.getString("Event");
                                    // Expire is counted in seconds: 93784 gives 1563 minutes, then
                                    // 26 hours and 3 spare minutes, then 1 day and 2 hours, shown
                                    // as 1g 2h 3m; seconds under a full minute are dropped.
                                    final Integer expire = jsonObject.getInt("Expire");
                                    if(expire > 0) {
                                        final Integer min = (expire / 60);
                                        final Integer hrs = (min / 60);
                                        final Integer minT = (min - (hrs * 60));
                                        final Integer days = (hrs / 24);
                                        Integer hrsT = hrs;
                                        if(days > 0) { hrsT = (hrs - (days * 24)); }
                                        mEvent10Time.setText(getString(R.string.time_event1)+" "+days+"g "+hrsT+"h "+minT+"m");
                                    }
                                    else {
                                        // A zero or negative Expire shows the time_eventF text
                                        // after the prefix instead of a countdown.
                                        mEvent10Time.setText(getString(R.string.time_event1)+" "+getString(R.string.time_eventF));
                                    }
                                    // This text is what a tap on the box later passes to
                                    // EventActivity as its title.
                                    mTitleEvent10.setText(eventName);
                                    mEvent10.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mEvent10.setVisibility(View.GONE);
                                }
                            }
                            else if(num == 11) {
                                // Same handling as event 10, writing the event 11 views.
                                if(enabled == 1) {
                                    final String eventName = jsonObject.getString("Event");
                                    final Integer expire = jsonObject.getInt("Expire");
                                    if(expire > 0) {
                                        final Integer min = (expire / 60);
                                        final Integer hrs = (min / 60);
                                        final Integer minT = (min - (hrs * 60));
                                        final Integer days = (hrs / 24);
                                        Integer hrsT = hrs;
                                        if(days > 0) { hrsT = (hrs - (days * 24)); }
                                        mEvent11Time.setText(getString(R.string.time_event1)+" "+days+"g "+hrsT+"h "+minT+"m");
                                    }
                                    else {
                                        mEvent11Time.setText(getString(R.string.time_event1)+" "+getString(R.string.time_eventF));
                                    }
                                    mTitleEvent11.setText(eventName);
                                    mEvent11.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mEvent11.setVisibility(View.GONE);
                                }
                            }
                            else if(num == 12) {
                                // Same handling as event 10, writing the event 12 views.
                                if(enabled == 1) {
                                    final String eventName = jsonObject.getString("Event");
                                    final Integer expire = jsonObject.getInt("Expire");
                                    if(expire > 0) {
                                        final Integer min = (expire / 60);
                                        final Integer hrs = (min / 60);
                                        final Integer minT = (min - (hrs * 60));
                                        final Integer days = (hrs / 24);
                                        Integer hrsT = hrs;
                                        if(days > 0) { hrsT = (hrs - (days * 24)); }
                                        mEvent12Time.setText(getString(R.string.time_event1)+" "+days+"g "+hrsT+"h "+minT+"m");
                                    }
                                    else {
                                        mEvent12Time.setText(getString(R.string.time_event1)+" "+getString(R.string.time_eventF));
                                    }
                                    mTitleEvent12.setText(eventName);
                                    mEvent12.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mEvent12.setVisibility(View.GONE);
                                }
                            }
                            else if(num == 13) {
                                // Same handling as event 10, writing the event 13 views.
                                if(enabled == 1) {
                                    final String eventName = jsonObject.getString("Event");
                                    final Integer expire = jsonObject.getInt("Expire");
                                    if(expire > 0) {
                                        final Integer min = (expire / 60);
                                        final Integer hrs = (min / 60);
                                        final Integer minT = (min - (hrs * 60));
                                        final Integer days = (hrs / 24);
                                        Integer hrsT = hrs;
                                        if(days > 0) { hrsT = (hrs - (days * 24)); }
                                        mEvent13Time.setText(getString(R.string.time_event1)+" "+days+"g "+hrsT+"h "+minT+"m");
                                    }
                                    else {
                                        mEvent13Time.setText(getString(R.string.time_event1)+" "+getString(R.string.time_eventF));
                                    }
                                    mTitleEvent13.setText(eventName);
                                    mEvent13.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mEvent13.setVisibility(View.GONE);
                                }
                            }
                            else if(num == 14) {
                                // Same handling as event 10, writing the event 14 views.
                                if(enabled == 1) {
                                    final String eventName = jsonObject.getString("Event");
                                    final Integer expire = jsonObject.getInt("Expire");
                                    if(expire > 0) {
                                        final Integer min = (expire / 60);
                                        final Integer hrs = (min / 60);
                                        final Integer minT = (min - (hrs * 60));
                                        final Integer days = (hrs / 24);
                                        Integer hrsT = hrs;
                                        if(days > 0) { hrsT = (hrs - (days * 24)); }
                                        mEvent14Time.setText(getString(R.string.time_event1)+" "+days+"g "+hrsT+"h "+minT+"m");
                                    }
                                    else {
                                        mEvent14Time.setText(getString(R.string.time_event1)+" "+getString(R.string.time_eventF));
                                    }
                                    mTitleEvent14.setText(eventName);
                                    mEvent14.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mEvent14.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any missing key or bad value stops the loop here; boxes handled before
                        // the failing entry keep their new state, and later entries are not
                        // applied.
                        Log.e(TAG, "Failed to read event list", ex);
                    }
                }
                // Reached for every reply, so the indicator is hidden whether or not the data was
                // usable.
                setActIndVisibility(false);
            }
            @Override
            public void onFail() {
                // A failed request only hides the indicator; no message is shown and the boxes
                // keep their layout state.
                setActIndVisibility(false);
            }
        });
        task.execute(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes this screen; other items go to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
