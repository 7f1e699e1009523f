package net.teltevia.revenge;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import net.teltevia.revenge.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Map;

import gameserver.GameServer;

import static net.teltevia.revenge.Session.get;
import static net.teltevia.revenge.Session.set;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen tests' start: LoginActivity and the signed-in MainActivity with their controllers; the server's world read by reflection. */
public class MainScreen {
    public final ActivityController<LoginActivity> login;
    public ActivityController<MainActivity> main;
    public final Revenge app = (Revenge) RuntimeEnvironment.getApplication();

    private MainScreen() {
        Device.setUp();
        GameServer.reset();
        Revenge.setIsShowingAlertDialog(false);   // a static flag: a dialog left open by an earlier test would block the shop
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        Device.settle(300);
    }

    /** The launcher on a fresh device and world; change the world, then signIn(). */
    public static MainScreen launch() {
        return new MainScreen();
    }

    /** The seeded boss signed in: MainActivity opened, one second later (mail badge, clan list) settled. */
    public static MainScreen signedIn() {
        return launch().signIn();
    }

    public MainScreen signIn() {
        Session.typeAndSignIn(login.get(), "boss@game.example", "secret");
        Intent next = Session.nextStarted(10000);
        assertNotNull("no screen was opened after the sign-in", next);
        login.pause().stop();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        Device.settle(500);
        Device.advance(1100);
        Device.settle(1000);
        return this;
    }

    public MainActivity activity() {
        return main.get();
    }

    public <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    /** The current section in the container. */
    public Fragment current() {
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("current");
        return f != null && f.getId() == R.id.container ? f : null;
    }

    /** Swipes the left drawer open. */
    public void openLeft() {
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Device.advance(100);
    }

    /** Lets a drawer slide run its frames to the end. */
    public void slide() {
        DrawerLayout drawers = view(R.id.drawer_layout);
        for (int i = 0; i < 40; i++) {
            Device.advance(16);
            drawers.computeScroll();
        }
    }

    /** Opens the left drawer and taps a section. */
    public void section(int position) {
        openLeft();
        shadowOf((ListView) view(R.id.list_drawer)).performItemClick(position);
        Device.advance(600);
        Device.settle(300);
    }

    /** Opens the left drawer, switches the header to the option list and taps an option. */
    public void option(int position) {
        openLeft();
        if (view(R.id.list_option_drawer).getVisibility() != View.VISIBLE) view(R.id.accountManager).performClick();
        shadowOf((ListView) view(R.id.list_option_drawer)).performItemClick(position);
        Device.advance(600);
        Device.settle(200);
    }

    /** The next activity intent the app starts; fails when there is none. */
    public static Intent next() {
        Intent next = Session.nextStarted(2000);
        assertNotNull("nothing was started", next);
        return next;
    }

    /** Taps a button of the dialog shown last. */
    public static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Device.settle(200);
    }

    /** Picks an entry of the choice dialog shown last. */
    public static void choose(int index) {
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(net.lanrelor.pmlib.R.id.listView)).performItemClick(index);
        Device.settle(200);
    }

    /** One profile pass now (what the 10 s poll does), its reply settled. */
    public void profilePass() {
        app.requestProfileInfo();
        Device.settle(1200);
    }

    /** Ends the screens of this test, so their poll and location updates stop. */
    public void close() {
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        if (!login.get().isDestroyed()) login.destroy();
        Revenge.setIsShowingAlertDialog(false);
    }

    /** A field of a world record: table "accounts", "clans" or "mails", by id. */
    public static Object world(String table, int id, String field) {
        return get(Session.row(table, id), field);
    }

    public static void setWorld(String table, int id, String field, Object value) {
        set(Session.row(table, id), field, value);
    }

    /** How many stock rows the player owns on the server. */
    public static int stockCount(int owner) {
        synchronized (GameServer.class) {
            int n = 0;
            for (Object s : ((Map<?, ?>) get(GameServer.world(), "stock")).values()) if ((Integer) get(s, "owner") == owner) n++;
            return n;
        }
    }

    /** The server gets a new mail (to, from, type, subject, message); returns its id. */
    public static int mail(int to, int from, int type, String subject, String message) throws Exception {
        synchronized (GameServer.class) {
            Method m = GameServer.world().getClass().getDeclaredMethod("mail", int.class, int.class, int.class, String.class, String.class);
            m.setAccessible(true);
            return (Integer) get(m.invoke(GameServer.world(), to, from, type, subject, message), "id");
        }
    }
}
