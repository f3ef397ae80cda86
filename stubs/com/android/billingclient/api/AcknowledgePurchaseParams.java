// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not on
// Maven Central and needs the Play Store on the device. Only the members the app calls.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * An unset token passes here, while the library's build throws IllegalArgumentException
         * instead.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
