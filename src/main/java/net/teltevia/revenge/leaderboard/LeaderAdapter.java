/*
 * Binds a list of Leader rows to a RecyclerView, choosing a header layout or an entry layout for
 * each item from the sign of its id. For entry rows, onBindViewHolder picks between the currency
 * value and a plain count, between a percentage and an extra count, and decides whether to show
 * the clan text, the logo drawn by the application object, and the boss marker. Clicks on entry
 * rows pass from the holder callback to the OnAdapterClickListener set through
 * setOnAdapterClickListener, while header rows get no click callback. The list is kept by
 * reference, so a caller that changes it must use RecyclerView's notify methods to refresh the
 * rows.
 */
package net.teltevia.revenge.leaderboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.MyViewHolder;
import net.lanrelor.pmlib.utils.MathUtils;

public class LeaderAdapter extends RecyclerView.Adapter<MyViewHolder> {

    /**
     * Kept by reference and read on every count and bind, so changes made by the caller show up at
     * the next bind.
     */
    private final List<Leader> mItems;

    /**
     * May stay null; row clicks are then ignored by the null checks in the holder callback.
     */
    private OnAdapterClickListener mListener;

    public LeaderAdapter(List<Leader> items) {
        super();
        mItems = items;
    }

    public void setOnAdapterClickListener(OnAdapterClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps id above 0 to type 0 (entry) and anything else to -1 (header); a Leader built with
        // the two-argument constructor has id 0 and so becomes a header.
        return mItems.get(position).getId().intValue() > 0 ? 0 : -1;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        MyViewHolder viewHolder;

        if (viewType == -1) {
            // Inflating with a null parent means the RecyclerView does not supply layout
            // parameters, so the root's layout_ attributes are not applied to the row.
            final View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_header_leader_adapter, null);
            // The header holder is given no click listener, so taps on header rows never reach
            // mListener.
            viewHolder = new ListHeaderViewHolder(rowView, null);
            } else {
            final View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_leader_adapter, null);
            // Forward item clicks to the adapter listener
            viewHolder = new ListItemViewHolder(rowView, new MyViewHolder.OnItemClickListener() {

                @Override
                public void onItemLongClick(View v, int position) {
                    if (mListener != null) {
                        mListener.onItemLongClick(v, position);
                    }
                }

                @Override
                public void onItemClick(View v, int position) {
                    if (mListener != null) {
                        mListener.onItemClick(v, position);
                    }
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        // Record the current position
        viewHolder.setPosition(position);

        Leader item = mItems.get(position);
        
        // Recomputes the type from the item rather than from the holder, which stays correct only
        // while it agrees with getItemViewType; the casts below depend on that.
        if (getItemViewType(position) == 0) {
            ListItemViewHolder itemHolder = (ListItemViewHolder) viewHolder;

            // Shows the raw adapter index, so when a header occupies index 0 the first entry below
            // it reads "1.".
            itemHolder.pos.setText(String.valueOf(position) + ".");
            String name = item.getName();
            itemHolder.name.setText(name);

            // A non-negative value is shown as currency through MathUtils; a negative value
            // switches the column to the integer num, so value -1 and num 12 show "12".
            if (item.getValue() >=0) {
                Float l_val = item.getValue();
                String l_valS = MathUtils.formatUSACurrency(l_val);
                itemHolder.num.setText(l_valS);
            } else {
                Integer l_num = item.getNum();
                itemHolder.num.setText(String.valueOf(l_num));
            }

            // Falls through three choices: a non-negative perc such as 42.5 shows "42.50 %" (the
            // decimal separator follows the default locale), otherwise a non-negative num_extra is
            // shown as a plain number, otherwise the view is hidden. Every branch sets the
            // visibility because recycled views keep whatever the previous row set.
            if (item.getPerc() >=0) {
                Float l_perc = item.getPerc();
                String l_percS = String.format("%.2f",  l_perc) + " %";
                itemHolder.perc.setText(l_percS);
                itemHolder.perc.setVisibility(View.VISIBLE);
            } else if (item.getNumExtra() >=0) {
                Integer l_num_extra = item.getNumExtra();
                itemHolder.perc.setText(String.valueOf(l_num_extra));
                itemHolder.perc.setVisibility(View.VISIBLE);
            } else {
                itemHolder.perc.setText("");
                itemHolder.perc.setVisibility(View.GONE);
            }

            String clan_full_name = item.getClanFullName();
            // Rows with is_clan equal to 1 hide the description; any other value shows the clan's
            // full name.
            if (item.getIsClan() == 1) {
                itemHolder.descr.setVisibility(View.GONE);
            } else {
                itemHolder.descr.setText(clan_full_name);
                itemHolder.descr.setVisibility(View.VISIBLE);
            }

            Context context = itemHolder.name.getContext();
            // Without a context the logo and boss marker are cleared, so a recycled view does not
            // keep the previous row's images.
            if ( context != null ) {
                Revenge gEngine = (Revenge) context.getApplicationContext();
                // clan_name must hold an integer string, or parseInt throws NumberFormatException.
                // Header rows built with an empty clan_name never reach this line, because they
                // take the header branch.
                final Bitmap logo = gEngine.drawLogoForRow(Integer.parseInt(item.getClanName()), item.getClanColor());
                if (logo != null) {
                    final BitmapDrawable drawableLogo = new BitmapDrawable(context.getResources(), logo);
                    itemHolder.img.setImageDrawable(drawableLogo);
                } else {
                    // Clears the image when no logo is drawn, so a recycled view does not show the
                    // previous row's logo.
                    itemHolder.img.setImageBitmap(null);
                }
                // Integer.equals compares values, so the boss marker appears on a player row
                // (is_clan 0) whose id matches its clan_id.
                if (item.getClanId().equals(item.getId()) && item.getIsClan() == 0) {
                    itemHolder.boss.setVisibility(View.VISIBLE);
                }
                else {
                    itemHolder.boss.setVisibility(View.GONE);
                }
            }
            else {
                itemHolder.img.setImageBitmap(null);
                itemHolder.boss.setVisibility(View.GONE);
            }
        }
        else {
            String name = item.getName();
            // A header row reuses clan_full_name as its count text.
            String count = item.getClanFullName();

            ListHeaderViewHolder itemHolder = (ListHeaderViewHolder) viewHolder;

            itemHolder.name.setText(name);
            itemHolder.count.setText(count);
        }
    }

    /**
     * Receives entry-row clicks with the adapter position recorded in onBindViewHolder.
     */
    public interface OnAdapterClickListener {
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int pos);
    }

    /**
     * Looks up each child view once, when the holder is created, so binding only sets text, images
     * and visibility.
     */
    public static final class ListItemViewHolder extends MyViewHolder {

        final TextView pos;
        final TextView name;
        final TextView descr;
        final TextView num;
        final TextView perc;
        final ImageView img;
        final ImageView boss;

        public ListItemViewHolder(View itemView, MyViewHolder.OnItemClickListener listener) {
            super(itemView, listener);

            pos = (TextView) itemView.findViewById(R.id.textViewPos);
            name = (TextView) itemView.findViewById(R.id.textViewName);
            descr = (TextView) itemView.findViewById(R.id.textViewDescr);
            num = (TextView) itemView.findViewById(R.id.textViewNum);
            perc = (TextView) itemView.findViewById(R.id.textViewPerc);
            img = (ImageView) itemView.findViewById(R.id.imgItemType);
            boss = (ImageView) itemView.findViewById(R.id.boss);
        }
    }

    /**
     * Looks up only the title and count views that the header layout provides.
     */
    public static final class ListHeaderViewHolder extends MyViewHolder {

        final TextView name;
        final TextView count;

        public ListHeaderViewHolder(View itemView, MyViewHolder.OnItemClickListener listener) {
            super(itemView, listener);

            name = (TextView) itemView.findViewById(R.id.textViewName);
            count = (TextView) itemView.findViewById(R.id.textViewCount);
        }
    }

}
