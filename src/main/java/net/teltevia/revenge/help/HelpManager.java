/*
 * Shows occasional in-game tips as a floating panel over a fragment's view, and a one-off notice
 * dialog over an activity. Each public help method builds a list of tip keys for its screen, keeps
 * only those shown fewer than MAX_COUNT times, then passes them to helper, which may pick one at
 * random for helpMessage to render. Show counts live in the application object's preferences under
 * "<key>_<buildVersion>", so every new build version starts them again from zero. Every method is
 * static synchronized, so all of them share one lock on the class.
 */
package net.teltevia.revenge.help;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.CustomDialog;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

/**
 * Stateless utility: all state lives in the Revenge preferences and in the view tree, not in
 * fields.
 */
public class HelpManager {
    private static final String TAG = "HelpManager";

    /**
     * Per-key display limit for one build version; checkCount filters on it and helpMessage
     * enforces it again while incrementing.
     */
    private static final int MAX_COUNT = 5;
    private static final int MAX_NOTICE_SHOW = 3;

    /**
     * Key prefixes; a numeric suffix is appended to form both a string resource name and a
     * preference key, e.g. HELP_MAP + "2" gives "help_map_2".
     */
    private static final String HELP_AUC = "help_auc_";
    private static final String HELP_SHOP = "help_auc_";
    private static final String HELP_ITEM = "help_item_";
    private static final String HELP_MAP = "help_map_";
    private static final String HELP_CLAN = "help_clan_";
    private static final String HELP_STAT = "help_stat_";
    private static final String HELP_TEAM = "help_team_";
    private static final String HELP_CLAN_A = "help_clan_a_";
    private static final String HELP_MAT = "help_mat_";
    private static final String HELP_REC = "help_rec_";
    private static final String HELP_GEN = "help_gen_";

