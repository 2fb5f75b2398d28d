/*
 * Drives MainGameIm through the MainActivity it backs, under Robolectric with native graphics. The
 * first test checks that the render loop survives a screen whose update throws. The second checks
 * that touch and key events reach Input scaled from view pixels to frame buffer pixels. The third
 * checks that pixelmaps loaded from an asset or from a file path are drawn into the frame buffer
 * with scaling and alpha.
 */
package com.seltanix.androidgames.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input;
import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.Screen;
import com.seltanix.gs6.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest {

	@Test
	public void failingFrameGoesToUnivExceptionAndTheLoopGoesOn() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// MainActivity is used as a MainGameIm, so the test can read package-private fields such
		// as renderThread and frameBuffer directly.
		MainGameIm game = controller.get();
		final AtomicInteger failures = new AtomicInteger();
		// The screen is set after create but before start, so the loop's first frames run this
		// throwing update.
		game.setScreen(new Screen(game) {
			public boolean update(float deltaTime) {
				throw new IllegalStateException("broken frame");
			}
			public void present(float deltaTime) {}
			public void pause() {}
			public void resume() {}
			public void dispose() {}
			public void univException() {
				failures.incrementAndGet();
			}
		});
		controller.start().resume(); // the loop starts on this screen, before the first screen can replace it
		// Polls for at most 5 seconds (100 sleeps of 50 ms). Three failures show that the loop
		// called univException after each throw and kept running.
		for (int i = 0; i < 100 && failures.get() < 3; i++)
			Thread.sleep(50);
		assertTrue(failures.get() >= 3);
		assertTrue(game.renderThread.isAlive());
		// Pausing stops the render thread so it does not outlive the test.
		controller.pause();
	}

	@Test
	public void touchAndMenuKeyReachInputScaled() {
		MainGameIm game = Robolectric.buildActivity(MainActivity.class).create().get();
		// With the view laid out at 640x360, coordinates are doubled, which matches a 1280x720
		// frame buffer. The down at (100, 50) reaches Input as (200, 100), and the up at x 300
		// arrives as 600.
		game.renderView.layout(0, 0, 640, 360);
		game.renderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		Input input = game.getInput();
		// touchDown reports the current state, which stays true until the up event below clears
		// it.
		assertTrue(input.touchDown(0));
		game.renderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
		game.renderView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));

		// Events arrive in order: type 0 is the down and type 1 the up. Keycode 82 is
		// KEYCODE_MENU.
		List<Input.TouchEvent> touches = input.getTouchEvents();
		assertEquals(2, touches.size());
		assertEquals(0, touches.get(0).type);
		assertEquals(200, touches.get(0).x);
		assertEquals(100, touches.get(0).y);
		assertEquals(1, touches.get(1).type);
		assertEquals(600, touches.get(1).x);
		assertTrue(!input.touchDown(0));
		List<Input.KeyEvent> keys = input.getKeyEvents();
		assertEquals(1, keys.size());
		assertEquals(82, keys.get(0).keyCode);
		// A second read is empty, so each getTouchEvents call hands over the buffered events only
		// once.
		assertEquals(0, input.getTouchEvents().size());
	}

	@Test
	public void pixelmapsFromAssetsAndFilesAreDrawnIntoTheFrameBuffer() throws Exception {
		MainGameIm game = Robolectric.buildActivity(MainActivity.class).create().get();
		Graphics g = game.getGraphics();
		Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File file = new File(game.getFilesDir(), "red.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The same PNG is loaded by file path; passing null as the path reads the named asset
		// instead.
		Pixelmap fromFile = g.newPixelmap("red.png", Graphics.PixelmapFormat.ARGB4444, file.getPath());
		Pixelmap fromAssets = g.newPixelmap("menuleft.png", Graphics.PixelmapFormat.ARGB4444, null);
		assertEquals(46, ((PixelmapIm) fromAssets).bitmap.getWidth());

		Bitmap frame = game.frameBuffer;
		// A full blue fill comes first, so any pixel the bitmaps do not cover reads as Color.BLUE.
		g.drawRect(0, 0, 1280, 720, 0xFF0000FF);
		// The 20x10 red bitmap at (100, 100) covers x 100..119 and y 100..109. So (119, 109) is
		// its last red pixel and (120, 100) is blue.
		g.drawPixelmap(fromFile, 100, 100);
		// The asserts require the 10x10 source square, drawn with 200, to cover x 300..319 and y
		// 100..119, which is twice its size.
		g.drawPixelmap(fromFile, 300, 100, 0, 0, 10, 10, 200);
		g.drawRect(500, 500, 10, 10, 0x80000000);
		assertEquals(Color.RED, frame.getPixel(119, 109));
		assertEquals(Color.BLUE, frame.getPixel(120, 100));
		assertEquals(Color.RED, frame.getPixel(319, 119));
		assertEquals(Color.BLUE, frame.getPixel(320, 100));
		int blended = frame.getPixel(505, 505);
		// Black at alpha 0x80 over blue 255 leaves a blue near 127, inside the 100..160 window.
		assertTrue(Color.blue(blended) > 100 && Color.blue(blended) < 160);
	}
}
