/*
 * Checks the main screen's work that follows the server: the profile poll, what a profile pass
 * does with a newer server version or a mocked location, the mail badge, uploading place and
 * device id from the position, and the cached clan members. Tests change the server's world or
 * stored preferences before or after sign-in, then run the app's looper through Device and
 * MainScreen until the screen or the world shows the result. Private helpers read view text, a
 * logo's edge colour, a background's resource id and the compose screen's recipient list, while
 * resume() reruns the one-second delayed work after a resume.
 */
package net.teltevia.revenge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.teltevia.revenge.message.MessageWriteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import gameserver.World;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen jobs kept in step with the server: profile poll and its housekeeping, mail badge, location upload, clan member cache. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSyncTest {
    private MainScreen s;

    @After
    public void end() {
        if (s != null) s.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pollBringsTheProfileEveryTenSecondsAndStopsWhenHidden() {
        s = MainScreen.signedIn();
        // The logo's top-edge colour now, compared once the clan colour has changed.
        int logo = edge(R.id.imgAccLogo);
        MainScreen.setWorld("accounts", 1, "money", 300000.0);
        MainScreen.setWorld("accounts", 1, "stamina", 35);
        MainScreen.setWorld("clans", 1, "color", 0xFF6A1B9A);
        // No pass is forced here: up to 120 settles of 100 ms wait for the app's own poll to bring
        // stamina 35, the money and the colour.
        for (int i = 0; i < 120 && !text(R.id.textSTA).equals("35"); i++) Device.settle(100);
        assertEquals("35", text(R.id.textSTA));
        assertEquals("300,000.00 / 100,000,000.00", text(R.id.textMoney));
        Device.settle(300);
        // The extra settle lets the logo redraw; its edge colour must then differ from the one
        // read before.
        assertTrue("the logo keeps the old colour", edge(R.id.imgAccLogo) != logo);
        // no screen visible: the next poll stops the location updates and itself
        LocationManager lm = (LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE);
        // With the only screen paused the next poll finds none visible; the loop waits for it to
        // remove every location listener.
        s.main.pause();
        for (int i = 0; i < 120 && !shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) Device.settle(100);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void profileOfANewerServerVersionEndsTheScreen() {
        s = MainScreen.signedIn();
        // blockVersion is a static of World shared by every test in the process, so it is saved
        // and put back in finally even if the pass throws.
        Object version = Session.get(World.class, "blockVersion");
        Session.set(World.class, "blockVersion", 2);
        try {
            s.profilePass();
        } finally {
            Session.set(World.class, "blockVersion", version);
        }
        // The toast carries the app's own version, 1.0, and the screen finishes.
        assertEquals(s.app.getString(R.string.alert_version_error, "1.0"), ShadowToast.getTextOfLatestToast());
        assertTrue(s.activity().isFinishing());
    }

    @Test
    public void mockedFixIsRefusedAndThePlaceForgotten() {
        s = MainScreen.signedIn();
        Location fake = new Location(LocationManager.GPS_PROVIDER);
        fake.setLatitude(Device.LAT);
        fake.setLongitude(Device.LON);
        // At the device's usual point; only the mock flag differs from the positions Device
        // reports.
        fake.setMock(true);
        shadowOf((LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fake);
        // The pass reacts to the mocked location: error toast, the screen finishing and the stored
        // city emptied.
        s.profilePass();
        assertEquals(s.app.getString(R.string.alert_mock_error), ShadowToast.getTextOfLatestToast());
        assertTrue(s.activity().isFinishing());
        assertEquals("", s.app.getCity());
    }

    @Test
    public void mailBadgeIsRedWhileTheNewestMailIsUnread() throws Exception {
        s = MainScreen.signedIn();
        // Right after sign-in the newest seeded mail is unread, so the badge is red and the drawer
        // flap on.
        assertEquals(R.drawable.selector_circle_style_red, resource(R.id.actionMsg));
        assertEquals(R.drawable.menu_left_on, resource(R.id.flapLeft));
        int read = MainScreen.mail(1, 2, 0, "Deal", "Half the Navigli.");
        // Storing the new mail's id as max_msg_id counts it as read; the resume reruns the check
        // and turns both off.
        s.app.setPreference("int", "max_msg_id", read);
        resume();
        assertEquals(R.drawable.selector_circle_style_dark_gray, resource(R.id.actionMsg));
        assertEquals(R.drawable.menu_left_off, resource(R.id.flapLeft));
        // A mail newer than max_msg_id turns the badge red again after the next resume.
        MainScreen.mail(1, 2, 0, "Deal?", "Answer me.");
        resume();
        assertEquals(R.drawable.selector_circle_style_red, resource(R.id.actionMsg));
    }

    @Test
    public void placeAndDeviceUploadedFromTheFix() {
        s = MainScreen.launch();
        // A device id other than Device's and an emptied server location make both uploads visible
        // on the server.
        Settings.Secure.putString(s.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainScreen.setWorld("accounts", 1, "location", "");
        s.signIn();
        assertEquals("a1b2c3d4e5f60718", MainScreen.world("accounts", 1, "deviceId"));
        // Device.LAT 45.4650 is stored as "45.465"; Milan, Lombardy and Italy are the place the
        // server then holds for that position.
        assertEquals("45.465", s.app.getPreference("string", "loc_lat", ""));
        assertEquals("Milan", MainScreen.world("accounts", 1, "location"));
        assertEquals("Lombardy", MainScreen.world("accounts", 1, "adminArea"));
        assertEquals("Italy", MainScreen.world("accounts", 1, "country"));
        assertFalse("still pending", s.app.isDone("upload_userdata_pending"));
    }

    @Test
    public void samePlaceIsSentOnlyByThePendingPass() {
        // The last session stored 45.47, 9.19 with city Milan, the same place as the current
        // position.
        lastSession("45.47", "9.19", "Milan");
        s = MainScreen.launch();
        MainScreen.setWorld("accounts", 1, "location", "Monza");
        s.signIn();
        // Sign-in stores the new position, yet the server keeps Monza: the unchanged place is sent
        // only by the following profile pass.
        assertEquals("45.465", s.app.getPreference("string", "loc_lat", ""));
        assertEquals("Monza", MainScreen.world("accounts", 1, "location"));
        s.profilePass();
        assertEquals("Milan", MainScreen.world("accounts", 1, "location"));
    }

    @Test
    public void aFixMovedAlongOneCoordinateIsTaken() {
        // Only the longitude differs (9.2 against 9.188), and that alone makes sign-in store the
        // position and send Milan at once.
        lastSession("45.465", "9.2", "Monza");
        s = MainScreen.launch();
        MainScreen.setWorld("accounts", 1, "location", "Monza");
        s.signIn();
        assertEquals("9.188", s.app.getPreference("string", "loc_lon", ""));
        assertEquals("Milan", MainScreen.world("accounts", 1, "location"));
    }

    @Test
    public void clanMembersCachedForTheComposeScreenAndReplacedOnEachStart() {
        s = MainScreen.signedIn();
        assertEquals("[Tony, Vito]", recipients());
        // Setting clan 3's parent to 0 on the server changes the member list the next start reads.
        MainScreen.setWorld("clans", 3, "parent", 0);
        Intent start = s.activity().getIntent();
        // close() ends the first screens; s.main is then reassigned, so end() closes the new one.
        s.close();
        s.main = Robolectric.buildActivity(MainActivity.class, start).setup();
        // The member list comes with the one-second delayed work, so the clock is advanced past it
        // before reading.
        Device.advance(1100);
        Device.settle(1000);
        assertEquals("[Vito]", recipients());
    }

    private String recipients() {
        // A fresh compose screen reads the cache; its To field's adapter items are joined with ",
        // " inside brackets, as in [Tony, Vito], and the screen is finished.
        MessageWriteActivity write = Robolectric.buildActivity(MessageWriteActivity.class,
                new Intent(s.app, MessageWriteActivity.class)).setup().get();
        ListAdapter names = ((AutoCompleteTextView) write.findViewById(R.id.to)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.getCount(); i++) out.append(i == 0 ? "" : ", ").append(names.getItem(i));
        write.finish();
        return "[" + out + "]";
    }

    /** What a previous session on this phone left: the player, the last fix and its place. */
    private static void lastSession(String lat, String lon, String city) {
        // Preferences only: no screen is built, so the launch that follows reads them as a
        // previous session's.
        Revenge app = (Revenge) org.robolectric.RuntimeEnvironment.getApplication();
        app.setPreference("string", "username", "boss@game.example");
        app.setPreference("string", "loc_lat", lat);
        app.setPreference("string", "loc_lon", lon);
        app.setPreference("string", "loc_city", city);
        app.setPreference("string", "loc_adminarea", "Lombardy");
        app.setPreference("string", "loc_country", "Italy");
    }

    private void resume() {
        // Pausing then resuming reruns the resume work; advancing 1100 ms lets its one-second
        // delayed checks fall due.
        s.main.pause().resume();
        Device.advance(1100);
        Device.settle(800);
    }

    private String text(int id) {
        return ((TextView) s.view(id)).getText().toString();
    }

    /** The colour at the top edge of an image (a clan logo's ring). */
    private int edge(int id) {
        // The drawable must be a BitmapDrawable; the pixel taken is at half the width, two rows
        // down. Reading drawn pixels needs native graphics mode, which the poll test sets.
        Bitmap b = ((BitmapDrawable) ((ImageView) s.view(id)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, 2);
    }

    private int resource(int id) {
        // The resource id the background was created from, so drawables are compared by id rather
        // than by pixels.
        return shadowOf(s.view(id).getBackground()).getCreatedFromResId();
    }
}
