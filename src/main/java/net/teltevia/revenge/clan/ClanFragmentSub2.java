/*
 * Shows the player's clan: a header with logo and name, a member list, and a floating menu to
 * leave the clan or open its details, or, when the stored preferences show no clan, only a summary
 * text that opens the leaderboard. The three Profile lists arrive as fragment arguments;
 * mDataSource is handed straight to a ProfileAdapter, while the two zone lists are only forwarded
 * to ClanDetailActivity. refresh, refreshLight, poolOk and poolFail are public entry points that
 * redraw or settle the view, and the busy indicator and swipe reload are delegated to a parent
 * ClanFragment. Leaving the clan posts a request, then keeps the indicator on through
 * mChangeLeavePending until poolOk or poolFail clears it.
 */
package net.teltevia.revenge.clan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.leaderboard.LeaderListActivity;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;

/**
 * Implements the swipe listener itself, so onRefresh below is the callback the SwipeRefreshLayout
 * fires.
 */
public class ClanFragmentSub2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The same list object the adapter renders, so changes to it show up after the adapter is
     * notified in refresh.
     */
    private ArrayList<Profile> mDataSource;
    /**
     * This and mDataZoneUser are never shown here; they are only passed on as extras when the
     * details screen opens.
     */
    private ArrayList<Profile> mDataZoneClan;
    private ArrayList<Profile> mDataZoneUser;
    private SwipeRefreshLayout mSwipeLayout;
    private ImageView mClanLogo;
    private ImageView mClanLogoBk;
    private FrameLayout mTitle;
    private TextView mNameText;
    private TextView mSummaryText;
    private ImageView mDetails;
    private RecyclerView mListView;
    private FloatingActionMenu mFabMenu;

    /**
     * True between a successful leave response and the next poolOk or poolFail call; while set,
     * the busy indicator is left on.
     */
    private boolean mChangeLeavePending = false;
    private static final String TAG = "ClanFragmentSub2";

    public ClanFragmentSub2() {
    }

    /**
     * The argument keys must match the ones read back in onCreateView; putParcelableArrayList
     * requires Profile to be Parcelable.
     */
    public static ClanFragmentSub2 newInstance(ArrayList<Profile> data, ArrayList<Profile> dataZoneClan, ArrayList<Profile> dataZoneUser) {
        ClanFragmentSub2 fragment = new ClanFragmentSub2();
        Bundle args = new Bundle();
        args.putParcelableArrayList("mDataSource", data);
        args.putParcelableArrayList("mDataZoneClan", dataZoneClan);
        args.putParcelableArrayList("mDataZoneUser", dataZoneUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_clan2, container, false);
        // When the fragment is not added, the inflated view is returned unwired and all view
        // fields stay null; the other methods check isAdded before touching them.
        if (isAdded()) {
            final Bundle bundle = getArguments();
            if (bundle != null) {
                this.mDataSource = bundle.getParcelableArrayList("mDataSource");
                this.mDataZoneClan = bundle.getParcelableArrayList("mDataZoneClan");
                this.mDataZoneUser = bundle.getParcelableArrayList("mDataZoneUser");
            } else {
                this.mDataSource = new ArrayList<>();
                this.mDataZoneClan = new ArrayList<>();
                this.mDataZoneUser = new ArrayList<>();
            }
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            mFabMenu = (FloatingActionMenu) rootView.findViewById(R.id.actionMenu);
            // The menu starts hidden; refresh shows it only when the player belongs to a clan.
            mFabMenu.setVisibility(View.GONE);
            FloatingActionButton fab_leave = (FloatingActionButton) rootView.findViewById(R.id.menu_leave);
            FloatingActionButton fab_details = (FloatingActionButton) rootView.findViewById(R.id.menu_details);

            mClanLogo = (ImageView) rootView.findViewById(R.id.logoBtn);
            mClanLogoBk = (ImageView) rootView.findViewById(R.id.logoBtnBk);
            mDetails = (ImageView) rootView.findViewById(R.id.details);
            mTitle = (FrameLayout) rootView.findViewById(R.id.title);
            mNameText = (TextView) rootView.findViewById(R.id.nameText);
            mSummaryText = (TextView) rootView.findViewById(R.id.summary);
            // The summary text is visible only in the no-clan state, so tapping it leads to the
            // leaderboard.
            mSummaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LeaderListActivity.class);
                    startActivity(intent);
                }
            });
            mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red, R.color.dark_red);
            mSwipeLayout.setOnRefreshListener(this);
            mListView = (RecyclerView) rootView.findViewById(R.id.listClan);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);
            mListView.setLayoutManager(layoutManager);
            mListView.setHasFixedSize(true);

            // The adapter keeps mDataSource by reference, so positions it reports index straight
            // into that list below.
            ProfileAdapter adapter = new ProfileAdapter(mDataSource);
            adapter.setOnAdapterClickListener(new ProfileAdapter.OnAdapterClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                }

                @Override
                public void onItemClick(View view, int position) {
                    mFabMenu.close(false);
                    // Only rows with a positive id that differs from the stored user_id open the
                    // menu; header rows (id -3) and ids such as 0, -1 or -10 are ignored, and with
                    // user_id 42 the row with id 42 is ignored too.
                    final Profile player = mDataSource.get(position);
                    Integer player_id = (Integer) gEngine.getPreference("int", "user_id", 0);
                    if (player.getId() > 0 && !player.getId().equals(player_id))
                        createDialogChoice(player);
                }
            });
            mListView.setAdapter(adapter);
            mListView.setItemAnimator(new DefaultItemAnimator());

            // The leave request runs only after the player confirms the yes/no dialog; cancelling
            // does nothing.
            fab_leave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    DialogUtils.alertYesNo(
                            (AppCompatActivity) getActivity(),
                            getString(R.string.leave),
                            getString(R.string.message_leave),
                            new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String msg) {
                                    requestClanLeave();
                                }

                                @Override
                                public void onCancel(String msg) {
                                }
                            }
                    ).show();
                }
            });
            // One listener serves both the details icon in the header and the details button in
            // the floating menu.
            View.OnClickListener onClickDetail = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    Intent myIntent = new Intent(getActivity(), ClanDetailActivity.class);
                    myIntent.putExtra("mDataZoneClan", mDataZoneClan);
                    myIntent.putExtra("mDataZoneUser", mDataZoneUser);
                    startActivity(myIntent);
                }
            };
            mDetails.setOnClickListener(onClickDetail);
            fab_details.setOnClickListener(onClickDetail);
        }
        return rootView;
    }

    /**
     * Empty hook with no effect.
     */
    public void didAppear() {
    }

    /**
     * Builds the option labels, shows them in a choice dialog, and dispatches on the label
     * returned, so every label must be a distinct string.
     */
    private void createDialogChoice(final Profile player) {
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        final Integer clan_id = (Integer) gEngine.getPreference("int", "clan_id", 0);
        ArrayList<String> choice = new ArrayList<>();
        choice.add(getString(R.string.action_send_message));
        // Both invite options are offered only when the player's id differs from the stored
        // clan_id; sending a message and info are always offered.
        if (player.getId().intValue() != clan_id.intValue()) {
            choice.add(getString(R.string.action_invite_clan));
            choice.add(getString(R.string.action_reverse_invite_clan));
        }
        choice.add(getString(R.string.info));
        DialogUtils.alertChoiceDialog(
                (AppCompatActivity) getActivity(),
                player.getName(),
                choice,
                new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String msg) {
                        if (msg.equals(getString(R.string.action_send_message))) {
                            Intent intent = new Intent(getActivity(), MessageWriteActivity.class);
                            intent.putExtra("ToID", player.getId());
                            intent.putExtra("ToName", player.getName());
                            startActivity(intent);
                        } else if (msg.equals(getString(R.string.info))) {
                            gEngine.dialogInfo((AppCompatActivity) getActivity(), player.getId(), clan_id, false);
                        } else if (msg.equals(getString(R.string.action_invite_clan))) {
                            // The indicator is turned on here with no matching hide in this
                            // handler; it is hidden again by refresh, refreshLight, or
                            // setActIndVisibility(false) elsewhere in this class.
                            setActIndVisibility(true);
                            gEngine.requestClanInvite(getParentFragment(), null, player.getId());
                        } else if (msg.equals(getString(R.string.action_reverse_invite_clan))) {
                            setActIndVisibility(true);
                            gEngine.requestReverseClanInvite(getParentFragment(), null, player.getId());
                        }
                    }

                    @Override
                    public void onCancel(String msg) {
                    }
                }
        ).show();
    }

    /**
     * Does nothing when detached; otherwise turns the indicator on, then posts to the path
     * /clan_leave/<user_id> on the stored server host.
     */
    private void requestClanLeave() {
        if (getActivity() != null && isAdded()) {
            SimpleHttpTask task = new SimpleHttpTask();
            setActIndVisibility(true);
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            Integer player_id = (Integer) gEngine.getPreference("int", "user_id", 0);
            String key = gEngine.getPreference("string", "key", "").toString();
            // The payload holds PlayerID "0" and is encoded with the stored key before being sent
            // as the Data parameter.
            final DataPack pack = new DataPack();
            pack.put("PlayerID", "0");
            final SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/clan_leave/" + player_id);
            request.setParam("Data", pack.getData(key));
            task.setOnResponseListener(new ITaskListener.OnResponseListener() {
                @Override
                public void onResponse(String data) {
                    // The response may come after the fragment is detached, so nothing runs then,
                    // not even hiding the indicator.
                    if (isAdded()) {
                        // Only a body of exactly "OK" counts as success; the indicator then stays
                        // on, since mChangeLeavePending leaves it to poolOk or poolFail to hide.
                        if (data != null && data.equals("OK")) {
                            gEngine.trackEvent("clan", "leave", "");
                            mChangeLeavePending = true;
                            gEngine.requestProfileInfo();
                            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other body, including null, is treated as an error and hides the
                            // indicator at once.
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
            task.execute(request);
        }
    }

    /**
     * Each call starts a new thread that reads preferences and draws the logo off the UI thread,
     * then posts the image change back with runOnUiThread.
     */
    private void refreshLogo() {
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                String prefix = gEngine.getPreference("string", "clan_name", "1").toString();
                final Integer color = (Integer) gEngine.getPreference("int", "clan_color", -1);
                String my_clan_name = gEngine.getPreference("string", "my_clan_name", "").toString();
                Integer my_clan_color = (Integer) gEngine.getPreference("int", "my_clan_color", 0);
                // The logo is drawn only when my_clan_name is non-empty and my_clan_color is
                // non-zero, yet the drawing itself uses clan_name parsed as an integer and
                // clan_color; otherwise the image is cleared.
                if (!my_clan_name.isEmpty() && my_clan_color != 0) {
                    final Bitmap logo = gEngine.drawLogoBig(Integer.parseInt(prefix), color);
                    // The fragment may have been detached while drawing, so it is checked again; a
                    // null logo leaves the current image in place.
                    if (getActivity() != null && isAdded() && logo != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mClanLogo.setImageBitmap(logo);
                            }
                        });
                    }
                } else if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mClanLogo.setImageBitmap(null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Chooses the layout state from my_clan_full_name: non-empty shows the clan views with
     * clan_full_name as the title and redraws the logo; empty hides them and shows only the
     * summary text.
     */
    public synchronized void refresh() {
        if (getActivity() != null && isAdded()) {
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            String clan_full_name = gEngine.getPreference("string", "clan_full_name", "").toString();
            String my_clan_full_name = gEngine.getPreference("string", "my_clan_full_name", "").toString();
            if (!my_clan_full_name.isEmpty()) {
                refreshLogo();
                mNameText.setText(clan_full_name);
                mClanLogo.setVisibility(View.VISIBLE);
                mClanLogoBk.setVisibility(View.VISIBLE);
                mNameText.setVisibility(View.VISIBLE);
                mSwipeLayout.setVisibility(View.VISIBLE);
                mDetails.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.VISIBLE);
                mFabMenu.setVisibility(View.VISIBLE);
                mSummaryText.setVisibility(View.GONE);
            } else {
                mClanLogo.setVisibility(View.GONE);
                mClanLogoBk.setVisibility(View.GONE);
                mNameText.setVisibility(View.GONE);
                mSwipeLayout.setVisibility(View.GONE);
                mDetails.setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
                mFabMenu.setVisibility(View.GONE);
                mSummaryText.setVisibility(View.VISIBLE);
                mNameText.setText("");
            }
            // Whichever branch ran, the list is redrawn and both the busy indicator and the swipe
            // spinner are stopped.
            mListView.getAdapter().notifyDataSetChanged();
            setActIndVisibility(false);
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Only stops the busy indicator and swipe spinner, leaving data and visibility as they are.
     */
    public synchronized void refreshLight() {
        if (getActivity() != null && isAdded()) {
            setActIndVisibility(false);
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * The reload belongs to the parent ClanFragment; a parent of another type makes the cast
     * throw, and the exception is swallowed, so nothing happens.
     */
    private void refreshAll() {
        if (getActivity() != null && isAdded()) {
            try {
                ClanFragment clanFragment = (ClanFragment) getParentFragment();
                if (clanFragment != null)
                    clanFragment.refresh(false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRefresh() {
        // Posts the reload to the Handler of the calling thread's looper so it runs after the
        // current callback, then rechecks attachment because the fragment may detach meanwhile.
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
     * The indicator lives in the parent ClanFragment; when detached or when the parent is not a
     * ClanFragment, the call has no effect.
     */
    private void setActIndVisibility(boolean value) {
        if (getActivity() != null && isAdded()) {
            try {
                ClanFragment clanFragment = (ClanFragment) getParentFragment();
                if (clanFragment != null)
                    clanFragment.setActIndVisibility(value);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears a pending leave and hides the indicator; when full is true and the player is in a
     * clan, the logo is redrawn too. For example, poolOk(false) after a leave only hides the
     * indicator.
     */
    public void poolOk(boolean full) {
        if (getActivity() != null && isAdded()) {
            if (mChangeLeavePending) {
                mChangeLeavePending = false;
                setActIndVisibility(false);
            }
            if (full) {
                final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
                String my_clan_full_name = gEngine.getPreference("string", "my_clan_full_name", "").toString();
                if (!my_clan_full_name.isEmpty()) {
                    refreshLogo();
                }
            }
        }
    }

    /**
     * Only settles a pending leave; without one, it does nothing.
     */
    public void poolFail() {
        if (getActivity() != null && isAdded()) {
            if (mChangeLeavePending) {
                mChangeLeavePending = false;
                setActIndVisibility(false);
            }
        }
    }
}
