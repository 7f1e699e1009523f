package net.lanrelor.pmlib.ui;

import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Text rows of a choice list, each row the given layout's text view (e.g. simple_list_item_1).
 */
public class DialogChoiceListAdapter extends ArrayAdapter<String> {

    public DialogChoiceListAdapter(AppCompatActivity ctx, int resource, ArrayList<String> items) {
        super(ctx, resource, items);
    }
}
