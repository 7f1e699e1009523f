/*
 * A RecyclerView adapter over a list of Item, where an entry with an empty type is a section
 * header (view type -1) showing only its name. Other entries are item rows (view type 0) showing
 * the translated name, quality bonus, four stats, a slot label or price, and a preview image.
 * getItemViewType decides the type, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder reads the same type again before casting. Clicks on item rows are passed to the
 * listener set with setOnAdapterClickListener; header rows get no click listener.
 */
package net.teltevia.revenge.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.Constants;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.MyViewHolder;
import net.lanrelor.pmlib.utils.MathUtils;

public class ItemAdapter extends RecyclerView.Adapter<MyViewHolder> {

    /**
     * The caller's list is kept, not copied, so later changes to it are what getItemViewType and
     * onBindViewHolder read by position.
     */
    private final List<Item> mItems;
    /**
     * Null until set; the click callbacks check it, so clicks made before it is set are dropped.
     */
    private OnAdapterClickListener mListener;

    public ItemAdapter(List<Item> items) {
        mItems = items;
    }

    public void setOnAdapterClickListener(OnAdapterClickListener listener) {
        mListener = listener;
    }

    /**
     * Looks up the item row's views once when it is created, so binding only sets values.
     */
    public static final class ListItemViewHolder extends MyViewHolder {

        final TextView name;
        final TextView quality;
        final TextView descr;
        final TextView str;
        final TextView dex;
        final TextView mnd;
        final TextView con;
        final ImageView type;
        final FrameLayout itemType;
        final FrameLayout itemTypeLight;

