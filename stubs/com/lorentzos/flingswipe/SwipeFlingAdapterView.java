// Stand-in for Swipecards (com.lorentzos.flingswipe.SwipeFlingAdapterView): stacks the first cards of its
// adapter, lets the top card follow the finger and flings it out left or right, reporting to onFlingListener.
package com.lorentzos.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeFlingAdapterView extends AdapterView<Adapter> {

    private static final int MAX_VISIBLE = 4;
    private static final int MIN_ADAPTER_STACK = 6;
    private static final float ROTATION_DEGREES = 15f;

    public interface onFlingListener {
        void removeFirstObjectInAdapter();
        void onLeftCardExit(Object dataObject);
        void onRightCardExit(Object dataObject);
        void onAdapterAboutToEmpty(int itemsInAdapter);
        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private Adapter mAdapter;
    private onFlingListener mFlingListener;
    private OnItemClickListener mOnItemClickListener;
    private FlingCardListener mTopCardListener;
    private View mActiveCard;
    private int mLastReportedCount = -1;
    private boolean mInLayout;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlingListener(onFlingListener listener) {
        mFlingListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** The touch/fling controller of the card on top; null while the stack is empty. */
    public FlingCardListener getTopCardListener() {
        return mTopCardListener;
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mActiveCard = null;
        mTopCardListener = null;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mActiveCard;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("The top card is always the first adapter item");
    }

    @Override
    public void requestLayout() {
        if (!mInLayout) {
            super.requestLayout();
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        mInLayout = true;
        int count = mAdapter.getCount();
        boolean keepTop = count > 0 && mActiveCard != null && mTopCardListener != null
                && !mTopCardListener.mExited && mTopCardListener.mDataObject == mAdapter.getItem(0);
        if (keepTop) {
            // keep the (maybe dragged) top card, rebuild the cards beneath it
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (getChildAt(i) != mActiveCard) {
                    removeViewInLayout(getChildAt(i));
                }
            }
        } else {
            removeAllViewsInLayout();
            mActiveCard = null;
            mTopCardListener = null;
        }
        for (int position = keepTop ? 1 : 0; position < Math.min(count, MAX_VISIBLE); position++) {
            View card = mAdapter.getView(position, null, this);
            if (card != null && card.getVisibility() != GONE) {
                addCard(card, position == 0);
                if (position == 0) {
                    mActiveCard = card;
                    mTopCardListener = new FlingCardListener(card, mAdapter.getItem(0));
                    card.setOnTouchListener(mTopCardListener);
                }
            }
        }
        mInLayout = false;
        if (count <= MIN_ADAPTER_STACK && count != mLastReportedCount && mFlingListener != null) {
            mFlingListener.onAdapterAboutToEmpty(count);
        }
        mLastReportedCount = count;
    }

    // later cards go below the ones already added (child 0 is drawn first)
    private void addCard(View card, boolean top) {
        FrameLayout.LayoutParams lp = card.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) card.getLayoutParams()
                : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addViewInLayout(card, top ? -1 : 0, lp, true);
        card.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                        getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height));
        int gravity = lp.gravity == -1 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : lp.gravity;
        android.graphics.Rect container = new android.graphics.Rect(getPaddingLeft() + lp.leftMargin,
                getPaddingTop() + lp.topMargin, getWidth() - getPaddingRight() - lp.rightMargin,
                getHeight() - getPaddingBottom() - lp.bottomMargin);
        android.graphics.Rect out = new android.graphics.Rect();
        Gravity.apply(gravity, card.getMeasuredWidth(), card.getMeasuredHeight(), container, out, getLayoutDirection());
        card.layout(out.left, out.top, out.right, out.bottom);
    }

    /** Drags the top card with the finger and flings it out, by touch or by select calls. */
    public class FlingCardListener implements View.OnTouchListener {
        private final View mCard;
        final Object mDataObject;
        boolean mExited;
        private boolean mAnimating;
        private float mDownX, mDownY, mDx, mDy;
        private boolean mTouchedBelow;
        private boolean mMoved;

        FlingCardListener(View card, Object dataObject) {
            mCard = card;
            mDataObject = dataObject;
        }

        public void selectLeft() {
            exit(true, 0, 200);
        }

        public void selectRight() {
            exit(false, 0, 200);
        }

        /** Takes the card out at once (the vote was made elsewhere). */
        public void onSelectedLeft() {
            exit(true, 0, 0);
        }

        public void onSelectedRight() {
            exit(false, 0, 0);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mExited || mAnimating) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mDx = mDy = 0;
                    mMoved = false;
                    mTouchedBelow = event.getY() > mCard.getHeight() / 2f;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mDx = event.getRawX() - mDownX;
                    mDy = event.getRawY() - mDownY;
                    if (Math.hypot(mDx, mDy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        mMoved = true;
                    }
                    float rotation = ROTATION_DEGREES * 2 * mDx / getWidth();
                    mCard.setTranslationX(mDx);
                    mCard.setTranslationY(mDy);
                    mCard.setRotation(mTouchedBelow ? -rotation : rotation);
                    if (mFlingListener != null) {
                        mFlingListener.onScroll(progress());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float border = getWidth() / 4f;
                    if (Math.abs(mDx) > border) {
                        // keep the drag direction while leaving
                        exit(mDx < 0, mDy / Math.abs(mDx) * getWidth(), 100);
                    } else {
                        mCard.animate().setListener(null).setDuration(200).setInterpolator(new OvershootInterpolator(1.5f))
                                .translationX(0).translationY(0).rotation(0);
                        if (mFlingListener != null) {
                            mFlingListener.onScroll(0f);
                        }
                        if (!mMoved && event.getActionMasked() == MotionEvent.ACTION_UP && mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked(0, mDataObject);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        private float progress() {
            float p = mDx / (getWidth() / 4f);
            return Math.max(-1f, Math.min(1f, p));
        }

        private void exit(final boolean left, float extraY, long duration) {
            if (mExited || mAnimating) {
                return;
            }
            float targetX = left ? -(mCard.getRight() + mCard.getWidth() / 2f)
                    : getWidth() - mCard.getLeft() + mCard.getWidth() / 2f;
            float targetRotation = (left ? -2 : 2) * ROTATION_DEGREES;
            if (duration == 0) {
                mCard.setTranslationX(targetX);
                mCard.setRotation(targetRotation);
                finish(left);
                return;
            }
            mAnimating = true;
            mCard.animate().setDuration(duration).setInterpolator(new AccelerateInterpolator())
                    .translationX(targetX).translationY(mDy + extraY).rotation(targetRotation)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mCard.animate().setListener(null);
                            mAnimating = false;
                            finish(left);
                        }
                    });
        }

        private void finish(boolean left) {
            if (mExited) {
                return;
            }
            mExited = true;
            if (mActiveCard == mCard) {
                mActiveCard = null;
            }
            if (mFlingListener != null) {
                mFlingListener.removeFirstObjectInAdapter();
                if (left) {
                    mFlingListener.onLeftCardExit(mDataObject);
                } else {
                    mFlingListener.onRightCardExit(mDataObject);
                }
            }
            requestLayout();
        }
    }
}
