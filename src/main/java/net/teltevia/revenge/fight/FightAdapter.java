/*
 * Binds the fight's list of Turn objects to a RecyclerView with two row kinds. A Turn whose
 * attacker name is empty is a header row showing getTurn(); any other Turn is an attack row
 * showing who attacked whom, the skill and the damage. The list is held by reference, so the owner
 * adds rows and then notifies the adapter. Clicks on attack rows go to an optional
 * OnAdapterClickListener, while header rows get no click listener.
 */
package net.teltevia.revenge.fight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.utils.MyViewHolder;

@SuppressWarnings("ALL")
public class FightAdapter extends  RecyclerView.Adapter<MyViewHolder>{

    /**
     * Holds the single text view of a header row, which shows the turn label.
     */
    public static final class ListHeaderViewHolder extends MyViewHolder {
        final TextView id;

        public ListHeaderViewHolder(View v, MyViewHolder.OnItemClickListener listener) {
            super(v, listener);

            this.id = v.findViewById(R.id.textViewName);
        }
    }

    public static final class ListItemViewHolder extends MyViewHolder {

        final TextView att_name;
        final TextView skill;
        final TextView dmg;

        public ListItemViewHolder(View v, MyViewHolder.OnItemClickListener listener) {
            super(v, listener);
            this.att_name = (TextView) v.findViewById(R.id.textAttName);
            this.skill = (TextView) v.findViewById(R.id.textAttDescr);
            this.dmg = (TextView) v.findViewById(R.id.textDmg);
        }
    }

    /**
     * The caller's list itself; any change to it must be followed by a notify call before the
     * RecyclerView shows it.
     */
    private final List<Turn> mItems;
    private OnAdapterClickListener mListener;

    public FightAdapter(List<Turn> items) {
        mItems = items;
    }

    public interface OnAdapterClickListener {
        void onItemLongClick(View view, int position);
        void onItemClick(View view, int position);
    }

    public void setOnAdapterClickListener(OnAdapterClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * -1 marks a header row and 0 an attack row; onCreateViewHolder and onBindViewHolder both rely
     * on these two values.
     */
    @Override
    public int getItemViewType(int position) {
        Turn element = mItems.get(position);
        if (element.getAttName().isEmpty()) {
            return -1;
        }
        return 0;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        MyViewHolder viewHolder;

        if (viewType == -1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_fight_adapter, null);
            viewHolder = new ListHeaderViewHolder(view, null);

        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fight_adapter, null);
            // Forwards clicks only when a listener has been set, so clicks made before
            // setOnAdapterClickListener are dropped.
            viewHolder = new ListItemViewHolder(view, new MyViewHolder.OnItemClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    if (mListener != null) {
                        mListener.onItemLongClick(view, position);
                    }
                }

                @Override
                public void onItemClick(View view, int position) {
                    if (mListener != null) {
                        mListener.onItemClick(view, position);
                    }
                }
            });
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        holder.setPosition(position);

        Turn item = mItems.get(position);

        if (getItemViewType(position) == 0) {
            ListItemViewHolder listHolder = (ListItemViewHolder)holder;
            Context context = listHolder.att_name.getContext();

            listHolder.att_name.setText(item.getAttName() + " " + context.getString(R.string.attack) + " " + item.getDefName());

            String value;
            // With no damage only the special label shows, such as MISS.
            if (item.getDmg() <= 0.0f) {
                value = item.getSpecial();
            }
            else {
                // %.2f follows the default locale, so a comma decimal separator is turned into a
                // dot; for example, 12.5 with a CRIT gives "CRIT -12.50 HP".
                value = String.format("%.2f", item.getDmg()).replace(",", ".");
                value = item.getSpecial() + " -" + value + " HP";
            }

            listHolder.skill.setText(item.getSkill());
            listHolder.dmg.setText(value);
        }
        else {
            ListHeaderViewHolder listHolder = (ListHeaderViewHolder)holder;

            listHolder.id.setText(item.getTurn());
        }

    }
}
