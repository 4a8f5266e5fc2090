// Stand-in for the Play Billing library's BillingClient (not served by any registry here): response codes only.
package com.android.billingclient.api;

public class BillingClient {

    /**
     * Only four of the library's response codes.
     */
    public interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }
}
