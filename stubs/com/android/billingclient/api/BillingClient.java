// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not on
// Maven Central and needs the Play Store on the device. Only the members the app calls.
//
// The store here has every product the app asks about, but this device owns nothing and buys
// nothing: connecting succeeds, purchase queries find no purchase, the purchase sheet is shown and
// then cancelled by the user, and consuming or acknowledging answers ITEM_NOT_OWNED. Callbacks
// arrive later on the main thread, as from the Play Store service.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, whereas the library's build throws IllegalArgumentException
        // when no context was given.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    /**
     * Every call starts connecting and later reports OK, even on a closed client or one already
     * connecting; the library answers DEVELOPER_ERROR in those two cases.
     * onBillingServiceDisconnected is never called here, unlike the library, which calls it when
     * the Play Store service connection drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            if (state != ConnectionState.CONNECTING) {
                return;
            }
            state = ConnectionState.CONNECTED;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        int code = code();
        main.post(() -> responseListener.onQueryPurchasesResponse(result(code), new ArrayList<>()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        int code = code();
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku, params.skuType));
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(code),
                code == BillingResponseCode.OK ? details : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = code();
        if (code == BillingResponseCode.OK) {
            // The sheet is up; the user leaves it without paying.
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(code);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = notOwned();
        main.post(() -> responseListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        int code = notOwned();
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }

    private int code() {
        return isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private int notOwned() {
        return isReady() ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : code == BillingResponseCode.ITEM_NOT_OWNED
                ? "Item not owned" : code == BillingResponseCode.SERVICE_DISCONNECTED ? "Service disconnected" : "");
    }
}
