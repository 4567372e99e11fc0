package com.draletro.draglists;

import android.view.View;

/**
 * Implemented by views that can be picked up by a DragController.
 */
public interface DragSource {

	/**
	 * Does this object support being an object to drag?
	 */
	boolean allowDrag();

	/**
	 * Called when a drop of this source's view has finished.
	 */
	void onDropCompleted(View target, boolean success);

	/**
	 * Sets the {@link DragController} used for this source.
	 */
	void setDragController(DragController controller);

}
