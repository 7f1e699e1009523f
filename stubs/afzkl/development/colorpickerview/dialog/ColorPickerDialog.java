// Stand-in for the colorpickerview library's ColorPickerDialog: an AlertDialog around a ColorPickerView with OK / Cancel.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import afzkl.development.colorpickerview.view.ColorPickerView;

public class ColorPickerDialog extends AlertDialog {
    private final ColorPickerView view;
    private ColorPickerView.OnColorDialogListener listener;

    public ColorPickerDialog(Context context, String title, int color) {
        super(context);
        view = new ColorPickerView(context);
        view.setColor(color);
        setTitle(title);
        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onOk();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onCancel();
            }
        });
    }

    public void setOnColorDialogListener(ColorPickerView.OnColorDialogListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return view.getColor();
    }

    // This picker has no alpha slider: picked colours always keep the starting colour's alpha.
    public void setAlphaSliderVisible(boolean visible) {}
}
