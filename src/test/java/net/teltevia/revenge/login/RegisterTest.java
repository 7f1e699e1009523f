/*
 * Covers registration by e-mail and by Google sign-in, checking the server's stored account and
 * the app's preferences. With mismatched passwords nothing is sent; with matching ones the account
 * is stored uncreated and the wizard starts. Google sign-in recovers from a cancelled picker, then
 * stores the username and user id, so a relaunch signs in again with the form hidden.
 */
package net.teltevia.revenge.login;

import android.app.Activity;
import android.view.View;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;

import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.teltevia.revenge.login.Steps.account;
import static net.teltevia.revenge.Session.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerWithConfirmationOpensTheWizard() {
        LoginActivity login = Session.launch();
        Steps.register(login, "new@game.example", "pw1", "pw2");
        // The confirmation field is visible, so the form is still in register mode after the
        // refusal.
        assertEquals(View.VISIBLE, login.findViewById(R.id.confitm_password).getVisibility());
        assertEquals(login.getString(R.string.alert_pass_error), Steps.toast(1000));
        assertNull(Session.nextStarted(1000));
        // A password mismatch stops before any request, so the server has no such account.
        assertNull(account("new@game.example"));

        Steps.register(login, "new@game.example", "pw1", "pw1");
        Steps.expectStarted(WizardMainActivity.class);
        Object a = account("new@game.example");
        // The server keeps the MD5 of the password, not the password itself.
        assertEquals(EncryptionUtils.md5("pw1"), get(a, "pass"));
        // The account exists but its character is not yet made; that is left to the wizard.
        assertEquals(false, get(a, "created"));
        // The app stores the new account's id as the int preference "user_id".
        assertEquals(get(a, "id"), ((Revenge) login.getApplication()).getPreference("int", "user_id", 0));
    }

    @Test
    public void googleSignInAndTheNextLaunchSignsInAgainByItself() {
        LoginActivity login = Session.launch();
        login.findViewById(R.id.btnLoginGoogle).performClick();
        // a cancelled picker returns no data: the app's failure toast, nothing started
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.alert_account_error), Steps.toast(1000));
        assertNull(Session.nextStarted(1000));
        login.findViewById(R.id.btnLoginGoogle).performClick();
        // Answers the newly started picker with RESULT_OK.
        Steps.pickGoogleAccount(login);
        // the stand-in's account is new on the server: the wizard follows
        Steps.expectStarted(WizardMainActivity.class);
        Revenge app = (Revenge) login.getApplication();
        // The Google account's address is stored as the "username" string preference.
        assertEquals("player@localhost", app.getPreference("string", "username", ""));
        assertEquals(get(account("player@localhost"), "id"), app.getPreference("int", "user_id", 0));

        LoginActivity again = Steps.relaunch();
        // With a stored account the login controls in R.id.cmd are hidden while the app signs in
        // on its own.
        assertEquals(View.GONE, again.findViewById(R.id.cmd).getVisibility());
        // The relaunch starts the picker by itself, so it is answered again without any tap.
        Steps.pickGoogleAccount(again);
        Steps.expectStarted(WizardMainActivity.class);
    }
}
