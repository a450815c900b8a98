package com.garbetro.util.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store listing as Play's getSkuDetails reports it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mTitle;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    /** "inapp" or "subs" */
    public String getType() {
        return mType;
    }

    /** formatted price, e.g. "$4.99" */
    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }
}
