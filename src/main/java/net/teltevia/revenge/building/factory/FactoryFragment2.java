/*
 * Shows a factory's materials in a swipe-to-refresh list and lets the user either set their sell
 * prices or buy units, each through an HTTP post. newInstance stores the list, coordinates and
 * owner id in the arguments, and onViewCreated reads them back. A row tap does anything only while
 * mEnabled is true. If the stored user id equals mStClanId, the tap leads to the price dialog
 * (dialogBoss), otherwise to the buy dialog (dialogShop). Both dialogs end in requestPrice or
 * requestBuy, whose responses call refreshAll on the hosting FactoryActivity. The same mDataSource
 * list is handed to MatAdapter, so edits made in place show after notifyDataSetChanged.
 */
package net.teltevia.revenge.building.factory;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

public class FactoryFragment2 extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mListView;

    /**
     * Rows shown by MatAdapter. This is the same list instance the adapter holds, not a copy, so
     * changes here need only a notifyDataSetChanged to appear.
     */
    private ArrayList<Mat> mDataSource;

    /**
     * Gates row taps. It is reset to false in onViewCreated and only becomes true through
     * refresh(true), so taps are ignored until such a refresh happens.
     */
    private boolean mEnabled = false;

    /**
     * Compared with the stored "user_id" preference to decide whether the user may set prices
     * (equal) or only buy (different).
     */
    private Integer mStClanId;

    /**
     * Coordinates sent as "Lat" and "Lon" with every price and buy request.
     */
    private double mLat;
    private double mLon;

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, which is why
     * all inputs travel in the arguments bundle.
     */
    public FactoryFragment2() {

    }

    /**
     * stClanId is unboxed by putInt, so it must not be null. The list is stored as a parcelable
     * list, so each Mat has to be Parcelable.
     */
    public static FactoryFragment2 newInstance(ArrayList<Mat> dataSource, double lat, double lon, Integer stClanId) {

        Bundle args = new Bundle();
        args.putParcelableArrayList("mDataSource", dataSource);
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        args.putInt("st_clan_id", stClanId);

        FactoryFragment2 fragment = new FactoryFragment2();
        fragment.setArguments(args);

        return fragment;

    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_factory2, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // Without arguments the fragment falls back to an empty list, coordinates 0,0 and owner id
        // 0.
        if (args != null) {

            mDataSource = args.getParcelableArrayList("mDataSource");

            mLat = args.getDouble("lat");
            mLon = args.getDouble("lon");

            mStClanId = args.getInt("st_clan_id");

        } else {

            mDataSource = new ArrayList<>();

            mLat = 0;
            mLon = 0;

            mStClanId = 0;

        }

        // Taps stay disabled until refresh(true) is called.
        mEnabled = false;

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red,
                R.color.dark_red);

        mSwipeLayout.setOnRefreshListener(this);

        mListView = (RecyclerView) view.findViewById(R.id.listData);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        mListView.setLayoutManager(linearLayoutManager);

        // The RecyclerView's own size is declared independent of adapter content, so data changes
        // don't trigger a relayout of the list itself.
        mListView.setHasFixedSize(true);

        // initAdapter returns null when the fragment is detached. In that case no click listener
        // is installed below.
        final MatAdapter listAdapter = initAdapter();

        mListView.setAdapter(listAdapter);

        mListView.setItemAnimator(new DefaultItemAnimator());

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        if (listAdapter != null) {

            listAdapter.setOnAdapterClickListener(new MatAdapter.OnAdapterClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {

                }

                @Override
                public void onItemClick(View view, int position) {

                    // Only material rows ever reach this callback, because MatAdapter gives header
                    // rows a null click listener.
                    if (mEnabled) {

                        final Mat mat = mDataSource.get(position);

                        Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);

                        // Owner branch. For example, with stored user_id 42 and mStClanId 42 the
                        // tap goes to pricing, and with 42 against 7 it goes straight to
                        // dialogShop.
                        if (mStClanId.intValue() == userId.intValue()) {

                            float matPrice = mat.getPrice().floatValue();

                            // An owner whose material has stock and a positive price picks between
                            // repricing and buying. Otherwise only repricing is offered.
                            if (mat.getNum().intValue() > 0 && matPrice > 0) {

                                ArrayList<String> alertChoice = new ArrayList<>();

                                alertChoice.add(getString(R.string.title_set_price));
                                alertChoice.add(getString(R.string.title_buy));

                                DialogUtils.alertChoiceDialog((AppCompatActivity) getActivity(), getString(R.string.title_choices), alertChoice, new DialogUtils.OnAlertDialogListener() {
                                    @Override
                                    public void onOk(String input) {

                                        // The chosen label is compared with the set-price label
                                        // text, so any other choice buys.
                                        if (input.equals(getString(R.string.title_set_price)))
                                            dialogBoss(mat);
                                        else
                                            dialogShop(mat, position);

                                    }

                                    @Override
                                    public void onCancel(String input) {

                                    }
                                }).show();

                            } else
                                dialogBoss(mat);

                        } else
                            dialogShop(mat, position);

                    }

                }
            });

        }

    }

    private void dialogBoss(final Mat mat) {

        if (getActivity() != null && isAdded()) {

            DialogUtils.alertInputDecimalDialog((AppCompatActivity) getActivity(), mat.getName(), getString(R.string.message_sell_mat), getString(R.string.money), new DialogUtils.OnAlertDialogListener() {

                @Override
                public void onOk(String input) {

                    String priceTmp = "0";

                    if (input != null && !input.isEmpty()) {

                        priceTmp = input;

                    }

                    // An empty input becomes price 0, while text that is not a number (a lone
                    // ".") is refused with a message. The Mat is edited in place inside the shared
                    // list, so the nine prices sent below already include the new one.
                    try {
                        mat.setPrice(Float.parseFloat(priceTmp));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), getString(R.string.alert_number_error), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Materials sit at positions 1..9, position 0 is the header row
                    if (mDataSource.size() >= 10) {

                        Mat mat1 = mDataSource.get(1);
                        Mat mat2 = mDataSource.get(2);
                        Mat mat3 = mDataSource.get(3);
                        Mat mat4 = mDataSource.get(4);
                        Mat mat5 = mDataSource.get(5);
                        Mat mat6 = mDataSource.get(6);
                        Mat mat7 = mDataSource.get(7);
                        Mat mat8 = mDataSource.get(8);
                        Mat mat9 = mDataSource.get(9);

                        // All nine prices are posted together on every edit, not only the one that
                        // changed.
                        requestPrice(mLat, mLon, mat1.getPrice(), mat2.getPrice(), mat3.getPrice(), mat4.getPrice(), mat5.getPrice(), mat6.getPrice(), mat7.getPrice(), mat8.getPrice(), mat9.getPrice());

                    }

                }

                @Override
                public void onCancel(String input) {

                }

            }).show();

        }

    }

    private void dialogShop(final Mat mat, final int matPos) {

        if (getActivity() != null && isAdded()) {

            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            float matPrice = mat.getPrice().floatValue();

            // Buying is offered only when there is stock and a positive price. Otherwise the tap
            // silently does nothing.
            if (mat.getNum().intValue() > 0 && matPrice > 0) {

                float userMoney = ((Float) gEngine.getPreference("float", "money", 0.0f)).floatValue();

                // This is a client-side check only. The server can still answer NOT_MONEY in
                // requestBuy.
                if (userMoney <= 0) {

                    Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();

                    return;
                }

                String msg = getString(R.string.message_mat_buy, MathUtils.formatUSACurrency(userMoney), MathUtils.formatUSACurrency(matPrice));

                // The material's stock count is passed to the number picker along with the two
                // fixed 1 values.
                DialogUtils.alertNumberPickerDialog((AppCompatActivity) getActivity(), mat.getName(), msg, 1, 1, mat.getNum(), new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String input) {

                        // An empty answer falls back to buying one unit.
                        int count = 1;

                        if (input != null && !input.isEmpty()) {

                            count = Integer.parseInt(input);

                        }

                        // The row's list position is sent as the material, not mat.getId().
                        requestBuy(mLat, mLon, matPos, count);

                    }

                    @Override
                    public void onCancel(String input) {

                    }
                }).show();

            }

        }

    }

    /**
     * Returns null when the fragment is not attached to an activity.
     */
    private MatAdapter initAdapter() {

        if (getActivity() != null && isAdded()) {

            return new MatAdapter(mDataSource);

        }

        return null;

    }

    /**
     * Posts the owner's nine material prices for this factory location to the server's
     * factory_price endpoint.
     */
    @SuppressWarnings("unchecked")
    private void requestPrice(double lat, double lon, Float price1, Float price2, Float price3, Float price4, Float price5, Float price6, Float price7, Float price8, Float price9) {

        if (getActivity() != null && isAdded()) {

            SimpleHttpTask cHTask = new SimpleHttpTask();

            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
            String userKey = gEngine.getPreference("string", "key", "").toString();

            // Repeats the owner check here, so a non-owner gets a message and no request is sent.
            if (mStClanId.intValue() != userId.intValue()) {

                Toast.makeText(getActivity(), getString(R.string.alert_st_clan), Toast.LENGTH_SHORT).show();

                return;
            }

            // Each response branch either hides the indicator directly or calls refreshAll
            // instead.
            setActIndVisibility(true);

            DataPack dataPack = new DataPack();

            dataPack.put("Lat", String.valueOf(lat));
            dataPack.put("Lon", String.valueOf(lon));

            dataPack.put("PzMat1", String.valueOf(price1));
            dataPack.put("PzMat2", String.valueOf(price2));
            dataPack.put("PzMat3", String.valueOf(price3));
            dataPack.put("PzMat4", String.valueOf(price4));
            dataPack.put("PzMat5", String.valueOf(price5));
            dataPack.put("PzMat6", String.valueOf(price6));
            dataPack.put("PzMat7", String.valueOf(price7));
            dataPack.put("PzMat8", String.valueOf(price8));
            dataPack.put("PzMat9", String.valueOf(price9));

            // The URL is built from the stored "server" host plus the user id. The trailing id
            // must match the key used to build the payload.
            SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/factory_price/" + userId);

            // The whole payload goes out as one "Data" parameter, built by DataPack from the
            // fields above and the user's stored key.
            request.setParam("Data", dataPack.getData(userKey));

            cHTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
                @Override
                public void onResponse(String response) {

                    // The response can arrive after the fragment is detached, so nothing touches
                    // the UI unless it is still added.
                    if (getActivity() != null && isAdded()) {

                        // The response text picks the branch. "NOT_CLAN" means not the owner,
                        // "NOT_UPDATE" is an error without refresh, null or "KO" is an error with
                        // refresh, and any other text counts as success.
                        if (response != null && response.equals("NOT_CLAN")) {

                            setActIndVisibility(false);

                            Toast.makeText(getActivity(), getString(R.string.alert_st_clan), Toast.LENGTH_SHORT).show();

                        } else if (response != null && response.equals("NOT_UPDATE")) {

                            setActIndVisibility(false);

                            Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();

                        } else if (response == null || response.equals("KO")) {

                            refreshAll(true);

                            Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();

                        } else {

                            refreshAll(true);

                            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();

                        }

                    }

                }

                // Network-level failure: hide the indicator and show a generic error, without
                // refreshing.
                @Override
                public void onFail() {

                    if (getActivity() != null && isAdded()) {

                        setActIndVisibility(false);

                        Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();

                    }

                }

            });

            // Runs asynchronously, and the listener above receives the outcome.
            cHTask.execute(request);

        }

    }

    /**
     * mat is the list position chosen in dialogShop and num the picked count, both sent as decimal
     * strings.
     */
    @SuppressWarnings("unchecked")
    private void requestBuy(double lat, double lon, Integer mat, Integer num) {

        if (getActivity() != null && isAdded()) {

            SimpleHttpTask cHTask = new SimpleHttpTask();

            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
            String userKey = gEngine.getPreference("string", "key", "").toString();

            // Rejects the purchase before any network use when the stored money is zero or
            // negative.
            float userMoney = ((Float) gEngine.getPreference("float", "money", 0.0f)).floatValue();

            if (userMoney <= 0) {

                Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();

                return;
            }

            setActIndVisibility(true);

            DataPack dataPack = new DataPack();

            dataPack.put("Lat", String.valueOf(lat));
            dataPack.put("Lon", String.valueOf(lon));

            dataPack.put("Mat", String.valueOf(mat));
            dataPack.put("Num", String.valueOf(num));

            SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/factory_buy/" + userId);

            request.setParam("Data", dataPack.getData(userKey));

            cHTask.setOnResponseListener(new ITaskListener.OnResponseListener() {
                @Override
                public void onResponse(String response) {

                    if (getActivity() != null && isAdded()) {

                        if (response != null && response.equals("NOT_MONEY")) {

                            setActIndVisibility(false);

                            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();

                        } else if (response == null || !response.equals("OK")) {

                            refreshAll(true);

                            Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();

                        } else {

                            // The analytics event is recorded only for a successful purchase.
                            gEngine.trackEvent("factory", "buy mat", "");

                            refreshAll(true);

                            Toast.makeText(getActivity(), getString(R.string.alert_mat_buyed), Toast.LENGTH_SHORT).show();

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

            cHTask.execute(request);

        }

    }

    /**
     * Sets the tap gate, redraws the shared list, hides the activity indicator and stops the swipe
     * spinner. It does nothing when detached.
     */
    public synchronized void refresh(boolean enabled) {

        if (getActivity() != null && isAdded()) {

            mEnabled = enabled;

            mListView.getAdapter().notifyDataSetChanged();

            setActIndVisibility(false);

            mSwipeLayout.setRefreshing(false);

        }

    }

    /**
     * Same redraw as refresh but leaves mEnabled unchanged.
     */
    public synchronized void refreshLight() {

        if (getActivity() != null && isAdded()) {

            mListView.getAdapter().notifyDataSetChanged();

            setActIndVisibility(false);

            mSwipeLayout.setRefreshing(false);

        }

    }

    /**
     * The host must be a FactoryActivity. This cast is not guarded, unlike the one in
     * setActIndVisibility.
     */
    private void refreshAll(boolean enabled) {

        if (getActivity() != null && isAdded()) {

            ((FactoryActivity) getActivity()).refresh(enabled);

        }

    }

    private void setActIndVisibility(boolean visibility) {

        if (getActivity() != null && isAdded()) {

            // Any exception, such as a host of another type, is swallowed, so only the indicator
            // change is lost.
            try {

                ((FactoryActivity) getActivity()).setActIndVisibility(visibility);

            } catch (Exception e) {
            }

        }

    }

    /**
     * Called by the SwipeRefreshLayout on a pull. Passing false to refreshAll keeps taps disabled
     * until a later refresh(true).
     */
    @Override
    public void onRefresh() {

        // A no-argument Handler uses the current thread's Looper, so the refresh runs after the
        // current callback returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (getActivity() != null && isAdded()) {

                    refreshAll(false);

                }

            }
        });

    }

}
