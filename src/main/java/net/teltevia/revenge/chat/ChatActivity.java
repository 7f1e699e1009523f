/*
 * Shows four chat sections (gang, affiliate gang, city and a fixed "Global" topic) over one Xserv
 * connection. Each section has its own list of Chat rows, with the newest row at index 0, and one
 * RecyclerView shows whichever list mDataCurrent points to. onResume schedules openChat, which
 * derives channel names from stored clan and location values, saves them in the chat_gang,
 * chat_aff_gang and chat_city preferences and connects; OnOpenConnection then subscribes to those
 * stored channels and enables the buttons. Live messages and history batches go through addMessage
 * and addDataSource, which route each row to a list by comparing its topic with the stored channel
 * preferences. The counter inHistoring tracks history loads in flight and, while above zero,
 * blocks both live display and sending.
 */
package net.teltevia.revenge.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mi.xserv.Xserv;

import java.util.ArrayList;
import java.util.Date;

import net.teltevia.revenge.BaseActivity;
import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.DateUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Xserv event listener in openChat. Its callbacks are synchronized on the
 * activity, as are openChat, closeChat, addDataSource and the clear helpers, so history threads
 * and connection events do not interleave list changes.
 */
public class ChatActivity extends BaseActivity implements Xserv.OnXservEventListener {
    private static final String TAG = "ChatActivity";
    /**
     * Cap per section list. Once a list holds 100 or more rows, its oldest row (the last index) is
     * removed before a new row is added at index 0.
     */
    private static final int MAX_CHAT_MESSAGE = 100;

    //ui components
    private TextView mChatTitleView;
    private ImageButton mChatBtnGang;
    private ImageButton mChatBtnAffGang;
    private ImageButton mChatBtnCity;
    private ImageButton mChatBtnGlobal;
    private EditText mChatTextView;
    private Button mChatBtnSend;
    private RecyclerView mListViewChat;
    private MessageChatAdapter mChatArrayAdapter;

    /**
     * Replaced by a new instance in openChat on every reconnect and null before the first run,
     * which is why most uses check it or its isConnected state first.
     */
    private Xserv mXserv = null;

    private ArrayList<Chat> mDataChatGang;
    private ArrayList<Chat> mDataChatAffGang;
    private ArrayList<Chat> mDataChatCity;
    private ArrayList<Chat> mDataChatGlobal;

    /**
     * Alias of one of the four section lists, assigned by reference in changeAdapterMode. The send
     * button and addDataSource identify the active section by comparing references with ==, so the
     * lists must not be swapped for new objects while the adapter shows them.
     */
    private ArrayList<Chat> mDataCurrent;

