/*
 * Shows each DialogUtils dialog on a Robolectric AppCompatActivity, works its views by id as a
 * user would, and checks what reaches the shared listener. The listener appends "ok:" or
 * "cancel:", the result and a ";" to one log, so the log at the end of each test records the order
 * and values of every callback in it. Each show and click idles the main looper so that display
 * and dismissal finish before the next assertion.
 */
package net.lanrelor.pmlib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import net.lanrelor.pmlib.AppManager;
import net.lanrelor.pmlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Each dialog on a real AppCompatActivity hands the chosen value to its listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class DialogUtilsTest {

    /**
     * Created fresh for each test by setUp.
     */
    private AppCompatActivity activity;
    /**
     * JUnit makes a new instance of the class for each test, so the log starts empty in every
     * test.
     */
    private final StringBuilder log = new StringBuilder();
    private final DialogUtils.OnAlertDialogListener listener = new DialogUtils.OnAlertDialogListener() {
        @Override
        public void onOk(String result) {
            log.append("ok:").append(result).append(';');
        }

        @Override
        public void onCancel(String result) {
            log.append("cancel:").append(result).append(';');
        }
    };

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompatActivity requires an AppCompat theme;
        // setup then runs the activity through to resumed.
        c.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        activity = c.setup().get();
    }

    /**
     * Returns the same dialog so a call can show it and keep it in one expression.
     */
    private AlertDialog show(AlertDialog d) {
        d.show();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private void click(AlertDialog d, int id) {
        // performClick runs the view's click listener directly, without touch events.
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonDialogs() {
        AlertDialog d = show(DialogUtils.alert(activity, "Title", "Message"));
        assertEquals("Title", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals("Message", ((TextView) d.findViewById(R.id.message)).getText().toString());
        // The plain alert has no cancel button, and its OK dismisses it without any listener.
        assertEquals(View.GONE, d.findViewById(R.id.cancel).getVisibility());
        click(d, R.id.ok);
        assertFalse(d.isShowing());

        d = show(DialogUtils.alertYesNo(activity, null, "Sure?", listener));
        // A null title hides the title view.
        assertEquals(View.GONE, d.findViewById(R.id.title).getVisibility());
        click(d, R.id.cancel);
        d = show(DialogUtils.alertYesNo(activity, "T", "Sure?", listener));
        click(d, R.id.ok);
        d = show(DialogUtils.alertYes(activity, "T", "Done", listener));
        click(d, R.id.ok);
        // Buttons report an empty result: one cancel, then two OKs.
        assertEquals("cancel:;ok:;ok:;", log.toString());
    }

    @Test
    public void inputDialogs() {
        // Arguments give the starting value 3 and the range 1 to 10.
        AlertDialog d = show(DialogUtils.alertNumberPickerDialog(activity, "T", "How many?", 3, 1, 10, listener));
        NumberPicker picker = d.findViewById(R.id.numberPicker);
        assertEquals(3, picker.getValue());
        // The value set in code is what OK reports, as text.
        picker.setValue(7);
        click(d, R.id.ok);

        d = show(DialogUtils.alertInputTextDialog(activity, "T", "Name?", "name", listener));
        ((EditText) d.findViewById(R.id.inputField)).setText("Tano");
        click(d, R.id.ok);

        d = show(DialogUtils.alertInputDecimalDialog(activity, "T", "Amount?", "0.0", listener));
        ((EditText) d.findViewById(R.id.inputField)).setText("12.5");
        click(d, R.id.ok);
        // Each input dialog passes its value as a string; the decimal one keeps 12.5 as typed.
        assertEquals("ok:7;ok:Tano;ok:12.5;", log.toString());
        assertFalse(d.isShowing());
    }

    @Test
    public void pickDialogs() {
        ArrayList<Integer> icons = new ArrayList<>(Arrays.asList(android.R.drawable.star_on,
                android.R.drawable.star_off, android.R.drawable.ic_menu_add));
        // The grid gets one cell per drawable id in the list.
        AlertDialog d = show(DialogUtils.alertGridDrawableDialog(activity, "Logo", icons, -1, listener));
        GridView grid = d.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getView(2, null, grid) instanceof ImageView);
        // performItemClick with a null view still fires the item listener; position 2 is reported
        // as the text "2", the index rather than the drawable id.
        grid.performItemClick(null, 2, 2);

        ArrayList<String> choices = new ArrayList<>(Arrays.asList("Logo", "Colour"));
        d = show(DialogUtils.alertChoiceDialog(activity, "Choose", choices, listener));
        ListView list = d.findViewById(R.id.listView);
        assertEquals("Colour", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // A choice reports the item's text rather than its index, unlike the grid.
        list.performItemClick(null, 1, 1);
        // Idled so that the dismissal after the pick is done before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok:2;ok:Colour;", log.toString());
        assertFalse(d.isShowing());
    }
}
