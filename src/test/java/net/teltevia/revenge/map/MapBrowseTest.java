/*
 * Tests loading and drawing the map. Each test signs in, sometimes presets preferences or server
 * routes, opens the map, and then reads views, stored zones, the camera position and pixel
 * colours. Colours are sampled by drawing the map view into a bitmap at a fraction of a cell's
 * width and height. Ownership, locks, shields and structures are told apart by margins and by
 * isWhite and isGrey, not by exact colour values. Selection is checked by tapping the same cell
 * twice and confirming that the info fields, the menu and the border go back to their unselected
 * state.
 */
package net.teltevia.revenge.map;

import android.graphics.Color;
import android.view.View;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;

import gameserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Opening the map, the cell grid and its poll, selecting a cell, re-centring (jobs 1, 2, 3, 16). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapBrowseTest {
    /**
     * Kept so tearDown can close whatever a test opened; it stays null when signing in throws
     * before the assignment.
     */
    private MapScreen m;

    @After
    public void tearDown() {
        // Closing stops the screens' polls, so they cannot run on into the next test.
        if (m != null) m.close();
    }

    @Test
    public void openingLoadsZonesCentresOnTheDeviceAndClosesTheBusyOverlay() {
        m = MapScreen.signIn();
        m.app.setPreference("string", "loc_city", "Bergamo");     // the player's own town is always playable
        m.open();
        // A hidden overLayer means the busy overlay has closed.
        assertEquals(View.GONE, m.root().findViewById(R.id.overLayer).getVisibility());
        // The zones from the server are stored, so Milan checks as playable and Rome does not.
        assertTrue("zones stored", m.app.checkZone("Milan", "Lombardy", "Italy", "", "", ""));
        assertFalse(m.app.checkZone("Rome", "Lazio", "Italy", "", "", ""));
        // The camera starts on the device's location.
        assertEquals(Device.LAT, m.app.getMapLat(), 1e-9);
        assertEquals(Device.LON, m.app.getMapLon(), 1e-9);
        assertEquals(View.VISIBLE, m.root().findViewById(R.id.find).getVisibility());
    }

    @Test
    public void aFailedZoneRequestStillClosesTheBusyOverlay() {
        Map<?, ?> routes = (Map<?, ?>) Session.get(GameServer.class, "ROUTES");
        Object zones = routes.remove("clan_cell_info");     // the path fails (HTTP 404)
        // The route table is a shared static map, so the removed route goes back in the finally
        // block even when opening throws, which keeps later tests working.
        try {
            m = MapScreen.opened();
        } finally {
            ((Map<Object, Object>) routes).put("clan_cell_info", zones);
        }
        // The failed request shows an error toast and still hides the overlay.
        assertEquals(m.string(R.string.alert_map_error), MapScreen.toast());
        assertEquals(View.GONE, m.root().findViewById(R.id.overLayer).getVisibility());
    }

    @Test
    public void thePollDrawsOwnedLockedProtectedAndStructureCellsEachTheirWay() {
        m = MapScreen.opened();
        // Each cell is sampled at 10% across and 90% down, away from the points used below for the
        // shield and the structure disc.
        int rivalBefore = m.color(45.467, 9.1868, 0.1f, 0.9f);
        m.polled();
        int rival = m.color(45.467, 9.1868, 0.1f, 0.9f), mine = m.color(45.466, 9.1896, 0.1f, 0.9f);
        assertTrue("free, before the poll: " + hex(rivalBefore), isWhite(rivalBefore));
        // Blue must beat red by more than 20: for example 0x3050c0 passes, since 192 > 48 + 20.
        assertTrue("the rival's blue: " + hex(rival), Color.blue(rival) > Color.red(rival) + 20);
        assertTrue("my red: " + hex(mine), Color.red(mine) > Color.blue(mine) + 20);
        int locked = m.color(45.464, 9.1854, 0.1f, 0.9f);
        // A locked cell must read as grey, yet fall below the white threshold.
        assertTrue("locked grey: " + hex(locked), isGrey(locked) && !isWhite(locked));
        // The bottom-right point differs between the unprotected rival cell and the protected one,
        // where a shield is drawn.
        assertNotEquals("protected: a shield", m.color(45.467, 9.1868, 0.84f, 0.84f), m.color(45.464, 9.1868, 0.84f, 0.84f));
        // The bank cell is sampled twice: once for the tile and once 35% down, where the owner's
        // disc sits.
        int bank = m.color(45.467, 9.1882, 0.1f, 0.9f), disc = m.color(45.467, 9.1882, 0.1f, 0.35f);
        assertTrue("structure: grey tile " + hex(bank) + ", owner's quarter disc " + hex(disc),
                isGrey(bank) && Color.blue(disc) > Color.red(disc) + 20);
        assertTrue("a free cell of value 3 stays white", isWhite(m.color(45.466, 9.1868, 0.1f, 0.9f)));
    }

    @Test
    public void zoomedOutTooFarTheMapStaysEmptyAndSaysSo() {
        m = MapScreen.signIn();
        m.app.setPreference("string", "map_zoom", "14.0");
        m.open();
        // With the preset zoom of 14.0, the zoom label shows the error, the find button hides, and
        // the map shows one flat colour with no cells.
        assertEquals("[" + m.string(R.string.zoom_error) + "]", m.text(R.id.zoomText));
        assertEquals(View.GONE, m.root().findViewById(R.id.find).getVisibility());
        assertEquals(0xffe0e0e0, m.color(45.466, 9.1868, 0.5f, 0.5f));
    }

    @Test
    public void aTapSelectsACellWithItsInfoAndMenuAndASecondTapDeselects() {
        m = MapScreen.opened().polled();
        // The top-edge colour is taken before selection so it can be compared after the second
        // tap.
        int edge = m.color(45.467, 9.1868, 0.5f, 0f);
        m.tapCell(45.467, 9.1868);
        assertEquals("[Brera Crew][Nero][Street 67 - Milan - Lombardy]", m.text(R.id.clanText) + m.text(R.id.nameText) + m.text(R.id.addressText));
        assertEquals(Arrays.asList("Attack", "Send message", "Invite to clan", "Ask to join clan", "Info", "Marker", "Copy address"), m.actions());
        // Selection draws a dark grey border along the cell's top edge.
        assertEquals(Color.DKGRAY, m.color(45.467, 9.1868, 0.5f, 0f));
        // The selected cell's city becomes the current city.
        assertEquals("Milan", m.app.getCityPos());
        m.tapCell(45.467, 9.1868);
        assertEquals("", m.text(R.id.clanText) + m.text(R.id.nameText) + m.text(R.id.addressText));
        assertEquals(View.GONE, m.root().findViewById(R.id.actionMenu).getVisibility());
        assertEquals(edge, m.color(45.467, 9.1868, 0.5f, 0f));
    }

    @Test
    public void theMenuFitsTheCell() {
        m = MapScreen.opened().polled();
        m.tapCell(45.466, 9.1896);      // mine
        // The player's own cell offers building but no attack or messaging.
        assertEquals(Arrays.asList("Build", "Marker", "Copy address"), m.actions());
        m.tapCell(45.464, 9.1882);      // a friend's (Tony, in my clan)
        assertEquals(Arrays.asList("Build", "Send message", "Info", "Marker", "Copy address"), m.actions());
        m.tapCell(45.464, 9.1854);      // locked
        assertFalse(m.actions().contains("Attack"));
        m.tapCell(45.464, 9.1868);      // protected
        assertFalse(m.actions().contains("Attack"));
        m.tapCell(45.467, 9.1854);      // my HQ, level 2
        // A structure cell shows the clan and the structure level in place of the owner and
        // address.
        assertEquals("[Navigli Gang][Headquarters Lv. 2]", m.text(R.id.clanText) + m.text(R.id.nameText));
        assertEquals(Arrays.asList("Open headquarters", "Upgrade headquarters to Lv. 3", "Marker", "Copy address"), m.actions());
        m.tapCell(45.467, 9.1882);      // the rival's bank
        assertTrue(m.actions().toString(), m.actions().containsAll(Arrays.asList("Attack", "Open bank")));
        // A rival's structure offers no upgrade.
        assertFalse(m.actions().toString().contains("Upgrade"));
        m.tapCell(45.465, 9.1882);      // free, value 4: an NPC gang's
        // An NPC gang's free cell still offers Attack and shows the gang's name.
        assertTrue(m.text(R.id.nameText), m.actions().contains("Attack") && !m.text(R.id.nameText).isEmpty());
    }

    @Test
    public void theTargetButtonRecentresOnTheDevice() {
        m = MapScreen.signIn();
        m.app.setPreference("string", "map_lat", "45.47");
        m.app.setPreference("string", "map_lon", "9.2");
        m.open();
        // The saved preferences place the camera before any recentring.
        assertEquals(45.47, m.app.getMapLat(), 1e-9);
        m.root().findViewById(R.id.target).performClick();
        Device.settle(500);
        assertEquals(Device.LAT, m.app.getMapLat(), 1e-9);
        assertEquals(Device.LON, m.app.getMapLon(), 1e-9);
    }

    /**
     * Each channel must exceed 0xe0: for example 0xf0f0f0 passes, while 0xe0e0e0 itself fails.
     */
    private static boolean isWhite(int c) {
        return Color.red(c) > 0xe0 && Color.green(c) > 0xe0 && Color.blue(c) > 0xe0;
    }

    /**
     * Only red against green and green against blue are compared, each gap under 8: red 200, green
     * 206, blue 212 passes even though red and blue differ by 12.
     */
    private static boolean isGrey(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8;
    }

    /**
     * Formats a colour for assertion messages: -1 gives ffffffff.
     */
    private static String hex(int c) {
        return Integer.toHexString(c);
    }
}
