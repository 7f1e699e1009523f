package net.teltevia.revenge.clan;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

/**
 * Implementing OnRefreshListener lets the swipe container call onRefresh on this fragment when the
 * user pulls the list down.
 */
public class ClanFragmentSub1 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Upper bound of the icon scan: drawables named icon1 through icon1714 are looked up, so
     * mListIcons ends with up to 1714 entries, where position 0 holds icon1.
     */
    public static final int NUM_ICONS = 1714;

    private FloatingActionMenu mFabMenu;
    private SwipeRefreshLayout mSwipeLayout;
    private View mRootView;
    private ImageView mClanLogo;
    private TextView mNameText;
    private RecyclerView mListView;
    /**
     * One-based logo number. It is read from the clan name preference, sent to the server as the
     * "Name" field and used with drawLogoBig; grid position 0 maps to logo 1.
     */
    private int mListItemIndex;
    /**
     * Colour int shown first in the colour picker and sent as the "Color" field; it starts as -1
     * when only the clan_color default applies.
     */
    private int mColorIndex;
    /**
     * Drawable resource ids that feed the logo grid dialog, kept across recreation through
     * onSaveInstanceState.
     */
    private ArrayList<Integer> mListIcons;
    /**
     * mDataSource is the list the adapter shows and isMemeber searches; the two zone lists are
     * only forwarded to ClanDetailActivity.
     */
    private ArrayList<Profile> mDataSource, mDataZoneClan, mDataZoneUser;
    private static final String TAG = "ClanFragmentSub1";

    /**
     * Stores the three lists as parcelable array lists under keys equal to the field names, which
     * onCreateView reads back, so Profile must be Parcelable.
     */
    public static ClanFragmentSub1 newInstance(ArrayList<Profile> dataSource, ArrayList<Profile> dataZoneClan, ArrayList<Profile> dataZoneUser) {
        ClanFragmentSub1 fragment = new ClanFragmentSub1();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("mDataSource", dataSource);
        bundle.putParcelableArrayList("mDataZoneClan", dataZoneClan);
        bundle.putParcelableArrayList("mDataZoneUser", dataZoneUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the icon ids lets a recreated view reuse them instead of scanning again; whatever
        // the list holds at this moment is what gets restored.
        outState.putIntegerArrayList("mListIcons", mListIcons);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_clan1, container, false);
        // When the fragment is not added, the bare inflated view is returned with no data,
        // listeners or icon scan.
        if (isAdded()) {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                mDataSource = bundle.getParcelableArrayList("mDataSource");
                mDataZoneClan = bundle.getParcelableArrayList("mDataZoneClan");
                mDataZoneUser = bundle.getParcelableArrayList("mDataZoneUser");
            } else {
                // Empty lists stand in for missing arguments so the adapter, isMemeber and the
                // detail extras still have non-null lists.
                mDataSource = new ArrayList<>();
                mDataZoneClan = new ArrayList<>();
                mDataZoneUser = new ArrayList<>();
            }
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            // The defaults are "1" for the clan name and -1 for the colour. The my_clan_* pair
            // replaces them only when my_clan_name is non-empty and my_clan_color is non-zero. For
            // example, my_clan_name "12" with my_clan_color 0 falls back to clan_name and
            // clan_color.
            String name_red = gEngine.getPreference("string", "clan_name", "1").toString();
            Integer color_red = (Integer) gEngine.getPreference("int", "clan_color", -1);
            String name_blue = gEngine.getPreference("string", "my_clan_name", "").toString();
            Integer color_blue = (Integer) gEngine.getPreference("int", "my_clan_color", 0);
            String name = !name_blue.isEmpty() && color_blue != 0 ? name_blue : name_red;
            Integer color = !name_blue.isEmpty() && color_blue != 0 ? color_blue : color_red;
            // The stored name is the logo number written as text by requestClanUpdate, so it
            // parses back to the int logo index.
            mListItemIndex = Integer.parseInt(name);
            mColorIndex = color;
            mFabMenu = mRootView.findViewById(R.id.actionMenu);
            FloatingActionButton btnInvite = mRootView.findViewById(R.id.menu_invite);
            FloatingActionButton btnDivide = mRootView.findViewById(R.id.menu_payroll);
            FloatingActionButton btnLogo = mRootView.findViewById(R.id.menu_logo);
            FloatingActionButton btnDetails = mRootView.findViewById(R.id.menu_details);
            mClanLogo = mRootView.findViewById(R.id.logoBtn);
            // The logo stays hidden until refresh draws a bitmap and makes it visible.
            mClanLogo.setVisibility(View.GONE);
            ImageView image_details = mRootView.findViewById(R.id.details);
            if (savedInstanceState != null) {
                // Restored ids skip the scan entirely, so the list is exactly what was saved.
                mListIcons = savedInstanceState.getIntegerArrayList("mListIcons");
            } else {
                mListIcons = new ArrayList<>();
                // The icons are looked up by name off the UI thread. The list is filled on the UI
                // thread once the scan ends, so the logo grid may see it empty if opened early.
                // getIdentifier returns 0 for a name it can't find, and that 0 is still added, so
                // position i-1 keeps matching icon i.
                Thread thread = new Thread() {
                    public void run() {
                        final ArrayList<Integer> icons = new ArrayList<>();
                        // The package name is needed because getIdentifier resolves "icon<i>"
                        // inside a given package.
                        String name = getActivity().getPackageName();
                        for (int i = 1; i <= NUM_ICONS; i++) {
                            // The attachment check runs on every iteration, so once the fragment
                            // detaches the remaining lookups are skipped.
                            if (getActivity() != null && isAdded()) {
                                int identifier = getResources().getIdentifier("icon" + i, "drawable", name);
                                icons.add(identifier);
                            }
                        }
                        // The result is posted only while an activity exists. addAll then runs on
                        // the UI thread, the same thread on which the logo dialog reads
                        // mListIcons.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mListIcons.addAll(icons);
                                }
                            });
                        }
                    }
                };
                thread.start();
            }
            mNameText = mRootView.findViewById(R.id.nameText);
            FrameLayout button_edit = mRootView.findViewById(R.id.edit);
            // Renaming keeps the current logo number and colour and only replaces the full name
            // sent to the server.
            button_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    DialogUtils.alertInputTextDialog(
                            (AppCompatActivity) getActivity(),
                            getString(R.string.clan_full_name),
                            getString(R.string.title_descr_clan_name) + ".",
                            "",
                            new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String value) {
                                    // Null or empty input is dropped silently, with no error
                                    // message, unlike the invite and divide dialogs.
                                    if (value != null && value.length() > 0) {
                                        requestClanUpdate(mListItemIndex, value, mColorIndex);
                                    }
                                }

                                @Override
                                public void onCancel(String value) {

                                }
                            }
                    ).show();
                }
            });
            mSwipeLayout = mRootView.findViewById(R.id.swipe_container);
            // The four colours cycle in the swipe progress spinner; red and dark red alternate.
            mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red, R.color.dark_red);
            // Pull-to-refresh lands in onRefresh, which reloads everything through the parent
            // fragment.
            mSwipeLayout.setOnRefreshListener(this);
            // reycle in list
            mListView = mRootView.findViewById(R.id.listClan);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // Scrolling to position 0 before any adapter is set puts the list at its top once the
            // adapter supplies rows.
            linearLayoutManager.scrollToPosition(0);
            mListView.setLayoutManager(linearLayoutManager);
            // Fixed size tells RecyclerView that adapter changes never resize the list view
            // itself, which saves layout passes.
            mListView.setHasFixedSize(true);
            // The adapter holds mDataSource itself, so refresh(true) must be called after that
            // list changes in place for the rows to update.
            final ProfileAdapter adapter = new ProfileAdapter(mDataSource);
            adapter.setOnAdapterClickListener(new ProfileAdapter.OnAdapterClickListener() {
                @Override
                public void onItemClick(View v, int index) {
                    mFabMenu.close(false);
                    // The index is a position in mDataSource, the same list the adapter displays.
                    Profile player = mDataSource.get(index);
                    Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
                    // Rows with an id of 0 or less, and the user's own row (compared by value with
                    // user_id), open no menu.
                    if (player.getId() > 0 && !player.getId().equals(userID)) {
                        createDialogChoice(player, index);
                    }
                }

                @Override
                public void onItemLongClick(View v, int index) {

                }
            });
            mListView.setAdapter(adapter);
            mListView.setItemAnimator(new DefaultItemAnimator());
            // One listener serves both the details image and the details menu button, and passes
            // only the two zone lists on.
            View.OnClickListener detailsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    Intent intent = new Intent(ClanFragmentSub1.this.getActivity(), ClanDetailActivity.class);
                    intent.putExtra("mDataZoneClan", mDataZoneClan);
                    intent.putExtra("mDataZoneUser", mDataZoneUser);
                    ClanFragmentSub1.this.startActivity(intent);
                }
            };
            image_details.setOnClickListener(detailsClickListener);
            btnDetails.setOnClickListener(detailsClickListener);
            // Invite checks: empty input gives a field error, and a name already in the list
            // (ignoring case) gives an operation error. Any other input shows the indicator and
            // hands the request to the application object along with the parent fragment.
            btnInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    DialogUtils.alertInputTextDialog(
                            (AppCompatActivity) getActivity(),
                            getString(R.string.invite),
                            getString(R.string.message_invite),
                            getString(R.string.character_name),
                            new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String value) {
                                    if (value.length() > 0) {
                                        if (isMemeber(value)) {
                                            Toast.makeText(getActivity(), R.string.alert_op_error, Toast.LENGTH_SHORT).show();
                                        } else {
                                            setActIndVisibility(true);
                                            gEngine.requestClanInvite(getParentFragment(), value, null);
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), R.string.alert_field_error, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancel(String value) {

                                }
                            }
                    ).show();
                }
            });
            btnDivide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    // The balance is read once, when the dialog opens, and that snapshot is what
                    // onOk compares against.
                    final Float myMoney = (Float) gEngine.getPreference("float", "money", 0f);
                    DialogUtils.alertInputDecimalDialog(
                            (AppCompatActivity) getActivity(),
                            getString(R.string.divide),
                            getString(R.string.message_divide, MathUtils.formatUSACurrency(myMoney)),
                            getString(R.string.money),
                            new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String value) {
                                    // Non-numeric text gets a number error, and empty text gets a
                                    // field error.
                                    if (value.length() > 0 && MathUtils.isNumeric(value)) {
                                        float money = Float.parseFloat(value);
                                        // The check refuses when the balance is zero or less, or
                                        // smaller than the amount. For example, a balance of 100
                                        // with an input of 150 gives 100 - 150 < 0 and shows the
                                        // not-enough-money message, while an input of 40 proceeds.
                                        if (myMoney <= 0 || myMoney - money < 0) {
                                            Toast.makeText(getActivity(), getString(R.string.alert_not_this_money), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // An amount of 0 passes the balance check but is
                                            // dropped without a message inside
                                            // requestCreditForRank.
                                            requestCreditForRank(money);
                                        }
                                    } else {
                                        if (value.length() == 0) {
                                            Toast.makeText(getActivity(), R.string.alert_field_error, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.alert_number_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onCancel(String value) {

                                }
                            }
                    ).show();
                }
            });
            // Shared by the logo image and the logo menu button; it first offers a two-item choice
            // between picking a logo and picking a colour.
            View.OnClickListener logoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    ArrayList<String> listItem = new ArrayList<>();
                    listItem.add(getString(R.string.title_pick_logo));
                    listItem.add(getString(R.string.title_pick_color));
                    DialogUtils.alertChoiceDialog(
                            (AppCompatActivity) getActivity(),
                            getString(R.string.title_choices),
                            listItem,
                            new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String value) {
                                    // The choice is matched by its displayed text, and any answer
                                    // other than the logo entry opens the colour picker.
                                    if (value.equals(getString(R.string.title_pick_logo))) {
                                        DialogUtils.alertGridDrawableDialog(
                                                (AppCompatActivity) getActivity(),
                                                getString(R.string.title_pick_logo),
                                                mListIcons,
                                                -1,
                                                new DialogUtils.OnAlertDialogListener() {
                                                    @Override
                                                    public void onOk(String index) {
                                                        // The grid returns a zero-based position as text, so
                                                        // position 0 becomes logo 1. The field is set before
                                                        // the request, so it keeps the picked value even if
                                                        // the server refuses it.
                                                        mListItemIndex = Integer.parseInt(index) + 1;
                                                        String name1 = gEngine.getPreference("string", "clan_full_name", "").toString();
                                                        String name2 = gEngine.getPreference("string", "my_clan_full_name", "").toString();
                                                        // Here my_clan_full_name wins whenever it is
                                                        // non-empty, with no colour condition. An empty
                                                        // result makes requestClanUpdate skip the call and
                                                        // only hide the indicator.
                                                        String name = !name2.isEmpty() ? name2 : name1;
                                                        requestClanUpdate(mListItemIndex, name, mColorIndex);
                                                    }

                                                    @Override
                                                    public void onCancel(String index) {

                                                    }
                                                }
                                        ).show();
                                    } else {
                                        // The picker opens on the current colour, and its alpha
                                        // slider is hidden before show.
                                        final ColorPickerDialog colorDialog = new ColorPickerDialog(
                                                getActivity(),
                                                getString(R.string.title_pick_color),
                                                mColorIndex
                                        );
                                        colorDialog.setOnColorDialogListener(new ColorPickerView.OnColorDialogListener() {
                                            @Override
                                            public void onOk() {
                                                // As with the logo, the colour is stored in the
                                                // field before the server answers.
                                                mColorIndex = colorDialog.getColor();
                                                String name1 = gEngine.getPreference("string", "clan_full_name", "").toString();
                                                String name2 = gEngine.getPreference("string", "my_clan_full_name", "").toString();
                                                String name = !name2.isEmpty() ? name2 : name1;
                                                requestClanUpdate(mListItemIndex, name, mColorIndex);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                        colorDialog.setAlphaSliderVisible(false);
                                        colorDialog.show();
                                    }
                                }

                                @Override
                                public void onCancel(String index) {

                                }
                            }
                    ).show();
                }
            };
            mClanLogo.setOnClickListener(logoClickListener);
            btnLogo.setOnClickListener(logoClickListener);
            // The floating menu slides in each time the view is created.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.vertical_bottom_in);
            mFabMenu.startAnimation(animation);
        }
        return mRootView;
    }

    /**
     * Show the actions available for a clan member
     */
    private void createDialogChoice(final Profile player, final Integer row) {
        // The three actions are matched by their label text, and each one acts on the chosen
        // player.
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        ArrayList<String> listItem = new ArrayList<>();
        listItem.add(getString(R.string.action_send_message));
        listItem.add(getString(R.string.kick));
        listItem.add(getString(R.string.info));
        DialogUtils.alertChoiceDialog(
                (AppCompatActivity) getActivity(),
                player.getName(),
                listItem,
                new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String index) {
                        if (index.equals(getString(R.string.action_send_message))) {
                            // The recipient's id and name go to the message screen as extras
                            // "ToID" and "ToName".
                            Intent intent = new Intent(ClanFragmentSub1.this.getActivity(), MessageWriteActivity.class);
                            intent.putExtra("ToID", player.getId());
                            intent.putExtra("ToName", player.getName());
                            startActivity(intent);
                        } else if (index.equals(getString(R.string.kick))) {
                            // Kicking asks for a yes/no confirmation, and only the yes answer
                            // sends the request.
                            DialogUtils.alertYesNo(
                                    (AppCompatActivity) getActivity(),
                                    getString(R.string.kick),
                                    getString(R.string.message_kick, player.getName()),
                                    new DialogUtils.OnAlertDialogListener() {
                                        @Override
                                        public void onOk(String value) {
                                            requestClanKick(player.getId());
                                        }

                                        @Override
                                        public void onCancel(String value) {

                                        }
                                    }
                            ).show();
                        } else if (index.equals(getString(R.string.info))) {
                            Integer clanId_red = (Integer) gEngine.getPreference("int", "clan_id", 0);
                            Integer clanId_blue = (Integer) gEngine.getPreference("int", "my_clan_id", 0);
                            // A non-zero my_clan_id wins; otherwise clan_id is used, and it falls
                            // back to 0 when unset. Unlike the name rule, no second value is
                            // checked.
                            Integer clanId = clanId_blue != 0 ? clanId_blue : clanId_red;
                            gEngine.dialogInfo((AppCompatActivity) getActivity(), player.getId(), clanId, false);
                        }
                    }

                    @Override
                    public void onCancel(String index) {

                    }
                }
        ).show();
    }

    /**
     * Check if, by name, it is from clan
     */
    private boolean isMemeber(String name) {
        // Linear scan that compares lower-cased names, so "Bob" matches "bob". An empty list
        // always returns false.
        for (Profile p : mDataSource) {
            if (p.getName().toLowerCase().equals(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call API to kick member from clan
     */
    private void requestClanKick(final Integer playerId) {
        // Kicks by posting the player id to /clan_leave/<user_id>, with the payload built by
        // DataPack.getData using the stored key.
        if (getActivity() != null && isAdded()) {
            SimpleHttpTask task = new SimpleHttpTask();
            setActIndVisibility(true);
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
            String privateKey = gEngine.getPreference("string", "key", "").toString();
            DataPack dataPack = new DataPack();
            dataPack.put("PlayerID", playerId.toString());
            SimpleHttpRequest httpRequest = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/clan_leave/" + userID);
            httpRequest.setParam("Data", dataPack.getData(privateKey));
            task.setOnResponseListener(new ITaskListener.OnResponseListener() {
                @Override
                public void onResponse(String response) {
                    // The response can arrive after the fragment has detached, so every branch
                    // first checks isAdded before touching the UI.
                    if (isAdded()) {
                        if (response != null && response.equals("OK")) {
                            gEngine.trackEvent("clan", "kick", "");
                            // On "OK" the parent's reload is triggered instead of hiding the
                            // indicator here; the other two branches hide it directly.
                            refreshAll();
                            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                        } else {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_op_time_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFail() {
                    if (isAdded()) {
                        setActIndVisibility(false);
                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            task.execute(httpRequest);
        }
    }

    /**
     * Call API to update clan
     */
    private void requestClanUpdate(final int item_index, final String full_name, final int color) {
        if (getActivity() != null && isAdded()) {
            // An empty full name sends nothing and only turns the indicator off.
            if (!full_name.isEmpty()) {
                SimpleHttpTask task = new SimpleHttpTask();
                setActIndVisibility(true);
                final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
                Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
                String privateKey = gEngine.getPreference("string", "key", "").toString();
                DataPack dataPack = new DataPack();
                // The logo number travels as text in "Name", next to the full name and the colour
                // int.
                dataPack.put("Name", String.valueOf(item_index));
                dataPack.put("FullName", full_name);
                dataPack.put("Color", String.valueOf(color));
                SimpleHttpRequest httpRequest = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/clan_update/" + userID);
                httpRequest.setParam("Data", dataPack.getData(privateKey));
                task.setOnResponseListener(new ITaskListener.OnResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        if (isAdded()) {
                            setActIndVisibility(false);
                            // Any reply other than "OK", including null, is shown as the full name
                            // already being in use.
                            if (response == null || !response.equals("OK")) {
                                Toast.makeText(getActivity(), getString(R.string.alert_clan_full_name_used), Toast.LENGTH_SHORT).show();
                            } else {
                                // The label and both fields change only after the server answers
                                // "OK".
                                mNameText.setText(full_name);
                                mListItemIndex = item_index;
                                mColorIndex = color;
                                String name2 = gEngine.getPreference("string", "my_clan_name", "").toString();
                                Integer color2 = (Integer) gEngine.getPreference("int", "my_clan_color", 0);
                                // The same rule as onCreateView picks the key set: my_clan_* is
                                // written only when my_clan_name is non-empty and my_clan_color is
                                // non-zero; otherwise the clan_* keys are written.
                                if (!name2.isEmpty() && color2 != 0) {
                                    gEngine.setPreference("string", "my_clan_full_name", full_name);
                                    gEngine.setPreference("string", "my_clan_name", String.valueOf(item_index));
                                    gEngine.setPreference("int", "my_clan_color", color);
                                } else {
                                    gEngine.setPreference("string", "clan_full_name", full_name);
                                    gEngine.setPreference("string", "clan_name", String.valueOf(item_index));
                                    gEngine.setPreference("int", "clan_color", color);
                                    // Only the clan_* branch also redraws the parent's logo and
                                    // the main toolbar logo.
                                    if (getParentFragment() instanceof ClanFragment) {
                                        ((ClanFragment) getParentFragment()).refreshLogo();
                                    }
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).updateLogoToolaBar();
                                    }
                                }
                                // refresh(false) redraws the big logo and the name from the
                                // preferences just written, without notifying the list adapter.
                                refresh(false);
                                Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        if (isAdded()) {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                task.execute(httpRequest);
            } else {
                setActIndVisibility(false);
            }
        }
    }

    /**
     * Call API to logicate money for members
     */
    private void requestCreditForRank(final float value) {
        // Amounts of zero or less return without a request or a message.
        if (getActivity() != null && isAdded()) {
            if (value > 0) {
                final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
                SimpleHttpTask task = new SimpleHttpTask();
                setActIndVisibility(true);
                Integer userID = (Integer) gEngine.getPreference("int", "user_id", 0);
                String privateKey = gEngine.getPreference("string", "key", "").toString();
                DataPack dataPack = new DataPack();
                // The amount is sent as the float's text form; for example, 25.5f becomes "25.5".
                dataPack.put("Money", String.valueOf(value));
                SimpleHttpRequest httpRequest = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/credit_for_rank/" + userID);
                httpRequest.setParam("Data", dataPack.getData(privateKey));
                task.setOnResponseListener(new ITaskListener.OnResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        if (isAdded()) {
                            setActIndVisibility(false);
                            // There are three outcomes: "OK" records a tracking event with the
                            // amount, "NOT_MONEY" shows the balance message, and anything else,
                            // null included, shows a generic operation error.
                            if (response != null && response.equals("OK")) {
                                gEngine.trackEvent("clan", "payroll", String.valueOf(value));
                                Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                            } else if (response != null && response.equals("NOT_MONEY")) {
                                Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        if (isAdded()) {
                            setActIndVisibility(false);
                            Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                task.execute(httpRequest);
            }
        }
    }

    /**
     * The logo bitmap is drawn on a worker thread, while the name, the list and the indicators
     * update right away on the calling thread. The method relies on onCreateView having set
     * mClanLogo, mNameText, mListView and mSwipeLayout.
     */
    public synchronized void refresh(final boolean hasChanged) {
        if (getActivity() != null && isAdded()) {
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            Thread thread = new Thread() {
                public void run() {
                    String name_red = gEngine.getPreference("string", "clan_name", "1").toString();
                    Integer color_red = (Integer) gEngine.getPreference("int", "clan_color", -1);
                    String name_blue = gEngine.getPreference("string", "my_clan_name", "").toString();
                    Integer color_blue = (Integer) gEngine.getPreference("int", "my_clan_color", 0);
                    String name = !name_blue.isEmpty() && color_blue != 0 ? name_blue : name_red;
                    Integer color = !name_blue.isEmpty() && color_blue != 0 ? color_blue : color_red;
                    // This uses the same key-set rule as onCreateView, so the drawn logo matches
                    // what requestClanUpdate last stored.
                    final Bitmap bitmap = gEngine.drawLogoBig(Integer.parseInt(name), color);
                    // The check is repeated because drawing can finish after the fragment
                    // detaches. A null bitmap leaves the logo as it was.
                    if (getActivity() != null && isAdded() && bitmap != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mClanLogo.setImageBitmap(bitmap);
                                mClanLogo.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            };
            thread.start();
            String name1 = gEngine.getPreference("string", "clan_full_name", "").toString();
            String name2 = gEngine.getPreference("string", "my_clan_full_name", "").toString();
            // Here my_clan_full_name wins whenever it is non-empty, and clan_full_name, default
            // empty, fills in otherwise.
            String name = name2.isEmpty() ? name1 : name2;
            mNameText.setText(name);
            // Only callers that changed mDataSource pass true, which makes the adapter rebind
            // every row.
            if (hasChanged) mListView.getAdapter().notifyDataSetChanged();
            setActIndVisibility(false);
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Stops the parent's indicator and the swipe spinner without reloading any data.
     */
    public synchronized void refreshLight() {
        if (getActivity() != null && isAdded()) {
            setActIndVisibility(false);
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // The Handler is bound to the calling thread's looper, so refreshAll runs after the
        // current refresh callback returns; the attachment check is repeated because the fragment
        // may detach in between.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isAdded()) {
                    refreshAll();
                }
            }
        });
    }

    /**
     * Delegates a full reload to the parent. A parent that is not a ClanFragment throws
     * ClassCastException, which is caught and ignored, so nothing happens.
     */
    private void refreshAll() {
        if (getActivity() != null && isAdded()) {
            try {
                ClanFragment parentFragment = (ClanFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.refresh(false);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * The indicator belongs to the parent ClanFragment. With no parent, or a parent of another
     * type, the call does nothing.
     */
    private void setActIndVisibility(boolean value) {
        if (getActivity() != null && isAdded()) {
            try {
                ClanFragment parentFragment = (ClanFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.setActIndVisibility(value);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Call from parent
     */
    public void didAppear() {

    }

    /**
     * The help overlay is shown only when the parent reports this page in front. The root view is
     * cast to FrameLayout, so fragment_clan1's root must be a FrameLayout.
     */
    public void poolOk(boolean isInFront) {
        if (getActivity() != null && isAdded()) {
            if (isInFront) {
                HelpManager.helpClan(this, (FrameLayout) mRootView);
            }
        }
    }

    public void poolFail() {

    }
}
