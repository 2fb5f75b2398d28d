/*
 * Runs MainActivity with its real render loop for three seconds, pauses it, writes the frame
 * buffer as a PNG to target/start.png and prints the path; it asserts nothing.
 */
package com.seltanix.gs6;

import android.graphics.Bitmap;

import com.seltanix.androidgames.framework.impl.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start (README): runs MainActivity with its real loop for a few seconds, pauses it and saves the
// frame buffer as target/start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Three seconds of wall-clock time let the loop draw; the pause stops it before the buffer
		// is read.
		Thread.sleep(3000);
		controller.pause();
		// FileOutputStream does not create directories, so target must already exist.
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			Host.frameBuffer(controller.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Frame buffer saved to " + png);
	}
}
