/*
 * Runs GameWorld together with GameScreen on a paused activity, so each test steps update and
 * present itself. setUp writes coloured item images, two backgrounds, music, a sound and a Czech
 * text file into the files directory, and sets Assets.InAssets to 1 so they are read from there.
 * It then parses the definition from gamedef and sets English. The helpers f and e build
 * definition strings with the D4 and D3 dividers, touch sends view events, and pixel reads the
 * frame buffer.
 */
package com.seltanix.gs6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.impl.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

// Begins behind the URL check and the empty keys (shared/PROJECT.md): the GameScreen that the real start
// made is handed a GameWorld and plain game data; images are read through slot 1's files.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameWorldTest {
	/**
	 * The dividers are taken from Assets, so strings built here split the way GameWorld splits
	 * them.
	 */
	static final String D2 = Assets.DIVIDER2, D3 = Assets.DIVIDER3, D4 = Assets.DIVIDER4;
	/**
	 * Seven English texts joined by D3, passed to SetLanguage as language 1.
	 */
	static final String EN = e("A key.", "A rope.", "A key on a rope.", "You take the key.", "A locked chest.",
			"The chest opens.\nIt is empty.", "You tie the key to the rope.");
	/**
	 * Item image i+1 is filled with ITEM_COLORS[i], so a pixel's colour tells which image is drawn
	 * there. The tests read yellow as the key, red as the hero and green as the rope.
	 */
	static final int[] ITEM_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN};

	MainActivity game;
	GameScreen screen;
	GameWorld world;
	View view;

	/**
	 * Joins the values with D4, with none before the first: f(1, 2) gives "1" + D4 + "2", and no
	 * values give "".
	 */
	static String f(Object... v) {
		String s = "";
		for (int i = 0; i < v.length; i++)
			s += ((i > 0) ? D4 : "") + v[i];
		return s;
	}

	/**
	 * Joins with D3, the level above f in the definition.
	 */
	static String e(String... v) {
		return String.join(D3, v);
	}

	// Location 0: white background, music 2, a red hero over a cyan bird, a door that fades to location 1
	// (blue), a key over the hero and a rope under it, a chest that uses the key up and a sign that pauses the game.
	static String[] gamedef() {
		// The array is rebuilt on each call, so a test can parse it again after a world has
		// changed.
		return new String[] {e("0", f("en", "English", "**"), f("cs", "Cestina", "cs")),
				e(f(1, 2, 1, 600, 400, 0, 0, 100, 200, 50, 100), f(2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100), "2"),
				e(f(2, 0, 0, 80, 80, 0), f(3, 0, 0, 80, 80, 1), f(4, 0, 0, 80, 80, 2), "6"),
				e(f(0, 5, 1000, 200, 0, 0, 200, 400, 10, 100, 1, "-1 f1 p3"),
						f(0, 2, 620, 420, 0, 0, 80, 80, 60, 100, 1, "-1 t0 h1 x3:2"),
						f(0, 5, 100, 100, 0, 0, 200, 200, 10, 100, 1, "-1 x4:3" + D2 + "0 d x5"),
						f(0, 3, 650, 550, 0, 0, 80, 80, 20, 100, 1, "-1 t1 h3"),
						f(0, 4, 300, 600, 0, 0, 60, 60, 5, 100, 1, "-1 u1 e")),
				f(0, 6, 560, 380, 0, 0, 64, 64, 5, 100, 4, 250), f(0, 1, 2, 6)};
	}

	@Before
	public void setUp() throws Exception {
		// Without media info, Robolectric's MediaPlayer shadow cannot prepare a data source; this
		// gives every source a length of 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();
		game = controller.get();
		screen = (GameScreen) Host.waitForScreen(game, GameScreen.class);
		// Pausing stops the render thread, so from here on only the test thread calls update and
		// present.
		controller.pause();
		Assets.InAssets = 1;
		// Item images are written as "11.png" to "16.png", each 256x400.
		for (int i = 0; i < ITEM_COLORS.length; i++)
			image("1" + (i + 1) + ".png", 256, 400, ITEM_COLORS[i]);
		image("11.jpg", 1280, 720, Color.WHITE);
		image("12.jpg", 1280, 720, Color.BLUE);
		Assets.saveTextFile(game, "12.mid", "music");
		Assets.saveTextFile(game, "13.ogg", "sound");
		Assets.saveTextFile(game, "1cs.txt", e("Klic."));
		// The chained assignment sets scmaxval to 2 and pnmaxval to 6 and sizes the arrays to
		// match, so no pixelmap carries over from an earlier test.
		Assets.scrs = new Pixelmap[Assets.scmaxval = 2];
		Assets.itms = new Pixelmap[Assets.pnmaxval = 6];
		world = new GameWorld(Assets.DIVIDER1, D2, D3, D4);
		world.ParseGameData(gamedef(), false);
		world.SetLanguage(1, EN);
		screen.gameWorld = world;
		screen.state = GameScreen.GameState.Running;
		// The content view is laid out at 1280x720, the frame buffer's size, so touches map one to
		// one.
		view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		view.layout(0, 0, 1280, 720);
	}

	@After
	public void tearDown() {
		// Set back to 0 so later tests start from slot 0.
		Assets.InAssets = 0;
	}

	void image(String name, int w, int h, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(game.getFilesDir(), name))) {
			// Item images are saved as PNG and backgrounds as JPEG.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	void touch(int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	int pixel(int x, int y) {
		return Host.frameBuffer(game).getPixel(x, y);
	}

	@Test
	public void worldIsDrawnByDepthAndADoorFadesToAnotherLocation() {
		// The first present draws location 0 and starts its music.
		screen.present(0.02f);
		assertEquals(Color.WHITE, pixel(10, 10));
		assertEquals(Color.YELLOW, pixel(650, 450)); // key (depth 60) over the hero (50)
		assertEquals(Color.RED, pixel(610, 410)); // hero over the bird (5)
		assertEquals(Color.RED, pixel(660, 560)); // and over the rope (20)
		assertTrue(Assets.music[0].playing());

		// The touch at (1050, 300) lands on the door and starts the fade; fadein is 63 after one
		// update.
		touch(MotionEvent.ACTION_DOWN, 1050, 300);
		screen.update(0.02f);
		assertEquals(63, screen.fadein);
		screen.present(0.02f);
		assertTrue(Assets.music[1].playing());
		// After 0.6 s of the fade the screen is black. A further 0.8 s ends it, drops the old
		// background from scrs[0] and leaves only music 1 playing.
		for (int i = 0; i < 3; i++)
			screen.update(0.2f);
		screen.present(0.02f);
		assertEquals(Color.BLACK, pixel(10, 10));
		for (int i = 0; i < 4; i++)
			screen.update(0.2f);
		assertEquals(0, screen.fadein);
		assertNull(Assets.scrs[0]);
		screen.present(0.02f);
		assertEquals(Color.BLUE, pixel(10, 10));
		assertFalse(Assets.music[0].playing());
	}

	@Test
	public void itemTakenFollowsTheFingerAndIsUsedUpWhereTheMenuDropsIt() {
		// A touch down on the key takes it as activeitem 0; while the finger moves, the key is
		// drawn under it at (400, 300).
		touch(MotionEvent.ACTION_DOWN, 650, 450);
		screen.update(0.02f);
		screen.present(0.02f);
		assertEquals(0, screen.activeitem);
		touch(MotionEvent.ACTION_MOVE, 400, 300);
		screen.update(0.02f);
		screen.present(0.02f);
		assertEquals(Color.YELLOW, pixel(400, 300));
		touch(MotionEvent.ACTION_UP, 400, 300);
		screen.update(0.02f);
		// Dropping the key in the world leaves its second field at 2.
		assertEquals(2, world.GetItemObj(0)[1]);

		// The touch at (20, 650) opens the menu.
		touch(MotionEvent.ACTION_DOWN, 20, 650);
		screen.update(0.02f);
		assertEquals(GameScreen.GameState.Menu, screen.state);
		screen.activeitem = 0; // what a touch on the item in the menu sets
		// Dragging the item to (1200, 300) leaves the menu and returns to Running; releasing over
		// the chest at (150, 150) uses the key up.
		touch(MotionEvent.ACTION_MOVE, 1200, 300);
		screen.update(0.02f);
		assertEquals(GameScreen.GameState.Running, screen.state);
		touch(MotionEvent.ACTION_UP, 150, 150);
		screen.update(0.02f);
		assertEquals(-1, world.GetItemObj(0)[0]);
		// The chest text is split at its newline into two lines, and DtShowText reports 1.
		assertArrayEquals(new String[] {"The chest opens.", "It is empty."}, world.GetShowText());
		assertEquals(1, world.DtShowText()[0]);
	}

	@Test
	public void menuShowsItemsLooksAtAndCombinesThem() {
		// The UserTouch calls on the world take the key and the rope without going through the
		// screen.
		world.UserTouch(650, 450, -1);
		world.UserTouch(720, 620, -1);
		// Keycode 82, the menu key, opens the menu; seven presents of 0.03 s let it open before
		// its item icons are read.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 82));
		screen.update(0.02f);
		for (int i = 0; i < 7; i++)
			screen.present(0.03f);
		assertTrue(screen.menuopen);
		assertEquals(Color.YELLOW, pixel(50, 150));
		assertEquals(Color.GREEN, pixel(150, 150));

		assertEquals("A key.", world.GetItemText(0));
		// An item combined with itself gives no text. Combining rope 1 with key 0 sets the key's
		// second field to 4 and removes the rope.
		assertEquals("", world.CombineItems(0, 0));
		assertEquals("You tie the key to the rope.", world.CombineItems(1, 0));
		assertEquals(4, world.GetItemObj(0)[1]);
		assertEquals(-1, world.GetItemObj(1)[0]);

		// The same key closes the menu again.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 82));
		screen.update(0.02f);
		assertEquals(GameScreen.GameState.Running, screen.state);
	}

	@Test
	public void menuSwitchesLanguageAndAnswersTheRestartQuestion() {
		world.UserTouch(650, 450, -1);
		screen.state = GameScreen.GameState.Menu;
		// Setting lngsw to LNGSW_TIME starts the switch. The first 0.5 s present already shows
		// Cestina, and item texts now come from 1cs.txt.
		screen.lngsw = GameScreen.LNGSW_TIME;
		screen.present(0.5f);
		assertEquals("Cestina", screen.lngshown);
		assertEquals("Klic.", world.GetItemText(0));
		// After 2.5 s of presents in all, lngsw is back at exactly 0.
		for (int i = 0; i < 4; i++)
			screen.present(0.5f);
		assertEquals(0.0f, screen.lngsw, 0.0f);

		world.uninter = true;
		screen.question = 1;
		// Answer 3 to question 1 clears the uninterruptible flag and closes the question.
		screen.answer = 3;
		screen.update(0.02f);
		assertFalse(world.UnInterruptible());
		assertEquals(0, screen.question);

		// Restart (answer 1) keeps the language and skips the saved state once.
		String state = world.ExportState(false);
		world.DontLoadSaved();
		// Passing true keeps the current language through the reparse, so SetLanguage still
		// reports cs.
		world.ParseGameData(gamedef(), true);
		assertEquals("cs", world.SetLanguage(0, ""));
		// After DontLoadSaved, the first ParseGameDataX skips the state and leaves the key's first
		// field at -1; the next call accepts it.
		assertFalse(world.ParseGameDataX(state));
		assertEquals(-1, world.GetItemObj(0)[0]);
		assertTrue(world.ParseGameDataX(state));
	}

	@Test
	public void worldPauseOpensTheMenuWithTheWebLink() {
		// The sign at (310, 610) pauses the world into the menu with menugover set.
		touch(MotionEvent.ACTION_DOWN, 310, 610);
		screen.update(0.02f);
		assertEquals(GameScreen.GameState.Menu, screen.state);
		assertTrue(screen.menugover);
		assertFalse(world.MenuInterrupt());

		// LaunchBrowser sends an ACTION_VIEW intent, which Robolectric's shadow records; its URL
		// ends with the game number 6.
		game.LaunchBrowser(Assets.GetwwwGame("") + "?m000gm=" + Assets.gameNumber);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().endsWith("?m000gm=6"));
	}

	@Test
	public void stateRoundTripRestoresLocationItemsAndLanguage() {
		// Takes the key, goes through the door, runs the fade to its end and switches the language
		// before exporting.
		world.UserTouch(650, 450, -1);
		world.UserTouch(1050, 300, -1);
		world.FadeIn();
		world.update(0.1f);
		world.ChangeLanguage("");
		String state = world.ExportState(false);

		GameWorld next = new GameWorld(Assets.DIVIDER1, D2, D3, D4);
		next.ParseGameData(gamedef(), false);
		// An empty state is refused and the exported one is accepted.
		assertFalse(next.ParseGameDataX(""));
		assertTrue(next.ParseGameDataX(state));
		assertEquals("cs", next.SetLanguage(0, ""));
		next.ImportState(state);
		assertEquals(2, next.GetBackground());
		assertEquals(2, next.GetItemObj(0)[1]);
		// Exporting the imported state gives back the same string.
		assertEquals(state, next.ExportState(false));
	}

	@Test
	public void textsTimeOutAndUnreadableDataFallsBackToSlotZero() {
		// Text 3 is still shown after 1 s and is gone (-1) after 3 s in all.
		world.PrepareText(3, "Hello");
		assertEquals(3, world.DtShowText()[0]);
		world.update(1.0f);
		assertEquals(3, world.DtShowText()[0]);
		world.update(2.0f);
		assertEquals(-1, world.DtShowText()[0]);

		GameWorld plain = new GameWorld(Assets.DIVIDER1, D2, D3, D4);
		// A definition with no languages reports "--" and needs no restart.
		plain.ParseGameData(new String[] {"0", e(f(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100), "1"), "1", "", "", ""}, false);
		assertEquals("--", plain.SetLanguage(0, ""));
		assertFalse(plain.SystemRestart(false));

		// Unreadable data makes SystemRestart true, and the next screen update falls back to slot
		// 0.
		world.ParseGameData(new String[] {"0", "x"}, false);
		assertTrue(world.SystemRestart(false));
		screen.update(0.02f);
		assertEquals(0, Assets.InAssets);
	}
}
