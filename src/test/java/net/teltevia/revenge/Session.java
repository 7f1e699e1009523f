package net.teltevia.revenge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.teltevia.revenge.login.LoginActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests start from: the launcher, a sign-in, the screens it opens, and what they show. */
public class Session {

    /** The launcher on a fresh device and a freshly seeded game-server stand-in. */
    public static LoginActivity launch() {
        Device.setUp();
        GameServer.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.settle(300);
        return login;
    }

    /** Types the e-mail and password on the launcher and taps Sign in. */
    public static void typeAndSignIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Signs in from the launcher with e-mail and password and returns the MainActivity it opens. */
    public static MainActivity signIn(String email, String password) {
        LoginActivity login = launch();
        typeAndSignIn(login, email, password);
        Intent next = nextStarted(10000);
        assertNotNull("no screen was opened after the sign-in", next);
        return open(MainActivity.class, next);
    }

    /** The seeded boss, signed in. */
    public static MainActivity signIn() {
        return signIn("boss@game.example", "secret");
    }

    /** Waits for the next activity that the app starts (from any context). */
    public static Intent nextStarted(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Device.settle(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    /** Opens the activity that an intent names, as the system would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Device.settle(1500);
        if (activity instanceof MainActivity) noShopOffer((MainActivity) activity);
        return activity;
    }

    /**
     * MainActivity.checkStats offers the shop at random (one profile reply in 16 while money, stamina or HP is low)
     * over whatever dialog a test drives; with no products loaded it offers nothing (MainScreenServicesTest, through
     * MainScreen, tests the offer and the shop).
     */
    public static void noShopOffer(MainActivity main) {
        ((List<?>) get(main, "mCacheSkuMoney")).clear();
        ((List<?>) get(main, "mCacheSkuStamina")).clear();
    }

    /** The visible texts under a view, in order, each in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The texts of the dialog shown last, or "" when none shows. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** A row of a table of the server's world (accounts, clans, map.structures ...), under the server's lock. */
    public static Object row(String table, Object key) {
        synchronized (GameServer.class) {
            Object t = GameServer.world();
            for (String f : table.split("\\.")) t = get(t, f);
            return ((Map<?, ?>) t).get(key);
        }
    }

    /**
     * A field of an object, or a static one when o is a class, under the game server's lock (the stand-in's fields
     * are package-private, so they are reached by reflection).
     */
    public static Object get(Object o, String name) {
        synchronized (GameServer.class) {
            try {
                return field(o, name).get(o instanceof Class ? null : o);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void set(Object o, String name, Object value) {
        synchronized (GameServer.class) {
            try {
                field(o, name).set(o instanceof Class ? null : o, value);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
