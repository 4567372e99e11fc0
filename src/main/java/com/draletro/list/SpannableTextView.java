/*
 * A TextView that strikes through part of its text in proportion to a horizontal drag distance.
 * span turns the pixel distance into a character count using the text's average measured character
 * width. It then puts one shared StrikethroughSpan over either the tail or the head of the text.
 * The span and the paint are created lazily and reused, so each call moves the same span rather
 * than stacking new ones.
 */
package com.draletro.list;

import android.content.Context;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class SpannableTextView extends TextView {

	public SpannableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpannableTextView(Context context) {
		super(context);
	}

	public SpannableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private static final int PIXELS_PER_LETER = 20;

    public void span(int dx, boolean marked) {
		CharSequence chrs = this.getText();
		if (!(chrs instanceof Spannable))
			return;
		// Average character width is measured width divided by length, e.g. 200px over 10 chars
		// gives 20px. If the text is empty or measures zero, the 20px fallback is used instead.
		// With 20px per char, a drag of -90 becomes 90 and covers 4 characters.
		int textWidth = (int) getTextPaint().measureText(chrs.toString());
		if(dx<0) dx = -dx;
		int numChars = chrs.length();
        int charWidth = PIXELS_PER_LETER;
        if(textWidth != 0 && numChars != 0) {
            charWidth = textWidth / numChars;
        }
		int numSymbols = dx / charWidth;
		Spannable str = (Spannable) chrs;
		int length = str.length();
		if (numSymbols > length)
			numSymbols = length;
		// When marked, the strike runs from the covered count to the end, and a full drag clears
		// it. Otherwise only the first covered characters are struck.
		if(marked) {
			if (numSymbols < length)
				str.setSpan(getSpan(), numSymbols, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			else
				str.removeSpan(getSpan());
		}
		else {
			if (numSymbols > 0)
				str.setSpan(getSpan(), 0, numSymbols, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			else
				str.removeSpan(getSpan());
		}
		invalidate();
	}

	StrikethroughSpan span;
	/**
	 * Reusing one instance lets setSpan move the existing strike and removeSpan find it.
	 */
	public StrikethroughSpan getSpan() {
		if (span == null)
			span = new StrikethroughSpan();
		return span;
	}

	private TextPaint textPaint;
	public TextPaint getTextPaint(){
		if(textPaint == null)
			textPaint = this.getPaint();
		return textPaint;		
	}
}
