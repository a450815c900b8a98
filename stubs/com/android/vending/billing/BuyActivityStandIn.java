// Stand-in for Google Play's purchase screen (the BUY_INTENT target): no UI, it answers at once. The sku is
// bought (RESULT_OK with the purchase data, unsigned) only when a test made it owned; otherwise the user cancels
// (RESPONSE_CODE 1, BILLING_RESPONSE_RESULT_USER_CANCELED).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivityStandIn extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = InAppBillingServiceStandIn.purchaseData(this, getIntent().getStringExtra("sku"),
                getIntent().getStringExtra("payload"));
        Intent result = new Intent();
        if (data == null) {
            setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
        } else {
            // the stand-in holds no Play signing key: the data goes unsigned
            setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", ""));
        }
        finish();
    }
}
