/*
 * A ViewGroup base that turns raw touches into slide and click callbacks for subclasses. A
 * touch-down records the start point and asks canStartSlide. Moves switch to scrolling once the
 * horizontal travel passes the touch slop, then report onSlide. Lifting the finger calls
 * onEndSlide after a slide and onClick otherwise; a cancel ends a slide without a click.
 */
package com.draletro.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingListItem extends ViewGroup {

	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	
	private int mTouchState = TOUCH_STATE_REST;
	private boolean mIsSliding;
	private float mStartSlideX;
	private boolean mCanSlide;
	/**
	 * -1 means no fixed height; subclasses use it in onMeasure.
	 */
	protected int mFakeHeight = -1;

	public SlidingListItem(Context context) {
		super(context);
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		System.out.println("SlidingListItem onTouchEvent " + ev.getAction());
		// Returning true keeps the rest of the gesture coming here after the touch-down.
		boolean result = true;
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// mLastMotionY is set only on touch-down, so vertical travel is always measured from
			// there.
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			boolean yMoved = yDiff > mTouchSlop;

			// A vertical move past the slop before scrolling starts goes to the default ViewGroup
			// handling instead of sliding.
			if (mTouchState != TOUCH_STATE_SCROLLING && yMoved) {
				result = super.onTouchEvent(ev);
				break;
			}

			final int xDiff = (int) Math.abs(x - mLastMotionX);
			// Before scrolling, mLastMotionX is the touch-down x; e.g. with a slop of 16, 20
			// pixels to the right starts scrolling.
			boolean xMoved = xDiff > mTouchSlop;

			if (xMoved) {
				// Scroll if the user moved far enough along the X axis
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Reports only when x changed since the last move, and only if canStartSlide
				// allowed it at touch-down.
				if (mCanSlide && Math.abs(x - mLastMotionX) > 0) {
					if (!mIsSliding) {
						mIsSliding = true;
						onStartSlide();
					}
					// The offset is taken from the touch-down x; e.g. a start at 100 and the
					// finger at 140 give dx = 40.
					onSlide((int) x, (int) (x - mStartSlideX));
				}
				mLastMotionX = x;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mStartSlideX = x;
			mIsSliding = false;
			mCanSlide = canStartSlide((int) x, (int) ev.getY());
			break;

		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
			}
			// Any lift without a slide counts as a click, including one after a vertical move.
			mTouchState = TOUCH_STATE_REST;
			if (mIsSliding) {
				onEndSlide();
			} else {
				onClick();
			}
			mIsSliding = false;
			break;

		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			if (mIsSliding) {
				onEndSlide();
			}
			mIsSliding = false;
			break;
		}

		return result;
	}
	
	/**
	 * Passing -1 goes back to the measured height.
	 */
	public void setHeight(int height) {
		this.mFakeHeight = height;
	}

	protected void onSlide(int x, int dx) {
	}

	protected void onStartSlide() {
		System.out.println("onStartSlide");
	}

	protected void onEndSlide() {
		System.out.println("onEndSlide");
	}

	protected void onClick() {
		System.out.println("onClick");
	}

	protected void onLongPress() {
	}
	
	/**
	 * By default a slide may start anywhere.
	 */
	protected boolean canStartSlide(int x, int y) {
		return true;
	}

}
