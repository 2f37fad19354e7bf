/*
 * Holds one purchase's fields, set once in the constructor and never changed.
 */
package com.ixnenex.droidutils.api.mdrscommons;

/**
 * A Play purchase as the commons backend stores it.
 */
public class Payment {

    private String orderId;
    private String packageName;
    private String sku;
    private long purchaseTime;
    private String purchaseToken;
    private String developerPayload;
    private String paidAmount;
    private boolean subscription;

    public Payment(String orderId, String packageName, String sku, long purchaseTime, String purchaseToken,
                   String developerPayload, String paidAmount, boolean subscription) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.paidAmount = paidAmount;
        this.subscription = subscription;
    }

    /**
     * Prints only orderId, sku, paidAmount and subscription; purchaseToken, developerPayload,
     * packageName and purchaseTime stay out of the text, which AnalyticsProvider.recordPayment
     * writes to the debug log.
     */
    @Override
    public String toString() {
        return "Payment{orderId=" + orderId + ", sku=" + sku + ", paidAmount=" + paidAmount
                + ", subscription=" + subscription + "}";
    }
}
