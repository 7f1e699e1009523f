package net.teltevia.revenge.message;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the mail, chat, summary and help job tests: list rows, dialogs, a second sign-in. */
public class Screens {

    /** The texts of each row of a list, laid out on a phone-sized screen. */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            out.add(row == null ? "" : Session.texts(row.itemView));
        }
        return out;
    }

    public static void tapRow(RecyclerView list, int position) {
        rows(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The entries of the choice dialog shown last, each in brackets. */
    public static String entries() {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.append('[').append(items.getAdapter().getItem(i)).append(']');
        return out.toString();
    }

    /** Taps an entry of the choice dialog shown last; false when it has no such entry. */
    public static boolean choose(String entry) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }

    /** Taps OK on the dialog shown last. */
    public static void ok() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
    }

    /** Signs another player in on the same device, keeping the game-server's world as it is. */
    public static MainActivity switchTo(String email) {
        Device.setUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.settle(300);
        Session.typeAndSignIn(login, email, "secret");
        return Session.open(MainActivity.class, Session.nextStarted(10000));
    }
}
