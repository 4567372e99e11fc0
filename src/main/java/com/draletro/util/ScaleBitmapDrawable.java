/*
 * Wraps BitmapDrawable but reports zero intrinsic width and height, so layouts that ask for its
 * natural size get nothing and its drawn size comes only from the bounds it is given. All
 * constructors pass straight to BitmapDrawable.
 */
package com.draletro.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * Обертка над BitmapDrawable с нулевым собственным размером.
 */
public class ScaleBitmapDrawable extends BitmapDrawable {

    public ScaleBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public ScaleBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    public ScaleBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    public ScaleBitmapDrawable(Resources res) {
        super(res);
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

}
