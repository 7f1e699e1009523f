/*
 * Binds a list of Profile objects to RecyclerView rows of two kinds: a header row for entries with
 * id -3 and a member row for all others. Member rows forward clicks and long clicks, with their
 * position, to a listener set through setOnAdapterClickListener, while header rows get no click
 * listener. Member rows derive their rank and description text and the name color from the id,
 * race, locality, country, admin area and descr fields.
 */
package net.teltevia.revenge.clan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.FontTextView;
import net.teltevia.revenge.utils.MyViewHolder;

public class ProfileAdapter extends RecyclerView.Adapter<MyViewHolder> {

    /**
     * Held by reference and never copied, so changes the owner makes to the list appear after it
     * notifies the adapter.
     */
    private final List<Profile> mItems;
    /**
     * Until a listener is set, clicks on member rows are ignored.
     */
    private OnAdapterClickListener mListener;

    public interface OnAdapterClickListener {
        void onItemLongClick(View view, int position);

        void onItemClick(View view, int position);
    }

    public void setOnAdapterClickListener(OnAdapterClickListener listener) {
        this.mListener = listener;
    }

    public ProfileAdapter(List<Profile> items) {
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An id of -3 selects the header type -1; every other id, for example 5 or -10, gives the
        // content type 0.
        final Profile data = mItems.get(position);
        if (data.getId() == -3) {
            return -1; // header
        }
        return 0; // content
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            // Inflating with a null root means the layout parameters of the row's root element are
            // not applied.
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_clan_adapter, null);
            return new ListHeaderViewHolder(itemView, null);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_adapter, null);
            return new ListItemViewHolder(itemView, new MyViewHolder.OnItemClickListener() {
                public void onItemLongClick(View view, int position) {
                    if (mListener != null) {
                        mListener.onItemLongClick(view, position);
                    }
                }

                public void onItemClick(View view, int position) {
                    if (mListener != null) {
                        mListener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Stores the bound position on the holder before the row is filled.
        holder.setPosition(position);
        final Profile data = mItems.get(position);
        final int type = getItemViewType(position);

        String name = data.getName();
        String race = data.getRace();
        String rank = data.getRank();

        if (type == -1) {
            final ListHeaderViewHolder vh = (ListHeaderViewHolder) holder;
            vh.name.setText(name);
            vh.race.setText(race);
            vh.rank.setText(rank);
        } else {
            // A member with no race but a locality shows the locality in the rank field instead of
            // the rank.
            if (race.isEmpty() && !data.getLocality().isEmpty()) {
                rank = data.getLocality();
            }
            String descr = "";
            // The description is "admin area - country" when both are set, for example "Lazio -
            // Italy", or only the country when the admin area is null or empty; with no country it
            // is hidden, even if an admin area exists.
            if (!data.getCountry().isEmpty()) {
                descr = data.getCountry();
                if (data.getAdminarea() != null && !data.getAdminarea().isEmpty()) {
                    descr = data.getAdminarea() + " - " + descr;
                }
                final ListItemViewHolder vh = (ListItemViewHolder) holder;
                vh.descr.setText(descr);
                vh.descr.setVisibility(View.VISIBLE);
            } else {
                final ListItemViewHolder vh = (ListItemViewHolder) holder;
                vh.descr.setVisibility(View.GONE);
                vh.descr.setText("");
            }
            final ListItemViewHolder vh = (ListItemViewHolder) holder;
            vh.name.setText(name);
            vh.race.setText(Revenge.convertRace(race));
            vh.rank.setText(rank);
            Context context = vh.name.getContext();
            Revenge gEngine = (Revenge) context.getApplicationContext();
            // Name colors: id -10 uses the title color, id 0 red, id -1 or a descr ending in
            // "Boss" at position 1 blue, and all others red. For a row at position 1 with descr
            // "Clan Boss" and id 55, the name turns blue and the rank field shows "Clan Boss".
            if (data.getId() == -10) {
                vh.name.setTextColor(Revenge.getColor(context, R.color.title));
            } else if (data.getId() == 0) {
                vh.name.setTextColor(Revenge.getColor(context, R.color.red));
            } else if ((data.getDescr().endsWith("Boss") && position == 1) || data.getId() == -1) {
                vh.name.setTextColor(Revenge.getColor(context, R.color.blue));
                if (data.getDescr().endsWith("Boss") && position == 1) {
                    vh.rank.setText(data.getDescr());
                }
            } else {
                vh.name.setTextColor(Revenge.getColor(context, R.color.red));
            }
        }
    }

    /**
     * The row layout must have these four ids, with textViewName being a FontTextView, or the
     * casts fail.
     */
    public static final class ListItemViewHolder extends MyViewHolder {
        final FontTextView name;
        final TextView race;
        final TextView rank;
        final TextView descr;

        public ListItemViewHolder(View itemView, MyViewHolder.OnItemClickListener listener) {
            super(itemView, listener);
            name = (FontTextView) itemView.findViewById(R.id.textViewName);
            race = (TextView) itemView.findViewById(R.id.textViewRace);
            rank = (TextView) itemView.findViewById(R.id.textViewRank);
            descr = (TextView) itemView.findViewById(R.id.textViewDescr);
        }
    }

    /**
     * Header rows have no description field, and they are built with a null listener, so they take
     * no clicks.
     */
    public static final class ListHeaderViewHolder extends MyViewHolder {
        final TextView name;
        final TextView race;
        final TextView rank;

        public ListHeaderViewHolder(View itemView, MyViewHolder.OnItemClickListener listener) {
            super(itemView, listener);
            name = (TextView) itemView.findViewById(R.id.textViewName);
            race = (TextView) itemView.findViewById(R.id.textViewRace);
            rank = (TextView) itemView.findViewById(R.id.textViewRank);
        }
    }

}
