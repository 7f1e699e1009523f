/*
 * Runs the character step of a setup wizard. Two spinners pick a class code and a job code, kept
 * as the "class" and "job" preferences on the application object, and a list shows four stats plus
 * an avatar for that pair. onCreateView seeds both preferences and binds adapters to the
 * fragment's own lists. It then loads the class and job tables on a worker thread, or takes them
 * from saved state. About 500 ms later init attaches the spinner listeners and calls refresh,
 * which fetches stats and the avatar off the UI thread and swaps them into mDataSource on the UI
 * thread.
 */
package net.teltevia.revenge.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.player.Stats;
import net.teltevia.revenge.player.StatsAdapter;
import net.teltevia.revenge.utils.CustomDialog;

public class CharacterWizardFragment extends Fragment {

    // ctrls
    private TextView mRaceJobDescr;
    private ImageView mAvatar;
    private ListView mListView;
    /**
     * Holds the Stats rows shown by the list. StatsAdapter is built on this same list object, so
     * refresh must clear and refill it rather than assign a new list.
     */
    private ArrayList<Parcelable> mDataSource;
    private Spinner mSpinnerClasses, mSpinnerJobs;
    /**
     * Spinner labels in display order. The spinner adapters wrap these exact instances, so they
     * are filled in place and never reassigned after the adapters are set.
     */
    private ArrayList<String> mListClasses;
    private ArrayList<String> mListJobs;
    /**
     * Each map goes from a spinner label to its class or job code. mClasses.get(label) gives the
     * code, and getKey does the reverse lookup.
     */
    private HashMap<String, String> mClasses, mJobs;

    // debug
    private static final String TAG = "CharacterWizardFragment";

    public static CharacterWizardFragment newInstance() {
        Bundle args = new Bundle();
        CharacterWizardFragment fragment = new CharacterWizardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves the loaded tables and the current stats, so a recreated view restores them instead of
     * starting the worker-thread load again. The keys must match the reads in onCreateView.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        outState.putParcelableArrayList("mDataSource", mDataSource);
        outState.putStringArrayList("mListClasses", mListClasses);
        outState.putStringArrayList("mListJobs", mListJobs);
        outState.putSerializable("mClasses", mClasses);
        outState.putSerializable("mJobs", mJobs);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_wizard_character, container, false);

        // Find content views
        mRaceJobDescr = (TextView) fragView.findViewById(R.id.job_descr);
        mAvatar = (ImageView) fragView.findViewById(R.id.avatar);
        mListView = (ListView) fragView.findViewById(R.id.listStatus);
        mSpinnerClasses = (Spinner) fragView.findViewById(R.id.classes);
        mSpinnerJobs = (Spinner) fragView.findViewById(R.id.jobs);

        // Inits
        if (savedInstanceState != null) {

            // On recreation, reuse the saved tables. The else branch starts with empty collections
            // that the worker thread below fills.
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
            mClasses = (HashMap<String, String>) savedInstanceState.getSerializable("mClasses");
            mJobs = (HashMap<String, String>) savedInstanceState.getSerializable("mJobs");
            mListClasses = savedInstanceState.getStringArrayList("mListClasses");
            mListJobs = savedInstanceState.getStringArrayList("mListJobs");

        } else {

            mDataSource = new ArrayList<Parcelable>();
            mClasses = new HashMap<String, String>();
            mJobs = new HashMap<String, String>();
            mListClasses = new ArrayList<String>();
            mListJobs = new ArrayList<String>();

        }

        // Global app
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // restore preferences
        final String c_race = (String) gEngine.getPreference("string", "class", gEngine.getRandomRace());
        // When no value is stored, getPreference falls back to a random race or job. Writing the
        // values straight back fixes that pick, so init's listeners and refresh later read the
        // same codes.
        final String c_job = (String) gEngine.getPreference("string", "job", gEngine.getRandomJob());

        // preferences
        gEngine.setPreference("string", "class", c_race);
        gEngine.setPreference("string", "job", c_job);

        // set adapters
        StatsAdapter adapter = new StatsAdapter(getActivity(), android.R.layout.simple_list_item_1, mDataSource);
        // The adapter is built on mDataSource, so a list position is also an index into
        // mDataSource.
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // Every element of mDataSource is a Stats, because refresh adds only Stats
                // objects. Its description fills the info dialog.
                final Stats selStats = (Stats) mDataSource.get(position);

