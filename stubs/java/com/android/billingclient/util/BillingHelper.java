// Stand-in for the Play Billing library's BillingHelper (not served by any registry here):
// reads the response code and purchase list of a billing service Bundle.
package com.android.billingclient.util;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {

    /**
     * A null Bundle or an unknown value type gives ERROR; a missing code means OK.
     */
    public static int getResponseCodeFromBundle(Bundle bundle, String tag) {
        if (bundle == null) {
            Log.w(tag, "Unexpected null bundle received");
            return BillingClient.BillingResponse.ERROR;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BillingClient.BillingResponse.OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) (long) (Long) code;
        }
        Log.w(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return BillingClient.BillingResponse.ERROR;
    }

    /**
     * Parses "INAPP_PURCHASE_DATA_LIST"; null if the Bundle has none, entries that don't parse are skipped.
     */
    public static List<Purchase> extractPurchases(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // No signature list is read, unlike the library, which pairs each purchase with
        // INAPP_DATA_SIGNATURE_LIST.
        ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (dataList == null) {
            return null;
        }
        List<Purchase> purchases = new ArrayList<>();
        for (String data : dataList) {
            try {
                purchases.add(new Purchase(data));
            } catch (JSONException e) {
                Log.w("BillingHelper", "Got an exception trying to decode the purchase", e);
            }
        }
        return purchases;
    }
}
