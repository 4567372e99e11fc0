/*
 * Draws one product row. Child views are built lazily the first time a setter gets content, and
 * hidden rather than removed when the content goes away. onMeasure sizes the price and quantity
 * first and gives the name only the width that is left. It then adds up separators, category, the
 * first line and the comment, and stores the first-line height for onLayout. onLayout places
 * children from the top down, and places the first line from right to left so each right-hand view
 * narrows the name. Colors and drawables given before a child exists are kept in fields and
 * applied when it is created.
 */
package com.draletro.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.settings.UserPreferences;

public class ProductListItem extends SlidingListItem {

	SpannableTextView mNameTextView;
	private TextView mQuantityTextView;
	private TextView mCommentTextView;
	private TextView mCategoryTextView;
	private TextView mPriceTextView;
	/**
	 * Minimum row height; onMeasure never returns less unless a fixed height was set with
	 * setHeight.
	 */
	private int mPreferredHeight;
	private int mPaddingTop;
	private int mPaddingBottom;
	private int mPaddingLeft;
	private int mPaddingRight;
	private int mCategoryPaddingTop;
	private int mCategoryPaddingBottom;
	private Drawable mListSeparatorDrawable;
	private Drawable mMarkedSeparatorDrawable;
	private View mListSeparatorView;
	private View mMarkedSeparatorView;
	private Drawable mBGDrawable;
	private Drawable mPriorityDrawable;
	private Drawable mCommentDrawable;
	/**
	 * When false, the quantity starts at the middle of the row and the name is cut off there,
	 * instead of the quantity sitting just left of the price.
	 */
	private boolean mAlignAmountRight = true;
	/**
	 * Right edge of the marker bar in pixels; 0 means it reaches the right padding edge or the
	 * full width.
	 */
	protected int mMarkerWidth;
	private View mMarker;
	private int mMarkerColor;
	private int mMarkerHeight;
	private int mMarkerMarginTop;
	/**
	 * Tallest of name, quantity and price from the last onMeasure; onLayout centers each of them
	 * vertically inside it.
	 */
	private int mLine1Height;
	/**
	 * Chooses whether the list separator spans between the side paddings or the whole width;
	 * usePaddingForMark does the same for the marker.
	 */
	private boolean usePaddingForDelimiter = true;
	private boolean usePaddingForMark = false;
	/**
	 * Reused by canStartSlide for each hit test.
	 */
	private Rect testTouchRect = new Rect();
	/**
	 * Kept so setIsBigTopPadding can restore the matching default top padding.
	 */
	private boolean mIsSmall;
	private boolean mIsBigTopPadding;
	private int mCategoryColor;
	private int mSecondaryColor;
	private int mPrimaryColor;

