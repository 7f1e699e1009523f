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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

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

    /** The server gets a mail as the other areas send them (type 2 lost blocks, 3 building attacked). */
    public static void mail(int to, int from, int type, String subject, String message) throws Exception {
        synchronized (GameServer.class) {
            Method m = GameServer.world().getClass().getDeclaredMethod("mail", int.class, int.class, int.class, String.class, String.class);
            m.setAccessible(true);
            m.invoke(GameServer.world(), to, from, type, subject, message);
        }
    }

    /** Sets a field of a record of the server's world (table "mails", "clans", "accounts"). */
    public static void setWorld(String table, int id, String field, Object value) throws Exception {
        synchronized (GameServer.class) {
            Object record = ((Map<?, ?>) field(GameServer.world(), table)).get(id);
            Field f = record.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(record, value);
        }
    }

    public static Object world(String table, int id, String field) throws Exception {
        synchronized (GameServer.class) {
            return field(((Map<?, ?>) field(GameServer.world(), table)).get(id), field);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
