/*
 * Holds an adventure world parsed from a delimited text game file, and runs it: screens ask it
 * what to draw, pass touches and dropped items to it, and step its timers. Touched objects run
 * rules whose commands change the location, inventory, shown objects, texts and sounds. Most
 * results are kept as flags and values that the caller reads once through getters such as
 * WasNewLocation, FadeIn, ItemTaken and GetMusic, which reset them as they return. The progress
 * can be exported to a delimited string and read back.
 */
package com.seltanix.gs6;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Game file: sections split on d1, entries on d3, fields on d4, a list inside a field on d2.
 * Locations, items and objects are 0-based indices, image numbers 1-based; srcW 0 draws the
 * whole image (such an object can't be touched).
 * 0 header:      startLocation, then one entry a language: id name uiId (uiId "**": default UI)
 * 1 locations:   bg music heroImg x y srcX srcY srcW srcH depth zoom (heroImg 0: no hero),
 *                last entry: the number of screen images
 * 2 items:       img srcX srcY srcW srcH textNo (-1: none), last entry: the number of item images
 * 3 objects:     location img x y srcX srcY srcW srcH depth zoom shown(1/0) rules
 * 4 animations:  location img x y srcX srcY srcW srcH depth zoom frames frameMs (frame k at
 *                srcX + k * srcW)
 * 5 combinations: itemA itemB result textNo
 * rules: "" or rules split on d2, each "itemId cmd cmd ..." (itemId -1: a plain touch, else the
 * item def dropped on it), commands split on one space: gN go to location N, fN go with a fade,
 * tN take item N, xN or xN:M show text N in mode M (1 top, 2 bottom, 3 middle, 4 above the hero;
 * default 1), pN play sound N, hN / vN hide / show object N, u1 / u0 set / clear uninter,
 * e pause (end of game), d the dropped item is used up.
 * Language texts: split on d3, text n is entry n, its lines split on "\n". UI texts likewise.
 */
public class GameWorld {

    /**
     * A text shows for this many seconds plus TEXT_CHAR_TIME per character, so 40 characters stay
     * 2 + 0.05 * 40 = 4 seconds.
     */
    static final float TEXT_TIME = 2.0f;
    static final float TEXT_CHAR_TIME = 0.05f;
    /**
     * Pixel height of a text line, matching the 40 pixel rows that drawTextEx draws.
     */
    static final int TEXT_LINE_H = 40;
    /**
     * The letters a rule command may start with; ParseRules rejects any other.
     */
    static final String COMMANDS = "gftxphvued";

    /**
     * While true, MenuInterrupt returns false. It is set by the u command and saved in the
     * exported state.
     */
    public boolean uninter = false;

    /**
     * Every split on these uses limit -1, so empty and trailing fields are kept.
     */
    String d1, d2, d3, d4;
    String[][] langs = new String[0][];
    int lang = 0;
    /**
     * Starts with one all-zero location, so location 0 can be read before any game is parsed.
     */
    int[][] locs = { new int[11] };
    int[][] itemdefs = new int[0][];
    int[][] objs = new int[0][];
    /**
     * The parsed rules of each object, at the same index as in objs.
     */
    int[][][] rules = new int[0][][];
    int[][] anims = new int[0][];
    int[][] combs = new int[0][];
    /**
     * The current frame of each animation, and the time gathered toward its next frame.
     */
    int[] aframe = new int[0];
    float[] atime = new float[0];
    String[] texts = new String[0];
    String[] uitexts = new String[0];
    /**
     * The player's inventory as item def indices. An inventory position n in the item methods
     * indexes this list.
     */
    ArrayList<Integer> items = new ArrayList<Integer>();

    int location = 0;
    int music = 0;
    int sound1 = 0, sound2 = 0;
    /**
     * Target location of an f command, applied by update once the fade is taken; -1 when none is
     * waiting.
     */
    int pending = -1;
    /**
     * Inventory position of the last item taken; -1 when there is none or it has already been
     * read.
     */
    int taken = -1;
    /**
     * One-shot flags read and cleared by their getters. dontload makes the next ParseGameDataX
     * skip its load.
     */
    boolean newlocation, fade, pause, restart, dontload, used;
    /**
     * -1 while no text is showing; otherwise the mode given to PrepareText.
     */
    int textmode = -1;
    String[] textlines = new String[0];
    float texttime;

    public GameWorld(String d1, String d2, String d3, String d4) {
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.d4 = d4;
    }

    /**
     * Parses every section into locals first and assigns the fields only after all of it parsed
     * and the start location checked. Any bad data therefore leaves the previous world whole.
     * dorestart keeps the current language when the new game has that many.
     */
    public void ParseGameData(String[] gamedef, boolean dorestart) {
        try {
            String[] hd = gamedef[0].split(d3, -1);
            int start = Integer.parseInt(hd[0]);
            String[][] lg = new String[hd.length - 1][];
            for (int i = 1; i < hd.length; i++) {
                String[] f = hd[i].split(d4, -1);
                lg[i - 1] = new String[] { f[0], f[1], f[2] };
            }
            int[][] lc = ParseInts(gamedef[1], 11, true);
            int[][] it = ParseInts(gamedef[2], 6, true);
            int[][] ob = ParseInts(gamedef[3], 11, false);
            int[][] an = ParseInts(gamedef[4], 12, false);
            int[][] cb = ParseInts(gamedef[5], 4, false);
            // Object entries are split again here, because their rules field, field 11, isn't
            // numeric.
            String[] os = Entries(gamedef[3], false);
            int[][][] ru = new int[ob.length][][];
            for (int i = 0; i < ob.length; i++)
                ru[i] = ParseRules(os[i].split(d4, -1)[11]);
            if (start < 0 || start >= lc.length)
                throw new IllegalArgumentException("no start location");

            langs = lg;
            // A fresh load always returns to the first language.
            if (!dorestart || lang >= langs.length)
                lang = 0;
            locs = lc;
            itemdefs = it;
            objs = ob;
            rules = ru;
            anims = an;
            combs = cb;
            aframe = new int[an.length];
            atime = new float[an.length];
            // The language texts are emptied; SetLanguage fills them again.
            texts = new String[0];
            items.clear();
            uninter = pause = fade = used = restart = false;
            pending = taken = -1;
            sound1 = sound2 = 0;
            ClearText();
            // Also sets the start location's music and raises newlocation for the caller.
            SetLocation(start);
        } catch (Exception e) {
            // The old world stays; GameScreen falls back to the built-in game.
            SystemRestart(true);
        }
    }

    // The entries of a section; a counted section drops its last entry (the number of images).
    private String[] Entries(String sec, boolean counted) {
        String[] e = sec.split(d3, -1);
        // A counted section always has its count entry, so an empty one splits into one entry,
        // which is then dropped, leaving none.
        if (counted)
            return Arrays.copyOf(e, e.length - 1);
        // Without this check an empty section would split into one empty entry, which isn't a
        // record.
        if (sec.equals(""))
            return new String[0];
        return e;
    }

    /**
     * Each entry needs at least n integer fields. A missing field or a non-number throws, and
     * ParseGameData catches it. Extra fields, such as an object's rules, are skipped.
     */
    private int[][] ParseInts(String sec, int n, boolean counted) {
        String[] e = Entries(sec, counted);
        int[][] r = new int[e.length][n];
        for (int i = 0; i < e.length; i++) {
            String[] f = e[i].split(d4, -1);
            for (int j = 0; j < n; j++)
                r[i][j] = Integer.parseInt(f[j]);
        }
        return r;
    }

    // A rule becomes {itemId, then for each command: letter, number, text mode}.
    private int[][] ParseRules(String field) {
        if (field.equals(""))
            return new int[0][];
        String[] rs = field.split(d2, -1);
        int[][] r = new int[rs.length][];
        for (int i = 0; i < rs.length; i++) {
            String[] t = rs[i].split(" ", -1);
            // One slot for the item id and three for each command, so "-1 g2 x5:3" becomes {-1,
            // 'g', 2, 1, 'x', 5, 3}.
            r[i] = new int[1 + 3 * (t.length - 1)];
            r[i][0] = Integer.parseInt(t[0]);
            for (int k = 1; k < t.length; k++) {
                // An empty command, from two spaces in a row, makes charAt throw and fails the
                // whole parse.
                char c = t[k].charAt(0);
                if (COMMANDS.indexOf(c) < 0)
                    throw new IllegalArgumentException("unknown command " + t[k]);
                String[] p = t[k].substring(1).split(":", -1);
                r[i][3 * k - 2] = c;
                // A bare letter such as e or d gets number 0, and a command without a colon gets
                // mode 1.
                r[i][3 * k - 1] = p[0].equals("") ? 0 : Integer.parseInt(p[0]);
                r[i][3 * k] = (p.length > 1) ? Integer.parseInt(p[1]) : 1;
            }
        }
        return r;
    }

    /**
     * Also resets the music to the location's own, replacing any value set with SetMusic.
     */
    private void SetLocation(int n) {
        location = n;
        music = locs[n][1];
        newlocation = true;
    }

    /**
     * With what 1, content becomes the language texts. Either way it returns the current
     * language's id, or "--" for a game without languages.
     */
    public String SetLanguage(int what, String content) {
        if (what == 1)
            texts = content.split(d3, -1);
        if (langs.length == 0)
            return "--";
        return langs[lang][0];
    }

    /**
     * With what 1, content becomes the UI texts. Either way it returns the current language's
     * uiId, or "**" for a game without languages.
     */
    public String SetUILanguage(int what, String content) {
        if (what == 1)
            uitexts = content.split(d3, -1);
        if (langs.length == 0)
            return "**";
        return langs[lang][2];
    }

    // Switches to the next language of the game; the argument is not used.
    public String ChangeLanguage(String lng) {
        if (langs.length == 0)
            return "";
        // Wraps around: with three languages, language 2 moves to 0. The new language's name is
        // returned.
        lang = (lang + 1) % langs.length;
        return langs[lang][1];
    }

    /**
     * Text numbers out of range, including -1, give "".
     */
    public String GetUIText(int n) {
        return (n >= 0 && n < uitexts.length) ? uitexts[n] : "";
    }

    private String GetText(int n) {
        return (n >= 0 && n < texts.length) ? texts[n] : "";
    }

    // State: language, location, the player's item defs (split on d4), each object's shown flag
    // (split on d4), uninter (1/0); split on d3.
    public String ExportState(boolean ignored) {
        // With d3 ";" and d4 ",", language 0 at location 2 with items 3 and 5 and three objects
        // shown, hidden and shown gives "0;2;3,5;1,0,1;0".
        String s = lang + d3 + location + d3;
        for (int i = 0; i < items.size(); i++)
            s += ((i > 0) ? d4 : "") + items.get(i);
        s += d3;
        for (int i = 0; i < objs.length; i++)
            s += ((i > 0) ? d4 : "") + objs[i][10];
        return s + d3 + (uninter ? 1 : 0);
    }

    /**
     * Restores only the saved language, not the rest. It returns false once after DontLoadSaved,
     * and also for any state it can't read.
     */
    public boolean ParseGameDataX(String state) {
        if (dontload) {
            dontload = false;
            return false;
        }
        try {
            return ReadState(state, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies a whole state. Unlike ParseGameDataX, a state with unreadable numbers or fewer than
     * four fields throws here.
     */
    public void ImportState(String state) {
        ReadState(state, true);
    }

    public void DontLoadSaved() {
        dontload = true;
    }

    // Sets the state's language, and with apply the rest; false when the state doesn't fit the game.
    private boolean ReadState(String state, boolean apply) {
        String[] f = state.split(d3, -1);
        int lg = Integer.parseInt(f[0]);
        int lc = Integer.parseInt(f[1]);
        int[] it = ParseList(f[2]);
        int[] sh = ParseList(f[3]);
        // The language must exist, or be 0 when the game has none. The number of shown flags must
        // equal the number of objects, so a state from a game with a different object count is
        // refused.
        boolean ok = f.length == 5 && lg >= 0 && lg < Math.max(langs.length, 1) && lc >= 0
                && lc < locs.length && sh.length == objs.length;
        // Every saved item must name an existing item def.
        for (int i = 0; i < it.length; i++)
            ok = ok && it[i] >= 0 && it[i] < itemdefs.length;
        if (!ok)
            return false;
        // The language is set even without apply.
        lang = lg;
        if (apply) {
            items.clear();
            for (int i = 0; i < it.length; i++)
                items.add(it[i]);
            for (int i = 0; i < sh.length; i++)
                objs[i][10] = sh[i];
            // Only the exact text "1" sets uninter.
            uninter = f[4].equals("1");
            // Loading a saved location raises newlocation, just like a move.
            SetLocation(lc);
        }
        return true;
    }

    private int[] ParseList(String s) {
        // An empty field means an empty list rather than one unreadable number.
        if (s.equals(""))
            return new int[0];
        String[] f = s.split(d4, -1);
        int[] r = new int[f.length];
        for (int i = 0; i < f.length; i++)
            r[i] = Integer.parseInt(f[i]);
        return r;
    }

    public int GetBackground() {
        // The current location's background image number.
        return locs[location][0];
    }

    public int[] GetGameHeroObject(boolean ignored) {
        // Reads the hero's image, position and part from location fields 2 to 10. With heroImg 0,
        // r[0] becomes -1; otherwise it stays 0.
        int[] r = Record(locs[location], 2);
        if (r[1] == 0)
            r[0] = -1;
        return r;
    }

    public int[] GetGameObject(int i) {
        // Returns the i-th shown object here in depth order, with r[0] set to the next i to ask
        // for.
        return ListRecord(objs, SortedHere(objs, true), i);
    }

    public int[] GetGameAnimObj(int i) {
        int[] l = SortedHere(anims, false);
        int[] r = ListRecord(anims, l, i);
        // Moves the source right by whole frames: frame 2 of a strip with srcW 64 and srcX 10
        // reads from 10 + 2 * 64 = 138.
        if (r[0] != -1)
            r[5] += aframe[l[i]] * r[7];
        return r;
    }

    // e[off] is the image, e[off + 1] .. e[off + 8] are x y srcX srcY srcW srcH depth zoom.
    private int[] Record(int[] e, int off) {
        // r[1] is the image and r[3] to r[10] are x y srcX srcY srcW srcH depth zoom; r[0] is left
        // for the caller.
        int[] r = new int[11];
        r[1] = e[off];
        for (int k = 3; k < 11; k++)
            r[k] = e[off + k - 2];
        // r[2] is 0 only when srcW is 0 and zoom is at least 100, and 1 otherwise. With srcW 0 and
        // zoom 50 it is still 1.
        r[2] = (r[7] == 0 && r[10] > 99) ? 0 : 1;
        return r;
    }

    private int[] ListRecord(int[][] es, int[] l, int i) {
        if (i >= l.length) {
            int[] r = new int[11];
            r[0] = -1;
            return r;
        }
        int[] r = Record(es[l[i]], 1);
        // r[0] is the next index to ask for, or 0 after the last, so a caller loops from 0 until
        // it gets 0 back. With three entries, i 0, 1 and 2 return 1, 2 and 0, and i 3 returns -1.
        r[0] = (i + 1 < l.length) ? i + 1 : 0;
        return r;
    }

    // Indices of the entries (objects or animations) of the current location, by depth.
    private int[] SortedHere(int[][] es, boolean shownonly) {
        int[] l = new int[es.length];
        int n = 0;
        for (int k = 0; k < es.length; k++) {
            if (es[k][0] != location || (shownonly && es[k][10] == 0))
                continue;
            int j = n++;
            // Insertion sort on depth, field 8. The strict comparison keeps entries of equal depth
            // in file order, and lower depths come first.
            while (j > 0 && es[l[j - 1]][8] > es[k][8]) {
                l[j] = l[j - 1];
                j--;
            }
            l[j] = k;
        }
        // Trimmed to the entries that belong here; an empty location gives an empty array.
        return Arrays.copyOf(l, n);
    }

    public void update(float dt) {
        for (int a = 0; a < anims.length; a++) {
            // Animations with fewer than two frames or a frame time of 0 or less never advance.
            if (anims[a][10] < 2 || anims[a][11] <= 0)
                continue;
            atime[a] += dt;
            // Catches up after long frames: with frameMs 100, a dt of 0.25 s advances two frames
            // and keeps 0.05 s toward the next, wrapping at the frame count.
            while (atime[a] >= anims[a][11] / 1000.0f) {
                atime[a] -= anims[a][11] / 1000.0f;
                aframe[a] = (aframe[a] + 1) % anims[a][10];
            }
        }
        if (textmode != -1) {
            texttime -= dt;
            // The text clears once its time runs out, however it was set.
            if (texttime <= 0)
                ClearText();
        }
        // A fade's location change waits until GameScreen has taken FadeIn().
        if (pending >= 0 && !fade) {
            SetLocation(pending);
            pending = -1;
        }
    }

    public void UserTouch(int x, int y, int n) {
        // n is an inventory position for a dropped item, or negative for a plain touch, which
        // matches rules whose item id is -1.
        int id = (n >= 0) ? items.get(n) : -1;
        int[] l = SortedHere(objs, true);
        // Walks from the highest depth down, so the highest-depth shown object that contains the
        // point takes the touch.
        for (int k = l.length - 1; k >= 0; k--) {
            int[] o = objs[l[k]];
            // The hit box is the part's size scaled by zoom percent, as drawPixelmap draws it. An
            // object with srcW 0 has no width and is never hit.
            if (x >= o[2] && y >= o[3] && x < o[2] + o[6] * o[9] / 100
                    && y < o[3] + o[7] * o[9] / 100) {
                // Only the first rule for this item runs. The hit object takes the touch even with
                // no matching rule, so nothing beneath it is tried.
                for (int[] r : rules[l[k]]) {
                    if (r[0] == id) {
                        RunRule(r);
                        break;
                    }
                }
                return;
            }
        }
    }

    private void RunRule(int[] r) {
        // Commands run in their written order, so "t4 x2" adds item 4 and then shows text 2.
        for (int k = 1; k < r.length; k += 3) {
            int v = r[k + 1];
            switch (r[k]) {
            case 'g':
                // Moves at once, while f leaves the move to update after the fade has been taken.
                SetLocation(v);
                break;
            case 'f':
                pending = v;
                fade = true;
                break;
            case 't':
                items.add(v);
                // taken is the new item's inventory position, at the end of the list.
                taken = items.size() - 1;
                break;
            case 'x':
                PrepareText(r[k + 2], GetText(v));
                break;
            case 'p':
                // At most two sounds are kept: the first waits on channel 1, and later ones
                // overwrite channel 2 until GetMusic reads them.
                if (sound1 == 0)
                    sound1 = v;
                else
                    sound2 = v;
                break;
            case 'h':
                objs[v][10] = 0;
                break;
            case 'v':
                objs[v][10] = 1;
                break;
            case 'u':
                uninter = (v != 0);
                break;
            case 'e':
                pause = true;
                break;
            case 'd':
                // Only a flag is set; MaybeDeleteItem removes the item, given its inventory
                // position.
                used = true;
                break;
            }
        }
    }

    public boolean WasNewLocation() {
        // Returns true once per location change, then false until the next one.
        boolean b = newlocation;
        newlocation = false;
        return b;
    }

    public boolean FadeIn() {
        // True once after an f command; taking it lets update apply the pending location.
        boolean b = fade;
        fade = false;
        return b;
    }

    public boolean PauseNow() {
        boolean b = pause;
        pause = false;
        return b;
    }

    public boolean SystemRestart(boolean ask) {
        // ask true raises the flag, and ask false only reads it. Only ParseGameData clears it
        // again.
        if (ask)
            restart = true;
        return restart;
    }

    public boolean MenuInterrupt() {
        return !uninter;
    }

    public boolean UnInterruptible() {
        return uninter;
    }

    public int ItemTaken() {
        int t = taken;
        taken = -1;
        return t;
    }

    public void MaybeDeleteItem(int n) {
        // Removes item n only if a rule run since the last call had a d command, and clears that
        // flag.
        if (used) {
            used = false;
            RemoveItem(n);
        }
    }

    private void RemoveItem(int n) {
        items.remove(n);
        // Keeps taken on the same item after a removal: with taken 3, removing 1 makes it 2, and
        // removing 3 clears it.
        if (taken > n)
            taken--;
        else if (taken == n)
            taken = -1;
    }

    public int[] GetItemObj(int n) {
        int[] r = new int[7];
        // A negative n reads position 0.
        if (n < 0)
            n = 0;
        if (n >= items.size()) {
            r[0] = -1;
            return r;
        }
        // r[0] is n, r[1] the image and r[3] to r[6] the item's srcX srcY srcW srcH; r[2] stays 0.
        int[] d = itemdefs[items.get(n)];
        r[0] = n;
        r[1] = d[0];
        for (int k = 3; k < 7; k++)
            r[k] = d[k - 2];
        return r;
    }

    public String GetItemText(int n) {
        // An item def with textNo -1 gives "".
        return GetText(itemdefs[items.get(n)][5]);
    }

    public String CombineItems(int a, int b) {
        int ia = items.get(a);
        int ib = items.get(b);
        for (int[] c : combs) {
            // Either order of the pair matches.
            if ((c[0] == ia && c[1] == ib) || (c[0] == ib && c[1] == ia)) {
                // The result takes the lower position and the higher one is removed, so the rest
                // keep their order: combining positions 4 and 1 puts the result at 1 and drops 4.
                // Without a matching pair nothing changes and "" is returned.
                items.set(Math.min(a, b), c[2]);
                RemoveItem(Math.max(a, b));
                return GetText(c[3]);
            }
        }
        return "";
    }

    public void PrepareText(int mode, String text) {
        // Empty text hides any text currently showing instead of showing an empty box.
        if (text.equals("")) {
            ClearText();
            return;
        }
        textmode = mode;
        textlines = text.split("\n", -1);
        texttime = TEXT_TIME + TEXT_CHAR_TIME * text.length();
    }

    private void ClearText() {
        textmode = -1;
        textlines = new String[0];
    }

    // {mode, y where the text box starts}, for a 1280x720 frame.
    public int[] DtShowText() {
        int h = textlines.length * TEXT_LINE_H;
        int y;
        switch (textmode) {
        case 1:
            // Top: the box starts 20 pixels down.
            y = 20;
            break;
        case 2:
            // Bottom: the box ends 20 pixels above the frame's bottom, so two lines start at 700 -
            // 80 = 620.
            y = 700 - h;
            break;
        case 3:
            // Middle: three lines start at (720 - 120) / 2 = 300.
            y = (720 - h) / 2;
            break;
        case 4:
            // Above the hero: the box ends 10 pixels over the hero's y, or it stands at the top
            // when the location has no hero.
            y = (locs[location][2] == 0) ? 20 : locs[location][4] - h - 10;
            break;
        default:
            // Any other mode, such as -1 when no text shows, starts at 130.
            y = 130;
            break;
        }
        // Clamped, so a tall box above a hero near the top starts at 0 rather than off screen.
        return new int[] { textmode, Math.max(y, 0) };
    }

    public String[] GetShowText() {
        return textlines;
    }

    public int GetMusic(int channel) {
        // Channel 0 gives the music without clearing it. Channels 1 and 2 give a waiting sound and
        // clear it, so each sound plays once. Any other channel reads sound2 without clearing it.
        int s = (channel == 0) ? music : (channel == 1) ? sound1 : sound2;
        if (channel == 1)
            sound1 = 0;
        else if (channel == 2)
            sound2 = 0;
        return s;
    }

    public void SetMusic(int n) {
        // Lasts until the next location change sets the location's own music.
        music = n;
    }
}
