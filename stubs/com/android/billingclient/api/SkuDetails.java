// Stand-in for Play Billing's SkuDetails: a product's id, title and price.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, title, price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Gives sku, title and price, unlike Play Billing's original JSON.
     */
    @Override
    public String toString() {
        return sku + " " + title + " " + price;
    }
}
