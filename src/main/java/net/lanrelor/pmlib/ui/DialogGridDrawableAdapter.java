/*
 * Builds each grid cell as an ImageView in code, sizing it in dp scaled by screen density, and
 * reuses a recycled cell by swapping only its image.
 */
package net.lanrelor.pmlib.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Grid cells showing drawables by resource id, one square image per cell built in code (the
 * layout resource is kept only for the ArrayAdapter contract).
 */
public class DialogGridDrawableAdapter extends ArrayAdapter<Integer> {

    private static final int CELL_DP = 64;
    private static final int PADDING_DP = 6;

    public DialogGridDrawableAdapter(AppCompatActivity ctx, int resource, ArrayList<Integer> items) {
        super(ctx, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is assumed to be an ImageView built by the branch below.
        ImageView image = (ImageView) convertView;
        if (image == null) {
            float density = getContext().getResources().getDisplayMetrics().density;
            image = new ImageView(getContext());
            // The cell is 64 dp square with 6 dp padding: at density 2.0 that is 128 px with 12 px
            // padding, the int cast dropping any fraction.
            image.setLayoutParams(new AbsListView.LayoutParams((int) (CELL_DP * density), (int) (CELL_DP * density)));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int pad = (int) (PADDING_DP * density);
            image.setPadding(pad, pad, pad, pad);
        }
        image.setImageResource(getItem(position));
        return image;
    }
}
