/*
 * Renders a list of UserFound rows in a RecyclerView, using two row kinds picked by id: id 0 makes
 * a header showing a title and a count, and any other id makes a detail row. Only detail rows get
 * a click listener, which forwards clicks and long presses to the OnAdapterClickListener the
 * fragment sets. The adapter keeps the list reference it is given, so the fragment's positions and
 * the adapter's rows stay aligned. When binding a detail row, special negative ids (-10, -20, -30,
 * -40) change which text, counters and icon are shown, and the icon is drawn through the
 * application object.
 */
package net.teltevia.revenge.map;

import android.content.Context;
import android.content.res.Resources;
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
import net.lanrelor.pmlib.utils.ColorUtils;

public class UserFoundAdapter extends RecyclerView.Adapter<MyViewHolder> {
    /**
     * The reference passed to the constructor, not a copy.
     */
    private final List<UserFound> mItems;
    /**
     * May be null; clicks are dropped until a listener is set.
     */
    private OnAdapterClickListener mListener;

    public UserFoundAdapter(List<UserFound> mItems) {
        this.mItems = mItems;
    }

    public void setOnAdapterClickListener(OnAdapterClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for header rows (id 0) and 0 for all others; onCreateViewHolder and
        // onBindViewHolder both branch on these two values.
        if (mItems.get(position).getId() == 0) {
            return -1;
        }
        return 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        MyViewHolder itemViewHolder;

        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_leader_adapter, null);

