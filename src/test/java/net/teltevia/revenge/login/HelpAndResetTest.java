/*
 * Checks the login screen's password reset and its support mail. resetWith fills the e-mail field
 * of the newest dialog and taps OK. It returns that dialog so each test can see whether it stayed
 * open: it closes with a toast for a known address, and stays open with a toast for a rejected
 * one. An unknown address gets an alert. The support test reads the device's ANDROID_ID and
 * expects it both on the version button's reverse side and in the mail subject.
 */
package net.teltevia.revenge.login;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpAndResetTest {

    private static Dialog resetWith(LoginActivity login, String email) {
        login.findViewById(R.id.btnResetPass).performClick();
        // The reset dialog is the latest one shown after the tap.
        Dialog dialog = Steps.dialog();
        ((EditText) dialog.findViewById(R.id.inputField)).setText(email);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void resetPasswordSendsTheMail() {
        LoginActivity login = Session.launch();
        Dialog dialog = resetWith(login, "boss@game.example");
        // A known address closes the dialog; the toast may take up to 5000 ms to come back.
        assertFalse(dialog.isShowing());
        assertEquals(login.getString(R.string.alert_message_sent), Steps.toast(5000));
    }

    @Test
    public void resetPasswordRefusesBadOrUnknownEmail() {
        LoginActivity login = Session.launch();
        Dialog dialog = resetWith(login, "boss@localhost");
        // This address fails the app's own check, so a short 500 ms wait is enough.
        assertEquals(login.getString(R.string.alert_email_error), Steps.toast(500));
        // The dialog stays open after the refusal, so the cancel button is still there to close it
        // before the next try.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();

        // Well formed but without an account, so the refusal arrives as an alert dialog rather
        // than a toast.
        resetWith(login, "nobody@game.example");
        String unknown = login.getString(R.string.alert_email_account_error);
        assertTrue(Steps.dialogWith(unknown, 5000).contains(unknown));
    }

    @Test
    public void supportMailCarriesTheDeviceId() {
        LoginActivity login = Session.launch();
        String id = Settings.Secure.getString(login.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A non-empty id makes the later equality checks meaningful.
        assertFalse(id.isEmpty());
        assertEquals("1.0", Steps.text(login, R.id.btnVersion));
        // Tapping the version label reveals the device id in its place.
        login.findViewById(R.id.btnVersion).performClick();
        assertEquals(id, Steps.text(login, R.id.btnDeviceID));

        login.findViewById(R.id.actionHelp).performClick();
        assertTrue(Session.dialogTexts().contains(login.getString(R.string.alert_support)));
        Steps.dialog().findViewById(R.id.ok).performClick();
        Intent chooser = Session.nextStarted(1000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject is the send_email_obj format string with the device id filled in.
        assertEquals(login.getString(R.string.send_email_obj, id), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
