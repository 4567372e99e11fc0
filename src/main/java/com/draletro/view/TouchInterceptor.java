package com.draletro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows can be moved: a long press on a row picks it up, a copy of it follows the finger
 * and releasing it reports drop(from, to), both list positions (header rows counted), where to is
 * the row the finger is over. The rows take every touch themselves, so the press is watched in
 * onInterceptTouchEvent.
 */
public class TouchInterceptor extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;

	private final int mTouchSlop;
	private int mDownX;
	private int mDownY;
	private int mSrcDragPos = INVALID_POSITION;
	private int mDragPos;
	private int mDragY;
	private int mDragPointY;
	private boolean mDragging;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(0xb0);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragging) {
			handleDrag(ev);
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();
			mSrcDragPos = pointToPosition(mDownX, mDownY);
			if (mDropListener != null && mSrcDragPos >= getHeaderViewsCount()
					&& mSrcDragPos < getCount() - getFooterViewsCount()) {
				postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				removeCallbacks(mLongPress);
			}
			break;
		default:
			removeCallbacks(mLongPress);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragging) {
			handleDrag(ev);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag() {
		View row = getChildAt(mSrcDragPos - getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return;
		}
		mDragging = true;
		mDragPos = mSrcDragPos;
		mDragY = mDownY;
		mDragPointY = mDownY - row.getTop();
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		// the pull-to-refresh parent must not take the vertical moves of the drag
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
	}

	private void handleDrag(MotionEvent ev) {
		mDragY = (int) ev.getY();
		int pos = positionAt(mDragY);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (pos != mDragPos) {
				mDragPos = pos;
				if (mDragListener != null) {
					mDragListener.drag(mSrcDragPos, pos);
				}
			}
			// near an edge the list scrolls on with the finger
			int edge = getHeight() / 8;
			if (mDragY < edge || mDragY > getHeight() - edge) {
				scrollListBy(mDragY < edge ? -mTouchSlop : mTouchSlop);
			}
			break;
		case MotionEvent.ACTION_UP:
			mDragging = false;
			if (mDropListener != null) {
				mDropListener.drop(mSrcDragPos, pos);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		invalidate();
	}

	/**
	 * The position of the row at y, kept between the first and the last row of the adapter.
	 */
	private int positionAt(int y) {
		int pos = getFirstVisiblePosition();
		for (int i = 1; i < getChildCount() && getChildAt(i).getTop() <= y; i++) {
			pos++;
		}
		return Math.max(getHeaderViewsCount(), Math.min(getCount() - getFooterViewsCount() - 1, pos));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPointY, mDragPaint);
		}
	}
}
