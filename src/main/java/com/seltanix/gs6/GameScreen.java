/*
 * Runs one game screen as a small state machine. update reads input and advances the Running, Menu
 * or Download state, and present draws the matching view. It shares state with GameWorld and with
 * the static fields of Assets: the active save slot in Assets.InAssets and the music channels in
 * Assets.music. A query string handed in through the game (appType 0) starts a dialog that picks a
 * slot. LoadGameNet then fetches a file list, and updateDownload fetches one list entry per frame
 * before handing control back to the menu with a result dialog. Settings persist in gmsettgs.txt
 * and each slot's progress in "<slot>_gmstate.txt", so PrepareGame must run again whenever
 * Assets.InAssets changes.
 */
package com.seltanix.gs6;

import android.view.KeyEvent;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input;
import com.seltanix.androidgames.framework.Screen;

import java.io.File;
import java.util.List;

public class GameScreen extends Screen {


    /**
     * Seconds the new language name stays on screen after the language button is pressed.
     * LangSwitch counts lngsw down from this value and treats an exact match as the first frame of
     * a switch.
     */
    static final float LNGSW_TIME = 2.0f;
    /**
     * Full width of the menu panel once its opening animation ends; touches to the right of it
     * close the menu.
     */
    static final int MENU_BACKG_WIDTH = 1150;
    /**
     * Width added per animation step, so the panel opens in 1150 / 230 = 5 steps of 0.02 s each.
     */
    static final int MENU_BACKG_WCHANGE = 230;
    /**
     * The item grid starts at (20, 120) and uses a 100-pixel cell pitch with 11 cells per row. A
     * touch at (250, 330) maps to column (250-20)/100 = 2 and row (330-120)/100 = 2, which gives
     * item 2 + 2*11 = 24.
     */
    static final int ITEMS_LIST_X = 20;
    static final int ITEMS_LIST_Y = 120;
    static final int ITEMS_LIST_NUMX = 11;
    static final int ITEMS_LIST_WH = 90;
    static final int ITEMS_LIST_WHB = 100;

    /**
     * Running draws and updates the world, Menu shows the slide-in panel or a question dialog, and
     * Download fetches one file per frame with no input handling.
     */
    enum GameState {
        Running,
        Menu,
        Download
    }

    GameState state = GameState.Running;
    GameWorld gameWorld;
    boolean menuopen = false;
    /**
     * Index in the item list of the item being dragged, or -1 when none is held.
     */
    int activeitem = -1;
    /**
     * activept holds the pointer id of the touch that picked the item, so later frames can follow
     * that finger through touchDown/getTouchX/getTouchY.
     */
    int activex, activey, activept;
    /**
     * Text produced by inspecting or combining items; a non-empty value makes drawMenuUI draw the
     * world's prepared text over the menu.
     */
    String textshow = "";
    /**
     * actmusic is the world track id loaded into Assets.music[0], where 0 means silence, and
     * drawWorld reloads the track whenever GetMusic(0) differs from it.
     */
    int actmusic = 0, newmusic;
    boolean musicOn = true;
    boolean soundOn = true;
    boolean help;
    /**
     * Remaining display time of the language name; any non-zero value makes drawMenuUI call
     * LangSwitch instead of drawing the item grid.
     */
    float lngsw;
    /**
     * Countdown until the next widening step of the menu panel. It is set to 100000 once the panel
     * is fully open, which the close button in updateMenu tests against.
     */
    float menutick;
    String lngshown;
    /**
     * Target slot for a downloaded game: 0 when none is chosen, or 1 or 2. It is set by the menu's
     * browser buttons or by the slot question.
     */
    int loadslot = 0;
    /**
     * Bit mask of slots holding a downloaded game: bit value 1 is slot 1 and bit value 2 is slot
     * 2. It is set with |= loadslot and tested with % 2 and > 1.
     */
    int havegames;
    String nIntent;
    int loadgmnum;
    int loadsrvslot = 0;
    String loadpass;
    /**
     * Download mode parsed from the query string. Values below 100 delete the slot's saved state,
     * while 100 or more keep it and leave loadsw - 100 as the file filter code.
     */
    int loadsw;
    /**
     * loadfile is the index of the list entry being fetched (-1 before the list arrives), and
     * loadfilelast is the number of entries to fetch.
     */
    int loadfile, loadfilelast;
    /**
     * Progress figure shown in kilobytes; it grows by 4 per download call, whatever the size of
     * the data received.
     */
    int dwldata;
    String[] dwfilesar;
    /**
     * Copy of the item under the finger while dragging in the menu; it is drawn last so it appears
     * above the grid, and [0] == -1 means nothing to draw.
     */
    int[] gmitemR;
    /**
     * Set when the last download call returned "OK0", so the same file is requested again with the
     * repeat flag on.
     */
    boolean repdownl;
    String myquestion;
    String answer1, answer2;
    /**
     * Active dialog code: 0 none, 1 restart, 2 choose a slot for a download, 3 confirm overwriting
     * the chosen slot, 4 download finished, 5 download failed. answer stays 0 until a column of
     * the dialog is touched, then holds 1 to 3.
     */
    int question = 0;
    int answer;
    /**
     * The third answer is offered only when this text is non-empty, both for drawing and for hit
     * testing.
     */
    String answer3 = "";
    int menuwidth;
    /**
     * When set, update drains the pending touch queue once before reading events, so the touch
     * that closed a dialog or started a download is not acted on again.
     */
    boolean ignoreEvents = false;
    /**
     * Alpha of a black overlay drawn over the world during a location fade. Odd values darken and
     * even values lighten the screen (see updateRunning), and 0 means no fade.
     */
    int fadein = 0;
    float fadetime = 0.0f;
    /**
     * Asks drawMenuUI to draw the world once under the menu, so item changes from inspecting or
     * combining show on the next frame.
     */
    boolean gamerefr = false;
    /**
     * Set when the world paused itself into the menu; touches in the item area then open the
     * browser instead of picking items, until a restart, slot switch or browser launch clears it.
     */
    boolean menugover = false;

    /**
     * Cursors into the world's three object lists (hero, objects, animated objects) that drawWorld
     * walks while merging them by depth.
     */
    int[][] gwitem;
    int[] gmitem;
    String[] gtitem;
    /**
     * Frames left before a dragged item is dropped after its finger lifts. drawRunningUI sets it
     * to 2 while the finger is down and counts it down afterwards.
     */
    int runctrhelp = 1;

    /**
     * Reported by update as its return value; PrepareGame sets it to true after it finishes
     * loading game data.
     */
    boolean tooktime = false;

    /**
     * Creates the world only when InitSpc(1) holds, restores the settings, then loads the active
     * slot. If loading fails, the screen starts in the menu.
     */
    public GameScreen(Game game) {
        super(game);
        havegames = 0;

        gmitemR = new int[7];

        if (InitSpc(1)) {
            gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2,
                    Assets.DIVIDER3, Assets.DIVIDER4);

        }

