package net.teltevia.revenge.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the adapters' row holders. A tap on the row reports the position stored by the last
 * setPosition to the listener; long taps only after setEnableLongClick. A null listener leaves
 * the row without clicks (headers).
 */
public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public interface OnItemClickListener {
        void onItemLongClick(View view, int position);
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private int mPosition;

    public MyViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        mListener = listener;
        if (listener != null) {
            itemView.setOnClickListener(this);
        }
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setEnableLongClick() {
        if (mListener != null) {
            itemView.setOnLongClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        mListener.onItemClick(v, mPosition);
    }

    @Override
    public boolean onLongClick(View v) {
        mListener.onItemLongClick(v, mPosition);
        return true;
    }
}
