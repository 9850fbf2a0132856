// Stand-in for the Play billing helper's Purchase: an in-app purchase read from its JSON.
package com.norvenia.neuro.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;
    private final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Reads fewer fields than the helper's class, which also keeps purchase time and state.
        final JSONObject json = new JSONObject(jsonPurchaseInfo);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        // Only "purchaseToken"; the helper's class tries "token" first.
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
