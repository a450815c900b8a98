/*
 * Turns a list row into a swipe-to-reveal control: dragging left slides the child container
 * flinge_container left, and releasing past half of DELETE_BUTTON_TRESHOLD leaves it open over
 * delete_user_button. onTouchEvent tracks the drag in screen coordinates and, on release, hands
 * over to resetViewState. resetViewState animates the container home or open and, after the
 * animation time, fixes the final position in the margins. While the row is open, a down followed
 * by an up inside the delete button passes a Runnable to onPreDeleteButtonTouch. Running that
 * Runnable collapses the row and reports position to onDeleteButtonTouch once.
 */
package com.garbetro.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;

public class FlingListItemView extends RelativeLayout {
	
	/**
	 * Read from the application's resources when the class loads, so the application instance must
	 * exist before this class is first used; the pixel size is kept as a float for comparison with
	 * raw touch coordinates.
	 */
	private static float FLING_TRESHOLD = GarbeTroApplication.getInstance().getResources()
			.getDimensionPixelSize(R.dimen.fling_treshold);
	/**
	 * Distance the container is shifted to expose the delete button; a drag must go more than half
	 * of it to enter delete mode.
	 */
	private static float DELETE_BUTTON_TRESHOLD = GarbeTroApplication.getInstance().getResources()
			.getDimensionPixelSize(R.dimen.user_list_row_height);
	private static final int ANIM_DURATION = 300;
	private Context mContext;
	
	/**
	 * Touch-down position in screen coordinates; NaN means no down has been recorded, and moves
	 * are then ignored.
	 */
	private float historicX = Float.NaN, historicY = Float.NaN;
	
	private OnDeleteButtonTouch onDeleteButtonTouchListener;
	/**
	 * True while the row is being dragged or is held open; the intercepting parent reads it to
	 * decide whether to forward events and block list scrolling.
	 */
	public boolean isFlinged = false;
	/**
	 * Set by the slide animation's start callback and cleared at its end or by the delayed reset;
	 * while it is set, touches are answered with isFlinged and otherwise ignored.
	 */
	public boolean underAnimation = false;
	public boolean deleteModeIsActive = false;
	/**
	 * Adapter position passed back to onDeleteButtonTouch; -1 until a listener is registered.
	 */
	public int position = -1;
	private float currentDelta;
	/**
	 * Records a down inside the delete button, so only a down followed by an up inside it counts
	 * as a press.
	 */
	private boolean deleteButtonTouchedDown = false;
	
	public FlingListItemView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public FlingListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public FlingListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	private void initView() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Raw screen coordinates stay fixed while the container moves under the finger, and are
		// compared with the row's summed offsets below.
		final float X = event.getRawX(), Y = event.getRawY();
		
		if (underAnimation) {
			return isFlinged;
		}
		
		final View v = findViewById(R.id.flinge_container);
		
		boolean returnValue = false;
		
		int 
			left = getOnScreenLeft(this),
			top =  getOnScreenTop(this),
			right = left + getWidth(),
			bottom = top + getHeight()
		;
		
