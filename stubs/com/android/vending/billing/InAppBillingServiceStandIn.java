// Stand-in for Google Play's billing service (In-app Billing v3): it answers "unpaid". It keeps a small price
// list; nothing is owned and a purchase ends with the user cancelling (see BuyActivityStandIn), unless a test
// called setOwnedForTest(sku): then getPurchases lists that sku and buying it returns its data, both unsigned
// (it holds no Play signing key), so the app's signature check refuses them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InAppBillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    /** sku, type, title, price text, price in micros, currency */
    private static final String[][] PRICES = {
            {"garbetro.vip.month", "subs", "VIP for 1 month", "$4.99", "4990000", "USD"},
            {"garbetro.vip.three_months", "subs", "VIP for 3 months", "$11.99", "11990000", "USD"},
            {"garbetro.vip.week", "subs", "VIP for 1 week", "$1.99", "1990000", "USD"},
            {"garbetro.vip.month_trial", "subs", "VIP for 1 month, first 7 days free", "$4.99", "4990000", "USD"},
    };

    /** owned sku -> purchase token; only tests add to it */
    private static final Map<String, String> sOwned = new ConcurrentHashMap<String, String>();

    public static void setOwnedForTest(String sku) {
        sOwned.put(sku, UUID.randomUUID().toString());
    }

    public static void clearOwnedForTest() {
        sOwned.clear();
    }

    private static String[] find(String sku, String type) {
        for (String[] item : PRICES) {
            if (item[0].equals(sku) && item[1].equals(type)) {
                return item;
            }
        }
        return null;
    }

    /** The purchase data JSON Play reports for an owned sku, or null when the sku is not owned. */
    static String purchaseData(Context context, String sku, String payload) {
        String token = sOwned.get(sku);
        if (token == null) {
            return null;
        }
        try {
            return new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", token).put("autoRenewing", true).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
            ArrayList<String> details = new ArrayList<String>();
            try {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    String[] item = find(sku, type);
                    if (item != null) {
                        details.add(new JSONObject().put("productId", sku).put("type", type)
                                .put("title", item[2] + " (" + appName + ")").put("description", item[2])
                                .put("price", item[3]).put("price_amount_micros", Long.parseLong(item[4]))
                                .put("price_currency_code", item[5]).toString());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (find(sku, type) == null) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            Intent buy = new Intent(InAppBillingServiceStandIn.this, BuyActivityStandIn.class)
                    .putExtra("sku", sku).putExtra("payload", developerPayload);
            Bundle bundle = response(RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingServiceStandIn.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String sku : sOwned.keySet()) {
                if (find(sku, type) != null) {
                    items.add(sku);
                    data.add(purchaseData(InAppBillingServiceStandIn.this, sku, null));
                    // the stand-in holds no Play signing key
                    signatures.add("");
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
