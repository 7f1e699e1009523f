/*
 * Runs the game's main screen: it wires the toolbar and stat buttons, sells consumable money,
 * stamina and HP packs through Play Billing, and drives Play Games sign-in, Firebase token upload
 * and a mailbox check for new messages. Billing runs as a chain. onCreate builds the client and
 * connects, and a successful setup queries SKU details into three caches and replays the purchase
 * history. Both purchase paths end in handlePurchase, which consumes each purchase and asks the
 * application object to grant the matching reward. The purchase dialogs read those caches, so they
 * stay hidden until the query has filled them with the expected counts. Shared values are read and
 * written through typed preference calls on the Revenge application object, and the lifecycle
 * methods create and release its location manager, pool and bitmap cache.
 */
package net.teltevia.revenge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.teltevia.revenge.chat.ChatActivity;
import net.teltevia.revenge.help.GuideActivity;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.leaderboard.LeaderListActivity;
import net.teltevia.revenge.message.MessageListActivity;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.NetworkUtils;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Passes itself as the billing purchase listener and to initGoogleApiClient for connection
 * callbacks; drawer control, the flap indicator and initAdmob come from ChatActivity.
 */
public class MainActivity extends ChatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PurchasesUpdatedListener {

    private static final String TAG = "MainActivity";

    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable, so a second
     * press inside that window leaves for the home screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Static, so it is shared across instances and readable without one through isActivityVisible;
     * it is true only after an onResume that passes the location and permission checks, until the
     * next onPause.
     */
    private static boolean activityVisible;

    /**
     * onActivityResult shows a wait toast when an activity started with this code returns
     * RESULT_OK.
     */
    public static final int FIGHT_REQUEST = 8000;
    private static final int REWARD_REQUEST  = 7100;
    private static final int LEADERBOARD_REQUEST = 7000;
    /**
     * The result for this code clears mResolvingError and retries sign-in only when the resolution
     * succeeded.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Stops a second resolution from starting while one is in progress, and also stops onStart
     * from signing in while it is true.
     */
    private boolean mResolvingError = false;

    private ImageView mMessageView;

    /**
     * Filled by manageSku from the SKU details response. The money dialog needs exactly four
     * entries here, and the stamina/HP dialog needs three stamina entries and one HP entry.
     */
    private ArrayList<SkuDetails> mCacheSkuMoney = new ArrayList<>();
    private ArrayList<SkuDetails> mCacheSkuStamina = new ArrayList<>();
    private ArrayList<SkuDetails> mCacheSkuHp = new ArrayList<>();

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Built in onCreate with this activity as the purchase listener; every query, flow launch,
     * acknowledge and consume goes through it.
     */
    private BillingClient billingClient;

    /**
     * Connects the billing client and, only on an OK setup result, requests product details and
     * purchase history; any other result leaves the caches empty, so the purchase dialogs return
     * without showing.
     */
    private void inAppBillingStartConnect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    productDetailsRequest();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once on every disconnect with no delay or limit, and each later OK
                // setup repeats the product and history queries.
                inAppBillingStartConnect();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enablePendingPurchases lets purchases arrive in the PENDING state; handlePurchase only
        // logs those and grants nothing until they are PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();
        inAppBillingStartConnect();

