/*
 * Exercises the signed-in main screen's shell: left-drawer sections, the header's option list,
 * header images and top icons, back handling, the toolbar figures, the ad banner with the busy
 * overlay, and the location checks made on resume. Each test gets its screens from MainScreen,
 * taps views or calls activity methods, then checks the fragment tagged current, the intent
 * started next, dialog texts or the latest toast. Two recursive helpers at the end search a view
 * tree, one for the first view of a class and one for the last visible view with an id.
 */
package net.teltevia.revenge;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import net.teltevia.revenge.account.AccountActivity;
import net.teltevia.revenge.building.BuildingFragment;
import net.teltevia.revenge.clan.ClanFragment;
import net.teltevia.revenge.craft.CraftFragment;
import net.teltevia.revenge.help.GuideActivity;
import net.teltevia.revenge.help.HelpFragment;
import net.teltevia.revenge.leaderboard.LeaderListActivity;
import net.teltevia.revenge.map.MapFragment;
import net.teltevia.revenge.message.MessageListActivity;
import net.teltevia.revenge.player.PlayerFragment;
import net.teltevia.revenge.sell.SellFragment;
import net.teltevia.revenge.summary.EventsListActivity;
import net.teltevia.revenge.summary.SummaryFragment;
import net.teltevia.revenge.team.TeamFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.teltevia.revenge.MainScreen.next;
import static org.robolectric.Shadows.shadowOf;

