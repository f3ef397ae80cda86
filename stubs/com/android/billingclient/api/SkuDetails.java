// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not on
// Maven Central and needs the Play Store on the device. Only the members the app calls.
package com.android.billingclient.api;

/** A product of the store, as a details query returns it. */
public final class SkuDetails {
    private final String sku;
    private final String type;

    /**
     * Takes the id and type directly, where the library's public constructor parses the product's
     * JSON.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
