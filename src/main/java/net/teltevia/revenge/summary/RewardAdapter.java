/*
 * Fills a RecyclerView from a list of Reward entries, where an entry with an empty type string
 * becomes a header row and any other entry becomes a reward row. getItemViewType returns -1 or 0
 * for each position, onCreateViewHolder inflates the matching layout, and onBindViewHolder repeats
 * the same check to know which holder class it can cast to. Reward rows pass long and short clicks
 * through an anonymous listener to the OnAdapterClickListener, which is read at click time, so it
 * can be set or replaced after the rows exist.
 */
package net.teltevia.revenge.summary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.MyViewHolder;
import net.lanrelor.pmlib.utils.ColorUtils;
import net.lanrelor.pmlib.utils.MathUtils;

public class RewardAdapter extends RecyclerView.Adapter<MyViewHolder> {
    /**
     * The caller's own list, not a copy, so getItemCount and binding always see its current
     * contents.
     */
    private final List<Reward> mItems;
    /**
     * May stay null, in which case row clicks are ignored.
     */
    private OnAdapterClickListener mListener;

    /**
     * Receives clicks on reward rows along with the position the row was last bound to.
     */
    public interface OnAdapterClickListener {
        void onItemLongClick(View view, int position);
        void onItemClick(View view, int position);
    }

    public RewardAdapter(List<Reward> items) {
        mItems = items;
    }

    public void setOnAdapterClickListener(OnAdapterClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns -1 for header entries (empty type) and 0 for reward entries; onCreateViewHolder and
     * onBindViewHolder both branch on exactly these two values, so they must change together.
     */
    @Override
    public int getItemViewType(int position) {
        //for the header view

        if (mItems.get(position).getType().isEmpty())
            return -1;  //blank item type
        return 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        MyViewHolder myViewHolder;

        if (viewType == -1) {
            View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_header_leader_adapter, null);

            // Header rows get no click listener, so clicks on them never reach mListener.
            myViewHolder = new ListHeaderViewHolder(headerView, null);
        } else {
            final View normalView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_reward_adapter, null);

            // The callbacks check mListener on each click rather than capturing it, so a listener
            // set after this holder was created still receives events.
            myViewHolder = new ListItemViewHolder(normalView, new MyViewHolder.OnItemClickListener() {

                @Override
                public void onItemLongClick(View view, int position) {
                    if (mListener != null)
                        mListener.onItemLongClick(view, position);
                }

                @Override
                public void onItemClick(View view, int position) {
                    if (mListener != null)
                        mListener.onItemClick(view, position);
                }
            });
        }

        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        // The position is set on every bind because recycled holders are rebound to different
        // positions.
        myViewHolder.setPosition(position);

        Reward item = mItems.get(position);

        // The view type is computed again here so the cast below matches the holder that
        // onCreateViewHolder built for this type.
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            Integer points = item.getPoints();
            ListItemViewHolder holder = (ListItemViewHolder)myViewHolder;
            holder.points.setText(points.toString());

            Float money = item.getMoney();
            String itemName = item.getName();
            // An unnamed entry with a positive amount is shown as money: the formatted amount with
            // any "$ " removed, and no quality text. An unnamed entry with zero money falls to the
            // else branch and shows an empty name.
            if (itemName.isEmpty() && money > 0f) {
                holder.name.setText(MathUtils.formatUSACurrency(money).replace("$ ", ""));
                holder.quality.setVisibility(View.GONE);
                holder.quality.setText("");
            } else {
                holder.name.setText(itemName);

                //a quality q is shown as "+(q-1)"; nothing is shown when q <= 1
                if (item.getQuality() <= 0) {
                    holder.quality.setVisibility(View.GONE);
                    holder.quality.setText("");
                } else {
                    // Worked example: quality 4 gives iq 3 and the text "+3"; quality 1 takes the
                    // inner else and is hidden, just like quality 0 or less.
                    int q = item.getQuality();
                    int iq = q - 1;
                    if (q > 1) {
                        holder.quality.setText("+"+iq);
                        holder.quality.setVisibility(View.VISIBLE);
                    } else {
                        holder.quality.setVisibility(View.GONE);
                        holder.quality.setText("");
                    }
                }
            }

