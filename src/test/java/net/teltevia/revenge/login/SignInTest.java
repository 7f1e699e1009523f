package net.teltevia.revenge.login;

import android.widget.TextView;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInReachesMainWithProfileInToolbar() {
        MainActivity main = Session.signIn();
        assertEquals("Vito", ((TextView) main.findViewById(R.id.textAccViewName)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.textMoney)).getText().toString().startsWith("250,000.00 / "));
    }

    @Test
    public void wrongPasswordShowsItsAlert() {
        LoginActivity login = Session.launch();
        Session.typeAndSignIn(login, "boss@game.example", "wrong");
        Session.nextStarted(1500);
        assertTrue(Session.dialogTexts(), Session.dialogTexts().contains(login.getString(R.string.alert_account_pwd_error)));
    }
}
