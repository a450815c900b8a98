package com.garbetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.BuyActivityStandIn;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.garbetro.app.GarbeTroApplication;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Google Play's part for the app's billing (IabHelper) under Robolectric, with the billing service stand-in.
 */
public final class BillingHost {
    private BillingHost() {
    }

    /**
     * Makes Play's billing intent resolve and bind to a fresh stand-in service; nothing is owned afterwards.
     * Call before the app sets up billing (GarbeTroApplication.setupGoogleVending).
     */
    public static void install(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name,
                Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(bind));
        InAppBillingServiceStandIn.clearOwnedForTest();
        // a new app process: its billing helper (static) must bind this service, not the previous test's
        GarbeTroApplication.mHelper = null;
        GarbeTroApplication.isGoogleVendingReady = false;
        GarbeTroApplication.isSKUDetailsReady = false;
    }

    /**
     * Runs Play's purchase screen that the host's last purchase flow opened and hands its result to the host's
     * onActivityResult (Robolectric opens no screen by itself). Without setOwnedForTest the user cancels.
     */
    public static void finishPurchase(Activity host) {
        ShadowActivity.IntentSenderRequest request = shadowOf(host).getLastIntentSenderRequest();
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Activity screen = Robolectric.buildActivity(BuyActivityStandIn.class, buy).create().get();
        shadowOf(host).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }
}
