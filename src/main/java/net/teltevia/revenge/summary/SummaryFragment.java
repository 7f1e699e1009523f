/*
 * Shows a summary screen with a greeting line and four menu tiles, and ties the fragment to
 * profile updates from the application object. onCreateView inflates the layout, wires the tiles
 * to the map, the leaderboard, the events list and the score dialog, registers a profile listener
 * under this fragment, and fills the greeting once through refresh. onResume and each profile
 * response both pass the fragment to PoolManager.manage, with true and false respectively.
 * onDestroy removes the listener that onCreateView registered.
 */
package net.teltevia.revenge.summary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.Logger;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.leaderboard.LeaderListActivity;

public class SummaryFragment extends Fragment {

    private static final String TAG = "SummaryFragment";

    /**
     * Key under which newInstance stores the section number in the fragment's arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Assigned only in onCreateView; refresh writes the greeting into it.
     */
    private TextView mTxtSumm1;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SummaryFragment newInstance(int sectionNumber) {
        SummaryFragment fragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // Values passed through setArguments are kept by the framework when it recreates the
        // fragment, unlike constructor parameters.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public SummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_summary, container, false);

        // When the fragment is not added, none of the tiles, the listener or the text are set up,
        // and the bare inflated view is returned.
        if (isAdded()) {
            final Revenge rev = (Revenge) getActivity().getApplicationContext();

            mTxtSumm1 = (TextView) rootView.findViewById(R.id.txtSumm1);

            FrameLayout menu1 = (FrameLayout) rootView.findViewById(R.id.menu1);
            FrameLayout menu2 = (FrameLayout) rootView.findViewById(R.id.menu2);
            FrameLayout menu3 = (FrameLayout) rootView.findViewById(R.id.menu3);
            FrameLayout menu4 = (FrameLayout) rootView.findViewById(R.id.menu4);

            menu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map and score tiles only act when the host is MainActivity; with any
                    // other host the click does nothing.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).goToMap();
                    }
                }
            });
            // The leaderboard and events tiles start their activities from any host.
            menu2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent inte = new Intent(getActivity(), LeaderListActivity.class);
                    startActivity(inte);
                }
            });
            menu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent inte = new Intent(getActivity(), EventsListActivity.class);
                    startActivity(inte);
                }
            });
            menu4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showScoreDialog();
                    }
                }
            });

            //profile update from the pool manager
            rev.setOnProfileUpdateListener(this, new IProfileUpdate.OnProfileUpdateListener() {
                // Profile update failures are ignored, so the screen keeps its current state.
                @Override
                public void onFail() {

                }

                @Override
                public void onResponse(Integer maxEnergy, String country, String nation, String idnation) {
                    // The response can arrive after the fragment has been detached, so PoolManager
                    // is only called while it is still attached.
                    if (isAdded() && getActivity() != null) {
                        PoolManager.manage(SummaryFragment.this, false);
                    }
                }
            });

            // The greeting is filled only here; onResume and profile responses do not call refresh
            // again.
            refresh();
        }
        return rootView;
    }

    /**
     * Builds the greeting from stored preferences; it does nothing unless the fragment is
     * attached.
     */
    private void refresh() {
        if (isAdded() && getActivity() != null) {
            final Revenge rev = (Revenge) getActivity().getApplicationContext();
            String lst = rev.getPreference("string", "prev_last_login", "").toString();

            Logger.d(TAG, "last_revenue date " + rev.getLastRevenueDateString());

            int res = R.string.summ1;
            String lsts = "";
            // With no stored previous login, the summ1b template is used and no suffix is added.
            // Otherwise summ1 is used and " " plus summ3 formatted with that value is appended.
            if (lst.isEmpty()) {
                res = R.string.summ1b;
            } else {
                lsts = " " + getString(R.string.summ3, lst);
            }

            String name = rev.getPreference("string", "name", "").toString();
            String fullName = (String) rev.getPreference("string", "clan_full_name", "");
            String clanFullName = (String) rev.getPreference("string", "my_clan_full_name", "");

            // A non-empty my_clan_full_name picks the lower-cased "affiliate" label and an empty
            // one picks "clan boss". In both cases the template gets three arguments in order:
            // name, role label and clan_full_name.
            if (!clanFullName.isEmpty()) {
                mTxtSumm1.setText(getString(res, name, getString(R.string.affiliate).toLowerCase(), fullName) + lsts);
            } else {
                mTxtSumm1.setText(getString(res, name, getString(R.string.clan_boss).toLowerCase(), fullName) + lsts);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume with true, unlike the profile callback, which passes false.
        PoolManager.manage(this, true);
    }

    @Override
    public void onDestroy() {
        // Removes the profile listener registered under this fragment in onCreateView.
        final Revenge rev = (Revenge) getActivity().getApplicationContext();
        rev.clearOnProfileUpdateListener(this);
        super.onDestroy();
    }

}