                // show info message
                CustomDialog.alert((AppCompatActivity) getActivity(), getString(R.string.title_picciotti), selStats.getDescr()).show();

            }

        });

        // set adapters
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, mListClasses);
        // On a fresh start this list is still empty here and is filled later by the worker thread.
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerClasses.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, mListJobs);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerJobs.setAdapter(adapter2);

        // get classes, jobs data
        if (savedInstanceState == null) {
            // Loads class and job data off the UI thread, then fills the lists and maps that the
            // spinner adapters already hold and notifies the adapters on the UI thread.
            Thread t = new Thread() {
                public void run() {

                    // Called on the worker thread. The returned map is read under the keys
                    // "mClasses", "mJobs", "listClasses" and "listJobs".
                    final HashMap<String, Object> classesJobs = gEngine.getClassJobData();

                    // aggiorna UI
                    if (getActivity() != null) {
                        // The fragment may be detached by the time loading ends, so UI updates run
                        // only while an activity is attached, and only on its UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // Copies into the existing objects, so the spinner adapters and a
                                // later onSaveInstanceState see the new data.
                                mClasses.putAll((HashMap<String, String>) classesJobs
                                        .get("mClasses"));

                                mJobs.putAll((HashMap<String, String>) classesJobs
                                        .get("mJobs"));

                                mListClasses.addAll((ArrayList<String>) classesJobs
                                        .get("listClasses"));

                                mListJobs.addAll((ArrayList<String>) classesJobs
                                        .get("listJobs"));

                                ArrayAdapter<String> adapter1 = (ArrayAdapter<String>) mSpinnerClasses.getAdapter();
                                ArrayAdapter<String> adapter2 = (ArrayAdapter<String>) mSpinnerJobs.getAdapter();

                                // The adapters must be notified after the lists change, or the
                                // spinners keep showing empty contents.
                                adapter1.notifyDataSetChanged();
                                adapter2.notifyDataSetChanged();

                                // Maps the stored code back to its label, then the label to a row.
                                // Example: if mClasses holds "Label" -> c_race and "Label" sits at
                                // index 2 of mListClasses, the spinner selects row 2. An empty
                                // code leaves the default selection.
                                if (!c_race.isEmpty()) {
                                    mSpinnerClasses.setSelection(adapter1.getPosition(getKey(mClasses, c_race)));
                                }

                                if (!c_job.isEmpty()) {
                                    mSpinnerJobs.setSelection(adapter2.getPosition(getKey(mJobs, c_job)));

                                    // The description is set only inside the job branch, so it
                                    // shows only when c_job is not empty.
                                    mRaceJobDescr.setText(raceJobDescr(c_race, c_job));
                                }

                            }
                        });
                    }

                }
            };
            t.start();
        } else {
            // With restored state the tables are already filled, so the selection is set at once
            // with no worker thread.
            mSpinnerClasses.setSelection(adapter1.getPosition(getKey(mClasses, c_race)));
            mSpinnerJobs.setSelection(adapter2.getPosition(getKey(mJobs, c_job)));
        }

        // call init with delay
        Handler handler = new Handler();
        // The Handler is created on the UI thread here, so init runs on that thread 500 ms later.
        // The check skips it if the fragment was detached meanwhile.
        handler.postDelayed(new Runnable() {
            public void run() {
                // make sure fragment is currently added to the Activity
                if (getActivity() == null || !isAdded())
                    return;

                init();
            }
        }, 500);

        // return content view
        return fragView;
    }

    /**
     * Linear scan that returns the first key whose value equals value, or null when none matches.
     * The map's values must be non-null. If several keys share the value, HashMap iteration order
     * decides which one comes back.
     */
    private String getKey(HashMap<String, String> map, String value) {
        for (String o : map.keySet()) {
            if (map.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Attaches both selection listeners, then calls refresh once to fill the stats and avatar for
     * the current preferences.
     */
    private void init() {
        // make sure fragment is currently added to the Activity
        if (!isAdded() || getActivity() == null)
            return;

        // Global app
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        mSpinnerClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                // position indexes mListClasses, which is the list the spinner adapter shows. The
                // label is then mapped to its code.
                String selectedClass = mListClasses.get(position);

                // save preference
                String selClass = mClasses.get(selectedClass);
                String oldClass = gEngine.getPreference("string", "class", "")
                        .toString();

                // The preference is written, and refresh runs, only when the code is non-empty and
                // differs from the stored one. Selecting the row whose code is already stored does
                // nothing.
                if (!oldClass.equals(selClass) && !selClass.isEmpty()) {
                    Logger.d(TAG, selClass);
                    gEngine.setPreference("string", "class", selClass);
                    refresh();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        mSpinnerJobs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                // Same rule as for classes: the label comes from mListJobs by position, and
                // refresh runs only when the job code changes.
                String selectedJob = mListJobs.get(position);

                // save preference
                String selJob = mJobs.get(selectedJob);
                String oldJob = gEngine.getPreference("string", "job", "")
                        .toString();

                if (!oldJob.equals(selJob) && !selJob.isEmpty()) {
                    Logger.d(TAG, selJob);
                    gEngine.setPreference("string", "job", selJob);
                    refresh();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        refresh();
    }

    /**
     * Looks up string resources named code + "_descr". For example, codes "a" and "b" read
     * "a_descr" and "b_descr" and join them with a newline. Returns "" while detached.
     */
    private String raceJobDescr(String class_code, String job_code) {
        String raceJobDescr = "";

        if (!isAdded() || getActivity() == null)
            return raceJobDescr;

        String pkg = getActivity().getPackageName();
        int idRace = getResources().getIdentifier(class_code + "_descr", "string", pkg);
        int idJob = getResources().getIdentifier(job_code + "_descr", "string", pkg);

        String race = getString(idRace);
        String job = getString(idJob);

        if (race != null) raceJobDescr += race;
        if (job != null) raceJobDescr += "\n" + job;

        return raceJobDescr;
    }

    /**
     * Reads the codes, updates the description text, then builds the stats and avatar on a worker
     * thread and publishes them on the UI thread.
     */
    private void refresh() {
        // make sure fragment is currently added to the Activity
        if (!isAdded() || getActivity() == null)
            return;

        // Global app
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // get selectd values
        String selClass = "";
        String selJob = "";

        // The spinner selection is read only to serve as the default for the preference lookups
        // below. The stored preferences win, and if reading fails the selections stay "".
        try {
            selClass = (String) mSpinnerClasses.getSelectedItem();
            selJob = (String) mSpinnerJobs.getSelectedItem();
        } catch (Exception e) {
        }

        // restore preferences
        final String class_code = gEngine.getPreference("string", "class", mClasses.get(selClass)).toString();
        final String job_code = gEngine.getPreference("string", "job", mJobs.get(selJob)).toString();

        // refresh description
        mRaceJobDescr.setText(raceJobDescr(class_code, job_code));

        Logger.d(TAG, "Stats refresh " + class_code + " " + job_code);

        // The stat descriptions are read on the UI thread before the worker starts. The worker
        // captures them as finals.
        final String strDescr = getString(R.string.str_descr);
        final String dexDescr = getString(R.string.dex_descr);
        final String mndDescr = getString(R.string.mnd_descr);
        final String conDescr = getString(R.string.con_descr);

        // get current stats, based on selection
        Thread t = new Thread() {
            public void run() {

                // get stas
                HashMap<String, Object> stats = gEngine
                        .getCurrentStats(class_code, job_code);

                // Kept in a variable because CON feeds both its stat row and the maximum HP.
                Integer con = (Integer) stats.get("con");

                final ArrayList<Parcelable> newStats = new ArrayList<Parcelable>();

                newStats.add(new Stats(1, "STR", (Integer) stats.get("str"), 0, strDescr));
                newStats.add(new Stats(2, "DEX", (Integer) stats.get("dex"), 0, dexDescr));
                newStats.add(new Stats(3, "MND", (Integer) stats.get("mnd"), 0, mndDescr));
                newStats.add(new Stats(4, "CON", con, 0, conDescr));

                // calc maximum hp and cache it
                Integer hp = gEngine.calcHpFromCon(con);
                // The HP derived from CON is cached as the int preference "cache_max_hp" on every
                // refresh.
                gEngine.setPreference("int", "cache_max_hp", hp);

                // get bm
                String avatarRes = gEngine.getMyAvatarRes("img", class_code, job_code);
                // The avatar is drawn off the UI thread. A null bitmap leaves the current avatar
                // and skips the animation.
                final Bitmap imgBitmap = gEngine.drawAvatarBitmapByRes(avatarRes, true);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // reset
                            mDataSource.clear();
                            mDataSource.addAll(newStats);

                            BaseAdapter adapter = (BaseAdapter) mListView.getAdapter();
                            adapter.notifyDataSetChanged();
                            if (imgBitmap != null) {
                                mAvatar.setImageBitmap(imgBitmap);

                                // Plays this animation each time a new avatar bitmap is set.
                                Animation animZoomOut = AnimationUtils.loadAnimation(getActivity(), R.anim.horizontal_left_in);
                                mAvatar.startAnimation(animZoomOut);
                            }
                        }
                    });
                }

            }
        };
        t.start();

    }

}
