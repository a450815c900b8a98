/*
 * Shows a three-slide promo pager with a row of bullet dots under it, and highlights the dot of
 * the selected page. The inner adapter builds each slide on demand from parallel image and text
 * arrays indexed by position. Tapping a slide advances to the next one until the last.
 */
package com.garbetro.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;

public class VipPromoFragment extends BaseFragment {
    private ViewPager viewPager;
    private IntroSlidesPagerAdapter slidesViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;

    /**
     * Both the adapter count and the dot count come from this value, so it has to match the length
     * of both arrays.
     */
    private final int PAGE_NUMBER = 3;

    private final int[] slideImages = {
            R.drawable.img_vip_promo_1,
            R.drawable.img_vip_promo_2,
            R.drawable.img_vip_promo_3
    };

    private final int[] slideTexts = {
            R.string.str_buy_vip_trial_promo_desc_1,
            R.string.str_buy_vip_trial_promo_desc_2,
            R.string.str_buy_vip_trial_promo_desc_3
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GarbeTroApplication.sendGoogleAnalyticsScreenView("buy trial");
        root = inflater.inflate(R.layout.fragment_vip_promo, null);

        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);

        // Dots are drawn for page 0 before the adapter is attached, so the first dot starts
        // highlighted.
        addBottomDots(0);

        slidesViewPagerAdapter = new IntroSlidesPagerAdapter();

        viewPager.setAdapter(slidesViewPagerAdapter);

        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        return root;
    }

    /**
     * Rebuilds the whole row on each call: old views are removed, PAGE_NUMBER bullets are added in
     * translucent black, and then the bullet at currentPage is colored in opaque ARGB. currentPage
     * must lie between 0 and PAGE_NUMBER - 1.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[PAGE_NUMBER];

        int colorsActive = 0xFFF32C53;
        int colorsInactive = 0x66000000;

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(40);
            dots[i].setTextColor(colorsInactive);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive);
    }

    /**
     * Offsets from the pager's current page, so getItem(+1) on page 1 returns 2.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void cleanUp() {

    }

    public class IntroSlidesPagerAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflates with attachToRoot false and then adds the view to the container by hand;
            // destroyItem removes that same view again.
            layoutInflater = (LayoutInflater) GarbeTroApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.view_vip_promo_page, container, false);

            container.addView(view);

            ImageView imgSlide = (ImageView) view.findViewById(R.id.vip_promo_img);
            TextView slideText = (TextView) view.findViewById(R.id.vip_promo_txt);

            imgSlide.setImageResource(slideImages[position]);
            slideText.setText(slideTexts[position]);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPage = getItem(+1);
                    // On the last page, index 2, the next index is 3, which is not below 3, so the
                    // tap does nothing.
                    if (currentPage < PAGE_NUMBER) {
                        // move to next screen
                        viewPager.setCurrentItem(currentPage);
                    }
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the view itself as the key, so an identity check is enough.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
