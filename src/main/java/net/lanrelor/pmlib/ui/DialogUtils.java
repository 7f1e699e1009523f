/*
 * Static helpers that build AlertDialogs from the library's material layouts and report the user's
 * choice through OnAlertDialogListener. Each builder inflates a layout, hides the title when it is
 * null, wires its own buttons or item clicks, and returns the created dialog without showing it,
 * so the caller must call show. In four of the builders a null callback hides the cancel button
 * and makes the dialog cancelable by back or outside touch, while a callback makes it modal with
 * both buttons. onOk gets an empty string for plain alerts, or the picked number, typed text, grid
 * position or chosen list item.
 */
package net.lanrelor.pmlib.ui;

import android.app.Service;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.lanrelor.pmlib.R;

public class DialogUtils {

    /**
     * Milliseconds to wait before asking for the soft keyboard, so the request comes after the
     * dialog has had time to appear.
     */
    private static final int DELAY = 400;

    /**
     * Called on the UI thread from click handlers, just before the dialog dismisses itself;
     * onCancel always gets an empty string.
     */
    public interface OnAlertDialogListener {
        public void onOk(String result);

        public void onCancel(String result);
    }

    /**
     * A single-button alert: with no callback the cancel button is hidden and back or outside
     * touch closes it.
     */
    public static AlertDialog alert(final AppCompatActivity ctx, String title, String message) {
        return DialogUtils.alertYesNo(ctx, title, message, null);
    }

    /**
     * Always one button and always cancelable; closing it by back or outside touch calls neither
     * callback method, so only the OK button reports anything.
     */
    public static AlertDialog alertYes(final AppCompatActivity ctx, String title, String message, OnAlertDialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.material_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);
        ((TextView) view.findViewById(R.id.message)).setText(message);

        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);

        builder.setCancelable(true);

        // The dialog is created before the listeners are attached so the handlers can capture it
        // and dismiss it.
        final AlertDialog alert = builder.create();

        // Each handler reports first and then dismisses, so the callback runs while the dialog is
        // still on screen.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onOk("");
                }
                alert.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel("");
                }
                alert.dismiss();
            }

        });

        return alert;
    }

    public static AlertDialog alertYesNo(final AppCompatActivity ctx, String title, String message, final OnAlertDialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.material_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);
        ((TextView) view.findViewById(R.id.message)).setText(message);

        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);
        if (callback == null)
            cancelButton.setVisibility(View.GONE);

        // With a callback the dialog can only be closed by its buttons, so the caller always gets
        // onOk or onCancel.
        builder.setCancelable((callback == null));

        final AlertDialog alert = builder.create();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onOk("");
                }
                alert.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel("");
                }
                alert.dismiss();
            }

        });

        return alert;
    }

    public static AlertDialog alertNumberPickerDialog(final AppCompatActivity ctx, String title, String message, Integer value, Integer min, Integer max, final OnAlertDialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.material_number_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);
        ((TextView) view.findViewById(R.id.message)).setText(message);

        final NumberPicker aNumberPicker = view.findViewById(R.id.numberPicker);
        // value, min and max are unboxed here, so none of them may be null.
        aNumberPicker.setMaxValue(max);
        aNumberPicker.setMinValue(min);
        aNumberPicker.setValue(value);

        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        if (callback == null)
            cancelButton.setVisibility(View.GONE);

        builder.setCancelable((callback == null));

        final AlertDialog alert = builder.create();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Reported as decimal text, e.g. a picked 7 arrives as "7".
                    String input = String.valueOf(aNumberPicker.getValue());
                    callback.onOk(input);
                }
                alert.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel("");
                }
                alert.dismiss();
            }

        });

        return alert;
    }

    public static AlertDialog alertInputTextDialog(final AppCompatActivity ctx, String title, String message, String hint, final OnAlertDialogListener callback) {
        // Plain text with keyboard suggestions turned off.
        return alertInputDialog(ctx, title, message, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, callback);
    }

    public static AlertDialog alertInputDecimalDialog(final AppCompatActivity ctx, String title, String message, String hint, final OnAlertDialogListener callback) {
        // Numeric keyboard that also accepts a decimal point.
        return alertInputDialog(ctx, title, message, hint, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, callback);
    }

    private static AlertDialog alertInputDialog(final AppCompatActivity ctx, String title, String message, String hint, int inputType, final OnAlertDialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.material_input_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);
        ((TextView) view.findViewById(R.id.message)).setText(message);

        final EditText input = view.findViewById(R.id.inputField);
        input.setInputType(inputType);
        input.setHint(hint);
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Service.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT only asks for the keyboard; the system decides whether it appears.
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, DELAY);

        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        if (callback == null)
            cancelButton.setVisibility(View.GONE);

        builder.setCancelable((callback == null));

        final AlertDialog alert = builder.create();

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The raw text, possibly empty; the decimal variant does not parse it either,
                    // so callers convert it themselves.
                    String inputText = input.getEditableText().toString();
                    callback.onOk(inputText);
                }
                alert.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel("");
                }
                alert.dismiss();
            }

        });

        return alert;
    }

    public static AlertDialog alertGridDrawableDialog(final AppCompatActivity ctx, String title, ArrayList<Integer> items, int selectedPosition, final OnAlertDialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.material_grid_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);

        final GridView gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(new DialogGridDrawableAdapter(ctx, android.R.layout.simple_list_item_1, items));
        // -1 means no scroll; any other position only scrolls the grid and highlights nothing.
        if (selectedPosition != -1)
            gridView.smoothScrollToPosition(selectedPosition);

        Button cancelButton = view.findViewById(R.id.cancel);

        if (callback == null)
            cancelButton.setVisibility(View.GONE);

        builder.setCancelable((callback == null));

        final AlertDialog alert = builder.create();

        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                if (callback != null) {
                    // The grid reports the tapped position, not the item, so the third cell
                    // arrives as "2".
                    callback.onOk(String.valueOf(position));
                }
                alert.dismiss();
            }

        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel("");
                }
                alert.dismiss();
            }

        });

        return alert;
    }

    public static AlertDialog alertChoiceDialog(final AppCompatActivity ctx, String title, final ArrayList<String> listItems, final OnAlertDialogListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        final View view = inflater.inflate(R.layout.material_list_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.title);
        if (title == null)
            titleView.setVisibility(View.GONE);
        else
            titleView.setText(title);

        final ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(new DialogChoiceListAdapter(ctx, android.R.layout.simple_list_item_1, listItems));

        // Always cancelable and without a cancel button; closing it by back or outside touch
        // reports nothing to the callback.
        builder.setCancelable(true);

        final AlertDialog alert = builder.create();

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {

                // Unlike the other builders this calls the callback without a null check, so one
                // is required; it gets the tapped entry's text from listItems, so the list must
                // match what the adapter shows.
                callback.onOk(listItems.get(position));

                alert.dismiss();
            }

        });

        return alert;
    }

}
