package com.garbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.ui.SubscriptionsVIPFragment;
import com.garbetro.ui.TrialVIPFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Buy VIP (Google Play, phone payment in Russia), the trial after registration, the promo slides. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void startAsAnna() {
        GarbeTroApplication.getInstance().getAccountService().authUser("anna", "anna1001");
        Settings.setFirstLaunch(false);
        host.startApp();
    }

    /** anna (Moscow) opens the VIP screen from her profile */
    private void openVipScreen() {
        startAsAnna();
        host.click(R.id.action_profile);
        host.click(R.id.buy_premium_button);
        assertTrue(UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
    }

    private boolean annaIsVip() throws Exception {
        return host.callAs("anna", "anna1001", "initUser", "{}").contains("\"is_vip\":true");
    }

    /** IabHelper ended the purchase flow at its signature check (the billing stand-in signs nothing) */
    private static boolean refusedAtSignatureCheck() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAB")) {
            if (item.msg.contains("Signature verification failed")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buyVipShowsPlayPricesAndUnpaidPurchaseChangesNothing() throws Exception {
        openVipScreen();
        host.click(R.id.method_google_play_btn);
        assertTrue(host.screen(), host.screen().contains("$4.99\n  $11.99\n  $1.99\n  The subscription costs $4.99"));
        host.click(R.id.subscribe_vip_by_gp_btn);
        BillingHost.finishPurchase(UserHomeActivity.getInstance());
        host.settle();
        assertTrue(UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
        assertFalse(annaIsVip());
    }

    @Test
    public void ownedButUnsignedSubscriptionStopsAtTheSignatureCheck() throws Exception {
        String sku = GarbeTroApplication.GOOGLE_SKU_SUBS_LIST[1];
        InAppBillingServiceStandIn.setOwnedForTest(sku);
        openVipScreen();
        host.click(R.id.method_google_play_btn);
        assertNull(GarbeTroApplication.getInstance().googleInventory.getPurchase(sku)); // left out of the inventory
        host.view(R.id.buy_premium_page_payment_method_google_play).findViewWithTag("item_container_1").performClick();
        host.click(R.id.subscribe_vip_by_gp_btn);
        BillingHost.finishPurchase(UserHomeActivity.getInstance());
        host.settle();
        assertTrue(refusedAtSignatureCheck());
        assertTrue(UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
        assertFalse(annaIsVip());
    }

    @Test
    public void phonePaymentNeedsTenDigits() {
        openVipScreen();
        host.click(R.id.method_pay_from_phone_btn);
        assertTrue(host.screen(), host.screen().contains("99 RUB"));
        host.click(R.id.subscribe_vip_by_phone_btn);
        host.type(R.id.user_phone_number, "912345678");
        assertFalse(host.view(R.id.buy_premium_send_payment_request).isEnabled());
        host.type(R.id.user_phone_number, "+791234567");
        host.click(R.id.buy_premium_send_payment_request);
        assertEquals("The phone number must have 10 digits", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.view(R.id.method_pay_from_phone_btn));
        host.click(R.id.method_pay_from_phone_btn);
        host.click(R.id.subscribe_vip_by_phone_btn);
        host.type(R.id.user_phone_number, "9123456789");
        host.click(R.id.buy_premium_send_payment_request);
        assertTrue(host.screen(), host.screen().contains("An SMS has been sent to 9123456789"));
        assertEquals("vip_week", host.server.phonePaymentRequests.get(0).get("item_id"));
    }

    @Test
    public void userOutsideRussiaCanOnlyPayThroughPlay() throws Exception {
        host.callAs("ivan", "ivan1004", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.callAs("anna", "anna1001", "updateUserProfile", "{\"location\":{\"city_id\":6}}");
        startAsAnna();
        host.view(R.id.center_tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.settle();
        host.click(R.id.like_btn); // liking back from "Liked me" needs VIP
        assertTrue(UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
        assertNull(host.view(R.id.method_pay_from_phone_btn));
        assertNotNull(host.view(R.id.subscribe_vip_by_gp_btn));
    }

    @Test
    public void trialAfterRegistrationShowsItsPriceAndStopsAtTheSignatureCheck() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.startApp();
        host.click(R.id.create_master_register_btn);
        host.click(R.id.create_master_female_btn);
        host.type(R.id.nick_name, "Olga");
        AutoCompleteTextView city = host.view(R.id.location);
        city.requestFocus();
        city.setText("Mos");
        host.settle();
        city.showDropDown();
        host.settle();
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(city)).performItemClick(0);
        host.settle();
        host.click(R.id.go_step_2);
        host.click(R.id.skip_upload_btn);
        assertTrue(UserHomeActivity.fragment instanceof TrialVIPFragment);
        assertTrue(host.screen(), host.screen().contains("7 days free, then $4.99 per month"));
        InAppBillingServiceStandIn.setOwnedForTest(GarbeTroApplication.GOOGLE_SKU_SUBS_LIST[3]);
        host.click(R.id.buy_trial_button);
        BillingHost.finishPurchase(UserHomeActivity.getInstance());
        host.settle();
        assertTrue(refusedAtSignatureCheck());
        assertTrue(UserHomeActivity.fragment instanceof TrialVIPFragment);
        assertTrue(host.callAs("anna", "anna1001", "initOtherUser", "{\"uid\":5001}").contains("\"is_vip\":false"));
    }

    @Test
    public void promoSlidesPageOnTap() {
        openVipScreen();
        ViewPager slides = host.view(R.id.view_pager);
        slides.getChildAt(0).performClick();
        host.settle();
        assertEquals(1, slides.getCurrentItem());
        assertEquals(0xFFF32C53, ((TextView) ((ViewGroup) host.view(R.id.layoutDots)).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void phonePaymentWithoutPlayServices() {
        GarbeTroApplication.isGooglePlayServicesAvailable = false; // a phone without Google's services
        openVipScreen();
        host.click(R.id.method_pay_from_phone_btn);
        assertTrue(host.screen(), host.screen().contains("99 RUB"));
    }
}
