/*
 * Tests of reading a message and of invites. The first test marks the seeded mail as read by
 * opening it, checks the paid player-info prompt and cancels it, and then sends a reply through
 * the write screen started for a result. Feeding that result back closes the message screen, and a
 * second sign-in as the rival finds the reply in his mailbox. The second test signs in as the
 * rival, makes his clan invite too old by moving its stored time back, and checks the refusal. It
 * restores the time, accepts, and checks through the profile preferences that the clan changed.
 */
package net.teltevia.revenge.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainScreen;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Reads the text of a TextView found by id on the given screen.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void readingMarksReadOffersPaidInfoAndTheReplyReachesTheSender() {
        MessageListActivity list = MailboxTest.openMailbox(Session.signIn());
        RecyclerView rows = list.findViewById(R.id.listMessage);
        // rows lays the list out so that findViewHolderForAdapterPosition returns the row at
        // position 1.
        Screens.rows(rows);
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.unread).getVisibility());
        Screens.tapRow(rows, 1);
        MessageActivity msg = Session.open(MessageActivity.class, Session.nextStarted(2000));
        assertEquals("Nero", text(msg, R.id.from));
        assertEquals("Truce?", text(msg, R.id.sbj));
        assertEquals("Meet me at the Duomo at noon.", text(msg, R.id.msg));
        // The read state shows only after a refresh; the list already on screen still has the
        // unread marker.
        list.onRefresh();
        Device.settle(1500);
        Screens.rows(rows);
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.unread).getVisibility());

        // Nero is in another clan: his info costs the upgrade price
        msg.findViewById(R.id.infoUser).performClick();
        // The prompt quotes the player's balance and the price; the whole dialog text becomes the
        // failure message.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains("You have $ 250,000.00. See this player for $ 1,000.00?"));
        // Cancelling closes the prompt without buying, so the balance stays as it was for the
        // reply steps.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        msg.findViewById(R.id.btnReply).performClick();
        // Reply starts the write screen for a result; the same intent is handed back to
        // receiveResult below.
        Intent reply = shadowOf(msg).getNextStartedActivityForResult().intent;
        MessageWriteActivity write = Session.open(MessageWriteActivity.class, reply);
        assertEquals("Nero", text(write, R.id.to));
        assertEquals("Re: Truce?", text(write, R.id.sbj));
        // The recipient field is locked because a reply always goes to the sender.
        assertFalse(write.findViewById(R.id.to).isEnabled());
        ((EditText) write.findViewById(R.id.msg)).setText("Noon it is.");
        shadowOf(write).clickMenuItem(R.id.action_send);
        Device.settle(1500);
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(write.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        // Robolectric does not deliver the result by itself, so RESULT_OK is fed back by hand, and
        // that closes the message screen.
        shadowOf(msg).receiveResult(reply, Activity.RESULT_OK, null);
        assertTrue(msg.isFinishing());

        // switchTo signs the rival in while keeping the server world, so the reply sent above is
        // in his mailbox.
        List<String> nero = Screens.rows((RecyclerView) MailboxTest.openMailbox(Screens.switchTo("rival@game.example"))
                .findViewById(R.id.listMessage));
        assertTrue(nero.toString(), nero.get(1).startsWith("[Vito][Re: Truce?]["));
    }

    @Test
    public void anExpiredInviteIsRefusedAndAnAcceptedOneJoinsTheSendersClan() throws Exception {
        MessageListActivity list = MailboxTest.openMailbox(Session.signIn("rival@game.example", "secret"));
        RecyclerView rows = list.findViewById(R.id.listMessage);
        // The rival's list starts with the invites header.
        assertEquals("[Invites (1)]", Screens.rows(rows).get(0));
        Screens.tapRow(rows, 1);
        MessageActivity invite = Session.open(MessageActivity.class, Session.nextStarted(2000));
        assertEquals("Invite from Navigli Gang", text(invite, R.id.sbj));
        assertEquals("You are invited to join the clan of Vito", text(invite, R.id.msg));
        assertEquals("Decline", text(invite, R.id.btnDelete));
        // An invite shows Accept and a Decline label on the delete button, and has no Reply.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.btnAccept).getVisibility());
        assertEquals(View.GONE, invite.findViewById(R.id.btnReply).getVisibility());

        int id = invite.getIntent().getIntExtra("MessageID", 0);
        long sent = (Long) MainScreen.world("mails", id, "time");
        // 8 * 86400000 ms is eight days, so the stored send time becomes old enough for the server
        // to refuse the invite as expired.
        MainScreen.setWorld("mails", id, "time", sent - 8 * 86400000L);
        invite.findViewById(R.id.btnAccept).performClick();
        Screens.ok();
        Device.settle(1500);
        assertEquals("This invite has expired.", ShadowToast.getTextOfLatestToast());
        // A refused accept leaves the invite open, so it can be tried again once the time is
        // restored.
        assertFalse(invite.isFinishing());

        MainScreen.setWorld("mails", id, "time", sent);
        invite.findViewById(R.id.btnAccept).performClick();
        Screens.ok();
        Device.settle(1500);
        assertEquals("Done. Changes show shortly.", ShadowToast.getTextOfLatestToast());
        assertTrue(invite.isFinishing());
        list.onRefresh();   // the accepted invite was deleted on the server too
        Device.settle(1500);
        // The list shows no rows at all after the refresh, not even a header.
        assertEquals(0, rows.getAdapter().getItemCount());
        Revenge app = (Revenge) RuntimeEnvironment.getApplication();
        // The clan names are read from preferences, so the profile is fetched again before they
        // are checked.
        app.requestProfileInfo();
        Device.settle(1500);
        assertEquals("Navigli Gang", app.getPreference("string", "clan_full_name", ""));
        assertEquals("Brera Crew", app.getPreference("string", "my_clan_full_name", ""));
    }
}
