/*
 * Binds a list of Mat entries to two row layouts: a header for entries whose id is 0 or less, and
 * a material row for positive ids. The list passed to the constructor is kept by reference, so the
 * owner's in-place edits show after notifyDataSetChanged. Material rows show name, count, an
 * optional price and an icon drawn by Revenge.drawItemForRow in a per-material color. Clicks on
 * material rows are forwarded to the OnAdapterClickListener set by the host, while header rows get
 * no click handling.
 */
package net.teltevia.revenge.building.factory;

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
import net.lanrelor.pmlib.utils.ColorUtils;
import net.lanrelor.pmlib.utils.MathUtils;

public class MatAdapter extends RecyclerView.Adapter<MyViewHolder> {

    /**
     * Stored as given, not copied, so size and contents always follow the caller's list.
     */
    private final List<Mat> mItems;

    /**
     * May stay null. Clicks are then ignored, because the forwarders check it on each click.
     */
    private OnAdapterClickListener mListener;

    public interface OnAdapterClickListener {
        void onItemLongClick(View view, int position);

        void onItemClick(View view, int position);
    }

    public MatAdapter(List<Mat> items) {
        this.mItems = items;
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
        // Positive id gives type 0 (material row). Id 0 or negative gives -1 (header), for example
        // id 0 maps to -1. getId() is unboxed, so it must not be null.
        if (mItems.get(position).getId() > 0)
            return 0;
        else
            return -1;
    }

    /**
     * Built with a null click listener, so header rows do not forward taps.
     */
    public static final class ListHeaderViewHolder extends MyViewHolder {
        final TextView name;
        final TextView count;

        public ListHeaderViewHolder(View v, OnItemClickListener listener) {
            super(v, listener);

            name = (TextView) v.findViewById(R.id.textViewName);
            count = (TextView) v.findViewById(R.id.textViewCount);

        }

    }

    public static final class ListItemViewHolder extends MyViewHolder {
        final TextView name;
        final TextView descr;
        final TextView num;
        final ImageView img;

        public ListItemViewHolder(View v, OnItemClickListener listener) {
            super(v, listener);

            name = (TextView) v.findViewById(R.id.textViewName);
            descr = (TextView) v.findViewById(R.id.textViewDescr);
            num = (TextView) v.findViewById(R.id.textViewNum);
            img = (ImageView) v.findViewById(R.id.imgItemType);

        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder vh;

        switch (viewType) {

            // Type -1 is the header. The default branch covers type 0 and any other value.
            case -1:

                // Inflated with a null parent, so the root layout params of the row XML are not
                // applied.
                View header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_header_leader_adapter, null);
                vh = new ListHeaderViewHolder(header, null);

                break;

            default:

                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_mat_adapter, null);

                // mListener is read when the click happens, so a listener set after the row was
                // created still receives it.
                vh = new ListItemViewHolder(view, new MyViewHolder.OnItemClickListener() {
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

                break;

        }

        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.setPosition(position);

        Mat mat = mItems.get(position);

        // The view type is derived again from the item, matching the holder created for this
        // position.
        if (getItemViewType(position) == 0) {

            String name = mat.getName();
            Integer num = mat.getNum();
            // The price is unboxed in the comparison below, so a Mat bound as a material row must
            // have a non-null price.
            Float price = mat.getPrice();

            ListItemViewHolder listItemViewHolder = (ListItemViewHolder) holder;

            listItemViewHolder.name.setText(name);
            listItemViewHolder.num.setText(String.valueOf(num));

            // A zero or negative price hides the price line entirely (GONE, taking no space).
            if (price > 0) {
                listItemViewHolder.descr.setText(MathUtils.formatUSACurrency(price));
                listItemViewHolder.descr.setVisibility(View.VISIBLE);
            } else
                listItemViewHolder.descr.setVisibility(View.GONE);

            String prefixImg = "";
            int idColor = 0;

            // Ids 1 to 9 each select a color resource and an image prefix. Any other positive id
            // leaves the prefix empty, and the image is cleared below.
            switch (mat.getId()) {
                case 1:
                    idColor = R.color.mat1;
                    prefixImg = "mat_item1";
                    break;
                case 2:
                    idColor = R.color.mat2;
                    prefixImg = "mat_item2";
                    break;
                case 3:
                    idColor = R.color.mat3;
                    prefixImg = "mat_item3";
                    break;
                case 4:
                    idColor = R.color.mat4;
                    prefixImg = "mat_item4";
                    break;
                case 5:
                    idColor = R.color.mat5;
                    prefixImg = "mat_item5";
                    break;
                case 6:
                    idColor = R.color.mat6;
                    prefixImg = "mat_item6";
                    break;
                case 7:
                    idColor = R.color.mat7;
                    prefixImg = "mat_item7";
                    break;
                case 8:
                    idColor = R.color.mat8;
                    prefixImg = "mat_item8";
                    break;
                case 9:
                    idColor = R.color.mat9;
                    prefixImg = "mat_item9";
                    break;
            }

            Context context = listItemViewHolder.name.getContext();
            Revenge gEngine = (Revenge) context.getApplicationContext();

            if (!prefixImg.isEmpty()) {

                // The color resource is turned into an ARGB int, written as "#" plus hex and
                // passed with alpha 255. For example, 0xFFCC0000 becomes "#ffcc0000".
                Bitmap bitmap = gEngine.drawItemForRow(prefixImg, ColorUtils.adjustAlphaFromHex("#" + Integer
                        .toHexString(Revenge.getColor(context, idColor)), 255));

                if (bitmap != null) {

                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

                    listItemViewHolder.img.setImageDrawable(drawable);

                } else {

                    // The image is cleared so a recycled row does not keep the icon from its
                    // previous item.
                    listItemViewHolder.img.setImageBitmap(null);

                }

            } else {

                listItemViewHolder.img.setImageBitmap(null);

            }

        } else {

            String name = mat.getName();
            // The header's second text is taken from the Mat description field.
            String count = mat.getDescr();

            ListHeaderViewHolder listHeaderViewHolder = (ListHeaderViewHolder) holder;
            listHeaderViewHolder.name.setText(name);
            listHeaderViewHolder.count.setText(count);

        }

    }

}
