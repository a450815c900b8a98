/*
 * Shows the VIP subscription purchase screen inside the home activity and decides which payment
 * methods to offer: Google Play billing when services, vending setup and SKU details are all
 * ready, and phone payment when the user is from Russia. With neither available, it shows a toast
 * and goes back. Otherwise a runnable on the fragment's Handler polls every 500 ms until the
 * billing helper is idle, then builds a BuyVipSubscribeHelper over the inflated root and shows
 * currentPageId, which switchWalletPage may change before or after that point. setUpActionBar
 * installs a custom bar with close and overflow buttons, and onModalOptionSelected opens the
 * privacy or terms URL from the constant dictionary.
 */
package com.garbetro.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.garbetro.adapter.IBuyPremiumCallback;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.user.User;
import com.garbetro.util.BuyVipSubscribeHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SubscriptionsVIPFragment extends BaseFragment implements ModalBottomSheetDialogFragment.Listener {

    private static final String TAG = "SubscriptionsVIPFragment";

    /**
     * Option ids for the overflow bottom sheet, matched in onModalOptionSelected.
     */
    public static final int MENU_OPEN_PRIVACY_POLICY = 1;
    public static final int MENU_OPEN_TERMS = 2;

    /**
     * Page to show. It starts on method selection and is kept here so that the helper, which is
     * built later, and earlier switchWalletPage calls both land on the latest page.
     */
    private int currentPageId = R.id.buy_premium_page_select_payment_method;
    private User user;
    private IBuyPremiumCallback buyPremiumCallback;

    public boolean modalMode = true;
    public BuyVipSubscribeHelper buyVipSubscriptionHelper;
    /**
     * The Handler is created when the fragment is constructed; onDestroyView removes all its
     * callbacks, which stops the polling runnable.
     */
    private final Handler handler = new Handler();

    public SubscriptionsVIPFragment() {

        // A null dictionary or a missing "use_buy_modal" key gives true; a present key gives its
        // boolean value, with optBoolean falling back to true when that value cannot be read as a
        // boolean.
        this.modalMode = GarbeTroApplication.constantDictionary != null &&
                GarbeTroApplication.constantDictionary.has("use_buy_modal") ?
                GarbeTroApplication.constantDictionary.optBoolean("use_buy_modal", true) : true;

        if (this.modalMode) {
            isRootFragment = true;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);
        GarbeTroApplication.sendGoogleAnalyticsScreenView("buy subscription");
        // Inflated without a parent; this root is handed to the helper, which binds the purchase
        // pages to it.
        root = inflater.inflate(R.layout.popup_buy_vip_helper, null);

        user = GarbeTroApplication.getInstance().getAccountService().getUser();

        // If the user is located in russia, then he can make payments using google play or pay from phone
        // if he is not in russia then he can pay only using google play
        // else we must show the message "can not buy" and return

        boolean isGooglePlayServicesAvailable = GarbeTroApplication.isGooglePlayServicesAvailable;
        boolean isMicroPaymentForRussiaAvailable;
        boolean isAnyPaymentMethodAvailable;
        boolean isGooglePlayAvailable = false;

        // If services exist but vending is not ready, setup is started and Play is not offered on
        // this screen, although the runnable below still waits for vending to become ready.
        if (isGooglePlayServicesAvailable) {
            if (GarbeTroApplication.isGoogleVendingReady && GarbeTroApplication.mHelper != null && GarbeTroApplication.isSKUDetailsReady) {
                isGooglePlayAvailable = true;
            } else {
                GarbeTroApplication.getInstance().setupGoogleVending();
            }
        }

        // Phone payment depends only on the user being from Russia; a null user gives false.
        isMicroPaymentForRussiaAvailable = user != null && user.isFromRussia();

        isAnyPaymentMethodAvailable = isGooglePlayAvailable || isMicroPaymentForRussiaAvailable;

        // Example: no usable Play billing and a user outside Russia gives a toast, a back press
        // and an early return, so neither the helper nor the promo fragment is created.
        if (!isAnyPaymentMethodAvailable) {
            GarbeTroApplication.getInstance().showToast(R.string.err_any_payment_method_is_absent);
            UserHomeActivity.getInstance().onBackPressed();
            return root;
        }

        // When Play billing is not offered, the services status picks a specific toast for missing
        // or outdated services; other status codes show nothing.
        if (!isGooglePlayAvailable) {
            int err = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GarbeTroApplication.getInstance());

            switch (err) {
                case ConnectionResult.SERVICE_MISSING:
                    GarbeTroApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
                    break;

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    GarbeTroApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
                    break;
            }
        }


        final boolean isGooglePlayServicesAvailableInner = isGooglePlayAvailable;
        final boolean isMicroPaymentForRussiaAvailableInner = isMicroPaymentForRussiaAvailable;


        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Polling is keyed to the original services flag rather than Play readiness: while
                // services exist and vending is not ready, mHelper is null or an async operation
                // is running, the runnable reposts itself every 500 ms.
                if (isGooglePlayServicesAvailable && (!GarbeTroApplication.isGoogleVendingReady || GarbeTroApplication.mHelper == null || GarbeTroApplication.mHelper.isAsyncInProgress())) {
                    handler.postDelayed(this, 500);
                } else {
                    // create dialog helper for global using
                    buyVipSubscriptionHelper = new BuyVipSubscribeHelper(getActivity(), root, user, null, buyPremiumCallback);
                    //switch to latest state
                    if (currentPageId == R.id.buy_premium_page_select_payment_method) {
                        // Buttons are hidden based on the values captured in onCreateView, so a
                        // Play button hidden here stays hidden even if vending became ready during
                        // polling.
                        if (!isGooglePlayServicesAvailableInner) {
                            root.findViewById(R.id.method_google_play_btn).setVisibility(View.GONE);
                        }
                        // Without phone payment only Google Play is left, so the selection page is
                        // skipped; this applies only while the stored page is still the selection
                        // page.
                        if (!isMicroPaymentForRussiaAvailableInner) {
                            root.findViewById(R.id.method_pay_from_phone_btn).setVisibility(View.GONE);
                            currentPageId = R.id.buy_premium_page_payment_method_google_play;
                        }
                    }
                    // Shows whatever currentPageId holds at this point, including a page set
                    // through switchWalletPage while polling was still going on.
                    buyVipSubscriptionHelper.switchBuyPremiumPage(currentPageId);
                    buyVipSubscriptionHelper.updateUI();
                }
            }
        };
        handler.post(updateRunnable);
        FragmentTransaction ft1 = getChildFragmentManager().beginTransaction();
        ft1.add(R.id.vip_promo_container, new VipPromoFragment(), VipPromoFragment.class.getCanonicalName());
        // The state-loss commit avoids an exception if this runs after the host's state has been
        // saved.
        ft1.commitAllowingStateLoss();

        return root;
    }

    /**
     * Before the helper exists only the stored page changes, and the polling runnable applies it
     * once the helper is built.
     */
    public void switchWalletPage(int pageId) {
        currentPageId = pageId;
        if (buyVipSubscriptionHelper != null)
            buyVipSubscriptionHelper.switchBuyPremiumPage(pageId);
    }

    @Override
    public void cleanUp() {

    }


    @Override
    public void onBackEvent() {
        setUpActionBar();
    }

    public void setUpActionBar() {
        // Returns when the home activity is gone or is showing another fragment, so this screen
        // never replaces someone else's bar.
        if (UserHomeActivity.getInstance() == null || UserHomeActivity.fragment instanceof SubscriptionsVIPFragment == false)
            return;

        ViewGroup customView = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);
        ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);

        ImageView leftBtn = (ImageView) customView.findViewById(R.id.left_action_icon);
        leftBtn.setImageResource(R.drawable.img_close_btn);
        int closeBtnPadding = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        leftBtn.setPadding(closeBtnPadding, closeBtnPadding, closeBtnPadding, closeBtnPadding);
        ((View) leftBtn.getParent()).setVisibility(View.VISIBLE);
        ((View) leftBtn.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The allow-click flag is cleared after the first accepted tap, so repeated taps
                // are ignored until it is set again.
                if (isAllowItemClick()) {
                    UserHomeActivity.getInstance().onBackPressed();
                    setAllowItemClick(false);
                }
            }
        });

        TextView title = (TextView) customView.findViewById(R.id.center_title);
        title.setText(R.string.str_buy_vip_title);

        ImageView rightBtn = (ImageView) customView.findViewById(R.id.right_action_icon);
        ((View) rightBtn.getParent()).setVisibility(View.VISIBLE);
        rightBtn.setImageResource(R.drawable.icon_more_menu);
        ((View) rightBtn.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    // The header pairs a fixed version string with the user's uid, or 0 when the
                    // user is null.
                    new ModalBottomSheetDialogFragment.Builder()
                            .add(new OptionRequest(MENU_OPEN_PRIVACY_POLICY, getString(R.string.str_settings_privacy_policy), R.drawable.icon_open_link))
                            .add(new OptionRequest(MENU_OPEN_TERMS, getString(R.string.str_settings_terms), R.drawable.icon_open_link))
                            .header(getString(R.string.str_menu_action_header) + " (" + getString(R.string.str_version_login_string, "0.0.1", user != null ? user.uid : 0) + ")", R.layout.modal_bottom_sheet_dialog_fragment_header)
                            .show(getChildFragmentManager(), "manage_photo");
                    setAllowItemClick(false);
                }
            }
        });

        // Top padding is the action bar height plus, on KitKat and later, the status bar height,
        // so the content starts below both.
        UserHomeActivity.getInstance().frame.setPadding(0, GarbeTroApplication.getInstance().getActionBarHeight() +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

        GarbeTroApplication.switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null)
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
    }

    @Override
    public void onModalOptionSelected(String key, Option option) {
        ImageView rightBtn = ((ImageView) UserHomeActivity.getInstance().getSupportActionBar().
                getCustomView().findViewById(R.id.right_action_icon));

        rightBtn.getDrawable();

        // Each option opens its URL only when the dictionary holds the key; otherwise selecting it
        // does nothing.
        if (option.getId() == MENU_OPEN_PRIVACY_POLICY) {
            if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("privacy_url")) {
                String url = GarbeTroApplication.constantDictionary.optString("privacy_url");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        } else if (option.getId() == MENU_OPEN_TERMS) {
            if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("terms_url")) {
                String url = GarbeTroApplication.constantDictionary.optString("terms_url");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is built asynchronously, so onResume can run before it exists; updateUI
        // itself does not check for null, so callers must.
        if (buyVipSubscriptionHelper != null) {
            updateUI();
        }

        setUpActionBar();
    }
    public void updateUI(){
        buyVipSubscriptionHelper.updateUI();
    }

    /**
     * Must be set before the polling runnable runs, because the callback is passed to the helper
     * only when it is constructed.
     */
    public void setBuyPremiumCallback(IBuyPremiumCallback callback){
        this.buyPremiumCallback = callback;
    }
}
