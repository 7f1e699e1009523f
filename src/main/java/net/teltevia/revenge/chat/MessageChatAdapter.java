/*
 * Feeds a RecyclerView from a list of Chat items and draws two kinds of row: a header row for
 * items whose id is empty and a message row for all others. getItemViewType and onBindViewHolder
 * apply the same empty-id test, so the casts in onBindViewHolder match the holder that
 * onCreateViewHolder built. Message rows pass taps and long taps to an optional listener that can
 * be set at any time. They show the sender, text, date, a clan logo drawn by the application
 * object, and a boss marker.
 */
package net.teltevia.revenge.chat;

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
import net.teltevia.revenge.utils.FontTextView;
import net.teltevia.revenge.utils.MyViewHolder;

public class MessageChatAdapter  extends RecyclerView.Adapter<MyViewHolder> {

    /**
     * The caller's list itself is kept, so later changes to it show up here once the adapter is
     * notified.
     */
    private final List<Chat> mItems;
    private OnAdapterClickListener mListener;

    public interface OnAdapterClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public MessageChatAdapter(List<Chat> items) {
        mItems = items;
    }


    public void setOnAdapterClickListener(OnAdapterClickListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for a header and 0 for a message; for example, Chat("", "Today") gives -1.
        // The id must not be null, since length() is called on it.
        int iChat = -1;
        String id = mItems.get(position).getId();
        if(id.length() > 0) {
            iChat = 0;
        }
        return iChat;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = null;
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_adapter, null);
            holder = new ListHeaderViewHolder(view, null);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_chat_adapter, null);
            // The listener field is read when a click happens, not when the holder is made, so
            // setOnAdapterClickListener also affects rows already shown; with no listener, clicks
            // do nothing.
            holder = new ListItemViewHolder(view, new MyViewHolder.OnItemClickListener() {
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
            holder.setEnableLongClick();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.setPosition(position);
        Chat item = mItems.get(position);
        String id = item.getId();
        // This is the same test as in getItemViewType, so this branch receives a
        // ListItemViewHolder and the else branch a ListHeaderViewHolder.
        if(id.length() > 0) {
            String name = item.getName();
            String msg = item.getMessage();
            String date = item.getDate();
            ((ListItemViewHolder)holder).name.setText(name);
            ((ListItemViewHolder)holder).subject.setText(msg);
            ((ListItemViewHolder)holder).date.setText(date);

            // Each branch sets visibility and clears the bitmap, because RecyclerView reuses
            // holders and a reused row would otherwise keep the logo or marker of an earlier item.
            String clanName = item.getClanName();
            if (clanName.isEmpty()) {
                ((ListItemViewHolder)holder).img.setVisibility(View.GONE);
                ((ListItemViewHolder)holder).img.setImageBitmap(null);
                ((ListItemViewHolder)holder).boss.setVisibility(View.GONE);
            }
            else {
                // After the logo step, the boss marker shows only when clan id equals user id.
                // Integer.equals compares values, so boxing does not change the result, but a null
                // clan id would throw.
                Context ctx = ((ListItemViewHolder)holder).name.getContext();
                if (ctx == null) {
                    ((ListItemViewHolder)holder).img.setVisibility(View.GONE);
                    ((ListItemViewHolder)holder).img.setImageBitmap(null);
                }
                else {
                    final Revenge app = (Revenge) ctx.getApplicationContext();
                    // The clan name must be numeric text, or parseInt throws
                    // NumberFormatException; if drawLogoForRow returns null, the image is hidden.
                    final Bitmap bmLogo = app.drawLogoForRow(Integer.parseInt(item.getClanName()), item.getClanColor());
                    if (bmLogo != null) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(ctx.getResources(), bmLogo);
                        ((ListItemViewHolder)holder).img.setImageDrawable(bitmapDrawable);
                        ((ListItemViewHolder)holder).img.setVisibility(View.VISIBLE);
                    }
                    else {
                        ((ListItemViewHolder)holder).img.setVisibility(View.GONE);
                        ((ListItemViewHolder)holder).img.setImageBitmap(null);
                    }
                }
                //Check for BOSS
                if(item.getClanId().equals(item.getUserId())) {
                    ((ListItemViewHolder)holder).boss.setVisibility(View.VISIBLE);
                }
                else {
                    ((ListItemViewHolder)holder).boss.setVisibility(View.GONE);
                }
            }
        }
        else {
            String data = item.getName();
            ((ListHeaderViewHolder)holder).name.setText(data);
        }
    }

    public static final class ListItemViewHolder extends MyViewHolder {
        final ImageView img;
        final TextView name;
        final TextView subject;
        final TextView date;
        final ImageView boss;

        public ListItemViewHolder(View view, MyViewHolder.OnItemClickListener listener) {
            super(view, listener);
            // The textViewName view must be a FontTextView in this layout, or the cast throws
            // ClassCastException; the field stores it as a plain TextView.
            name = (FontTextView) view.findViewById(R.id.textViewName);
            subject = (TextView) view.findViewById(R.id.textViewSubject);
            date = (TextView)view.findViewById(R.id.textViewDate);
            img = (ImageView) view.findViewById(R.id.imgItemType);
            boss = (ImageView)view.findViewById(R.id.boss);
        }
    }
    public static final class ListHeaderViewHolder extends MyViewHolder {
        final TextView name;
        public ListHeaderViewHolder(View view, MyViewHolder.OnItemClickListener listener) {
            super(view, listener);
            name = (TextView)view.findViewById(R.id.textViewName);
        }
    }
}
