// Stand-in for Play Billing's BillingClient. It answers UNPAID: it connects, describes each SKU asked for,
// lists no purchase history, and every billing flow ends with USER_CANCELED and no purchases.
// Only TEST code sets testPurchases (main code never does): while it is non-null, a billing flow ends OK with it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static volatile List<Purchase> testPurchases;

    /**
     * The context is ignored and no service is bound; results come back on the main looper
     * instead.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build refuses a missing listener, while this stub accepts null.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(final BillingClientStateListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onBillingSetupFinished(OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            // Made-up details instead of store data: "gold_pack" as the first SKU gives title
            // "Gold pack" and price "€ 1.00", and the second SKU gets "€ 2.00".
            String t = sku.replace('_', ' ');
            list.add(new SkuDetails(sku, Character.toUpperCase(t.charAt(0)) + t.substring(1), "€ " + (list.size() + 1) + ".00"));
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(OK, list);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onPurchaseHistoryResponse(OK, new ArrayList<PurchaseHistoryRecord>());
            }
        });
    }

    /**
     * No purchase screen opens and both the activity and the params are ignored.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> paid = testPurchases;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (paid != null) listener.onPurchasesUpdated(OK, new ArrayList<>(paid));
                else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onAcknowledgePurchaseResponse(OK);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onConsumeResponse(OK, params.purchaseToken);
            }
        });
    }
}
