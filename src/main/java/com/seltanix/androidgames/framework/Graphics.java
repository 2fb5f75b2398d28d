/*
 * Drawing calls that screens make into the game's frame buffer, and loading images as Pixelmaps in
 * a chosen pixel format.
 */
package com.seltanix.androidgames.framework;

public interface Graphics {
	public static enum PixelmapFormat {
		ARGB8888, ARGB4444, RGB565
	}

	// From the assets by fileName when path is null, else from the file at path.
	public Pixelmap newPixelmap(String fileName, PixelmapFormat format, String path);

	public void drawPixelmap(Pixelmap pixelmap, int x, int y);

	/**
	 * Draws only the srcWidth by srcHeight part at srcX, srcY, unscaled, with its top-left at x,
	 * y.
	 */
	public void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight);

	// The part scaled to zoom percent.
	public void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int zoom);

	public void drawRect(int x, int y, int width, int height, int color);

	public void drawLine(int x, int y, int x2, int y2, int color);

	public void drawText(String text, int x, int y);

	// Text lines in a box: modes 1..4 in the world, 100 plain over the menu; param is the box's y.
	public void drawTextEx(String[] lines, int mode, int param);

	/**
	 * Switches the text style between the menu's and the world's. The style holds for later
	 * drawText calls.
	 */
	public void setMenuTexts(boolean on);
}
