/*
 * Shows a single mailbox message received as intent extras and offers the actions that fit its
 * type. onCreate reads the extras, draws the clan logo, picks subject, body and visible buttons
 * per message type, wires click handlers and marks the message read on a background thread.
 * Accepting an invite, deleting one message and deleting a group of messages each post to the
 * server under the stored user id; a finished delete removes the local copy and closes the screen.
 * A successful reply from MessageWriteActivity also closes it.
 */
package net.teltevia.revenge.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;

public class MessageActivity extends AdmobActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "MessageActivity";

    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        mToolbar = findViewById(R.id.toolbar);
        initToolbar();
        initAdmob();

        final Revenge gEngine = (Revenge) this.getApplicationContext();

        Bundle extras = getIntent().getExtras();
        // Every value below comes from the extras, so without them there is nothing to show and
        // the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        FrameLayout info = findViewById(R.id.infoUser);
        ImageView infoImg = findViewById(R.id.infoImg);
        Button MsgAccept = findViewById(R.id.btnAccept);
        Button MsgReply = findViewById(R.id.btnReply);
        Button MsgDelete = findViewById(R.id.btnDelete);
        TextView MsgFrom = findViewById(R.id.from);
        TextView MsgSubject = findViewById(R.id.sbj);
        TextView MsgMessage = findViewById(R.id.msg);
        ImageView MsgClanLogo = findViewById(R.id.imgLogo);
        TextView MsgDate = findViewById(R.id.date);

        // Bundle.getInt yields 0 for a missing key, so an absent MessageID, ClanID, FromID, Type
        // or ClanColor reads as 0; a missing Type therefore falls through to the normal-message
        // branch.
        final Integer messageID = extras.getInt("MessageID");
        final Integer clanID = extras.getInt("ClanID");
        final Integer fromID = extras.getInt("FromID");
        final String fromName = extras.getString("FromName");
        final Integer type = extras.getInt("Type");
        final String date = extras.getString("Date");
        // The ClanName extra is expected to hold a decimal number naming the logo style;
        // Integer.valueOf throws if the string is missing or not numeric.
        final Integer clanLogoType = Integer.valueOf(extras.getString("ClanName"));
        final Integer clanLogoBorder = extras.getInt("ClanColor");

        Bitmap clanBitmap = gEngine.drawLogoForRow(clanLogoType, clanLogoBorder);
        // The logo is set only when both the view and the drawn bitmap exist; otherwise the
        // layout's default image stays.
        if (MsgClanLogo != null && clanBitmap != null)
            MsgClanLogo.setImageDrawable(new BitmapDrawable(getResources(), clanBitmap));

        String subject;
        String message;
        String tmpMessage;
        boolean tmpReverse = false;

        // type is an Integer, and equals on the autoboxed int constant compares values, not
        // references.
        if (type.equals(Message.MESSAGE_INVITE)) {
            tmpMessage = extras.getString("Message");
            // A body of exactly "reverse" marks a reverse invite; the flag later chooses the
            // clan_reverse_change endpoint on accept and is inverted when opening the sender info
            // dialog.
            if (tmpMessage != null && tmpMessage.equals("reverse")) {
                subject = getString(R.string.title_reverse_invite_from);
                message = getString(R.string.message_reverse_invite_from) + " " + fromName;
                tmpReverse = true;
            } else {
                subject = getString(R.string.title_invite_from) + " " + extras.getString("Subject");
                message = getString(R.string.message_invite_from) + " " + fromName;
                tmpReverse = false;
            }
            // For invites the delete button acts as decline, with its own label and top icon; this
            // is the only branch that shows the accept button.
            MsgDelete.setText(getString(R.string.decline));
            MsgDelete.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_clear_grey600_36dp, 0, 0);
            MsgAccept.setVisibility(View.VISIBLE);
            MsgDelete.setVisibility(View.VISIBLE);
        } else if (type.equals(Message.MESSAGE_LOSE)) {
            tmpMessage = extras.getString("Message");
            // Counts lines rather than line breaks, so it starts at 1: a body "a\nb" gives 2, and
            // a null body gives 1. The count is passed to the string format as text.
            int breaks = 1;
            if (tmpMessage != null) {
                for (int i = 0; i < tmpMessage.length(); i++)
                    if (tmpMessage.charAt(i) == '\n') breaks++;
            }

            subject = getString(R.string.title_lose_from);
            message = getString(R.string.message_lose_from, fromName, extras.getString("Subject"), String.valueOf(breaks), tmpMessage);

            MsgDelete.setVisibility(View.VISIBLE);
        } else if (type.equals(Message.MESSAGE_BANK)) {
            subject = getString(R.string.title_build_from);
            // The bank message body is the formatted string with sender, subject and raw message
            // as its three arguments.
            message = getString(R.string.message_build_from, fromName, extras.getString("Subject"), extras.getString("Message"));

            MsgDelete.setVisibility(View.VISIBLE);
        } else {
            // Ordinary messages show their own subject and body, and this is the only branch that
            // reveals the reply button.
            subject = extras.getString("Subject");
            message = extras.getString("Message");
            MsgReply.setVisibility(View.VISIBLE);
            MsgDelete.setVisibility(View.VISIBLE);
        }

        setTitle("");
        MsgFrom.setText(fromName);
        MsgSubject.setText(subject);
        MsgMessage.setText(message);
        MsgDate.setText(date);

        // Anonymous listeners can capture only effectively final locals, so the reverse flag is
        // copied once here.
        final boolean finalTmpReverse = tmpReverse;
        MsgAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogUtils.alertYesNo(MessageActivity.this, getString(R.string.accept), getString(R.string.message_accept), new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String text) {
                        requestClanChange(messageID, finalTmpReverse);
                    }

                    @Override
                    public void onCancel(String text) {
                    }
                }).show();
            }
        });

        final String finalSubject = subject;
        MsgReply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MessageActivity.this, MessageWriteActivity.class);
                intent.putExtra("ToID", fromID);
                intent.putExtra("ToName", fromName);
                intent.putExtra("Subject", "Re: " + finalSubject);
                // The reply screen gets the sender as recipient and a "Re: " subject; its result
                // comes back in onActivityResult under REPLY_REQUEST.
                startActivityForResult(intent, REPLY_REQUEST);
            }
        });

        MsgDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogUtils.alertYesNo(MessageActivity.this, getString(R.string.delete), getString(R.string.message_delete), new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String text) {
                        // Lose notices are deleted as a group matching this sender and type, so
                        // every lose notice from that sender goes at once; all other types are
                        // deleted by their own message id.
                        if (type.equals(Message.MESSAGE_LOSE))
                            requestMailboxDeleteFromIDAndType(fromID, type);
                        else
                            requestMailboxDelete(messageID);
                    }

                    @Override
                    public void onCancel(String text) {
                    }
                }).show();
            }
        });

        // Sender info is offered only for a positive sender id; otherwise the info icon is hidden
        // and the frame gets no click listener.
        if (fromID > 0) {
            info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gEngine.dialogInfo(MessageActivity.this, fromID, clanID, !finalTmpReverse);
                }
            });
        } else {
            infoImg.setVisibility(View.GONE);
        }

        // set message as read
        Thread thrMailboxRead = new Thread() {
            public void run() {
                gEngine.setReadMailboxMessage(messageID);
            }
        };
        thrMailboxRead.start();
    }

    private void requestClanChange(final Integer messageID, final boolean isReverseInvite) {
        SimpleHttpTask httpTask = new SimpleHttpTask();
        setActIndVisibility(true);

        final Revenge gEngine = (Revenge) this.getApplicationContext();
        Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
        String appKey = gEngine.getPreference("string", "key", "").toString();
        String urlString = "https://" + gEngine.getPreference("string", "server", "") + (isReverseInvite ? "/clan_reverse_change/" : "/clan_change/") + userId;

        DataPack dataPack = new DataPack();
        dataPack.put("MessageID", messageID.toString());

        SimpleHttpRequest httpRequest = new SimpleHttpRequest("post", urlString);
        httpRequest.setParam("Data", dataPack.getData(appKey));

        httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(MessageActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                // The four known error codes each hide the indicator and show their own toast. Any
                // other response, including null, is treated as success.
                if (response != null && response.equals("FORB")) {
                    setActIndVisibility(false);
                    Toast.makeText(MessageActivity.this, getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("TIME")) {
                    setActIndVisibility(false);
                    Toast.makeText(MessageActivity.this, getString(R.string.alert_invite_time_error), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("KO")) {
                    setActIndVisibility(false);
                    Toast.makeText(MessageActivity.this, getString(R.string.alert_op_time_error), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("NOT_CLAN")) {
                    setActIndVisibility(false);
                    Toast.makeText(MessageActivity.this, getString(R.string.alert_clan_full), Toast.LENGTH_SHORT).show();
                } else {
                    // On success of a normal (not reverse) invite, the reward is marked pending
                    // unless already done. The message is then deleted, and that delete's response
                    // hides the indicator and closes the screen.
                    if (!isReverseInvite && !gEngine.isDone(getString(R.string.gs_reward5)))
                        gEngine.setPending("reward5_pending");

                    requestMailboxDelete(messageID);
                    Toast.makeText(MessageActivity.this, getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                }
            }
        });

        httpTask.execute(httpRequest);
    }

    /**
     * Deletes one message on the server; any response, whatever its content, removes the local
     * copy by id, hides the indicator and closes the screen, while a transport failure keeps the
     * screen open with an error toast.
     */
    private void requestMailboxDelete(final Integer messageID) {
        SimpleHttpTask httpTask = new SimpleHttpTask();
        setActIndVisibility(true);

        final Revenge gEngine = (Revenge) this.getApplicationContext();
        Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
        String appKey = gEngine.getPreference("string", "key", "").toString();
        String urlString = "https://" + gEngine.getPreference("string", "server", "") + "/mailbox_delete/" + userId;

        DataPack dataPack = new DataPack();
        dataPack.put("MessageID", String.valueOf(messageID));

        SimpleHttpRequest httpRequest = new SimpleHttpRequest("post", urlString);
        httpRequest.setParam("Data", dataPack.getData(appKey));

        httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(MessageActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                gEngine.deleteMailboxMessage(String.valueOf(messageID));
                setActIndVisibility(false);
                finish();
            }
        });

        httpTask.execute(httpRequest);
    }

    /**
     * Same flow as requestMailboxDelete, but posts sender id and type to mailbox_delete_group and
     * removes every local message matching both on any response.
     */
    private void requestMailboxDeleteFromIDAndType(final Integer fromID, final Integer type) {
        SimpleHttpTask httpTask = new SimpleHttpTask();
        setActIndVisibility(true);

        final Revenge gEngine = (Revenge) this.getApplicationContext();
        Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
        String appKey = gEngine.getPreference("string", "key", "").toString();
        String urlString = "https://" + gEngine.getPreference("string", "server", "") + "/mailbox_delete_group/" + userId;

        DataPack dataPack = new DataPack();
        dataPack.put("FromID", String.valueOf(fromID));
        dataPack.put("Type", String.valueOf(type));

        SimpleHttpRequest httpRequest = new SimpleHttpRequest("post", urlString);
        httpRequest.setParam("Data", dataPack.getData(appKey));

        httpTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(MessageActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                gEngine.deleteMailboxMessageFromIDAndType(String.valueOf(fromID), String.valueOf(type));
                setActIndVisibility(false);
                finish();
            }
        });

        httpTask.execute(httpRequest);
    }

    private void initToolbar() {
        // Without a toolbar in the layout, no action bar is set up and the up arrow is not shown.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow just closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // receive activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a reply that the write screen reports as sent (RESULT_OK) closes this message; a
        // cancelled reply leaves it open.
        if (requestCode == REPLY_REQUEST) {
            if (resultCode == Activity.RESULT_OK)
                finish();
        }
    }

    /**
     * Request code tying startActivityForResult for the reply screen to the check in
     * onActivityResult; any value works as long as both use this constant.
     */
    private static final int REPLY_REQUEST = 100;
}
