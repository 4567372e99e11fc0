package com.drarovik.utils;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

/**
 * Data object that is used to cache the image after it is downloaded/obtained
 * for the first time.
 * <p>
 * Uses soft references to store the internal drawable object to speed up second
 * time obtain of the drawable.
 */
public class ImageCache
{
	/**
	 * Soft reference for the drawable object.
	 */
	private SoftReference<Drawable>	drawable;

	/**
	 * Gets the drawable for image item. If drawable object was evicted by
	 * garbage collector or was never set then null is returned.
	 *
	 * @return
	 *         Drawable object or null.
	 */
	public Drawable getDrawable()
	{
		//Return the drawable instance if it is not evicted or null otherwise
		return drawable != null ? drawable.get() : null;
	}

	/**
	 * Sets the drawable for the image item. Saves internal soft reference to
	 * speed up later obtains.
	 *
	 * @param drawable
	 *            Drawable object.
	 */
	public void setDrawable(Drawable drawable)
	{
		// A null drawable still creates a reference, but isCached stays false.
		this.drawable = new SoftReference<Drawable>(drawable);
	}

	/**
	 * Gets the indicator of fact that the drawable was obtained according to the
	 * source and stored in drawable property.
	 *
	 * @return
	 *         The indicator of fact that the drawable was obtained according to
	 *         the source and stored in drawable property.
	 */
	public boolean isCached()
	{
		//Check if we have cached the drawable and it is not evicted by garbage collector
		return drawable != null && drawable.get() != null;
	}
}
