package net.teltevia.revenge.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.MyViewHolder;

/**
 * Message list in which items with an empty subject act as section headers showing only the from
 * name. Every other item is a message row.
 */
public class MessageAdapter extends RecyclerView.Adapter<MyViewHolder> {
    private final List<Message> mItems;
    private OnAdapterClickListener mListener;

    MessageAdapter(List<Message> mItems) {
        this.mItems = mItems;
    }

    public interface OnAdapterClickListener {
        void onItemLongClick(View view, int position);

        void onItemClick(View view, int position);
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
        // View type -1 marks a header row and 0 a message row. onCreateViewHolder and
        // onBindViewHolder both depend on this split. A null subject throws here.
        return mItems.get(position).getSubject().isEmpty() ? -1 : 0;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == -1) {
            // With a null parent, the inflated root's layout_ attributes are not applied.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_adapter, null);
            // Header rows are given no click listener.
            return new ListHeaderViewHolder(v, null);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_adapter, null);
            // mListener is read at click time, so a listener set after rows were created still
            // receives clicks.
            return new ListItemViewHolder(v, new MyViewHolder.OnItemClickListener() {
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
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.setPosition(position);
        Message item = mItems.get(position);
        // Same empty-subject test as getItemViewType, so the cast below matches the holder created
        // for this position.
        if (!item.getSubject().isEmpty()) {
            String name = item.getFromName();
            String subj = item.getSubject();
            String date = item.getDate();
            ListItemViewHolder viewHolder = (ListItemViewHolder) holder;
            Context context = viewHolder.name.getContext();
            if (context != null) {
                // Invites get the invite title before the subject, or the reverse title when the
                // body is "reverse". Lose and bank rows show the body in place of the subject.
                if (item.getType().equals(Message.MESSAGE_INVITE)) {
                    if (!item.getMessage().equals("reverse"))
                        subj = context.getString(R.string.title_invite_from) + " " + subj;
                    else
                        subj = context.getString(R.string.title_reverse_invite_from);
                } else if (item.getType().equals(Message.MESSAGE_LOSE) ||
                        item.getType().equals(Message.MESSAGE_BANK)) {
                    subj = item.getMessage();
                }
                // The clan name field carries the numeric logo type. parseInt throws
                // NumberFormatException if it is not a number.
                Bitmap clanBitmap = ((Revenge) context.getApplicationContext()).drawLogoForRow(Integer.parseInt(item.getClanName()), item.getClanColor());
                if (clanBitmap != null) {
                    BitmapDrawable bmd = new BitmapDrawable(context.getResources(), clanBitmap);
                    viewHolder.img.setImageDrawable(bmd);
                }
            } else {
                viewHolder.img.setImageBitmap(null);
            }
            viewHolder.name.setText(name);
            viewHolder.subject.setText(subj);
            viewHolder.date.setText(date);
            // Only an unread value of exactly 1 shows the marker. Any other value hides it.
            if (item.getUnread() == 1)
                viewHolder.unread.setVisibility(View.VISIBLE);
            else
                viewHolder.unread.setVisibility(View.GONE);
        } else {
            String name = item.getFromName();
            ListHeaderViewHolder viewHolder = (ListHeaderViewHolder) holder;
            viewHolder.name.setText(name);
        }
    }

    public static final class ListItemViewHolder extends MyViewHolder {
        final TextView name;
        final TextView subject;
        final TextView date;
        final ImageView img;
        final ImageView unread;

        public ListItemViewHolder(@NonNull View parent, net.teltevia.revenge.utils.MyViewHolder.OnItemClickListener listener) {
            super(parent, listener);
            name = parent.findViewById(R.id.textViewName);
            subject = parent.findViewById(R.id.textViewSubject);
            date = parent.findViewById(R.id.textViewDate);
            img = parent.findViewById(R.id.imgLogo);
            unread = parent.findViewById(R.id.unread);
        }
    }

    public static final class ListHeaderViewHolder extends MyViewHolder {
        final TextView name;

        public ListHeaderViewHolder(@NonNull View parent, net.teltevia.revenge.utils.MyViewHolder.OnItemClickListener listener) {
            super(parent, listener);
            name = parent.findViewById(R.id.textViewName);
        }
    }
}
