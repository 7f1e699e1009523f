/*
 * Binds a list of Team entries to RecyclerView rows. Entries with a negative id become header rows
 * that show only a name; every other entry becomes a member row with a description, a join badge,
 * four stat values and an avatar. getItemViewType picks the row kind, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder fills it from the list the adapter was
 * built with. Clicks and long clicks on member rows go to whatever OnAdapterClickListener is set
 * when the click happens. Avatars are drawn on a background thread and posted to the main looper,
 * and a per-bind token on the ImageView makes a recycled row ignore results from an earlier bind.
 */
package net.teltevia.revenge.team;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.MyViewHolder;

public class MemberAdapter extends RecyclerView.Adapter<MyViewHolder> {

	// event callback
	public interface OnAdapterClickListener {
		/**
		 * Each callback gets the clicked view and the position reported by the holder's own click
		 * callback.
		 */
		void onItemLongClick(View v, int pos);
		void onItemClick(View v, int pos);
	}
	/**
	 * This is read at click time, so a listener set or replaced after rows exist still takes
	 * effect; while it is null, clicks are dropped.
	 */
	private OnAdapterClickListener mListener;
	public void setOnAdapterClickListener(OnAdapterClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * The caller's list is kept as is, not copied, so changes made to it later show up here and
	 * must be followed by the adapter notify calls.
	 */
	private final List<Team> mItems;
	
	public MemberAdapter(List<Team> items) {
		mItems = items;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A negative id marks a header entry: id -1 gives type -1, while id 0 or 12 gives type 0.
		if (mItems.get(position).getId() < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// определяем вью холдер для текущей строки списка
		if (viewType == -1) { // header
			View vitem = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_adapter, null);
			// Header holders get a null listener and setEnableLongClick is not called on them, so
			// header taps never reach mListener.
			return new MemberAdapter.ListHeaderViewHolder(vitem, null);
		} else {
			View vitem = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_team_adapter, null);
			MyViewHolder holder = new ListItemViewHolder(vitem, new MyViewHolder.OnItemClickListener() {
				
				@Override
				public void onItemLongClick(View v, int pos) {
					if (mListener != null){
						mListener.onItemLongClick(v, pos);
					}
				}
				
				@Override
				public void onItemClick(View v, int pos) {
					if (mListener != null){
						mListener.onItemClick(v, pos);
					}
				}
			});
			holder.setEnableLongClick();
			return holder;
		}
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		holder.setPosition(position);
		Team item = mItems.get(position);
		final int viewtype = getItemViewType(position);
		final String name = item.getName();
		if (viewtype == -1) { // header
			((ListHeaderViewHolder)holder).name.setText(name);
		} else {
			String descr = item.getDescr();
			final String race = item.getRace();
			final String job = item.getJob();
			// The four stat strings come from toString on the Integer getters, so these values
			// must be non-null even for rows that later hide their stats.
			final String astr = item.getStr().toString();
			final String dex = item.getDex().toString();
			final String mnd = item.getMnd().toString();
			final String vit = item.getCon().toString();
			ListItemViewHolder itemholder = (ListItemViewHolder)holder;
			final Context context = itemholder.name.getContext();
			final Revenge mainEngine = (Revenge) context.getApplicationContext();
			// Converts 6 through Revenge.getSizeInPixels; both join-badge branches below use the
			// result as padding.
			final int padding = Revenge.getSizeInPixels(context, 6);
			// A strength of zero or less hides both the join badge and the stats block. For
			// example, str 0 shows only the name, the item's own description and the avatar.
			if (item.getStr() <= 0) {
				itemholder.joined.setVisibility(View.GONE);
				itemholder.top_stats.setVisibility(View.GONE);
			} else {
				// With a positive strength and joined 0 or less, the row shows a red thumbs-down,
				// hides the stats and replaces the description with the not_joined string. So str
				// 5 with joined 0 shows that text whatever descr holds.
				if (item.getJoined() <= 0) {
					itemholder.joined.setBackgroundResource(R.drawable.circle_style_red);
					itemholder.joined.setImageResource(R.drawable.ic_thumb_down_white_48dp);
					itemholder.joined.setPadding(padding, padding, padding, padding);
					itemholder.top_stats.setVisibility(View.GONE);
					descr = context.getString(R.string.not_joined);
				} else {
					// Joined rows show a blue thumbs-up and fill the four stat values.
					itemholder.joined.setBackgroundResource(R.drawable.circle_style_blue);
					itemholder.joined.setImageResource(R.drawable.ic_thumb_up_white_48dp);
					itemholder.joined.setPadding(padding, padding, padding, padding);
					itemholder.str.setText(astr);
					itemholder.dex.setText(dex);
					itemholder.mnd.setText(mnd);
					itemholder.con.setText(vit);
					itemholder.top_stats.setVisibility(View.VISIBLE);
				}
				// Visibility is set on every bind because a recycled holder may still have GONE
				// from the row it showed before.
				itemholder.joined.setVisibility(View.VISIBLE);
			}
			itemholder.name.setText(name);
			
			// An empty description hides the view and also clears its text, so a recycled row
			// keeps no old text.
			if (descr.isEmpty()) {
				itemholder.descr.setVisibility(View.GONE);
				itemholder.descr.setText("");
			} else {
				itemholder.descr.setText(descr);
				itemholder.descr.setVisibility(View.VISIBLE);
			}
			
			// An avatar is drawn only when both race and job are non-empty; otherwise the else
			// branch clears it.
			if (!race.isEmpty() && !job.isEmpty()) {
				final ImageView avatar = itemholder.avatar;
				// Each bind stores a fresh token on the avatar, so the posted result can check it
				// still belongs to this bind.
				final Object bindToken = new Object();
				avatar.setTag(R.id.imgItemType, bindToken);
				// Rows whose race is anon are dimmed to 0.4 right away, before their bitmap is
				// ready.
				if (race.equals("anon")) { // is anon
					avatar.setAlpha(0.4f);
				}
				// render the avatar off the UI thread, then post it back to the main looper
				Thread  myThread  = new Thread(){
			        @Override
			        public void run(){
			        	// This call runs on the worker thread; a null bitmap posts nothing and
			        	// leaves the avatar as it was.
			        	final Bitmap imgBitmap = mainEngine.drawAvatarBitmapByRes(mainEngine.getSpecificAvatarRes("logo", race, job), false);
			        	if (imgBitmap != null) {
			        		// Views may only be changed on the main thread, so the finished bitmap
			        		// is posted to the context's main looper.
			        		Handler mainHandler = new Handler(context.getMainLooper());
			        		mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// If the row was bound again in the meantime, its tag holds a
									// newer token or null, and this stale bitmap is dropped.
									if (avatar.getTag(R.id.imgItemType) != bindToken) {
										return;
									}
									// Avatars of any other race are shown fully opaque, while anon
									// ones stay at 0.4 alpha.
									if (!race.equals("anon")) { // is avatar
										avatar.setImageBitmap(imgBitmap);
										avatar.setAlpha(1.0f);
									} else {
										avatar.setImageBitmap(imgBitmap);
										avatar.setAlpha(0.4f);
									}
								}
							});
			        	}
			        }
			    };
				myThread.start();
			} else {
				Bitmap imgBitmap = null;
				// Clearing the tag makes any pending avatar result for this view fail the token
				// check.
				itemholder.avatar.setTag(R.id.imgItemType, null);
				itemholder.avatar.setImageBitmap(imgBitmap);
			}
		}
	}

	public static final class ListHeaderViewHolder extends MyViewHolder {
		final TextView name;
		public ListHeaderViewHolder(View view, OnItemClickListener listener) {
			super(view, listener);
			name = ((TextView) view.findViewById(R.id.textViewName));
		}
	}
	
	/**
	 * View lookups for member rows are done once, when the holder is created, so onBindViewHolder
	 * needs no findViewById calls.
	 */
	public static final class ListItemViewHolder extends MyViewHolder {
		final TextView name;
		final TextView descr;
		final ImageView avatar;
		final ImageButton joined;
		final TextView str;
		final TextView dex;
		final TextView mnd;
		final TextView con;
		final FrameLayout top_stats;
		public ListItemViewHolder(View view, OnItemClickListener listener) {
			super(view, listener);
			name = ((TextView) view.findViewById(R.id.textViewName));
			descr = ((TextView) view.findViewById(R.id.textViewDescr));
			avatar = ((ImageView) view.findViewById(R.id.imgItemType));
			joined = ((ImageButton) view.findViewById(R.id.imgItemJoined));
			str = ((TextView) view.findViewById(R.id.textViewStr));
			dex = ((TextView) view.findViewById(R.id.textViewDex));
			mnd = ((TextView) view.findViewById(R.id.textViewMnd));
			con = ((TextView) view.findViewById(R.id.textViewCon));
			top_stats = ((FrameLayout) view.findViewById(R.id.topStats));
		}
	}

}
