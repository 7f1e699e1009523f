package net.teltevia.revenge.map;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;

import com.github.clans.fab.FloatingActionButton;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.database.ManagerProvider;
import net.teltevia.revenge.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static net.teltevia.revenge.Session.get;

/**
 * The map section of the boss's MainActivity, driven through the Google Maps stand-in's view (a tap is a touch on
 * that view at the pixel of a point), plus reads and changes of the game-server stand-in's world.
 */
class MapScreen {
    ActivityController<MainActivity> main;
    Revenge app;

    /** Signs the boss in; the world may be changed (world(), Session.set) before open(). */
    static MapScreen signIn() {
        MapScreen m = new MapScreen();
        LoginActivity login = Session.launch();
        Session.typeAndSignIn(login, "boss@game.example", "secret");
        Intent next = Session.nextStarted(10000);
        assertNotNull("no screen was opened after the sign-in", next);
        m.main = Robolectric.buildActivity(MainActivity.class, next).setup();
        m.app = (Revenge) m.main.get().getApplicationContext();
        Device.settle(1000);
        Session.noShopOffer(m.main.get());
        return m;
    }

    /** Marks the map tutorial as seen and taps the drawer's Map entry. */
    MapScreen open() {
        app.setPreference("int", "count_help_opened_1", 1);
        shadowOf((ListView) main.get().findViewById(R.id.list_drawer)).performItemClick(1);
        Device.settle(300);
        Device.advance(600);       // the map is set up 500 ms after the view
        Device.settle(1500);
        return this;
    }

    static MapScreen opened() {
        return signIn().open();
    }

    /** Waits (real time) for the first cell poll, 5 s after the map is ready, and its drawing. */
    MapScreen polled() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !lastCellPolled()) Device.settle(200);
        Device.settle(500);
        return this;
    }

    /** The poll's last cell (Tony's factory) is stored: the cells before it are too. */
    private boolean lastCellPolled() {
        Cursor c = ManagerProvider.queryMap(app, 45.464, 9.1896);
        try {
            return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("st_clan_owner")) == 3;
        } finally {
            c.close();
        }
    }

    /** Ends the screens, so their polls stop. */
    void close() {
        if (main == null || main.get().isDestroyed()) return;
        if (main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) main.pause();
        main.stop().destroy();
    }

    View root() {
        return main.get().getSupportFragmentManager().findFragmentByTag("current").getView();
    }

    View view() {
        View v = main.get().getSupportFragmentManager().findFragmentByTag("mapf").getView();
        assertNotNull("no map view", v);
        return v;
    }

    String text(int id) {
        return Session.texts(root().findViewById(id));
    }

    /** Pixel of a point: camera target at the view centre, 256 dp per world width at zoom 0. */
    float[] pixel(double lat, double lon) {
        View v = view();
        double zoom = app.getMapZoom(15.8f), cLat = app.getMapLat(), cLon = app.getMapLon();
        double lonPerPx = 360 / (256 * v.getResources().getDisplayMetrics().density * Math.pow(2, zoom));
        double latPerPx = lonPerPx * Math.cos(Math.toRadians(cLat));
        return new float[]{(float) (v.getWidth() / 2f + (lon - cLon) / lonPerPx), (float) (v.getHeight() / 2f - (lat - cLat) / latPerPx)};
    }

    /** The colour shown at a point of the cell whose NW corner is (lat0, lon0); fx, fy = 0..1 across it. */
    int color(double lat0, double lon0, float fx, float fy) {
        Bitmap b = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(b));
        float[] p = pixel(lat0 - 0.001 * fy, lon0 + 0.0014 * fx);
        return b.getPixel((int) p[0], (int) p[1]);
    }

    /** Taps the middle of the cell whose NW corner is (lat0, lon0). */
    void tapCell(double lat0, double lon0) {
        touch(lat0 - 0.0005, lon0 + 0.0007, 50);
    }

    void longPressCell(double lat0, double lon0) {
        touch(lat0 - 0.0005, lon0 + 0.0007, 1000);
    }

    private void touch(double lat, double lon, long hold) {
        float[] p = pixel(lat, lon);
        ShadowToast.reset();
        long t = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view().dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, p[0], p[1], 0));
        Device.settle(1500);
    }

    /** The labels of the cell's action menu, in order. */
    List<String> actions() {
        List<String> labels = new ArrayList<>();
        ViewGroup menu = root().findViewById(R.id.actionMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View v = menu.getChildAt(i);
            if (v instanceof FloatingActionButton && ((FloatingActionButton) v).getLabelText() != null)
                labels.add(((FloatingActionButton) v).getLabelText());
        }
        return labels;
    }

    /** Taps the first action whose label starts with the text. */
    void action(String label) {
        ViewGroup menu = root().findViewById(R.id.actionMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View v = menu.getChildAt(i);
            String text = v instanceof FloatingActionButton ? ((FloatingActionButton) v).getLabelText() : null;
            if (text != null && text.startsWith(label)) {
                ShadowToast.reset();
                v.performClick();
                Device.settle(1500);
                return;
            }
        }
        throw new AssertionError("no action " + label + " in " + actions());
    }

    String string(int id, Object... args) {
        return app.getString(id, args);
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Taps a button (R.id.ok / R.id.cancel) of the dialog shown last. */
    static void tapDialog(int id) {
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Device.settle(1500);
    }

    /** Picks an entry of the choice dialog shown last. */
    static void choose(String item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                Device.settle(1500);
                return;
            }
        throw new AssertionError("no choice " + item);
    }

    /** One profile pass now (what the app's 10 s poll does): the prefs follow the server's account. */
    void profilePass() {
        app.requestProfileInfo();
        Device.settle(1500);
    }

    /** The intent of the next activity the app starts. */
    static Intent started() {
        Intent next = Session.nextStarted(3000);
        assertNotNull("no activity started", next);
        return next;
    }

    // The game-server stand-in's world: its fields are package-private, so they are reached by reflection.

    /** world("accounts", 1) = the boss's account; world("map") = the map state. */
    static Object world(String field, Object... key) {
        return key.length == 0 ? get(GameServer.world(), field) : Session.row(field, key[0]);
    }

    static Object cell(double lat, double lon) {
        return ((Map<?, ?>) get(world("map"), "cells")).get(Cell.getKey(lat, lon));
    }

    static Object structure(double lat, double lon) {
        return ((Map<?, ?>) get(world("map"), "structures")).get(Cell.getKey(lat, lon));
    }
}