    private final MessageChatAdapter.OnAdapterClickListener mOnchatAdapterClickListener = new MessageChatAdapter.OnAdapterClickListener() {
        @Override
        public void onItemLongClick(View v, int position) {
            Revenge gEngine = (Revenge) getApplicationContext();

            onCloseKeyboard();

            if(mDataCurrent!=null && mDataCurrent.size()>position){
                Chat data = null;
                try{
                    data = mDataCurrent.get(position);
                }catch (Exception e){
                    data = null;
                }
                if(data!=null){
                    gEngine.copyOnClip(data.getMessage());
                    Toast.makeText(ChatActivity.this, getString(R.string.copy_clip), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Builds a context menu for the tapped row. A message that parses as "lat,lon" is treated
        // as a position and offers only the map entry. Any other message offers user actions only
        // when its author id is above zero and differs from the local user_id preference, so the
        // local user's own messages open nothing.
        public void onItemClick(View v, int position) {
            final Revenge gEngine = (Revenge) getApplicationContext();

            onCloseKeyboard();

            if(mDataCurrent!=null && mDataCurrent.size()>position){
                Chat data = null;
                try{
                    data = mDataCurrent.get(position);
                }catch (Exception e){
                    data = null;
                }
                if(data!=null){
                    Float user_pos_lat = Float.valueOf(0);
                    Float user_pos_lon = Float.valueOf(0);

                    boolean isPosition = false;
                    // For example, "45.5,9.2" gives lat 45.5 and lon 9.2. "hello" fails in
                    // parseFloat, and "45.5" alone fails at positions[1]; both exceptions are
                    // caught and leave isPosition false.
                    try{
                        String[] positions = data.getMessage().split(",");
                        user_pos_lat = Float.parseFloat(positions[0]);
                        user_pos_lon = Float.parseFloat(positions[1]);
                        isPosition = true;
                    }catch (Exception e){
                        isPosition = false;
                    }

                    Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);

                    final ArrayList<String> entries = new ArrayList<String>();
                    if(isPosition){
                        // A position with either coordinate exactly 0 adds no entry, so no dialog
                        // is shown for it.
                        if(user_pos_lat!=0 && user_pos_lon!=0){
                            entries.add(getString(R.string.goto_pos_city));
                        }
                    }else{
                        if(data.getUserId()>0 && !data.getUserId().equals(user_id)){
                            entries.add(getString(R.string.action_send_message));
                            // The boss entry is skipped when the author's clan id equals the local
                            // user id or the author's own id. For example, author 7 with clan id 7
                            // gets no boss entry.
                            if(!data.getClanId().equals(user_id) && !data.getClanId().equals(data.getUserId())){
                                entries.add(getString(R.string.action_send_message_to_boss));
                            }
                            if(gEngine.isInvitable(data.getUserId(), data.getClanId())){
                                entries.add(getString(R.string.action_invite_clan));
                                entries.add(getString(R.string.action_reverse_invite_clan));
                            }
                            entries.add(getString(R.string.info));
                        }
                    }
                    // No dialog opens when no entry applies. The final copies let the dialog
                    // callback use these values after this method has returned.
                    if(entries.size()>0) {
                        final Float tmp_lat = user_pos_lat;
                        final Float tmp_lon = user_pos_lon;
                        final Chat tmp = data;

                        DialogUtils.alertChoiceDialog(ChatActivity.this, data.getName(), entries, new DialogUtils.OnAlertDialogListener() {
                            @Override
                            public void onOk(String value) {
                                // The choice is matched by its displayed label against the same
                                // string resources used to build the list, so those labels must
                                // stay distinct from each other.
                                if (value.equals(getString(R.string.goto_pos_city))) {
                                    // Coordinates are stored as strings through String.valueOf;
                                    // for example, 45.5f becomes "45.5". Empty strings are then
                                    // passed to saveCityAndCountryPos before the map is opened.
                                    gEngine.setPreference("string", "user_pos_lat", String.valueOf(tmp_lat));
                                    gEngine.setPreference("string", "user_pos_lon", String.valueOf(tmp_lon));
                                    gEngine.saveCityAndCountryPos("", "", "");

                                    goToMapUserPos(true);
                                } else if(value.equals(getString(R.string.action_send_message))){
                                    Intent intent = new Intent(ChatActivity.this, MessageWriteActivity.class);
                                    intent.putExtra("ToID", tmp.getUserId());
                                    intent.putExtra("ToName", tmp.getName());
                                    startActivity(intent);
                                } else if(value.equals(getString(R.string.action_send_message_to_boss))){
                                    Intent intent = new Intent(ChatActivity.this, MessageWriteActivity.class);
                                    // The boss message is addressed to the author's clan id rather
                                    // than to a user id, and it is labelled with the clan's full
                                    // name.
                                    intent.putExtra("ToID", tmp.getClanId());
                                    intent.putExtra("ToName", getString(R.string.to_clan_boss)+" "+tmp.getClanFullName());
                                    startActivity(intent);
                                } else if(value.equals(getString(R.string.action_invite_clan))){
                                    gEngine.requestClanInvite(ChatActivity.this, null, tmp.getUserId());
                                } else if(value.equals(getString(R.string.action_reverse_invite_clan))){
                                    gEngine.requestReverseClanInvite(ChatActivity.this, null, tmp.getUserId());
                                } else if(value.equals(getString(R.string.info))){
                                    gEngine.dialogInfo(ChatActivity.this, tmp.getUserId(), tmp.getClanId(), false);
                                }
                            }

                            @Override
                            public void onCancel(String value) {

                            }
                        }).show();
                    }
                }
            }
        }
    };

    /**
     * Number of history loads in flight. It is raised on each rc 1 / op 201 reply and lowered when
     * the matching op 203 reply is handled. While non-zero, OnReceiveMessages drops live rows and
     * the send button does nothing.
     */
    private Integer inHistoring = 0;
    /**
     * Set in onDestroy so that the delayed openChat posted by onResume does not run after the
     * activity is gone.
     */
    private boolean mDestroyed = false;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("mDataChatGang", mDataChatGang);
        savedInstanceState.putParcelableArrayList("mDataChatAffGang", mDataChatAffGang);
        savedInstanceState.putParcelableArrayList("mDataChatCity", mDataChatCity);
        savedInstanceState.putParcelableArrayList("mDataChatGlobal", mDataChatGlobal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Revenge gEngine = (Revenge) getApplicationContext();

        if(savedInstanceState != null){
            this.mDataChatGang = savedInstanceState.getParcelableArrayList("mDataChatGang");
            this.mDataChatAffGang = savedInstanceState.getParcelableArrayList("mDataChatAffGang");
            this.mDataChatCity = savedInstanceState.getParcelableArrayList("mDataChatCity");
            this.mDataChatGlobal = savedInstanceState.getParcelableArrayList("mDataChatGlobal");
        }else{
            this.mDataChatGang = new ArrayList<Chat>();
            this.mDataChatAffGang = new ArrayList<Chat>();
            this.mDataChatCity = new ArrayList<Chat>();
            this.mDataChatGlobal = new ArrayList<Chat>();
        }

        mChatTitleView = (TextView) findViewById(R.id.textChat);
        mChatBtnGang = (ImageButton) findViewById(R.id.btnGang);
        mChatBtnAffGang = (ImageButton) findViewById(R.id.btnAffGang);
        mChatBtnCity = (ImageButton) findViewById(R.id.btnCity);
        mChatBtnGlobal = (ImageButton) findViewById(R.id.btnGlobal);
        mChatTextView = (EditText) findViewById(R.id.textMsg);
        mChatBtnSend = (Button) findViewById(R.id.btnSend);

        // Alpha marks the selected section: 1.0 for the active button and 0.6 for the rest,
        // matching the global adapter chosen below.
        Revenge.setAlpha(mChatBtnGang, 0.6f);
        Revenge.setAlpha(mChatBtnAffGang, 0.6f);
        Revenge.setAlpha(mChatBtnCity, 0.6f);
        Revenge.setAlpha(mChatBtnGlobal, 1.0f);

        // The section and send buttons stay disabled until OnOpenConnection enables them.
        enableButtons(false);

        this.mListViewChat = (RecyclerView) findViewById(R.id.listChat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        this.mListViewChat.setLayoutManager(layoutManager);
        this.mListViewChat.setHasFixedSize(false);

        // Must run after the lists exist and the layout manager is set, because it builds the
        // adapter on the chosen list and assigns mDataCurrent.
        changeAdapterMode("global");

        this.mListViewChat.setItemAnimator(new DefaultItemAnimator());

        mChatBtnGang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChatSection("gang");
            }
        });

        mChatBtnAffGang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChatSection("gang_aff");
            }
        });

        mChatBtnCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChatSection("city");
            }
        });

        mChatBtnGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChatSection("global");
            }
        });

        mChatBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target channel depends on which list is on screen. Gang, affiliate and city
                // map to their stored channel preferences; anything else maps to the literal
                // "Global" topic, which addDataSource and OnOpenConnection also use.
                String text = ChatActivity.this.mChatTextView.getText().toString();

                String current_channel = gEngine.getPreference("string", "chat_gang", "").toString();
                String current_type = "gang";
                String channelAffGang = gEngine.getPreference("string", "chat_aff_gang", "").toString();
                String channelCity = gEngine.getPreference("string", "chat_city", "").toString();

                if(mDataCurrent == mDataChatGang){
                    current_type = "gang";
                }else if(mDataCurrent == mDataChatAffGang){
                    current_type = "gang_aff";
                    current_channel = channelAffGang;
                }else if(mDataCurrent == mDataChatCity){
                    current_type = "city";
                    current_channel = channelCity;
                }else {
                    current_type = "global";
                    current_channel = "Global";
                }

                // Sending needs non-empty text, a non-empty channel (all three channel preferences
                // are blank after closeChat) and no history load in progress. The input field is
                // cleared before sendMessage runs.
                if(!text.isEmpty() && !current_channel.isEmpty() && inHistoring==0){
                    ChatActivity.this.mChatTextView.setText("");
                    sendMessage(current_channel, current_type, text);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // openChat runs one second after each resume rather than at once. The mDestroyed check
        // stops it if the activity was destroyed during that delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mDestroyed){
                    openChat();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so a pending delayed openChat is skipped. closeChat then
        // disconnects and blanks the channel preferences.
        mDestroyed = true;
        closeChat();

        super.onDestroy();
    }

    /**
     * Gang channel name. It is the first 25 characters of EncryptionUtils.md5 of my_clan_full_name
     * when that is set, otherwise of clan_full_name. With both names set, the gang and affiliate
     * channels therefore come from different names.
     */
    private String getChannelGang(){
        Revenge gEngine = (Revenge) getApplicationContext();

        String clan_full_name = gEngine.getPreference("string", "clan_full_name", "").toString();
        String clan_full_name_aff = gEngine.getPreference("string", "my_clan_full_name", "").toString();
        String current = clan_full_name_aff;
        if(current.isEmpty()){
            current = clan_full_name;
        }
        return EncryptionUtils.md5(current).substring(0, 25);
    }

    /**
     * The affiliate channel exists only when my_clan_full_name is set, and it is then derived from
     * clan_full_name using the same 25-character md5 prefix. Otherwise it is an empty string,
     * which openChat uses to hide the affiliate button.
     */
    private String getChannelAffGang(){
        Revenge gEngine = (Revenge) getApplicationContext();

        String clan_full_name = gEngine.getPreference("string", "clan_full_name", "").toString();
        String clan_full_name_aff = gEngine.getPreference("string", "my_clan_full_name", "").toString();
        if(!clan_full_name_aff.isEmpty()){
            return EncryptionUtils.md5(clan_full_name).substring(0, 25);
        }
        return "";
    }

    /**
     * City channel from city, admin area and country, joined with no separator. These come from
     * the stored position values unless the city or country is empty, in which case all three come
     * from the other getters. For example, "Rome", "Lazio" and "Italy" are hashed as
     * "RomeLazioItaly".
     */
    private String getChannelCity(){
        Revenge gEngine = (Revenge) getApplicationContext();

        String city = gEngine.getCityPos();
        String state = gEngine.getAdminAreaPos();
        String country = gEngine.getCountryPos();

        if(city.isEmpty() || country.isEmpty()){
            city = gEngine.getCity();
            state = gEngine.getAdminArea();
            country = gEngine.getCountry();
        }

        return EncryptionUtils.md5(city+state+country).substring(0, 25);
    }

    /**
     * True between changeChatSection and closeChatSection. saveLastMessageID records last-seen ids
     * only while this is true.
     */
    private boolean isOpen;

    /**
     * Clears isOpen, so rows arriving afterwards no longer advance the saved last-seen id of any
     * section.
     */
    public void closeChatSection(){
        Logger.d(TAG, "close menu chat");

        isOpen = false;
    }

    /**
     * Switches the shown list only when the target differs from the current list and the client is
     * connected; otherwise the view is left as it was. Unknown section names fall into the global
     * branch. Afterwards, the top row (index 0) of whatever list is now current is saved as last
     * seen under the given section name.
     */
    public void changeChatSection(String section){
        Logger.d(TAG, "open menu chat "+section);

        isOpen = true;
        switch (section){
            case "gang":
                if(mDataCurrent != mDataChatGang && (mXserv != null && mXserv.isConnected())){
                    mChatTitleView.setText(getString(R.string.clan));

                    Revenge.setAlpha(mChatBtnGang, 1.0f);
                    Revenge.setAlpha(mChatBtnAffGang, 0.6f);
                    Revenge.setAlpha(mChatBtnCity, 0.6f);
                    Revenge.setAlpha(mChatBtnGlobal, 0.6f);

                    changeAdapterMode("gang");
                    setFlapRight(false, "gang");
                }
                break;
            case "gang_aff":
                if(mDataCurrent != mDataChatAffGang && (mXserv != null && mXserv.isConnected())){
                    mChatTitleView.setText(getString(R.string.affiliate));

                    Revenge.setAlpha(mChatBtnGang, 0.6f);
                    Revenge.setAlpha(mChatBtnAffGang, 1.0f);
                    Revenge.setAlpha(mChatBtnCity, 0.6f);
                    Revenge.setAlpha(mChatBtnGlobal, 0.6f);

                    changeAdapterMode("gang_aff");
                    setFlapRight(false, "gang_aff");
                }
                break;
            case "city":
                if(mDataCurrent != mDataChatCity && (mXserv != null && mXserv.isConnected())){
                    mChatTitleView.setText(getString(R.string.city));

                    Revenge.setAlpha(mChatBtnGang, 0.6f);
                    Revenge.setAlpha(mChatBtnAffGang, 0.6f);
                    Revenge.setAlpha(mChatBtnCity, 1.0f);
                    Revenge.setAlpha(mChatBtnGlobal, 0.6f);

                    changeAdapterMode("city");
                    setFlapRight(false, "city");
                }
                break;
            default:
                if(mDataCurrent != mDataChatGlobal && (mXserv != null && mXserv.isConnected())){
                    mChatTitleView.setText(getString(R.string.global));

                    Revenge.setAlpha(mChatBtnGang, 0.6f);
                    Revenge.setAlpha(mChatBtnAffGang, 0.6f);
                    Revenge.setAlpha(mChatBtnCity, 0.6f);
                    Revenge.setAlpha(mChatBtnGlobal, 1.0f);

                    changeAdapterMode("global");
                    setFlapRight(false, "global");
                }
                break;
        }

        if(mDataCurrent.size()>0){
            Chat lastData = mDataCurrent.get(0);
            saveLastMessageID(section, lastData.getId(), lastData.getTimestamp());
        }
    }

    /**
     * Builds a new adapter on the chosen list each time and registers the click listener again. It
     * then points mDataCurrent at that same list object, so reference checks elsewhere match.
     */
    private void changeAdapterMode(String mode){
        switch (mode){
            case "gang":
                this.mChatArrayAdapter = new MessageChatAdapter(this.mDataChatGang);
                this.mListViewChat.setAdapter(this.mChatArrayAdapter);
                this.mChatArrayAdapter.setOnAdapterClickListener(mOnchatAdapterClickListener);
                mDataCurrent = this.mDataChatGang;
                break;
            case "gang_aff":
                this.mChatArrayAdapter = new MessageChatAdapter(this.mDataChatAffGang);
                this.mListViewChat.setAdapter(this.mChatArrayAdapter);
                this.mChatArrayAdapter.setOnAdapterClickListener(mOnchatAdapterClickListener);
                mDataCurrent = this.mDataChatAffGang;
                break;
            case "city":
                this.mChatArrayAdapter = new MessageChatAdapter(this.mDataChatCity);
                this.mListViewChat.setAdapter(this.mChatArrayAdapter);
                this.mChatArrayAdapter.setOnAdapterClickListener(mOnchatAdapterClickListener);
                mDataCurrent = this.mDataChatCity;
                break;
            default:
                this.mChatArrayAdapter = new MessageChatAdapter(this.mDataChatGlobal);
                this.mListViewChat.setAdapter(this.mChatArrayAdapter);
                this.mChatArrayAdapter.setOnAdapterClickListener(mOnchatAdapterClickListener);
                mDataCurrent = this.mDataChatGlobal;
                break;
        }
    }

    /**
     * The send button changes both its enabled state and its alpha. The section buttons change
     * only their enabled state, because their alpha marks the selected section.
     */
    private void enableButtons(boolean enabled){
        if(enabled){
            mChatBtnSend.setEnabled(true);
            Revenge.setAlpha(mChatBtnSend, 1f);

            mChatBtnGang.setEnabled(true);
            mChatBtnAffGang.setEnabled(true);
            mChatBtnCity.setEnabled(true);
            mChatBtnGlobal.setEnabled(true);
        }else{
            mChatBtnSend.setEnabled(false);
            Revenge.setAlpha(mChatBtnSend, 0.6f);

            mChatBtnGang.setEnabled(false);
            mChatBtnAffGang.setEnabled(false);
            mChatBtnCity.setEnabled(false);
            mChatBtnGlobal.setEnabled(false);
        }
    }

    /**
     * Hides the soft keyboard using the input field's window token. HIDE_NOT_ALWAYS leaves the
     * keyboard open if it was shown with SHOW_FORCED.
     */
    public void onCloseKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(this.mChatTextView!=null){
            imm.hideSoftInputFromWindow(this.mChatTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * True until openChat first finds an affiliate channel. That first call forces one logo redraw
     * regardless of the stored previous values.
     */
    private boolean mFirst = true;
    /**
     * Redraws the gang button image from my_clan_name, parsed as an integer, and my_clan_color. It
     * skips the redraw when both match the stored prev_ values and this is not the first call.
     * Nothing happens while the name is empty or the color is 0. The bitmap is set through
     * runOnUiThread.
     */
    private void updateLogoGang(boolean first){
        Revenge gEngine = (Revenge) getApplicationContext();

        String my_clan_name = gEngine.getPreference("string", "my_clan_name","").toString();
        Integer my_clan_color = (Integer) gEngine.getPreference("int", "my_clan_color", 0);
        String prev_my_clan_name = (String) gEngine.getPreference("string", "prev_my_clan_name", "1");
        Integer prev_my_clan_color = (Integer) gEngine.getPreference("int", "prev_my_clan_color", -1);

        if(!my_clan_name.isEmpty() && my_clan_color != 0){
            if(my_clan_name.equals(prev_my_clan_name) && my_clan_color.equals(prev_my_clan_color) && !first){
                return;
            }

            // The values are stored before drawing, so a later call with unchanged values returns
            // early even if drawLogoBig returned null this time.
            gEngine.setPreference("string", "prev_my_clan_name", my_clan_name);
            gEngine.setPreference("int", "prev_my_clan_color", my_clan_color);

            Logger.d(TAG, "update logo chat");

            final Bitmap logo = gEngine.drawLogoBig(Integer.parseInt(my_clan_name), my_clan_color);
            if(logo!=null){
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChatBtnGang.setImageBitmap(logo);
                    }
                });
            }
        }
    }

    /**
     * Connects or re-subscribes based on the current clan and location values, and returns without
     * acting when the gang or city channel is empty. With no client, or a disconnected one, it
     * tears everything down, clears all lists and starts a new connection. With a live connection
     * it only swaps the channels whose names changed.
     */
    public synchronized void openChat(){
        Revenge gEngine = (Revenge) getApplicationContext();

        String channelGang = getChannelGang();
        String channelAffGang = getChannelAffGang();
        String channelCity = getChannelCity();

        // Affiliate button visibility follows the affiliate channel; the logo is refreshed only
        // when that channel exists.
        if(channelAffGang.isEmpty()){
            mChatBtnAffGang.setVisibility(View.GONE);
        }else{
            mChatBtnAffGang.setVisibility(View.VISIBLE);
            this.updateLogoGang(mFirst);
            mFirst = false;
        }

        boolean connect = (mXserv == null || (!mXserv.isConnected()));
        if(channelGang == null || channelGang.isEmpty() || channelCity==null || channelCity.isEmpty()){
            return;
        }

        if(connect){
            // closeChat disconnects the old client and blanks the stored channels. The old
            // client's listener is then detached so its later callbacks do not reach this
            // activity, and inHistoring restarts at 0 for the new connection.
            closeChat();

            inHistoring = 0;
            clearChatGang();
            clearChatAffGang();
            clearChatCity();
            clearChatGloabal();

            if(mXserv!=null){
                mXserv.setOnEventListener(null);
            }

            this.mXserv = new Xserv(getString(R.string.xserv_app_id));
            this.mXserv.setOnEventListener(this);
            // The channels must be stored before connect, because OnOpenConnection reads these
            // preferences to decide what to subscribe to.
            gEngine.setPreference("string", "chat_gang", channelGang);
            gEngine.setPreference("string", "chat_aff_gang", channelAffGang);
            gEngine.setPreference("string", "chat_city", channelCity);
            this.mXserv.connect();
            Logger.d(TAG, "chat connection");
        }else{
            // For a live connection, each stored channel is compared with the fresh name. On a
            // change, the old channel is unsubscribed, its list cleared, the new name stored, and
            // the new name subscribed if non-empty. For example, moving to another city changes
            // only chat_city and leaves gang and global rows in place.
            String old_channelGang = gEngine.getPreference("string", "chat_gang", "").toString();
            String old_channelAffGang = gEngine.getPreference("string", "chat_aff_gang", "").toString();
            String old_channelCity = gEngine.getPreference("string", "chat_city", "").toString();

            if(!channelGang.equals(old_channelGang)){
                mXserv.unsubscribe(old_channelGang);
                clearChatGang();

                gEngine.setPreference("string", "chat_gang", channelGang);

                if(!channelGang.isEmpty()){
                    mXserv.subscribe(channelGang);
                    Logger.d(TAG, "chat gang join "+channelGang);
                }
            }

            if(!channelAffGang.equals(old_channelAffGang)){
                mXserv.unsubscribe(old_channelAffGang);
                clearChatAffGang();

                gEngine.setPreference("string", "chat_aff_gang", channelAffGang);

                if(!channelAffGang.isEmpty()){
                    mXserv.subscribe(channelAffGang);
                    Logger.d(TAG, "chat gang aff join "+channelAffGang);
                }
            }

            if(!channelCity.equals(old_channelCity)){
                mXserv.unsubscribe(old_channelCity);
                clearChatCity();

                gEngine.setPreference("string", "chat_city", channelCity);

                if(!channelCity.isEmpty()){
                    mXserv.subscribe(channelCity);
                    Logger.d(TAG, "chat city join "+channelCity);
                }
            }
        }
    }

    /**
     * Disables the buttons, disconnects any client and blanks the three channel preferences. After
     * this, addDataSource matches no gang, affiliate or city topic, while "Global" still matches
     * by its literal name.
     */
    public synchronized void closeChat(){
        Revenge gEngine = (Revenge) getApplicationContext();

        enableButtons(false);

        if(this.mXserv != null){
            this.mXserv.disconnect();
        }
        Logger.d(TAG, "chat disconnection");

        gEngine.setPreference("string", "chat_gang", "");
        gEngine.setPreference("string", "chat_aff_gang", "");
        gEngine.setPreference("string", "chat_city", "");
    }

    /**
     * Publishes text to a topic when the client is connected and shows an error toast otherwise.
     * Empty topic or text is ignored silently.
     */
    private void sendMessage(String topic, String current_type, String data){
        if(topic == null || topic.isEmpty() || data==null || data.isEmpty()){
            return;
        }
        if(this.mXserv == null || (!this.mXserv.isConnected())){
            Toast.makeText(ChatActivity.this, getString(R.string.alert_chat_error), Toast.LENGTH_SHORT).show();
            return;
        }

        Revenge gEngine = (Revenge) getApplicationContext();

        // The row carries the affiliated-clan identity only when the topic equals the stored gang
        // channel.
        Chat chatData = createMessage(topic.equals(gEngine.getPreference("string", "chat_gang", "").toString()), data);

        String channelAffGang = gEngine.getPreference("string", "chat_aff_gang", "").toString();
        if(topic.equals(channelAffGang) && channelAffGang.isEmpty()){
            chatData = null;
        }

        if(chatData != null){
            // Only the JSON form from getJsonMessage is published. The local lists are not touched
            // here; rows enter them only through addMessage.
            gEngine.trackEvent("chat", "send", current_type);

            JSONObject jsonData = chatData.getJsonMessage();
            mXserv.publish(topic, jsonData);
        }
    }

    /**
     * Builds an outgoing Chat from the stored user and clan preferences. For the gang channel, a
     * positive my_clan_id replaces the clan id, name, color and full name with the my_clan_*
     * values. The id, date text and timestamp are fixed as "to_send", an empty string and 0.
     */
    private Chat createMessage(boolean isGang, String data){
        if (data==null || data.isEmpty()){
            return null;
        }

        Revenge gEngine = (Revenge) getApplicationContext();

        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
        String user_name = (String) gEngine.getPreference("string", "name", "");
        Integer user_clan_id = (Integer) gEngine.getPreference("int", "clan_id", 0);
        String user_clan_name = (String) gEngine.getPreference("string", "clan_name", "1");
        Integer user_clan_color = (Integer) gEngine.getPreference("int", "clan_color", -1);
        String user_clan_full_name = (String) gEngine.getPreference("string", "clan_full_name", "");

        if(isGang){
            Integer user_clan_my_id = (Integer) gEngine.getPreference("int", "my_clan_id", 0);
            String user_clan_my_name = (String) gEngine.getPreference("string", "my_clan_name", "");
            Integer user_clan_my_color = (Integer) gEngine.getPreference("int", "my_clan_color", 0);
            String user_clan_my_full_name = (String) gEngine.getPreference("string", "my_clan_full_name", "");

            if(user_clan_my_id>0){
                user_clan_id = user_clan_my_id;
                user_clan_name = user_clan_my_name;
                user_clan_color = user_clan_my_color;
                user_clan_full_name = user_clan_my_full_name;
            }
        }

        return new Chat("to_send", user_id, user_clan_id, user_name, user_clan_full_name, user_clan_name, user_clan_color, data, "", 0l);
    }

    /**
     * Routes one row to the list whose stored channel equals the topic, checked in this order:
     * gang, affiliate, city, then the literal "Global". Within that list it trims the oldest row
     * at the cap, inserts the new row at index 0, puts a header above it when its id is the saved
     * last-seen id, then updates the saved last-seen id. A null row only trims.
     */
    private synchronized void addDataSource(String topic, Chat data, boolean refresh){
        Revenge gEngine = (Revenge) getApplicationContext();

        String old_channelGang = (String) gEngine.getPreference("string", "chat_gang", "");
        String old_channelAffGang = (String) gEngine.getPreference("string", "chat_aff_gang", "");
        String old_channelCity = (String) gEngine.getPreference("string", "chat_city", "");

        if(mDataChatGang != null && topic!=null && !topic.isEmpty() && topic.equals(old_channelGang)) {
            // At 100 rows, the last row is removed and the new one added, keeping 100. A header
            // insert can raise the count to 101 until the next row trims it again.
            if (mDataChatGang.size() >= MAX_CHAT_MESSAGE) {
                int index = mDataChatGang.size() - 1;
                mDataChatGang.remove(index);

                if (mDataCurrent == mDataChatGang && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();
                }
            }

            if (data != null) {
                mDataChatGang.add(0, data);

                // The header is inserted after the row, also at index 0. It therefore sits
                // directly above the message whose id matches the stored last-seen id for this
                // section, and newer rows later land above the header.
                if(isLastMessageID("gang", data.getId())){
                    mDataChatGang.add(0, new Chat("", getString(R.string.header_chat)));
                }

                saveLastMessageID("gang", data.getId(), data.getTimestamp());

                // The adapter is notified only for the list on screen. The view scrolls to the top
                // only when the top row was already visible, so a reader scrolled into older rows
                // keeps their place.
                if (mDataCurrent == mDataChatGang && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();

                    LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mListViewChat.getLayoutManager());
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    if(firstVisibleItem==0){
                        mListViewChat.scrollToPosition(0);
                    }
                }
            }
        }else if(mDataChatAffGang != null && topic!=null && !topic.isEmpty() && topic.equals(old_channelAffGang)){
            if (mDataChatAffGang.size() >= MAX_CHAT_MESSAGE) {
                int index = mDataChatAffGang.size() - 1;
                mDataChatAffGang.remove(index);

                if (mDataCurrent == mDataChatAffGang && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();
                }
            }

            if (data != null) {
                mDataChatAffGang.add(0, data);

                if(isLastMessageID("gang_aff", data.getId())){
                    mDataChatAffGang.add(0, new Chat("", getString(R.string.header_chat)));
                }
                saveLastMessageID("gang_aff", data.getId(), data.getTimestamp());

                if (mDataCurrent == mDataChatAffGang && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();

                    LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mListViewChat.getLayoutManager());
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    if(firstVisibleItem==0){
                        mListViewChat.scrollToPosition(0);
                    }
                }
            }
        }else if(mDataChatCity != null && topic!=null && !topic.isEmpty() && topic.equals(old_channelCity)) {
            if (mDataChatCity.size() >= MAX_CHAT_MESSAGE) {
                int index = mDataChatCity.size() - 1;
                mDataChatCity.remove(index);

                if (mDataCurrent == mDataChatCity && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();
                }
            }

            if (data != null) {
                mDataChatCity.add(0, data);

                if(isLastMessageID("city", data.getId())){
                    mDataChatCity.add(0, new Chat("", getString(R.string.header_chat)));
                }
                saveLastMessageID("city", data.getId(), data.getTimestamp());

                if (mDataCurrent == mDataChatCity && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();

                    LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mListViewChat.getLayoutManager());
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    if(firstVisibleItem==0){
                        mListViewChat.scrollToPosition(0);
                    }
                }
            }
        }else if(mDataChatGlobal != null && topic!=null && !topic.isEmpty() && topic.equals("Global")) {
            if (mDataChatGlobal.size() >= MAX_CHAT_MESSAGE) {
                int index = mDataChatGlobal.size() - 1;
                mDataChatGlobal.remove(index);

                if (mDataCurrent == mDataChatGlobal && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();
                }
            }

            if (data != null) {
                mDataChatGlobal.add(0, data);

                if(isLastMessageID("global", data.getId())) {
                    mDataChatGlobal.add(0, new Chat("", getString(R.string.header_chat)));
                }

                saveLastMessageID("global", data.getId(), data.getTimestamp());

                if (mDataCurrent == mDataChatGlobal && refresh) {
                    mChatArrayAdapter.notifyDataSetChanged();

                    LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) mListViewChat.getLayoutManager());
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    if(firstVisibleItem==0){
                        mListViewChat.scrollToPosition(0);
                    }
                }
            }
        }
    }

    /**
     * True when id equals the last-seen id stored under p_msg_id_ plus the section name, for
     * example p_msg_id_city.
     */
    private boolean isLastMessageID(String tipy, String id){
        Revenge gEngine = (Revenge) getApplicationContext();

        String p_id = (String) gEngine.getPreference("string", "p_msg_id_"+tipy, "");
        return (id.equals(p_id));
    }

    /**
     * Records the id and timestamp under p_msg_id_ and p_msg_ts_ plus the section name, only while
     * isOpen and only when the timestamp is newer than the stored one (0 by default). Older
     * history rows therefore never move the mark back. For example, with 1500000 stored, an
     * incoming 1400000 changes nothing.
     */
    private void saveLastMessageID(String tipy, String id, Long timestamp){
        Revenge gEngine = (Revenge) getApplicationContext();

        if(isOpen){
            Long p_timestamp = (Long) gEngine.getPreference("long", "p_msg_ts_"+tipy, 0l);
            if(timestamp > p_timestamp){
                gEngine.setPreference("long", "p_msg_ts_"+tipy, timestamp);
                gEngine.setPreference("string", "p_msg_id_"+tipy, id);
            }
        }
    }

    /**
     * Each clear helper empties its list and notifies the adapter only when that list is on
     * screen; a null or already empty list is left alone.
     */
    private synchronized void clearChatGang(){
        if(mDataChatGang != null && mDataChatGang.size()>0) {
            mDataChatGang.clear();
            if (mListViewChat != null && mDataCurrent == mDataChatGang) {
                mChatArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    private synchronized void clearChatAffGang(){
        if(mDataChatAffGang != null && mDataChatAffGang.size()>0) {
            mDataChatAffGang.clear();
            if (mListViewChat != null && mDataCurrent == mDataChatAffGang) {
                mChatArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    private synchronized void clearChatCity(){
        if(mDataChatCity != null && mDataChatCity.size()>0){
            mDataChatCity.clear();
            if (mListViewChat != null && mDataCurrent == mDataChatCity) {
                mChatArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    private synchronized void clearChatGloabal(){
        if(mDataChatGlobal != null && mDataChatGlobal.size()>0){
            mDataChatGlobal.clear();
            if (mListViewChat != null && mDataCurrent == mDataChatGlobal) {
                mChatArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public synchronized void OnOpenConnection() {
        Revenge gEngine = (Revenge) getApplicationContext();

        String channelGang = (String) gEngine.getPreference("string", "chat_gang", "");
        String channelAffGang = (String) gEngine.getPreference("string", "chat_aff_gang", "");
        String channelCity = (String) gEngine.getPreference("string", "chat_city", "");

        if(!channelAffGang.isEmpty()){
            mXserv.subscribe(channelAffGang);
        }
        mXserv.subscribe(channelGang);
        mXserv.subscribe(channelCity);
        mXserv.subscribe("Global");

        enableButtons(true);
    }

    @Override
    public synchronized void OnCloseConnection(Exception error) {
        enableButtons(false);
    }

    @Override
    public synchronized void OnErrorConnection(Exception error) {
        enableButtons(false);
    }

    @Override
    public synchronized void OnReceiveMessages(final JSONObject data) {
        if(inHistoring==0){
             addMessage(data, true, false);
        }
    }

    /**
     * Parses a server message into a Chat and hands it to addDataSource on the UI thread. The
     * envelope holds id, topic, a timestamp in seconds and a data object with keys id, n, cid, cl,
     * cc, cn and m. A missing envelope field keeps its default (empty id or topic, timestamp 0); a
     * missing data field drops the row. refresh controls adapter notification, and history
     * suppresses the section indicator.
     */
    private synchronized void addMessage(final JSONObject message, boolean refresh, boolean history) {
        String id = "";
        String topic = "";
        Integer timestamp = 0;
        JSONObject data = null;

        try {
            id = message.getString("id");
            topic = message.getString("topic");
            timestamp = message.getInt("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data = message.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(data != null){
            try {
                Integer user_id = data.getInt("id");
                String user_name = data.getString("n");
                Integer user_clan_id = data.getInt("cid");
                String user_clan_name = data.getString("cl");
                Integer user_clan_color = data.getInt("cc");
                String user_clan_full_name = data.getString("cn");
                String user_message = data.getString("m");

                Revenge gEngine = (Revenge) getApplicationContext();

                String old_channelAffGang = gEngine.getPreference("string", "chat_aff_gang", "").toString();
                // A row whose topic matches an empty affiliate preference, such as an empty topic
                // while no affiliate channel is stored, has its text blanked and is then skipped
                // by the empty-message check below.
                if(topic.equals(old_channelAffGang) && old_channelAffGang.isEmpty()){
                    user_message = "";
                }

                //check message
                if(!user_message.isEmpty()){
                    // Converts seconds to milliseconds in long arithmetic; for example, 1700
                    // becomes 1700000. Multiplying by 1000L keeps large epoch seconds from
                    // overflowing int.
                    Date date = new Date(timestamp * 1000L);
                    String formattedDate = DateUtils.getFormattedDate(this, date.getTime());
                    final Chat chatRowData = new Chat(id, user_id, user_clan_id, user_name, user_clan_full_name, user_clan_name, user_clan_color, user_message, formattedDate, date.getTime());

                    final String finalTopic = topic;
                    // addDataSource touches the adapter, so it runs on the UI thread; this method
                    // is also called from the history thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDataSource(finalTopic, chatRowData, refresh);

                            // Live rows from non-global channels call setFlapRight(true, section)
                            // for the matching section; history rows and Global rows do not.
                            if(!finalTopic.equals("Global") && !history){
                                String old_channelGang = gEngine.getPreference("string", "chat_gang", "").toString();
                                String old_channelCity = gEngine.getPreference("string", "chat_city", "").toString();

                                if(finalTopic.equals(old_channelGang)){
                                    setFlapRight(true, "gang");
                                }else if(finalTopic.equals(old_channelAffGang)){
                                    setFlapRight(true, "gang_aff");
                                }else if(finalTopic.equals(old_channelCity)){
                                    setFlapRight(true, "city");
                                }
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void OnReceiveOperations(final JSONObject data) {
        Logger.d(TAG, "chat "+data.toString());

        Integer rc = 0;
        Integer op = 0;
        String topic = "";
        try{
            rc = data.getInt("rc");
            op = data.getInt("op");
            topic = data.getString("topic");
        }catch (JSONException e){

        }
        if(rc == 1 && op == 201){
            inHistoring++;

            JSONObject data1 = new JSONObject();
            try {
                data1.put("limit", -100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mXserv.history(topic, data1);
        }else if(rc == 1 && op == 203){
            // History rows are parsed on a new thread, and addMessage locks the activity for each
            // row. Only the last row of the batch passes refresh true, so for a batch of 3 only
            // the row at i equal to 2 notifies the adapter.
            Thread thread = new Thread() {
                public void run() {
                    JSONArray items = null;
                    try {
                        items = data.getJSONArray("data");
                        if(items!=null){
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject row = items.getJSONObject(i);
                                addMessage(row, (i == (items.length()-1)), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The counter is lowered after the whole batch, even after a JSON error, so
                    // live messages resume once every pending history load has finished.
                    synchronized (ChatActivity.this) {
                        inHistoring--;
                    }
                }
            };

            thread.start();
        }else if(rc == -5 && op == 203){
            // Lowers the counter inside this synchronized method without any history batch,
            // releasing the block on live messages and sending for that load.
            inHistoring--;
        }
    }
}
