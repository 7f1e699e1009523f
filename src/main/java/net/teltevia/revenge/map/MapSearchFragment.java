/*
 * Shows a vertical list of search results and turns a tap on a row into a choice dialog. The
 * dialog's options depend on the row's id, its clan id and the signed-in user's id read from
 * preferences. The results arrive as a parcelable list in the fragment arguments, are read back in
 * onViewCreated and are handed to UserFoundAdapter. The adapter and the click handler share that
 * same list object, so a click position indexes straight into it. Choosing a move option writes
 * the target position into the application's preferences through updateMapPosition and then closes
 * the host activity. The other options open messaging, clan invites, info or structure screens
 * through the application object.
 */
package net.teltevia.revenge.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.lanrelor.pmlib.ui.DialogUtils;

public class MapSearchFragment extends Fragment {
    private final static String TAG = "MapSearchFragment";

    // Store instance variables
    private ArrayList<UserFound> mDataSource;

    // newInstance constructor for creating fragment with arguments
    public static MapSearchFragment newInstance(ArrayList<UserFound> dataSource) {
        // The list travels in the arguments Bundle so it is restored when the fragment is
        // recreated; each element is written and read back through UserFound's Parcelable code.
        MapSearchFragment fragment = new MapSearchFragment();
        Bundle arguments = new Bundle();

        // The key must match the one read in onViewCreated.
        arguments.putParcelableArrayList("mDataSource", dataSource);
        fragment.setArguments(arguments);

        return fragment;
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_detail_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The click handler and the dialog callback below both capture this application reference.
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments the list starts empty, so the adapter shows no rows and the click
            // handler is never reached.
            mDataSource = arguments.getParcelableArrayList("mDataSource");
        } else {
            mDataSource = new ArrayList<>();
        }

        RecyclerView rcvList = view.findViewById(R.id.listData);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Starts the list at its first row.
        layoutManager.scrollToPosition(0);
        rcvList.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter content changes do not change the list view's own size.
        rcvList.setHasFixedSize(true);

        // Create an `UserFoundAdapter` that will contain all the list result.
        UserFoundAdapter adapter = new UserFoundAdapter(mDataSource);

