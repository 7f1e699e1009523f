/*
 * Tests actions on a single cell: bookmarks kept in numbered preference slots, copying a cell's
 * corner to the clipboard, and messaging, inviting or looking up a cell's owner. Tests preset
 * preferences or server clans before open(), then drive the action menu. They read toasts,
 * preferences, the clipboard, started message intents and the server's mails, which invitesTo
 * filters down to the invites for one recipient.
 */
package net.teltevia.revenge.map;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.message.MessageWriteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static net.teltevia.revenge.Session.get;
import static net.teltevia.revenge.Session.set;
import static net.teltevia.revenge.map.MapScreen.toast;
import static net.teltevia.revenge.map.MapScreen.world;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Bookmarks, copying the coordinates, and acting on a cell's owner (jobs 11, 12, 13). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapCellActionsTest {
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
    public void aFifthBookmarkIsNamedAndDrawnASixthIsRefusedAndATapRemovesIt() {
        m = MapScreen.signIn();
        // Slots 0 to 3 are filled, for example slot 2 = "45.52/9.2" named "Spot 2", so the next
        // marker lands in slot 4.
        for (int i = 0; i < 4; i++) {
            m.app.setPreference("string", "bmarker_pos" + i, "45.5" + i + "/9.2");
            m.app.setPreference("string", "bmarker_name" + i, "Spot " + i);
        }
        m.open();
        // The cell-centre colour before marking is kept for comparison after removal.
        int plain = m.color(45.466, 9.1868, 0.5f, 0.5f);
        m.tapCell(45.466, 9.1868);
        m.action("Marker");
        MapScreen.tapDialog(R.id.ok);           // no name
        assertEquals(m.string(R.string.alert_field_error), toast());
        m.action("Marker");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputField)).setText("Home");
        MapScreen.tapDialog(R.id.ok);
        // The bookmark is stored as "lat/lon" of the cell's north-west corner, plus its name and
        // the cell's city.
        assertEquals("45.466/9.1868 Home Milan", m.app.getPreference("string", "bmarker_pos4", "") + " "
                + m.app.getPreference("string", "bmarker_name4", "") + " " + m.app.getPreference("string", "bmarker_location4", ""));
        // The marker is drawn at the cell centre.
        assertEquals(0xffd32f2f, m.color(45.466, 9.1868, 0.5f, 0.5f));
        m.tapCell(45.465, 9.1882);
        m.action("Marker");
        // With slots 0 to 4 full, a sixth marker is refused.
        assertEquals(m.string(R.string.action_full_marker), toast());
        m.tapCell(45.466, 9.1868);
        // Marker on a cell that is already bookmarked removes the bookmark instead of adding one.
        m.action("Marker");
        // The slot now reads as an empty string rather than the "x" default, so it was cleared,
        // not left missing.
        assertEquals("", m.app.getPreference("string", "bmarker_pos4", "x"));
        assertEquals(plain, m.color(45.466, 9.1868, 0.5f, 0.5f));
    }

    @Test
    public void copyPutsTheCellCornerOnTheClipboard() {
        m = MapScreen.opened();
        m.tapCell(45.466, 9.1868);
        m.action("Copy address");
        ClipboardManager clip = (ClipboardManager) m.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the north-west corner as "lat,lon", not the tapped middle of the
        // cell.
        assertEquals("45.466,9.1868", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(m.string(R.string.copy_clip), toast());
    }

    @Test
    public void theOwnerIsMessagedInvitedAndLookedUpAndTheBossMessaged() {
        m = MapScreen.signIn();
        set(world("clans", 3), "parent", 2);    // Tony's clan now follows Nero's
        m.open().polled();
        m.tapCell(45.467, 9.1868);              // Nero's
        m.action("Send message");
        Intent write = MapScreen.started();
        assertEquals(MessageWriteActivity.class.getName(), write.getComponent().getClassName());
        // The recipient's id and name come from the cell's owner.
        assertEquals(2, write.getIntExtra("ToID", 0));
        assertEquals("Nero", write.getStringExtra("ToName"));
        m.action("Invite to clan");
        assertEquals(m.string(R.string.alert_message_sent), toast());
        m.action("Ask to join clan");
        assertEquals("[1>2 , 1>2 , 1>2 reverse]", invitesTo(2).toString());     // the seed's invite, then these two
        m.action("Info");
        // The info dialog fills message_pay_info with two money amounts.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(m.string(R.string.message_pay_info, "$ 250,000.00", "$ 1,000.00")));
        MapScreen.tapDialog(R.id.cancel);
        m.tapCell(45.464, 9.1882);              // Tony's
        // Because clan 3 now follows clan 2, this cell's menu offers a boss message, addressed to
        // account 2 and named after the followed clan.
        m.action("Send message to boss");
        Intent boss = MapScreen.started();
        assertEquals(2, boss.getIntExtra("ToID", 0));
        assertEquals(m.string(R.string.to_clan_boss) + " Brera Crew", boss.getStringExtra("ToName"));
    }

    /** The invites (mail type 1) the server holds for a player, "from>to message", oldest first. */
    private static List<String> invitesTo(int to) {
        List<String> out = new ArrayList<>();
        // Only mails of type 1 sent to the given player are kept, each formatted as "from>to
        // message".
        for (Object mail : ((Map<?, ?>) world("mails")).values())
            if ((Integer) get(mail, "to") == to && (Integer) get(mail, "type") == 1)
                out.add(get(mail, "from") + ">" + to + " " + get(mail, "message"));
        // An empty result fails here, before the caller's comparison runs.
        assertNotEquals(0, out.size());
        return out;
    }
}
