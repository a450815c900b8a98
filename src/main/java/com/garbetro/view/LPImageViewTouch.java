/*
 * Zoomable image view whose single tap toggles a fullscreen mode. Entering the mode fades out,
 * then hides, a set of views given by the caller; leaving it shows them again at once. setViews
 * must be called first: until then hide and restore return early on the null list, so taps only
 * make the status bar call. After each toggle the application switches status bar visibility to
 * match the new mode.
 */
package com.garbetro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.ui.UserHomeActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hide specified views on fullscreen mode
 */
public class LPImageViewTouch extends ImageViewTouch {

	private static final int FADE_ANIMATION_DURATION = 250;
	public static final String TAG = "LPImageViewTouch";
	
    private ArrayList<View> views;
    private boolean isFullScreenMode = false;
    private AlphaAnimation fadeOutAnimation;

    public LPImageViewTouch(Context context) {
        super(context);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViews(View... aViews) {
        views = new ArrayList<View>(Arrays.asList(aViews));
        isFullScreenMode = false;
        
        // One animation instance is shared by every hidden view, so its end listener hides the
        // whole list, including views that were not visible when the fade began.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(FADE_ANIMATION_DURATION);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            	
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	
            	try {
            		
            		if (views != null) {
            		for (View v : views) {
            			if (v == null) continue;
            			// Hidden with alpha 0 as well as GONE, so restore resets both.
            			v.setAlpha(0);
                        v.setVisibility(View.GONE);
            		}
            		} else {
            			return;
            		}
        		} catch (Exception e) {
        			Log.e(TAG, "", e);
        		}
            	
            }   
        });        
        
    }
    
    public ArrayList<View> getViews() {
		return views;
	}

	private void hide() {
		
		if (views == null) {
			return;
		}
		
		isFullScreenMode = true;
		
		for (View v : views) {
			if (v == null) continue;
            if (v.getVisibility() == View.VISIBLE) {
            	// Disabled at once so a fading view cannot be tapped during the fade.
            	v.setEnabled(false);
                v.startAnimation(fadeOutAnimation);
            }
        }		
	}
    
    private void restore() {
    	
    	if (views == null) {
			return;
		}
    	
		isFullScreenMode = false;
		for (View v : views) {
			
			if (v == null) continue;
			
			v.setEnabled(true);
		    // Stops any fade still running on this view.
		    v.clearAnimation();
		    v.setAlpha(1.0f);
            v.setVisibility(View.VISIBLE);
			
		}

    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
    	
    	try {
    		
    		// The mode flips inside hide or restore, so the status bar call below sees the new
    		// value.
    		if (isFullScreenMode) {
                restore();
            }
            else {
                hide();
            }    
    		
    		GarbeTroApplication.getInstance().switchStatusBarVisibility(UserHomeActivity.getInstance(), isFullScreenMode);
    		
		} catch (Exception e1) {
			Log.e(TAG, "", e1);
		}
        
        // Always consumes the tap, even when the toggle threw.
        return true;
    }


}
