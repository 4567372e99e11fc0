/*
 * Draws a row for the category management screen: an optional divider, an optional header text and
 * the category name, laid out top to bottom by hand. setDividerEnabled, setCategory and setName
 * create their child views lazily, and each hides its view again when given false or empty input.
 * Colours and the divider drawable are stored first, so a view created later still picks them up.
 * Sliding is declined and a long press does nothing; a click opens the editor only for categories
 * created by the user.
 */
package com.draletro.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draletro.library.R;
import com.draletro.ui.ManageCategoriesActivity;

public class CategoryListItem extends SlidingListItem {

	private final boolean isProductCategory;
	
	private View mListSeparatorView;
	private TextView mCategoryTextView;
	/**
	 * Package-visible and created only by setName, so it is null until a non-empty name has been
	 * set.
	 */
	SpannableTextView mNameTextView;
	
	private Drawable mListSeparatorDrawable;
	private Drawable mBGDrawable;
	
	private int mCategoryPaddingTop;
	private int mCategoryPaddingBottom;
	private int mPaddingLeft;
	private int mPaddingRight;
	private int mPreferredHeight;
	private int mPaddingTop;
	private int mPaddingBottom;
	
	private int mCategoryColor;
	private int mPrimaryColor;

    private boolean isCreatedByUser;
	private long id;
	private String lang;
    private String categoryName;