	public ProductListItem(Context context) {
		super(context);
		
		// Default, non-small sizes; setIsSmall and setIsBigTopPadding overwrite some of them.
		mPreferredHeight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_minHeight);
		mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop);
		mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingBottom);
		mPaddingLeft = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingLeft);
		mPaddingRight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingRight);
		mCategoryPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_category_paddingTop);
		mCategoryPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.product_listitem_category_paddingBottom);
		mMarkerHeight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_marker_height);
		mMarkerMarginTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_marker_margin_top);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The parameters are in the parent's coordinates, so the child bounds are rebuilt from the
		// width and the paddings.
		final int width = right - left;
		int currentTop = mPaddingTop;
		right = width - mPaddingRight;
		left = mPaddingLeft;
		// The separators are placed at y = 0 (only one of them shows at a time) and the category
		// below them; currentTop adds up their heights for the rows below.
		if (isVisible(mMarkedSeparatorView)) {
			mMarkedSeparatorView
					.layout(0, 0, width, mMarkedSeparatorView.getMeasuredHeight());
			currentTop += mMarkedSeparatorView.getMeasuredHeight();
		}
		if (isVisible(mListSeparatorView)) {
			if (usePaddingForDelimiter) {
				mListSeparatorView
						.layout(left, 0, right, mListSeparatorView.getMeasuredHeight());
			} else {
				mListSeparatorView
						.layout(0, 0, width, mListSeparatorView.getMeasuredHeight());
			}
			currentTop += mListSeparatorView.getMeasuredHeight();
		}
		if (isVisible(mCategoryTextView)) {
			// The category starts mPaddingTop above currentTop, right under any separator, and
			// relies on its own padding for spacing; e.g. top padding 8 and a 2-pixel separator
			// give currentTop 10 and a category top of 2.
			mCategoryTextView.layout(left, currentTop - mPaddingTop,
					left + mCategoryTextView.getMeasuredWidth(),
					currentTop - mPaddingTop + mCategoryTextView.getMeasuredHeight());
			currentTop += mCategoryTextView.getMeasuredHeight();
		}
		if (isVisible(mMarker)) {
			if (usePaddingForMark) {
				// Centers the bar on the first line, shifted by mMarkerMarginTop; e.g. currentTop
				// 10, margin 0, line height 40 and marker height 4 give top 28 and bottom 32.
				mMarker.layout(left, currentTop + mMarkerMarginTop + mLine1Height / 2
						- mMarkerHeight / 2, mMarkerWidth == 0 ? right : mMarkerWidth,
						currentTop + mMarkerMarginTop + mLine1Height / 2 + mMarkerHeight / 2);
			} else {
				mMarker.layout(0, currentTop + mMarkerMarginTop + mLine1Height / 2
						- mMarkerHeight / 2, mMarkerWidth == 0 ? width : mMarkerWidth,
						currentTop + mMarkerMarginTop + mLine1Height / 2 + mMarkerHeight / 2);
			}
		}
		// The price is checked against GONE, not isVisible, so an INVISIBLE price still takes its
		// width and keeps the columns aligned.
		if (mPriceTextView != null && mPriceTextView.getVisibility() != GONE) {
			// Centers the price in the first line; e.g. line height 40 and price height 24 give an
			// offset of 8.
			int topPadding = (mLine1Height - mPriceTextView.getMeasuredHeight()) / 2;
			mPriceTextView.layout(
					right - mPriceTextView.getMeasuredWidth(), 
					currentTop + topPadding, 
					right, 
					currentTop + mPriceTextView.getMeasuredHeight() + topPadding);
			// Everything placed later ends left of the price.
			right -= mPriceTextView.getMeasuredWidth();
		}
		if (isVisible(mQuantityTextView)) {
			if (mAlignAmountRight) {
				int topPadding = (mLine1Height - mQuantityTextView.getMeasuredHeight()) / 2;
				mQuantityTextView.layout(
						right - mQuantityTextView.getMeasuredWidth(), 
						currentTop + topPadding, 
						right, 
						currentTop + mQuantityTextView.getMeasuredHeight() + topPadding);
				right -= mQuantityTextView.getMeasuredWidth();
			} else {
				int topPadding = (mLine1Height - mQuantityTextView.getMeasuredHeight()) / 2;
				// The quantity starts at the middle, the name ends there
				right = width/2;
				mQuantityTextView.layout(
						right, 
						currentTop + topPadding, 
						right + mQuantityTextView.getMeasuredWidth(), 
						currentTop + mQuantityTextView.getMeasuredHeight() + topPadding);
			}
		}
		if (isVisible(mNameTextView)) {
			int topPadding = (mLine1Height - mNameTextView.getMeasuredHeight()) / 2;
			// The name fills from the left padding to whatever right edge the price and quantity
			// left.
			mNameTextView.layout(left, currentTop + topPadding, right, currentTop + mNameTextView.getMeasuredHeight()
					+ topPadding);
			// Sets the same text again after the name's width is final, so the end ellipsis is
			// worked out for that width; only when the row's bounds changed, as setText asks for
			// another layout.
			if (changed) mNameTextView.setText(mNameTextView.getText());
		}
		// Moves below the first line so the comment sits under it, using its own measured width
		// rather than the shrunk right edge.
		currentTop += mLine1Height;
		if (isVisible(mCommentTextView)) {
			mCommentTextView.layout(left, currentTop,
					left + mCommentTextView.getMeasuredWidth(),
					currentTop + mCommentTextView.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize(0, spec) takes the spec's size for EXACTLY or AT_MOST and 0 when
		// unspecified.
		int width = resolveSize(0, widthMeasureSpec);
		int availWidth = width;
		int maxLine1Height = 0;
		int line2MaxHeight = 0;
		int totalSeparatorsHeight = 0;
		availWidth -= mPaddingLeft + mPaddingRight;
		if (mPriceTextView != null && mPriceTextView.getVisibility() != GONE) {
			// A spec of 0 is UNSPECIFIED, so the price and quantity take their natural size; the
			// price width is fixed by setWidth in setPrice.
			mPriceTextView.measure(0, 0);
			availWidth -= mPriceTextView.getMeasuredWidth();
			maxLine1Height = mPriceTextView.getMeasuredHeight();
		}
		if (isVisible(mQuantityTextView)) {
			mQuantityTextView.measure(0, 0);
			availWidth -= mQuantityTextView.getMeasuredWidth();
			maxLine1Height = Math.max(mQuantityTextView.getMeasuredHeight(),
					maxLine1Height);
		}
		// The name gets at most the width that is left, so a long name is ellipsized instead of
		// pushing the price out; e.g. 480 wide with 16 padding on each side, a 100-wide price and
		// a 60-wide quantity leave 288.
		int widthSpec = MeasureSpec.makeMeasureSpec(availWidth,
				MeasureSpec.AT_MOST);
		if (isVisible(mNameTextView)) {
			mNameTextView.measure(widthSpec, 0);
			maxLine1Height = Math.max(maxLine1Height,
					mNameTextView.getMeasuredHeight());
		}
		if (isVisible(mCommentTextView)) {
			mCommentTextView.measure(widthMeasureSpec, 0);
			line2MaxHeight = mCommentTextView.getMeasuredHeight();
		}
		if (isVisible(mListSeparatorView)) {
			mListSeparatorView.measure(widthMeasureSpec, 0);
			totalSeparatorsHeight = mListSeparatorView.getMeasuredHeight();
		}
		if (isVisible(mMarkedSeparatorView)) {
			mMarkedSeparatorView.measure(widthMeasureSpec, 0);
			totalSeparatorsHeight += mMarkedSeparatorView.getMeasuredHeight();
		}
		if (isVisible(mCategoryTextView)) {
			mCategoryTextView.measure(widthMeasureSpec, 0);
			totalSeparatorsHeight += mCategoryTextView.getMeasuredHeight();
		}
		int totalHeight = line2MaxHeight + maxLine1Height + totalSeparatorsHeight + mPaddingTop + mPaddingBottom;
		totalHeight = Math.max(mPreferredHeight, totalHeight);
		// Must be stored here, since onLayout reads it and runs after measuring.
		mLine1Height = maxLine1Height;
		// A height set through setHeight, anything other than -1, replaces the computed one.
		setMeasuredDimension(width, mFakeHeight != -1 ? mFakeHeight : totalHeight);
	}

	/**
	 * Null-safe because children are created lazily; INVISIBLE counts as not visible here.
	 */
	boolean isVisible(View view) {
		return view != null && view.getVisibility() == VISIBLE;
	}

	/**
	 * The marker view is created once and only hidden afterwards; showing it resets the width so
	 * it spans the whole row until onSlide sets a width.
	 */
	public void setMarked(boolean marked) {
		if (marked) {
			if (mMarker == null) {
				mMarker = new View(getContext());
				mMarker.setBackgroundColor(mMarkerColor);
				addView(mMarker);
			}
			mMarker.setVisibility(VISIBLE);
			mMarkerWidth = 0;
		} else if (mMarker != null) {
			mMarker.setVisibility(GONE);
		}
	}

	/**
	 * Stores the drawable without passing it on, so the View's own background stays unset and
	 * dispatchDraw paints this one instead.
	 */
	@Override
	public void setBackgroundDrawable(Drawable d) {
		mBGDrawable = d;
	}

	/**
	 * Kept so a name view created later also shows it on the left.
	 */
	public void setPriorityDrawable(Drawable d) {
		mPriorityDrawable = d;
		if (mNameTextView != null) {
			mNameTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.product_listitem_name_icon_padding));
		}
	}

	public void setCommentDrawable(Drawable d) {
		mCommentDrawable = d;
		if (mCommentTextView != null) {
			mCommentTextView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			mCommentTextView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.product_listitem_comment_icon_padding));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Painted before the children so they cover it; the bounds are set on each draw to follow
		// the current size.
		Drawable d = mBGDrawable;
		if (d != null) {
			d.setBounds(0, 0, getWidth(), getHeight());
			d.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Null or empty text hides the name view but keeps it, so a reused row can show a name again
	 * without another child.
	 */
	public void setName(String name) {
		if (!TextUtils.isEmpty(name)) {
			if (mNameTextView == null) {
				mNameTextView = new SpannableTextView(getContext());
				mNameTextView.setTextColor(mPrimaryColor);
				mNameTextView.setEllipsize(TextUtils.TruncateAt.END);
				mNameTextView.setCompoundDrawablesWithIntrinsicBounds(mPriorityDrawable, null, null, null);
				mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.product_listitem_name_icon_padding));
				mNameTextView.setTextSize(18);
				mNameTextView.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD_ITALIC));
				// Shadow radius and offsets equal to one scaled-density unit, in white.
				float density = getResources().getDisplayMetrics().scaledDensity;
				mNameTextView.setShadowLayer(density, density, density, Color.WHITE);
				addView(mNameTextView);
			}
			mNameTextView.setText(name, TextView.BufferType.SPANNABLE);
			
			mNameTextView.setVisibility(VISIBLE);
		} else if (mNameTextView != null) {
			mNameTextView.setVisibility(GONE);
		}
	}
	
	public void setNameTextSize(float size) {
		if (mNameTextView != null) {
			mNameTextView.setTextSize(size);
		}
	}

	public void setComment(String comment) {
		if (!TextUtils.isEmpty(comment)) {
			if (mCommentTextView == null) {
				mCommentTextView = new TextView(getContext());
				mCommentTextView.setTextColor(mPrimaryColor);
				mCommentTextView.setTextSize(12);
				mCommentTextView.setTypeface(Typeface.create((Typeface)null, Typeface.ITALIC));
				mCommentTextView.setCompoundDrawablesWithIntrinsicBounds(mCommentDrawable, null, null, null);
				mCommentTextView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.product_listitem_comment_icon_padding));
				addView(mCommentTextView);
			}
			mCommentTextView.setText(comment);
			mCommentTextView.setVisibility(VISIBLE);
		} else if (mCommentTextView != null) {
			mCommentTextView.setVisibility(GONE);
		}
	}

	/**
	 * Unlike the other setters, this always creates the view. With prices switched off in
	 * UserPreferences it is GONE and takes no room. With an empty price it is INVISIBLE and keeps
	 * its width, and the old text stays set but is not shown.
	 */
	public void setPrice(String price) {
		if (mPriceTextView == null) {
			mPriceTextView = new TextView(getContext());
			mPriceTextView.setTextColor(mSecondaryColor);
			int paddingLeft =getResources().getDimensionPixelOffset(R.dimen.product_listitem_price_padding);
			mPriceTextView.setPadding(paddingLeft, 0, 0, 0);
			int priceMaxWidth = getResources().getDimensionPixelOffset(R.dimen.product_listitem_price_maxWidth);
			mPriceTextView.setWidth(priceMaxWidth);
			mPriceTextView.setSingleLine();
			mPriceTextView.setGravity(Gravity.LEFT);
			mPriceTextView.setTextSize(18);
			mPriceTextView.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD));
			float density = getResources().getDisplayMetrics().scaledDensity;
			mPriceTextView.setShadowLayer(density, density, density, Color.WHITE);
			addView(mPriceTextView);
		}
		if (!UserPreferences.isPriceActivated(getContext())) {
			mPriceTextView.setVisibility(GONE);
		} else if (!TextUtils.isEmpty(price)) {
			mPriceTextView.setText(price);
			mPriceTextView.setVisibility(VISIBLE);
		} else {
			mPriceTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only null hides the quantity; an empty string still shows the view with its left padding.
	 */
	public void setQuantity(String quantityString) {
		if (quantityString != null) {
			if (mQuantityTextView == null) {
				mQuantityTextView = new TextView(getContext());
				mQuantityTextView.setTextColor(mSecondaryColor);
				int paddingLeft = getResources().getDimensionPixelOffset(R.dimen.product_listitem_quantity_padding);
				mQuantityTextView.setPadding(paddingLeft, 0, 0, 0);
				addView(mQuantityTextView);
			}
			mQuantityTextView.setText(quantityString);
			mQuantityTextView.setVisibility(VISIBLE);
		} else if (mQuantityTextView != null) {
			mQuantityTextView.setVisibility(GONE);
		}
	}

	/**
	 * Stored so name and comment views created later use it; the other color setters work the same
	 * way.
	 */
	public void setPrimaryTextColor(int primaryTextColor) {
		this.mPrimaryColor = primaryTextColor;
		if (mNameTextView != null) {
			mNameTextView.setTextColor(primaryTextColor);
		}
		if (mCommentTextView != null) {
			mCommentTextView.setTextColor(primaryTextColor);
		}
	}

	public void setSecondaryTextColor(int secondaryTextColor) {
		this.mSecondaryColor = secondaryTextColor;
		if (mQuantityTextView != null) {
			mQuantityTextView.setTextColor(secondaryTextColor);
		}
		if (mPriceTextView != null) {
			mPriceTextView.setTextColor(secondaryTextColor);
		}
	}
	
	public void setCategoryTextColor(int categoryTextColor) {
		this.mCategoryColor = categoryTextColor;
		if (mCategoryTextView != null) {
			mCategoryTextView.setTextColor(categoryTextColor);
		}
	}


	public void setMarkerColor(int markerColor) {
		this.mMarkerColor  = markerColor;
		if (mMarker != null) {
			mMarker.setBackgroundColor(markerColor);
		}
	}

	/**
	 * A null drawable is ignored and the previous one is kept.
	 */
	public void setDividerDrawable(Drawable d) {
		if (d != null) {
			mListSeparatorDrawable = d;
			if (mListSeparatorView != null) {
				mListSeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
			}
		}
	}

	public void setMarkedDelimiterDrawable(Drawable d) {
		if (d != null) {
			mMarkedSeparatorDrawable = d;
			if (mMarkedSeparatorView != null) {
				mMarkedSeparatorView.setBackgroundDrawable(mMarkedSeparatorDrawable);
			}
		}
	}

	/**
	 * The separator view is created once; turning it off only hides it, so onMeasure and onLayout
	 * skip it.
	 */
	public void setDividerEnabled(boolean enabled) {
		if (enabled) {
			if (mListSeparatorView == null) {
				mListSeparatorView = new View(getContext());
				mListSeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
				addView(mListSeparatorView);
			}
			mListSeparatorView.setVisibility(VISIBLE);
		} else if (mListSeparatorView != null) {
			mListSeparatorView.setVisibility(GONE);
		}
	}

	public void setMarkedDelimiterEnabled(boolean enabled) {
		if (enabled) {
			if (mMarkedSeparatorView == null) {
				mMarkedSeparatorView = new View(getContext());
				mMarkedSeparatorView.setBackgroundDrawable(mMarkedSeparatorDrawable);
				addView(mMarkedSeparatorView);
			}
			mMarkedSeparatorView.setVisibility(VISIBLE);
		} else if (mMarkedSeparatorView != null) {
			mMarkedSeparatorView.setVisibility(GONE);
		}
	}

	/**
	 * Null or empty text hides the category header.
	 */
	public void setCategory(String category) {
		if (!TextUtils.isEmpty(category)) {
			if (mCategoryTextView == null) {
				mCategoryTextView = new TextView(getContext());
				mCategoryTextView.setTextColor(mCategoryColor);
				mCategoryTextView.setTypeface(Typeface.create((Typeface) null,
						Typeface.BOLD_ITALIC));
				float density = getResources().getDisplayMetrics().scaledDensity;
				mCategoryTextView.setShadowLayer(density, density, density, Color.WHITE);
				mCategoryTextView.setPadding(0, mCategoryPaddingTop, 0, mCategoryPaddingBottom);
				addView(mCategoryTextView);
			}
			mCategoryTextView.setText(category);
			mCategoryTextView.setVisibility(VISIBLE);
		} else if (mCategoryTextView != null) {
			mCategoryTextView.setVisibility(GONE);
		}
	}
	
	/**
	 * This also resets the top padding, so setIsBigTopPadding must be called after it or a big top
	 * padding is lost.
	 */
	public void setIsSmall(boolean isSmall) {
		this.mIsSmall = isSmall;
		if (mIsSmall) {
			mPreferredHeight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_minHeight_small);
			mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop_small);
			mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingBottom_small);
		} else {
			mPreferredHeight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_minHeight);
			mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop);
			mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingBottom);
		}
	}

	/**
	 * Turning it off restores the small or normal top padding, depending on the last setIsSmall
	 * call.
	 */
	public void setIsBigTopPadding(boolean isBigTopPadding) {
		this.mIsBigTopPadding  = isBigTopPadding;
		if (mIsBigTopPadding) {
			mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop_big);
		} else {
			if (mIsSmall) {
				mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop_small);
			} else {
				mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop);
			}
		}
	}
	public void setUsePaddingForDelimiter(boolean use) {
		usePaddingForDelimiter = use;
	}

	public void setUsePaddingForMark(boolean use) {
		usePaddingForMark = use;
	}

	public void setAlignAmountRight(boolean alignAmountRight) {
		this.mAlignAmountRight = alignAmountRight;
	}

    /**
     * This row ignores slides and long presses; ProductDataListItem overrides onSlide and
     * onEndSlide to mark items.
     */
    @Override
	protected void onSlide(int x, int dx) {
	}

	/**
	 * Empty, so the base class's log line is not printed.
	 */
	@Override
	protected void onStartSlide() {
	}

	@Override
	protected void onEndSlide() {
	}

	@Override
	protected void onLongPress() {
	}
	
	/**
	 * x and y are in this view's coordinates, the same as the children's hit rects, so a touch
	 * that starts on the category header or the marked separator never slides.
	 */
	@Override
	protected boolean canStartSlide(int x, int y) {
		if (isVisible(mCategoryTextView)) {
			mCategoryTextView.getHitRect(testTouchRect);
			if (testTouchRect.contains(x, y)) {
				return false;
			}
		}
		if (isVisible(mMarkedSeparatorView)) {
			mMarkedSeparatorView.getHitRect(testTouchRect);
			if (testTouchRect.contains(x, y)) {
				return false;
			}
		}
		return true;
	}

}
