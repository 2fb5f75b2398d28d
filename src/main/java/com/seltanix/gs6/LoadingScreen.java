/*
 * On its first update, loads the menu images from the assets, creates an empty three-slot music
 * array and switches to GameScreen. Its present, pause, resume and dispose methods do nothing.
 */
package com.seltanix.gs6;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Screen;
import com.seltanix.androidgames.framework.SndMusic;

public class LoadingScreen extends Screen {
	public LoadingScreen(Game game) {
		super(game);
	}

	@Override
	public boolean update(float deltaTime) {
		Graphics g = game.getGraphics();
		Assets.menu_left = g.newPixelmap("menuleft.png", Graphics.PixelmapFormat.ARGB4444, null);
		Assets.menubuttons = g.newPixelmap("buttons5.png", Graphics.PixelmapFormat.ARGB4444, null);

		Assets.music = new SndMusic [3];
		game.setScreen(new GameScreen(game));
		return true;
	}

	@Override
	public void present(float deltaTime) {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void dispose() {
		
	}
}
