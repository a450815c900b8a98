/*
 * Serves as the shared base for the app's fragments, working with the UserHomeActivity and
 * application singletons. On resume it clears the activity's loading state unless
 * hideLoadingOnResume is false, rebuilds the options menu and reopens the click gate. On pause it
 * records whether the status bar is hidden. A click gate lets subclasses block item clicks, and
 * each block lifts itself after 700 ms. A one-shot animation override picks a custom or instant
 * transition for the next fragment change.
 */
package com.garbetro.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garbetro.app.GarbeTroApplication;

public abstract class BaseFragment extends Fragment {
    protected View actionBarView;
    public static final String TAG = "BaseFragment";
    protected View root;
    private boolean fullScreenMode;
    /**
     * Click gate read through isAllowItemClick; it starts open.
     */
    private boolean allowItemClick =  true;
    private boolean hiddenStatusBar;
    /**
     * -1 means the default animation, 0 means an instant invisible transition, and a positive
     * value is an animation resource id; onCreateAnimation consumes it once.
     */
    public int customFragmentAnimationId = -1;
    public boolean isRootFragment = false;
    public BaseFragment parentFragment;
    public String previousFragmentTAG;
    protected boolean hideLoadingOnResume = true;
    protected boolean needUpdateAfterResume = false;

    protected ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Number of upcoming draw passes the pre-draw listener cancels.
     */
    protected int onDrawSkipFrameCountdown = 0;

    public abstract void cleanUp();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts with clicks allowed, so a block left from an earlier view never
        // carries over.
        setAllowItemClick(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adjustForStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(hideLoadingOnResume) {
            UserHomeActivity.getInstance().setFragmentIsLoading(false);
        }

        // Makes the host rebuild its options menu, so the menu matches the fragment now shown.
        UserHomeActivity.getInstance().supportInvalidateOptionsMenu();
        setAllowItemClick(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Snapshot taken on every pause and read later by hideStatusBar.
        hiddenStatusBar = GarbeTroApplication.getInstance().isStatusBarHidden();
    }

    public void onPostResume() {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive id is loaded as an animation resource, then reset to -1 so that only the next
        // transition uses it.
        if (customFragmentAnimationId > 0) {
            Animation result = AnimationUtils.loadAnimation(getActivity(), customFragmentAnimationId);
            customFragmentAnimationId = -1;
            return  result;
        }
        if (customFragmentAnimationId == 0) {
            // Alpha from 0 to 0 over 0 ms makes the transition finish at once with nothing
            // visible.
            Animation result = new AlphaAnimation(0.0f, 0.0f);
            result.setDuration(0);
            customFragmentAnimationId = -1;
            return result;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        restoreStatusBar();
        super.onDestroyView();
    }

    private void adjustForStatusBar() {
    }

    private void restoreStatusBar() {
    }

    private void hideStatusBar() {
        try {
        // Acts only when full-screen mode is set and the bar was hidden at the last pause.
        if (fullScreenMode && hiddenStatusBar) {
            GarbeTroApplication.getInstance().switchStatusBarVisibility(getActivity(), true);
        }
        } catch(Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void setFullScreenMode(boolean fullScreenMode) {
        this.fullScreenMode = fullScreenMode;
    }

    public String getActionBarTitle() {
        return null;
    }

    public void onInitEvent() {
        UserHomeActivity instance = UserHomeActivity.getInstance();
        if(instance != null) {
            GarbeTroApplication.hideSoftKeyboard(instance, 0);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * 点击返回按钮事件
     */
    public void onBackEvent() {

    }

    public boolean isAllowItemClick() {
        // A detached fragment refuses clicks whatever the flag says.
        if (getActivity() == null) {
            return false;
        }
        return allowItemClick;
    }

    protected void addPreDrawListener() {
        if(preDrawListener == null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // For example, a countdown of 2 cancels two draw passes and lets the third
                    // through.
                    if(onDrawSkipFrameCountdown > 0) {
                        onDrawSkipFrameCountdown--;
                        return false;
                    }
                    return true;
                }
            };
        }
    }

    public void setAllowItemClick(boolean allowItemClick) {
        this.allowItemClick = allowItemClick;
        // Only a block schedules a reopen, 700 ms later, on a Handler tied to the calling thread's
        // looper; opening schedules nothing.
        if(!allowItemClick) {
            // re-enable item clicks after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAllowItemClick();
                }
            }, 700);
        }
    }

    public View getRootView() {
        return root;
    }

    /**
     * Reopens the gate without scheduling anything, so the delayed callback can't start another
     * delay.
     */
    public void setAllowItemClick() {
        allowItemClick = true;
    }
}
