/*
 * Drives a three-panel sliding layout: a center view slides sideways inside one FrameLayout over a
 * left and a right view, with shadow strips at its edges and a cover view that catches taps and
 * slides back to center. initializeScroller must run first, after the activity's layout is set,
 * because it looks up the views and sets their layout params. setCurrentContent moves at once,
 * while scrollToContent animates with a Scroller that re-posts itself on the center view. Both
 * paths pass through prepareContentScrolling, which picks visibility and the target offset, and
 * end in finishContentScrolling, which settles visibility and notifies the listener. The center
 * view's left margin is the position state every step reads or writes.
 */
package com.draletro.view;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.draletro.library.R;

public class SliderHelper {
	protected final Activity activity;

	private View contentLeft;
	private View contentCenter;
	private View contentRight;
	private View shadowLeft;
	private View shadowRight;
	private View contentCover;

	protected Listener listener = null;

	private CurrentContent currentContent = CurrentContent.Center;
	private boolean contentScrolling = false;

	private int panelWidth = 0;
	private int contentWidth = 0;
	private int shadowWidth = 0;

	private Runnable scrollerRunnable = null;

	public SliderHelper(Activity activity) {
		this.activity = activity;
	}

	public void initializeScroller() {
		this.contentLeft = this.activity
				.findViewById(R.id.slider_content_left);
		this.contentCenter = this.activity
				.findViewById(R.id.slider_content_center);
		this.contentRight = this.activity
				.findViewById(R.id.slider_content_right);
		this.shadowLeft = this.activity.findViewById(R.id.slider_shadow_left);
		this.shadowRight = this.activity.findViewById(R.id.slider_shadow_right);

		// The cover is added to the center view's parent, so that parent must be a FrameLayout.
		// When a side panel is open, the cover lies over the center view and takes its taps.
		this.contentCover = new View(this.activity);
		((FrameLayout) this.contentCenter.getParent()).addView(
				this.contentCover, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// When a side panel is open, this many pixels of the center view stay on screen; for
		// example, 40dp is 80 px at a density of 2.0.
		this.panelWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, this.activity.getResources()
						.getDisplayMetrics());
		// This is the full display width in pixels. The center view is pinned to it, so changing
		// the margin slides the view off screen instead of shrinking it.
		this.contentWidth = this.activity.getWindowManager()
				.getDefaultDisplay().getWidth();
		this.shadowWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 12, this.activity.getResources()
						.getDisplayMetrics());

		FrameLayout.LayoutParams contentLeftLayout = new FrameLayout.LayoutParams(
				this.contentLeft.getLayoutParams());
		// The left panel stops short of the strip of center view that stays visible on its right.
		contentLeftLayout.rightMargin = this.panelWidth;
		contentLeftLayout.gravity = Gravity.TOP;
		this.contentLeft.setLayoutParams(contentLeftLayout);

		FrameLayout.LayoutParams contentRightLayout = new FrameLayout.LayoutParams(
				this.contentRight.getLayoutParams());
		contentRightLayout.leftMargin = this.panelWidth;
		contentRightLayout.gravity = Gravity.TOP;
		this.contentRight.setLayoutParams(contentRightLayout);

		FrameLayout.LayoutParams contentCenterLayout = new FrameLayout.LayoutParams(
				this.contentCenter.getLayoutParams());
		contentCenterLayout.width = this.contentWidth;
		contentCenterLayout.gravity = Gravity.TOP;
		this.contentCenter.setLayoutParams(contentCenterLayout);

		FrameLayout.LayoutParams contentCoverLayout = new FrameLayout.LayoutParams(
				this.contentCover.getLayoutParams());
		contentCoverLayout.width = this.contentWidth;
		this.contentCover.setLayoutParams(contentCoverLayout);

		FrameLayout.LayoutParams shadowLeftLayout = new FrameLayout.LayoutParams(
				this.shadowLeft.getLayoutParams());
		shadowLeftLayout.width = this.shadowWidth;
		// The left shadow sits just outside the center view's left edge, and the right shadow
		// below starts at its right edge.
		shadowLeftLayout.leftMargin = -this.shadowWidth;
		shadowLeftLayout.gravity = Gravity.TOP;
		this.shadowLeft.setLayoutParams(shadowLeftLayout);

		FrameLayout.LayoutParams shadowRightLayout = new FrameLayout.LayoutParams(
				this.shadowRight.getLayoutParams());
		shadowRightLayout.width = this.shadowWidth;
		shadowRightLayout.leftMargin = this.contentWidth;
		shadowRightLayout.gravity = Gravity.TOP;
		this.shadowRight.setLayoutParams(shadowRightLayout);

