/*
 * Services a screen can use from the running game: drawing, input, switching screens, assets, the
 * files directory, a pending link query and opening a browser.
 */
package com.seltanix.androidgames.framework;

import android.content.res.AssetManager;

import java.io.File;

public interface Game {
	public Graphics getGraphics();

	public Input getInput();

	public void setScreen(Screen screen);

	public AssetManager getAssetMng();

	public File getFilesDir();

	// The query of a link that opened or reached the app, once; "" otherwise.
	public String GetIntentQ();

	public void LaunchBrowser(String url);
}
