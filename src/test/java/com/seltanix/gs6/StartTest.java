/*
 * Checks the start path. Settings saved before start are read when the loop reaches GameScreen.
 * Without a world every frame fails, so the screen falls back to slot 0 and the menu. Pause then
 * saves the settings, and a new GameScreen reads them back.
 */
package com.seltanix.gs6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltanix.androidgames.framework.impl.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startRunsTheLoopToGameScreenWithRestoredSettingsAndPauseSavesThem() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity game = controller.get();
		// Written between create and start so the settings exist before resume starts the loop.
		// The 3 is read as havegames, the 0 as music off and the 1 as sound on.
		Assets.saveTextFile(game, "gmsettgs.txt", "2,3,0,1,");
		controller.start().resume();

		GameScreen screen = (GameScreen) Host.waitForScreen(game, GameScreen.class);
		assertNotNull(Assets.menu_left);
		assertNotNull(Assets.menubuttons);
		assertEquals(3, screen.havegames);
		assertFalse(screen.musicOn);
		assertTrue(screen.soundOn);
		// No world is made behind the URL check, so each frame fails: slot 0 and the menu.
		for (int i = 0; i < 100 && Assets.InAssets != 0; i++)
			Thread.sleep(50);
		assertEquals(0, Assets.InAssets);
		assertEquals(GameScreen.GameState.Menu, screen.state);
		// After another 200 ms the same screen is still shown, so failing frames do not replace
		// it.
		Thread.sleep(200);
		assertTrue(Host.screen(game) == screen);

		controller.pause();
		// Pause writes the settings back with the first field at 0, the current InAssets value,
		// and the rest unchanged.
		assertEquals("0,3,0,1,", Assets.LoadSavedGame(game, "gmsettgs.txt"));
		GameScreen next = new GameScreen(game);
		assertEquals(3, next.havegames);
		assertFalse(next.musicOn);
	}
}
