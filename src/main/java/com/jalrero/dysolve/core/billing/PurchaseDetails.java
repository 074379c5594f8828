package com.jalrero.dysolve.core.billing;

import java.io.Serializable;

/**
 * Describes the details of a single in-app purchase.
 */
public class PurchaseDetails implements Serializable {

    /**
     * These fields are all that reaches the server; each is a String or a primitive, which the
     * response filter in BillingService admits.
     */
    private String packageName;
    private String productId;
    private String purchaseToken;
    private long purchaseTimeMsec;

    public PurchaseDetails(
            String packageName,
            String productId,
            String purchaseToken,
            long purchaseTimeMsec
    ) {
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTimeMsec = purchaseTimeMsec;
    }

    /**
     * @return String package name of the application.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @return String unique identifier of the purchased product.
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @return String token used in purchase identification.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * @return long the time of the purchase in milliseconds.
     */
    public long getPurchaseTimeMsec() {
        return purchaseTimeMsec;
    }
}