	public CategoryListItem(Context context, boolean isProductCategory) {
		super(context);
		this.isProductCategory = isProductCategory;
		mPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingTop);
		mPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingBottom);
		mPaddingLeft = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingLeft);
		mPaddingRight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_paddingRight);
		mPreferredHeight = getResources().getDimensionPixelOffset(R.dimen.product_listitem_minHeight);
		mCategoryPaddingTop = getResources().getDimensionPixelOffset(R.dimen.product_listitem_category_paddingTop);
		mCategoryPaddingBottom = getResources().getDimensionPixelOffset(R.dimen.product_listitem_category_paddingBottom);
	}

	@Override
	protected boolean canStartSlide(int x, int y) {
		return false;
	}

	@Override
	protected void onStartSlide() {
	}

	@Override
	protected void onSlide(int x, int dx) {
	}

	@Override
	protected void onEndSlide() {
	}

	@Override
	protected void onClick() {
        // Built-in categories are not editable; the cast requires this row to live in a
        // ManageCategoriesActivity, and the editor gets the id, name and lang last set through the
        // setters.
        if(isCreatedByUser) {
            ((ManageCategoriesActivity)getContext()).getEditFragment().editCategory(id, categoryName, lang);
        }
	}

	@Override
	protected void onLongPress() {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;

		int y = mPaddingTop;

		int rightPadding = mPaddingRight;
		int leftPadding = mPaddingLeft;
		// The divider is placed at y=0, the header text below it, and the name below the sum of
		// their heights.
		if (isVisible(mListSeparatorView)) {
			mListSeparatorView.layout(0, 0, w, mListSeparatorView.getMeasuredHeight());
			y += mListSeparatorView.getMeasuredHeight();
		}

		if (isVisible(mCategoryTextView)) {
			// The header starts at y minus the top padding, so it sits flush under the divider and
			// the top padding falls between header and name; e.g. padding 8, divider 2 and header
			// 30 put the header at 2 to 32 and the name at 40.
			mCategoryTextView.layout(leftPadding, y - mPaddingTop, leftPadding + mCategoryTextView.getMeasuredWidth(), y - mPaddingTop + mCategoryTextView.getMeasuredHeight());
			y += mCategoryTextView.getMeasuredHeight();
		}

		if (isVisible(mNameTextView)) {
			// The name spans the full width minus both side paddings, with no room kept for
			// anything beside it.
			mNameTextView.layout(leftPadding, y, w - rightPadding, y + mNameTextView.getMeasuredHeight());
			y += mNameTextView.getMeasuredHeight();
		}
	}

	private int line2Height;
	private int line1Height;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(0, widthMeasureSpec);
		line1Height = 0;
		line2Height = 0;
		int hintWidth = 0;
		int amountWidth = 0;
		int dividersHeight;

		// hintWidth and amountWidth are always 0 here, so the name gets the width minus the side
		// paddings; e.g. 480 minus 16 and 16 gives an AT_MOST limit of 448.
		int nameWidth = width - mPaddingLeft - mPaddingRight - hintWidth - amountWidth;
		
		int newMeasureSpec = MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.AT_MOST);
		if (isVisible(mNameTextView)) {
			// A height spec of 0 is UNSPECIFIED, which lets the text take the height its lines
			// need.
			mNameTextView.measure(newMeasureSpec, 0);
			line1Height = Math.max(line1Height, mNameTextView.getMeasuredHeight());
		}

		dividersHeight = 0;
		if (isVisible(mListSeparatorView)) {
			// The divider is exactly one scaled-density unit tall, rounded: a scaledDensity of 1.5
			// gives 2 pixels.
			mListSeparatorView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.round(getResources().getDisplayMetrics().scaledDensity), MeasureSpec.EXACTLY));
			dividersHeight += mListSeparatorView.getMeasuredHeight();
		}
		if (isVisible(mCategoryTextView)) {
			mCategoryTextView.measure(widthMeasureSpec, 0);
			dividersHeight += mCategoryTextView.getMeasuredHeight();
		}

		// line2Height stays 0. Example: name 40, divider 2, header 30 and paddings 8 and 8 sum to
		// 88, which wins over a smaller preferred height; a short name alone falls back to
		// mPreferredHeight.
		int height = Math.max(mPreferredHeight, line1Height + dividersHeight + line2Height + mPaddingTop + mPaddingBottom);

		setMeasuredDimension(width, height);
	}
	
	boolean isVisible(View view) {
		return view!=null && view.getVisibility()==View.VISIBLE;
	}

	public void setCategoryId(long id) {
		this.id = id;
	}

	public void setCategoryLang(String lang) {
		this.lang = lang;
	}

    public void setCreatedByUser(boolean createdByUser) {
        this.isCreatedByUser = createdByUser;
    }
	@Override
	public void setBackgroundDrawable(Drawable d) {
		// The drawable is only stored and not passed to the superclass; dispatchDraw paints it
		// under the children at the view's full size.
		mBGDrawable = d;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Drawable bg = mBGDrawable;
		if (bg != null) {
			bg.setBounds(0, 0, getWidth(), getHeight());
			bg.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	public void setName(String name) {
        // Stored even when empty, so a click passes whatever name was set last.
        this.categoryName = name;
        if (!TextUtils.isEmpty(name)) {
            if (mNameTextView == null) {
                mNameTextView = new SpannableTextView(getContext());
                // The stored colour applies here only when the view is first created; later
                // changes go through setPrimaryTextColor.
                mNameTextView.setTextColor(mPrimaryColor);
                mNameTextView.setTextSize(18);
                mNameTextView.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD_ITALIC));
                float shadowPixels = getResources().getDisplayMetrics().scaledDensity;
                mNameTextView.setShadowLayer(shadowPixels, shadowPixels, shadowPixels, Color.WHITE);
                addView(mNameTextView);
            }
            mNameTextView.setText(name, TextView.BufferType.SPANNABLE);
            mNameTextView.setVisibility(View.VISIBLE);
        } else if (mNameTextView != null) {
            mNameTextView.setVisibility(View.GONE);
        }
	}

	public void setPrimaryTextColor(int primaryColor) {
		this.mPrimaryColor = primaryColor;
		if (mNameTextView != null) {
			mNameTextView.setTextColor(primaryColor);
		}
	}

	public void setCategoryTextColor(int categoryColor) {
		this.mCategoryColor = categoryColor;
		if (mCategoryTextView != null) {
			mCategoryTextView.setTextColor(categoryColor);
		}
	}

	public void setDividerDrawable(Drawable dividerDrawable) {
		// A null drawable is ignored and the previous one is kept.
		if (dividerDrawable != null) {
			this.mListSeparatorDrawable = dividerDrawable;
			if (mListSeparatorView != null) {
				mListSeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
			}
		}
	}

	public void setDividerEnabled(boolean isDivider) {
		if (isDivider) {
			// A view created before setDividerDrawable has run gets the stored drawable, which may
			// be null; a later setDividerDrawable call updates it.
			if (mListSeparatorView == null) {
				mListSeparatorView = new View(getContext());
				mListSeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
				addView(mListSeparatorView);
			}
			mListSeparatorView.setVisibility(View.VISIBLE);
		} else if (mListSeparatorView != null) {
			mListSeparatorView.setVisibility(View.GONE);
		}
	}

	public void setCategory(String category) {
		if (!TextUtils.isEmpty(category)) {
			if (mCategoryTextView == null) {
				mCategoryTextView = new TextView(getContext());
				mCategoryTextView.setTextColor(mCategoryColor);
				mCategoryTextView.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD_ITALIC));
				float shadowPixels = getResources().getDisplayMetrics().scaledDensity;
				mCategoryTextView.setShadowLayer(shadowPixels, shadowPixels, shadowPixels, Color.WHITE);
				mCategoryTextView.setPadding(0, mCategoryPaddingTop, 0, mCategoryPaddingBottom);
				addView(mCategoryTextView);
			}
			mCategoryTextView.setText(category);
			mCategoryTextView.setVisibility(View.VISIBLE);
		} else if (mCategoryTextView != null) {
			mCategoryTextView.setVisibility(View.GONE);
		}
	}
}
