/* Part of the billing client stand-in (see BillingClient). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int resultCode);
    void onBillingServiceDisconnected();
}
