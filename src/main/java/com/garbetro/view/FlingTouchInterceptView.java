/*
 * Sits above a ListView whose rows are FlingListItemViews and routes touches so that a swipe moves
 * a row instead of scrolling the list. Rows are registered with addTouchListener, and interception
 * hands every event to them. Once a row claims an event, the rest of the gesture comes to
 * onTouchEvent, which forwards it to flinged rows, closes open rows on the next release and prunes
 * detached rows. deleteModeIsActive tracks whether a row holds its delete button open.
 */
package com.garbetro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garbetro.app.R;

import java.util.HashMap;

public class FlingTouchInterceptView extends RelativeLayout {
	
	/**
	 * Used as a set: each view is both key and value.
	 */
	private HashMap<ViewGroup, ViewGroup> listener = new HashMap<>();
	public HashMap<ViewGroup, ViewGroup> markToRemove = new HashMap<ViewGroup, ViewGroup>();
	public boolean deleteModeIsActive = false;
	
	private Context mContext;
	
	public FlingTouchInterceptView(Context context) {
		super(context);
		mContext = context;
	}

	public FlingTouchInterceptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public FlingTouchInterceptView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// While a row is open, every event is intercepted, so the list can neither scroll nor take
		// taps.
		boolean returnValue = deleteModeIsActive || super.onInterceptTouchEvent(ev);

		boolean handledByItem = false;
		
		synchronized (listener) {
			for (ViewGroup l : listener.values()) {
				// The first attached row whose onTouchEvent claims the event makes this view
				// intercept it.
				if (!deleteModeIsActive && l.getParent() != null && l.onTouchEvent(ev)) {
					handledByItem = true;
					break;
				}
			}
		}

		return handledByItem || returnValue;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnValue = super.onTouchEvent(event);
		
		boolean scrollLock = false;
		boolean resetDone = false;
		boolean anyInDeleteMode = false;
		boolean outerDeleteMode = deleteModeIsActive;

		synchronized (listener) {
			
			for (ViewGroup v : listener.values()) {
				
				if (!(v instanceof FlingListItemView)) {
					continue;
				}
				
				FlingListItemView l = (FlingListItemView) v;
				
				if (v.getParent() == null) {
					markToRemove.put(v, v);
					continue;
				}

				// Rows more than one place outside the visible range are skipped; each row's
				// parent must be a ListView for this cast.
				if (l.position < ((ListView)v.getParent()).getFirstVisiblePosition() - 1
						||
						l.position > ((ListView)v.getParent()).getLastVisiblePosition() + 1
						) {
					continue;
				}
				
				
				if (l.isFlinged && (!deleteModeIsActive || (deleteModeIsActive && l.deleteModeIsActive)) ) {
					// The event is forwarded before the release handling below, so an open row
					// sees an up on its delete button before it is closed.
					v.onTouchEvent(event);
					scrollLock = true;
				}
	
				// update deletemode only after user lift finger
				
				boolean touchEnded = (
						event.getAction() != MotionEvent.ACTION_DOWN
						&& event.getAction() != MotionEvent.ACTION_MOVE
						);
				
				if (touchEnded) {
					
					if (deleteModeIsActive) {

						// Rows still animating keep the outer mode on, so a later release can
						// close them.
						if (l.deleteModeIsActive && !l.underAnimation) {
							// on user touch - take all out from delete mode

							l.resetViewState(v.findViewById(R.id.flinge_container), true, false, false);
							scrollLock = false;
							resetDone = true;

						} else if (l.deleteModeIsActive){
							outerDeleteMode = true;
						}
						
					} else {
						
						if (l.deleteModeIsActive) {
							outerDeleteMode = true;
						}
					
					}
				}
				
				if (l.deleteModeIsActive) {
					anyInDeleteMode = true;
				}

			}
			
			deleteModeIsActive = outerDeleteMode;
			
		}

		// A completed close, or no row left open, ends the outer mode.
		if (resetDone || !anyInDeleteMode) {
			deleteModeIsActive = false;
		}
		
		synchronized (markToRemove) {
			for (ViewGroup v : markToRemove.keySet()) {
				listener.remove(v);
			}
			
			markToRemove.clear();
		}
		
		// no listeners left
		if (listener.size() == 0) {
			deleteModeIsActive = false;
		}
		
		if (scrollLock || deleteModeIsActive) {
			returnValue = true;
		}
		
		return returnValue;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public synchronized HashMap<ViewGroup, ViewGroup> getListenersList() {
		return listener;
	}

	public synchronized void addTouchListener(ViewGroup v) {
		listener.put(v, v);
	}

	public synchronized void clearTouchListenerList() {
		listener.clear();
		deleteModeIsActive = false;
	}
	
}