        // try restoring settings
        String setts = Assets.LoadSavedGame(game, "gmsettgs.txt");
        // An empty result skips restoring, leaving slot 0, no downloaded games, and music and
        // sound on.
        if (!setts.equals("")) {
            // SaveAppState writes four values, each followed by a comma, so splitting with limit
            // -1 yields five entries, the last one empty, and indexes 0 to 3 are read.
            String[] settsar = setts.split(",", -1);
            Assets.InAssets = Integer.parseInt(settsar[0]);
            havegames = Integer.parseInt(settsar[1]);
            if (Integer.parseInt(settsar[2]) == 1)
                musicOn = true;
            else
                musicOn = false;
            if (Integer.parseInt(settsar[3]) == 1)
                soundOn = true;
            else
                soundOn = false;
        }

        if (!PrepareGame(false)) {
            state = GameState.Menu;
        }

        // drawWorld writes into gwitem and drawMenuUI into gtitem, and both arrays are allocated
        // only on this path.
        if (!InitSpc(2)) {
            gwitem = new int[3][];
            gmitem = new int[3];
            gtitem = new String[2];
        }

    }

    /**
     * Runs once per frame. It lets the world force a return to slot 0, hands Download frames to
     * updateDownload, dispatches input by state, and then reacts to a world-requested pause and to
     * any pending query string.
     */
    @Override
    public boolean update(float deltaTime) {
        tooktime = false;
        // A world restart while slot 0 is already active ends the frame here. Otherwise slot 0
        // becomes active and its data is loaded again.
        if (gameWorld.SystemRestart(false)) {
            if (Assets.InAssets == 0) {
                return tooktime;
            }
            Assets.InAssets = 0;
            PrepareGame(false);
        }

        if (state == GameState.Download) {
            updateDownload();
            return tooktime;
        }

        // The first read discards the queued touches; the second read then returns only events
        // that arrive after it.
        if (ignoreEvents) {
            game.getInput().getTouchEvents(); // no processing just to clear
                                              // event queues
            ignoreEvents = false;
        }
        List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();
        List<Input.KeyEvent> keyEvents = game.getInput().getKeyEvents();

        if (state == GameState.Running) {
            updateRunning(touchEvents, keyEvents, deltaTime);
        }
        if (state == GameState.Menu) {
            updateMenu(touchEvents, keyEvents, deltaTime);
        }

        // A pause requested by the world opens the menu with its slide-in animation restarting
        // from width 0 and marks it as world-paused.
        if (gameWorld.PauseNow()) {
            state = GameState.Menu;
            menugover = true;
            menuwidth = 0;
            menutick = 0.0f;
            help = false;
            lngsw = 0.0f;
        }

        // Parses the query string as &-separated key=value pairs by position only, ignoring the
        // keys. For "g=12&p=ab1&s=103&v=4" it gives game 12, password "ab1", loadsw 103 and server
        // slot 4.
        if (Assets.appType == 0) {
            nIntent = game.GetIntentQ();
            if (!nIntent.equals("")) {
                loadsw = 0;
                loadpass = "";
                String[] nIntAr = nIntent.split("&");
                String[] nIntArx = nIntAr[0].split("=");
                // A first pair without a value leaves loadgmnum at 0, so no dialog is opened.
                if (nIntArx.length > 1) {
                    loadgmnum = Integer.parseInt(nIntArx[1]);
                    if (nIntAr.length > 1) {
                        nIntArx = nIntAr[1].split("=");
                        if (nIntArx.length > 1) {
                            loadpass = nIntArx[1];
                            // A password made of anything other than ASCII letters and digits is
                            // discarded; it becomes part of the download paths.
                            if (!loadpass.matches("[a-zA-Z0-9]+"))
                                loadpass = "";
                        }
                    }
                    if (nIntAr.length > 2) {
                        nIntArx = nIntAr[2].split("=");
                        if (nIntArx.length > 1) {
                            loadsw = Integer.parseInt(nIntArx[1]);
                        }
                    }
                    // Without a fourth pair the server slot resets to 0; a fourth pair without a
                    // value keeps the previous one.
                    if (nIntAr.length > 3) {
                        nIntArx = nIntAr[3].split("=");
                        if (nIntArx.length > 1) {
                            loadsrvslot = Integer.parseInt(nIntArx[1]);
                        }
                    } else
                        loadsrvslot = 0;
                } else
                    loadgmnum = 0;
                if (loadgmnum != 0) {
                    // No slot has been picked yet, so the menu opens fully at once with question 2
                    // offering slot 1, slot 2 or a cancel answer.
                    if (loadslot == 0) {
                        myquestion = gameWorld.GetUIText(0);
                        answer1 = gameWorld.GetUIText(1) + " 1";
                        answer2 = gameWorld.GetUIText(1) + " 2";
                        answer3 = gameWorld.GetUIText(2);
                        question = 2;
                        answer = 0;
                        state = GameState.Menu;
                        menuwidth = GameScreen.MENU_BACKG_WIDTH;
                        menuopen = true;
                        menutick = 0.0f;
                        help = false;
                        lngsw = 0.0f;
                    } else {
                        myquestion = gameWorld.GetUIText(3) + " " + loadslot
                                + "?";
                        answer1 = gameWorld.GetUIText(4);
                        answer2 = gameWorld.GetUIText(5);
                        question = 3;
                        answer = 0;
                    }
                }
            }
        }

        return tooktime;
    }

    /**
     * Clears the target slot, falls back to slot 0, and fetches gamedwl.txt, whose entries are
     * later downloaded one per frame by updateDownload. The state switches to Download before the
     * fetch, and a failed fetch switches back to Menu with error dialog 5.
     */
    public void LoadGameNet() {

        if (musicOn && Assets.music[0] != null) {
            Assets.music[0].pause();
        }
        gameWorld.SetMusic(0);
        actmusic = 0;

        File dir = new File(game.getFilesDir() + "/");
        // With loadsw 0, every file of the target slot is removed, for slot 1 all names starting
        // with "1_". Other modes keep the slot's files and may delete only its state below.
        if (loadsw == 0) {
            String[] dirlist = dir.list();
            if (dirlist != null)
                for (int i = 0; i < dirlist.length; i++) {
                    if (dirlist[i]
                            .startsWith(Integer.toString(loadslot) + "_")) {
                        File deleteFile = new File(dir, dirlist[i]);
                        deleteFile.delete();
                    }
                }
        }
        Assets.DisposeAll();
        // Clears the target slot's bit in havegames. Slot 2 is cleared when the mask is 2 or 3,
        // slot 1 when it is odd, for example 3 becomes 2 for slot 1.
        if (loadslot == 2 && havegames > 1) {
            havegames -= 2;
        } else if (loadslot == 1 && (havegames % 2) == 1) {
            havegames -= 1;
        }
        // Slot 0 is loaded and made active while the target slot is rewritten; SaveAppState
        // records this so a restart during the download does not open a half-written slot.
        Assets.InAssets = 0;
        PrepareGame(false);
        SaveAppState();
        gameWorld.PauseNow();
        state = GameState.Download;
        loadfile = -1;
        String dwfiles;
        // The list path is dwlGames + game number + "/" (+ server slot + "/" when one is given) +
        // password + "gamedwl.txt", so the password becomes a file name prefix on the server.
        if (loadsrvslot == 0) {
            dwfiles = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum
                    + "/" + loadpass + "gamedwl.txt", null, loadslot, false);
        } else {
            dwfiles = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum
                    + "/" + loadsrvslot + "/" + loadpass + "gamedwl.txt", null,
                    loadslot, false);
        }
        repdownl = false;
        dwldata = 0;
        if (dwfiles == null) {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
            question = 5;
            answer = 0;
            ignoreEvents = true;
            state = GameState.Menu;
        } else {
            // Limit -1 keeps empty entries, including a trailing one after the last divider, and
            // each entry counts toward loadfilelast.
            dwfilesar = dwfiles.split(Assets.DIVIDER3, -1);
            loadfile = 0;
            loadfilelast = dwfilesar.length;
            // parse dwfilesar
            if (loadsw != 0) {
                // Below 100 only the saved state of the slot is removed, so a partial download
                // starts the game fresh. From 100 upward the state is kept and the remainder
                // selects the filter.
                if (loadsw < 100) {
                    File delfile = new File(dir, loadslot + "_gmstate.txt");
                    delfile.delete(); // delete state only
                } else {
                    loadsw -= 100;
                }
                // The write index starts at 1 when filtering so that entry 0 stays in place.
                // Otherwise it is set to the full length and the list is unchanged.
                int slempty = (loadsw > 1) ? 1 : loadfilelast;
                // Compacts the download list in place, keeping only names with the chosen prefix.
                // Entry 0 is always kept because both indexes start at 1. loadsw 0 or 1, or any
                // value above 6, keeps everything.
                if (loadsw > 1)
                    for (int a = 1; a < loadfilelast; a++) {
                        // loadsw:
                        // 1 - all files, 2 - world, 3 - items, 4 - world and items
                        // 5 - sounds, 6 - languages
                        switch (loadsw) {
                        case 2:
                            if (!dwfilesar[a].startsWith("scr"))
                                continue;
                            break;
                        case 3:
                            if (!dwfilesar[a].startsWith("itm"))
                                continue;
                            break;
                        case 4:
                            if (!dwfilesar[a].startsWith("scr")
                                    && !dwfilesar[a].startsWith("itm"))
                                continue;
                            break;
                        case 5:
                            if (!dwfilesar[a].startsWith("snd"))
                                continue;
                            break;
                        case 6:
                            if (!dwfilesar[a].startsWith("lng"))
                                continue;
                            break;
                        default:
                            break;
                        }
                        // With entries [x, scr1, itm1, scr2] and loadsw 2, scr1 stays at index 1,
                        // itm1 is skipped, and scr2 moves to index 2, so three files are fetched:
                        // x, scr1, scr2.
                        if (slempty != a) {
                            dwfilesar[slempty] = dwfilesar[a];
                        }
                        slempty++;
                    }
                loadfilelast = slempty;
            }
        }
    }

    /**
     * Fetches the current list entry on each frame, with the same path rules as the list itself. A
     * null result aborts to error dialog 5 after reloading the active slot.
     */
    private void updateDownload() {
        String rtv;
        if (loadsrvslot == 0) {
            rtv = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum + "/"
                    + loadpass + dwfilesar[loadfile], dwfilesar[loadfile],
                    loadslot, repdownl);
        } else {
            rtv = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum + "/"
                    + loadsrvslot + "/" + loadpass + dwfilesar[loadfile],
                    dwfilesar[loadfile], loadslot, repdownl);
        }
        if (rtv == null) {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
            question = 5;
            answer = 0;
            ignoreEvents = true;
            PrepareGame(false);
            state = GameState.Menu;
        } else {
            dwldata += 4;
            // "OK0" asks for the same file again with the repeat flag; any other non-null result
            // counts as done and moves on to the next entry.
            if (rtv.equals("OK0")) {
                repdownl = true;
            } else {
                repdownl = false;
                loadfile++;
                // After the last entry, the downloaded slot becomes active, its bit is added to
                // havegames, its data is loaded and saved as the current setting, and dialog 4
                // reports success.
                if (loadfile == loadfilelast) {
                    if (!InitSpc(2)) {
                        Assets.InAssets = loadslot;
                        havegames |= loadslot;
                        loadslot = 0;
                        Assets.DisposeAll();
                        if (InitSpc(1)) {
                            PrepareGame(false);
                        }
                        SaveAppState();
                        myquestion = gameWorld.GetUIText(13);
                        answer1 = gameWorld.GetUIText(14);
                        answer2 = "";
                        question = 4;
                        answer = 0;
                        ignoreEvents = true;
                        state = GameState.Menu;
                    }
                }
            }
        }
    }

    /**
     * Stops the music and sound channels, loads the active slot's game data, and applies the
     * content and interface languages. If the slot's saved state is accepted, the languages are
     * applied again and the state is imported. Returns false only when LoadGameData fails.
     */
    public boolean PrepareGame(boolean dorestart) {
        if (musicOn && Assets.music[0] != null) {
            Assets.music[0].pause();
            gameWorld.SetMusic(0);
        }
        if (soundOn) {
            if (Assets.music[1] != null && Assets.music[1].playing()) {
                Assets.music[1].stop();
            }
            if (Assets.music[2] != null && Assets.music[2].playing()) {
                Assets.music[2].stop();
            }
        }
        if (Assets.LoadGameData(game)) {
            gameWorld.ParseGameData(Assets.gamedef, dorestart);
            // SetLanguage(0, "") and SetUILanguage(0, "") return the current codes; "--" skips
            // loading content texts, and "**" loads the "00" interface texts instead.
            String lng = gameWorld.SetLanguage(0, "");
            if (!lng.equals("--")) {
                gameWorld.SetLanguage(1, Assets.LoadLangData(game, lng));
            }
            lng = gameWorld.SetUILanguage(0, "");
            if (lng.equals("**"))
                lng = "00";
            gameWorld.SetUILanguage(1, Assets.LoadUILangData(game, lng));
            String xstate = Assets.LoadSavedGame(game, Assets.InAssets
                    + "_gmstate.txt");
            // The saved state can change the selected languages, so they are reloaded before
            // ImportState applies the rest of it.
            if (gameWorld.ParseGameDataX(xstate)) {
                lng = gameWorld.SetLanguage(0, "");
                if (!lng.equals("--")) {
                    gameWorld.SetLanguage(1, Assets.LoadLangData(game, lng));
                }
                lng = gameWorld.SetUILanguage(0, "");
                if (lng.equals("**"))
                    lng = "00";
                gameWorld.SetUILanguage(1, Assets.LoadUILangData(game, lng));
                gameWorld.ImportState(xstate);
            }
            // A world restart in a non-zero slot loads slot 0 through a second call. Inside that
            // call InAssets is 0, so the same check returns true and the recursion stops after one
            // level.
            if (gameWorld.SystemRestart(false)) {
                if (Assets.InAssets == 0) {
                    return true;
                }
                Assets.InAssets = 0;
                PrepareGame(false);
            }
            tooktime = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the menu key, item drops and world touches, then updates the world, possibly through
     * a fade, and clears the drag when the location changes.
     */
    private void updateRunning(List<Input.TouchEvent> touchEvents,
            List<Input.KeyEvent> keyEvents, float deltaTime) { // now use to update
                                                               // whole running
                                                               // view
        int lenk = keyEvents.size();
        for (int j = 0; j < lenk; j++) {
            Input.KeyEvent event = keyEvents.get(j);
            if (event.type == 0) {
                if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                    if (gameWorld.MenuInterrupt()) {
                        state = GameState.Menu;
                        menuwidth = 0;
                        menutick = 0.0f;
                        help = false;
                        lngsw = 0.0f;
                    }
                }
            }
        }

        int len = touchEvents.size();
        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);
            // A held item is applied on finger release at that point, unless the world reports it
            // cannot be interrupted; in that case the item stays held.
            if (!gameWorld.UnInterruptible()) {
                if ((event.type == 1) && (activeitem != -1)) {
                    gameWorld.UserTouch(event.x, event.y, activeitem);
                    gameWorld.MaybeDeleteItem(activeitem);
                    activeitem = -1;
                }
            }
            if (event.type == 0) {
                // A press inside the menu button at the bottom left (x < 46, 620 < y < 710) opens
                // the menu if the world allows it. The method then returns, skipping the remaining
                // events and the world update for this frame.
                if ((event.x < 46) && (event.y < 710)
                        && (event.y > (720 - 100))) {
                    if (gameWorld.MenuInterrupt()) {
                        state = GameState.Menu;
                        menuwidth = 0;
                        menutick = 0.0f;
                        help = false;
                        lngsw = 0.0f;
                    }
                    return;
                } else
                    gameWorld.UserTouch(event.x, event.y, -1);
            }
        }
        // A fade starts at 63 and goes up by 64 every 0.15 s: 127, 191, 255, 319. Above 255 it
        // becomes 192 and drops by 64 to 128, 64 and 0. While the value is odd the world is
        // frozen, and it updates again from the peak onward.
        if (fadein == 0) {
            gameWorld.update(deltaTime);
            if (gameWorld.FadeIn()) {
                fadein = 63;
                fadetime = 0.0f;
            }
        } else {
            if (fadein % 2 == 0)
                gameWorld.update(deltaTime);
            fadetime -= deltaTime;
            if (fadetime < 0.0f) {
                fadetime = 0.15f;
                if (fadein % 2 == 1) {
                    fadein += 64;
                } else {
                    fadein -= 64;
                }
                if (fadein > 255) {
                    fadein = 192;
                    gameWorld.update(deltaTime);
                }
            }
        }
        // On a new location, cached assets are released and any held item is dropped.
        if (gameWorld.WasNewLocation()) {
            activeitem = -1;
            Assets.DisposeAll();
        }

    }

    private void updateMenu(List<Input.TouchEvent> touchEvents,
            List<Input.KeyEvent> keyEvents, float deltaTime) {
        // With no dialog, the menu key closes the menu, but only once the panel is fully open.
        if (question == 0) {
            int lenk = keyEvents.size();
            for (int j = 0; j < lenk; j++) {
                Input.KeyEvent event = keyEvents.get(j);
                if (event.type == 0) {
                    if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                        if (menuopen) {
                            state = GameState.Running;
                            menuopen = false;
                        }
                    }
                }
            }
        } else {
            // A chosen answer is resolved on the next frame before any touch is read.
            if (answer > 0) {
                SolveQuestion();
                return;
            }
        }

        if (InitSpc(2))
            return;

        int len = 0;
        // Touches are read only when InitSpc(1) holds; otherwise len stays 0 and only the drag
        // tracking below runs.
        if (InitSpc(1))
            len = touchEvents.size();
        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);
            // Touches arriving while the panel is still sliding in are ignored because menuopen is
            // still false.
            if (menuopen) {
                if (question > 0) {
                    // Answers sit in three 300-pixel columns between y 241 and 349, matching the
                    // text positions in ShowQuestion. Any touch during a dialog returns, so only
                    // the first event of the frame counts.
                    if ((event.x > 20) && (event.x <= 320) && (event.y < 350)
                            && (event.y > 240)) {
                        answer = 1;
                        return;
                    }
                    if ((event.x > 320) && (event.x <= 620) && (event.y < 350)
                            && (event.y > 240)) {
                        answer = 2;
                        return;
                    }
                    if (!answer3.equals("") && (event.x > 620)
                            && (event.x <= 920) && (event.y < 350)
                            && (event.y > 240)) {
                        answer = 3;
                        return;
                    }
                    return;
                } else {
                    // Touches outside the panel, or above or below its band, close the menu.
                    if ((event.x > MENU_BACKG_WIDTH) || (event.y < 100)
                            || (event.y > 710)) {
                        state = GameState.Running;
                        menuopen = false;
                        return;
                    }
                    if (event.type == 1) {
                        if ((activeitem != -1) && (event.y > ITEMS_LIST_Y)
                                && (event.y <= 700)
                                && (event.x <= MENU_BACKG_WIDTH)) {
                            // A release inside the grid ends a drag: releasing on the picked cell
                            // shows that item's text, releasing on another item combines the two,
                            // and releasing on an empty cell just drops the drag.
                            int numitem = (event.x - ITEMS_LIST_X)
                                    / ITEMS_LIST_WHB + (event.y - ITEMS_LIST_Y)
                                    / ITEMS_LIST_WHB * ITEMS_LIST_NUMX;
                            gmitem = gameWorld.GetItemObj(numitem);
                            if (gmitem[0] != -1) {
                                if (activeitem == numitem) { // same item
                                    textshow = gameWorld
                                            .GetItemText(activeitem);
                                    if (!textshow.equals(""))
                                        gameWorld.PrepareText(99, textshow);
                                    gamerefr = true;
                                    activeitem = -1;
                                } else { // drag - combine!
                                    textshow = gameWorld.CombineItems(
                                            activeitem, numitem);
                                    if (!textshow.equals(""))
                                        gameWorld.PrepareText(99, textshow);
                                    gamerefr = true;
                                    activeitem = -1;
                                }
                            } else {
                                activeitem = -1;
                            }
                        }
                    }
                    if (event.type == 0) {
                        if ((event.y > 640) && (event.y <= 700)
                                && (event.x <= MENU_BACKG_WIDTH)) {
                            if ((event.x > 20) && (event.x <= 108)) {
                                // menutick starts at 100000 when the panel is fully open and
                                // drawMenuUI subtracts frame time from it, so the close button is
                                // ignored for roughly the first second after the menu opens.
                                if (!(menutick > 99999.0f)) {
                                    state = GameState.Running;
                                    menuopen = false;
                                }
                                return;
                            }

                            if ((event.x > 108) && (event.x <= 191)) {
                                if (help) {
                                    help = false;
                                } else {
                                    help = true;
                                }
                                return;
                            }

                            // Turning music on reloads the track the world currently asks for and
                            // plays it looping at volume 0.2; a track id of 0 leaves the channel
                            // paused.
                            if ((event.x > 191) && (event.x <= 316)) { // music
                                                                       // on/off
                                if (musicOn) {
                                    musicOn = false;
                                    if (Assets.music[0] != null)
                                        Assets.music[0].pause();
                                } else {
                                    musicOn = true;
                                    if (Assets.music[0] != null) {
                                        newmusic = gameWorld.GetMusic(0);
                                        actmusic = newmusic;
                                        if (actmusic == 0) {
                                            Assets.music[0].pause();
                                            return;
                                        }
                                        Assets.music[0] = Assets.GetMusic(game,
                                                actmusic);
                                        if (Assets.music[0] != null) {
                                            Assets.music[0]
                                                    .setVolume(0.2f);
                                            Assets.music[0].play();
                                            Assets.music[0].setLoop(true);
                                        }
                                    }
                                }
                                return;
                            }
                            if ((event.x > 316) && (event.x <= 426)) { // sound
                                                                       // on/off
                                if (soundOn) {
                                    soundOn = false;
                                    if (Assets.music[1] != null
                                            && Assets.music[1].playing())
                                        Assets.music[1].stop();
                                    if (Assets.music[2] != null
                                            && Assets.music[2].playing())
                                        Assets.music[2].stop();
                                } else {
                                    soundOn = true;
                                }
                                return;
                            }
                            // Starting the countdown makes drawMenuUI call LangSwitch, which
                            // switches the language on its first frame.
                            if ((event.x > 426) && (event.x <= 536)) { // language
                                                                       // change
                                lngsw = LNGSW_TIME;
                                help = false;
                                return;
                            }

                            // Restart asks question 1, with a third answer "(!)"; SolveQuestion
                            // treats answer 3 separately.
                            if ((event.x > 536) && (event.x <= 645)) { // restart
                                myquestion = gameWorld.GetUIText(6);
                                answer1 = gameWorld.GetUIText(4);
                                answer2 = gameWorld.GetUIText(5);
                                answer3 = "(!)";
                                question = 1;
                                answer = 0;
                            } else if (Assets.appType == 0) {
                                // For appType 0 the bar holds four slot buttons: a browser
                                // download for slot 1, switch to slot 1, a browser download for
                                // slot 2, and switch to slot 2.
                                if ((event.x > 645) && (event.x <= 764)) { // load new game from www
                                    // The current slot's progress is saved before leaving, and
                                    // loadslot remembers the target so a returning query string
                                    // asks to overwrite that slot with question 3.
                                    Assets.saveTextFile(game, Assets.InAssets
                                            + "_gmstate.txt",
                                            gameWorld.ExportState(false)); // save
                                                                           // current
                                                                           // game
                                                                           // before
                                                                           // going
                                                                           // to
                                                                           // www
                                    loadslot = 1;
                                    String lngnow = gameWorld
                                            .SetUILanguage(0, "");
                                    game.LaunchBrowser(Assets
                                            .GetwwwGames(lngnow)
                                            + "?m000gm="
                                            + Assets.gameNumber
                                            + "&m000lng=" + lngnow);
                                    menugover = false;
                                    return;
                                } else if ((event.x > 764) && (event.x <= 856)) { // first
                                                                                  // game
                                    if ((havegames % 2) == 1
                                            && Assets.InAssets != 1) {
                                        Assets.saveTextFile(game,
                                                Assets.InAssets
                                                        + "_gmstate.txt",
                                                gameWorld.ExportState(false)); // save
                                                                               // current
                                                                               // game
                                        Assets.DisposeAll();
                                        Assets.InAssets = 1;
                                        PrepareGame(false);
                                        state = GameState.Running;
                                        menuopen = false;
                                        menugover = false;
                                    }
                                    return;
                                } else if ((event.x > 856) && (event.x <= 957)) { // load new game from www
                                    Assets.saveTextFile(game, Assets.InAssets
                                            + "_gmstate.txt",
                                            gameWorld.ExportState(false)); // save
                                                                           // current
                                                                           // game
                                                                           // before
                                                                           // going
                                                                           // to
                                                                           // www
                                    loadslot = 2;
                                    String lngnow = gameWorld
                                            .SetUILanguage(0, "");
                                    game.LaunchBrowser(Assets
                                            .GetwwwGames(lngnow)
                                            + "?m000gm="
                                            + Assets.gameNumber
                                            + "&m000lng=" + lngnow);
                                    menugover = false;
                                    return;
                                } else if ((event.x > 957) && (event.x <= 1053)) { // second
                                                                                   // game
                                    if (havegames > 1 && Assets.InAssets != 2) {
                                        Assets.saveTextFile(game,
                                                Assets.InAssets
                                                        + "_gmstate.txt",
                                                gameWorld.ExportState(false)); // save
                                                                               // current
                                                                               // game
                                        Assets.DisposeAll();
                                        Assets.InAssets = 2;
                                        PrepareGame(false);
                                        state = GameState.Running;
                                        menuopen = false;
                                        menugover = false;
                                    }
                                    return;
                                }
                            } else {
                                // appType 1 has a single browser button, opened with GetwwwGame
                                // instead of GetwwwGames and without saving state or remembering a
                                // slot.
                                if (Assets.appType == 1) {
                                    if ((event.x > 645) && (event.x <= 764)) { // load new game from www
                                        String lngnow = gameWorld
                                                .SetUILanguage(0, "");
                                        game.LaunchBrowser(Assets
                                                .GetwwwGame(lngnow)
                                                + "?m000gm="
                                                + Assets.gameNumber
                                                + "&m000lng=" + lngnow);
                                        return;
                                    }
                                }
                            }
                        }

                        // While help is shown, presses in the item area are ignored.
                        if (help)
                            return;

                        // After a world-requested pause, pressing the item area opens the browser
                        // for this game instead of picking an item.
                        if (menugover && (event.y > ITEMS_LIST_Y)
                                && (event.y <= 640)
                                && (event.x <= MENU_BACKG_WIDTH)) { // can go back to www
                            String lngnow = gameWorld.SetUILanguage(0, "");
                            game.LaunchBrowser(Assets.GetwwwGame(lngnow)
                                    + "?m000gm=" + Assets.gameNumber
                                    + "&m000lng=" + lngnow);
                            return;
                        }

                        // GetItemObj(0) returning -1 means the list is empty; a press in the
                        // middle band then opens the browser.
                        gmitem = gameWorld.GetItemObj(0);
                        if (((gmitem[0] == -1) && (event.y > 300)
                                && (event.y < 400) && (event.x > 100) && (event.x <= 1000))) { // go to www
                            String lngnow = gameWorld.SetUILanguage(0, "");
                            game.LaunchBrowser(Assets.GetwwwGame(lngnow)
                                    + "?m000gm=" + Assets.gameNumber
                                    + "&m000lng=" + lngnow);
                            return;
                        }

                        textshow = "";
                        // A press on an occupied cell starts a drag; the pointer id lets later
                        // frames follow this finger.
                        if ((event.y > ITEMS_LIST_Y) && (event.y <= 640)
                                && (event.x <= MENU_BACKG_WIDTH)) {
                            int numitem = (event.x - ITEMS_LIST_X)
                                    / ITEMS_LIST_WHB + (event.y - ITEMS_LIST_Y)
                                    / ITEMS_LIST_WHB * ITEMS_LIST_NUMX;
                            gmitem = gameWorld.GetItemObj(numitem);
                            if (gmitem[0] != -1) {
                                activeitem = numitem;
                                activept = event.pointer;
                            }
                        }
                    }
                }
            }
        }

        // Dragging above the item area or right of the panel closes the menu but keeps activeitem,
        // so updateRunning applies the item to the world when the finger lifts.
        if (activeitem != -1) {
            if (game.getInput().touchDown(activept)) {
                activex = game.getInput().getTouchX(activept);
                activey = game.getInput().getTouchY(activept);
                if ((activex > MENU_BACKG_WIDTH) || (activey < ITEMS_LIST_Y)) {
                    state = GameState.Running;
                    menuopen = false;
                }
            }
        }

    }

    /**
     * Only Download skips the world; in Menu the world stays as last drawn and is redrawn only
     * when gamerefr asks for it.
     */
    @Override
    public void present(float deltaTime) {
        if (state == GameState.Download) {
            drawDownload();
            return;
        }

        if (state == GameState.Running) {
            drawWorld(gameWorld);
            drawRunningUI();
        }
        if (state == GameState.Menu) {
            drawMenuUI(deltaTime);
        }
    }

    /**
     * Answer texts start at x 120, 420 and 720, inside the touch columns tested in updateMenu.
     */
    public void ShowQuestion() {
        Graphics g = game.getGraphics();
        drawMenuBackg(g, MENU_BACKG_WIDTH);
        g.drawText(myquestion, 20, 200);
        g.drawText(answer1, 120, 300);
        g.drawText(answer2, 420, 300);
        if (!answer3.equals("")) {
            g.drawText(answer3, 720, 300);
        }
    }

    /**
     * Acts on the answer for the active dialog and resets question to 0.
     */
    public void SolveQuestion() {
        switch (question) {
        case 1:
            answer3 = "";
            // Confirming a restart tells the world not to load the saved state, then reloads the
            // game with dorestart set.
            if (answer == 1) {
                gameWorld.DontLoadSaved();
                PrepareGame(true);
                state = GameState.Running;
                menuopen = false;
                question = 0;
                menugover = false;
            } else if (answer == 3) {
                // The third restart answer only clears the world's uninter flag and closes the
                // dialog.
                gameWorld.uninter = false;
                question = 0;
            } else {
                question = 0;
            }
            break;
        case 2:
            answer3 = "";
            if (answer == 3) {
                question = 0;
            } else {
                // Answers 1 and 2 become the target slot before LoadGameNet runs; answer 3
                // cancels.
                loadslot = answer;
                question = 0;
                LoadGameNet();
            }
            break;
        case 3:
            // loadslot already holds the slot chosen from the menu; declining clears it so the
            // next query string asks for a slot again.
            if (answer == 1) {
                question = 0;
                LoadGameNet();
            } else {
                question = 0;
                loadslot = 0;
            }
            break;
        // Dialogs 4 and 5 have a single answer and both return to play.
        case 4:
            question = 0;
            menuopen = false;
            state = GameState.Running;
            break;
        case 5:
            question = 0;
            menuopen = false;
            state = GameState.Running;
            break;
        default:
            break;
        }
    }

    /**
     * Before the list arrives loadfile is -1 and the counter shows "X". Afterwards it shows the
     * 1-based file number and the total, so file index 0 of 3 shows as 1 of 3.
     */
    private void drawDownload() {
        Graphics g = game.getGraphics();
        drawMenuBackg(g, MENU_BACKG_WIDTH);
        g.setMenuTexts(true);
        if (loadfile == -1) {
            g.drawText(gameWorld.GetUIText(7) + ": X ", 20, 200);
        } else {
            g.drawText(gameWorld.GetUIText(7) + ": " + (loadfile + 1) + " "
                    + gameWorld.GetUIText(15) + " " + loadfilelast, 20, 200);
            g.drawText("(" + (dwldata) + " kB)", 20, 260);
        }
        g.setMenuTexts(false);
    }

    /**
     * Updates the three audio channels from the world, draws the background, draws all objects in
     * depth order, then draws text, the fade overlay and the menu button.
     */
    private void drawWorld(GameWorld gameWorld) {
        Graphics g = game.getGraphics();

        newmusic = gameWorld.GetMusic(0);
        // The looping track changes only when the world's id differs from actmusic; id 0 pauses
        // the channel instead of loading a new one.
        if (newmusic != actmusic) {
            if (Assets.music[0] != null && Assets.music[0].playing())
                Assets.music[0].clear();
            actmusic = newmusic;
            if (actmusic == 0) {
                if (musicOn && Assets.music[0] != null) {
                    Assets.music[0].pause();
                }
            } else {
                Assets.music[0] = Assets.GetMusic(game, actmusic);
                if (Assets.music[0] != null && musicOn) {
                    Assets.music[0].setVolume(0.2f);
                    Assets.music[0].play();
                    Assets.music[0].setLoop(true);
                }
            }
        }
        // Channels 1 and 2 reload and play their sound on every frame in which the world reports a
        // non-zero id.
        int sound = gameWorld.GetMusic(1);
        if (sound != 0 && soundOn) {
            Assets.music[1] = Assets.GetMusic(game, sound);
            if (Assets.music[1] != null) {
                Assets.music[1].setVolume(1.0f);
                Assets.music[1].play();
            }
        }
        sound = gameWorld.GetMusic(2);
        if (sound != 0 && soundOn) {
            Assets.music[2] = Assets.GetMusic(game, sound);
            if (Assets.music[2] != null) {
                Assets.music[2].setVolume(1.0f);
                Assets.music[2].play();
            }
        }

        g.drawPixelmap(Assets.GetImage(game, 1, gameWorld.GetBackground()), 0,
                0);

        // Each object array uses [0] == -1 for no object. In the two lists [0] is also the id of
        // the next entry, with 0 ending the list, [9] is the depth, and [1] is the image id.
        gwitem[0] = gameWorld.GetGameHeroObject(false);
        gwitem[1] = gameWorld.GetGameObject(0);
        gwitem[2] = gameWorld.GetGameAnimObj(0);

        // Draw the three object lists merged, always taking the object with
        // the least depth next
        int mintyp = 0;
        int mindepth = 0;
        while (true) {
            if (gwitem[0][0] != -1) {
                mintyp = 0;
                mindepth = gwitem[0][9];
            } else if (gwitem[1][0] != -1) {
                mintyp = 1;
                mindepth = gwitem[1][9];
            } else if (gwitem[2][0] != -1) {
                mintyp = 2;
                mindepth = gwitem[2][9];
            } else
                break;
            // Ties keep the earlier list because the comparison is strict. With depths hero 5,
            // object 3 and animation 3, the object is drawn first, then the animation.
            for (int a = mintyp + 1; a < 3; a++) {
                if (gwitem[a][0] != -1)
                    if (mindepth > gwitem[a][9]) {
                        mintyp = a;
                        mindepth = gwitem[a][9];
                    }
            }
            // Type-0 objects with [10] above 99 are drawn whole at [3],[4]. Every other object
            // uses the longer drawPixelmap call with [5] to [8] and [10].
            if (gwitem[mintyp][2] == 0) {
                if (gwitem[mintyp][10] > 99)
                    g.drawPixelmap(Assets.GetImage(game, 2, gwitem[mintyp][1]),
                            gwitem[mintyp][3], gwitem[mintyp][4]);
                else
                    g.drawPixelmap(Assets.GetImage(game, 2, gwitem[mintyp][1]),
                            gwitem[mintyp][3], gwitem[mintyp][4],
                            gwitem[mintyp][5], gwitem[mintyp][6],
                            gwitem[mintyp][7], gwitem[mintyp][8],
                            gwitem[mintyp][10]);
            } else
                g.drawPixelmap(Assets.GetImage(game, 2, gwitem[mintyp][1]),
                        gwitem[mintyp][3], gwitem[mintyp][4], gwitem[mintyp][5],
                        gwitem[mintyp][6], gwitem[mintyp][7], gwitem[mintyp][8],
                        gwitem[mintyp][10]);

            // proceed to next object
            switch (mintyp) {
            // The hero list has a single entry and is emptied once drawn. The other lists fetch
            // their next entry through the link in [0].
            case 0:
                gwitem[0][0] = -1;
                break;
            case 1:
                if (gwitem[1][0] == 0)
                    gwitem[1][0] = -1;
                else
                    gwitem[1] = gameWorld.GetGameObject(gwitem[1][0]);
                break;
            case 2:
                if (gwitem[2][0] == 0)
                    gwitem[2][0] = -1;
                else
                    gwitem[2] = gameWorld.GetGameAnimObj(gwitem[2][0]);
                break;
            }
        }

        // gtitem is refreshed only when some text is pending. Modes 1 to 4 are drawn over the
        // world here, while modes 100 and 101 are drawn by the menu.
        gmitem = gameWorld.DtShowText();
        if (gmitem[0] != -1)
            gtitem = gameWorld.GetShowText();
        if ((gmitem[0] > 0) && (gmitem[0] < 5)) {
            g.drawTextEx(gtitem, gmitem[0], gmitem[1]);
        }

        if (fadein != 0) {
            // The fade value fills the alpha byte of a black colour, so 255 gives an opaque black
            // and 64 a light shade.
            g.drawRect(0, 0, 1281, 721, (fadein << 24));
        }

        // Drawn last so it stays above the world; it marks the touch area that opens the menu in
        // updateRunning.
        g.drawPixelmap(Assets.menu_left, 0, 620);
    }

    /**
     * Picks up an item the world reports as taken and draws it centred on the finger. After the
     * finger lifts, the item is handed to MaybeDeleteItem once runctrhelp reaches 0, two frames
     * later.
     */
    private void drawRunningUI() {
        Graphics g = game.getGraphics();

        if (activeitem == -1) {
            activeitem = gameWorld.ItemTaken();
        }

        if (activeitem != -1) { // draw item at touch sign
            if (game.getInput().touchDown(activept)) {
                runctrhelp = 2;
                activex = game.getInput().getTouchX(activept);
                activey = game.getInput().getTouchY(activept);
                gmitem = gameWorld.GetItemObj(activeitem);
                g.drawPixelmap(Assets.GetImage(game, 2, gmitem[1]), activex
                        - gmitem[5] / 2, activey - gmitem[6] / 2, gmitem[3],
                        gmitem[4], gmitem[5], gmitem[6], 100);
            } else {
                if (runctrhelp > 0)
                    runctrhelp--;
                if (runctrhelp == 0) {
                    gameWorld.MaybeDeleteItem(activeitem);
                    activeitem = -1;
                }
            }
        }
    }

    /**
     * Draws a black panel from y 100 to 711 with white lines on its top, bottom and right edges.
     */
    private void drawMenuBackg(Graphics g, int width) {
        g.drawRect(0, 100, width, 611, 0xFF000000);
        g.drawLine(0, 100, width, 100, 0xFFFFFFFF);
        g.drawLine(0, 711, width, 711, 0xFFFFFFFF);
        g.drawLine(width, 100, width, 711, 0xFFFFFFFF);
    }

    /**
     * Redraws the world when asked, then draws either the active dialog or the sliding panel with
     * its buttons. Below the buttons it shows help, the language name or the item grid, and
     * finally any pending text.
     */
    private void drawMenuUI(float deltaTime) {
        Graphics g = game.getGraphics();

        if (gamerefr) {
            drawWorld(gameWorld);
            gamerefr = false;
        }

        g.setMenuTexts(true);
        if (question > 0) {
            ShowQuestion();
            g.setMenuTexts(false);

        } else {
            // Every 0.02 s the width grows 0, 230, 460, 690, 920, 1150; at full width menutick
            // jumps to 100000 and touches start being accepted.
            menutick -= deltaTime;
            if (menutick <= 0) {
                if (menuwidth < GameScreen.MENU_BACKG_WIDTH) {
                    menuwidth += GameScreen.MENU_BACKG_WCHANGE;
                    menutick = 0.02f;
                } else {
                    menutick = 100000;
                    menuopen = true;
                }
            }
            drawMenuBackg(g, menuwidth);

            // All menu graphics are placed at menuwidth minus a fixed offset, so they slide in
            // with the panel; at full width menuwidth - 1130 equals ITEMS_LIST_X.
            g.drawPixelmap(Assets.menu_left, menuwidth - 2, 620);
            if (Assets.appType == 0) {
                g.drawPixelmap(Assets.menubuttons, menuwidth - 1130, 630, 0, 0,
                        1028, 72);
                // A small mark under the first or second slot button shows which downloaded game
                // is active.
                if (Assets.InAssets == 1) {
                    g.drawPixelmap(Assets.menubuttons, menuwidth - 473, 664,
                            692, 63, 16, 4);
                } else if (Assets.InAssets == 2) {
                    g.drawPixelmap(Assets.menubuttons, menuwidth - 276, 664,
                            692, 63, 17, 4);
                }
            } else if (Assets.appType == 1) {
                g.drawPixelmap(Assets.menubuttons, menuwidth - 1130, 630, 0, 0,
                        633, 72);
                g.drawPixelmap(Assets.menubuttons, menuwidth - 497, 630, 1030,
                        0, 103, 72);
            }
            // Without music the button is blanked with a black box; with music switched off, an
            // overlay is drawn on it instead.
            if (Assets.nomusic) {
                g.drawRect(menuwidth - 940, 630, 104, 72, 0xFF000000);
            } else if (!musicOn) {
                g.drawPixelmap(Assets.menubuttons, menuwidth - 936, 630, 1148,
                        0, 42, 72);
            }
            if (Assets.nosound) {
                g.drawRect(menuwidth - 820, 630, 105, 72, 0xFF000000);
            } else if (!soundOn) {
                g.drawPixelmap(Assets.menubuttons, menuwidth - 815, 630, 1148,
                        0, 42, 72);
            }
            if (help) {
                ShowHelp();
            } else if (lngsw == 0.0f) {
                gmitem = gameWorld.GetItemObj(-1);
                int num = 0;
                int x = ITEMS_LIST_X;
                int y = ITEMS_LIST_Y;
                // With no items, appType 0 and no downloaded games, only the welcome text is
                // drawn, and only once the panel is open; the method returns early, which skips
                // the grid and the text overlay.
                if (gmitem[0] == -1) { // no items at all
                    if (Assets.appType == 0 && havegames == 0) {
                        if (menuopen) {
                            gameWorld.PrepareText(101, gameWorld.GetUIText(12));
                            gmitem = gameWorld.DtShowText();
                            gtitem = gameWorld.GetShowText();
                            g.drawTextEx(gtitem, 100, gmitem[1]); // displays delayed text over menu
                        }
                        g.setMenuTexts(false);
                        return;
                    } else if (!Assets.noitems)
                        g.drawText(gameWorld.GetUIText(8), menuwidth - 1130,
                                180);
                    g.drawText(gameWorld.GetUIText(18), menuwidth - 1130, 360);
                } else if (menugover) { // go to www
                    g.drawText(gameWorld.GetUIText(20), menuwidth - 1130,
                            180);
                    g.drawText(gameWorld.GetUIText(18), menuwidth - 1130, 360);
                    gmitem[0] = -1;
                }
                gmitemR[0] = -1;
                // Zoom scales the larger side of the source image to 9000 / size, capped at 100. A
                // 180 x 60 image gets 50 and a 60 x 40 image gets 100. A zero size throws
                // ArithmeticException, which is caught, and the zoom stays 10.
                while (gmitem[0] != -1) {
                    int zoom = 10;
                    try {
                        if (gmitem[5] >= gmitem[6])
                            zoom = 9000 / gmitem[5];
                        else
                            zoom = 9000 / gmitem[6];
                    } catch (ArithmeticException e) {}
                    if (zoom > 100)
                        zoom = 100;
                    // The held item is left out of its cell; while its finger is down it is copied
                    // to gmitemR and drawn after the grid, above the other items.
                    if (num != activeitem) {
                        g.drawPixelmap(Assets.GetImage(game, 2, gmitem[1]), x
                                - MENU_BACKG_WIDTH + menuwidth, y, gmitem[3],
                                gmitem[4], gmitem[5], gmitem[6], zoom);
                    } else {
                        if (game.getInput().touchDown(activept)) {
                            gmitemR = gmitem;
                        }
                    }
                    x += ITEMS_LIST_WHB;
                    // Cells run x = 20, 120 … 1020, which is 11 per row, and rows run y = 120 …
                    // 520, which is 5 rows. The loop stops at y 620, so at most 55 items are
                    // shown.
                    if (x > 1050) {
                        x = ITEMS_LIST_X;
                        y += ITEMS_LIST_WHB;
                        if (y > 600) {
                            // more items!!
                            break;
                        }
                    }
                    num++;
                    gmitem = gameWorld.GetItemObj(num);
                }

                if (gmitemR[0] != -1) {
                    activex = game.getInput().getTouchX(activept);
                    activey = game.getInput().getTouchY(activept);
                    g.drawPixelmap(Assets.GetImage(game, 2, gmitemR[1]), activex
                            - gmitemR[5] / 2, activey - gmitemR[6] / 2,
                            gmitemR[3], gmitemR[4], gmitemR[5], gmitemR[6], 100);
                }
            }
            else { // language switch
                LangSwitch(deltaTime);
            }
            // Help text is drawn in mode 100 with menu texts still on; item text is drawn in mode
            // 1 after menu texts are switched off.
            if (!textshow.equals("") || help) {
                if (!help)
                    g.setMenuTexts(false);
                gmitem = gameWorld.DtShowText();
                gtitem = gameWorld.GetShowText();
                if (help) {
                    g.drawTextEx(gtitem, 100, gmitem[1]);
                } else {
                    g.drawTextEx(gtitem, 1, gmitem[1]);
                }
            }
            g.setMenuTexts(false);
        }
    }

    /**
     * Prepares help text 19 when the game has no items and text 9 otherwise, in mode 100, which
     * drawMenuUI draws while help is set.
     */
    private void ShowHelp() {
        if (Assets.noitems) {
            gameWorld.PrepareText(100, gameWorld.GetUIText(19));
        } else {
            gameWorld.PrepareText(100, gameWorld.GetUIText(9));
        }
    }

    /**
     * On its first frame it advances the world to the next language and reloads the content and
     * interface texts, then shows the returned name until the countdown reaches 0.
     */
    private void LangSwitch(float dtime) {
        Graphics g = game.getGraphics();
        if (lngsw == LNGSW_TIME) {
            lngshown = gameWorld.ChangeLanguage("");
            String lng = gameWorld.SetLanguage(0, "");
            if (!lng.equals("--")) {
                gameWorld.SetLanguage(1, Assets.LoadLangData(game, lng));
            }
            lng = gameWorld.SetUILanguage(0, "");
            if (lng.equals("**"))
                lng = "00";
            gameWorld.SetUILanguage(1, Assets.LoadUILangData(game, lng));
            // Moving lngsw off LNGSW_TIME prevents a second switch on the next frame even when the
            // frame time is 0.
            lngsw -= 0.01;
        }
        // Names shorter than 16 characters are drawn from x 450, longer ones from x 50.
        if (lngshown.length() < 16) {
            g.drawText(lngshown, 450, 560);
        } else {
            g.drawText(lngshown, 50, 560);
        }
        lngsw -= dtime;
        if (lngsw < 0)
            lngsw = 0;
    }

    /**
     * Silences every channel, saves the settings and, when InitSpc(1) holds, the active slot's
     * progress.
     */
    @Override
    public void pause() {
        if (musicOn && Assets.music[0] != null)
            Assets.music[0].pause();
        if (soundOn) {
            if (Assets.music[1] != null && Assets.music[1].playing())
                Assets.music[1].stop();
            if (Assets.music[2] != null && Assets.music[2].playing())
                Assets.music[2].stop();
        }
        SaveAppState();
        if (InitSpc(1))
            Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt",
                    gameWorld.ExportState(false));
    }

    /**
     * Writes "slot,havegames,music,sound," with 1 or 0 flags, the format the constructor splits
     * and reads back.
     */
    public void SaveAppState() {
        String settings = "";
        settings += Integer.toString(Assets.InAssets) + ",";
        settings += Integer.toString(havegames) + ",";
        if (musicOn)
            settings += "1,";
        else
            settings += "0,";
        if (soundOn)
            settings += "1,";
        else
            settings += "0,";

        Assets.saveTextFile(game, "gmsettgs.txt", settings);
    }

    @Override
    public void resume() {
        // Only a track that is both enabled and set by the world is restarted.
        if (musicOn && Assets.music[0] != null && actmusic != 0) {
            Assets.music[0].setVolume(0.2f);
            Assets.music[0].play();
            Assets.music[0].setLoop(true);
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * Reads a string from Assets.GetwwwGame ("cs" for mode 1, "wqx" otherwise) and returns true
     * only when every checked position from 11 to 25 holds its expected character.
     */
    private boolean InitSpc(int a) {
        boolean z = false;
        String toin;
        if (a == 1)
            toin = Assets.GetwwwGame("cs");
        else
            toin = Assets.GetwwwGame("wqx");
        if ((toin.charAt(16) == 't') && (toin.charAt(11) == 'g')
                && (toin.charAt(23) == 'o') && (toin.charAt(15) == 's')
                && (toin.charAt(13) == 'm') && (toin.charAt(18) == 'l')
                && (toin.charAt(21) == '.') && (toin.charAt(22) == 'c')
                && (toin.charAt(20) == 's') && (toin.charAt(14) == 'e')
                && (toin.charAt(12) == 'a') && (toin.charAt(24) == 'm')
                && (toin.charAt(25) == '/') && (toin.charAt(17) == 'y')
                && (toin.charAt(19) == 'u'))
            return true;
        return z;
    }

    /**
     * Falls back to slot 0, shows the menu and reloads that slot's data.
     */
    public void univException() {
        Assets.InAssets = 0;
        state = GameState.Menu;
        PrepareGame(false);
    }
}
