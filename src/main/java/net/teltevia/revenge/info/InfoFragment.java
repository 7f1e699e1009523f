/*
 * Shows one player's name, clan, win/loss record, level, avatar, clan logo and four stats, all
 * taken from fragment arguments. newInstance packs the values into a Bundle under fixed keys, and
 * onViewCreated reads them back, falling back to defaults when there are no arguments. refresh
 * fills the text views and the stats list right away, then draws the avatar and logo bitmaps on a
 * background thread and hands them to the UI thread. Tapping a stat opens a dialog with its
 * description.
 */
package net.teltevia.revenge.info;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.player.Stats;
import net.teltevia.revenge.player.StatsAdapter;
import net.teltevia.revenge.utils.CustomDialog;

public class InfoFragment extends Fragment {

    private TextView mTextName;
    private TextView mTextClan;
    private TextView mTextWinLose;
    private TextView mTextLevel;

    private ImageView mAvatar;
    private ImageView mClanLogo;

    private ListView mListView;

    /**
     * Backing list of the StatsAdapter, always holding the four Stats rows STR, DEX, MND and CON
     * in that order.
     */
    private ArrayList<Parcelable> mDataSource;

    /**
     * The keys written here must match the ones onViewCreated reads. Every Integer argument must
     * be non-null, because putInt unboxes it.
     */
    public static InfoFragment newInstance(Integer player_id,
                                           String name,
                                           String class_code,
                                           String job_code,
                                           String clan_full_name,
                                           String clan_name,
                                           Integer clan_color,
                                           Integer exp,
                                           Integer win,
                                           Integer lose,
                                           boolean team,
                                           Integer str,
                                           Integer dex,
                                           Integer mnd,
                                           Integer con) {
        // The clan logo value is stored under clan_name and the full name under clan_full_name.
        Bundle args = new Bundle();
        args.putInt("player_id", player_id);
        args.putString("clan_name", clan_name);
        args.putString("clan_full_name", clan_full_name);
        args.putInt("clan_color", clan_color);
        args.putString("name", name);
        args.putString("class_code", class_code);
        args.putString("job_code", job_code);
        args.putInt("exp", exp);
        args.putInt("win", win);
        args.putInt("lose", lose);
        args.putBoolean("team", team);
        args.putInt("str_value", str);
        args.putInt("dex_value", dex);
        args.putInt("mnd_value", mnd);
        args.putInt("con_value", con);

        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    /**
     * Reads the arguments, resolves the clan logo, binds the views, fills the list through
     * refresh, and only then attaches the adapter and click handler.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Integer player_id;
        String clan_name;
        String clan_full_name;
        Integer clan_color;
        String name;
        String class_code;
        String job_code;
        Integer lvl_exp;
        Integer win;
        Integer lose;
        boolean team;
        Integer str;
        Integer dex;
        Integer mnd;
        Integer con;

        // The no-arguments branch uses the same defaults that InfoActivity sets before its data
        // arrives.
        Bundle bundle = getArguments();
        if (bundle != null) {
            player_id = bundle.getInt("player_id");
            clan_name = bundle.getString("clan_name");
            clan_full_name = bundle.getString("clan_full_name");
            clan_color = bundle.getInt("clan_color");
            name = bundle.getString("name");
            class_code = bundle.getString("class_code");
            job_code = bundle.getString("job_code");
            lvl_exp = bundle.getInt("exp");
            win = bundle.getInt("win");
            lose = bundle.getInt("lose");
            team = bundle.getBoolean("team");
            str = bundle.getInt("str_value");
            dex = bundle.getInt("dex_value");
            mnd = bundle.getInt("mnd_value");
            con = bundle.getInt("con_value");
        } else {
            player_id = 0;
            clan_name = "1";
            clan_full_name = "";
            clan_color = -1;
            name = "";
            class_code = "";
            job_code = "";
            lvl_exp = 1;
            win = 0;
            lose = 0;
            team = false;
            str = 0;
            dex = 0;
            mnd = 0;
            con = 0;
        }

        // The application context doubles as the game engine that supplies preferences, the level
        // calculation and the bitmap drawing.
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // no clan logo given: fall back to the stored clan logo and color
        if (clan_name == null || clan_name.isEmpty()) {
            clan_color = (Integer) gEngine.getPreference("int", "clan_color", -1);
            clan_name = (String) gEngine.getPreference("string", "clan_name", "");
        }

        mTextName = (TextView) view.findViewById(R.id.textName);
        mTextClan = (TextView) view.findViewById(R.id.textClan);
        mTextWinLose = (TextView) view.findViewById(R.id.textWinLose);
        mTextLevel = (TextView) view.findViewById(R.id.textLevel);

        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mClanLogo = (ImageView) view.findViewById(R.id.logoBtn);
        // Hidden until a logo bitmap is ready. It stays hidden when there is no logo value.
        mClanLogo.setVisibility(View.GONE);

        mListView = (ListView) view.findViewById(R.id.listStatus);

        // Must exist before refresh, which clears it and adds to it.
        mDataSource = new ArrayList<Parcelable>();

        // The background work started here posts its UI update through runOnUiThread. That update
        // cannot run until this method returns on the main thread, so the adapter set below
        // already exists when notifyDataSetChanged is called.
        refresh(player_id, name,
                class_code, job_code, clan_full_name, clan_name, clan_color, lvl_exp,
                win, lose, team, str, dex, mnd, con);

        // The adapter shares mDataSource itself, so the rows refresh added are the rows it shows.
        StatsAdapter adapter = new StatsAdapter(getActivity(),
                android.R.layout.simple_list_item_1, mDataSource);
        mListView.setAdapter(adapter);
        // The list position indexes mDataSource directly, so tapping row 2 shows the MND
        // description.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {

                // Every entry added by refresh is a Stats, which makes the cast hold.
                Stats stats = (Stats) mDataSource.get(position);

                CustomDialog.alert(((AppCompatActivity)getActivity()), getString(R.string.title_picciotti),
                        stats.getDescr()).show();

            }

        });
    }

    /**
     * Does nothing if the fragment is detached, because it needs the activity for the engine and
     * for string resources.
     */
    private void refresh(final Integer player_id,
                         final String name,
                         final String class_code,
                         final String job_code,
                         final String clan_full_name,
                         final String clan_name,
                         final Integer clan_color,
                         final Integer lvl_exp,
                         final Integer win,
                         final Integer lose,
                         final boolean team,
                         final Integer str,
                         final Integer dex,
                         final Integer mnd,
                         final Integer con) {

        if (getActivity() != null && isAdded()) {
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            mTextName.setText(name);
            mTextClan.setText(clan_full_name);

            // For example, 12 wins and 3 losses read as 12 / 3.
            mTextWinLose.setText(String.valueOf(win) + " / " + String.valueOf(lose));

            // The level is worked out from the experience total by the engine, not passed in
            // directly.
            mTextLevel.setText(String.valueOf(gEngine.currentLevel(lvl_exp)));

            // Cleared first so that a repeat call leaves exactly four rows, not eight.
            mDataSource.clear();

            // Each row gets an index 1 to 4, a label, the value, 0, and a localised description
            // that the click dialog shows.
            mDataSource.add(new Stats(1, "STR", str, 0, getString(R.string.str_descr)));
            mDataSource.add(new Stats(2, "DEX", dex, 0, getString(R.string.dex_descr)));
            mDataSource.add(new Stats(3, "MND", mnd, 0, getString(R.string.mnd_descr)));
            mDataSource.add(new Stats(4, "CON", con, 0, getString(R.string.con_descr)));

            // Bitmap drawing runs off the main thread. Only the finished bitmaps are handed back
            // to it.
            new Thread() {

                @Override
                public void run() {

                    // The avatar image is chosen from the class and job codes.
                    final Bitmap imgBitmap = gEngine.drawAvatarBitmapByRes(
                            gEngine.getSpecificAvatarRes("img", class_code, job_code), true);

                    // clan_name must be a decimal string, because it is the logo index. A
                    // non-numeric value throws here and ends the thread. An empty value means no logo.
                    Bitmap logo = null;
                    if (clan_name != null && !clan_name.isEmpty()) {
                        int clan_item_pos = Integer.parseInt(clan_name);
                        logo = gEngine.drawLogoBig(clan_item_pos, clan_color);
                    }
                    final Bitmap logoBitmap = logo;

                    // Skips the UI update if the fragment lost its activity while the bitmaps were
                    // drawn.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the fragment can detach
                                // between posting and running.
                                if (isAdded() && getActivity() != null) {
                                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();

                                    // Slides the logo in over 1000 ms and only then makes the
                                    // hidden view visible.
                                    if (logoBitmap != null) {
                                        mClanLogo.setImageBitmap(logoBitmap);
                                        final Animation slide = AnimationUtils.loadAnimation(getActivity(),
                                                R.anim.horizontal_right_in);
                                        slide.setDuration(1000);
                                        mClanLogo.startAnimation(slide);
                                        mClanLogo.setVisibility(View.VISIBLE);
                                    }

                                    // The avatar slide keeps the duration defined in its animation
                                    // resource.
                                    if (imgBitmap != null) {
                                        mAvatar.setImageBitmap(imgBitmap);
                                        final Animation slide = AnimationUtils.loadAnimation(getActivity(),
                                                R.anim.horizontal_left_in);
                                        mAvatar.startAnimation(slide);
                                    }
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

}
