package net.teltevia.revenge.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import net.teltevia.revenge.Device;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import afzkl.development.colorpickerview.view.ColorPickerView;
import gameserver.GameServer;

import static net.teltevia.revenge.login.Steps.account;
import static net.teltevia.revenge.Session.get;
import static net.teltevia.revenge.login.Steps.toast;
import static net.teltevia.revenge.login.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private static WizardMainActivity openWizard() {
        LoginActivity login = Session.launch();
        // Matching passwords make the app start the wizard for this account.
        Steps.register(login, "new@game.example", "pw", "pw");
        WizardMainActivity wizard = Session.open(WizardMainActivity.class, Steps.expectStarted(WizardMainActivity.class));
        Device.advance(600);   // the character page starts its spinners after 500 ms
        Device.settle(500);
        return wizard;
    }

    @SuppressWarnings("unchecked")
    private static void choose(Spinner spinner, String entry) {
        // Finds the row by its label text in the string adapter.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(entry));
        // Gives the selection's listeners time to update the stats and description.
        Device.settle(500);
    }

    /** Taps a row of the list in the latest dialog (the logo choice, the icon grid). */
    private static void tapRow(int listId, int position) {
        ((AdapterView<?>) Steps.dialog().findViewById(listId)).performItemClick(null, position, 0);
        // Lets the dialog opened by the row click show before the next step reads it.
        Device.settle(100);
    }

    /**
     * Depth-first: returns the first ColorPickerView under view, or null if the tree has none.
     */
    private static ColorPickerView picker(View view) {
        if (view instanceof ColorPickerView) return (ColorPickerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColorPickerView found = picker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void wizardCreatesCharacterAndClanThenOpensMain() {
        WizardMainActivity wizard = openWizard();
        choose((Spinner) wizard.findViewById(R.id.classes), wizard.getString(R.string.ITA));
        choose((Spinner) wizard.findViewById(R.id.jobs), wizard.getString(R.string.MED));
        AdapterView<?> stats = (AdapterView<?>) wizard.findViewById(R.id.listStatus);
        StringBuilder rows = new StringBuilder();   // every row as the list draws it (not all fit on screen)
        // getView with a null convertView builds each row fresh, so rows off screen are read as
        // well.
        for (int i = 0; i < stats.getCount(); i++) rows.append(Session.texts(stats.getAdapter().getView(i, null, stats)));
        // With class ITA and job MED the wizard shows STR 5, DEX 8, MND 10 and CON 7.
        assertEquals("[STR][5][DEX][8][MND][10][CON][7]", rows.toString());
        // The description joins the class text and the job text with a newline.
        assertEquals(wizard.getString(R.string.ITA_descr) + "\n" + wizard.getString(R.string.MED_descr),
                Steps.text(wizard, R.id.job_descr));
        // Tapping row 0, STR, opens a dialog explaining that stat.
        stats.performItemClick(null, 0, 0);
        assertTrue(Session.dialogTexts().contains(wizard.getString(R.string.str_descr)));

        type(wizard, R.id.nameText, "Rocco");
        type(wizard, R.id.clanFullNameText, "Porta Romana");
        wizard.findViewById(R.id.logoBtn).performClick();
        tapRow(R.id.listView, 0);     // pick logo
        // Position 4 is zero-based, so the fifth icon is picked, and the clan's name is expected
        // to become "5".
        tapRow(R.id.gridView, 4);     // icon5
        wizard.findViewById(R.id.logoBtn).performClick();
        tapRow(R.id.listView, 1);     // pick colour
        Dialog colours = Steps.dialog();
        // The colour view is found by searching the dialog's views.
        ColorPickerView view = picker(colours.getWindow().getDecorView());
        int before = view.getColor();
        // A single ACTION_DOWN at a third of the width and 5 px from the top, with event times 0,
        // moves the picker's colour.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 3f, 5, 0));
        ((AlertDialog) colours).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(100);
        // Read after the OK button, so picked is the colour the dialog handed to the wizard.
        int picked = view.getColor();
        assertNotEquals(before, picked);

        wizard.findViewById(R.id.btnNext).performClick();
        Steps.expectStarted(MainActivity.class);
        // Main is started and the wizard is closing.
        assertTrue(wizard.isFinishing());
        Object a = account("new@game.example");
        assertEquals(true, get(a, "created"));
        // The server stores the codes of class and job, not their display names.
        assertEquals("Rocco ITA MED", get(a, "name") + " " + get(a, "clazz") + " " + get(a, "job"));
        // Clans are keyed by their boss's account id.
        Object clan = ((Map<?, ?>) get(GameServer.world(), "clans")).get(get(a, "id"));
        // The expected name "5" comes from the icon at position 4, and the colour is the picked
        // int.
        assertEquals("5 Porta Romana " + picked, get(clan, "name") + " " + get(clan, "fullName") + " " + get(clan, "color"));
    }

    @Test
    public void wizardRefusesMissingOrTakenNames() {
        WizardMainActivity wizard = openWizard();
        type(wizard, R.id.clanFullNameText, "Porta Romana");
        // The clan full name is filled but the character name is not, so the wiz2 toast shows.
        wizard.findViewById(R.id.btnNext).performClick();
        assertEquals(wizard.getString(R.string.alert_fields_wiz2_error), toast(500));
        type(wizard, R.id.nameText, "Vito");
        type(wizard, R.id.clanFullNameText, "");
        wizard.findViewById(R.id.btnNext).performClick();
        // Name filled, clan empty: the wiz1 toast.
        assertEquals(wizard.getString(R.string.alert_fields_wiz1_error), toast(500));

        type(wizard, R.id.clanFullNameText, "Porta Romana");
        wizard.findViewById(R.id.btnNext).performClick();
        // Both fields pass, but Vito is taken on the server; the reply can take up to 5000 ms.
        assertEquals(wizard.getString(R.string.alert_name_used), toast(5000));
        type(wizard, R.id.nameText, "Rocco");
        // A lower-case spelling of an existing clan is expected to count as taken.
        type(wizard, R.id.clanFullNameText, "navigli gang");
        wizard.findViewById(R.id.btnNext).performClick();
        assertEquals(wizard.getString(R.string.alert_clan_full_name_used), toast(5000));

        // After every refusal the account is still uncreated, nothing has started and the wizard
        // stays open.
        assertEquals(false, get(account("new@game.example"), "created"));
        assertNull(Session.nextStarted(500));
        assertFalse(wizard.isFinishing());
    }
}
