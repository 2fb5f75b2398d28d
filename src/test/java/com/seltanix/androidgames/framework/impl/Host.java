/*
 * Exposes MainGameIm's package-private screen and frame buffer to tests in other packages, and
 * lets them wait for the render loop to reach a given screen.
 */
package com.seltanix.androidgames.framework.impl;

import android.graphics.Bitmap;

import com.seltanix.androidgames.framework.Screen;

// Lets tests in other packages see what the host holds.
public class Host {
	public static Screen screen(MainGameIm game) {
		return game.screen;
	}

	public static Bitmap frameBuffer(MainGameIm game) {
		return game.frameBuffer;
	}

	// Waits up to five seconds for the running loop to show a screen of the given class.
	public static Screen waitForScreen(MainGameIm game, Class<?> type) throws InterruptedException {
		// After the 5-second limit the current screen is returned anyway, so a caller that casts
		// it fails if the screen is of another class.
		for (int i = 0; i < 100 && !type.isInstance(game.screen); i++)
			Thread.sleep(50);
		return game.screen;
	}
}
