package com.draletro.draglists;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

/**
 * Layer over the lists grid that hands touches to the {@link DragController} while a tile is
 * dragged, draws the dragged copy and finds the tile under a drop.
 */
public class DragLayer extends FrameLayout implements DragController.DragListener {

	private DragController mDragController;
	private GridView mGridView;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
		controller.setDragLayer(this);
	}

	public void setGridView(GridView gridView) {
		mGridView = gridView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
	}

	@Override
	public void onDragEnd() {
		invalidate();
	}

	/**
	 * The tile at (x, y) of this layer, or null.
	 */
	View findDropTarget(int x, int y) {
		if (mGridView == null) {
			return null;
		}
		int pos = mGridView.pointToPosition(x - mGridView.getLeft(), y - mGridView.getTop());
		return pos == GridView.INVALID_POSITION ? null : mGridView.getChildAt(pos - mGridView.getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragController != null) {
			mDragController.drawDragView(canvas);
		}
	}
}
