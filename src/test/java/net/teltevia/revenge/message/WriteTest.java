/*
 * Tests of writing a message. compose signs the boss in and waits a second so the clan members are
 * cached. It then opens the mailbox, taps its send button and opens the write screen that starts.
 * type fills the recipient, subject and body and sends through the menu. The tests check that the
 * send reaches a clan mate's mailbox, that an unknown name is refused, and that an empty subject
 * sends nothing.
 */
package net.teltevia.revenge.message;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriteTest {

    /** The boss, one second after sign-in (the clan members are cached), writes from the mailbox's button. */
    private static MessageWriteActivity compose() {
        MainActivity main = Session.signIn();
        // One second passes before the mailbox opens, so the member names are cached for the
        // recipient's suggestions.
        Device.advance(1000);
        Device.settle(1000);
        MailboxTest.openMailbox(main).findViewById(R.id.btnSend).performClick();
        return Session.open(MessageWriteActivity.class, Session.nextStarted(2000));
    }

    private static void type(MessageWriteActivity write, String to, String subject, String message) {
        ((EditText) write.findViewById(R.id.to)).setText(to);
        ((EditText) write.findViewById(R.id.sbj)).setText(subject);
        ((EditText) write.findViewById(R.id.msg)).setText(message);
        // Sending is a menu action; settle then lets the server's answer arrive before any toast
        // is checked.
        shadowOf(write).clickMenuItem(R.id.action_send);
        Device.settle(1500);
    }

    @Test
    public void aMessageToAClanMateReachesThem() {
        MessageWriteActivity write = compose();
        // The suggestions of the recipient field come from the cached clan members.
        ListAdapter members = ((AutoCompleteTextView) write.findViewById(R.id.to)).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < members.getCount(); i++) names.add(members.getItem(i));
        assertTrue(names.toString(), names.contains("Tony"));
        type(write, "Tony", "Night shift", "Guard the bank tonight.");
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(write.isFinishing());

        // A second sign-in as Tony on the same server world shows the new mail in his row 1, after
        // the header.
        List<String> tony = Screens.rows((RecyclerView) MailboxTest.openMailbox(Screens.switchTo("tony@game.example"))
                .findViewById(R.id.listMessage));
        assertTrue(tony.toString(), tony.get(1).startsWith("[Vito][Night shift]["));
    }

    @Test
    public void anUnknownNameIsRefusedAndAnEmptyFieldSendsNothing() {
        MessageWriteActivity write = compose();
        type(write, "Nobody", "Hello", "Who are you?");
        assertEquals("Player not found.", ShadowToast.getTextOfLatestToast());
        // A refused recipient keeps the screen open with the typed text.
        assertFalse(write.isFinishing());
        // The toast count is saved first: an empty subject must send nothing and show no toast at
        // all.
        int toasts = ShadowToast.shownToastCount();
        type(write, "Nero", "", "No subject");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(write.isFinishing());
    }
}