/** Main screen shell: drawer sections and options, header images, top icons, back, toolbar, banner and busy overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainScreen s;

    @After
    public void end() {
        if (s != null) s.close();
    }

    @Test
    public void drawerOpensEachSectionTheMapAfterItsTutorial() {
        s = MainScreen.signedIn();
        // The summary, position 0, is the section shown after sign-in, so the loop starts at 1.
        assertTrue(s.current() instanceof SummaryFragment);
        Class<?>[] sections = {SummaryFragment.class, HelpFragment.class, BuildingFragment.class, ClanFragment.class,
                PlayerFragment.class, TeamFragment.class, CraftFragment.class, SellFragment.class};
        for (int i = 1; i < sections.length; i++) {
            s.section(i);
            assertTrue(i + ": " + s.current(), sections[i].isInstance(s.current()));
            // Position 1 first shows the map's tutorial rather than the map.
            if (i == 1) {
                // the map's tutorial first: its last page leads to the map
                ViewPager pager = find(s.current().getView(), ViewPager.class);
                // Jumps to the last page without animation; the settle lets the pager attach that
                // page before its button is searched.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                Device.settle(300);
                lastVisible(pager, R.id.btnNext).performClick();
                Device.settle(300);
                assertTrue(s.current() instanceof MapFragment);
            }
        }
        // Back to the summary, then position 1 again skips the tutorial already finished.
        s.section(0);
        assertTrue(s.current() instanceof SummaryFragment);
        s.section(1);
        assertTrue("the tutorial once only", s.current() instanceof MapFragment);
    }

    @Test
    public void headerSwitchesToOptionsEachDoingItsJob() {
        s = MainScreen.signedIn();
        s.openLeft();
        // The account header swaps the section list for the option list, hiding list_drawer.
        s.view(R.id.accountManager).performClick();
        assertEquals(View.GONE, s.view(R.id.list_drawer).getVisibility());
        s.option(0);
        assertEquals(AccountActivity.class.getName(), next().getComponent().getClassName());
        s.option(1);
        // Option 1 opens this package's store page; option 3 later opens the community site.
        assertEquals("market://details?id=net.teltevia.revenge", next().getDataString());
        s.option(2);
        // Option 2 confirms first; its ok starts a send intent whose text invites with the player
        // name Vito.
        assertTrue(Session.dialogTexts().contains(s.app.getString(R.string.sugg_share)));
        MainScreen.tapDialog(R.id.ok);
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(s.app.getString(R.string.message_share_invite, "Vito"), share.getStringExtra(Intent.EXTRA_TEXT));
        s.option(3);
        assertEquals("https://community.example/", next().getDataString());
        s.option(4);
        assertTrue(Session.dialogTexts().contains(s.app.getString(R.string.alert_support)));
        MainScreen.tapDialog(net.lanrelor.pmlib.R.id.ok);
        // The support option starts a chooser, with the mailto intent inside it under
        // EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart());
        s.option(5);
        // Option 5 shows the about dialog with the version.
        assertTrue(Session.dialogTexts().contains("RoG ver. 1.0"));
    }

    @Test
    public void logoutGoesBackToTheLoginPanel() {
        s = MainScreen.signedIn();
        // Option 6 logs out: MainActivity finishes and the login screen, stopped at sign-in, comes
        // back showing its cmd button.
        s.option(6);
        assertTrue(s.activity().isFinishing());
        s.login.restart().resume();
        assertEquals(View.VISIBLE, s.login.get().findViewById(R.id.cmd).getVisibility());
    }

    @Test
    public void headerImagesAndTopIconsOpenTheirScreens() {
        s = MainScreen.signedIn();
        // Avatar and clan logo switch sections inside the container rather than start activities.
        s.view(R.id.imgAccAvatar).performClick();
        Device.settle(300);
        assertTrue(s.current() instanceof PlayerFragment);
        s.view(R.id.imgAccLogo).performClick();
        Device.settle(300);
        assertTrue(s.current() instanceof ClanFragment);
        Class<?>[] screens = {MessageListActivity.class, LeaderListActivity.class, GuideActivity.class};
        int[] icons = {R.id.actionMsg, R.id.actionLeader, R.id.actionHelp};
        // The three icons start their screens in the order of the two arrays.
        for (int i = 0; i < icons.length; i++) {
            s.view(icons[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        s.view(R.id.actionShare).performClick();
        MainScreen.tapDialog(R.id.ok);
        assertEquals(Intent.ACTION_SEND, next().getAction());
    }

    @Test
    public void backClosesTheDrawersThenTwiceWithinTwoSecondsLeaves() {
        s = MainScreen.signedIn();
        DrawerLayout drawers = s.view(R.id.drawer_layout);
        s.openLeft();
        // Both drawers are opened at once without animation, which isDrawerOpen reports.
        drawers.openDrawer(GravityCompat.END, false);
        Device.advance(100);
        assertTrue(s.activity().isDrawerOpen());
        // The first back closes the drawers; slide() runs the closing frames before the check.
        s.activity().onBackPressed();
        s.slide();
        assertFalse(drawers.isDrawerOpen(GravityCompat.START) || drawers.isDrawerOpen(GravityCompat.END));
        // With no drawer open, back only toasts the exit hint.
        s.activity().onBackPressed();
        assertEquals(s.app.getString(R.string.alert_to_exit), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next back counts as a first press again and
        // starts nothing.
        Device.advance(2100);
        s.activity().onBackPressed();
        assertNull(Session.nextStarted(300));
        // A second back inside the window starts the home screen intent.
        s.activity().onBackPressed();
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void toolbarShowsTheProfileFigures() {
        s = MainScreen.signedIn();
        // The seeded profile shows 250,000.00 money against 100,000,000.00 and stamina 40; avatar
        // and logo hold loaded bitmaps.
        assertEquals("250,000.00 / 100,000,000.00", ((TextView) s.view(R.id.textMoney)).getText().toString());
        assertEquals("40", ((TextView) s.view(R.id.textSTA)).getText().toString());
        assertTrue(((ImageView) s.view(R.id.imgAccAvatar)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) s.view(R.id.imgAccLogo)).getDrawable() instanceof BitmapDrawable);
        // The HP figure is checked after a profile pass.
        s.profilePass();
        // max HP = 8 x (AFR con 6 + HIT con 2); hp -1 = full
        assertEquals("64 / 64", ((TextView) s.view(R.id.textHP)).getText().toString());
    }

    @Test
    public void screensShowTheirBannerAndTheBusyOverlayTheClanLogo() {
        s = MainScreen.signedIn();
        // The main screen's ad slot holds an AdView as its first child.
        assertTrue(((ViewGroup) s.view(R.id.myAds)).getChildAt(0) instanceof AdView);
        // menu3 starts the events list, built here from that intent.
        s.activity().findViewById(R.id.menu3).performClick();
        EventsListActivity events = Robolectric.buildActivity(EventsListActivity.class, next()).setup().get();
        View overlay = events.findViewById(R.id.overLayer);
        // While loading, the overlay shows with the clan logo as a bitmap; after 600 ms of clock
        // and the replies settled it is gone, and this screen has its banner too.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(((ImageView) overlay.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);
        Device.advance(600);
        Device.settle(1500);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(((ViewGroup) events.findViewById(R.id.myAds)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void resumingWithoutLocationOrItsPermissionEndsTheScreen() {
        s = MainScreen.signedIn();
        LocationManager lm = (LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off while paused, so the resume check finds it off.
        s.main.pause();
        shadowOf(lm).setLocationEnabled(false);
        s.main.resume();
        assertEquals(s.app.getString(R.string.alert_location_error), ShadowToast.getTextOfLatestToast());
        assertTrue(s.activity().isFinishing());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(s.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // With location back on but fine location denied, a new MainActivity from the same intent
        // fails its permission check during setup.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, s.activity().getIntent()).setup().get();
        assertEquals(s.app.getString(R.string.permission_loc_error), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    /**
     * Depth-first; returns the first view of the class, the root included, or null when there is
     * none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Unlike find, keeps searching after a match, so a later visible match in depth-first order
     * replaces an earlier one. Pages a ViewPager keeps attached can each hold a btnNext, and those
     * not VISIBLE are skipped.
     */
    private static View lastVisible(View v, int id) {
        View found = v.getId() == id && v.getVisibility() == View.VISIBLE ? v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = lastVisible(((ViewGroup) v).getChildAt(i), id);
            if (f != null) found = f;
        }
        return found;
    }
}
