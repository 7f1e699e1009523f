/*
 * Tests of the mailbox list. openMailbox is public and static, and MessageTest and WriteTest reuse
 * it to open a signed-in player's inbox from the main screen's message button and wait for the
 * delayed refresh. The first test reads a header row and one mail, deletes all from the menu and
 * confirms. The second test injects three mails into the server world before opening. It checks
 * that each kind gets its own header and that the two lost-block mails become one row, which opens
 * with both texts and is deleted as a group.
 */
package net.teltevia.revenge.message;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.MainScreen;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    /** Opens the mailbox of a signed-in player (the refresh runs 500 ms after the screen shows). */
    public static MessageListActivity openMailbox(MainActivity main) {
        main.findViewById(R.id.actionMsg).performClick();
        // The intent that the click started is opened as the list screen; 2000 is passed to
        // nextStarted as given.
        MessageListActivity list = Session.open(MessageListActivity.class, Session.nextStarted(2000));
        // 500 ms matches the refresh delay, and settle then lets the fetched rows load.
        Device.advance(500);
        Device.settle(1500);
        return list;
    }

    @Test
    public void mailboxListsHeaderAndRowThenDeletesAll() {
        MessageListActivity list = openMailbox(Session.signIn());
        RecyclerView rows = list.findViewById(R.id.listMessage);
        List<String> shown = Screens.rows(rows);
        assertEquals("[Messages (1)]", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).startsWith("[Nero][Truce?]["));
        // Exactly two rows show, a header and the single seeded mail.
        assertEquals(2, shown.size());

        // Delete-all asks for confirmation, and Screens.ok taps OK on that dialog before the
        // server call runs.
        shadowOf(list).clickMenuItem(R.id.action_delete);
        Screens.ok();
        Device.settle(1500);
        // the list is fetched again after the delete: the server's mail is gone too
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void typesGetHeadersAndLostBlocksCollapseToOneRowDeletedAsAGroup() throws Exception {
        MainActivity main = Session.signIn();
        // The first two mails share their first three arguments and come out as the single "Lost
        // blocks" row; the third shows under "Buildings".
        MainScreen.mail(1, 2, 2, "Via Torino 5", "Ticinese");
        MainScreen.mail(1, 2, 2, "Corso Como 1", "Garibaldi");
        MainScreen.mail(1, 2, 3, "Via Dante 2", "Bank of Brera raided.");
        MessageListActivity list = openMailbox(main);
        RecyclerView rows = list.findViewById(R.id.listMessage);
        List<String> shown = Screens.rows(rows);
        // Six rows: three headers, each followed by one row, with the inbox mail, the collapsed
        // losses and the building mail.
        assertEquals(6, shown.size());
        assertEquals("[Messages (1)]", shown.get(0));
        assertEquals("[Lost blocks (1)]", shown.get(2));
        // The collapsed row shows the newest loss, Garibaldi from the second injected mail, and
        // its header counts 1 row, not 2 mails.
        assertTrue(shown.get(3), shown.get(3).startsWith("[Nero][Block lost to Garibaldi]["));
        assertEquals("[Buildings (1)]", shown.get(4));
        assertTrue(shown.get(5), shown.get(5).startsWith("[Nero][Bank of Brera raided.]["));

        // the one row opens with the texts of both losses, newest first
        Screens.tapRow(rows, 3);
        MessageActivity lost = Session.open(MessageActivity.class, Session.nextStarted(2000));
        assertEquals("Nero took your blocks in Corso Como 1.\nBlocks lost: 2\nGaribaldi\nTicinese",
                ((TextView) lost.findViewById(R.id.msg)).getText().toString());
        lost.findViewById(R.id.btnDelete).performClick();
        Screens.ok();
        Device.settle(1500);
        // A confirmed delete closes the message screen.
        assertTrue(lost.isFinishing());
        list.onRefresh();
        Device.settle(1500);
        shown = Screens.rows(rows);
        // Deleting the group removes its header and its row together, which leaves 4 rows, and
        // "Buildings" moves from index 4 up to 2.
        assertEquals(4, shown.size());
        assertEquals("[Buildings (1)]", shown.get(2));
    }
}
