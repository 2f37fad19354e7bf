/*
 * Builds a Payment from Play's purchase JSON, with the price and the subscription flag supplied by
 * the caller.
 */
package com.ixnenex.droidutils.billing;

import com.ixnenex.droidutils.api.mdrscommons.Payment;

import org.json.JSONException;
import org.json.JSONObject;

public class MDRSPaymentUtils {

    /**
     * Builds the Payment from Play's INAPP_PURCHASE_DATA JSON.
     */
    public static Payment getPayment(String purchaseData, String paidAmount, boolean subs) throws JSONException {
        // Malformed JSON, a missing productId or a missing purchaseToken throws JSONException. A
        // missing orderId, packageName or developerPayload becomes null, and a missing
        // purchaseTime becomes 0.
        JSONObject purchase = new JSONObject(purchaseData);
        return new Payment(purchase.optString("orderId", null),
                purchase.optString("packageName", null),
                purchase.getString("productId"),
                purchase.optLong("purchaseTime"),
                purchase.getString("purchaseToken"),
                purchase.optString("developerPayload", null),
                paidAmount,
                subs);
    }
}
