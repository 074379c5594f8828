/* Part of the billing client stand-in (see BillingClient): a purchase and a purchase query's result. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String packageName, sku, purchaseToken;
    private final long purchaseTime;

    /**
     * Fields are passed directly, unlike the library's Purchase, which is built from purchase JSON
     * and a signature.
     */
    public Purchase(String packageName, String sku, String purchaseToken, long purchaseTime) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getPackageName() { return packageName; }
    public String getSku() { return sku; }
    public String getPurchaseToken() { return purchaseToken; }
    public long getPurchaseTime() { return purchaseTime; }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() { return responseCode; }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
