/*
 * Shows a trial-subscription offer screen and starts the store purchase when its button is tapped.
 * onCreateView inflates the layout, embeds a VipPromoFragment child, wires the buy button to the
 * account service and starts setTrialPrice, which keeps rescheduling itself until the store
 * inventory can supply the price. setUpActionBar builds a custom action bar on every resume and
 * back event, with a close button and a menu button that opens a bottom sheet. The chosen sheet
 * option returns through onModalOptionSelected, which opens a privacy or terms link from the
 * application's constant dictionary.
 */
package com.garbetro.ui;

import android.content.Context;
import android.content.Intent;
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
import com.garbetro.util.vending.SkuDetails;

public class TrialVIPFragment extends BaseFragment implements ModalBottomSheetDialogFragment.Listener {

    private static final String TAG = "TrialVIPFragment";

    private User user;

    private Context mContext;

    /**
     * Option ids given to the bottom sheet and matched again in onModalOptionSelected.
     */
    public final static int MENU_OPEN_PRIVACY_POLICY = 1;
    public final static int MENU_OPEN_TERMS = 2;

    private boolean modalMode = true;

    private IBuyPremiumCallback buyPremiumCallback;


    public TrialVIPFragment() {

        isRootFragment = true;

        // The user is read once here, so the menu header shows the uid of whoever was logged in
        // when the fragment was constructed.
        user = GarbeTroApplication.getInstance().getAccountService().getUser();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        GarbeTroApplication.sendGoogleAnalyticsScreenView("buy trial");

        root = inflater.inflate(R.layout.fragment_trial_vip, null);

        mContext = getActivity();


        // Publishes this screen's root on the activity's static field so the activity can reach
        // the view currently shown.
        UserHomeActivity.currentInflatedRoot = root;

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        VipPromoFragment vipPromoFragment = new VipPromoFragment();
        // The child is tagged with its canonical class name and placed in vip_promo_container.
        fragmentTransaction.add(R.id.vip_promo_container, vipPromoFragment, VipPromoFragment.class.getCanonicalName());
        // The transaction still commits even if state was already saved, at the risk that the
        // child is not restored later.
        fragmentTransaction.commitAllowingStateLoss();


        root.findViewById(R.id.buy_trial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback field is read at tap time, so a callback passed to
                // setBuyPremiumCallback after the view exists still takes effect.
                GarbeTroApplication.getInstance().getAccountService().runBuyPremiumPlayGoogleSequence(null, 3, buyPremiumCallback);

            }
        });

        setTrialPrice();

        return root;
    }

    /**
     * Fills the trial description with the store price of the monthly trial SKU once both the
     * fragment and the application's inventory are ready.
     */
    private void setTrialPrice(){

        // retry until the fragment is attached and the store inventory is available
        if(getActivity() == null || !isAdded() || GarbeTroApplication.getInstance().googleInventory == null){
            // Each failed check posts exactly one new attempt 500 ms later on this thread's
            // looper, so a chain of retries has at most one pending at a time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTrialPrice();
                }
            },500);
            return;
        }

            // If the inventory has no details for this SKU, skuDetails is null and the description
            // keeps the text from the layout.
            SkuDetails skuDetails = GarbeTroApplication.getInstance().googleInventory.getSkuDetails(getString(R.string.ru_android_subcribe_month_with_7_day_trial));

            if(skuDetails != null) {
                String priceStr = skuDetails.getPrice();

                TextView buyTrialView = (TextView) root.findViewById(R.id.buy_trial_desc);

                // The store's formatted price string becomes the format argument of the
                // description resource.
                buyTrialView.setText(GarbeTroApplication.getInstance().getResources().getString(R.string.str_buy_vip_trial_desc_3,priceStr));

            }









    }


    /**
     * Returns the view built by the last onCreateView, or null before it has run.
     */
    public View getRoot() {

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onBackEvent() {

        // Rebuilds the bar when back navigation makes this screen visible again.
        setUpActionBar();


    }


    @Override
    public void cleanUp() {


    }

    public void setUpActionBar() {


        // Without this check, a fragment that is no longer current could replace another screen's
        // action bar.
        if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof TrialVIPFragment))
            return;

        // A fresh custom view is inflated on each call, so listeners from earlier calls go away
        // with the old view.
        ViewGroup actionBarView = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);

        ActionBar mActionBar = UserHomeActivity.getInstance().getSupportActionBar();
        mActionBar.show();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setCustomView(actionBarView);


        ImageView leftActionIcon = (ImageView) actionBarView.findViewById(R.id.left_action_icon);
        leftActionIcon.setImageResource(R.drawable.img_close_btn);
        ((View) leftActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the flag after acting blocks repeated taps until other code allows
                // clicks again.
                if (isAllowItemClick()) {
                    UserHomeActivity.getInstance().onBackPressed();
                    setAllowItemClick(false);
                }
            }
        });

        int iconPadding = GarbeTroApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        leftActionIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

        ((View) leftActionIcon.getParent()).setVisibility(View.VISIBLE);


        TextView centerTitle = (TextView) actionBarView.findViewById(R.id.center_title);
        centerTitle.setText(R.string.str_buy_vip_trial_title);


        final ImageView rightActionIcon = (ImageView) actionBarView.findViewById(R.id.right_action_icon);
        ((View)rightActionIcon.getParent()).setVisibility(View.VISIBLE);
        rightActionIcon.setImageResource(R.drawable.icon_more_menu);
        ((View) rightActionIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (isAllowItemClick()) {

                    // prepare modal menu layout
                    ModalBottomSheetDialogFragment.Builder builder = new ModalBottomSheetDialogFragment.Builder()
                            .add(new OptionRequest(MENU_OPEN_PRIVACY_POLICY , getString(R.string.str_settings_privacy_policy) , R.drawable.icon_open_link) )
                            .add(new OptionRequest(MENU_OPEN_TERMS , getString(R.string.str_settings_terms) , R.drawable.icon_open_link) )
                            .header(getString(R.string.str_menu_action_header) + " ("+getString(R.string.str_version_login_string,"0.0.1",user.uid)+")" , R.layout.modal_bottom_sheet_dialog_fragment_header);

                    // Shown through the child fragment manager; this fragment implements the
                    // sheet's Listener interface, which is where onModalOptionSelected comes from.
                    builder.show(getChildFragmentManager(),"manage_photo");

                    setAllowItemClick(false);

                }
            }
        });

        // Top padding is the action bar height plus, from KitKat on, the status bar height; for
        // example 168 px and 72 px give 240 px, while older versions get just 168 px.
        UserHomeActivity.getInstance().frame.setPadding(0 , GarbeTroApplication.getInstance().getActionBarHeight()+(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()):0), 0, 0);

        GarbeTroApplication.switchTitleBar(getActivity(), false);

        // The bottom menu is hidden while this screen is shown.
        if (UserHomeActivity.getInstance().bottomMenuView != null){
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }



    }

    @Override
    public void onModalOptionSelected(String tag, Option option) {


        View actionBarCustomView = UserHomeActivity.getInstance().getSupportActionBar().getCustomView();
        ImageView actionBarRightIcon = (ImageView) actionBarCustomView.findViewById(R.id.right_action_icon);

        actionBarRightIcon.getDrawable();

        // Each link opens only when the constant dictionary exists and holds its key; otherwise
        // selecting the option does nothing.
        if(option.getId() == MENU_OPEN_PRIVACY_POLICY){

            if(GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("privacy_url")){
                String url = GarbeTroApplication.constantDictionary.optString("privacy_url");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }



        }else if(option.getId() == MENU_OPEN_TERMS){

            if(GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("terms_url")){
                String url = GarbeTroApplication.constantDictionary.optString("terms_url");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }

        }


    }

    /**
     * Stores the callback handed to the purchase sequence when the buy button is tapped.
     */
    public void setBuyPremiumCallback(IBuyPremiumCallback cb){

        this.buyPremiumCallback = cb;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The bar is rebuilt on every resume because other screens replace the shared custom view.
        setUpActionBar();

    }

}
