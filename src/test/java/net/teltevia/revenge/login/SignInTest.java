/*
 * Walks the login screen's sign-in paths against the game server and checks which screen, toast or
 * alert each one produces. Local checks (empty field, malformed e-mail) must stop before any
 * request. Server refusals (wrong password, jail, blocked account, e-mail taken, too old a block
 * version) show alerts and start nothing. Tests that change server state through account or the
 * world's blockVersion keep those changes within the test, and restore blockVersion in a finally
 * block. The permission test checks that granting the location prompt resumes the job that was
 * tapped.
 */
package net.teltevia.revenge.login;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

import static net.teltevia.revenge.login.Steps.account;
import static net.teltevia.revenge.login.Steps.dialogWith;
import static net.teltevia.revenge.Session.set;
import static net.teltevia.revenge.login.Steps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInReachesMainWithProfileInToolbar() {
        // Session.signIn lands on main with the boss account, named Vito.
        MainActivity main = Session.signIn();
        assertEquals("Vito", ((TextView) main.findViewById(R.id.textAccViewName)).getText().toString());
        // Money is formatted with grouping and two decimals; only the part before " / " is
        // checked.
        assertTrue(((TextView) main.findViewById(R.id.textMoney)).getText().toString().startsWith("250,000.00 / "));
    }

    @Test
    public void nextLaunchSignsInByItselfWithTheStoredAccount() {
        LoginActivity login = Session.launch();
        Session.typeAndSignIn(login, "boss@game.example", "secret");
        // Up to 10000 ms for the main screen to be started.
        Steps.expectStarted(MainActivity.class);

        LoginActivity again = Steps.relaunch();
        // The stored account makes the relaunch skip the form and go straight to main.
        assertEquals(View.GONE, again.findViewById(R.id.cmd).getVisibility());
        Steps.expectStarted(MainActivity.class);
    }

    @Test
    public void emptyFieldOrBadEmailIsRefusedBeforeAnyRequest() {
        LoginActivity login = Session.launch();
        Session.typeAndSignIn(login, "boss@game.example", "");
        // An empty password is refused with the fields toast.
        assertEquals(login.getString(R.string.alert_fields_error), toast(500));
        // A malformed e-mail is refused by the app before sending.
        Session.typeAndSignIn(login, "boss@localhost", "secret");
        assertEquals(login.getString(R.string.alert_email_error), toast(500));
        // the server's EMAIL_ERROR would show an alert; none shows and nothing opens
        assertNull(Session.nextStarted(1500));
        assertEquals("", Session.dialogTexts());
    }

    @Test
    public void wrongPasswordShowsItsAlert() {
        LoginActivity login = Session.launch();
        Session.typeAndSignIn(login, "boss@game.example", "wrong");
        // Used only as a wait for the server's reply; its result is ignored.
        Session.nextStarted(1500);
        // The dialog's texts are also the failure message.
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(login.getString(R.string.alert_account_pwd_error)));
    }

    @Test
    public void serverRefusalsShowTheirAlerts() {
        LoginActivity login = Session.launch();
        // A live reference into the server's accounts, so the set calls below change what the next
        // sign-in sees.
        Object boss = account("boss@game.example");
        set(boss, "jail", "2999-01-01 00:00:00");
        // With a jail time far ahead, the sign-in is refused with the jail alert; dialogWith polls
        // for it up to 5000 ms.
        Session.typeAndSignIn(login, "boss@game.example", "secret");
        String jail = login.getString(R.string.alert_jail_error2);
        assertTrue(dialogWith(jail, 5000).contains(jail));

        set(boss, "jail", "");
        set(boss, "blocked", true);
        // Out of jail but blocked, the same sign-in gets the blocked-account alert instead.
        Session.typeAndSignIn(login, "boss@game.example", "secret");
        String blocked = login.getString(R.string.alert_acc_error);
        assertTrue(dialogWith(blocked, 5000).contains(blocked));

        // a known e-mail with another password in register mode
        Steps.register(login, "rival@game.example", "other", "other");
        // Registering an e-mail that already exists under another password gets its own alert.
        String taken = login.getString(R.string.alert_account_pwd_error2);
        assertTrue(dialogWith(taken, 5000).contains(taken));

        // the server now wants a newer block version than the app's
        Class<?> world = GameServer.world().getClass();
        // Reads the server's current block version so the finally block can put it back for later
        // tests.
        int version = (Integer) Session.get(GameServer.world(), "blockVersion");
        set(world, "blockVersion", version + 1);
        // Raised by one, so the app's version is now behind the server's.
        try {
            Steps.register(login, "new@game.example", "pw", "pw");
            String old = login.getString(R.string.alert_ver_error);
            // The version alert comes instead of the wizard.
            assertTrue(dialogWith(old, 5000).contains(old));
        } finally {
            set(world, "blockVersion", version);
        }
        assertNull(account("new@game.example"));
        assertNull(Session.nextStarted(300));
    }

    @Test
    public void permissionPromptResumesTheTappedJob() {
        // Storage is already granted but location is denied, so the first tap must trigger a
        // prompt.
        LoginActivity login = Session.launch();
        // storage is granted already, location is not: the prompt asks for location only
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Mismatched passwords, so once the prompt is answered the resumed job ends in the
        // password toast.
        Steps.register(login, "new@game.example", "pw1", "pw2");
        // Grants every permission in the last request and delivers the result to the activity.
        Steps.grantPrompt(login);
        assertEquals(login.getString(R.string.alert_pass_error), toast(1000));
        // Nothing starts and no account is made, which shows the job resumed at the password
        // check.
        assertNull(Session.nextStarted(1500));
        assertNull(account("new@game.example"));

        // Denied again, so the next tap asks once more.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Switches the form back from register mode, which Steps.register turned on, to sign-in
        // mode.
        login.findViewById(R.id.btnSwitch).performClick();
        Session.typeAndSignIn(login, "boss@game.example", "secret");
        // asked before: the app explains first, then asks again
        Steps.dialog().findViewById(android.R.id.button1).performClick();
        // After the explanation is accepted, the second prompt is granted and the sign-in goes on
        // to main.
        Steps.grantPrompt(login);
        Steps.expectStarted(MainActivity.class);
    }
}
