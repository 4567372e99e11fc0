package com.draletro.draglists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Carries a picked-up view across the {@link DragLayer}: a copy of it follows the finger, and on
 * release the source hears which view it was dropped on.
 */
public class DragController {

	public static int DRAG_ACTION_MOVE = 0;

	/**
	 * Told when a drag starts and ends, so it can redraw the dragged copy.
	 */
	public interface DragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragEnd();
	}

	private DragListener mListener;
	private DragLayer mDragLayer;
	private DragSource mDragSource;
	private View mDragView;
	private Bitmap mDragBitmap;
	private final Paint mPaint = new Paint();
	private float mX;
	private float mY;
	private float mOffsetX;
	private float mOffsetY;

	public DragController(Context context) {
		mPaint.setAlpha(0xb0);
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	void setDragLayer(DragLayer layer) {
		mDragLayer = layer;
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!source.allowDrag() || mDragLayer == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return;
		}
		source.setDragController(this);
		int[] view = new int[2];
		int[] layer = new int[2];
		v.getLocationOnScreen(view);
		mDragLayer.getLocationOnScreen(layer);
		mOffsetX = mX - (view[0] - layer[0]);
		mOffsetY = mY - (view[1] - layer[1]);
		mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(mDragBitmap));
		mDragSource = source;
		mDragView = v;
		if (mListener != null) {
			mListener.onDragStart(source, dragInfo, dragAction);
		}
	}

	boolean isDragging() {
		return mDragSource != null;
	}

	/**
	 * Follows the finger in the layer's coordinates; returns whether a drag takes the events.
	 */
	boolean onTouchEvent(MotionEvent ev) {
		mX = ev.getX();
		mY = ev.getY();
		if (!isDragging()) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			View target = action == MotionEvent.ACTION_UP ? mDragLayer.findDropTarget((int) mX, (int) mY) : null;
			DragSource source = mDragSource;
			mDragSource = null;
			source.onDropCompleted(target, target != null && target != mDragView);
			mDragView = null;
			if (mListener != null) {
				mListener.onDragEnd();
			}
		}
		mDragLayer.invalidate();
		return true;
	}

	void drawDragView(Canvas canvas) {
		if (isDragging()) {
			canvas.drawBitmap(mDragBitmap, mX - mOffsetX, mY - mOffsetY, mPaint);
		}
	}
}
