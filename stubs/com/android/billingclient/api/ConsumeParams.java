// Stand-in for Play Billing's ConsumeParams: the purchase to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * The payload is dropped here, while Play Billing's builder keeps it.
         */
        public Builder setDeveloperPayload(String payload) {
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
