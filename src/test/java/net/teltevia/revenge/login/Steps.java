package net.teltevia.revenge.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import gameserver.GameServer;

import static net.teltevia.revenge.Session.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the sign-in, wizard and account tests. */
public class Steps {

    /** The launcher started again on the same device (stored prefs kept), as at the next launch. */
    public static LoginActivity relaunch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.settle(300);
        return login;
    }

    /** Register mode: types e-mail, password and confirmation and taps Register. */
    public static void register(LoginActivity login, String email, String pass, String confirm) {
        if (login.findViewById(R.id.confitm_password).getVisibility() != android.view.View.VISIBLE)
            login.findViewById(R.id.btnSwitch).performClick();
        type(login, R.id.username, email);
        type(login, R.id.password, pass);
        type(login, R.id.confitm_password, confirm);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** The next screen started, which must be of the given class. */
    public static Intent expectStarted(Class<? extends Activity> type) {
        Intent next = Session.nextStarted(10000);
        assertNotNull("nothing was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The Google account picker the app started answers OK (the sign-in stand-in makes the token). */
    public static void pickGoogleAccount(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivity();
        assertNotNull("the Google sign-in was not started", picker);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent());
    }

    /** The system answers the app's last permission request: all granted. */
    public static void grantPrompt(Activity activity) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission prompt", req);
        shadowOf(activity).getNextStartedActivity();   // the system's prompt screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until a toast shows, and returns its text ("" when none). */
    public static String toast(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) Device.settle(50);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text == null ? "" : text;
    }

    /** Waits until the latest dialog shows the text, and returns the dialog's texts. */
    public static String dialogWith(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!Session.dialogTexts().contains(text) && System.currentTimeMillis() < end) Device.settle(50);
        return Session.dialogTexts();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A game-server stand-in account (World.Account) by e-mail, read under the server's lock. */
    public static Object account(String email) {
        synchronized (GameServer.class) {
            for (Object a : ((Map<?, ?>) get(GameServer.world(), "accounts")).values())
                if (email.equals(get(a, "email"))) return a;
        }
        return null;
    }
}
