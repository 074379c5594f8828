/*
 * Stand-in for Google Play's billing client 1.x, which no registry here serves. It holds only the
 * members that tools/BillingManager calls, and it answers unpaid: the store connects, has no
 * purchases, and every purchase flow ends with USER_CANCELED. Callbacks come on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;

        private BillingResponse() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    /**
     * The context is ignored here, whereas the library's client uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainThread.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        connected = false;
    }

    private int connectionState() {
        return connected ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int response = connectionState();
        mainThread.post(() -> listener.onSkuDetailsResponse(response, new ArrayList<SkuDetails>()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(connectionState(), new ArrayList<Purchase>());
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int response = connectionState();
        mainThread.post(() -> listener.onPurchaseHistoryResponse(response, new ArrayList<Purchase>()));
    }

    /**
     * No purchase screen is shown, unlike the library, which opens Google Play's. The listener
     * gets a null purchase list.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return BillingResponse.SERVICE_UNAVAILABLE;
        mainThread.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }
}
