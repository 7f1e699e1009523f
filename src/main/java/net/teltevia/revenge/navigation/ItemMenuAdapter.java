/*
 * Fills the rows of a list from ItemMenu objects stored as Parcelables. The first time a row is
 * needed it inflates row_navigation_adapter as a CheckableRelativeLayout, starts it unchecked and
 * gives it the adapter's selection color. It keeps the row's views in a ViewHolder stored in the
 * row's tag, so recycled rows skip the lookups. Each row shows an icon, a title and an optional
 * description.
 */
package net.teltevia.revenge.navigation;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.FontTextView;

public class ItemMenuAdapter extends ArrayAdapter<Parcelable> {
	
	private final int mColor;
	
	public ItemMenuAdapter(Context context, int resource, ArrayList<Parcelable> obj, int Color) {
		super(context, resource, obj);
		mColor = Color;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		// The cast assumes every element in the list is an ItemMenu; any other Parcelable throws
		// ClassCastException here.
		ItemMenu item = (ItemMenu) getItem(position);
		
		int img = item.getRes();
		String title2 = item.getName();
		String title3 = item.getDescr();
		
		// The cast requires the root of row_navigation_adapter to be a CheckableRelativeLayout.
		CheckableRelativeLayout row = (CheckableRelativeLayout) convertView;
        ViewHolder holder = null;

		if(row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = (CheckableRelativeLayout) inflater.inflate(R.layout.row_navigation_adapter, null);
			// Only new rows are initialised here; a recycled row keeps the checked state and color
			// it already had.
			row.setChecked(false); // Inizializzo l'item
			row.changeColor(mColor); // Colore selezione

			holder = new ViewHolder();
			holder.img = (ImageView) row.findViewById(R.id.imageRow);
			holder.nome = (FontTextView) row.findViewById(R.id.titleText);
			holder.descr = (FontTextView) row.findViewById(R.id.descrText);
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}

		Context context = holder.img.getContext();
		// The cast requires the application object to be a Revenge.
		Revenge mApplication = (Revenge) context.getApplicationContext();
		holder.img.setImageDrawable(mApplication.getEasyDrawable(img));
		holder.nome.setText(title2);

        // An empty description hides the view with GONE. The else branch sets VISIBLE again so
        // that a row recycled from an empty entry shows its text. A null description throws
        // NullPointerException.
        if(title3.isEmpty()) {
            holder.descr.setVisibility(View.GONE);
        } else {
            holder.descr.setText(title3);
            holder.descr.setVisibility(View.VISIBLE);
        }

		return row;
	}
	
	static class ViewHolder {
       ImageView img;
       FontTextView nome;
       FontTextView descr;
    }
}