    /**
     * Renders the tip whose string resource is named by id into view, unless the fragment is
     * detached, the resource is missing, a tip panel is already present or the key's count has
     * reached MAX_COUNT.
     */
    private synchronized static void helpMessage(final Fragment frag, final FrameLayout view, String id) {
        //noinspection ConstantConditions
        if (frag != null && frag.isAdded() && view != null && frag.getActivity() != null) {
            // Resolved first so that a key with no string resource returns before its counter is
            // touched.
            final String text = getString(frag, id);

            if (text == null)
                return;

            // only one help message at a time
            //noinspection ConstantConditions
            FrameLayout panel = (FrameLayout) view.findViewById(R.id.panel_help);
            // The inflated help layout contains R.id.panel_help, so finding one means a tip is
            // still on screen; it disappears only when its panel_click is tapped.
            if (panel != null)
                return;

            final Revenge gEngine = (Revenge) frag.getActivity().getApplicationContext();

            final String buildVersion = gEngine.getBuildVersion();
            // Same key format as checkCount, e.g. "help_gen_3_" plus the build version.
            String shared_pref_help_label = id + "_" + buildVersion;
            Integer i = (Integer) gEngine.getPreference("int", shared_pref_help_label, 0);
            // The counter is bumped here, before the picture loads, so a tip counts as shown even
            // if its image never arrives.
            if (i < MAX_COUNT) {
                gEngine.setPreference("int", shared_pref_help_label, i + 1);
            } else
                return;


            Logger.d(TAG, "add help");
            final FrameLayout layout = (FrameLayout) LayoutInflater.from(frag.getActivity()).inflate(R.layout.help_message, null, false);
            TextView textView = (TextView) layout.findViewById(R.id.text);

            // API 24 added the flags overload and deprecated the one-argument form; 0 requests
            // legacy parsing. The entities wrap the text in curly quotes.
            if (Build.VERSION.SDK_INT >= 24) {
                textView.setText(Html.fromHtml("&ldquo;" + text + "&rdquo;", 0));
            } else {
                textView.setText(Html.fromHtml("&ldquo;" + text + "&rdquo;"));
            }
            // Added with no layout params because the layout was inflated without a parent.
            view.addView(layout);

            // Tapping anywhere on the click panel removes the whole tip, which also clears the
            // one-at-a-time check above.
            FrameLayout panel_click = (FrameLayout) layout.findViewById(R.id.panel_click);
            panel_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.removeView(layout);
                }
            });
            final ImageView image = (ImageView) layout.findViewById(R.id.img);
            final FrameLayout panel_help = (FrameLayout) layout.findViewById(R.id.panel_help);

            // The bitmap is fetched off the UI thread; only the view updates are posted back to
            // it.
            new Thread() {
                public void run() {
                    final Bitmap imgBitmap = gEngine.getRandomPicciottoBitmapNoBack();
                    final FragmentActivity activity = frag.getActivity();
                    // No bitmap means the panel is never revealed, though the layout stays in view
                    // until tapped.
                    if (imgBitmap != null && frag.isAdded() && activity != null)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again because the fragment may have been detached while
                                // the runnable waited in the queue.
                                if (frag.isAdded()) {
                                    image.setImageBitmap(imgBitmap);
                                    Animation animation = AnimationUtils.loadAnimation(
                                            frag.getActivity(), R.anim.vertical_bottom_in_help);
                                    panel_help.startAnimation(animation);
                                    panel_help.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                }
            }.start();
        }
    }

    /**
     * Looks up a string resource by name; any failure, such as an unknown name (identifier 0) or a
     * detached fragment with no activity, yields null.
     */
    private static String getString(Fragment fragment, String name) {
        try {
            int id = fragment.getResources().getIdentifier(
                    name, "string", fragment.getActivity().getPackageName());
            return fragment.getString(id);
        } catch (Exception ign) {
            // Null tells helpMessage to show nothing for this key.
            return null;
        }
    }

    /**
     * Random gate: true only when MathUtils.random(0, 10) returns 0, so most calls to helper show
     * nothing.
     */
    private synchronized static boolean needShow() {
        int rnd = MathUtils.random(0, 10);
        return rnd == 0;
    }

    /**
     * True while the stored show count for id under the current build version is below MAX_COUNT;
     * read-only, the increment happens in helpMessage.
     */
    private synchronized static boolean checkCount(Fragment frag, String id) {
        //noinspection ConstantConditions
        final Revenge gEngine = (Revenge) frag.getActivity().getApplicationContext();
        final String buildVersion = gEngine.getBuildVersion();
        String shared_pref_help_label = id + "_" + buildVersion;
        Integer i = (Integer) gEngine.getPreference("int", shared_pref_help_label, 0);
        return (i < MAX_COUNT);
    }

    /**
     * Shared tail of every public help method: applies the visibility and random gates, then picks
     * one eligible key.
     */
    private synchronized static void helper(final Fragment frag, final FrameLayout view, ArrayList<String> items) {
        // A hidden MainActivity gets no tip; other host activities skip this check.
        if (frag.getActivity() instanceof MainActivity && !MainActivity.isActivityVisible())
            return;
        // An empty list means every candidate has reached MAX_COUNT, so nothing is shown.
        if (items.size() > 0 && HelpManager.needShow()) {
            // Uniform pick by index from the eligible keys, e.g. with 3 eligible keys the index
            // comes from random(0, 2).
            String item = items.get(MathUtils.random(0, items.size() - 1));
            HelpManager.helpMessage(frag, view, item);
        }
    }

    /**
     * City screen: four map tips plus the eight general tips, so up to twelve candidates.
     */
    public synchronized static void helpCity(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        // Each candidate is filtered by count here, so exhausted tips never take a slot in the
        // random pick.
        if (HelpManager.checkCount(frag, HELP_MAP + "1"))
            items.add(HELP_MAP + "1");
        if (HelpManager.checkCount(frag, HELP_MAP + "2"))
            items.add(HELP_MAP + "2");
        if (HelpManager.checkCount(frag, HELP_MAP + "3"))
            items.add(HELP_MAP + "3");
        if (HelpManager.checkCount(frag, HELP_MAP + "4"))
            items.add(HELP_MAP + "4");

        // The eight general tips are added by every screen, so their counts are shared across
        // screens.
        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        // helper re-enters this class's lock, which is allowed because Java monitors are
        // reentrant.
        HelpManager.helper(frag, view, items);

    }

    /**
     * Clan screen: three clan tips plus the general tips.
     */
    public synchronized static void helpClan(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_CLAN + "1"))
            items.add(HELP_CLAN + "1");
        if (HelpManager.checkCount(frag, HELP_CLAN + "2"))
            items.add(HELP_CLAN + "2");
        if (HelpManager.checkCount(frag, HELP_CLAN + "3"))
            items.add(HELP_CLAN + "3");

        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }


    /**
     * Stats screen: one stat tip plus the general tips.
     */
    public synchronized static void helpStat(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_STAT + "1"))
            items.add(HELP_STAT + "1");

        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Item screen: four item tips plus the general tips.
     */
    public synchronized static void helpItem(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_ITEM + "1"))
            items.add(HELP_ITEM + "1");
        if (HelpManager.checkCount(frag, HELP_ITEM + "2"))
            items.add(HELP_ITEM + "2");
        if (HelpManager.checkCount(frag, HELP_ITEM + "3"))
            items.add(HELP_ITEM + "3");
        if (HelpManager.checkCount(frag, HELP_ITEM + "4"))
            items.add(HELP_ITEM + "4");

        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Auction screen: four auction tips plus the general tips.
     */
    public synchronized static void helpAuction(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_AUC + "1"))
            items.add(HELP_AUC + "1");
        if (HelpManager.checkCount(frag, HELP_AUC + "2"))
            items.add(HELP_AUC + "2");
        if (HelpManager.checkCount(frag, HELP_AUC + "3"))
            items.add(HELP_AUC + "3");
        if (HelpManager.checkCount(frag, HELP_AUC + "4"))
            items.add(HELP_AUC + "4");

        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Only general tips are offered here.
     */
    public synchronized static void helpShop(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Team screen: two team tips plus the general tips.
     */
    public synchronized static void helpTeam(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_TEAM + "1"))
            items.add(HELP_TEAM + "1");
        if (HelpManager.checkCount(frag, HELP_TEAM + "2"))
            items.add(HELP_TEAM + "2");

        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Recipe screen: one recipe tip plus the general tips.
     */
    public synchronized static void helpRecipe(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_REC + "1"))
            items.add(HELP_REC + "1");

        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Only general tips are offered here, as in helpShop.
     */
    public synchronized static void helpMat(final Fragment frag, final FrameLayout view) {
        ArrayList<String> items = new ArrayList<>();
        if (HelpManager.checkCount(frag, HELP_GEN + "1"))
            items.add(HELP_GEN + "1");
        if (HelpManager.checkCount(frag, HELP_GEN + "2"))
            items.add(HELP_GEN + "2");
        if (HelpManager.checkCount(frag, HELP_GEN + "3"))
            items.add(HELP_GEN + "3");
        if (HelpManager.checkCount(frag, HELP_GEN + "4"))
            items.add(HELP_GEN + "4");
        if (HelpManager.checkCount(frag, HELP_GEN + "5"))
            items.add(HELP_GEN + "5");
        if (HelpManager.checkCount(frag, HELP_GEN + "6"))
            items.add(HELP_GEN + "6");
        if (HelpManager.checkCount(frag, HELP_GEN + "7"))
            items.add(HELP_GEN + "7");
        if (HelpManager.checkCount(frag, HELP_GEN + "8"))
            items.add(HELP_GEN + "8");
        HelpManager.helper(frag, view, items);
    }

    /**
     * Shows the stored notice text in a dialog, at most three times per notice date and build
     * version, and only once the app has been opened more than three times.
     */
    public synchronized static void startNotice(final AppCompatActivity ctx) {
        //noinspection ConstantConditions
        if (ctx == null || Revenge.getIsShowingAlertDialog())
            return;
        Revenge gEngine = (Revenge) ctx.getApplicationContext();
        // An empty default means no notice is stored, which blocks the dialog below.
        final String notice = (String) gEngine.getPreference("string", "notice", "");


        String notice_date = (String) gEngine.getPreference("string", "notice_date", "");
        String buildVersion = gEngine.getBuildVersion();
        // The date is part of the key, so a notice stored with a new date starts again from zero
        // shows.
        String shared_pref_notice_label = "notice_count_" + notice_date + "_" + buildVersion;
        Integer i = (Integer) gEngine.getPreference("int", shared_pref_notice_label, 0);
        // Read-only here; the check below requires it to exceed 3.
        Integer count = (Integer) gEngine.getPreference("int", "count_opened", 0);

        // Example: notice "x", i = 2, count = 4 shows and stores 3; the next call sees i = 3 and
        // stops.
        if (!notice.isEmpty() && i < 3 && count > 3) {
            // Set before the delayed post so further calls return at the top while the dialog is
            // pending or open.
            Revenge.setIsShowingAlertDialog(true);
            gEngine.setPreference("int", shared_pref_notice_label, i + 1);
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the UI thread; the dialog appears after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomDialog.alertYes(ctx, ctx.getString(R.string.title_notice),
                            notice, new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String tag) {
                                    // Both outcomes clear the global flag so later notices or
                                    // dialogs are not blocked.
                                    Revenge.setIsShowingAlertDialog(false);
                                }

                                @Override
                                public void onCancel(String tag) {
                                    Revenge.setIsShowingAlertDialog(false);
                                }
                            }).show();
                }
            }, 1000);
        }
    }
}