        // Connect the adapter with the recycler view.
        rcvList.setAdapter(adapter);
        // Builds the dialog's option labels from the clicked row, then acts on whichever label the
        // user picks.
        adapter.setOnAdapterClickListener(new UserFoundAdapter.OnAdapterClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                final UserFound userFound = mDataSource.get(position);
                final Integer user_id = userFound.getId();
                // Math.round on the float percentage gives the level passed to openStructure, e.g.
                // 42.6 becomes 43 and 42.4 becomes 42.
                final Integer level = Math.round(userFound.getPerc());

                final Integer struc_clan = userFound.getClanId();
                final Double struc_lat = userFound.getLat();
                final Double struc_lon = userFound.getLon();
                final Integer struc_type = userFound.getNum();
                final String struc_clan_name = userFound.getClanFullName();
                // Falls back to 0 when no user id is stored.
                Integer currentId = (Integer) gEngine.getPreference("int", "user_id", 0);

                // Rows with id 0 open no dialog; the adapter draws those rows as headers with no
                // click listener in any case.
                if (user_id != 0) {
                    ArrayList<String> items = new ArrayList<>();
                    String title = "";

                    // Ids -30, -20 and -10 get the city-style move label instead of the plain one.
                    if (user_id.equals(-30) || user_id.equals(-20) || user_id.equals(-10)) {
                        items.add(getString(R.string.goto_pos_city));

                        if (user_id.equals(-30)) {
                            // Only a -30 row with num 2 or 3 adds a build action; any other num
                            // leaves the move label as its only option.
                            if (struc_type == 2) {
                                items.add(getString(R.string.action_work_build2));
                            } else if (struc_type == 3) {
                                items.add(getString(R.string.action_work_build3));
                            }
                        }
                    } else {
                        // Every other nonzero id gets the plain move label; ids below zero and the
                        // user's own row stop here.
                        items.add(getString(R.string.goto_pos));

                        if (user_id > 0) {
                            if (!user_id.equals(currentId)) {
                                items.add(getString(R.string.action_send_message));

                                // Example: with row id 57 and clan id 12, the boss option is
                                // skipped when the current user id is 12, and also when the clan
                                // id is 57, meaning the row's user is the clan boss.
                                if (!struc_clan.equals(currentId) && !struc_clan.equals(user_id)) {
                                    items.add(getString(R.string.action_send_message_to_boss));
                                }
                                // Both invite directions are offered together or not at all.
                                if (gEngine.isInvitable(userFound.getId(), userFound.getClanId())) {
                                    items.add(getString(R.string.action_invite_clan));
                                    items.add(getString(R.string.action_reverse_invite_clan));
                                }
                                items.add(getString(R.string.info));
                            }
                        }
                    }

                    if (items.size() > 0) {
                        // The dialog title is the row's name, or its locality when the name is
                        // empty.
                        title = userFound.getName();

                        if (title.isEmpty()) {
                            title = userFound.getLocality();
                        }

                        // The dialog reports the chosen label as text, so selection is matched
                        // against the same string resources used to build the list.
                        DialogUtils.alertChoiceDialog(
                                (AppCompatActivity) getActivity(),
                                title,
                                items,
                                new DialogUtils.OnAlertDialogListener() {
                                    @Override
                                    public void onOk(String item) {
                                        // Both move labels share the position update and the
                                        // delayed close below; they differ only in what place data
                                        // is saved and which event is tracked.
                                        if (item.equals(getString(R.string.goto_pos)) ||
                                                item.equals(getString(R.string.goto_pos_city))
                                        ) {
                                            // Empty place strings make updateMapPosition store
                                            // only the coordinates.
                                            if (item.equals(getString(R.string.goto_pos))) {
                                                updateMapPosition(
                                                        userFound.getLat(),
                                                        userFound.getLon(),
                                                        "",
                                                        "",
                                                        ""
                                                );
                                                gEngine.trackEvent("map", "go to", "user");
                                            } else {
                                                // For -10 and for the remaining case (-20),
                                                // locality, admin area and country go along with the
                                                // coordinates; -30 stores coordinates only.
                                                if (userFound.getId().equals(-10)) {
                                                    updateMapPosition(
                                                            userFound.getLat(),
                                                            userFound.getLon(),
                                                            userFound.getLocality(),
                                                            userFound.getAdminarea(),
                                                            userFound.getCountry()
                                                    );
                                                    gEngine.trackEvent("map", "go to", "city");
                                                } else if (userFound.getId().equals(-30)) {
                                                    updateMapPosition(
                                                            userFound.getLat(),
                                                            userFound.getLon(),
                                                            "",
                                                            "",
                                                            ""
                                                    );
                                                    gEngine.trackEvent("map", "go to", "pos");
                                                } else {
                                                    updateMapPosition(
                                                            userFound.getLat(),
                                                            userFound.getLon(),
                                                            userFound.getLocality(),
                                                            userFound.getAdminarea(),
                                                            userFound.getCountry()
                                                    );
                                                    gEngine.trackEvent("map", "go to", "pos");
                                                }
                                            }

                                            // The activity is finished 100 ms after the
                                            // preferences are written; the null check covers the
                                            // fragment being detached before the delay ends.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getActivity() != null) {
                                                        getActivity().finish();
                                                    }
                                                }
                                            }, 100);
                                        } else if (item.equals(getString(R.string.action_send_message))) {
                                            // The message screen gets the row's id and name as its
                                            // recipient.
                                            Intent i = new Intent(getActivity(), MessageWriteActivity.class);
                                            i.putExtra("ToID", userFound.getId());
                                            i.putExtra("ToName", userFound.getName());
                                            startActivity(i);
                                        } else if (item.equals(getString(R.string.action_send_message_to_boss))) {
                                            Intent i = new Intent(getActivity(), MessageWriteActivity.class);
                                            i.putExtra("ToID", userFound.getClanId());
                                            // Addressed to the clan id, with a display name made
                                            // of the to_clan_boss text, a space and the clan's
                                            // full name.
                                            i.putExtra("ToName", getString(R.string.to_clan_boss) + " " + userFound.getClanFullName());
                                            startActivity(i);
                                        } else if (item.equals(getString(R.string.action_invite_clan))) {
                                            // The busy indicator is switched on before the invite
                                            // request starts.
                                            setActIndVisibility(true);
                                            gEngine.requestClanInvite(getActivity(), null, userFound.getId());
                                        } else if (item.equals(getString(R.string.action_reverse_invite_clan))) {
                                            setActIndVisibility(true);
                                            gEngine.requestReverseClanInvite(getActivity(), null, userFound.getId());
                                        } else if (item.equals(getString(R.string.info))) {
                                            gEngine.dialogInfo((AppCompatActivity) getActivity(), userFound.getId(), userFound.getClanId(), false);
                                        } else if (item.equals(getString(R.string.action_work_build2))) {
                                            // Both build labels open the same structure screen,
                                            // using the clan, type, rounded level and coordinates
                                            // captured when the row was clicked.
                                            gEngine.openStructure(getActivity(), struc_clan, struc_clan_name, struc_type, level, struc_lat, struc_lon);
                                        } else if (item.equals(getString(R.string.action_work_build3))) {
                                            gEngine.openStructure(getActivity(), struc_clan, struc_clan_name, struc_type, level, struc_lat, struc_lon);
                                        }
                                    }

                                    // Dismissing the dialog does nothing.
                                    @Override
                                    public void onCancel(String item) {
                                    }
                                }).show();
                    }
                }
            }

            // Long presses on rows are ignored.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        rcvList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Stores lat and lng as decimal strings, e.g. 45.5 becomes "45.5". Place data is saved only
     * when both city and country are non-empty, so callers pass empty strings to move by
     * coordinates alone.
     */
    private void updateMapPosition(double lat, double lng, String city, String state, String country) {
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        gEngine.setPreference("string", "user_pos_lat", String.valueOf(lat));
        gEngine.setPreference("string", "user_pos_lon", String.valueOf(lng));

        // The state may be empty and is still passed through.
        if (!city.isEmpty() && !country.isEmpty()) {
            // riparto per la visita alla town
            Logger.d(TAG, "Go to city " + city);
            gEngine.saveCityAndCountryPos(city, state, country);
        }
    }

    private void setActIndVisibility(boolean visible) {
        // Runs only while the fragment is attached. Any exception from the cast or the call is
        // swallowed, so a host other than MapSearchActivity simply gets no indicator change.
        if (getActivity() != null && isAdded()) {
            try {
                ((MapSearchActivity)getActivity()).setActIndVisibility(visible);
            } catch (Exception e) {
                //Ignore
            }
        }
    }

}
