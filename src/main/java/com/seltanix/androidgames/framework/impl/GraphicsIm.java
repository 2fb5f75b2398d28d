/*
 * Draws into one fixed frame-buffer bitmap through a Canvas made on it, so every call lands in the
 * buffer that the game loop later shows on screen. Images are decoded from assets or from a file
 * path into PixelmapIm wrappers. The draw calls reuse the same two Rects and Paints instead of
 * allocating new ones each frame. Text has a current style set by setMenuTexts, and drawTextEx
 * changes the colour for its box and then restores that style.
 */
package com.seltanix.androidgames.framework.impl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Pixelmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GraphicsIm implements Graphics {
	// Text colours of the world modes 1..4; the menu's texts are white.
	static final int[] TEXT_COLORS = {0xFFFFFFFF, 0xFFFFFF60, 0xFF60FFFF, 0xFFFFA060};

	AssetManager assets;
	Bitmap frameBuffer;
	Canvas canvas;
	Paint paint = new Paint();
	Paint textPaint = new Paint();
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	/**
	 * The style last chosen by setMenuTexts, kept so that drawTextEx can restore it.
	 */
	boolean menuTexts;

	public GraphicsIm(AssetManager assets, Bitmap frameBuffer) {
		this.assets = assets;
		this.frameBuffer = frameBuffer;
		this.canvas = new Canvas(frameBuffer);
		textPaint.setAntiAlias(true);
		// Starts in the world text style.
		setMenuTexts(false);
	}

	@Override
	public Pixelmap newPixelmap(String fileName, PixelmapFormat format, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Any format other than RGB565 decodes as ARGB_8888, so ARGB4444 also gets full 8-bit
		// channels.
		options.inPreferredConfig = (format == PixelmapFormat.RGB565) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			in = (path == null) ? assets.open(fileName) : new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		// A failed open is swallowed above, and decodeStream returns null for data it can't
		// decode. Both cases end here as one RuntimeException naming the asset or the path.
		if (bitmap == null)
			throw new RuntimeException("Couldn't load pixelmap '" + ((path == null) ? fileName : path) + "'");
		return new PixelmapIm(bitmap);
	}

	@Override
	public void drawPixelmap(Pixelmap pixelmap, int x, int y) {
		// A null pixelmap draws nothing rather than throwing.
		if (pixelmap != null)
			canvas.drawBitmap(((PixelmapIm) pixelmap).bitmap, x, y, null);
	}

	@Override
	public void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
		drawPixelmap(pixelmap, x, y, srcX, srcY, srcWidth, srcHeight, 100);
	}

	@Override
	public void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int zoom) {
		if (pixelmap == null)
			return;
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		// The destination keeps the given top-left and scales the size by zoom percent in integer
		// math. A 64x48 part at zoom 150 covers 96x72, and at zoom 33 it covers 21x15.
		dstRect.set(x, y, x + srcWidth * zoom / 100, y + srcHeight * zoom / 100);
		canvas.drawBitmap(((PixelmapIm) pixelmap).bitmap, srcRect, dstRect, null);
	}

	@Override
	public void drawRect(int x, int y, int width, int height, int color) {
		paint.setColor(color);
		// Sets the shared paint's style to FILL, and that style stays set for later drawLine
		// calls.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	@Override
	public void drawLine(int x, int y, int x2, int y2, int color) {
		paint.setColor(color);
		// Only the colour changes here; the style is whatever drawRect last left on the shared
		// paint.
		canvas.drawLine(x, y, x2, y2, paint);
	}

	@Override
	public void drawText(String text, int x, int y) {
		canvas.drawText(text, x, y, textPaint);
	}

	@Override
	public void drawTextEx(String[] lines, int mode, int param) {
		int y = param;
		if (mode != 100) {
			// World texts stand in a dark box as wide as their longest line.
			float width = 0;
			for (String line : lines)
				width = Math.max(width, textPaint.measureText(line));
			// The box starts at x 10 and y param. It has 20 pixels of padding on each side of the
			// text and 40 pixels of height a line plus 20. Three lines whose longest is 300 pixels
			// give a 340x140 box.
			drawRect(10, param, (int) width + 40, lines.length * 40 + 20, 0xC0000000);
			textPaint.setColor((mode >= 1 && mode <= 4) ? TEXT_COLORS[mode - 1] : 0xFFFFFFFF);
			// The 10 pixel shift puts the first line inside the box's top padding.
			y += 10;
		}
		for (String line : lines) {
			// Each line takes a 40 pixel row and sits on a baseline 8 pixels above the row's
			// bottom. In mode 100 with param 130, the first baseline is at 162; in a box at param
			// 20, it is at 62.
			y += 40;
			canvas.drawText(line, 30, y - 8, textPaint);
		}
		// Restores the menu or world style. Otherwise the box's colour would stay on the text
		// paint for later drawText calls.
		setMenuTexts(menuTexts);
	}

	@Override
	public void setMenuTexts(boolean on) {
		menuTexts = on;
		textPaint.setColor(on ? 0xFFFFFFFF : 0xFFFFFF60);
		textPaint.setTextSize(on ? 36 : 32);
	}
}