            // An empty sid marks a type with no icon; any type outside the cases below keeps it
            // empty, and the row's image is cleared further down.
            String sid = "";
            int backColorRes = 0;
            switch (item.getType()) {
                case "I":
                    sid = "equip_item1";
                    backColorRes = R.color.back_icon_i;
                    break;
                case "H":
                    backColorRes = R.color.back_icon_h;
                    // Within type H, only the exact name "Bazooka" gets the red background and the
                    // special icon; every other H item uses the H colour and icon.
                    if (itemName.equals("Bazooka")) {
                        backColorRes = R.color.red;
                        sid = "item_special1";
                    } else {
                        sid = "equip_item4";
                    }
                    break;
                case "F":
                    sid = "equip_item5";
                    backColorRes = R.color.back_icon_f;
                    break;
                case "T":
                    sid = "equip_item2";
                    backColorRes = R.color.back_icon_t;
                    break;
                case "B":
                    sid = "equip_item3";
                    backColorRes = R.color.back_icon_b;
                    break;
                case "MONEY":
                    sid = "gui_money";
                    backColorRes = R.color.gray;
                    break;
            }

            Context context = holder.name.getContext();
            Revenge rev = (Revenge)context.getApplicationContext();

            if (!sid.isEmpty()) {
                // The resolved colour int is turned into a "#"+hex string (0xFF336699 gives
                // "#ff336699") and then passed with 255 to ColorUtils.adjustAlphaFromHex,
                // producing the colour the icon is drawn with.
                int c = Revenge.getColor(context, backColorRes);
                String scolor = "#"+Integer.toHexString(c);
                int color = ColorUtils.adjustAlphaFromHex(scolor, 255);

                Bitmap bmp = null;
                // Money icons are drawn through drawItemForRowAlpha with the extra values 255 and
                // 200; all other types use drawItemForRow.
                if (item.getType().equals("MONEY")) {
                    bmp = rev.drawItemForRowAlpha(sid, color, 255, 200);
                } else {
                    bmp = rev.drawItemForRow(sid, color);
                }
                // When drawing returns null, the ImageView keeps whatever drawable it already had.
                if (bmp != null) {
                    BitmapDrawable bmpDmp = new BitmapDrawable(context.getResources(), bmp);
                    holder.type.setImageDrawable(bmpDmp);
                }
            } else {
                // Clearing the image stops a recycled row from still showing the icon from its
                // previous item.
                holder.type.setImageBitmap(null);
            }

            //state
            int p = Revenge.getSizeInPixels(context, 6);
            // State 0 shows a red thumbs-down; any other value shows a blue thumbs-up. Both use
            // the same 6-unit padding, converted to pixels just above.
            if (item.getState() == 0) {
                holder.state.setBackgroundResource(R.drawable.circle_style_red);
                holder.state.setImageResource(R.drawable.ic_thumb_down_white_48dp);
                holder.state.setPadding(p, p, p, p);
            } else {
                holder.state.setBackgroundResource(R.drawable.circle_style_blue);
                holder.state.setImageResource(R.drawable.ic_thumb_up_white_48dp);
                holder.state.setPadding(p, p, p, p);
            }

        } else {
            String name = item.getName();
            ListHeaderViewHolder holder = (ListHeaderViewHolder)myViewHolder;
            Context context = holder.name.getContext();
            holder.name.setText(name);
            // The header shows the entry's name and the score label followed by its points, so
            // header entries use the points field as a total.
            holder.count.setText(context.getText(R.string.score) + " " + item.getPoints());
        }
    }

    /**
     * Holds the name and count text views of a header row; it is built without a click listener.
     */
    public static final class ListHeaderViewHolder extends MyViewHolder {

        final TextView name;
        final TextView count;

        public ListHeaderViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);

            name = (TextView) itemView.findViewById(R.id.textViewName);
            count = (TextView) itemView.findViewById(R.id.textViewCount);
        }
    }

    /**
     * Caches the reward row's views once per holder so that binding avoids repeated findViewById
     * lookups; descr is looked up but is not filled by this adapter.
     */
    public static final class ListItemViewHolder extends MyViewHolder {
        final TextView points;
        final ImageButton state;
        final ImageView type;
        final TextView name;
        final TextView quality;
        final TextView descr;

        public ListItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
            points = (TextView) itemView.findViewById(R.id.textViewPoints);
            state = (ImageButton) itemView.findViewById(R.id.imgState);
            type = (ImageView) itemView.findViewById(R.id.imgItemType);
            name = (TextView) itemView.findViewById(R.id.textViewName);
            quality = (TextView) itemView.findViewById(R.id.textViewQuality);
            descr = (TextView) itemView.findViewById(R.id.textViewDescr);
        }

    }

}
