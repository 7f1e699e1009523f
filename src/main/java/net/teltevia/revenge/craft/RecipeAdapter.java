/*
 * Feeds a list of Recipe objects to a RecyclerView, drawing each as either a header row or a
 * recipe row. getItemViewType picks the row kind from whether the recipe's type is empty;
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills it.
 * Recipe rows show the name, four attribute values, a tinted type icon drawn by the Revenge
 * application, and up to nine material slots laid out by manageSlot. The nine material drawables
 * are adapter-wide state, set through setMat1 and shared by every row, so they should be set
 * before rows are bound. Clicks on recipe rows are forwarded to the listener given to
 * setOnAdapterClickListener.
 */
package net.teltevia.revenge.craft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.MyViewHolder;
import net.lanrelor.pmlib.utils.ColorUtils;

public class RecipeAdapter extends RecyclerView.Adapter<MyViewHolder> {

    /**
     * Kept by reference, not copied, so the caller's later edits to this list change what the
     * adapter reports once the RecyclerView is notified.
     */
    private final List<Recipe> mItems;

    /**
     * One image per material slot index, used for that slot in every recipe row. Each stays null
     * until set, which leaves the slot image empty.
     */
    private Drawable mat1;
    private Drawable mat2;
    private Drawable mat3;
    private Drawable mat4;
    private Drawable mat5;
    private Drawable mat6;
    private Drawable mat7;
    private Drawable mat8;
    private Drawable mat9;
    /**
     * Null until setOnAdapterClickListener is called; clicks that arrive before then are dropped.
     */
    private OnAdapterClickListener mListener;

    /**
     * Callback for taps on recipe rows. Header rows never reach it because their holders get a
     * null listener.
     */
    public interface OnAdapterClickListener {
        void onItemLongClick(View view, int position);

        void onItemClick(View view, int position);
    }

    public RecipeAdapter(List<Recipe> items) {
        mItems = items;
    }

    /**
     * Returns only slot 1's drawable; getMat2 is the indexed form.
     */
    public Drawable getMat1() {
        return mat1;
    }

    /**
     * Returns the drawable for slot matNum from 1 to 9, or null for any other number, such as 0 or
     * 10.
     */
    public Drawable getMat2(int matNum) {
        switch (matNum) {
            case 1:
                return mat1;
            case 2:
                return mat2;
            case 3:
                return mat3;
            case 4:
                return mat4;
            case 5:
                return mat5;
            case 6:
                return mat6;
            case 7:
                return mat7;
            case 8:
                return mat8;
            case 9:
                return mat9;
        }
        return null;
    }

