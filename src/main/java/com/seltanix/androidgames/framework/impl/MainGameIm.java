/*
 * Owns the frame buffer, graphics, input and current screen, and runs the game loop on a thread
 * that exists only between onResume and onPause. Each pass of the loop updates and presents the
 * current screen into the 1280x720 RGB565 buffer, then stretches the buffer onto the surface's
 * canvas. The screen field is volatile and is read once per pass, so a screen set with setScreen
 * takes effect from the next pass. A link query from the launching intent or a later one is stored
 * and handed out once through GetIntentQ.
 */
package com.seltanix.androidgames.framework.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input;
import com.seltanix.androidgames.framework.Screen;

// The Activity that is the Game: the screens draw into a 1280x720 frame buffer, which a loop on its own
// thread shows scaled on a SurfaceView.
public abstract class MainGameIm extends Activity implements Game, Runnable {
	static final int BUFFER_WIDTH = 1280;
	static final int BUFFER_HEIGHT = 720;

	Bitmap frameBuffer;
	SurfaceView renderView;
	GraphicsIm graphics;
	InputIm input;
	volatile Screen screen;
	Thread renderThread;
	volatile boolean running = false;
	/**
	 * Empty when no link query is waiting.
	 */
	String intentQ = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// RGB565 has no alpha channel, so the buffer is always opaque.
		frameBuffer = Bitmap.createBitmap(BUFFER_WIDTH, BUFFER_HEIGHT, Bitmap.Config.RGB_565);
		renderView = new SurfaceView(this);
		graphics = new GraphicsIm(getAssets(), frameBuffer);
		input = new InputIm(renderView, BUFFER_WIDTH, BUFFER_HEIGHT);
		setContentView(renderView);
		takeIntent(getIntent());
		// The first screen is made only after graphics and input exist, so its constructor can
		// already use them.
		screen = getFirstScreen();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the latest intent.
		setIntent(intent);
		takeIntent(intent);
	}

	/**
	 * An intent without data or a query leaves a waiting query as it is, so a plain relaunch
	 * doesn't erase one that hasn't been read yet.
	 */
	synchronized void takeIntent(Intent intent) {
		Uri uri = (intent == null) ? null : intent.getData();
		if (uri != null && uri.getEncodedQuery() != null)
			intentQ = uri.getEncodedQuery();
	}

	@Override
	public synchronized String GetIntentQ() {
		String query = intentQ;
		intentQ = "";
		return query;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen resumes before the loop thread starts, so it is ready when update first runs.
		screen.resume();
		running = true;
		// A new thread is made on each resume, since a finished Thread can't be started again.
		renderThread = new Thread(this);
		renderThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		running = false;
		// Waits until the loop thread has ended, retrying after interrupts. This way the screen is
		// never paused while the loop is still updating or drawing it.
		while (true) {
			try {
				renderThread.join();
				break;
			} catch (InterruptedException e) {
			}
		}
		screen.pause();
		// The screen is disposed only when the activity is finishing, not on every pause.
		if (isFinishing())
			screen.dispose();
	}

	@Override
	public void run() {
		SurfaceHolder holder = renderView.getHolder();
		Rect dstRect = new Rect();
		long startTime = System.nanoTime();
		while (running) {
			// Seconds since the previous pass started; the first pass counts from just before the
			// loop began.
			float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
			startTime = System.nanoTime();
			Screen current = screen;
			try {
				// A true result restarts the clock after update, so the next deltaTime leaves out
				// the long update. If update took 0.5 s, the next deltaTime covers only present
				// and showing the frame.
				if (current.update(deltaTime))
					startTime = System.nanoTime();
			} catch (RuntimeException e) {
				// An exception in update doesn't stop present or the loop; the screen's handler is
				// called instead.
				current.univException();
			}
			try {
				current.present(deltaTime);
			} catch (RuntimeException e) {
				current.univException();
			}
			// Without a surface (no window yet, or a host that has none) the frame is only not shown.
			if (holder.getSurface() == null || !holder.getSurface().isValid())
				continue;
			Canvas canvas = holder.lockCanvas();
			if (canvas == null)
				continue;
			// The buffer is stretched to the canvas's clip bounds, with no letterboxing to keep
			// its aspect ratio.
			canvas.getClipBounds(dstRect);
			canvas.drawBitmap(frameBuffer, null, dstRect, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public Input getInput() {
		return input;
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}

	@Override
	public AssetManager getAssetMng() {
		return getAssets();
	}

	@Override
	public void setScreen(Screen screen) {
		// The old screen is paused and disposed, and the new one resumed, before the new one
		// becomes current, so the next pass finds it ready.
		this.screen.pause();
		this.screen.dispose();
		screen.resume();
		this.screen = screen;
	}

	@Override
	public void LaunchBrowser(String url) {
		// Hands the link to whichever app views it; if no app can, startActivity throws.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public abstract Screen getFirstScreen();
}
