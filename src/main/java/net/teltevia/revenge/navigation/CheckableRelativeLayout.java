package net.teltevia.revenge.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;

/**
 * Checkable lets a list in choice mode set the checked state of this row; the state is shown only
 * through the background color.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /** Cambiando questo colore vario quello di fondo del RelativeLayout di selezione **/
    private int selection_color = R.color.red;

    private boolean isChecked;

    /** Costruttore base **/
    public CheckableRelativeLayout(final Context context) {
        super(context);
    }

    /** Secondo costruttore, usato quando la view viene creata da XML **/
    public CheckableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Utilizzo la funzione per modificare il colore di selezione **/
    public void changeColor(int color) {
        // Takes a color resource id; it takes effect on the next setChecked(true), not on an
        // already checked row.
        this.selection_color = color;
    }

    /** Funzione utilizzata per ottenere lo stato del RelativeLayout **/
    public boolean isChecked(){
        return isChecked;
    }

    /** Funzione utilizzata per impostare lo stato del RelativeLayout **/
    public void setChecked(final boolean pressed) {
        this.isChecked = pressed;
        if (pressed) {
            setBackgroundColor(Revenge.getColor(getContext(), selection_color));
        } else {
            // 0 is fully transparent ARGB, which removes the selection highlight.
            setBackgroundColor(0);
        }
    }

    /** Funzione che passa da un valore all'altro **/
    public void toggle() {
        setChecked(!isChecked);
    }
}
