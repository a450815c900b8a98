package com.garbetro.util.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.garbetro.util.LPAsyncTask;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's In-app Billing v3 service: setup, inventory (owned purchases and store listings) and the
 * subscription purchase flow. Each purchase's data must verify against its signature with the app's Play public key;
 * one that does not fails the purchase flow and is left out of the inventory.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private final Context mContext;
    /** the app's Play public key (base64 X.509 RSA) that purchase signatures are verified with */
    private final String mSignatureBase64;
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    private IInAppBillingService mService;
    private boolean mSubscriptionsSupported;
    private volatile boolean mAsyncInProgress;
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Binds Play's billing service and checks billing v3 support; fails when no billing service is installed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not usable.");
                } else {
                    try {
                        String packageName = mContext.getPackageName();
                        int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
                                && mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Billing v3 not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                    }
                }
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty() || !mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases and, when asked, the store listings of {@code moreSkus} (as in-app items and as
     * subscriptions) in the background; the listener gets the inventory on success.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        final Inventory inventory = new Inventory();
        new LPAsyncTask<Void, Void, IabResult>(null) {
            @Override
            protected IabResult doInBackground(Void... params) {
                if (mService == null) {
                    return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
                }
                try {
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported && querySkuDetails) {
                        response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
                    }
                    return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refreshed." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory.");
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                super.onPostExecute(result);
                mAsyncInProgress = false;
                logDebug(result.toString());
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        }.executeInThreadPool();
    }

    /**
     * Opens Play's purchase screen for a subscription; the host activity passes its result to
     * {@link #handleActivityResult}, which reports to the listener.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String payload) {
        IabResult result;
        if (mService == null || !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, payload);
                int response = getResponseCode(buy);
                PendingIntent buyIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
                if (response == BILLING_RESPONSE_RESULT_OK && buyIntent != null) {
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Unable to buy item.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            } catch (IntentSender.SendIntentException e) {
                mRequestCode = -1;
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            }
        }
        logDebug(result.toString());
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Hands the purchase screen's result to the pending purchase flow's listener.
     *
     * @return false when the result does not belong to a purchase flow of this helper
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        mRequestCode = -1;
        int response = data != null ? getResponseCode(data.getExtras())
                : resultCode == Activity.RESULT_OK ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        String json = data != null ? data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) : null;
        if (response == BILLING_RESPONSE_RESULT_OK && json == null) {
            response = IABHELPER_BAD_RESPONSE;
        }
        if (response == BILLING_RESPONSE_RESULT_OK && !verifyPurchase(json, data.getStringExtra(RESPONSE_INAPP_SIGNATURE))) {
            response = IABHELPER_VERIFICATION_FAILED;
        }
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                purchase = new Purchase(json);
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Purchase successful."
                : response == IABHELPER_VERIFICATION_FAILED ? "Signature verification failed." : "Purchase not completed.");
        logDebug(result.toString());
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        }
        mPurchaseListener = null;
        return true;
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (data == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : null)) {
                    inventory.addPurchase(new Purchase(data.get(i)));
                } else {
                    logDebug("Purchase signature verification failed; not added to the inventory.");
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (list == null) {
            int response = getResponseCode(details);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Whether Play signed the purchase data (SHA1withRSA) with the key of mSignatureBase64 */
    private boolean verifyPurchase(String json, String signature) {
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT))));
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            // a bad key or signature (not base64, not an RSA key) verifies nothing
            logDebug("Signature verification error: " + e);
            return false;
        }
    }

    /** Play leaves RESPONSE_CODE out when it is OK */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code == null ? BILLING_RESPONSE_RESULT_OK
                : code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }
}