    /**
     * Stores mat as the drawable for slot matNum and ignores numbers outside 1 to 9. Rows already
     * on screen keep their old image until they are bound again.
     */
    public void setMat1(int matNum, Drawable mat) {
        switch (matNum) {
            case 1:
                mat1 = mat;
                break;
            case 2:
                mat2 = mat;
                break;
            case 3:
                mat3 = mat;
                break;
            case 4:
                mat4 = mat;
                break;
            case 5:
                mat5 = mat;
                break;
            case 6:
                mat6 = mat;
                break;
            case 7:
                mat7 = mat;
                break;
            case 8:
                mat8 = mat;
                break;
            case 9:
                mat9 = mat;
                break;
        }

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
        // An empty type marks a header row (-1). Any other type, whether a known code or not,
        // gives a recipe row (0).
        return (mItems.get(position).getType().isEmpty() ? -1 : 0);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder vh;
        if (viewType == -1) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_header_item_adapter, null);
            // Headers get a null click listener, so taps on them are not forwarded.
            vh = new ListHeaderViewHolder(view, null);
        } else {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_recipe_adapter, null);
            // Reads mListener at click time, so a listener set after this holder was created still
            // receives its clicks.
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
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder view, final int position) {
        // Called on every bind because a recycled holder may now show a different position than
        // before.
        view.setPosition(position);
        Recipe recipe = mItems.get(position);

        if (getItemViewType(position) == 0) {
            String itemName = recipe.getNameTx();
            // A positive rank appends a star; for example, rank 2 shows the name followed by " *".
            if (recipe.getRank() > 0) itemName += " *";
            final ListItemViewHolder v = (ListItemViewHolder) view;

            v.name.setText(itemName);
            v.str.setText(recipe.getStr().toString());
            v.dex.setText(recipe.getDex().toString());
            v.mnd.setText(recipe.getMnd().toString());
            v.con.setText(recipe.getCon().toString());

            String typeIcon = "";
            int colorId = 0;

            // Each known code picks a background colour and an icon name. Any other code leaves
            // typeIcon empty, which clears the image below.
            switch (recipe.getType()) {
                case "I":
                    colorId = R.color.back_icon_i;
                    typeIcon = "equip_item1";
                    break;
                case "T":
                    colorId = R.color.back_icon_t;
                    typeIcon = "equip_item2";
                    break;
                case "B":
                    colorId = R.color.back_icon_b;
                    typeIcon = "equip_item3";
                    break;
                case "H":
                    colorId = R.color.back_icon_h;
                    typeIcon = "equip_item4";
                    break;
                case "F":
                    colorId = R.color.back_icon_f;
                    typeIcon = "equip_item5";
                    break;
            }
            Context context = v.name.getContext();
            Revenge mApplication = (Revenge) context.getApplicationContext();
            if (!typeIcon.isEmpty()) {
                int colorInt = Revenge.getColor(context, colorId);
                // Integer.toHexString gives the unsigned hex of the ARGB int; for example,
                // 0xFF3366CC becomes #ff3366cc. That string and 255 then go through
                // ColorUtils.adjustAlphaFromHex before the icon is drawn.
                String htmlColor = "#" + Integer.toHexString(colorInt);
                int color = ColorUtils.adjustAlphaFromHex(htmlColor, 255);

                // drawItemForRow may return null, so the image is replaced only when a bitmap
                // comes back.
                Bitmap icon = mApplication.drawItemForRow(typeIcon, color);
                if (icon != null) {
                    Drawable image = new BitmapDrawable(context.getResources(), icon);
                    v.type.setImageDrawable(image);
                }
            } else {
                // Clears any icon a recycled holder may still show from an earlier row.
                v.type.setImageBitmap(null);
            }

            // Slot N passes rmatN as req and matN as qta, and uses the adapter-wide drawable for
            // slot N. The Integer values are unboxed here, so they must be non-null.
            manageSlot(v.slot1, v.imgMat1, v.txtMat1, mat1, recipe.getrMat1(), recipe.getMat1());
            manageSlot(v.slot2, v.imgMat2, v.txtMat2, mat2, recipe.getrMat2(), recipe.getMat2());
            manageSlot(v.slot3, v.imgMat3, v.txtMat3, mat3, recipe.getrMat3(), recipe.getMat3());
            manageSlot(v.slot4, v.imgMat4, v.txtMat4, mat4, recipe.getrMat4(), recipe.getMat4());
            manageSlot(v.slot5, v.imgMat5, v.txtMat5, mat5, recipe.getrMat5(), recipe.getMat5());
            manageSlot(v.slot6, v.imgMat6, v.txtMat6, mat6, recipe.getrMat6(), recipe.getMat6());
            manageSlot(v.slot7, v.imgMat7, v.txtMat7, mat7, recipe.getrMat7(), recipe.getMat7());
            manageSlot(v.slot8, v.imgMat8, v.txtMat8, mat8, recipe.getrMat8(), recipe.getMat8());
            manageSlot(v.slot9, v.imgMat9, v.txtMat9, mat9, recipe.getrMat9(), recipe.getMat9());


        } else {
            // Header rows show the recipe's name rather than name_tx.
            final String headerName = recipe.getName();
            final ListHeaderViewHolder v = (ListHeaderViewHolder) view;

            v.name.setText(headerName);
        }
    }

    /**
     * Shows a slot only when req is above zero. The text then reads qta / req, and the image and
     * text are fully opaque when qta reaches req, otherwise 0.4. For example, qta 2 and req 3
     * shows "2 / 3" dimmed, while req 0 hides the slot whatever qta is.
     */
    private void manageSlot(LinearLayout slot, ImageView img, TextView txt, Drawable mat, int req, int qta) {
        if (req > 0) {
            img.setImageDrawable(mat);
            if (qta >= req) {
                Revenge.setAlpha(img, 1f);
                Revenge.setAlpha(txt, 1f);
            } else {
                Revenge.setAlpha(img, 0.4f);
                Revenge.setAlpha(txt, 0.4f);
            }
            txt.setText(qta + " / " + req);
            slot.setVisibility(View.VISIBLE);
        } else {
            slot.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view once per holder, so binding needs no further lookups. Every id used here
     * must exist in row_recipe_adapter.
     */
    public final static class ListItemViewHolder extends MyViewHolder {
        final TextView name;
        final TextView str;
        final TextView dex;
        final TextView mnd;
        final TextView con;
        final ImageView type;
        final LinearLayout slot1;
        final LinearLayout slot2;
        final LinearLayout slot3;
        final LinearLayout slot4;
        final LinearLayout slot5;
        final LinearLayout slot6;
        final LinearLayout slot7;
        final LinearLayout slot8;
        final LinearLayout slot9;

        final ImageView imgMat1;
        final ImageView imgMat2;
        final ImageView imgMat3;
        final ImageView imgMat4;
        final ImageView imgMat5;
        final ImageView imgMat6;
        final ImageView imgMat7;
        final ImageView imgMat8;
        final ImageView imgMat9;

        final TextView txtMat1;
        final TextView txtMat2;
        final TextView txtMat3;
        final TextView txtMat4;
        final TextView txtMat5;
        final TextView txtMat6;
        final TextView txtMat7;
        final TextView txtMat8;
        final TextView txtMat9;

        public ListItemViewHolder(View view, OnItemClickListener l) {
            super(view, l);
            name = view.findViewById(R.id.textViewName);

            str = view.findViewById(R.id.textViewStr);
            dex = view.findViewById(R.id.textViewDex);
            mnd = view.findViewById(R.id.textViewMnd);
            con = view.findViewById(R.id.textViewCon);

            type = view.findViewById(R.id.imgItemType);

            slot1 = view.findViewById(R.id.id1);
            slot2 = view.findViewById(R.id.id2);
            slot3 = view.findViewById(R.id.id3);
            slot4 = view.findViewById(R.id.id4);
            slot5 = view.findViewById(R.id.id5);
            slot6 = view.findViewById(R.id.id6);
            slot7 = view.findViewById(R.id.id7);
            slot8 = view.findViewById(R.id.id8);
            slot9 = view.findViewById(R.id.id9);

            txtMat1 = view.findViewById(R.id.textMat1);
            txtMat2 = view.findViewById(R.id.textMat2);
            txtMat3 = view.findViewById(R.id.textMat3);
            txtMat4 = view.findViewById(R.id.textMat4);
            txtMat5 = view.findViewById(R.id.textMat5);
            txtMat6 = view.findViewById(R.id.textMat6);
            txtMat7 = view.findViewById(R.id.textMat7);
            txtMat8 = view.findViewById(R.id.textMat8);
            txtMat9 = view.findViewById(R.id.textMat9);

            imgMat1 = view.findViewById(R.id.imgMat1);
            imgMat2 = view.findViewById(R.id.imgMat2);
            imgMat3 = view.findViewById(R.id.imgMat3);
            imgMat4 = view.findViewById(R.id.imgMat4);
            imgMat5 = view.findViewById(R.id.imgMat5);
            imgMat6 = view.findViewById(R.id.imgMat6);
            imgMat7 = view.findViewById(R.id.imgMat7);
            imgMat8 = view.findViewById(R.id.imgMat8);
            imgMat9 = view.findViewById(R.id.imgMat9);
        }
    }

    /**
     * Uses the textViewName id, which must exist in row_header_item_adapter.
     */
    public final static class ListHeaderViewHolder extends MyViewHolder {
        final TextView name;

        public ListHeaderViewHolder(View view, OnItemClickListener l) {
            super(view, l);
            name = view.findViewById(R.id.textViewName);
        }
    }
}
