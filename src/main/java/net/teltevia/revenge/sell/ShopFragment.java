/*
 * Shows the shop catalogue as a two-column grid and buys an item after the user confirms. On each
 * refresh the list is rebuilt from the app's item data: only priced items are kept, they are
 * sorted by type, then price, then name, and then grouped under a header row per type. Header and
 * filler rows pad the groups so each header starts on its own grid row. A tap on an item checks
 * the locally stored money, asks for confirmation and posts a purchase request. The stored money
 * is reduced only when the server answers "OK". The parent SellFragment drives poolOk, poolFail
 * and didAppear and owns the activity indicator.
 */
package net.teltevia.revenge.sell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.player.Item;
import net.teltevia.revenge.player.ItemAdapter;
import net.teltevia.revenge.utils.DataPack;
import net.teltevia.revenge.utils.GridSpacingItemDecoration;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

public class ShopFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = ShopFragment.class.getSimpleName();

    /**
     * The same list instance is handed to ItemAdapter, so refresh changes it in place and then
     * notifies the adapter; replacing the reference would leave the grid showing the old list.
     */
    private ArrayList<Item> mDataSource;
    private View mRootView;
    private RecyclerView mListView;
	private SwipeRefreshLayout mSwipeLayout;

    /**
     * Ties on price keep name order because the three sorts are applied in sequence.
     */
    private static final Comparator<Parcelable> comparatorName = new Comparator<Parcelable>() {
        @Override
        public int compare(Parcelable lhs, Parcelable rhs) {
            return ((Item) lhs).getNameTx().compareTo(((Item) rhs).getNameTx());
        }
    };
    private static final Comparator<Parcelable> comparatorItem = new Comparator<Parcelable>() {
        @Override
        public int compare(Parcelable lhs, Parcelable rhs) {
            // Type numbers are small category codes in the range 0 to 4, so subtraction gives a
            // correct ordering.
            return ((Item) lhs).getTypeNum() - ((Item) rhs).getTypeNum();
        }
    };
    private static final Comparator<Parcelable> comparator = new Comparator<Parcelable>() {
        @Override
        public int compare(Parcelable lhs, Parcelable rhs) {
            return ((Item) lhs).getPrice().compareTo(((Item) rhs).getPrice());
        }
    };

    public static ShopFragment newInstance() {
        return new ShopFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved with its header and filler rows; on restore it is shown as-is until
        // the delayed refresh rebuilds it.
        outState.putParcelableArrayList("mDataSource", mDataSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_shop, container, false);

        if (isAdded()) {
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            
            if (savedInstanceState != null) mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
            else mDataSource = new ArrayList<>();

            mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
            mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red, R.color.dark_red);
            mSwipeLayout.setOnRefreshListener(this);

            mListView = (RecyclerView) mRootView.findViewById(R.id.listItem);
            // Two columns; addHeaderToDataSource pads groups to this width.
            final GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
            manager.setOrientation(GridLayoutManager.VERTICAL);
            manager.scrollToPosition(0);

            mListView.setLayoutManager(manager);
            mListView.setHasFixedSize(true);

            ItemAdapter adapter = new ItemAdapter(mDataSource);
            mListView.setAdapter(adapter);
            mListView.addItemDecoration(new GridSpacingItemDecoration(2, 16, true));
            mListView.setItemAnimator(new DefaultItemAnimator());

            adapter.setOnAdapterClickListener(new ItemAdapter.OnAdapterClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Rows whose price is not above zero are ignored; addItemToDataSource keeps
                    // only priced items, so these are the added header and filler rows.
                    if (mDataSource.get(position).getPrice() > 0) {
                        final Item item = mDataSource.get(position);
                        Float money = (Float) gEngine.getPreference("float", "money", 0F);
                        final float price = item.getPrice();
                        // Example: money 50 and price 80 gives 50 - 80 < 0, so only the
                        // not-enough-money toast is shown; with money 100 the confirmation dialog
                        // opens.
                        if (money <= 0 || money - price < 0) {
                            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                        } else {
                            DialogUtils.alertYesNo((AppCompatActivity) getActivity(), item.getNameTx(),
                                    getString(R.string.message_shop, MathUtils.formatUSACurrency(money), MathUtils.formatUSACurrency(price)),
                                    new DialogUtils.OnAlertDialogListener() {
                                        @Override
                                        public void onOk(String value) {
                                            // The purchase is sent only after the user confirms;
                                            // cancel does nothing.
                                            requestBuyItem(item);
                                        }

                                        @Override
                                        public void onCancel(String value) {

                                        }
                                    }).show();
                        }
                    }
                }

                @Override
                public void onItemLongClick(View v, int position) {
                    // BLANK
                }
            });

            // The first load is posted 500 ms later, and the attachment is checked again when it
            // runs because the fragment may be gone by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isAdded()) refresh();
                }
            }, 500);
        }

        return mRootView;
    }

    /**
     * Appends to mDataSource without clearing it; refresh clears it first.
     */
    private void addItemToDataSource() {
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        for (Parcelable parcelable : gEngine.getItemData().values()) {
            Item item = (Item) parcelable;
            if (item.getPrice() > 0) mDataSource.add(item);
        }
        // Collections.sort is stable, so sorting by name, then price, then type leaves the final
        // order as type, then price, then name. Example: two type-0 items at price 5 named B and A
        // come out A then B, ahead of any type-0 item at price 9.
        if (mDataSource.size() > 0) {
            Collections.sort(mDataSource, comparatorName);
            Collections.sort(mDataSource, comparator);
            Collections.sort(mDataSource, comparatorItem);
            addHeaderToDataSource();
        }
    }

    // Groups items by type, each group preceded by a header row and padded to fill the two-column grid
    private void addHeaderToDataSource() {
        // K holds each group's item count before the header and filler rows are inserted.
        int K;
        int T = mDataSource.size();

        ArrayList<Item> t = new ArrayList<>();
        ArrayList<Item> h = new ArrayList<>();
        ArrayList<Item> b = new ArrayList<>();
        ArrayList<Item> f = new ArrayList<>();
        ArrayList<Item> i = new ArrayList<>();

        // Items are bucketed by type number 0 to 4, keeping the sorted order within each bucket;
        // an item of any other type is dropped from the shown list.
        for (int I = 0; I < T; I++) {
            Item item = mDataSource.get(I);

            if (item.getTypeNum() == 0) t.add(item);
            else if (item.getTypeNum() == 1) h.add(item);
            else if (item.getTypeNum() == 2) b.add(item);
            else if (item.getTypeNum() == 3) f.add(item);
            else if (item.getTypeNum() == 4) i.add(item);
        }

        // Example with 3 type-0 items: the blank and then the header are inserted at index 0,
        // giving header, blank, a, b, c, and the odd count adds a trailing blank. That is 6 cells,
        // so in two columns the header sits on its own row and the next group starts on a new row.
        if (t.size() > 0) {
            K = t.size();
            t.add(0, new Item(""));
            Item iCounter = new Item("");
            iCounter.setName(getString(R.string.header_t) + " (" + K + ")");
            t.add(0, iCounter);
            if (K % 2 != 0) t.add(new Item(""));
        }
        if (h.size() > 0) {
            K = h.size();
            h.add(0, new Item(""));
            Item iCounter = new Item("");
            iCounter.setName(getString(R.string.header_h) + " (" + K + ")");
            h.add(0, iCounter);
            if (K % 2 != 0) h.add(new Item(""));
        }
        if (b.size() > 0) {
            K = b.size();
            b.add(0, new Item(""));
            Item iCounter = new Item("");
            iCounter.setName(getString(R.string.header_b) + " (" + K + ")");
            b.add(0, iCounter);
            if (K % 2 != 0) b.add(new Item(""));
        }
        if (f.size() > 0) {
            K = f.size();
            f.add(0, new Item(""));
            Item iCounter = new Item("");
            iCounter.setName(getString(R.string.header_f) + " (" + K + ")");
            f.add(0, iCounter);
            if (K % 2 != 0) f.add(new Item(""));
        }
        // The type-4 group gets a header and blank but no trailing blank.
        if (i.size() > 0) {
            K = i.size();
            i.add(0, new Item(""));
            Item iCounter = new Item("");
            iCounter.setName(getString(R.string.header_i) + " (" + K + ")");
            i.add(0, iCounter);
        }

        // Groups are concatenated in type order 0 to 4, matching the sort.
        ArrayList<Item> dataSource = new ArrayList<>();
        dataSource.addAll(t);
        dataSource.addAll(h);
        dataSource.addAll(b);
        dataSource.addAll(f);
        dataSource.addAll(i);

        // Refills the existing list in place, because the adapter holds this instance.
        mDataSource.clear();
        mDataSource.addAll(dataSource);
    }

	/**
	 * Rebuilds the whole list, redraws the grid and stops the swipe spinner; both the delayed
	 * first load and onRefresh call it.
	 */
	private synchronized void refresh() {
        if (getActivity() != null && isAdded()) {
            mDataSource.clear();
            addItemToDataSource();

            mListView.getAdapter().notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        }
	}
	
	private void requestBuyItem(final Item item) {
        if (getActivity() != null && isAdded()) {
            // The spinner is turned off again in both onResponse and onFail.
            setActIndVisibility(true);

            SimpleHttpTask task = new SimpleHttpTask();
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            // The user id and key come from stored preferences, with defaults 0 and an empty
            // string.
            Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
            String key = gEngine.getPreference("string", "key", "").toString();

            DataPack dataPack = new DataPack();
            // Only the item's name is sent, packed by DataPack with the stored key into the Data
            // parameter.
            dataPack.put("ItemName", item.getName());

            SimpleHttpRequest request = new SimpleHttpRequest("post",
                    "https://" + gEngine.getPreference("string", "server", "") + "/shop/" + user_id);
            request.setParam("Data", dataPack.getData(key));
            task.setOnResponseListener(new ITaskListener.OnResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() != null && isAdded()) {
                        setActIndVisibility(false);
                        // "NOT_MONEY" and "NOT_ITEM" map to their own messages; null or any other
                        // text gives the generic error.
                        if (response != null && response.equals("OK")) {
                            Toast.makeText(getActivity(), getString(R.string.alert_buyed), Toast.LENGTH_SHORT).show();
                            gEngine.trackEvent("shop", "buy item", "game money");

                            Float money = (Float) gEngine.getPreference("float", "money", 0F);
                            Float price = item.getPrice();

                            // The local balance is reduced only after the server confirms, by the
                            // same price the confirmation dialog showed.
                            gEngine.setPreference("float", "money", (money - price));

                            // A pending mark for the second reward is set only when that
                            // achievement is not yet done.
                            if (!gEngine.isDone(getString(R.string.gs_reward2))) gEngine.setPending("reward2_pending");
                        } else if (response != null && response.equals("NOT_MONEY")) {
                            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                        } else if (response != null && response.equals("NOT_ITEM")) {
                            Toast.makeText(getActivity(), getString(R.string.alert_stock_full), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFail() {
                    if (getActivity() != null && isAdded()) {
                        setActIndVisibility(false);
                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            task.execute(request);
        }
	}

    @Override
    public void onRefresh() {
		// The swipe callback posts the rebuild to the main thread's queue instead of running it
		// inside the callback, and checks the attachment again when it runs.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
                if (getActivity() != null && isAdded()) refresh();
			}
		});
    }
    
    /**
     * The indicator belongs to the parent SellFragment; the cast fails if this fragment is hosted
     * elsewhere, and then the exception is swallowed and nothing is shown.
     */
    private void setActIndVisibility(boolean v) {
        if (getActivity() != null && isAdded()) {
            try {
                SellFragment pf = (SellFragment) getParentFragment();
                if (pf != null) pf.setActIndVisibility(v);
            } catch (Exception e) {
                // BLANK
            }
        }
    }

    /**
     * Called by SellFragment after a profile update; the help overlay is shown only when the shop
     * is the visible page.
     */
    public void poolOk(boolean isCurrentPage) {
        if (getActivity() != null && isAdded()) {
            if (isCurrentPage) HelpManager.helpShop(this, (FrameLayout) mRootView);
        }
    }
    
    /**
     * Called by SellFragment when the shop page is selected; it has no effect here.
     */
    public void didAppear() {
        // BLANK
    }
    
	/**
	 * Called by SellFragment when a profile update fails; it has no effect here.
	 */
	public void poolFail() {
        // BLANK
	}
}