        public ListItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
            name = (TextView) itemView.findViewById(R.id.textViewName);
            quality = (TextView) itemView.findViewById(R.id.textViewQuality);
            descr = (TextView) itemView.findViewById(R.id.textViewDescr);
            str = (TextView) itemView.findViewById(R.id.textViewStr);
            dex = (TextView) itemView.findViewById(R.id.textViewDex);
            mnd = (TextView) itemView.findViewById(R.id.textViewMnd);
            con = (TextView) itemView.findViewById(R.id.textViewCon);
            type = (ImageView) itemView.findViewById(R.id.imgItemType);
            itemType = (FrameLayout) itemView.findViewById(R.id.itemType);
            itemTypeLight = (FrameLayout) itemView.findViewById(R.id.itemTypeLight);
        }
    }

    public static final class ListHeaderViewHolder extends MyViewHolder {

        final TextView name;

        public ListHeaderViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView, listener);
            name = (TextView) itemView.findViewById(R.id.textViewName);
        }
    }

    /**
     * Callback for item-row clicks and long clicks, passing the clicked view and a position.
     */
    public static interface OnAdapterClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    @Override
    public MyViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        final MyViewHolder vh;

        // -1 is the header type from getItemViewType; any other value builds an item row.
        if (viewType == -1) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_header_item_adapter, null);

            // Header holders get a null listener, so headers forward no clicks.
            vh = new ListHeaderViewHolder(v, null);
        } else {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_shop_image_adapter, null);

            // The anonymous listener reads mListener at click time, so a listener set after this
            // holder is created still receives its clicks.
            vh = new ListItemViewHolder(v, new MyViewHolder.OnItemClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                if(mListener != null) { mListener.onItemLongClick(view, position); }
            }

            @Override
            public void onItemClick(View view, int position) {
                if(mListener != null) { mListener.onItemClick(view, position); }
            }
            });
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Holders are reused at different positions, so the current position is stored on the
        // holder at each bind.
        holder.setPosition(position);
        Item it = mItems.get(position);

        // Uses the same test that chose the holder class, so the casts in each branch match the
        // holder.
        if (getItemViewType(position) == 0 ) {
            String nameTx = it.getNameTx();
            Integer quality = it.getQuality();

            // The label shows quality minus one, so quality 3 shows "+2". Quality 1 or less hides
            // the label. Both hiding branches also clear the text, so a recycled row does not keep
            // an old bonus. A null quality throws on unboxing.
            if(quality > 0) {
                int qbonus = quality - 1;

                if (quality > 1) {
                    ((ListItemViewHolder) holder).quality.setText("+" + qbonus);
                    ((ListItemViewHolder) holder).quality.setVisibility(View.VISIBLE);
                } else {
                    ((ListItemViewHolder) holder).quality.setText("");
                    ((ListItemViewHolder) holder).quality.setVisibility(View.GONE);
                }

            } else {
                ((ListItemViewHolder) holder).quality.setText("");
                ((ListItemViewHolder) holder).quality.setVisibility(View.GONE);
            }

            // A positive rank appends " *" to the shown name.
            if (it.getRank() > 0) { 
                nameTx += " *"; 
            }

            String type = it.getType();
            String str = it.getStr().toString();
            String dex = it.getDex().toString();
            String mnd = it.getMnd().toString();
            String con = it.getCon().toString();
            String effect = "";
            int imgResourceId = 0;
            int backgroundId = 0;
            int lightId = 0;

            // The type letter chooses the frame image, the light background and the effect name.
            // An unmatched letter leaves the effect empty and both ids 0, which leads to the
            // transparent branch below.
            switch(type) {
                case "T":
                    imgResourceId = R.drawable.item_t;
                    lightId = R.drawable.item_light_t;
                    effect = "equip_item2";
                    break;
                case "H":
                    imgResourceId = R.drawable.item_h;
                    lightId = R.drawable.item_light_h;
                    effect = "equip_item4";

                    // Controllo specifico per la Bazooka
                    if (it.getNameTx().equals("Bazooka")) { // Cerco in base al nome tradotto
                        // The match reads getNameTx, not the already-suffixed nameTx, so a ranked
                        // Bazooka still matches. It is shown as "Bazooka *" followed by the
                        // percentage from Constants. It also switches to its own effect name.
                        nameTx = nameTx + " (+" + Constants.SPECIAL_WEAPON1_P.intValue() + "%)";
                        effect = "item_special1";
                        imgResourceId = R.drawable.item_h;
                    }
                    break;
                case "F":
                    imgResourceId = R.drawable.item_f;
                    lightId = R.drawable.item_light_f;
                    effect = "equip_item5";
                    break;
                case "B":
                    imgResourceId = R.drawable.item_b;
                    lightId = R.drawable.item_light_b;
                    effect = "equip_item3";
                    break;
                case "I":
                    imgResourceId = R.drawable.item_i;
                    lightId = R.drawable.item_light_i;
                    effect = "equip_item1";
                    break;
            }

            ListItemViewHolder vh = (ListItemViewHolder) holder;
            vh.name.setText(nameTx);
            vh.str.setText(str);
            vh.dex.setText(dex);
            vh.mnd.setText(mnd);
            vh.con.setText(con);

            Context context = vh.name.getContext();
            Revenge mApp = (Revenge) context.getApplicationContext();
            Integer slot = it.getSlot();
            float price = it.getPrice();

            // An item with a slot and no price shows the header string for slots 0 to 5; any other
            // slot number sets no text. A positive price shows the formatted price even when a
            // slot is set. Everything else, including a negative price, clears the text.
            if (slot != -1 && price == 0f) {
                if(slot == 0) {
                    vh.descr.setText(context.getString(R.string.header_t));
                } else if(slot == 1) {
                    vh.descr.setText(context.getString(R.string.header_l));
                } else if(slot == 2) {
                    vh.descr.setText(context.getString(R.string.header_r));
                } else if(slot == 3) {
                    vh.descr.setText(context.getString(R.string.header_b));
                } else if(slot == 4) {
                    vh.descr.setText(context.getString(R.string.header_f));
                } else if(slot == 5) {
                    vh.descr.setText(context.getString(R.string.header_i));
                }
            } else if (price > 0f) {
                vh.descr.setText(MathUtils.formatUSACurrency(price));
            } else {
                vh.descr.setText("");
            }

            if (!effect.isEmpty()) {
                // Only when drawItemForRow returns a bitmap are the preview and both backgrounds
                // set. On null none of the three views is changed in this bind.
                Bitmap preview = mApp.drawItemForRow(effect, -1);

                if (preview != null) {
                    BitmapDrawable drawAble = new BitmapDrawable(context.getResources(), preview);

                    vh.type.setImageDrawable(drawAble);
                    vh.itemType.setBackgroundResource(imgResourceId);
                    vh.itemTypeLight.setBackgroundResource(lightId);
                }
            } else {
                // Without an effect, the preview is cleared and both frames get the transparent
                // color 0.
                vh.type.setImageBitmap(null);
                // Colore trasparente
                vh.itemType.setBackgroundColor(0);
                vh.itemTypeLight.setBackgroundColor(0);
            }
        } else {
            // Header rows show the plain name, not the translated one.
            String name = it.getName();
            ((ListHeaderViewHolder) holder).name.setText(name);
        }
    }

    public int getItemViewType(int position) {
        Item it = mItems.get(position);
        // An empty type marks a header row. A null type throws NullPointerException.
        return it.getType().isEmpty() ? -1 : 0;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
