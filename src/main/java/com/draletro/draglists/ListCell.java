package com.draletro.draglists;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Tile of the lists grid that a {@link DragController} can pick up.
 */
public class ListCell extends FrameLayout implements DragSource {

	protected DragController mDragController;

	public ListCell(Context context) {
		super(context);
	}

	@Override
	public boolean allowDrag() {
		return true;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
	}

	@Override
	public void setDragController(DragController controller) {
		mDragController = controller;
	}
}
