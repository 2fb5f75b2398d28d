/*
 * Wraps a decoded Bitmap that GraphicsIm reads directly when drawing. Dispose recycles the bitmap,
 * after which it can no longer be drawn.
 */
package com.seltanix.androidgames.framework.impl;

import android.graphics.Bitmap;

import com.seltanix.androidgames.framework.Pixelmap;

public class PixelmapIm implements Pixelmap {
	Bitmap bitmap;

	public PixelmapIm(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void dispose() {
		bitmap.recycle();
	}
}
