// Stand-in for Play Billing's PurchaseHistoryRecord: a past purchase's JSON and signature.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String json, signature;

    PurchaseHistoryRecord(String json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }
}