		this.contentCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SliderHelper.this.scrollToContent(CurrentContent.Center);
			}
		});

		// Resetting to Center and finishing shows only the center view, and it fires
		// onSliderComplete if a listener is already set.
		this.currentContent = CurrentContent.Center;
		this.finishContentScrolling();
	}

	public CurrentContent getCurrentContent() {
		return this.currentContent;
	}

	public void setCurrentContent(CurrentContent newContent) {
		// This call is ignored while an animation runs, whereas scrollToContent cancels the
		// running one instead.
		if (this.contentScrolling || newContent == this.currentContent)
			return;
		int to = this.prepareContentScrolling(newContent);
		this.changeCenterContentPosition(to);
		this.finishContentScrolling();
	}

	protected void changeCenterContentPosition(int x) {
		FrameLayout.LayoutParams contentCenterLayout = new FrameLayout.LayoutParams(
				this.contentCenter.getLayoutParams());
		contentCenterLayout.leftMargin = x;
		contentCenterLayout.gravity = Gravity.TOP;
		this.contentCenter.setLayoutParams(contentCenterLayout);
		// The cover gets the same params object, so it keeps the center view's offset and width.
		this.contentCover.setLayoutParams(contentCenterLayout);

		FrameLayout.LayoutParams shadowLeftLayout = new FrameLayout.LayoutParams(
				this.shadowLeft.getLayoutParams());
		// Both shadows follow x; for example, with x = 1000 and a 24 px shadow, the left shadow is
		// at 976 and the right one at contentWidth + 1000.
		shadowLeftLayout.leftMargin = x - this.shadowWidth;
		shadowLeftLayout.gravity = Gravity.TOP;
		this.shadowLeft.setLayoutParams(shadowLeftLayout);

		FrameLayout.LayoutParams shadowRightLayout = new FrameLayout.LayoutParams(
				this.shadowRight.getLayoutParams());
		shadowRightLayout.leftMargin = this.contentWidth + x;
		shadowRightLayout.gravity = Gravity.TOP;
		this.shadowRight.setLayoutParams(shadowRightLayout);
	}

	/**
	 * Reads back the offset last set through layout params, which scrollToContent uses as the
	 * start of the animation.
	 */
	protected int getCenterContentPosition() {
		return ((FrameLayout.LayoutParams) this.contentCenter
				.getLayoutParams()).leftMargin;
	}

	protected void stopScrolling() {
		// Only the pending frame is dropped; contentScrolling is not reset here.
		contentCenter.removeCallbacks(scrollerRunnable);
	}

	public void scrollToContent(CurrentContent newContent) {
		if (newContent == this.currentContent)
			return;
		if (contentScrolling) {
			stopScrolling();
		}

		// Moves from one side to the other cross x = 0, and these flags let the animation swap
		// which side panel is shown at that point.
		final boolean fromLeftToRight = this.currentContent == CurrentContent.Left
				&& newContent == CurrentContent.Right;
		final boolean fromRightToLeft = this.currentContent == CurrentContent.Right
				&& newContent == CurrentContent.Left;

		// Hides the soft keyboard before sliding, if any view has focus.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		int from = this.getCenterContentPosition();
		int to = this.prepareContentScrolling(newContent);

		final Scroller scroller = new Scroller(this.activity);
		// Animates only x, over 1000 ms. For example, going from 0 to Left with a 1080 px width
		// and an 80 px panel gives dx = 1000.
		scroller.startScroll(from, 0, to - from, 0, 1000);

		scrollerRunnable = new Runnable() {
			@Override
			public void run() {
				if (scroller.computeScrollOffset()) {
					int x = scroller.getCurrX();
					SliderHelper.this.changeCenterContentPosition(x);
					// Going from Left to Right, the offset starts positive and falls; once it
					// reaches zero or below, the right panel is the one being uncovered.
					if (fromLeftToRight && x <= 0) {
						SliderHelper.this.contentLeft
								.setVisibility(View.GONE);
						SliderHelper.this.contentRight
								.setVisibility(View.VISIBLE);
					}
					if (fromRightToLeft && x >= 0) {
						SliderHelper.this.contentLeft
								.setVisibility(View.VISIBLE);
						SliderHelper.this.contentRight
								.setVisibility(View.GONE);
					}
				}

				// Re-posts itself on the center view's queue for each frame until the scroller
				// finishes, then settles the final state.
				if (!scroller.isFinished()) {
					SliderHelper.this.contentCenter.post(this);
				} else {
					SliderHelper.this.finishContentScrolling();
				}
			}
		};

		this.contentCenter.post(scrollerRunnable);
	}

	/**
	 * currentContent is set to the target here, before any animation, so getCurrentContent already
	 * reports the destination while sliding. The method also fires onSliderStart and returns the
	 * target left margin.
	 */
	private int prepareContentScrolling(CurrentContent newContent) {
		this.contentScrolling = true;

		int to = 0;

		if (this.currentContent == CurrentContent.Center) {
			this.contentLeft.setVisibility(View.GONE);
			this.contentRight.setVisibility(View.GONE);
			this.contentCover.setVisibility(View.VISIBLE);
			this.contentCenter.setVisibility(View.VISIBLE);

			if (newContent == CurrentContent.Left) {
				this.contentLeft.setVisibility(View.VISIBLE);

				to = this.calculateContentPosition(CurrentContent.Left);
			} else if (newContent == CurrentContent.Right) {
				this.contentRight.setVisibility(View.VISIBLE);

				to = this.calculateContentPosition(CurrentContent.Right);
			}
			this.contentCover.bringToFront();
		} else if (newContent == CurrentContent.Center) {
			this.contentLeft.setVisibility(View.GONE);
			this.contentRight.setVisibility(View.GONE);
			this.contentCover.setVisibility(View.GONE);
			this.contentCenter.setVisibility(View.VISIBLE);

			if (this.currentContent == CurrentContent.Left) {
				this.contentLeft.setVisibility(View.VISIBLE);
			} else if (this.currentContent == CurrentContent.Right) {
				this.contentRight.setVisibility(View.VISIBLE);
			}
			to = 0;
			this.contentCenter.bringToFront();
		} else {
			// Side to side: the current panel starts visible, and the animation swaps panels as
			// the offset passes zero.
			this.contentCover.setVisibility(View.VISIBLE);
			this.contentCenter.setVisibility(View.VISIBLE);

			if (this.currentContent == CurrentContent.Left) {
				this.contentLeft.setVisibility(View.VISIBLE);
				to = this.calculateContentPosition(CurrentContent.Right);
			} else if (this.currentContent == CurrentContent.Right) {
				this.contentRight.setVisibility(View.VISIBLE);
				to = this.calculateContentPosition(CurrentContent.Left);
			}

			this.contentCover.bringToFront();
		}

		this.currentContent = newContent;

		if (null != this.listener)
			this.listener.onSliderStart();

		return to;
	}

	private int calculateContentPosition(CurrentContent content) {
		int position = 0;
		switch (content) {
		case Center:
			break;
		case Left:
			// For Left, the center view moves right and leaves panelWidth showing, for example
			// 1080 - 80 = 1000; Right gives the negative, -1000.
			position = this.contentWidth - this.panelWidth;
			break;
		case Right:
			position = this.panelWidth - this.contentWidth;
			break;
		}
		return position;
	}

	/**
	 * Hides all four views, then shows only those for the settled state. With a side panel open,
	 * the cover is brought to the top so a tap returns to center.
	 */
	private void finishContentScrolling() {
		this.contentScrolling = false;

		this.contentLeft.setVisibility(View.GONE);
		this.contentRight.setVisibility(View.GONE);
		this.contentCover.setVisibility(View.GONE);
		this.contentCenter.setVisibility(View.GONE);

		switch (this.currentContent) {
		case Center:
			this.contentCenter.setVisibility(View.VISIBLE);
			this.contentCenter.bringToFront();
			break;
		case Left:
			this.contentLeft.setVisibility(View.VISIBLE);
			this.contentCenter.setVisibility(View.VISIBLE);
			this.contentCover.setVisibility(View.VISIBLE);
			this.contentCover.bringToFront();
			break;
		case Right:
			this.contentRight.setVisibility(View.VISIBLE);
			this.contentCenter.setVisibility(View.VISIBLE);
			this.contentCover.setVisibility(View.VISIBLE);
			this.contentCover.bringToFront();
			break;
		}

		if (null != this.listener)
			this.listener.onSliderComplete();
	}

	public Listener getListener() {
		return this.listener;
	}

	public void setListener(Listener value) {
		this.listener = value;
	}

	public enum CurrentContent {
		Left, Center, Right
	}

	public interface Listener {
		public void onSliderStart();

		public void onSliderComplete();
	}
}
