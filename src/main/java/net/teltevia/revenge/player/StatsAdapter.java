/*
 * Binds a list of Stats items into rows of row_stats_adapter, caching each row's three text views
 * in a ViewHolder. A row shows the name and either the plain value, or "value / " followed by
 * value2 when value2 is positive. In that second case value2 is red when it is below value and
 * uses the title colour otherwise.
 */
package net.teltevia.revenge.player;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;

public class StatsAdapter extends ArrayAdapter<Parcelable> {
    public StatsAdapter(Context context, int textViewResourceId, ArrayList<Parcelable> objects) {
        super(context, textViewResourceId, objects);
    }

    static class ViewHolder {
        TextView nome;
        TextView real;
        TextView descr;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its holder is stored in the
        // view tag so recycled rows skip the findViewById calls.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.row_stats_adapter, null);

            holder = new ViewHolder();
            holder.nome = (TextView)row.findViewById(R.id.textViewName);
            holder.descr = (TextView)row.findViewById(R.id.textViewDescr);
            holder.real = (TextView)row.findViewById(R.id.textViewReal);
            row.setTag(holder);
        }else {
            holder = (ViewHolder) row.getTag();
        }

        // The list is declared as Parcelable but every item must be a Stats, or this cast throws
        // ClassCastException.
        Stats stats = (Stats) getItem(position);

        String name = stats.getName();

        holder.nome.setText(name);

        String real = stats.getValue().toString();

        // For example, with value 10 and value2 7, descr shows "10 / " and real shows "7" in red;
        // with value2 12, real shows "12" in the title colour. With value2 0, descr is cleared and
        // real shows "10".
        if(stats.getValue2() > 0) {
            String formula = real + " / ";
            holder.descr.setText(formula);

            real = stats.getValue2().toString();
            holder.real.setText(real);

            Context context = holder.nome.getContext();
            if (context != null) {
                if (stats.getValue2() < stats.getValue())
                    holder.real.setTextColor(Revenge.getColor(context, R.color.red));
                else
                    holder.real.setTextColor(Revenge.getColor(context, R.color.title));
            }
        } else {
            // Text and colour are both reset because a recycled row may still hold the formula and
            // red colour from another item.
            holder.descr.setText("");
            holder.real.setText(real);
            holder.real.setTextColor(Revenge.getColor(holder.nome.getContext(), R.color.title));
        }
        return row;
    }
}