		// Events are ignored while delete mode is on or the finger is outside the row
		// horizontally; once the row is flinged the vertical check is skipped, so a drag that
		// drifts above or below the row keeps moving it.
		if (deleteModeIsActive
				||
				(X <= left || X >= right)
				||
				(!isFlinged && (Y <= top || Y >= bottom))
				) {
			// ignore touched event			
		}  else {
			
			final RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				historicX = event.getRawX();
				historicY = event.getRawY();
				returnValue = false;
				break;
			case MotionEvent.ACTION_MOVE:

				// A move is ignored before any down, when heading right, or while an unflinged
				// drag is still within FLING_TRESHOLD, so small jitters are not taken as swipes.
				if (Float.isNaN(historicX) || event.getRawX() >= historicX ||
						(!isFlinged && historicX - event.getRawX() <= FLING_TRESHOLD)
					) {
					returnValue = isFlinged;
					break;
				}
				
				if (!isFlinged) {
					// Rebases the start so sliding begins at one pixel instead of jumping by the
					// threshold: with a down at X 300, a threshold of 20 and a move to 275,
					// historicX becomes 276 and the delta is 1; a later move to 250 gives 26.
					historicX = event.getRawX() + 1;
				}
				
				currentDelta = (historicX - event.getRawX());

				// Opposite margins move the container left by the delta while keeping its width.
				mLayoutParams.rightMargin = (int) currentDelta;
				mLayoutParams.leftMargin = -1 * (int) currentDelta;

				v.setLayoutParams(mLayoutParams);

				returnValue = true;

				break;
			default:

				// swiped far enough - keep the delete button open
				if (historicX - event.getRawX() > DELETE_BUTTON_TRESHOLD / 2) {
					deleteModeIsActive = true;
				}
				
				// Animated reset that keeps delete mode, so the container slides to the open
				// offset if delete mode was just set, and back to zero otherwise.
				resetViewState(v, false, false, false);
				break;

			}
		}

		// Delete mode keeps the row counted as flinged, so the parent keeps forwarding taps to it.
		isFlinged = returnValue || deleteModeIsActive;

		if (deleteModeIsActive) {

			final View deleteButton = findViewById(R.id.delete_user_button);
			
			left = getOnScreenLeft(deleteButton);
			top =  getOnScreenTop(deleteButton);
			right = left + deleteButton.getWidth();
			bottom = top + deleteButton.getHeight();

			// Delete button bounds are found on screen the same way as the row's; a touch outside
			// them cancels a pending press.
			if ((X <= left || X >= right)
					||
					(Y <= top || Y >= bottom)) {
				deleteButtonTouchedDown = false;
			} else {

				if (event.getAction() == MotionEvent.ACTION_DOWN && !deleteButtonTouchedDown) {
					deleteButtonTouchedDown = true;
				} else if (deleteButtonTouchedDown && event.getAction() == MotionEvent.ACTION_UP) {
					
					// The listener decides when, or whether, to run this; running it slides the
					// container back with delete mode off, collapses the row and then fires
					// onDeleteButtonTouch.
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							resetViewState(v, true, false, true);
						}
					};
					// A listener must be registered through addOnDeleteButtonTouchListener; after
					// a completed delete it is cleared, so the row needs a new registration before
					// another press.
					onDeleteButtonTouchListener.onPreDeleteButtonTouch(r);

				}
				
			}

		}

		return returnValue;
	}

	/**
	 * Slides target back to zero or to the open offset: disableDeleteMode ends delete mode,
	 * instant skips animation and clears every flag at once, and deleteItemAfterAnim collapses the
	 * row and reports its position afterwards.
	 */
	public void resetViewState(final View target, boolean disableDeleteMode, boolean instant, final boolean deleteItemAfterAnim) {
		
		// A non-instant reset during a running animation is dropped, so repeated releases do not
		// restart the slide.
		if (!instant) {
			if (underAnimation) {
				return;
			}
		}
		
		historicX = Float.NaN;
		historicY = Float.NaN;
		
		final RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
		
		// Margins are zeroed at once and the old left margin becomes the animation's start offset,
		// so the container appears to stay put and then slides.
		int currentLeftMargin = mLayoutParams.leftMargin;
		mLayoutParams.leftMargin = 0;

		mLayoutParams.rightMargin = 0;

		target.setLayoutParams(mLayoutParams);
		
		final int duration = instant ? 0 : ANIM_DURATION;
		
		if (instant) {
			isFlinged = false;
			deleteModeIsActive = false;
			underAnimation = false;
		} else {

			float finalDeleteButtonTreshold = 0;
			if (disableDeleteMode) {
				// When closing delete mode, the slide starts from the open offset and ends at
				// zero.
				currentLeftMargin = (int) -DELETE_BUTTON_TRESHOLD;
			} else {
				finalDeleteButtonTreshold = deleteModeIsActive ? -DELETE_BUTTON_TRESHOLD : 0;
			}
			
			TranslateAnimation animation = new TranslateAnimation(currentLeftMargin, finalDeleteButtonTreshold, 0, 0);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					underAnimation = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					underAnimation = false;
				}
			});
			target.clearAnimation();
			animation.setDuration(duration);
			// Fill-after holds the end position until the delayed runnable moves it into the
			// margins and clears the animation.
			animation.setFillAfter(true);
			target.startAnimation(animation);

			// collapse the list item height
			if (deleteItemAfterAnim) {
				
			    final int initialHeight = getHeight();
			    
			    Animation a = new Animation()
			    {
			        protected void applyTransformation(float interpolatedTime, Transformation t) {
			            if (interpolatedTime == 1) {
			            	getLayoutParams().height = 0;
			            } else {
			                // Linear shrink: for an initial height of 120, time 0.5 gives 60, and
			                // the end gives exactly 0.
			                getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
			            }
			            requestLayout();
			        }

			        public boolean willChangeBounds() {
			            return true;
			        }
			    };

			    a.setDuration(ANIM_DURATION);
			    a.setFillAfter(true);
			    startAnimation(a);
				
			}
		}
		

		// Uses the calling thread's looper, so this must be called on a thread that has one, such
		// as the UI thread; the delay matches the slide duration.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				underAnimation = false;
				
				final RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
				
				mLayoutParams.rightMargin = 0;
				mLayoutParams.leftMargin = 0;
				
				// Final state: delete mode off, held open by margins equal to
				// DELETE_BUTTON_TRESHOLD, or closed.
				if (disableDeleteMode) {
					deleteModeIsActive = false;
					isFlinged = false;
				} else if (deleteModeIsActive) {
					mLayoutParams.rightMargin = (int) DELETE_BUTTON_TRESHOLD;
					mLayoutParams.leftMargin = (int) -DELETE_BUTTON_TRESHOLD;
				} else {
					isFlinged = false;
				}

				// Clearing the fill-after translation while setting the margins keeps the
				// container from being offset twice.
				target.clearAnimation();
				target.setLayoutParams(mLayoutParams);
				
				invalidate();
				requestLayout();
				

				// Safe call of delete button touch listener
				if (deleteItemAfterAnim && FlingListItemView.this.onDeleteButtonTouchListener != null) {
					// User just deleted - call appropriate callback
					onDeleteButtonTouchListener.onDeleteButtonTouch(position);
					
					// Prevent a repeated call when the button is pressed again
					deleteButtonTouchedDown = false;
					onDeleteButtonTouchListener = null;
				}

			}
		}, instant ? 0 : duration);

	}

	public static interface OnDeleteButtonTouch {
		public void onDeleteButtonTouch(int position);
		public void onPreDeleteButtonTouch(Runnable r);
	}
	
	public void addOnDeleteButtonTouchListener(int position, OnDeleteButtonTouch onDeleteButtonTouchListener) {
		this.position = position;
		this.onDeleteButtonTouchListener = onDeleteButtonTouchListener;
	}
	
	/**
	 * Sums left offsets up the parent chain, stopping at the view whose parent is the root view;
	 * null gives 0.
	 */
	private int getOnScreenLeft(View v){
		if (v == null) {
			return 0;
		}
		
		if (v.getParent()==v.getRootView())
			return v.getLeft();
		else
			return v.getLeft() + getOnScreenLeft((View)  v.getParent());
	}   

	/**
	 * Same walk as getOnScreenLeft, summing top offsets.
	 */
	private int getOnScreenTop(View v) {
		if (v == null) {
			return 0;
		}
		if (v.getParent()==v.getRootView())
			return v.getTop();
		else
			return v.getTop() + getOnScreenTop((View)  v.getParent());
	}
}
