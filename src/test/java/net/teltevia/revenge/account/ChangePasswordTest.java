package net.teltevia.revenge.account;

import android.widget.AdapterView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.Session;
import net.teltevia.revenge.login.Steps;

import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.teltevia.revenge.login.Steps.account;
import static net.teltevia.revenge.Session.get;
import static net.teltevia.revenge.login.Steps.toast;
import static net.teltevia.revenge.login.Steps.type;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /** Left drawer: the header switches to the options, option 0 is the account. */
    private static AccountActivity openAccount(MainActivity main) {
        // The header click has to come first, so that position 0 of the same list is the account
        // option when the item click lands.
        main.findViewById(R.id.accountManager).performClick();
        ((AdapterView<?>) main.findViewById(R.id.list_option_drawer)).performItemClick(null, 0, 0);
        // The started intent is built into a live AccountActivity the way the system would do it.
        return Session.open(AccountActivity.class, Steps.expectStarted(AccountActivity.class));
    }

    /**
     * Types the password and its confirmation, then taps Save; callers read the outcome from the
     * toast and the stored values.
     */
    private static void save(AccountActivity account, String pass, String confirm) {
        type(account, R.id.textPassword, pass);
        type(account, R.id.textConfirmPassword, confirm);
        account.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void changePasswordFromTheDrawerOptions() {
        AccountActivity account = openAccount(Session.signIn());
        save(account, "newpass", "newpass");
        assertEquals(account.getString(R.string.done), toast(5000));
        // The preference holds the plain text and the server row holds its MD5, so both copies are
        // compared.
        assertEquals("newpass", ((Revenge) account.getApplication()).getPreference("string", "password", ""));
        assertEquals(EncryptionUtils.md5("newpass"), get(account("boss@game.example"), "pass"));
        // After a success both fields are emptied; joining the two texts checks both in one
        // assertion.
        assertEquals("", Steps.text(account, R.id.textPassword) + Steps.text(account, R.id.textConfirmPassword));
    }

    @Test
    public void changePasswordRefusals() {
        AccountActivity account = openAccount(Session.signIn());
        save(account, "", "");
        // Empty fields bring no toast at all within the half second.
        assertEquals("", toast(500));
        save(account, "newpass", "other");
        // Fields that differ are refused with the password error.
        assertEquals(account.getString(R.string.alert_pass_error), toast(500));

        // a key the server no longer knows: it answers KO
        Revenge app = (Revenge) account.getApplication();
        app.setPreference("string", "key", "stale");
        save(account, "newpass", "newpass");
        assertEquals(account.getString(R.string.alert_op_error), toast(5000));
        // The KO leaves "secret" both in the preferences and, hashed, on the server.
        assertEquals("secret", app.getPreference("string", "password", ""));
        assertEquals(EncryptionUtils.md5("secret"), get(account("boss@game.example"), "pass"));
    }
}
