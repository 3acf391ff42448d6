// Stand-in for the Play Store's billing service: a store where nothing was ever bought.
// It owns no purchase, and a buy ends cancelled (response 1, no buy intent). Only a test's own
// call to ownedPurchases may add a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchase JSON of owned items, keyed by their productId inside. Empty unless a test adds one. */
    public final ArrayList<String> ownedPurchases = new ArrayList<>();

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : ownedPurchases) {
            try {
                skus.add(new org.json.JSONObject(purchase).getString("productId"));
            } catch (org.json.JSONException e) {
                skus.add("");
            }
            // Every signature is empty in this stub, where Play signs each purchase.
            signatures.add("");
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedPurchases));
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always item not owned here, even for a purchase in ownedPurchases, where Play would
        // consume it and give 0.
        return RESULT_ITEM_NOT_OWNED;
    }
}