            // Header rows get no click listener, so tapping them never reaches the fragment.
            itemViewHolder = new ListHeaderViewHolder(view, null);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_found_adapter, null);

            // Forwards each event only if a listener has been set.
            itemViewHolder = new ListItemViewHolder(view, new MyViewHolder.OnItemClickListener() {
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

        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.setPosition(position);

        // Picks the detail or header layout by the same id test as getItemViewType.
        UserFound itemdata = mItems.get(position);

        if (getItemViewType(position) == 0) {
            String name = itemdata.getName();
            // A null or empty name falls back to the locality.
            if (name == null || name.isEmpty()) {
                if (itemdata.getLocality() != null) {
                    name = itemdata.getLocality();
                }
            }

            // The description starts as the clan's full name; -20 clears it and -30 appends descr
            // in brackets, e.g. "North" with descr "x" gives "North (x)".
            String descr = itemdata.getClanFullName();
            if (itemdata.getId().equals(-20)) {
                descr = "";
            } else if (itemdata.getId().equals(-30)) {
                if (itemdata.getDescr() != null && !itemdata.getDescr().isEmpty()) {
                    descr += " (" + itemdata.getDescr() + ")";
                }
            }

            // An empty description is rebuilt from the location. Example: country "C", admin area
            // "A" and locality "L" give "A - C", and for id -40 give "L - A - C".
            if (descr == null || descr.isEmpty()) {
                if (itemdata.getCountry() != null) {
                    descr = itemdata.getCountry();
                    if (itemdata.getAdminarea() != null && !itemdata.getAdminarea().isEmpty()) {
                        descr = itemdata.getAdminarea() + " - " + descr;
                    }
                    if (itemdata.getId().equals(-40)) {
                        descr = itemdata.getLocality() + " - " + descr;
                    }
                }
            }

            ListItemViewHolder myHolder = (ListItemViewHolder) holder;
            myHolder.name.setText(name);
            // An empty description hides its view instead of leaving a blank line.
            if (descr == null || descr.isEmpty()) {
                myHolder.descr.setVisibility(View.GONE);
            } else {
                myHolder.descr.setText(descr);
                myHolder.descr.setVisibility(View.VISIBLE);
            }

            // These ids show neither counter; every other id shows num, and perc only when it is
            // zero or more.
            if (itemdata.getId().equals(-20) || itemdata.getId().equals(-30) || itemdata.getId().equals(-40)) {
                myHolder.num.setText("");
                myHolder.num.setVisibility(View.GONE);

                myHolder.perc.setText("");
                myHolder.perc.setVisibility(View.GONE);
            } else {
                Integer num = itemdata.getNum();
                myHolder.num.setText(String.valueOf(num));
                myHolder.num.setVisibility(View.VISIBLE);

                if (itemdata.getPerc() >= 0) {
                    // Two decimals in the default locale plus a percent sign, e.g. 12.5 gives
                    // "12.50 %".
                    String strPerc = String.format("%.2f", itemdata.getPerc()) + " " + "%";

                    myHolder.perc.setText(strPerc);
                    myHolder.perc.setVisibility(View.VISIBLE);
                } else {
                    myHolder.perc.setText("");
                    myHolder.perc.setVisibility(View.GONE);
                }
            }

            Context context = myHolder.name.getContext();

            if (context != null) {
                Revenge gEngine = (Revenge) context.getApplicationContext();
                Resources res = context.getResources();
                Bitmap bitmap = null;

                // Icons for the special ids are chosen by clan_name: "marker" and "city" give
                // fixed icons, and anything else gives a structure icon in the clan color for num
                // 1, 2 or 3.
                if (itemdata.getId().equals(-40) || itemdata.getId().equals(-30) || itemdata.getId().equals(-20) || itemdata.getId().equals(-10)) {
                    switch (itemdata.getClanName()) {
                        case "marker":
                            bitmap = gEngine.drawItemForRowAlpha(
                                    "ic_pin_drop_white_48dp",
                                    ColorUtils.adjustAlphaFromHex("#" + Integer.toHexString(Revenge.getColor(context, R.color.red)), 255),
                                    255,
                                    255
                            );
                            break;
                        case "city":
                            bitmap = gEngine.drawItemForRow(
                                    "ic_place_black_48dp",
                                    ColorUtils.adjustAlphaFromHex("#" + Integer.toHexString(Revenge.getColor(context, R.color.gray2)), 255)
                            );
                            break;
                        default:
                            if (descr != null && descr.isEmpty()) {
                                myHolder.descr.setVisibility(View.GONE);
                            }

                            int color = itemdata.getClanColor();

                            if (itemdata.getNum().equals(1)) {
                                bitmap = gEngine.drawItemForRowStructureAlpha("hq", color, 110, 110);
                            } else if (itemdata.getNum().equals(2)) {
                                bitmap = gEngine.drawItemForRowStructureAlpha("bank", color, 110, 110);
                            } else if (itemdata.getNum().equals(3)) {
                                bitmap = gEngine.drawItemForRowStructureAlpha("factory", color, 110, 110);
                            }
                            break;
                    }

                    // When no bitmap was produced, the image view is left as it was.
                    if (bitmap != null) {
                        BitmapDrawable draw = new BitmapDrawable(res, bitmap);
                        myHolder.img.setImageDrawable(draw);
                    }
                } else {
                    // For regular rows a non-empty clan_name is parsed as an integer logo id, so
                    // it must hold decimal digits; an empty one clears the image.
                    if (!itemdata.getClanName().isEmpty()) {
                        bitmap = gEngine.drawLogoForRow(Integer.parseInt(itemdata.getClanName()), itemdata.getClanColor());
                        if (bitmap != null) {
                            BitmapDrawable draw = new BitmapDrawable(res, bitmap);
                            myHolder.img.setImageDrawable(draw);
                        }
                    } else {
                        myHolder.img.setImageDrawable(null);
                    }
                }

                // The boss badge shows when the row's clan id equals its own id.
                if (itemdata.getClanId().equals(itemdata.getId())) {
                    // it's a boss
                    myHolder.boss.setVisibility(View.VISIBLE);
                } else {
                    myHolder.boss.setVisibility(View.GONE);
                }
            } else {
                // Without a context no icon can be drawn, so the image is cleared and the badge
                // hidden.
                myHolder.img.setImageBitmap(null);
                myHolder.boss.setVisibility(View.GONE);
            }
        } else {
            // Header rows reuse name as the title and clan_full_name as the count text.
            String text = itemdata.getName();
            String count = itemdata.getClanFullName();

            ListHeaderViewHolder myHolder = (ListHeaderViewHolder) holder;
            myHolder.name.setText(text);
            myHolder.count.setText(count);
        }
    }

    /**
     * Caches the detail row's views once, at creation, so binding does not look them up again.
     */
    public static final class ListItemViewHolder extends MyViewHolder {
        final TextView name;
        final TextView descr;
        final TextView num;
        final TextView perc;
        final ImageView img;
        final ImageView boss;

        public ListItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);

            this.name = (TextView) itemView.findViewById(R.id.textViewName);
            this.descr = (TextView) itemView.findViewById(R.id.textViewDescr);
            this.num = (TextView) itemView.findViewById(R.id.textViewNum);
            this.perc = (TextView) itemView.findViewById(R.id.textViewPerc);
            this.img = (ImageView) itemView.findViewById(R.id.imgItemType);
            this.boss = (ImageView) itemView.findViewById(R.id.boss);
        }
    }

    /**
     * Caches the header row's title and count views.
     */
    public static final class ListHeaderViewHolder extends MyViewHolder {
        final TextView name;
        final TextView count;

        public ListHeaderViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);

            this.name = (TextView) itemView.findViewById(R.id.textViewName);
            this.count = (TextView) itemView.findViewById(R.id.textViewCount);
        }
    }

    /**
     * Implemented by the fragment; position is the row index in the list given to the constructor.
     */
    public interface OnAdapterClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
