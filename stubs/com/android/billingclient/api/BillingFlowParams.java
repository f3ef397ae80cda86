// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not on
// Maven Central and needs the Play Store on the device. Only the members the app calls.
package com.android.billingclient.api;

public final class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedProfileId;
    String obfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            params.obfuscatedProfileId = id;
            return this;
        }

        public Builder setObfuscatedAccountId(String id) {
            params.obfuscatedAccountId = id;
            return this;
        }

        /**
         * There is no check that SkuDetails was set, whereas the library's build throws
         * IllegalArgumentException without it.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
