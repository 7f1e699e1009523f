package net.teltevia.revenge.clan;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.login.LoginActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import gameserver.GameServer;
import org.robolectric.shadows.ShadowToast;

import static net.teltevia.revenge.Session.get;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taps of the clan, team, buildings and info tests: drawer sections, rows, dialogs. */
public class Ui {

    /** Signs in on a launched LoginActivity (whose world a test may have changed first). */
    public static MainActivity signIn(LoginActivity login, String email) {
        Session.typeAndSignIn(login, email, "secret");
        return Session.open(MainActivity.class, Session.nextStarted(10000));
    }

    /** Opens a left-drawer section (2 buildings, 3 clan, 5 team) and lets its first load arrive. */
    public static Fragment section(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.list_drawer)).performItemClick(position);
        load();
        return main.getSupportFragmentManager().findFragmentByTag("current");
    }

    /** The delayed first loads (500 ms) fall due and their replies arrive. */
    public static void load() {
        for (int i = 0; i < 3; i++) {
            Device.advance(600);
            Device.settle(700);
        }
    }

    /** The views of a page fragment of a pager (child fragments in page order). */
    public static View page(Fragment parent, int index) {
        return parent.getChildFragmentManager().getFragments().get(index).getView();
    }

    /** Taps the row at position of a list (laid out first). */
    public static void tapRow(RecyclerView list, int position) {
        row(list, position).performClick();
        Device.settle(300);
    }

    /** The row view at position, after a full-height layout with the row animations ended. */
    public static View row(RecyclerView list, int position) {
        for (int i = 0; i < 2; i++) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            list.getItemAnimator().endAnimations();
        }
        return position < 0 ? list : list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Texts of a list's rows. */
    public static String rows(RecyclerView list) {
        return Session.texts(row(list, -1));
    }

    /** Picks the entry of the shown choice dialog that starts with label. */
    public static void choose(String label) {
        ListView list = dialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(label)) {
                shadowOf(list).performItemClick(i);
                Device.settle(300);
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in " + Session.dialogTexts());
    }

    /** Types into the shown input dialog (if text is not null) and taps its OK. */
    public static void ok(String text) {
        Dialog d = dialog();
        if (text != null) ((EditText) d.findViewById(R.id.inputField)).setText(text);
        d.findViewById(R.id.ok).performClick();
        Device.settle(1500);
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shows", d != null && d.isShowing());
        return d;
    }

    public static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The structure of that type of a clan in the server's world. */
    public static Object structure(int type, int clanId) {
        for (Object s : ((Map<?, ?>) get(get(GameServer.world(), "map"), "structures")).values())
            if ((Integer) get(s, "type") == type && (Integer) get(s, "clanId") == clanId) return s;
        return null;
    }
}