        File mFileDir = null;
        // Uses a folder named after the package on external storage when it is mounted, and the
        // internal cache directory otherwise; the chosen path is saved as the datadir preference.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mFileDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
        } else {
            mFileDir = getCacheDir();
        }
        if (!mFileDir.exists()) {
            mFileDir.mkdirs();
        }

        // Captured as final so the listeners and the delayed runnable below can reach the
        // application object.
        final Revenge gEngine = (Revenge)getApplication();

        gEngine.setPreference("string", "datadir", mFileDir.toString());
        gEngine.setPending("upload_userdata_pending");
        gEngine.setPending("alarm_pending");
        gEngine.setPending("g_score_pending");

        // Fetches the Firebase instance token asynchronously. On failure it only logs, so no token
        // is stored or uploaded in that run. On success it stores and uploads the token, then
        // subscribes to the global topic and ignores the outcome of that subscription.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();
                gEngine.setStoreToken(token);
                gEngine.requestUploadToken();

                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + "global")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                            }
                        });
            }
        });

        // Cleared before the API client is set up, so onStart is free to sign in.
        mResolvingError = false;
        gEngine.initGoogleApiClient(this);

        initAdmob();

        // These views must exist in the current content view, since findViewById returns null
        // otherwise and the setOnClickListener calls below would throw.
        mMessageView = (ImageView)findViewById(R.id.actionMsg);
        ImageView mLeaderView = (ImageView)findViewById(R.id.actionLeader);
        ImageView mShareView = (ImageView)findViewById(R.id.actionShare);
        ImageView mHelpView = (ImageView)findViewById(R.id.actionHelp);

        mMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MessageListActivity.class);
                startActivity(intent);
            }
        });

        mLeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LeaderListActivity.class);
                startActivity(intent);
            }
        });

        mHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GuideActivity.class);
                startActivity(intent);
            }
        });

        // Share first asks for confirmation; on OK the left drawer closes before the share flow
        // starts.
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.sugg_share);
                CustomDialog.alertYesNo(MainActivity.this, getString(R.string.title_picciotti), message, new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String value) {
                        MainActivity.this.closeDrawerLeft();
                        gEngine.shareApp(MainActivity.this);
                    }
                    @Override
                    public void onCancel(String value) {}
                }).show();
            }
        });

        LinearLayout mAddMoney = (LinearLayout)findViewById(R.id.addMoney);
        mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialogMoney();
            }
        });

        // The stamina and HP buttons both open the same combined dialog.
        LinearLayout mAddStamina = (LinearLayout)findViewById(R.id.addStamina);
        mAddStamina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialogStaminaHp();
            }
        });

        LinearLayout mAddHp = (LinearLayout)findViewById(R.id.addHp);
        mAddHp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialogStaminaHp();
            }
        });

        doubleBackToExitPressedOnce = false;
        HelpManager.startNotice(this);

        // Deferred by 1000 ms, so the clan user list request and cacheMaxHP run after the screen
        // setup above has finished.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                gEngine.requestClanUserList();
                gEngine.cacheMaxHP();
            }
        }, 1000);
    }

    /**
     * Looks up the cached SkuDetails whose id equals sku by scanning the HP, money and stamina
     * lists in that order without stopping, so a later match replaces an earlier one. If nothing
     * matches, for example before the details query has returned, no flow is launched. The outcome
     * arrives later in onPurchasesUpdated.
     */
    private void purchaseItem(String sku) {

        SkuDetails skuDetails = null;

        for (SkuDetails s : mCacheSkuHp) {
            if (s.getSku().equals(sku)) {
                skuDetails = s;
            }
        }

        for (SkuDetails s : mCacheSkuMoney) {
            if (s.getSku().equals(sku)) {
                skuDetails = s;
            }
        }

        for (SkuDetails s : mCacheSkuStamina) {
            if (s.getSku().equals(sku)) {
                skuDetails = s;
            }
        }

        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    /**
     * Shows the money packs only when no alert dialog is flagged as showing and the cache holds
     * exactly four entries. Button labels come from cache positions 0 to 3 with the title suffix
     * removed, while the handlers buy new_money_1 to new_money_4 by id.
     */
    private void showPurchaseDialogMoney() {
        if (!Revenge.getIsShowingAlertDialog()) {

            if (mCacheSkuMoney == null || mCacheSkuMoney.size() != 4) return;

            SkuDetails item0 = mCacheSkuMoney.get(0);
            SkuDetails item1 = mCacheSkuMoney.get(1);
            SkuDetails item2 = mCacheSkuMoney.get(2);
            SkuDetails item3 = mCacheSkuMoney.get(3);

            CustomDialog.alertBilling(this,  this.getString(R.string.money),
                    item0.getTitle().replace(" (Revenge of the Gang)", ""), item0.getPrice(),
                    item1.getTitle().replace(" (Revenge of the Gang)", ""), item1.getPrice(),
                    item2.getTitle().replace(" (Revenge of the Gang)", ""), item2.getPrice(),
                    item3.getTitle().replace(" (Revenge of the Gang)", ""), item3.getPrice(),
                    getString(R.string.message_wallet), new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            // Clears the shared alert flag tested at the top of this method before
                            // the billing flow starts.
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_money_1");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_money_2");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_money_3");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_money_4");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }
            ).show();
        }
    }

    /**
     * Returns silently unless no alert is flagged and the caches hold exactly three stamina SKUs
     * and one HP SKU. Stamina positions 0 to 2 label the first three buttons and the HP entry
     * labels the fourth; the handlers buy new_sta_1 to new_sta_3 and new_hp_1 by id.
     */
    private void showPurchaseDialogStaminaHp() {
        if (!Revenge.getIsShowingAlertDialog()) {

            if (mCacheSkuStamina == null || mCacheSkuStamina.size() != 3) return;
            if (mCacheSkuHp == null || mCacheSkuHp.size() != 1) return;

            SkuDetails item0 = mCacheSkuStamina.get(0);
            SkuDetails item1 = mCacheSkuStamina.get(1);
            SkuDetails item2 = mCacheSkuStamina.get(2);
            SkuDetails item3 = mCacheSkuHp.get(0);

            CustomDialog.alertBilling(this,  "stats",
                    item0.getTitle().replace(" (Revenge of the Gang)", ""), item0.getPrice(),
                    item1.getTitle().replace(" (Revenge of the Gang)", ""), item1.getPrice(),
                    item2.getTitle().replace(" (Revenge of the Gang)", ""), item2.getPrice(),
                    item3.getTitle().replace(" (Revenge of the Gang)", ""), item3.getPrice(),
                    getString(R.string.message_wallet), new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_sta_1");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_sta_2");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_sta_3");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }, new DialogUtils.OnAlertDialogListener() {
                        @Override
                        public void onOk(String value) {
                            Revenge.setIsShowingAlertDialog(false);
                            purchaseItem("new_hp_1");
                        }
                        @Override
                        public void onCancel(String value) {}
                    }
            ).show();
        }
    }

    /**
     * Occasionally offers a purchase. It reads stats only when MathUtils.random(0, 15) returns 0.
     * It then opens the stamina/HP dialog when stamina is zero or HP is below 40 percent of the
     * cached maximum, and otherwise opens the money dialog when money is under 80000.
     */
    public void checkStats() {
        Integer counter = 0;
        counter = MathUtils.random(0, 15);

        if (counter == 0) {

            final Revenge gEngine = (Revenge)getApplicationContext();

            Integer stamina = (Integer)gEngine.getPreference("int", "stamina", 0);
            Integer hp = (Integer)gEngine.getPreference("int", "hp", 0);
            Integer hpMax = (Integer)gEngine.getPreference("int", "cache_max_hp", 0);

            // HP is first passed through fixedHpFromMaxHp with the cached maximum, and the
            // adjusted value is used in the comparison below.
            hp = gEngine.fixedHpFromMaxHp(hp, hpMax);

            Float money = (Float)gEngine.getPreference("float", "money", 0f);

            if (stamina == 0) {
                showPurchaseDialogStaminaHp();
            } else {
                // Integer arithmetic: with hpMax 250 the threshold is 250 * 40 / 100 = 100, so hp
                // 99 opens the dialog and hp 100 falls through to the money check. When hpMax is
                // 0, the HP test is skipped entirely.
                if (hpMax > 0 && hp < (hpMax * 40 / 100)) {
                    showPurchaseDialogStaminaHp();
                } else if (money < 80000) {
                    showPurchaseDialogMoney();
                }
            }
        }
    }

    /**
     * Starts two independent async queries, one for the details of the eight in-app SKUs and one
     * for the in-app purchase history; their callbacks can run in either order.
     */
    private void productDetailsRequest() {
        List<String> skuList = new ArrayList<> ();
        skuList.add("new_money_1");
        skuList.add("new_money_2");
        skuList.add("new_money_3");
        skuList.add("new_money_4");
        skuList.add("new_sta_1");
        skuList.add("new_sta_2");
        skuList.add("new_sta_3");
        skuList.add("new_hp_1");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // All eight ids are queried as in-app products rather than subscriptions; handlePurchase
        // consumes them, which lets each one be bought again.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Logger.d(TAG, "Query inventory finished.");

                // The caches are emptied before they are refilled, so a reconnect that repeats the
                // query replaces entries instead of appending duplicates.
                mCacheSkuMoney.clear();
                mCacheSkuStamina.clear();
                mCacheSkuHp.clear();

                for (SkuDetails sku : skuDetailsList) {
                    manageSku(sku);
                }
            }
        });

        // Replays every recorded in-app purchase through handlePurchase by rebuilding a Purchase
        // from the record's JSON and signature. A record whose JSON fails to parse is skipped with
        // a stack trace, and a non-OK result skips the whole list.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                  List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                        try {
                            Purchase p = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
                            handlePurchase(p);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sorts a SKU into a cache by a substring of its id: new_hp_1 contains "hp", new_sta_1 to
     * new_sta_3 contain "sta", and the money ids contain "money". The three checks are
     * independent, so an id containing two of the substrings would land in two lists.
     */
    private void manageSku(SkuDetails sku) {
        Logger.d(TAG, "Sku: " + sku);

        if (sku.getSku().contains("hp")) {
            mCacheSkuHp.add(sku);
        }

        if (sku.getSku().contains("sta")) {
            mCacheSkuStamina.add(sku);
        }

        if (sku.getSku().contains("money")) {
            mCacheSkuMoney.add(sku);
        }
    }

    /**
     * The message icon turns red when status is true and dark gray otherwise, and the same status
     * is passed to the drawer flap.
     */
    private void setNewMessages(boolean status) {

        if (mMessageView != null) {
            mMessageView.setBackgroundResource(status ? R.drawable.selector_circle_style_red : R.drawable.selector_circle_style_dark_gray);
        }

        setFlapLeft(status);
    }

    /**
     * Posts to the server's mailbox path for this user with Limit 1, packing the request data with
     * the stored key. The reply is decrypted with the same key and parsed as a JSON array, and an
     * entry ID above the stored max_msg_id marks new messages.
     */
    private void checkNewMessages() {

        SimpleHttpTask httpRequest = new SimpleHttpTask();

        final Revenge gEngine = (Revenge)getApplicationContext();

        final Integer userId = (Integer)gEngine.getPreference("int", "user_id", 0);
        final String key = (String)gEngine.getPreference("string", "key", "").toString();

        final DataPack requestData = new DataPack();
        requestData.put("Limit", "1");

        SimpleHttpRequest httpData = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/mailbox/" + userId);
        httpData.setParam("Data", requestData.getData(key));

        httpRequest.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {

                // The badge is reset first, so a null reply, a KO reply, an empty array, or a
                // decrypt or parse failure all leave it off.
                MainActivity.this.setNewMessages(false);

                if (response != null && !response.equals("KO")) {
                    Integer dbMaxId = (Integer)gEngine.getPreference("int", "max_msg_id", 0);
                    try {
                        String data = EncryptionUtils.decrypt(key, response);
                        JSONArray reader = new JSONArray(data);
                        if (reader.length() > 0) {
                            for (int i = 0; i < reader.length(); i++) {
                                Integer serverItemId = reader.getJSONObject(i).getInt("ID");
                                // Each entry overwrites the badge state, so the last entry in the
                                // array decides. For example, with a stored max of 41, server ID
                                // 42 turns it red and ID 41 leaves it gray.
                                MainActivity.this.setNewMessages(serverItemId.intValue() > dbMaxId.intValue());
                            }
                        }
                    } catch (Exception e) { }
                }
            }

            @Override
            public void onFail() {
                MainActivity.this.setNewMessages(false);
            }
        });

        httpRequest.execute(httpData);
    }

    /**
     * Opens the community page with ACTION_VIEW; if no installed app can handle it, a short toast
     * is shown instead.
     */
    public void launchCommunity() {
        try {
            Uri webpage = Uri.parse("https://community.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to open link!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user choose leaderboards or achievements, matching the choice by its localized
     * label. When the Games client is missing or not connected, it shows a toast and starts
     * sign-in instead of opening anything, so the user has to choose again once connected.
     */
    public void showScoreDialog() {

        final Revenge gEngine = (Revenge)getApplication();

        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.action_leaderboard));
        options.add(getString(R.string.action_reward));

        DialogUtils.alertChoiceDialog(
                this, getString(R.string.title_gms_full), options, new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String value) {
                        if(value.equals(getString(R.string.action_leaderboard))) {
                            if (gEngine.getGoogleApiClient() != null && gEngine.getGoogleApiClient().isConnected()) {
                                openGoogleActivityLeaderboards();
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.alert_googleapi), Toast.LENGTH_SHORT).show();
                                gEngine.googleApiSignIn();
                            }
                        } else if (value.equals(getString(R.string.action_reward))) {
                            if (gEngine.getGoogleApiClient() != null && gEngine.getGoogleApiClient().isConnected()) {
                                openGoogleActivityRewards();
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.alert_googleapi), Toast.LENGTH_SHORT).show();
                                gEngine.googleApiSignIn();
                            }
                        }
                    }
                    @Override
                    public void onCancel(String value) {}
                }
        ).show();
    }

    /**
     * Repeats the connection check so the method does nothing when called on its own without a
     * connected client. The result returns as LEADERBOARD_REQUEST, which onActivityResult passes
     * to the superclass.
     */
    private void openGoogleActivityLeaderboards() {
        Revenge gEngine = (Revenge)getApplication();
        if (gEngine.getGoogleApiClient() != null && gEngine.getGoogleApiClient().isConnected()) {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gEngine.getGoogleApiClient()), LEADERBOARD_REQUEST);
        }
    }

    private void openGoogleActivityRewards() {
        Revenge gEngine = (Revenge)getApplication();
        if (gEngine.getGoogleApiClient() != null && gEngine.getGoogleApiClient().isConnected()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(gEngine.getGoogleApiClient()), REWARD_REQUEST);
        }
    }

    /**
     * Releases the location manager, pool and bitmap cache and sets back_main to true before the
     * real finish; onDestroy later runs the same three releases.
     */
    @Override
    public void finish() {
        final Revenge gEngine = (Revenge)getApplication();

        gEngine.destroyLocationManger();
        gEngine.destroyPool();
        gEngine.clearBitmapMemCache();
        gEngine.setPreference("bool", "back_main", true);

        MainActivity.super.finish();
    }

    /**
     * If a drawer is open, back closes both drawers. Otherwise the first press arms a 2000 ms
     * window and shows a toast, and a second press inside that window starts the home screen as a
     * new task, which leaves this activity running rather than finishing it.
     */
    @Override
    public void onBackPressed() {

        if (isDrawerOpen()) {
            closeDrawerLeft();
            closeDrawerRight();
            return;
        }

        if (doubleBackToExitPressedOnce) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.alert_to_exit, Toast.LENGTH_SHORT).show();

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
           public void run() {
               doubleBackToExitPressedOnce = false;
           }
        }, 2000);
    }

    /**
     * A returning resolution clears mResolvingError and signs in again only on RESULT_OK. A
     * successful FIGHT_REQUEST shows a wait toast. Every other code, including the leaderboard and
     * achievement ones, goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        final Revenge gEngine = (Revenge)getApplication();
        if(requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            mResolvingError = false;
            if(resultCode == RESULT_OK) {
                gEngine.googleApiSignIn();
            }
        } else if (requestCode == FIGHT_REQUEST) {
            if(resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Revenge gEngine = (Revenge)getApplication();
        // The zone notification counter is reset each time the screen comes to the front, and
        // again in onPause.
        gEngine.setPreference("int", "count_notity_zone", 0);

        // A missing network only shows a warning; the activity keeps running.
        if (!NetworkUtils.isNetworkOnline(this)) {
            Toast.makeText(this, getString(R.string.alert_internet_error), Toast.LENGTH_LONG).show();
        }

        // If location services are off, or the location or storage permission is missing, a long
        // toast is shown and the activity finishes. Only when all three checks pass does it mark
        // itself visible, start location updates, create the pool and schedule the mailbox check
        // 1000 ms later.
        if (!NetworkUtils.isLocationEnable(this, 2)) {
            Toast.makeText(this, getString(R.string.alert_location_error), Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (gEngine.checkPermissionLocation()) {
                gEngine.initLocationManger();

                ///CHECK PERMISSION FOR STORAGE SYSTEM
                if (gEngine.checkPermissionStorage()) {
                    activityVisible = true;
                    gEngine.updateLastKnownLocation();
                    gEngine.createPool();

                    doubleBackToExitPressedOnce = false;

                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            checkNewMessages();
                        }
                    }, 1000);

                } else {
                    Toast.makeText(this, getString(R.string.permission_sd_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, getString(R.string.permission_loc_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Clears the visibility flag before the superclass pause, so isActivityVisible reports false
     * from here on.
     */
    @Override
    protected void onPause() {
        activityVisible = false;

        final Revenge gEngine = (Revenge)getApplication();
        gEngine.setPreference("int", "count_notity_zone", 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        final Revenge gEngine = (Revenge)getApplication();
        gEngine.destroyLocationManger();
        gEngine.destroyPool();
        gEngine.clearBitmapMemCache();
        super.onDestroy();
    }

    /**
     * Skips sign-in while a resolution is in flight. Otherwise it signs in automatically when an
     * earlier connection succeeded (google_play, set in onConnected) or when count_opened is 5 or
     * more.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final Revenge gEngine = (Revenge)getApplication();
        if(!mResolvingError) {
            boolean google = (Boolean)gEngine.getPreference("bool", "google_play", false);
            Integer opened = (Integer)gEngine.getPreference("int", "count_opened", 0);
            if(google || opened > 4) {
                gEngine.googleApiSignIn();
            }
        }
    }

    /**
     * Disconnects the Games client whenever the screen stops; onStart reconnects on the next start
     * under the same conditions.
     */
    @Override
    protected void onStop() {
        final Revenge gEngine = (Revenge)getApplication();
        gEngine.googleApiDisconnect();
        super.onStop();
    }

    /**
     * Records that a connection succeeded, so later starts sign in without waiting on the
     * count_opened threshold.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        final Revenge gEngine = (Revenge)getApplication();
        gEngine.setPreference("bool", "google_play", true);
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    /**
     * Acts only when no resolution is already flagged. With a resolution, it sets the flag and
     * launches it under CONNECTION_FAILURE_RESOLUTION_REQUEST. If the launch throws, it retries
     * sign-in with the flag still set. Without a resolution, it only sets the flag, and since
     * onActivityResult is the only place that clears it, onStart stops signing in for the rest of
     * this instance.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        final Revenge gEngine = (Revenge)getApplication();
        if(!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    mResolvingError = true;
                    gEngine.googleApiSignIn();
                }
            } else {
                mResolvingError = true;
            }
        }
    }

    /**
     * Receives the outcome of flows started by launchBillingFlow; only an OK result with a
     * non-null list is processed, so cancellations and errors are dropped here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode ==  BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Grants rewards only for PURCHASED purchases. An unacknowledged purchase is acknowledged with
     * its result ignored, then the token is consumed, and the reward is requested only after the
     * consume succeeds. PENDING purchases are just logged, and a later update or history replay
     * can bring them back through here.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                });
            }

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .setDeveloperPayload("rog")
                            .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        Logger.d(TAG, "Consumption successful. Provisioning.");

                        final Revenge gEngine = (Revenge)getApplication();
                        // Maps each SKU id to its reward: the money packs credit 10, 25, 75 or 100
                        // million, the stamina packs add 20, 40 or 80, and the HP pack passes -1.
                        // An id not listed here is consumed but grants nothing.
                        switch (purchase.getSku()) {
                            case "new_money_1":
                                gEngine.requestCreditUpdate(purchase.getSku(), purchaseToken, 10000000f, true);
                                break;
                            case "new_money_2":
                                gEngine.requestCreditUpdate(purchase.getSku(), purchaseToken, 25000000f, true);
                                break;
                            case "new_money_3":
                                gEngine.requestCreditUpdate(purchase.getSku(), purchaseToken, 75000000f, true);
                                break;
                            case "new_money_4":
                                gEngine.requestCreditUpdate(purchase.getSku(), purchaseToken, 100000000f, true);
                                break;
                            case "new_sta_1":
                                gEngine.requestStaminaUpdate(purchase.getSku(), purchaseToken, 20, true);
                                break;
                            case "new_sta_2":
                                gEngine.requestStaminaUpdate(purchase.getSku(), purchaseToken, 40, true);
                                break;
                            case "new_sta_3":
                                gEngine.requestStaminaUpdate(purchase.getSku(), purchaseToken, 80, true);
                                break;
                            case "new_hp_1":
                                gEngine.requestHpUpdate(purchase.getSku(), purchaseToken, -1, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        } else if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PENDING) {
            Logger.d(TAG, "Pending");
        }
    }
}
