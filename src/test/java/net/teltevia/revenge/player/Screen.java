package net.teltevia.revenge.player;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotNull;

/** Taps for the player, craft, trade, fight and leaderboard tests: drawer sections, list rows, dialogs. */
public class Screen {

    /** Opens a drawer section (tap on its row) and waits for its first load. */
    public static View section(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list_drawer);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return settle(main);
    }

    /** Lets the delayed first loads (500 ms) and their replies run; returns the activity's content. */
    public static View settle(android.app.Activity activity) {
        for (int i = 0; i < 4; i++) {
            Device.advance(600);
            Device.settle(700);
        }
        return activity.findViewById(android.R.id.content);
    }

    /** Taps the first row under root that shows the text (a row = a clickable view). */
    public static void tap(View root, String text) {
        View row = find(root, text);
        assertNotNull("no row shows " + text + " in " + Session.texts(root), row);
        row.performClick();
        Device.settle(300);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.isClickable() && Session.texts(view).contains("[" + text)) {
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View inner = find(((ViewGroup) view).getChildAt(i), text);
                    if (inner != null) return inner;
                }
            return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), text);
                if (inner != null) return inner;
            }
        return null;
    }

    /** Picks an option of the choice dialog on screen. */
    public static void choose(String option) {
        ListView list = dialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (option.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                Device.settle(300);
                return;
            }
        throw new AssertionError("no option " + option + " in " + Session.dialogTexts());
    }

    /** Types into the input dialog on screen and taps OK. */
    public static void type(String text) {
        ((EditText) dialog().findViewById(R.id.inputField)).setText(text);
        ok();
    }

    /** Taps OK on the dialog on screen, then waits for the reply. */
    public static void ok() {
        dialog().findViewById(R.id.ok).performClick();
        Device.settle(1500);
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    public static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
