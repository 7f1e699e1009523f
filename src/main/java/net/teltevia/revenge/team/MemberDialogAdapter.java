package net.teltevia.revenge.team;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.clan.Profile;

/*
 * Shows a member profile row (name, race, description) in a dialog list
 */
public class MemberDialogAdapter extends ArrayAdapter<Parcelable> {
    /**
     * Every item must be a Profile, because getView casts each one to Profile.
     */
    public MemberDialogAdapter(Context context, int textViewResourceId, ArrayList<Parcelable> items) {
        super(context, textViewResourceId, items);
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// Check if an existing view is being reused, otherwise inflate the view
    	ViewHolder viewHolder; // view lookup cache stored in tag
    	// The row is inflated only once. Later calls reuse the view and its cached ViewHolder from
    	// the tag.
    	if (convertView == null) {
    		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
   			convertView = vi.inflate(R.layout.row_member_alert_dialog_adapter, null);
   	    	viewHolder = new ViewHolder();
   	    	viewHolder.name = (TextView) convertView.findViewById(R.id.textViewName);
   	    	viewHolder.race = (TextView) convertView.findViewById(R.id.textViewClass);
   	    	// The description is bound to the textViewJob view.
   	    	viewHolder.descr = (TextView) convertView.findViewById(R.id.textViewJob);
   	    	convertView.setTag(viewHolder);
    	} else {
    	    viewHolder = (ViewHolder) convertView.getTag();
    	}
    	// Get the data item for this position
    	final Profile n = (Profile)getItem(position);
    	final String name = n.getName();
    	viewHolder.name.setText(name);
    	// The raw race value is passed through Revenge.convertRace before display.
    	viewHolder.race.setText(Revenge.convertRace(n.getRace()));
    	viewHolder.descr.setText(n.getDescr());
    	return convertView;
    }
    
    /**
     * Caches the row's views so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder {
        TextView name;
        TextView race;
        TextView descr;
    }
}
