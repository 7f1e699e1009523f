/*
 * Shows the player's inventory as a grid grouped under equipped, unequipped and on-sale headers,
 * and lets the user equip, unequip, sell, upgrade, break into money or gift each item through
 * encrypted server requests. Loading is two steps: updateEquip fetches the six equipped slot IDs
 * into mEquipIds, then requestStockUserList fetches the stock, turns it into Items with
 * addItemToDataSource, inserts headers and padding, refreshes the adapter and sums equipment stats
 * for the parent fragment. Action requests reload the list through requestStockUserList when the
 * server reports success, and some also on other answers. mDataSource, mEquipIds and mItemIds are
 * shared by all these callbacks and survive recreation through the saved instance state. The
 * activity indicator and the stats are forwarded to the parent, which only has an effect when the
 * parent is a PlayerFragment.
 */
package net.teltevia.revenge.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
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
import java.util.HashMap;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.teltevia.revenge.utils.GridSpacingItemDecoration;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so a pull on the swipe container reloads the inventory through
 * onRefresh without asking updateEquip to mark the change for the parent's indicator.
 */
public class ItemFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ItemFragment";

    /**
     * Root of the inflated layout; poolOk casts it to FrameLayout to attach the help overlay.
     */
    private View mRootView;

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mListView;
    /**
     * Shows the stock count as "count / max_items" after each list load.
     */
    private TextView mNumberText;

    /**
     * Flat list behind the grid: real items plus the header and filler entries made by
     * addHeaderToDataSource. After the adapter is built from it, the code only changes it in place
     * with clear and addAll, never by assigning a new list.
     */
    private ArrayList<Item> mDataSource;
    /**
     * Six stock IDs in slot order head, left hand, right hand, body, foot, item, so the list index
     * is the slot number used by getIndex and requestEquipUpdate; 0 is written into a slot to
     * empty it. requestEquipUpdate refuses to run unless it holds exactly six entries.
     */
    private ArrayList<Integer> mEquipIds;
    /**
     * IDs of the items in the last loaded stock list; clearEquipIds uses it to drop equipped IDs
     * that are no longer owned.
     */
    private ArrayList<Integer> mItemIds;

    /**
     * Set to true after the first stock-list answer or failure; from then on updateEquip skips the
     * slot fetch and only reloads the stock. It is not part of the saved instance state.
     */
    private boolean alreadyInit = false;
    /**
     * Grid column count, 2 or 4 on tablets; addHeaderToDataSource also uses it to pad header and
     * last rows.
     */
    private int mColumns;

    /**
     * Orders items by getOrder ascending. It runs after comparatorItem, and since Collections.sort
     * is stable, items with the same order keep their type-number order.
     */
    private static final Comparator<Parcelable> comparator = new Comparator<Parcelable>() {
        public int compare(Parcelable item1, Parcelable item2) {
            return ((Item) item1).getOrder() - ((Item) item2).getOrder();
        }
    };

    /**
     * Orders items by getTypeNum ascending; used as the first, secondary sort in
     * addItemToDataSource.
     */
    private static final Comparator<Parcelable> comparatorItem = new Comparator<Parcelable>() {
        public int compare(Parcelable item1, Parcelable item2) {
            return ((Item) item1).getTypeNum() - ((Item) item2).getTypeNum();
        }
    };

    /**
     * Takes no arguments, so all state comes from the server or the saved instance state.
     */
    public static ItemFragment newInstance() {
        final ItemFragment fragment = new ItemFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ItemFragment() {
    }

    /**
     * Saves the three lists, headers and fillers included, so onCreateView can restore them;
     * alreadyInit and mColumns are not saved, and mColumns is recomputed on each view creation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putParcelableArrayList("mDataSource", mDataSource);
        outState.putIntegerArrayList("mEquipIds", mEquipIds);
        outState.putIntegerArrayList("mItemIds", mItemIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores or creates the lists, builds the grid and its click handling, then schedules the
     * first server load half a second later.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_item, container, false);

        // When not attached, the bare view is returned without wiring lists, adapter or the
        // delayed load.
        if (!isAdded()) return mRootView;

        // Restored lists take the place of new ones, so the grid shows the last known content
        // until the scheduled reload replaces it.
        if (savedInstanceState != null) {
            mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
            mEquipIds = savedInstanceState.getIntegerArrayList("mEquipIds");
            mItemIds = savedInstanceState.getIntegerArrayList("mItemIds");

        } else {
            // A fresh start forces updateEquip to fetch the slot IDs before the stock.
            alreadyInit = false;
            mDataSource = new ArrayList<Item>();
            mEquipIds = new ArrayList<Integer>();
            mItemIds = new ArrayList<Integer>();

        }

        // The application object is expected to be Revenge; its preferences supply user ID, key,
        // server, prices and limits throughout.
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();

        mNumberText = (TextView) mRootView.findViewById(R.id.numText);

        mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red,
                R.color.dark_red);
        mSwipeLayout.setOnRefreshListener(this);

        mListView = (RecyclerView) mRootView.findViewById(R.id.listItem);

        // Example: a tablet gives 4 columns, so a header row is 1 header plus 3 fillers.
        mColumns = 2;
        if (applicationContext.isTablet()) mColumns = 4;
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), mColumns);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Starts the grid at the top, including when a restored list is shown.
        layoutManager.scrollToPosition(0);
        mListView.setLayoutManager(layoutManager);
        mListView.setHasFixedSize(true);

        // The adapter is built on mDataSource itself, which is why later loads fill that same list
        // and then call notifyDataSetChanged.
        final ItemAdapter adapter = new ItemAdapter(mDataSource);
        mListView.setAdapter(adapter);

        mListView.addItemDecoration(new GridSpacingItemDecoration(1, 0, true));
        mListView.setItemAnimator(new DefaultItemAnimator());

        // Global data
        final Integer item_gap = (Integer) applicationContext.getPreference("int", "item_gap", 10);

        /*************************** Add click listener *************************/
        adapter.setOnAdapterClickListener(new ItemAdapter.OnAdapterClickListener() {

            // Decides per tapped cell what to offer: nothing for headers and fillers, the auction
            // dialog for items on sale, and an options dialog for items with price 0. Items with a
            // negative price get nothing.
            @Override
            public void onItemClick(final View v, final int position) {

                // The position indexes mDataSource directly, so header and filler cells are
                // counted as well.
                final Item item = mDataSource.get(position);

                // Check if is not header
                if (item.getType().isEmpty())
                    return;

                // A price above 0 means the item is listed at the auction; the auction dialog then
                // offers to withdraw it.
                final float price = item.getPrice();

                // Show auction dialog
                if (price > 0) {
                    // For a priced item dialogAuction takes its removal branch and sends price 0.
                    dialogAuction(item);
                    return;
                }

                // Options only for objects without a price
                if (price != 0)
                    return;

                // Show options dialog
                final ArrayList<String> options = new ArrayList<String>();

                // Equipped items get only the unequip option; others get one equip option by type
                // letter, two for type "H" (equip_on_l and equip_on_r) and none for an unlisted
                // type.
                if (!item.getState().equals(Item.EQUIPPED)) {
                    switch (item.getType()) {
                        case "T":
                            options.add(getString(R.string.equip_on_t));
                            break;
                        case "H":
                            options.add(getString(R.string.equip_on_l));
                            options.add(getString(R.string.equip_on_r));
                            break;
                        case "B":
                            options.add(getString(R.string.equip_on_b));
                            break;
                        case "F":
                            options.add(getString(R.string.equip_on_f));
                            break;
                        case "I":
                            options.add(getString(R.string.equip_on_i));
                            break;
                    }
                } else {
                    if (item.getState().equals(Item.EQUIPPED)) {
                        options.add(getString(R.string.unequip));
                    }
                }

                // Selling is offered for every item that reaches the options dialog.
                options.add(getString(R.string.sell_auction));

                // Exclude following options for special items
                if (!Revenge.isSpecialItem(item.getName())) {
                    // Items that Revenge.isSpecialItem reports by name do not get the two upgrade
                    // options or the change-to-money option.
                    options.add(getString(R.string.upgrade_item));
                    options.add(getString(R.string.upgrade_item_safe));
                    options.add(getString(R.string.change_to_money));
                }
                // Gifting is offered for every item that reaches the options dialog.
                options.add(getString(R.string.gift_to));

                // The chosen label text comes back in onOk, which finds the action by comparing it
                // with the same string resources, so these labels must differ from each other.
                DialogUtils.alertChoiceDialog((AppCompatActivity) getActivity(),
                        item.getNameTx(), options, new DialogUtils.OnAlertDialogListener() {

                    // Each equip branch checks the level first and passes the target slot number
                    // (0 head through 5 item) to requestEquipUpdate; a failed level check only
                    // shows a toast.
                    @Override
                    public void onOk(final String value) {
                        // Unequip
                        if (value.equals(getString(R.string.unequip))) {
                            // Unequipping writes stock ID 0 into the item's own slot; an item with
                            // slot -1 is dropped by requestEquipUpdate.
                            requestEquipUpdate(0, item.getSlot());
                        }

                        // Equip
                        else if (value.equals(getString(R.string.equip_on_t))) {
                            // The item level is quality minus 1; for example quality 5 is checked
                            // as level 4 against the player's level plus item_gap.
                            if (isLevelOK(item.getQuality() - 1))
                                requestEquipUpdate(item.getId(), 0);
                            else
                                Toast.makeText(getActivity(), getString(R.string.alert_item_level, String.valueOf(item_gap)),
                                        Toast.LENGTH_SHORT).show();
                        } else if (value.equals(getString(R.string.equip_on_l))) {
                            // Slots 1 and 2 are the left and right hand, matching the order of
                            // mEquipIds.
                            if (isLevelOK(item.getQuality() - 1))
                                requestEquipUpdate(item.getId(), 1);
                            else
                                Toast.makeText(getActivity(), getString(R.string.alert_item_level, String.valueOf(item_gap)),
                                        Toast.LENGTH_SHORT).show();
                        } else if (value.equals(getString(R.string.equip_on_r))) {
                            if (isLevelOK(item.getQuality() - 1))
                                requestEquipUpdate(item.getId(), 2);
                            else
                                Toast.makeText(getActivity(), getString(R.string.alert_item_level, String.valueOf(item_gap)),
                                        Toast.LENGTH_SHORT).show();
                        } else if (value.equals(getString(R.string.equip_on_b))) {
                            // Slots 3, 4 and 5 are body, foot and item.
                            if (isLevelOK(item.getQuality() - 1))
                                requestEquipUpdate(item.getId(), 3);
                            else
                                Toast.makeText(getActivity(), getString(R.string.alert_item_level, String.valueOf(item_gap)),
                                        Toast.LENGTH_SHORT).show();
                        } else if (value.equals(getString(R.string.equip_on_f))) {
                            if (isLevelOK(item.getQuality() - 1))
                                requestEquipUpdate(item.getId(), 4);
                            else
                                Toast.makeText(getActivity(), getString(R.string.alert_item_level, String.valueOf(item_gap)),
                                        Toast.LENGTH_SHORT).show();
                        } else if (value.equals(getString(R.string.equip_on_i))) {
                            if (isLevelOK(item.getQuality() - 1))
                                requestEquipUpdate(item.getId(), 5);
                            else
                                Toast.makeText(getActivity(), getString(R.string.alert_item_level, String.valueOf(item_gap)),
                                        Toast.LENGTH_SHORT).show();
                        }

                        // Auction
                        else if (value.equals(getString(R.string.sell_auction))) {
                            // For an item without a price this opens the price input.
                            dialogAuction(item);
                        }

                        // Break
                        else if (value.equals(getString(R.string.change_to_money))) {
                            // dialogChangeToMoney silently ignores items on sale.
                            dialogChangeToMoney(item);
                        }

                        // Upgrade
                        else if (value.equals(getString(R.string.upgrade_item))) {
                            // The second argument is the safe flag: 0 here, 1 below, which changes
                            // the cost and the request's Safe field.
                            dialogUpgradeItem(item, 0);
                        } else if (value.equals(getString(R.string.upgrade_item_safe))) {
                            dialogUpgradeItem(item, 1);
                        }

                        // Gift
                        else if (value.equals(getString(R.string.gift_to))) {
                            // The recipient name is typed in the next dialog.
                            dialogGiftTo(item);
                        }
                    }

                    // Cancelling leaves everything unchanged.
                    @Override
                    public void onCancel(final String value) {
                    }
                }).show();
            }

            // Long presses have no action.
            @Override
            public void onItemLongClick(final View v, final int position) {
            }
        });
        /************************************************************************/

        // Update from server
        final Handler handler = new Handler();
        // The first load runs half a second after view creation; the runnable checks attachment
        // again because the fragment may have left by then.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() == null || !isAdded()) return;

                // Request to server
                updateEquip(true);
            }
        }, 500);

        // The view is returned before any server data arrives; the list fills later on the main
        // thread callbacks.
        return mRootView;
    }

    /**
     * Computes the state of an object.
     * <p/>
     * - If the item is currently equipped the state is {@link
     * net.teltevia.revenge.player.Item#EQUIPPED}
     * - If the price of the item is greater than 0, it means that it is on sale and the state is the
     * {@link net.teltevia.revenge.player.Item#SALE}
     * - Otherwise the state of the object is {@link net.teltevia.revenge.player.Item#FREE} which indicates that
     * the object is available to the user.
     *
     * @param slot     An integer indicating the index of the object among the equipped ones.
     * @param levelOk  Whether the level of the object allows it to be equipped.
     * @param price    The price of the object at the auction.
     *
     * @return The state of the object.
     */
    private Integer getState(final Integer slot, final boolean levelOk, final Float price) {
        // Examples: slot 2, level OK, price 0 gives EQUIPPED; slot 2 with price 5 gives SALE; slot
        // -1 with price 0 gives FREE. An item in a slot whose level check fails counts as FREE,
        // and a negative price also gives FREE.
        if (slot != -1 && levelOk && price == 0.0f) {
            return Item.EQUIPPED;
        } else if (price > 0) {
            return Item.SALE;
        }

        return Item.FREE;
    }

    /**
     * Get the index of the object among the equipped ones.
     *
     * @param id The identifier of the object.
     *
     * @return The index of the object among the equipped ones.
     */
    private Integer getIndex(final Integer id) {
        // indexOf gives the slot number 0 to 5, or -1 when the ID is in no slot; if the same ID
        // sits in two slots, the first index wins.
        if (mEquipIds != null) return mEquipIds.indexOf(id);

        return -1;
    }

    /**
     * The sum of the integers from 1 to n.
     * (Used to compute the money obtained by breaking an object.)
     *
     * @param n A positive integer.
     *
     * @return The summation.
     */
    private Integer sum(final Integer n) {
        // Recursive triangular number, e.g. sum(3) = 3 + 2 + 1 + 0 = 6; n must be 0 or more, since
        // the recursion only stops at 0.
        return n == 0 ? 0 : (n + sum(n - 1));
    }

    /**
     * Computes the money obtained by breaking an object.
     *
     * @param quality The quality of the object.
     *
     * @return The money obtained.
     */
    private Float infoBreakMoney(final Integer quality) {
        // Uses getActivity without a null check; every caller checks attachment first.
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        final Integer upgrade_price = (Integer) applicationContext.getPreference("int", "upgrade_price", 0);
        final Integer item_price = (Integer) applicationContext.getPreference("int", "item_price", 0);

        // Quality 1 returns item_price. Otherwise upgrade_price times sum(quality - 1) divided by
        // 3, e.g. upgrade_price 300 and quality 4 give 300 * 6 / 3 = 600. Missing preferences
        // default to 0, giving 0.
        return (quality == 1) ? (float) item_price : ((float) upgrade_price *
                sum((quality - 1)) / 3.0f);
    }

    /**
     * An alert dialog used to sell an object at the auction.
     *
     * @param item The object to be sold.
     */
    private void dialogAuction(final Item item) {

        // Dialogs need an attached activity, so a detached fragment does nothing.
        if (getActivity() == null || !isAdded()) return;

        // The item's current price chooses the dialog: 0 asks for a price, above 0 offers removal,
        // below 0 does nothing.
        final float price = item.getPrice();

        // Set price
        if (price == 0) {
            // The decimal input dialog returns the entered text, which onOk checks before sending.
            DialogUtils.alertInputDecimalDialog((AppCompatActivity) getActivity(),
                    getString(R.string.auction), getString(R.string.message_action_add),
                    getString(R.string.money), new DialogUtils.OnAlertDialogListener() {

                @Override
                public void onOk(final String value) {
                    // Number check
                    if (value.length() > 0 && MathUtils.isNumeric(value)) {
                        // Only non-empty text that MathUtils.isNumeric accepts is parsed and sent
                        // as the new price.
                        requestStockUpdate(item.getId(), Float.valueOf(value));
                    } else if (value.length() == 0) {
                        // An empty field and non-numeric text get different toasts and send
                        // nothing.
                        Toast.makeText(getActivity(), R.string.alert_field_error,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.alert_number_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel(final String value) {
                }
            }).show();
        }

        // Remove object
        else if (price > 0) {
            // Confirming withdraws the item from the auction by sending price 0.
            DialogUtils.alertYesNo((AppCompatActivity) getActivity(),
                    getString(R.string.auction), getString(R.string.message_action_remove),
                    new DialogUtils.OnAlertDialogListener() {

                        @Override
                        public void onOk(final String value) {
                            // Price 0 puts the item back to the unpriced state when the list
                            // reloads.
                            requestStockUpdate(item.getId(), 0.0f);
                        }

                        @Override
                        public void onCancel(final String value) {
                        }
                    }).show();
        }
    }

    /**
     * An alert dialog used to change the object to money.
     *
     * @param item The object to be changed to money.
     */
    private void dialogChangeToMoney(final Item item) {

        // Without an attached fragment nothing is shown.
        if (getActivity() == null || !isAdded()) return;

        // The payout is computed from quality before the sale check, so it reads preferences even
        // for items that are then skipped.
        final Float profit = infoBreakMoney(item.getQuality());
        // Items on sale cannot be broken; the method returns without any message.
        if (item.getState().equals(Item.SALE)) {
            return;
        }

        // The confirmation shows the payout from infoBreakMoney formatted as currency.
        DialogUtils.alertYesNo((AppCompatActivity) getActivity(),
                getString(R.string.change_to_money), getString(R.string.message_change_to_money,
                        MathUtils.formatUSACurrency(profit)), new DialogUtils.OnAlertDialogListener() {

            @Override
            public void onOk(final String value) {
                // Breaking is a delete request; the server pays out and the list reloads on
                // success.
                requestStockDelete(item.getId());
            }

            @Override
            public void onCancel(final String value) {
            }
        }).show();
    }

    /**
     * An alert dialog used to upgrade an object.
     *
     * @param item The object to be upgraded.
     * @param safe 1 for the safe upgrade procedure, 0 otherwise.
     */
    private void dialogUpgradeItem(final Item item, final Integer safe) {
        // Without an attached fragment nothing is shown.
        if (getActivity() == null || !isAdded()) return;

        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        // Plain cost is the upgrade_price preference times quality; safe cost is (quality + 1)
        // times that, e.g. preference 100 and quality 3 give 300 plain and 4 * 300 = 1200 safe.
        final Float upgrade_price = (Integer) applicationContext.getPreference("int", "upgrade_price", 0) * (float) item.getQuality();
        final Float upgrade_price_safe = ((float) item.getQuality() + 1.0f) * upgrade_price;

        // The money shown is the locally stored balance, the same value requestStockUpgrade checks
        // before sending.
        final Float money = (Float) applicationContext.getPreference("float", "money", 0.0f);

        // Items on sale cannot be upgraded; the method returns without any message.
        if (item.getState().equals(Item.SALE)) {
            return;
        }

        // The message takes the balance, the current quality and the cost that matches the chosen
        // mode.
        DialogUtils.alertYesNo((AppCompatActivity) getActivity(),
                getString(R.string.upgrade_item), getString(safe == 1 ?
                        R.string.message_upgrade_item_safe : R.string.message_upgrade_item,
                        MathUtils.formatUSACurrency(money), item.getQuality(),
                        MathUtils.formatUSACurrency(safe == 1 ? upgrade_price_safe : upgrade_price)),

                new DialogUtils.OnAlertDialogListener() {

                    @Override
                    public void onOk(final String value) {
                        // The same cost shown to the user is passed on for the local money check,
                        // together with the safe flag.
                        requestStockUpgrade(item, safe == 1 ? upgrade_price_safe : upgrade_price, safe);
                    }

                    @Override
                    public void onCancel(final String value) {
                    }

                }).show();
    }

    /**
     * An alert dialog used to gift an object to certain player.
     *
     * @param item The object to be gifted.
     */
    private void dialogGiftTo(final Item item) {
        // Items on sale cannot be gifted; both guards return without any message.
        if (getActivity() == null || !isAdded()) return;
        if (item.getState().equals(Item.SALE)) return;

        // The typed text is used as the recipient name without trimming.
        DialogUtils.alertInputTextDialog((AppCompatActivity) getActivity(),
                getString(R.string.gift_to), getString(R.string.message_gift_to), getString(R.string.name),
                new DialogUtils.OnAlertDialogListener() {

                    @Override
                    public void onOk(final String value) {
                        // Name check
                        if (value.length() > 0) {
                            // Any non-empty name is sent; the server answer tells whether the user
                            // exists.
                            requestStockGift(item.getId(), value);
                        } else {
                            // An empty name sends nothing.
                            Toast.makeText(getActivity(), R.string.alert_field_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel(final String value) {
                    }
                }).show();
    }

    /**
     * Callback method to update the user's stats from the items in the inventory.
     *
     * @param str    Strength is a physical attribute of the user.
     * @param dex    Dexterity is a physical attribute of the user.
     * @param mnd    Mind is a physical attribute of the user.
     * @param con    Constitution is a physical attribute of the user.
     * @param rocket The name of the rocket launcher.
     */
    private synchronized void updateStats(final Integer str, final Integer dex, final Integer mnd,
                                          final Integer con, final String rocket) {
        // Stats are forwarded only while attached, and only to a parent that is a PlayerFragment.
        if (getActivity() == null || !isAdded()) return;

        try {
            // A parent of another type makes the cast throw; the exception is ignored and the
            // stats are simply not shown.
            final PlayerFragment f = (PlayerFragment) getParentFragment();
            if (f != null) {
                f.updateStats(str, dex, mnd, con, rocket);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Requests to the server the list of equipped objects by the user, then the list of objects
     * in the inventory.
     *
     * @param changed Passed to the activity indicator of the parent fragment.
     */
    public synchronized void updateEquip(final boolean changed) {
        // Entry point for loads from the delayed start and from onRefresh; changed is passed on to
        // the parent's activity indicator.
        if (getActivity() == null || !isAdded()) return;

        // Already initiate from local
        if (alreadyInit) {
            // Request to server
            requestStockUserList(changed);
            // After the first load the slot IDs are kept locally, so only the stock list is
            // fetched.
            return;
        }

        // Each request uses its own task object.
        final SimpleHttpTask task = new SimpleHttpTask();

        // Activity indicator
        setActIndVisibility(true, changed);

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        // A missing user_id preference defaults to 0 and is placed in the request path.
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        // The same key encrypts the request data through DataPack and decrypts the response.
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Arrange data
        final DataPack dataPack = new DataPack();
        // The request carries one fixed field; the server tells the request apart by the path with
        // the user ID.
        dataPack.put("Null", "0");

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/equip/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            // Any answer other than null or "KO" is taken as encrypted slot data.
            @Override
            public void onResponse(String response) {
                // Answers after the fragment has left are dropped without touching views.
                if (!isAdded()) return;

                // Connection OK
                if (response != null && !response.equals("KO")) {
                    // mEquipIds is cleared before parsing, so a decrypt or JSON error leaves it
                    // with fewer than six entries and requestEquipUpdate then refuses to run until
                    // a later slot fetch succeeds.
                    try {
                        // Decrypt response
                        mEquipIds.clear();
                        // Decryption uses the stored key; any exception it throws goes to the
                        // catch below.
                        response = EncryptionUtils.decrypt(key, response);
                        final JSONObject json = new JSONObject(response);
                        // Each getInt throws JSONException when a slot field is missing or not a
                        // number, which sends control to the error branch.
                        final Integer head = json.getInt("SlotHead");
                        final Integer left_hand = json.getInt("SlotLeftHand");
                        final Integer right_hand = json.getInt("SlotRightHand");
                        final Integer body = json.getInt("SlotBody");
                        final Integer foot = json.getInt("SlotFoot");
                        final Integer item = json.getInt("SlotItem");

                        // The add order fixes the slot numbers: 0 head, 1 left hand, 2 right hand,
                        // 3 body, 4 foot, 5 item.
                        mEquipIds.add(head);
                        mEquipIds.add(left_hand);
                        mEquipIds.add(right_hand);
                        mEquipIds.add(body);
                        mEquipIds.add(foot);
                        mEquipIds.add(item);

                        // Request to server
                        requestStockUserList(changed);

                    } catch (final Exception e) {
                        // Server error
                        setActIndVisibility(false);
                        // The swipe spinner must be stopped here, because on this path
                        // requestStockUserList is never reached and alreadyInit stays false, so
                        // the next refresh fetches the slots again.
                        mSwipeLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Connection fail
                else {
                    // Server error
                    setActIndVisibility(false);
                    // A "KO" or null answer is handled like a failed connection.
                    mSwipeLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                // Network failure leaves alreadyInit false as well.
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                mSwipeLayout.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // The answer arrives later through the listener; nothing after this waits for it.
        task.execute(request);
    }

    /**
     * Test if the level of an item is sufficient to be equipped.
     *
     * @param level The level of an item.
     *
     * @return {@code True} if the level of the item is sufficient, {@code False} otherwise.
     */
    private boolean isLevelOK(final Integer level) {
        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        // exp defaults to 1 and item_gap to 10 when missing; currentLevel turns experience into
        // the player's level.
        final Integer exp = (Integer) applicationContext.getPreference("int", "exp", 1);
        final Integer item_gap = (Integer) applicationContext.getPreference("int", "item_gap", 10);
        final Integer max_level = applicationContext.currentLevel(exp);

        // An item may be at most item_gap levels above the player, e.g. level 25 with player level
        // 12 and gap 10 fails since 13 > 10; any level at or below the player's passes.
        return level - max_level <= item_gap;
    }

    /**
     * Complete the list of objects in the inventory with the information downloaded from the server.
     *
     * @param items A JSONArray containing the list of objects in the inventory.
     *
     * @throws JSONException If an entry of the list is malformed.
     */
    private void addItemToDataSource(final JSONArray items) throws JSONException {
        // Catalogue of base items keyed by name, from the application object; each stock entry is
        // completed from its entry.
        final HashMap<String, Parcelable> mItemData = ((Revenge) getActivity().getApplicationContext()).getItemData();

        // Expects mDataSource and mItemIds to have been cleared by the caller, since entries are
        // appended.
        for (int i = 0; i < items.length(); i++) {
            final JSONObject json = items.getJSONObject(i);

            // getInt and getString throw JSONException for missing or wrong fields, ending the
            // whole load in the caller's catch.
            final Integer id = json.getInt("ID");
            final String name = json.getString("Name");
            final Integer quality = json.getInt("Quality");
            final Integer str = json.getInt("Str");
            final Integer dex = json.getInt("Dex");
            final Integer mnd = json.getInt("Mnd");
            final Integer con = json.getInt("Con");
            final Integer user_id = json.getInt("UserID");
            // The price comes as text and is parsed with Float.valueOf; a non-numeric value throws
            // NumberFormatException, which the caller's catch-all handles like a JSON error.
            final Float price = Float.valueOf(json.getString("Price"));

            // Stock entries whose name is not in the catalogue are skipped, yet the caller's count
            // still includes them.
            final Item baseItem = (Item) mItemData.get(name);
            if (baseItem == null) {
                // Item data not found
                continue;
            }

            // The slot index and level check feed getState, so the grouping depends on mEquipIds
            // having been loaded first.
            final Integer slot = getIndex(id);
            final boolean levelOk = isLevelOK(quality - 1);
            final Integer state = getState(slot, levelOk, price);

            // Only the per-stock fields come from the server; the rest comes from completeItem
            // below.
            final Item item = new Item(id, name, "", "", quality, 0, str, mnd, dex, con, user_id, price, state);
            item.setSlot(slot);
            // Fills the remaining fields from the catalogue entry of the same name.
            item.completeItem(baseItem);

            mDataSource.add(item);
            // Records the ID so clearEquipIds can tell which slot IDs are still owned.
            mItemIds.add(item.getId());
        }

        if (mDataSource.size() > 0) {
            // Two stable sorts: by type number first, then by order, giving order as the main key
            // and type number for ties.
            Collections.sort(mDataSource, comparatorItem);
            Collections.sort(mDataSource, comparator);
            // Headers are only added when at least one item was loaded; an empty stock leaves the
            // list empty.
            addHeaderToDataSource();
        }
    }

    /**
     * Adds items categories as header in the list of the user's inventory.
     */
    private void addHeaderToDataSource() {

        // Splits the sorted list by state into three groups, keeping the sort order within each.
        final ArrayList<Item> mDataSourceEquipped = new ArrayList<Item>();
        final ArrayList<Item> mDataSourceNotEquipped = new ArrayList<Item>();
        final ArrayList<Item> mDataSourceSale = new ArrayList<Item>();

        Item item;
        final int size = mDataSource.size();
        // Items whose state is none of the three are left out of the final list.
        for (int i = 0; i < size; i++) {
            item = mDataSource.get(i);

            if (item.getState().equals(Item.EQUIPPED)) {
                mDataSourceEquipped.add(item);
            } else if (item.getState().equals(Item.FREE)) {
                mDataSourceNotEquipped.add(item);
            } else if (item.getState().equals(Item.SALE)) {
                mDataSourceSale.add(item);
            }
        }

        if (mDataSourceEquipped.size() > 0) {
            // The count is taken before padding so the header shows only real items.
            final int countEquip = mDataSourceEquipped.size();

            // Use dummy to align header to left
            for (int i = 0; i < (mColumns - 1); i++) {
                // Fillers are inserted at the front and the header is inserted before them, giving
                // header followed by mColumns - 1 fillers, one full row when each cell spans one
                // column.
                mDataSourceEquipped.add(0, new Item(""));
            }

            final Item header = new Item("");
            // The equipped header shows the count against the six slots, e.g. " (3 / 6)".
            header.setName(getString(R.string.header_equipped) + " (" + countEquip +
                    " / 6)");

            mDataSourceEquipped.add(0, header);

            // Use dummy to complete last row
            if (countEquip % mColumns != 0) {
                for (int i = 0; i < mColumns - (countEquip % mColumns); i++) {
                    mDataSourceEquipped.add(new Item(""));
                }
            }
        }

        // The unequipped group is built the same way, without the "/ 6" total.
        if (mDataSourceNotEquipped.size() > 0) {
            final int countNotEquip = mDataSourceNotEquipped.size();

            // Use dummy to align header to left
            for (int i = 0; i < (mColumns - 1); i++) {
                mDataSourceNotEquipped.add(0, new Item(""));
            }

            final Item header = new Item("");
            header.setName(getString(R.string.header_not_equipped) + " (" + countNotEquip + ")");

            mDataSourceNotEquipped.add(0, header);

            // Use dummy to complete last row
            if (countNotEquip % mColumns != 0) {
                for (int i = 0; i < mColumns - (countNotEquip % mColumns); i++) {
                    mDataSourceNotEquipped.add(new Item(""));
                }
            }
        }

        // The sale group is last, so its final row is not padded.
        if (mDataSourceSale.size() > 0) {
            final int countSale = mDataSourceSale.size();

            // Use dummy to align header to left
            for (int i = 0; i < (mColumns - 1); i++) {
                mDataSourceSale.add(0, new Item(""));
            }

            final Item header = new Item("");
            header.setName(getString(R.string.header_sell) + " (" + countSale + ")");

            mDataSourceSale.add(0, header);
        }

        // Final order is equipped, then unequipped, then on sale.
        final ArrayList<Item> aux = new ArrayList<Item>();
        aux.addAll(mDataSourceEquipped);
        aux.addAll(mDataSourceNotEquipped);
        aux.addAll(mDataSourceSale);

        // Replaces the contents in place so the adapter keeps seeing the same list object.
        mDataSource.clear();
        mDataSource.addAll(aux);
    }

    /**
     * Requests to the server the list of objects in the user's inventory and recalculates the total
     * stats of the user.
     *
     * @param changed Passed to the activity indicator of the parent fragment.
     */
    private synchronized void requestStockUserList(final boolean changed) {
        // Reloads the stock and redraws the grid; every action request ends up here to show the
        // server's new state.
        if (getActivity() == null || !isAdded()) return;

        // Each call creates its own task; two overlapping calls each clear and fill the shared
        // lists when their answers arrive.
        final SimpleHttpTask task = new SimpleHttpTask();

        // Activity indicator
        setActIndVisibility(true, changed);

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        // Uses the same user ID, key and server preferences as updateEquip.
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Arrange data
        final DataPack dataPack = new DataPack();
        // The request carries one fixed field; the stock path with the user ID tells the server
        // what is asked.
        dataPack.put("Null", "0");

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/stock/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            // Clears the lists first, so a failed answer leaves the grid empty rather than showing
            // stale items.
            @Override
            public void onResponse(final String response) {
                // Answers after detachment are dropped, and alreadyInit then stays as it was.
                if (!isAdded()) return;

                // Reset
                mDataSource.clear();
                mItemIds.clear();

                // Connection OK
                int count = 0;
                // Stays true for null or "KO" answers too, so calculateStats then pushes zero
                // stats from the empty list.
                boolean valid = true;
                // Any response other than null or "KO" is treated as data. A parse failure
                // empties the list and shows an error, and the stats are not pushed.
                if (response != null && !response.equals("KO")) {
                    try {
                        // Decrypt response
                        final String data = EncryptionUtils.decrypt(key, response);
                        // Set data to adapter
                        final JSONArray items = new JSONArray(data);
                        // The count shown is the raw number of server entries, including any
                        // skipped by addItemToDataSource.
                        count = items.length();
                        // Builds the items and inserts headers; an exception here leaves partial
                        // entries that the catch below clears.
                        addItemToDataSource(items);

                    } catch (final Exception e) {
                        // Server error
                        valid = false;
                        // Resets the count so the label shows "0 / max_items" after an error.
                        count = 0;
                        mDataSource.clear();
                        mItemIds.clear();
                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Connection fail
                else {
                    // Server error
                    Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                            Toast.LENGTH_SHORT).show();
                }

                // Refresh list
                mListView.getAdapter().notifyDataSetChanged();

                // Player data
                final Integer max_items = (Integer) applicationContext.getPreference("int", "max_items", 0);
                // Example: 7 entries and a max_items preference of 20 display "7 / 20"; a missing
                // preference shows "/ 0".
                final String num = (count) + " / " + max_items;
                mNumberText.setText(num);

                // Stats are recomputed from the items just loaded and sent to the parent.
                if (valid) calculateStats();

                // Activity indicator
                setActIndVisibility(false);
                mSwipeLayout.setRefreshing(false);
                // Set whatever the answer, so later refreshes skip the slot fetch in updateEquip.
                alreadyInit = true;
            }

            @Override
            public void onFail() {
                // On network failure the previous list contents stay as they were, since nothing
                // was cleared yet.
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                mSwipeLayout.setRefreshing(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();

                // Also set on failure, so a slot fetch that succeeded is not repeated.
                alreadyInit = true;
            }
        });

        task.execute(request);
    }

    /**
     * Calculates the total stats of the user obtained by the equipment.
     */
    private void calculateStats() {
        // Sums the four stats over equipped items only, and passes along the name of an equipped
        // item called Bazooka.
        Integer str = 0;
        Integer dex = 0;
        Integer mnd = 0;
        Integer con = 0;
        String rocket = "";

        // With no list all totals stay 0 and the rocket name stays empty.
        if (mDataSource != null) {
            for (final Item item : mDataSource) {
                // State is EQUIPPED only when the item is in a slot, passes the level check and
                // has price 0, so such items add nothing.
                if (item.getState().equals(Item.EQUIPPED)) {
                    str += item.getStr();
                    dex += item.getDex();
                    mnd += item.getMnd();
                    con += item.getCon();

                    // The match ignores case; the stored name is passed on as it is, and if
                    // several match the last one wins.
                    if (item.getName().equalsIgnoreCase("Bazooka")) {
                        rocket = item.getName();
                    }
                }
            }
        }

        // Send update to parent
        updateStats(str, dex, mnd, con, rocket);

    }

    /**
     * Determines which objects in the list of equipped ones are still available for the user.
     */
    private void clearEquipIds() {
        // Empties each slot whose ID is not in the loaded stock, e.g. [12, 0, 40, 0, 0, 0] after
        // item 40 was gifted becomes [12, 0, 0, 0, 0, 0]. Slots already 0 stay 0.
        if (mEquipIds != null) {
            for (int i = 0; i < mEquipIds.size(); i++) {
                final Integer id = mEquipIds.get(i);
                if (!mItemIds.contains(id)) {
                    mEquipIds.set(i, 0);
                }
            }
        }
    }

    /**
     * Requests to the server an update of an object in the list of items in the user's inventory.
     *
     * @param stock_id The object identifier.
     * @param price    The new price of the object.
     */
    private void requestStockUpdate(final Integer stock_id, final Float price) {
        // Sets or removes an auction price; price 0 withdraws the item.
        if (getActivity() == null || !isAdded()) return;

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Current city
        final String city = applicationContext.getCity();
        // Only city and country are checked for emptiness; the admin area is sent as it is.
        final String adminArea = applicationContext.getAdminArea();
        final String country = applicationContext.getCountry();

        // Show error if location or country empty
        if (city.isEmpty() || country.isEmpty()) {
            // Hides the indicator and returns before any request when the location is unknown.
            setActIndVisibility(false);
            // The message asks for location and country data before selling.
            Toast.makeText(getActivity(), getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Activity indicator
        setActIndVisibility(true);

        // The task is only created once the location check has passed.
        final SimpleHttpTask task = new SimpleHttpTask();

        // Arrange data
        final DataPack dataPack = new DataPack();
        // The item, the current location and the price are sent together; String.valueOf writes a
        // float such as 12.5 as "12.5".
        dataPack.put("StockID", stock_id.toString());
        dataPack.put("Location", city);
        dataPack.put("AdminArea", adminArea);
        dataPack.put("Country", country);
        dataPack.put("Price", String.valueOf(price));

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/stock_update/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            // Reloads the list for every answer, success or not, and the reload hides the
            // indicator when it finishes.
            @Override
            public void onResponse(final String response) {
                // Answers after detachment are dropped and the indicator stays as it was.
                if (!isAdded()) return;

                // Request to server
                requestStockUserList(true);

                // Connection OK
                if (response != null && response.equals("OK")) {
                    // Only "OK" counts as success; any other answer shows the not-in-stock
                    // message.
                    Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                }

                // Connection fail
                else {
                    // Error
                    Toast.makeText(getActivity(), getString(R.string.alert_not_item_in_stock),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure hides the indicator itself, as no reload runs.
            @Override
            public void onFail() {
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();
            }

        });

        task.execute(request);
    }

    /**
     * Requests to the server to remove an object of the list of items in the user's inventory.
     *
     * @param stock_id The object identifier.
     */
    private void requestStockDelete(final Integer stock_id) {
        // Sends the break request; the payout is decided on the server.
        if (getActivity() == null || !isAdded()) return;

        final SimpleHttpTask task = new SimpleHttpTask();

        // Activity indicator
        setActIndVisibility(true);

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Arrange data
        final DataPack dataPack = new DataPack();
        // Only the stock ID is sent.
        dataPack.put("StockID", stock_id.toString());

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/stock_delete/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(final String response) {
                // Answers after detachment are dropped.
                if (!isAdded()) return;

                // Connection OK
                if (response != null && response.equals("OK")) {
                    // Records the conversion through the application's event tracking before the
                    // reload.
                    applicationContext.trackEvent("inventory", "convert money", "");

                    // Request to server
                    requestStockUserList(true);

                    // The reload hides the indicator when it ends.
                    Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                }

                // Not operation
                else if (response != null && response.equals("NOT_OP")) {
                    // "NOT_OP" and any other answer both hide the indicator and show the same
                    // error.
                    setActIndVisibility(false);
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }

                // Connection fail
                else {
                    // Error
                    setActIndVisibility(false);
                    // Without a reload the indicator must be hidden here.
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure hides the indicator and reports a generic error.
            @Override
            public void onFail() {
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);
    }

    /**
     * Requests to the server to upgrade an object in the user's inventory.
     *
     * @param item  The object to be upgraded.
     * @param price The cost of the upgrade.
     * @param safer The type of the upgrade.
     */
    private void requestStockUpgrade(final Item item, final Float price, final Integer safer) {
        // Upgrades one item; the server decides whether it succeeds or breaks it.
        if (getActivity() == null || !isAdded()) return;

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();

        // Check money
        final Float money = (Float) applicationContext.getPreference("float", "money", 0.0f);
        // Local check before sending: with money 250 and price 300 the upgrade is refused; a
        // balance of 0 or less is refused even when the price is 0.
        if (money <= 0 || money - price < 0) {
            // Nothing is sent when the local balance is too low.
            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
            return;
        }

        // Activity indicator
        setActIndVisibility(true);

        // The task and indicator are only set up once the money check has passed.
        final SimpleHttpTask task = new SimpleHttpTask();

        // Global data
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Arrange data
        final DataPack dataPack = new DataPack();
        // Safe is sent as "0" or "1", as String.valueOf writes the Integer.
        dataPack.put("StockID", item.getId().toString());
        dataPack.put("Safe", String.valueOf(safer));

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/stock_upgrade/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(final String response) {
                // Answers after detachment are dropped.
                if (!isAdded()) return;

                // Connection OK
                if (response != null && response.equals("OK")) {
                    // Request to server
                    final Handler handler = new Handler();
                    // Waits one second before reloading and showing the notice; the runnable
                    // checks attachment again because the fragment may have left.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null && isAdded()) {
                                // Request to server
                                requestStockUserList(true);

                                // If the achievement named by gs_reward19 is not yet done
                                // according to isDone, "reward19_pending" is recorded through
                                // setPending.
                                final boolean reward19 = applicationContext.isDone(getString(R.string.gs_reward19));
                                if (!reward19) {
                                    applicationContext.setPending("reward19_pending");
                                }

                                // Show notice
                                CustomDialog.alertNotice((AppCompatActivity) getActivity(),
                                        getString(R.string.title_picciotti),
                                        getString(R.string.alert_upgrade), getString(R.string.alert_item_upgrade),
                                        true, null).show();
                            }
                        }
                    }, 1000);
                }

                // Low money
                else if (response != null && response.equals("NOT_MONEY")) {
                    // The server's balance check can fail even after the local one passed.
                    setActIndVisibility(false);
                    Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                }

                // Not operation
                else if (response != null && response.equals("NOT_OP")) {
                    // "NOT_OP" only hides the indicator and shows an error, without a reload.
                    setActIndVisibility(false);
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }

                // Not item
                else if (response != null && response.equals("NOT_ITEM")) {
                    // Request to server
                    requestStockUserList(true);
                    // The item is no longer in stock, so the list reloads to drop it.
                    Toast.makeText(getActivity(), getString(R.string.alert_not_item_in_stock),
                            Toast.LENGTH_SHORT).show();
                }

                // Not upgrade
                else if (response != null && response.equals("NOT_UPGRADE")) {
                    // Request to server
                    final Handler handler = new Handler();
                    // The upgrade failed; after one second the list reloads and a notice shows the
                    // break payout.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The same attachment check as the success branch.
                            if (getActivity() != null && isAdded()) {
                                // Request to server
                                requestStockUserList(true);

                                // Player data
                                final Float broken = infoBreakMoney(item.getQuality());

                                // Show notice
                                CustomDialog.alertNotice((AppCompatActivity) getActivity(),
                                        getString(R.string.title_picciotti),
                                        getString(R.string.alert_not_upgrade),
                                        getString(R.string.alert_item_broken, MathUtils.formatUSACurrency(broken)),
                                        false, null).show();
                            }
                        }
                    }, 1000);
                }

                // Connection fail
                else {
                    // Error
                    setActIndVisibility(false);
                    // Any other answer only hides the indicator and shows an error.
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure hides the indicator and reports a generic error.
            @Override
            public void onFail() {
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);
    }

    /**
     * Requests to the server to shipping remotely an object in the user's inventory to certain user.
     *
     * @param stock_id The object identifier.
     * @param name     The name of the user.
     */
    private void requestStockGift(final Integer stock_id, final String name) {
        // Sends a gift of one stock item to the named player.
        if (getActivity() == null || !isAdded()) return;

        // Activity indicator
        setActIndVisibility(true);

        final SimpleHttpTask task = new SimpleHttpTask();

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Arrange data
        final DataPack dataPack = new DataPack();
        // The name is sent as the user typed it.
        dataPack.put("StockID", stock_id.toString());
        dataPack.put("Name", name);

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/stock_gift/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(final String response) {
                // Answers after detachment are dropped.
                if (!isAdded()) return;

                // Connection OK
                if (response != null && response.equals("OK")) {
                    // Records the gift through the application's event tracking before the reload.
                    applicationContext.trackEvent("inventory", "gift", "");

                    // Request to server
                    requestStockUserList(true);
                    Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                }

                // Not user
                else if (response != null && response.equals("NOT_USER")) {
                    // Error
                    setActIndVisibility(false);
                    // "NOT_USER" means the name matched no player; nothing reloads.
                    Toast.makeText(getActivity(), getString(R.string.alert_not_user), Toast.LENGTH_SHORT).show();
                }

                // Not stock
                else if (response != null && response.equals("NOT_STOCK")) {
                    // Error
                    setActIndVisibility(false);
                    // "NOT_STOCK" shows an error that includes the typed name.
                    Toast.makeText(getActivity(), getString(R.string.alert_gift_error, name),
                            Toast.LENGTH_SHORT).show();
                }

                // Connection fail
                else {
                    // Error
                    setActIndVisibility(false);
                    // Any other answer only hides the indicator and shows an error.
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure hides the indicator and reports a generic error.
            @Override
            public void onFail() {
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);
    }

    /**
     * Requests to the server to equip/un-equip an object in the user's inventory.
     *
     * @param stock_id The object identifier.
     * @param slot     The type (or slot) of the object.
     */
    private void requestEquipUpdate(final Integer stock_id, final int slot) {
        // Object not in an equipment slot
        if (slot == -1) {
            // Slot -1 comes from an item in no slot, such as unequipping an item that is not
            // equipped; nothing is sent.
            return;
        }

        // Returns without touching mEquipIds when detached.
        if (getActivity() == null || !isAdded()) return;

        // Activity indicator
        setActIndVisibility(true);

        final SimpleHttpTask task = new SimpleHttpTask();

        // Global data
        final Revenge applicationContext = (Revenge) getActivity().getApplicationContext();
        final Integer user_id = (Integer) applicationContext.getPreference("int", "user_id", 0);
        final String key = applicationContext.getPreference("string", "key", "").toString();

        // Defaults for the six slot fields, replaced below by the current slot IDs.
        Integer head = 0;
        Integer left_hand = 0;
        Integer right_hand = 0;
        Integer body = 0;
        Integer foot = 0;
        Integer item = 0;

        // Build param
        if (mEquipIds == null || mEquipIds.size() != 6) {
            // With fewer or more than six slot IDs, for example after a failed slot parse, the
            // full slot set cannot be built, so nothing is sent.
            setActIndVisibility(false);
            Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (mEquipIds != null && mEquipIds.size() == 6) {
            // Clear ids
            clearEquipIds();

            // Copies the six current slot IDs after clearEquipIds has zeroed those no longer in
            // stock.
            head = mEquipIds.get(0);
            left_hand = mEquipIds.get(1);
            right_hand = mEquipIds.get(2);
            body = mEquipIds.get(3);
            foot = mEquipIds.get(4);
            item = mEquipIds.get(5);

            // Changes
            if (slot == 0) {
                // The slot number chooses which field takes the new ID; unequipping passes 0.
                // mEquipIds is then changed locally before any answer arrives.
                head = stock_id;
            } else if (slot == 1) {
                left_hand = stock_id;
            } else if (slot == 2) {
                right_hand = stock_id;
            } else if (slot == 3) {
                body = stock_id;
            } else if (slot == 4) {
                foot = stock_id;
            } else if (slot == 5) {
                item = stock_id;
            }

            // mEquipIds update
            mEquipIds.set(slot, stock_id);
        }

        // Arrange data
        final DataPack dataPack = new DataPack();
        // All six slots are sent every time, not just the changed one.
        dataPack.put("SlotHead", head.toString());
        dataPack.put("SlotLeftHand", left_hand.toString());
        dataPack.put("SlotRightHand", right_hand.toString());
        dataPack.put("SlotBody", body.toString());
        dataPack.put("SlotFoot", foot.toString());
        dataPack.put("SlotItem", item.toString());

        // Communication protocol
        final SimpleHttpRequest request = new SimpleHttpRequest("post",
                "https://" + applicationContext.getPreference("string", "server", "") + "/equip_update/"
                        + user_id);

        // Pack data
        request.setParam("Data", dataPack.getData(key));

        // Result listener
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            // Any answer other than null or "KO" counts as success and reloads the list.
            @Override
            public void onResponse(final String response) {
                // Answers after detachment are dropped, leaving only the local slot change.
                if (!isAdded()) return;

                // Connection OK
                if (response != null && !response.equals("KO")) {
                    // Request to server
                    requestStockUserList(true);
                    // The reload hides the indicator when it ends.
                    Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                }

                // Connection fail
                else {
                    // Error
                    setActIndVisibility(false);
                    // A "KO" or null answer only hides the indicator; the local slot change made
                    // before sending stays.
                    Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure also keeps the local slot change.
            @Override
            public void onFail() {
                if (!isAdded()) return;

                // Connection fail
                setActIndVisibility(false);
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);
    }

    @Override
    public void onRefresh() {
        // Posting defers the load to a later pass of the main loop; false tells the parent's
        // indicator that this load is not a change.
        new Handler().post(new Runnable() {
            public void run() {
                // Checked again because the fragment may have left before the posted task runs.
                if (getActivity() == null || !isAdded()) return;

                // Request to server
                updateEquip(false);
            }
        });
    }

    /**
     * Callback method responsible for activity indicator visibility.
     */
    private void setActIndVisibility(final boolean visible) {
        // Single-argument form used by the action requests.
        if (getActivity() == null || !isAdded()) return;

        try {
            // A parent of another type makes the cast throw; the exception is ignored and no
            // indicator is shown.
            final PlayerFragment f = (PlayerFragment) getParentFragment();
            if (f != null) {
                f.setActIndVisibility(visible);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Callback method responsible for activity indicator visibility.
     */
    private void setActIndVisibility(final boolean visible, final boolean indicator) {
        // Form used by the list loads; indicator carries the changed flag through to the parent.
        if (getActivity() == null || !isAdded()) return;

        try {
            // Same cast and ignored exception as the single-argument form.
            final PlayerFragment f = (PlayerFragment) getParentFragment();
            if (f != null) {
                f.setActIndVisibility(visible, indicator);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Tutorial pool for this fragment
     */
    public void poolOk(final boolean logged) {
        // Called from outside with the login state; nothing happens while detached.
        if (getActivity() == null || !isAdded()) return;

        // The help overlay is only shown for a logged-in user, on the root view cast to
        // FrameLayout.
        if (logged) {
            // Show the help for this fragment
            HelpManager.helpItem(this, (FrameLayout) mRootView);
        }
    }

    /**
     * Public hook with no action here.
     */
    public void poolFail() {
    }

    /**
     * Public hook with no action here.
     */
    public void didAppear() {
    }
}
