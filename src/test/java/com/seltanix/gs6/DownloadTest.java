/*
 * Tests downloading game 7 into slot 1 from a local HttpServer that serves files from the stubs
 * directory, with Assets.dwlGames pointed at it. A test either lets the running loop react to a
 * browser link, or pauses the loop and calls GameScreen.update, present and LoadGameNet itself.
 * Each test starts from a fresh activity and GameWorld. @After puts the changed Assets statics
 * back so later tests see the defaults.
 */
package com.seltanix.gs6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.seltanix.androidgames.framework.impl.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

// The download of a game into slot 1 from the stand-in server (stubs/gamedownload, game 7, password "demo").
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
	static final Path STUBS = Paths.get("stubs").toAbsolutePath().normalize();
	static final Path GAME7 = STUBS.resolve("gamedownload/7");

	HttpServer server;
	String dwlGames;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	GameScreen screen;
	boolean looping;

	@Before
	public void startGameAndServer() throws Exception {
		// Port 0 takes a free port on the loopback address; the real port is read back when
		// dwlGames is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The request path, without its leading slash, is resolved under stubs, so a request
			// for /gamedownload/7/x reads stubs/gamedownload/7/x.
			Path file = STUBS.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			// A missing file is answered with 404 and length -1, which means no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The original URL is kept so stopAll can restore it.
		dwlGames = Assets.dwlGames;
		Assets.dwlGames = "http://127.0.0.1:" + server.getAddress().getPort() + "/gamedownload/";
		Assets.appType = 0;
		Assets.InAssets = 0;

		// setup runs create, start and resume, so the render loop is already running when the test
		// waits for the screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		looping = true;
		activity = controller.get();
		screen = (GameScreen) Host.waitForScreen(activity, GameScreen.class);
		// A new GameWorld built from the Assets dividers gives every test the same starting world.
		screen.gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);
	}

	@After
	public void stopAll() {
		stopLoop();
		server.stop(0);
		Assets.dwlGames = dwlGames;
		Assets.appType = 1;
		Assets.InAssets = 0;
	}

	// Stops the loop thread so the steps below run on the test thread alone.
	void stopLoop() {
		// The flag keeps @After from pausing a controller that a test has already paused.
		if (looping)
			controller.pause();
		looping = false;
	}

	void link(String uri) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	File slotFile(String name) {
		// Slot 1 files are stored in the files directory with the prefix "1_".
		return new File(activity.getFilesDir(), "1_" + name);
	}

	void loadSlot1(int gmnum, int loadsw) {
		screen.loadslot = 1;
		screen.loadgmnum = gmnum;
		screen.loadpass = "demo";
		screen.loadsw = loadsw;
		screen.LoadGameNet();
	}

	@Test
	public void linkFromTheBrowserAsksForASlotOrForConfirmation() throws Exception {
		link("gs6game://load?gm=7&pw=demo&sw=0");
		// Waits up to 5 seconds for the loop to handle the link and ask the slot question.
		for (int i = 0; i < 100 && screen.question != 2; i++)
			Thread.sleep(50);
		stopLoop();
		assertEquals(2, screen.question);
		assertEquals(7, screen.loadgmnum);
		assertEquals("demo", screen.loadpass);
		assertEquals(GameScreen.GameState.Menu, screen.state);

		// A password that is not letters and digits only is dropped.
		link("gs6game://load?gm=8&pw=de%2Fmo&sw=0");
		// With the loop stopped, update on the test thread handles the pending link. %2F decodes
		// to "/", so the password fails the letters-and-digits rule and is emptied, while game
		// number 8 is still taken.
		screen.update(0.1f);
		assertEquals(8, screen.loadgmnum);
		assertEquals("", screen.loadpass);
		assertEquals(2, screen.question);

		// A slot already chosen only asks for confirmation.
		screen.question = 0;
		screen.loadslot = 1;
		link("gs6game://load?gm=7&pw=demo&sw=0");
		// With loadslot already 1, the same link leads to question 3 instead of 2.
		screen.update(0.1f);
		assertEquals(3, screen.question);
		assertEquals(1, screen.loadslot);
	}

	@Test
	public void answeringSlot1DownloadsOneFileAFrameThenSaysDone() throws Exception {
		stopLoop();
		screen.loadgmnum = 7;
		screen.loadpass = "demo";
		screen.question = 2; // the slot question a link asks; loadsw stays 0
		screen.answer = 1;
		screen.update(0.1f); // SolveQuestion: slot 1, then LoadGameNet
		assertEquals(1, screen.loadslot);
		assertEquals(GameScreen.GameState.Download, screen.state);
		// Game 7's list names six files; their names are copied before the download moves on.
		assertEquals(6, screen.loadfilelast);
		String[] names = Arrays.copyOf(screen.dwfilesar, 6);

		Bitmap frame = Host.frameBuffer(activity);
		frame.eraseColor(Color.RED);
		screen.present(0.1f); // drawDownload's panel
		// Erasing the buffer to red first shows that the panel paints black at (5, 650).
		assertEquals(Color.BLACK, frame.getPixel(5, 650));

		int frames = 0;
		// Each update fetches one file, so after frame k the k-th name exists in slot 1. The
		// 20-frame cap stops a download that never ends.
		while (screen.state == GameScreen.GameState.Download && frames < 20) {
			screen.update(0.1f);
			frames++;
			assertTrue(slotFile(names[frames - 1]).exists());
		}
		assertEquals(6, frames);
		// The server stores each file as "demo" followed by its name, and the slot copy must match
		// it byte for byte.
		for (String name : names)
			assertArrayEquals(name, Files.readAllBytes(GAME7.resolve("demo" + name)),
					Files.readAllBytes(slotFile(name).toPath()));
		// Question 4 is the done message. Bit 0 of havegames marks slot 1 as filled, and InAssets
		// switches to 1.
		assertEquals(4, screen.question);
		assertEquals(GameScreen.GameState.Menu, screen.state);
		assertTrue((screen.havegames & 1) != 0);
		assertEquals(1, Assets.InAssets);
		// The saved settings now start with 1, matching InAssets.
		assertTrue(Assets.LoadSavedGame(activity, "gmsettgs.txt").startsWith("1,"));
	}

	@Test
	public void loadswPicksTheFilesAndDropsTheStateBelow100() throws Exception {
		stopLoop();
		// The state file is written again before each run, so whether it exists afterwards shows
		// whether that loadsw kept it.
		for (int loadsw : new int[] {3, 103}) {
			Assets.saveTextFile(activity, "1_gmstate.txt", "state");
			loadSlot1(7, loadsw);
			assertEquals(GameScreen.GameState.Download, screen.state);
			// Both 3 and 103 fetch only gamedef.txt, itm1.png and itm2.png. Only the value of 100
			// or more leaves 1_gmstate.txt in place.
			assertEquals(3, screen.loadfilelast);
			assertArrayEquals(new String[] {"gamedef.txt", "itm1.png", "itm2.png"},
					Arrays.copyOf(screen.dwfilesar, 3));
			assertEquals(loadsw + " keeps the state", loadsw >= 100, slotFile("gmstate.txt").exists());
		}
		// Both 1 and 101 fetch the full list of six.
		for (int loadsw : new int[] {1, 101}) {
			loadSlot1(7, loadsw);
			assertEquals(loadsw + " fetches every file", 6, screen.loadfilelast);
		}
	}

	@Test
	public void aListTheServerDoesNotHaveEndsInTheFailedMessage() {
		stopLoop();
		// Game 99 has no list on the server, so the 404 ends in question 5 and the menu, without
		// entering Download.
		loadSlot1(99, 0); // 404
		assertEquals(5, screen.question);
		assertEquals(GameScreen.GameState.Menu, screen.state);
	}
}
