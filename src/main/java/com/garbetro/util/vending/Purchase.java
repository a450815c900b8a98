package com.garbetro.util.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it (INAPP_PURCHASE_DATA). Whether it entitles to anything is decided by the server
 * the token is sent to.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
