/*
 * Drives a full-screen MIDP game. A thread runs run(), which asks for a repaint about every 66 ms,
 * and paint dispatches on the static state to one screen routine per state (logo, menus, text
 * pages, level loading, play, pause, results, credits), then rolls the frame's key presses over
 * for the next frame. setState is the usual way to change screens: it restarts stateTicks, which
 * many routines use as a per-screen frame clock to time their steps, and it picks music. Play
 * (state 8) updates actors, scrolls a tile map through an 8-pixel ring buffer, draws actors in
 * phase order and moves the camera after drawing. Levels load one step per frame from packed
 * resource files through a single open stream, strings and MIDI tracks come from the same format,
 * and progress is kept in a 200-byte save record plus a short text record in the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static and so are most methods, so all instances share one game; the instance
 * supplies the thread body, the key events and the show and hide callbacks.
 */
final class GameCanvas extends Canvas
    implements Runnable, Tuning, Balance {

    /**
     * Bitmap font used for all text, loaded by loadFont on the first tick of state 0; the logo
     * state before it draws no text.
     */
    static Animation font;
    private static Animation spriteSetA;
    private static Animation spriteSetB;
    /**
     * Nine sprite slots, created in drawLogo. Slots 1 and 2 are loaded once in drawTitleFade;
     * slots 3 to 8 are loaded per level by runLoadStep and freed by unloadLevel.
     */
    public static Animation sprites[];
    private static Image splashImage;
    private static Graphics graphics;
    /**
     * Screen id that paint switches on; the run loop stops and destroys the app once it becomes
     * 11.
     */
    public static int state;
    /**
     * The state before the last change. drawOverwriteConfirm also writes 30 here so that
     * popMenuState returns to menu screen 1.
     */
    public static int previousState;
    public static boolean repaintPending;
    /**
     * Per-screen frame clock: paint adds one before drawing and setState sets it to 0, so the
     * first frame of a new state sees 1. Loading, fades, dialogs and pages time their steps from
     * it.
     */
    public static int stateTicks;
    /**
     * Start time of the current and previous loop pass; their difference feeds timers[3] and the
     * long-stall check in run.
     */
    public static long frameTime;
    public static long lastFrameTime;
    public static boolean paused;
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Step applied on the last updateCamera call; 0 after a reset.
     */
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    /**
     * One-shot target override: a nonzero value replaces the computed target for one call and is
     * then cleared, so 0 means no override.
     */
    public static int cameraSnapX;
    public static int cameraSnapY;
    /**
     * Optional limits on the view, each in force only while above 0; a reset sets all four to 0.
     * The max values are the right and bottom edges the view may reach, not its top-left corner.
     */
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    /**
     * Largest horizontal camera step per frame, kept between 14 and 28 by updateCamera.
     */
    public static int cameraLag;
    /**
     * spawnId of the camera target on the previous call, used to notice a target change.
     */
    public static int lastTargetId;
    /**
     * While true, updateCamera skips all target tracking and only clamps the current position.
     */
    public static boolean cameraReset;
    /**
     * Visible world rectangle as left, top, right and bottom, always 176 by 160 pixels starting at
     * cameraX and cameraY.
     */
    public static int viewport[] = new int[4];
    /**
     * Bit flags for updateCamera's mode argument; they can be combined with |.
     */
    public static int MODE_FOLLOW = 1;
    public static int MODE_RESET = 2;
    public static int MODE_SMOOTH = 4;
    /**
     * Actor the camera follows; a MODE_RESET update sets it to the player.
     */
    public static Actor cameraTarget;
    /**
     * Optional anchor whose targetIndex and attackBox fix one or both target axes in updateCamera.
     */
    public static Actor pendingTarget;
    /**
     * Zero until a confirm dialog has set its default cursor, then 1; each dialog sets it back to
     * 0 when it closes so the next one picks its default again.
     */
    static int animFrame;
    /**
     * True while a confirm dialog or the sound question is on screen; menu routines then send
     * input to the dialog instead of the list.
     */
    private static boolean inSubmenu;
    /**
     * Set by endFrameInput whenever a key was reported and cleared by drawMainMenu after it
     * redraws the menu into the offscreen buffer.
     */
    private static boolean needsRedraw;
    /**
     * Difficulty page shown by drawHighScores, cycling through 0, 1 and 2.
     */
    private static int pageIndex = 0;
    /**
     * Cached high-score text; drawHighScores rebuilds it while it holds the empty literal and sets
     * it back to that literal on each page change or exit.
     */
    static String pageText = "";
    /**
     * Current page of the text drawn by drawPage; set to 0 before leaving a text screen.
     */
    private static int pageNumber;
    private static int pageCount;
    /**
     * Table-0 string ids of a text screen's heading (0 means none) and body, set by each text
     * screen before it calls handlePaging or drawPage.
     */
    private static int titleKey;
    private static int lineKey;
    /**
     * When true drawPage gives up one line per page for a "page / pages" counter.
     */
    private static boolean hasPaging;
    /**
     * Which item a confirm dialog belongs to. drawPauseMenu copies the focused row into it, so its
     * values are indexes into menuTable[2].
     */
    static int menuMode;
    /**
     * True while text pages are opened from the pause menu: drawPage then draws straight to the
     * screen instead of caching offscreen, and showTextPageAlt returns to the pause menu.
     */
    private static boolean splashDone = false;
    /**
     * True only while drawActors builds and ticks the draw queue.
     */
    public static boolean busy;
    /**
     * Per-level counters read by the results screen: 0, 1 and 2 are counts raised through
     * incrementTimer, 3 is play time in milliseconds added by run, and 4 is the score the results
     * screen computes.
     */
    public static int timers[] = new int[5];
    /**
     * Base time bonus per difficulty, added together with one pointsTable entry when the level
     * took under 600 seconds.
     */
    public static final int baseBonus[] = {
        200, 300, 500
    };
    /**
     * Points per unit of timers[0], by difficulty.
     */
    public static final int pointsPerItem[] = {
        50, 100, 150
    };
    /**
     * Extra time bonus by difficulty row and speed column: column 0 for at most 300 seconds, 1 for
     * under 480, 2 for under 600.
     */
    public static final int pointsTable[][] = {
        {
            150, 100, 50
        }, {
            200, 150, 100
        }, {
            300, 200, 150
        }
    };
    /**
     * Set when the last level is finished; the next setState(2) unlocks all six levels and clears
     * it.
     */
    static boolean flagSaved = false;
    /**
     * 0 to 2; indexes the score tables, the save score offsets and the health tables. Chosen on
     * menu screen 5 and restored from the text record.
     */
    static byte difficulty;
    /**
     * Row of menuTable the main menu shows: 1 and 4 are the two main lists, 3 the level list and 5
     * the difficulty list.
     */
    private static int menuScreen = 1;
    static int menuCursor;
    /**
     * First visible row of the five-row scrolling lists on menu screens 1 and 4.
     */
    static int scrollOffset = 0;
    /**
     * Each row lists table-0 string ids for one menu. handleMenuSelect also uses these ids as
     * action codes, so an item's behaviour follows its string id, not its position. Row 0 is the
     * two-item confirm list, row 2 the pause menu and row 3 a single label used as the level-list
     * prefix.
     */
    private static short menuTable[][] = {
        {
            21, 22
        }, {
            9, 11, 29, 12, 13, 14, 15
        }, {
            18, 19, 29, 13, 8, 15
        }, {
            17
        }, {
            9, 10, 11, 29, 12, 13, 14, 15
        }, {
            45, 46, 47
        }
    };
    /**
     * Top of the item list on the main menu, chosen per screen.
     */
    static int titleY;
    /**
     * Makes the next main-menu redraw on screen 1 reread the text record and choose the default
     * cursor; cleared after one read.
     */
    static boolean flagFirstRead = true;
    /**
     * Limits taking the difficulty from the text record to the first read.
     */
    static boolean flagReadSave = true;
    /**
     * Menu screen that chose the new-game item, so a declined overwrite can return to it.
     */
    static int lastMenuIndex;
    /**
     * Four-deep stack of state, screen and cursor for nested menus; stackDepth -1 means empty.
     */
    private static int stackState[] = new int[4];
    private static int stackScreen[] = new int[4];
    private static int stackCursor[] = new int[4];
    private static int stackDepth = -1;
    /**
     * Set on leaving the level list so the main menu puts its cursor back on the level-list item.
     */
    static boolean flagLoadGame = false;
    private static Image logoImage;
    /**
     * Set from the HAS-BLOOD application property in drawLogo.
     */
    public static boolean hasBlood;
    /**
     * Becomes true after the first key press on the title screen; later visits to state 20 go
     * straight to the loading steps.
     */
    private static boolean introDone = false;
    /**
     * updateFade moves fadeHeight toward fadeTarget; in play both bars are fadeHeight pixels tall.
     */
    public static int fadeTarget;
    public static int fadeHeight;
    /**
     * Raw current message string and the formatted line updateMessage draws; null when nothing is
     * shown.
     */
    public static String hudText;
    public static String hudLine;
    /**
     * Id of the next message string in the level table, or -1 for none.
     */
    public static int messageIndex;
    /**
     * Number of strings still to show in a message sequence, or -1 when there is none.
     */
    public static int messagePending;
    /**
     * Frames the current message string has been on screen; above 0 it freezes actor updates and
     * blocks the pause key.
     */
    public static int messageTicks;
    /**
     * Asks drawHealthBar to redraw the top HUD strip; it clears the flag after drawing.
     */
    public static boolean dirtyFlag;
    /**
     * Asks drawBottomPanel to redraw the bottom panel; it clears the flag after drawing.
     */
    public static boolean dirtyBackground = true;
    /**
     * Line drawn over the map for one frame, prepared by aimAt and drawn by drawWorld. X values
     * are screen columns; Y values are view rows without the 23-pixel HUD offset, which drawWorld
     * adds. lineMidX -1 means a straight line.
     */
    public static int lineX1 = 0;
    public static int lineY1 = 0;
    public static int lineX2 = 0;
    public static int lineY2 = 0;
    public static int lineMidX = -1;
    public static int lineMidY = 0;
    public static boolean lineVisible = false;
    /**
     * Set by aimAt when the line is in view; drawWorld clears it after drawing, so aimAt must run
     * every frame the line should show.
     */
    public static boolean lineActive = false;
    /**
     * Two sprite-set ids per level: entry levelIndex * 2 feeds spriteSetA and the next entry
     * spriteSetB.
     */
    static byte tileSetIds[] = {
        0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 
        2, 3, 2, 3, 0, 1
    };
    /**
     * Asks the current screen to redraw its cached picture; set by setState and by most input
     * handling, cleared by the drawing routine.
     */
    public static boolean redrawNeeded = true;
    /**
     * Screen graphics held while beginOffscreen has sent drawing to the offscreen buffer.
     */
    private static Graphics savedGraphics = null;
    /**
     * Shared buffer: menus and text screens cache their picture in it, and in play it is the tile
     * ring buffer of 23 by 21 tiles.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Makes scrollMap redraw every visible tile; set whenever the buffer is (re)created.
     */
    private static boolean offscreenDirty;
    /**
     * Inclusive tile columns and rows already drawn in the ring buffer, from the last scrollMap
     * call.
     */
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    public static Actor player;
    /**
     * Capacity of every per-actor array below.
     */
    public static int maxActors = 100;
    /**
     * Level actors other than the player. A removed entry becomes null and its index goes to
     * freeSlots, so loops run to actorCount and skip nulls.
     */
    public static Actor actors[] = new Actor[maxActors];
    public static int actorCount;
    /**
     * Actors to draw this frame, sorted by phase; rebuilt by drawActors every frame.
     */
    public static Actor drawQueue[] = new Actor[maxActors];
    public static int drawCount;
    public static int freeSlots[] = new int[maxActors];
    public static int freeSlotCount = 0;
    /**
     * Fourteen bytes per level actor, indexed by linkId: state byte, frame byte, posX and posY
     * shorts, previousState and flags ints, all little-endian. Written on a fresh load and read
     * back when a level is restored.
     */
    public static byte actorRecords[] = new byte[maxActors * 14];
    /**
     * One byte per linkId; removeActor sets it to -1 and a fresh load clears all of them.
     */
    public static byte actorFlags[] = new byte[maxActors];
    /**
     * Current level, 0 to 5; indexes the level string tables (1 + levelIndex), chunkNames,
     * tileSetIds and the save score slots.
     */
    public static int levelIndex;
    /**
     * Number of playable levels, 1 to 6; saved in save byte 13 as unlockedLevels - 1.
     */
    public static int unlockedLevels;
    /**
     * Actor placement data for the level, read by loadLevelActors and parsed by loadLevel.
     */
    private static byte chunkBytes[];
    /**
     * Resource pack per level: levels 0 to 2 read "/3", levels 3 to 5 read "/4".
     */
    private static String chunkNames[] = {
        "/3", "/3", "/3", "/4", "/4", "/4"
    };
    /**
     * True only while runLoadStep loads the sprite for slot 4.
     */
    public static boolean flagBoss = false;
    private static Image topImage;
    private static Image bottomImage;
    /**
     * Size in tiles of the section read last by readSectionData.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Width of tileLayerB, kept apart because later section reads overwrite mapWidth.
     */
    private static int mapStride;
    /**
     * Map size in pixels, 8 per tile; the camera is clamped to it.
     */
    private static int worldWidth;
    private static int worldHeight;
    /**
     * Front tile layer, one byte per tile, drawn over tileLayerB.
     */
    private static byte tileLayerA[];
    /**
     * Per-tile values read by getTile and written by setTile; bytes of -1 become 0 on load.
     */
    private static byte collisionLayer[];
    /**
     * Back tile layer, indexed with mapStride.
     */
    private static byte tileLayerB[];
    /**
     * Orientation value passed to Animation.load for each sprite slot.
     */
    static byte spriteOrientations[] = {
        1, 1, 2, 1, 2, 1, 1, 1, 1
    };
    /**
     * Orientation value per sprite-set id; every tileSetIds value indexes it.
     */
    static byte tileSetOrientations[] = {
        2, 2, 2, 2
    };
    /**
     * Table 0 holds interface strings and stays loaded; tables 1 to 6 hold one level's strings
     * each and are loaded and freed with that level.
     */
    private static String stringTables[][] = new String[7][];
    /**
     * Reader state for the one open resource pack: its path, stream, bytes read from the current
     * file, total item count, per-item offsets of the current file, number of files, first item of
     * each file and the file now open.
     */
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short resourceLength;
    private static int chunkOffsets[];
    private static short chunkCount;
    private static short chunkStarts[];
    private static int currentChunk;
    /**
     * Scratch buffer for skipBytes, allocated on first use.
     */
    private static byte skipBuffer[];
    /**
     * Set when a scrolling menu list draws string 51 or 61.
     */
    static boolean flagMenuHit = false;
    /**
     * 200-byte save record. Offsets used here: byte 8 difficulty, byte 13 unlockedLevels - 1,
     * short 14 a saved-position flag with player and timer shorts at 16 to 30, and from 32 one
     * best-score short per level, 12 bytes per difficulty.
     */
    static byte saveData[] = new byte[200];
    /**
     * Progress value written as the first field of the "/savetotal.sav" record; saveGame(true)
     * also raises it by one.
     */
    static int savedScore;
    static RecordStore recordStore;
    /**
     * Input masks, one bit per key as given by keyToFlag. keysPressedFrame gathers presses as they
     * arrive; endFrameInput moves them to keysHeld, which isKeyPressed reads. keysHeldMask follows
     * press and release; keysPressedMask is the held set at the last frame end plus newer presses.
     */
    static int keysHeld;
    static int keysPressedFrame;
    static int keysHeldMask;
    static int keysPressedMask;
    /**
     * Frames the held keys have stayed down; endFrameInput restarts it after a release.
     */
    static int keyTimer;
    static int keysReleasedFrame;
    /**
     * Frames since a key was last reported.
     */
    static int frameCounter;
    /**
     * Bit of the next key cycleSelector expects.
     */
    static int selectorState = 2;
    static int overlayFrames;
    /**
     * Whether music may play; playMusicTrack does nothing while false.
     */
    public static boolean soundOn = false;
    /**
     * Single MIDI player for currentTrack (-1 before any track). midiData holds every track's
     * bytes in memory; playerActive records whether music was playing when the canvas was hidden.
     */
    private static Player midiPlayer;
    private static int currentTrack = -1;
    private static byte midiData[][];
    private static boolean playerActive = false;

    /**
     * Starts at state 18 (the logo), loads the MIDI tracks and copies the save record into
     * saveData if one exists.
     */
    GameCanvas() {
        setFullScreenMode(true);
        paused = false;
        state = 18;
        previousState = -1;
        stateTicks = 0;
        loadMusic();
        saveGame(false);
    }

    /**
     * Leaving the screen during play with no message open goes to the pause menu, so play does not
     * resume on return.
     */
    protected final void hideNotify() {
        // stopMusic below drops the player, so whether it was playing has to be recorded first for
        // showNotify.
        if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            playerActive = true;
        } else {
            playerActive = false;
        }
        paused = true;
        stopMusic();
        if (state == 8 && messageTicks <= 0) {
            menuCursor = 0;
            setState(14);
        }
        // Sets an open dialog's default cursor once for this hide.
        updateTransition();
    }

    protected final void showNotify() {
        // playerActive stays true if hideNotify saw music playing, because by now the player is
        // already gone.
        if (playerActive || midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            playerActive = true;
        } else {
            playerActive = false;
        }
        paused = false;
        // Coming back to the pause menu puts its cursor on the first item unless a confirm dialog
        // is open.
        if (state == 14 && !inSubmenu) {
            menuCursor = 0;
        }
        // Drops keys pressed or held while hidden so they don't act on return.
        clearKeys();
        if (playerActive) {
            // Rebuilds the player for the last track; stopMusic is a no-op here because hideNotify
            // already closed it.
            stopMusic();
            playMusic(currentTrack);
        }
        // These states time their work from stateTicks, so their counts are kept across a hide.
        if (state != 20 && state != 9 && state != 21) {
            stateTicks = 0;
        }
        overlayFrames = 0;
    }

    /**
     * Runs one frame: points this class and Actor at the frame's graphics, advances stateTicks,
     * draws the screen for the current state, then rolls input over for the next frame.
     */
    public final void paint(Graphics g) {
        // Any exception ends the frame quietly and skips endFrameInput, so keysHeld keeps its
        // presses into the next frame and newer presses wait one more frame.
        try {
            graphics = g;
            Actor.graphics = g;
            stateTicks++;
            // repaintPending starts track 0 on the first frame of the title or main menu after it
            // was requested, then is cleared.
            if (repaintPending && (state == 20 || state == 2)) {
                playMusic(0);
                repaintPending = false;
            }
            switch (state) {
            case 0: // '\0'
            case 18: // '\022'
                drawLogo();
                break;

            case 2: // '\002'
            case 23: // '\027'
                drawMainMenu();
                break;

            case 3: // '\003'
                drawReturnScreen();
                break;

            case 4: // '\004'
                drawHighScores();
                break;

            case 5: // '\005'
                showTextPageAlt();
                break;

            case 6: // '\006'
                showTextPage();
                break;

            case 8: // '\b'
                updateGame();
                break;

            case 9: // '\t'
                drawLevelLoading();
                break;

            case 12: // '\f'
            case 13: // '\r'
                updateMessageBox();
                break;

            case 14: // '\016'
                drawPauseMenu();
                break;

            case 15: // '\017'
                drawResultsScreen();
                break;

            case 19: // '\023'
                drawLoadingSplash();
                break;

            case 20: // '\024'
                drawTitleFade();
                break;

            case 21: // '\025'
                drawCopyright();
                break;

            case 22: // '\026'
                drawIntro();
                break;

            case 30: // '\036'
                drawOverwriteConfirm();
                break;

            case 100: // 'd'
                drawCredits();
                break;
            }
            graphics = null;
            // Input is rolled over after drawing, so the routines above saw presses gathered
            // before this frame.
            endFrameInput();
        } catch (Exception exception) { }
    }

    /**
     * Switches screens: sets redrawNeeded, picks music for the new state, restarts stateTicks and
     * moves the old state into previousState. Some routines assign state directly instead, which
     * skips all of this, for example to close a dialog without touching music.
     */
    public static void setState(int newState) {
        redrawNeeded = true;
        // Loading and the pause menu stop the music; states 12 and 15 start tracks 4 and 3.
        if (newState == 9 || newState == 14) {
            stopMusic();
        } else if (newState == 12) {
            playMusic(4);
        } else if (newState == 15) {
            playMusic(3);
        } else if (newState == 2 && state != 6 && state != 5 && state != 4 && state != 20) {
            if (unlockedLevels == 1) {
                menuScreen = 1;
            } else {
                menuScreen = 4;
            }
            // flagSaved, set when the last level was finished, unlocks all six levels once.
            if (flagSaved) {
                unlockedLevels = 6;
                flagSaved = false;
            }
            // Asks paint to start track 0 on the menu's first frame.
            repaintPending = true;
        } else if (newState == 8 && state == 9) {
            if (levelIndex < 3) {
                playMusic(1);
            } else {
                playMusic(2);
            }
        }
        stateTicks = 0;
        // previousState has to be taken before state is overwritten.
        previousState = state;
        state = newState;
    }

    /**
     * Frame loop: requests a repaint about every 66 ms while not paused, until state becomes 11,
     * then destroys the app.
     */
    public final void run() {
        while (state != 11) {
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            // Play time counts only in state 8 with no message open, after the state's first
            // paint, and only when the clock moved forward.
            if (state == 8 && stateTicks > 0 && frameTime > lastFrameTime && messageTicks <= 0) {
                timers[3] += frameTime - lastFrameTime;
            }
            // A pass that took over 3 seconds is handled as a hide and show, which during play
            // without a message opens the pause menu.
            if (frameTime - lastFrameTime > 3000L) {
                hideNotify();
                showNotify();
            }
            if (!paused) {
                repaint();
            }
            // Yields until 66 ms have passed since the pass began; the second test ends the wait
            // if the clock moves backwards. Example: a frame that took 20 ms yields for about 46
            // ms.
            while (System.currentTimeMillis() - frameTime < 66L && System.currentTimeMillis() >= frameTime) {
                Thread.yield();
            }
        }

        GloftASC2.instance.destroyApp(true);
    }

    /**
     * Clears paused, so run repaints again on its next pass.
     */
    public static void resume() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Stops run from repainting; the loop itself keeps going.
     */
    public static void pause() {
        paused = true;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * State 6: pages body string 33 with the version inserted by handlePaging, and returns to the
     * main menu on the flag keyToFlag gives for -203.
     */
    private static void showTextPage() {
        titleKey = 0;
        lineKey = 33;
        hasPaging = true;
        handlePaging();
        font.palette = 0;
        drawFooter(getString(0, 24), getString(0, 23));
        if (isKeyPressed(262144)) {
            pageNumber = 0;
            setState(2);
        }
    }

    /**
     * State 22: pages body string 0 without a counter; moving past the last page starts loading
     * the level (state 9).
     */
    private static void drawIntro() {
        titleKey = 0;
        lineKey = 0;
        hasPaging = false;
        if (handlePaging()) {
            pageNumber = 0;
            setState(9);
        }
        font.palette = 0;
        drawFooter(null, getString(0, 23));
    }

    /**
     * Clears all camera motion, then jumps the view straight onto the player's computed target.
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        targetCameraY = 0;
        targetCameraX = 0;
        cameraDeltaY = 0;
        cameraDeltaX = 0;
        cameraReset = false;
        cameraLag = 0;
        updateCamera(MODE_RESET);
    }

    /**
     * Computes targetCameraX and targetCameraY from cameraTarget, then either jumps there
     * (MODE_RESET) or steps halfway toward it, limited to cameraLag horizontally and 28
     * vertically. Finally clamps to the world and the optional limits and fills viewport. player
     * and the map size must already be set.
     */
    public static void updateCamera(int mode) {
        // A reset always follows the player again and drops the chaser and the anchor.
        if ((mode & MODE_RESET) != 0) {
            player.updateBoxes();
            cameraTarget = player;
            Actor.chaser = null;
            pendingTarget = null;
        }
        // With cameraReset set only the clamping below runs.
        if (!cameraReset) {
            boolean fixedX = false;
            boolean fixedY = false;
            // For the player in these states the horizontal step runs even when its velX is 0.
            boolean forceFollow = cameraTarget == player && (cameraTarget.state == 29 || cameraTarget.state == 30 || cameraTarget.state == 5
                    || cameraTarget.state == 61 || cameraTarget.state == 62 || cameraTarget.state == 63 || cameraTarget.state == 64
                    || cameraTarget.state == 65 || cameraTarget.state == 66 || cameraTarget.state == 67);
            if (pendingTarget != null) {
                // targetIndex 0 locks both axes to the target minus the anchor's offset.
                // targetIndex 2 treats each axis alone: offset 1 freezes that axis where it is, an
                // offset above 1 sets it as case 0 does, and 0 or less leaves it to the rules
                // below. Example: anchor posX 100 and attackBox[2] 140 give offset 40, so
                // targetCameraX = cameraTarget.posX - 40.
                switch (pendingTarget.targetIndex) {
                case 0:
                    targetCameraX = cameraTarget.posX - (pendingTarget.attackBox[2] - pendingTarget.posX);
                    targetCameraY = cameraTarget.posY - (pendingTarget.attackBox[3] - pendingTarget.posY);
                    forceFollow = true;
                    fixedY = true;
                    fixedX = true;
                    break;

                case 2:
                    {
                        int offsetX = pendingTarget.attackBox[2] - pendingTarget.posX;
                        int offsetY = pendingTarget.attackBox[3] - pendingTarget.posY;
                        if (offsetX == 1) {
                            fixedX = true;
                        } else if (offsetX > 1) {
                            targetCameraX = cameraTarget.posX - offsetX;
                            fixedX = true;
                        }
                        if (offsetY == 1) {
                            fixedY = true;
                            break;
                        }
                        if (offsetY > 1) {
                            targetCameraY = cameraTarget.posY - offsetY;
                            fixedY = true;
                        }
                        break;
                    }

                default:
                    break;
                }
            }
            // A pending snap wins over every other rule for one call.
            if (cameraSnapX != 0) {
                targetCameraX = cameraSnapX;
                cameraSnapX = 0;
            } else if (!fixedX) {
                // A chaser within 88 pixels, or one that is Actor.lastActor, centres the 176-pixel
                // view between the two. Example: target at 300 and chaser at 360 give (660 / 2) -
                // 88 = 242.
                if (Actor.chaser != null && (Math.abs(Actor.chaser.posX - cameraTarget.posX) < 88 || Actor.chaser == Actor.lastActor)) {
                    targetCameraX = (Actor.chaser.posX + cameraTarget.posX) / 2 - 88;
                } else if (cameraTarget == player && (cameraTarget.state == 29 || cameraTarget.state == 30 || cameraTarget.state == 5 || cameraTarget.state == 16)) {
                    targetCameraX = cameraTarget.posX - 88;
                } else {
                    // Otherwise the view looks ahead: facing left puts the target 132 pixels from
                    // the left edge, facing right 44. Example: posX 400 facing right gives 356.
                    targetCameraX = cameraTarget.facingLeft ? cameraTarget.posX - 132 : cameraTarget.posX - 44;
                }
            }
            if (cameraSnapY != 0) {
                targetCameraY = cameraSnapY;
                cameraSnapY = 0;
            } else if (!fixedY) {
                // In the air the vertical target moves only for the listed states; in any other
                // state it keeps its last value.
                if (!Actor.onSolid && (mode & MODE_RESET) == 0) {
                    if (cameraTarget.state == 13 || cameraTarget.state == 14 || cameraTarget.state == 61 || cameraTarget.state == 62
                            || cameraTarget.state == 63 || cameraTarget.state == 64 || cameraTarget.state == 65
                            || cameraTarget.state == 66 || cameraTarget.state == 67 || cameraTarget.state == 32) {
                        targetCameraY = cameraTarget.posY - 80;
                    }
                } else {
                    // On solid ground, or on a reset, the target sits 108 pixels below the view's
                    // top.
                    targetCameraY = cameraTarget.posY - 108;
                }
                // Keeps the target's bounds at least 16 pixels inside the 160-pixel view. Example:
                // bounds[1] 50 with target 40 fails 50 >= 56, so the target becomes 34.
                if (cameraTarget.bounds[1] < targetCameraY + 16) {
                    targetCameraY = cameraTarget.bounds[1] - 16;
                } else if (cameraTarget.bounds[3] > targetCameraY + 160 - 16) {
                    targetCameraY = cameraTarget.bounds[3] + 16 - 160;
                }
            }
            // Lag is the largest step per frame. manualMode gives 28. A spawnId that changed since
            // last frame raises it by one (up to 28), and that same frame's id is stored, so on
            // the next frame it falls back to 14.
            if (Actor.manualMode) {
                cameraLag = 28;
            } else if (lastTargetId != cameraTarget.spawnId) {
                if (cameraLag < 28) {
                    cameraLag++;
                }
            } else {
                cameraLag = 14;
            }
            lastTargetId = cameraTarget.spawnId;
            // A reset jumps straight to the target and clears all four limits.
            if ((mode & MODE_RESET) != 0) {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                cameraDeltaX = 0;
                cameraDeltaY = 0;
                maxCameraY = 0;
                maxCameraX = 0;
                minCameraY = 0;
                minCameraX = 0;
            } else {
                // The horizontal step is skipped only when the target is not moving and nothing
                // asks for movement: no smooth mode, no focus actor, no forced follow and not
                // manualMode.
                if (cameraTarget.velX == 0 && (mode & MODE_SMOOTH) == 0 && Actor.chaser == null && !forceFollow && !Actor.manualMode) {
                    cameraDeltaX = 0;
                } else {
                    cameraDeltaX = limitStep(targetCameraX - cameraX, cameraLag);
                }
                // The vertical step always runs, limited to 28.
                cameraDeltaY = limitStep(targetCameraY - cameraY, 28);
                cameraX += cameraDeltaX;
                cameraY += cameraDeltaY;
            }
        }
        // The view is kept inside the world, which must be at least 176 by 160 pixels for both
        // bounds to hold.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 176) {
            cameraX = worldWidth - 176;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 160) {
            cameraY = worldHeight - 160;
        }
        // The optional limits apply after the world clamp, so they win when both are set.
        if (minCameraX > 0 && cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (maxCameraX > 0 && cameraX > maxCameraX - 176) {
            cameraX = maxCameraX - 176;
        }
        if (minCameraY > 0 && cameraY < minCameraY) {
            cameraY = minCameraY;
        } else if (maxCameraY > 0 && cameraY > maxCameraY - 160) {
            cameraY = maxCameraY - 160;
        }
        // viewport is refreshed on every call, including frozen ones.
        viewport[0] = cameraX;
        viewport[1] = cameraY;
        viewport[2] = cameraX + 176;
        viewport[3] = cameraY + 160;
    }

    // Half of the distance, limited to [-max, max].
    private static int limitStep(int delta, int max) {
        int step;
        // Division rounds toward zero, so a distance of 1 or -1 gives no step and the view can
        // rest one pixel off its target. Example: distance 70 with max 14 gives 35, cut to 14.
        if ((step = delta / 2) > max) {
            step = max;
        } else if (step < -max) {
            step = -max;
        }
        return step;
    }

    /**
     * The anchor stays until clearCameraAnchor, a MODE_RESET update or resetGameState.
     */
    public static void setCameraAnchor(Actor actor) {
        pendingTarget = actor;
    }

    public static void clearCameraAnchor() {
        pendingTarget = null;
    }

    /**
     * Draws soft-key labels in the bottom strip, leftLabel at the left edge and rightLabel at the
     * right edge; either may be null. The parameter order puts the right label first.
     */
    private static void drawFooter(String rightLabel, String leftLabel) {
        graphics.setClip(0, 193, 176, 13);
        // Only the pause menu clears the strip first; other screens draw over what is there.
        if (state == 14) {
            graphics.setColor(0xcbcbcb);
            graphics.fillRect(0, 191, 176, 15);
        }
        if (leftLabel != null) {
            font.drawString(graphics, leftLabel, 1, 205, 36);
        }
        if (rightLabel != null) {
            font.drawString(graphics, rightLabel, 175, 205, 40);
        }
    }

    /**
     * Redraws the bottom panel only when dirtyBackground asks for it and sprites[1] is loaded. The
     * image is anchored by its bottom-left corner (Graphics.BOTTOM | Graphics.LEFT = 36) at the
     * screen's bottom edge.
     */
    private static void drawBottomPanel() {
        if (dirtyBackground && sprites[1] != null) {
            graphics.setClip(0, 0, 176, 206);
            graphics.drawImage(bottomImage, 0, 206, 36);
            dirtyBackground = false;
            sprites[1].drawFrame(graphics, 2, 0, 4, 202, 0, 0, 0);
        }
    }

    /**
     * Draws the yes/no dialog shared by several screens, picking title and question strings from
     * menuMode and state, and moves its cursor. The caller checks the confirm key and acts on
     * menuCursor: 0 is the first item of menuTable[0], 1 the second.
     */
    private static void drawConfirmDialog() {
        // On the dialog's first frame the cursor defaults to 1, except in state 12 where it
        // defaults to 0.
        if (state != 12) {
            if (animFrame == 0) {
                menuCursor = 1;
                animFrame++;
            }
        } else if (animFrame == 0) {
            menuCursor = 0;
            animFrame++;
        }
        int questionKey = 20;
        String title = getString(0, 15);
        if (menuMode == 1) {
            title = getString(0, 19);
        }
        if (menuMode == 4) {
            title = getString(0, 8);
        }
        if (state == 12) {
            title = getString(0, 40);
            questionKey = 32;
        }
        if (state == 30) {
            title = getString(0, 58);
            questionKey = 55;
        }
        graphics.setClip(0, 0, 176, 206);
        graphics.setColor(0xcbcbcb);
        graphics.fillRect(0, 0, 176, 206);
        drawRoundedBox(graphics, 8, 65, 160, 75);
        graphics.setColor(13511956);
        graphics.fillRect(13, 70, 150, 13);
        font.drawWrapped(graphics, title, 88, 72, 1);
        // The question wraps at 158 pixels; the width goes back to 166 right after for all other
        // text.
        Animation.wrapWidth = 158;
        font.drawWrapped(graphics, getString(0, questionKey), 88, 85, 1);
        Animation.wrapWidth = 166;
        drawMenuItems(0, 88, 111);
        moveCursor(menuTable[0].length);
        drawFooter(null, getString(0, 48));
        // Because the count is held at 0 while the dialog shows, a screen that closes it by direct
        // assignment starts again at tick 1, which for the pause menu redraws the world.
        stateTicks = 0;
    }

    /**
     * States 12 and 13: a yes/no dialog answered on the confirm flags (196640, the flags for -202,
     * -5 and '5'). Item 0 restarts the level from the saved actor records; item 1 unloads it and
     * returns to the main menu.
     */
    private static void updateMessageBox() {
        drawConfirmDialog();
        if (isKeyPressed(196640)) {
            if (menuCursor == 1) {
                flagFirstRead = true;
                unloadLevel();
                menuMode = 0;
                animFrame = 0;
                // menuScreen is set after setState so it replaces the screen setState picked.
                setState(2);
                menuScreen = 1;
                return;
            }
            if (menuCursor == 0) {
                startLevel(true);
                animFrame = 0;
                menuMode = 0;
            }
        }
    }

    /**
     * State 4: best scores per difficulty. The text is built once per page from six scores read at
     * 32 + pageIndex * 12 + level * 2, then their sum. Example: page 1, level index 2 reads the
     * short at 32 + 12 + 4 = 48.
     */
    private static void drawHighScores() {
        titleKey = 12;
        lineKey = 38;
        hasPaging = false;
        if (pageText == "") {
            pageText += "{<<  }" + getString(0, 45 + pageIndex) + "{  >>}^";
            int total = 0;
            for (int i = 0; i <= 5; i++) {
                pageText += "^" + getMenuString(3, 0) + " " + (i + 1) + " : {" + readShort(saveData, 32 + pageIndex * 12 + i * 2) + "}";
                total += readShort(saveData, 32 + pageIndex * 12 + i * 2);
            }

            pageText += "^" + getString(0, 30) + " : {" + total + "}";
        }
        drawPage(pageText);
        drawFooter(getString(0, 24), null);
        // -203 leaves; the flags for -4 or '6' turn forward and those for -3 or '4' turn back,
        // wrapping over three pages, and each change forces a rebuild.
        if (isKeyPressed(262144)) {
            pageNumber = 0;
            setState(2);
            redrawNeeded = true;
            pageText = "";
        } else if (isKeyPressed(8256)) {
            pageIndex = ++pageIndex % 3;
            redrawNeeded = true;
            pageText = "";
        } else if (isKeyPressed(4112)) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 2;
            }
            redrawNeeded = true;
            pageText = "";
        }
    }

    /**
     * State 5: pages body string 39 under heading 13, and on leaving returns to the pause menu
     * when opened from there (splashDone), otherwise to the main menu.
     */
    private static void showTextPageAlt() {
        titleKey = 13;
        lineKey = 39;
        hasPaging = true;
        handlePaging();
        drawFooter(getString(0, 24), getString(0, 23));
        if (isKeyPressed(262144)) {
            pageNumber = 0;
            if (splashDone) {
                setState(14);
            } else {
                setState(2);
            }
        }
    }

    /**
     * Fetches the body string for lineKey and draws the current page; returns true once paging
     * wraps past the last page.
     */
    private static boolean handlePaging() {
        String text = getString(0, lineKey);
        // The text for state 6 must contain the marker X.X.X; its first occurrence is replaced by
        // the MIDlet-Version property.
        if (state == 6) {
            int index = text.indexOf("X.X.X");
            text = text.substring(0, index) + GloftASC2.instance.getAppProperty("MIDlet-Version") + text.substring(index + 5);
        }

        return drawPage(text);
    }

    /**
     * Draws one page of wrapped text, caching it offscreen unless splashDone is set, and turns
     * pages on input or on a timer; returns true when the last page has been passed.
     */
    private static boolean drawPage(String text) {
        if (redrawNeeded) {
            if (!splashDone) {
                beginOffscreen();
            }
            drawGradientBackground();
            if (state == 21) {
                font.palette = 2;
            } else if (state == 4 || state == 5) {
                font.palette = 0;
            }
            if (titleKey > 0) {
                font.drawString(graphics, getString(0, titleKey), 88, 5, 17);
                Animation.linesPerPage = 9;
            } else {
                Animation.linesPerPage = 15;
            }
            if (hasPaging) {
                Animation.linesPerPage--;
            }
            Animation.firstLine = pageNumber * Animation.linesPerPage;
            if (state == 100) {
                font.drawWrapped(graphics, text, 88, 103, 3);
            } else {
                font.drawWrapped(graphics, text, 88, 103, 3);
            }
            // Ceiling of lineCount / linesPerPage. Example: 30 lines at 14 per page give 29 / 14 +
            // 1 = 3 pages.
            pageCount = (Animation.lineCount - 1) / Animation.linesPerPage + 1;
            // Set back to 0 so later drawWrapped calls are not limited to this page.
            Animation.linesPerPage = 0;
            Animation.firstLine = 0;
            if (hasPaging && state != 100) {
                font.drawWrapped(graphics, "" + (pageNumber + 1) + " / " + pageCount, 88, 205, 33);
            }
            redrawNeeded = false;
            if (!splashDone) {
                endOffscreen();
            }
        }
        // When cached, the picture is copied from the buffer each frame and only relaid out after
        // a change.
        if (!splashDone) {
            graphics.setClip(0, 0, 176, 206);
            graphics.drawImage(offscreenImage, 0, 0, 0);
        }
        // State 21 turns pages by itself every 25 ticks; other states turn on the confirm flags.
        // Passing the last page wraps to page 0 and returns true, so single-page text returns true
        // on its first turn. On the wrap keys are left alone, so the caller's own key checks in
        // this frame still see the press.
        if ((state == 21 && stateTicks % 25 == 0) || (state != 21 && isKeyPressed(196640))) {
            pageNumber = (pageNumber + 1) % pageCount;
            stateTicks = 0;
            redrawNeeded = true;
            if (pageNumber == 0) {
                return true;
            }
            clearKeys();
        }
        return false;
    }

    /**
     * State 14. Without a dialog it shows the pause list and handles selection; with inSubmenu set
     * it answers the dialog for the item recorded in menuMode.
     */
    private static void drawPauseMenu() {
        if (!inSubmenu) {
            // menuMode follows the focused row so the dialog opened from it knows which it is: row
            // 1 restarts the level, row 4 returns to the main menu and row 5 ends the app, as
            // handled below.
            menuMode = menuCursor;
            splashDone = true;
            // On the first frame the world is drawn once with messageTicks forced to 1, which
            // makes drawWorld skip the bottom panel and mark the HUD and panel dirty so they are
            // redrawn when play resumes.
            if (stateTicks == 1) {
                setClipRect(0, 23, 176, 160);
                messageTicks = 1;
                drawWorld();
                messageTicks = 0;
            }
            graphics.setClip(0, 0, 176, 206);
            graphics.setColor(0xcbcbcb);
            graphics.fillRect(0, 0, 176, 206);
            drawRoundedBox(graphics, 5, 20, 165, 128);
            graphics.setColor(13511956);
            graphics.fillRect(10, 25, 155, 20);
            font.drawWrapped(graphics, getString(0, 50), 88, 27, 1);
            font.palette = 0;
            drawMenuItems(2, 87, 55);
            moveCursor(menuTable[2].length);
            handleMenuSelect(2);
            drawFooter(null, getString(0, 48));
        } else {
            try {
                drawConfirmDialog();
                // No returns to the list by direct assignment, leaving music and stateTicks
                // handling to the dialog; yes restarts the level from scratch.
                if (menuMode == 1 && isKeyPressed(196640)) {
                    if (menuCursor == 1) {
                        state = 14;
                        animFrame = 0;
                        inSubmenu = false;
                    } else if (menuCursor == 0) {
                        startLevel(false);
                        animFrame = 0;
                        inSubmenu = false;
                    }
                }
                // No puts the cursor back on row 4; yes unloads the level and returns to main menu
                // screen 1.
                if (menuMode == 4 && isKeyPressed(196640)) {
                    if (menuCursor == 1) {
                        state = 14;
                        menuCursor = 4;
                        animFrame = 0;
                        inSubmenu = false;
                    } else if (menuCursor == 0) {
                        flagFirstRead = true;
                        unloadLevel();
                        splashDone = false;
                        setState(2);
                        menuScreen = 1;
                        menuMode = 0;
                        animFrame = 0;
                        inSubmenu = false;
                    }
                }
                // No puts the cursor back on row 5; yes destroys the app.
                if (menuMode == 5 && isKeyPressed(196640)) {
                    if (menuCursor == 1) {
                        state = 14;
                        menuCursor = 5;
                        animFrame = 0;
                        inSubmenu = false;
                    } else if (menuCursor == 0) {
                        GloftASC2.instance.destroyApp(true);
                    }
                }
            } catch (Exception exception) { }
        }
    }

    /**
     * Collects the actors to show into the phase-sorted draw queue, ticks each one (and a visible
     * held actor after its holder), then draws the overlay bars after all of them.
     */
    private static void drawActors() {
        setClipRect(0, 23, 176, 160);
        drawCount = 0;
        busy = true;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // Actors flagged 0x10 or 0x100 are queued even when not visible nearby.
            if (actors[i] != null && ((actor = actors[i]).isVisibleNearby() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0)) {
                addToDrawQueue(actor);
            }
        }

        // The player joins the queue like any actor unless flagged 0x80, so it is sorted by phase
        // too.
        if ((player.flags & 0x80) == 0) {
            addToDrawQueue(player);
        }
        for (int i = 0; i < drawCount; i++) {
            Actor n = drawQueue[i];
            n.tick();
            if (n.held != null && n.held.isVisibleNearby() && (n.held.flags & 0x80) == 0) {
                n.held.tick();
            }
        }

        for (int i = 0; i < drawCount; i++) {
            Actor n = drawQueue[i];
            drawActorOverlay(n);
        }

        busy = false;
    }

    /**
     * Insertion by phase, the draw order. A new actor goes before any queued one of the same phase.
     */
    private static void addToDrawQueue(Actor actor) {
        int index;
        for (index = 0; index < drawCount && drawQueue[index].phase < actor.phase; index++) { }

        for (int j = drawCount; j > index; j--) {
            drawQueue[j] = drawQueue[j - 1];
        }

        drawQueue[index] = actor;
        drawCount++;
    }

    /**
     * Runs game logic: the player first, then what it carries and holds, then each level actor
     * that is flagged 0x10, or is near (distance below 2) and not flagged 0x20. Actors flagged
     * 0x100 are never updated here.
     */
    private static void updateActors() {
        player.update();
        if (player.carried != null) {
            player.carried.update();
        }
        if (player.held != null) {
            player.held.update();
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == null || (actors[i].flags & 0x100) != 0 || (actors[i].distance >= 2 || (actors[i].flags & 0x20) != 0) && (actors[i].flags & 0x10) == 0) {
                continue;
            }
            actors[i].update();
            // An update may remove the actor, which nulls its slot, so the slot is checked again
            // before its carried and held actors run.
            if (actors[i] != null && actors[i].carried != null) {
                actors[i].carried.update();
            }
            if (actors[i] != null && actors[i].held != null) {
                actors[i].held.update();
            }
        }

    }

    /**
     * '*' toggles manualMode. The camera is moved after drawing, so each frame shows the
     * camera position from the previous frame.
     */
    private static void updateGame() {
        // Finishing cycleSelector's key sequence sets Actor.locked.
        if (cycleSelector()) {
            Actor.locked = true;
        }
        if (isKeyPressed(2048)) {
            Actor.manualMode = !Actor.manualMode;
        }
        // An open message freezes actor logic; drawing still runs.
        if (messageTicks <= 0) {
            updateActors();
        }
        drawWorld();
        // The pause key (the flag for -202) is ignored during a message or while the fade bars are
        // still moving.
        if (messageTicks <= 0 && isKeyPressed(131072) && fadeTarget == fadeHeight) {
            menuCursor = 0;
            setState(14);
        }
        updateCamera(MODE_FOLLOW);
    }

    /**
     * Draws a play frame: map, actors and overlays, HUD strip, bottom panel, the aim line, the
     * fade bars and any message box, in that order.
     */
    private static void drawWorld() {
        // (x * (w - 23)) / (w - 23) equals x for any map width other than 23 tiles (and height
        // other than 21), so the camera position is passed on unchanged.
        scrollMap(cameraX * (mapWidth - 23) / (mapWidth - 23), cameraY * (mapHeight - 21) / (mapHeight - 21));
        drawActors();
        drawHealthBar();
        // With a message open the bottom panel is skipped; the message branch below marks it dirty
        // so it returns afterwards.
        if (messageTicks <= 0) {
            drawBottomPanel();
        }
        graphics.setClip(0, 23, 176, 160);
        if (lineActive) {
            // aimAt leaves Y in view rows; adding 23 moves them below the HUD strip.
            lineY1 += 23;
            lineMidY += 23;
            lineY2 += 23;
            // Each segment is drawn twice, one pixel apart, giving a 2-pixel line.
            if (lineMidX == -1) {
                graphics.setColor(13193011);
                graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                graphics.setColor(13193011);
                graphics.drawLine(lineX1, lineY1 + 1, lineX2, lineY2 + 1);
            } else {
                graphics.setColor(13193011);
                graphics.drawLine(lineX1, lineY1, lineMidX, lineMidY);
                graphics.drawLine(lineMidX, lineMidY, lineX2, lineY2);
                graphics.setColor(13193011);
                graphics.drawLine(lineX1, lineY1 + 1, lineMidX, lineMidY + 1);
                graphics.drawLine(lineMidX, lineMidY + 1, lineX2, lineY2 + 1);
            }
            lineActive = false;
        }
        graphics.setClip(0, 0, 176, 206);
        updateFade();
        if (messageTicks > 0) {
            dirtyFlag = true;
            dirtyBackground = true;
            updateMessage();
        }
    }

    public static void incrementTimer(int index) {
        timers[index]++;
    }

    private static void resetTimers() {
        for (int i = 0; i < 5; i++) {
            timers[i] = 0;
        }

    }

    /**
     * State 15: reveals one result row every 4 ticks, computing the score in timers[4] as it goes,
     * and after tick 20 waits for confirm to save and move on.
     */
    private static void drawResultsScreen() {
        // Redrawn on request and every 4 ticks up to tick 20; row i first appears once stateTicks
        // passes 4 * i.
        if ((redrawNeeded || stateTicks % 4 == 0) && stateTicks <= 20) {
            graphics.setClip(0, 0, 176, 206);
            drawGradientBackground();
            font.drawString(graphics, getString(0, 41), 88, 15, 17);
            for (int i = 0; i < 5; i++) {
                if (stateTicks <= 4 * i) {
                    continue;
                }
                font.drawString(graphics, getString(0, 34 + i), 1, 45 + 15 * i, 20);
                int value = timers[i];
                // Row 0 restarts the score, so each redraw recomputes it from scratch. Example on
                // difficulty 1 with 12, 2 and 5 in timers 0 to 2 and 400 seconds: 12 * 100 - 2 *
                // 50 - 5 * 10 + 300 + 150 = 1500.
                switch (i) {
                case 0: // '\0'
                    timers[4] = value * pointsPerItem[difficulty];
                    break;

                case 1: // '\001'
                    timers[4] -= value * 50;
                    break;

                case 2: // '\002'
                    timers[4] -= value * 10;
                    break;

                case 3: // '\003'
                    value /= 1000;
                    if (value <= 300) {
                        timers[4] += baseBonus[difficulty] + pointsTable[difficulty][0];
                    } else if (value < 480) {
                        timers[4] += baseBonus[difficulty] + pointsTable[difficulty][1];
                    } else if (value < 600) {
                        timers[4] += baseBonus[difficulty] + pointsTable[difficulty][2];
                    }
                    break;
                }
                // The score is floored at 0 after every row.
                if (timers[4] <= 0) {
                    timers[4] = 0;
                }
                String text;
                // Time shows as minutes, ' and two-digit seconds. Example: 400 seconds shows
                // 6'40".
                if (i == 3) {
                    text = value / 60 + "'";
                    if ((value %= 60) < 10) {
                        text += "0";
                    }
                    text += value + "\"";
                } else {
                    text = "" + value;
                }
                font.drawString(graphics, text, 175, 45 + 15 * i, 24);
            }

            drawFooter(null, null);
            redrawNeeded = false;
        }
        if (stateTicks > 20) {
            drawFooter(null, getString(0, 23));
            if (isKeyPressed(196640)) {
                unloadLevel();
                // Only a higher score replaces the stored best for this difficulty and level.
                short best = readShort(saveData, 32 + difficulty * 12 + levelIndex * 2);
                if (timers[4] > best) {
                    writeShort(saveData, 32 + difficulty * 12 + levelIndex * 2, (short)timers[4]);
                }
                // Finishing a level unlocks the next, up to six, and writes the count to save byte
                // 13 before saving.
                levelIndex++;
                if (unlockedLevels <= levelIndex) {
                    unlockedLevels = levelIndex + 1;
                }
                if (unlockedLevels > 6) {
                    unlockedLevels = 6;
                }
                writeByte(saveData, 13, unlockedLevels - 1);
                saveGame(true);
                // After a level other than the last, the progress record is updated while fewer
                // than six levels are unlocked. After the last, the record is set to progress 0
                // with the difficulty, the menu goes back to screen 1 with one level, and
                // flagSaved makes the next main-menu entry unlock all six.
                if (levelIndex != 6) {
                    if (unlockedLevels < 6) {
                        saveGameRecord();
                    }
                } else {
                    savedScore = 0;
                    try {
                        RecordStore store = RecordStore.openRecordStore("/savetotal.sav", true);
                        int numRecords = store.getNumRecords();
                        byte data[] = (savedScore + "," + difficulty).getBytes();
                        if (numRecords <= 0) {
                            store.addRecord(data, 0, data.length);
                        } else {
                            store.setRecord(numRecords, data, 0, data.length);
                        }
                        menuScreen = 1;
                        unlockedLevels = 1;
                        flagSaved = true;
                        store.closeRecordStore();
                    } catch (Exception exception) { }
                }
                // Loads the next level or, after the last, shows the credits from string 1.
                if (levelIndex < 6) {
                    setState(9);
                } else {
                    levelIndex = 0;
                    menuCursor = 0;
                    lineKey = 1;
                    setState(100);
                }
            }
        }
    }

    /**
     * State 100: shows strings 1 to 5 of table 0 in turn, each paged to its end, then returns to
     * the main menu.
     */
    private static void drawCredits() {
        titleKey = 0;
        hasPaging = false;
        if (lineKey == 1) {
            if (handlePaging()) {
                lineKey = 2;
            }
        } else if (lineKey == 2) {
            if (handlePaging()) {
                lineKey = 3;
            }
        } else if (lineKey == 3) {
            if (handlePaging()) {
                lineKey = 4;
            }
        } else if (lineKey == 4) {
            if (handlePaging()) {
                lineKey = 5;
            }
        } else if (lineKey == 5 && handlePaging()) {
            setState(2);
        }
        drawFooter(null, getString(0, 23));
    }

    /**
     * Draws an 88-pixel bar and a percentage for value out of max, counting max - 1 and above as
     * full. Example: 10 of 19 fills 880 / 19 = 46 pixels and shows 52%.
     */
    private static void drawProgressBar(int value, int max) {
        if (value >= max - 1) {
            value = max;
        }
        graphics.setClip(44, 153, 88, 22);
        graphics.setColor(0x484848);
        graphics.fillRect(44, 153, 88, 2);
        if (value > 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect(44, 153, value * 88 / max, 2);
        }
        font.drawString(graphics, "" + (value * 100) / max + "%", 88, 161, 17);
    }

    /**
     * Both fade values at 103 make updateFade paint the gradient background, since this is not
     * state 8. The level name is string 0 of the level table, which reads as empty until
     * runLoadStep loads that table on tick 3; progress runs over 19 ticks.
     */
    private static void drawLoadingScreen() {
        fadeTarget = 103;
        fadeHeight = 103;
        updateFade();
        font.palette = 0;
        font.drawWrapped(graphics, getString(1 + levelIndex, 0), 88, 40, 17);
        drawProgressBar(stateTicks, 19);
    }

    /**
     * State 9: runs one load step per frame and draws progress. When the last step reports done it
     * clears the saved-position flag, resets camera, messages and timers, starts the fade bars at
     * full height and enters play, where setState starts the level music.
     */
    private static void drawLevelLoading() {
        boolean loaded = runLoadStep();
        drawLoadingScreen();
        drawFooter(null, null);
        if (loaded) {
            writeShort(saveData, 14, (short)0);
            resetCamera();
            clearMessage();
            resetTimers();
            fadeHeight = 206;
            fadeTarget = 0;
            setState(8);
        }
        System.gc();
    }

    /**
     * Frames 5 and 4 of sprites[1], centred at the top and bottom of the main menu.
     */
    private static void drawSplashImages() {
        sprites[1].drawFrame(graphics, 5, 0, 88, 35, 0, 0, 0);
        sprites[1].drawFrame(graphics, 4, 0, 88, 183, 0, 0, 0);
    }

    /**
     * States 2 and 23: redraws the menu into the offscreen buffer only while needsRedraw is set,
     * then moves the cursor, handles selection and copies the buffer to the screen. With inSubmenu
     * set it shows the exit dialog instead.
     */
    private static void drawMainMenu() {
        splashDone = false;
        if (!inSubmenu) {
            font.palette = 0;
            beginOffscreen();
            if (needsRedraw) {
                graphics.setClip(0, 0, 176, 206);
                graphics.setColor(0xcbcbcb);
                graphics.fillRect(0, 0, 176, 206);
                drawRoundedBox(graphics, 5, 10, 165, 183);
                graphics.setColor(13511956);
                graphics.fillRect(10, 15, 155, 20);
                if (menuScreen == 3) {
                    font.drawWrapped(graphics, getString(0, 11), 88, 17, 1);
                    titleY = 48;
                } else if (menuScreen == 5) {
                    titleY = 77;
                    font.drawWrapped(graphics, getString(0, 49), 88, 17, 1);
                } else {
                    titleY = 52;
                    font.drawWrapped(graphics, getString(0, 8), 88, 17, 1);
                }
                // On screen 1 after flagFirstRead, the last text record "progress,difficulty" is
                // read: progress of 3 or more switches to screen 4, and difficulty is taken only
                // on the first read. Without a readable record the screen stays 1.
                if (flagFirstRead && menuScreen == 1) {
                    try {
                        RecordStore store = RecordStore.openRecordStore("/savetotal.sav", true);
                        int numRecords = store.getNumRecords();
                        if (numRecords != 0) {
                            byte data[] = store.getRecord(numRecords);
                            String text = new String(data, 0, data.length);
                            int index = text.indexOf(",");
                            int value = Integer.parseInt(text.substring(0, index));
                            if (flagReadSave) {
                                if (!text.substring(index + 1).equals("")) {
                                    difficulty = Byte.parseByte(text.substring(index + 1));
                                }
                                flagReadSave = false;
                            }
                            if (value >= 3) {
                                menuScreen = 4;
                            }
                        }
                        store.closeRecordStore();
                    } catch (Exception e) { }
                    // The cursor defaults to row 0 on screen 1 and row 1 on screen 4, one row
                    // further when coming back from the level list; in that case both land on item
                    // 11 of their row.
                    if (menuScreen == 1) {
                        menuCursor = 0;
                        if (flagLoadGame) {
                            menuCursor = 1;
                        }
                    } else if (menuScreen == 4) {
                        menuCursor = 1;
                        if (flagLoadGame) {
                            menuCursor = 2;
                        }
                    }
                    flagLoadGame = false;
                    flagFirstRead = false;
                }
                drawMenuItems(menuScreen, 87, titleY);
                if (menuScreen == 1 || menuScreen == 4) {
                    drawSplashImages();
                }
                needsRedraw = false;
            }
            redrawNeeded = false;
            endOffscreen();
            // The level list has one row per unlocked level; other screens use their row length.
            moveCursor(menuScreen == 3 ? unlockedLevels : menuTable[menuScreen].length);
            handleMenuSelect(menuScreen);
            graphics.setClip(0, 0, 176, 206);
            graphics.drawImage(offscreenImage, 0, 0, 0);
        } else {
            try {
                drawConfirmDialog();
                if (isKeyPressed(196640)) {
                    if (menuCursor == 1) {
                        menuMode = 0;
                        animFrame = 0;
                        state = 2;
                        if (menuScreen == 1) {
                            menuCursor = menuTable[1].length - 1;
                        } else if (menuScreen == 4) {
                            menuCursor = menuTable[4].length - 1;
                        }
                        inSubmenu = false;
                    } else if (menuCursor == 0) {
                        GloftASC2.instance.destroyApp(true);
                    }
                }
            } catch (Exception exception) { }
        }
    }

    /**
     * State 30: asks before a new game replaces saved progress. No drops the pushed menu entry and
     * returns to the screen that asked; yes wipes saveData and the progress record and opens the
     * difficulty list (screen 5).
     */
    private static void drawOverwriteConfirm() {
        inSubmenu = true;
        drawConfirmDialog();
        if (isKeyPressed(196640)) {
            inSubmenu = false;
            if (menuCursor == 1) {
                menuMode = 0;
                animFrame = 0;
                stackDepth--;
                menuScreen = lastMenuIndex;
                // previousState 30 makes the next popMenuState return to screen 1.
                previousState = 30;
                state = 2;
                menuCursor = 0;
                return;
            }
            if (menuCursor == 0) {
                splashImage = null;
                unlockedLevels = 1;
                // Zeroing all 200 bytes already covers byte 13 and the score shorts written again
                // below.
                for (int i = 0; i < 200; i++) {
                    saveData[i] = 0;
                }
                writeByte(saveData, 13, 0);
                for (int i = 0; i < 6; i++) {
                    writeShort(saveData, 32 + i * 2, (short)0);
                }
                stateTicks = 0;
                pageNumber = 0;
                levelIndex = 0;
                savedScore = 0;
                try {
                    RecordStore store = RecordStore.openRecordStore("/savetotal.sav", true);
                    int numRecords = store.getNumRecords();
                    // Progress 0 is stored with an empty difficulty field, which drawMainMenu
                    // skips when reading it back.
                    byte data[] = (savedScore + ",").getBytes();
                    if (numRecords <= 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(numRecords, data, 0, data.length);
                    }
                    store.closeRecordStore();
                } catch (Exception exception) { }
                menuMode = 0;
                animFrame = 0;
                menuScreen = 5;
                state = 2;
                previousState = 30;
            }
        }
    }

    /**
     * Saves the current state, screen and cursor and starts the new list at its first item; the
     * stack holds four entries.
     */
    private static void pushMenuState() {
        stackDepth++;
        stackState[stackDepth] = state;
        stackScreen[stackDepth] = menuScreen;
        stackCursor[stackDepth] = menuCursor;
        menuCursor = 0;
    }

    /**
     * Restores the top entry; after the overwrite dialog (previousState 30) the screen is forced
     * to 1 instead.
     */
    private static void popMenuState() {
        state = stackState[stackDepth];
        if (previousState == 30) {
            menuScreen = 1;
        } else {
            menuScreen = stackScreen[stackDepth];
        }
        menuCursor = stackCursor[stackDepth];
        stackDepth--;
    }

    /**
     * Handles the current menu's input. With inSubmenu it answers the dialog for the focused item;
     * otherwise it handles back, confirm and the cheat sequence. Actions are keyed on the string
     * id under the cursor, menuTable[screen][menuCursor], except on the level and difficulty
     * lists.
     */
    private static void handleMenuSelect(int screen) {
        if (inSubmenu) {
            // Back closes the dialog and marks the HUD and bottom panel for redraw.
            if (isKeyPressed(262144)) {
                redrawNeeded = true;
                inSubmenu = false;
                stateTicks = 0;
                dirtyFlag = true;
                dirtyBackground = true;
                return;
            }
            // On yes, item 15 ends the run loop, 19 restarts the level, 8 unloads it and returns
            // to the main menu, and 9 starts a new game.
            if (isKeyPressed(196640)) {
                redrawNeeded = true;
                inSubmenu = false;
                if (menuTable[screen][menuCursor] == 15) {
                    state = 11;
                    return;
                }
                if (menuTable[screen][menuCursor] == 19) {
                    startLevel(false);
                    return;
                }
                if (menuTable[screen][menuCursor] == 8) {
                    menuCursor = 0;
                    unloadLevel();
                    splashDone = false;
                    setState(2);
                    return;
                }
                // A new game from screen 4, or with all levels unlocked, goes through the
                // overwrite dialog; from screen 1 it wipes the save in memory and opens the
                // difficulty list directly. The entry pushed here is popped when the difficulty
                // list closes.
                if (menuTable[screen][menuCursor] == 9) {
                    pushMenuState();
                    lastMenuIndex = screen;
                    if (lastMenuIndex == 4 || unlockedLevels == 6) {
                        previousState = 2;
                        state = 30;
                        return;
                    }
                    if (lastMenuIndex == 1) {
                        splashImage = null;
                        unlockedLevels = 1;
                        for (int i = 0; i < 200; i++) {
                            saveData[i] = 0;
                        }
                        writeByte(saveData, 13, 0);
                        for (int i = 0; i < 6; i++) {
                            writeShort(saveData, 32 + i * 2, (short)0);
                        }
                        stateTicks = 0;
                        pageNumber = 0;
                        levelIndex = 0;
                        menuScreen = 5;
                        return;
                    }
                }
            }
        } else {
            // Finishing cycleSelector's sequence on a menu unlocks all six levels.
            if (cycleSelector()) {
                redrawNeeded = true;
                unlockedLevels = 6;
            }
            if (isKeyPressed(262144)) {
                redrawNeeded = true;
                // Back works only on the level and difficulty lists. Leaving the level list
                // rereads the progress record and puts the cursor on the level-list item; leaving
                // the difficulty list just returns to screen 1.
                if (screen == 3 || screen == 5) {
                    popMenuState();
                    if (screen == 5) {
                        menuScreen = 1;
                        return;
                    }
                    flagFirstRead = true;
                    menuScreen = 1;
                    flagLoadGame = true;
                }
            } else if (isKeyPressed(196640)) {
                redrawNeeded = true;
                // Row n of the level list starts loading level n with the saved-position flag
                // cleared.
                if (screen == 3) {
                    splashImage = null;
                    System.gc();
                    levelIndex = menuCursor;
                    writeShort(saveData, 14, (short)0);
                    popMenuState();
                    menuScreen = 3;
                    setState(9);
                    return;
                }
                // The chosen row becomes the difficulty, 0 to 2, and the intro pages start.
                if (screen == 5) {
                    difficulty = (byte)menuCursor;
                    popMenuState();
                    setState(22);
                    menuScreen = 5;
                    return;
                }
                // Items 8, 15 and 19 open a dialog. Item 9 opens one and answers it in the same
                // frame through the recursive call, because the confirm press is still in
                // keysHeld.
                switch (menuTable[screen][menuCursor]) {
                case 8: // '\b'
                    inSubmenu = true;
                    break;

                case 9: // '\t'
                    inSubmenu = true;
                    handleMenuSelect(screen);
                    break;

                // Starts the highest unlocked level.
                case 10: // '\n'
                    splashImage = null;
                    levelIndex = unlockedLevels - 1;
                    setState(9);
                    break;

                // Opens the level list, pushing this menu on the stack.
                case 11: // '\013'
                    pushMenuState();
                    menuCursor = 0;
                    menuScreen = 3;
                    break;

                case 12: // '\f'
                    setState(4);
                    break;

                case 13: // '\r'
                    setState(5);
                    break;

                case 14: // '\016'
                    setState(6);
                    break;

                case 15: // '\017'
                    inSubmenu = true;
                    break;

                // Returns to play and asks for the HUD and bottom panel to be redrawn.
                case 18: // '\022'
                    dirtyFlag = true;
                    dirtyBackground = true;
                    setState(8);
                    break;

                case 19: // '\023'
                    inSubmenu = true;
                    break;

                // Toggles sound; switching it on plays track 5.
                case 29: // '\035'
                    stateTicks = 0;
                    soundOn = !soundOn;
                    if (!soundOn) {
                        stopMusic();
                        break;
                    }
                    stopMusic();
                    playMusic(5);
                    break;
                }
            }
        }
    }

    /**
     * State 3 only forwards to the main menu.
     */
    private static void drawReturnScreen() {
        setState(2);
    }

    /**
     * States 18 and 0. State 18 loads the logo and reads HAS-BLOOD, then becomes state 0 in the
     * same frame. State 0 loads the font, music and interface strings on tick 1 and moves to state
     * 21 on tick 20.
     */
    private static void drawLogo() throws Exception {
        if (redrawNeeded) {
            beginOffscreen();
            if (state == 18) {
                logoImage = Image.createImage("/logo.png");
                String appProperty;
                // A property value of "0" sets hasBlood true; any other value, or none, sets it
                // false.
                if ((appProperty = GloftASC2.instance.getAppProperty("HAS-BLOOD")) != null
                        && appProperty.equals("0")) {
                    hasBlood = true;
                } else {
                    hasBlood = false;
                }
                // setState sets redrawNeeded, which is cleared below, so the logo is drawn into
                // the buffer once.
                setState(0);
                stateTicks = 0;
            }
            graphics.setClip(0, 0, 176, 206);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 206);
            graphics.drawImage(logoImage, 88, 103, 3);
            redrawNeeded = false;
            endOffscreen();
        }
        graphics.setClip(0, 0, 176, 206);
        graphics.drawImage(offscreenImage, 0, 0, 0);
        if (state == 0) {
            if (stateTicks == 1) {
                // The sprite slot array is created here, before anything loads into it.
                sprites = new Animation[9];
                loadFont();
                loadMusic();
                loadStrings(0);
                return;
            }
            if (stateTicks == 20) {
                stateTicks = 0;
                logoImage = null;
                setState(21);
            }
        }
    }

    /**
     * Draws a white rounded panel with an outline, then fills the inside 4 pixels in with the
     * outline colour, leaving a white rim. Clip and colours are set on the static graphics while
     * shapes go to g, so callers pass graphics itself.
     */
    private static void drawRoundedBox(Graphics g, int x, int y, int width, int height) {
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(0xffffff);
        g.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(9539985);
        g.drawRoundRect(x, y, width, height, 10, 10);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * State 19: asks whether to play with sound, cached offscreen on the first frame, cursor
     * defaulting to 1. Yes (row 0) turns sound on and requests title music, no turns it off, and
     * both go to state 20.
     */
    private static void drawLoadingSplash() throws Exception {
        // inSubmenu marks the question as an open dialog for updateTransition.
        inSubmenu = true;
        if (redrawNeeded) {
            beginOffscreen();
            if (splashImage == null) {
                logoImage = null;
                splashImage = Image.createImage("/splash.png");
            }
            graphics.setClip(0, 0, 176, 206);
            graphics.setColor(0xcbcbcb);
            graphics.fillRect(0, 0, 176, 206);
            drawRoundedBox(graphics, 8, 65, 160, 75);
            graphics.setColor(13511956);
            graphics.fillRect(13, 70, 150, 13);
            font.palette = 0;
            font.drawWrapped(graphics, getString(0, 56), 88, 72, 1);
            Animation.wrapWidth = 158;
            font.drawWrapped(graphics, getString(0, 26), 88, 85, 1);
            Animation.wrapWidth = 166;
            if (animFrame == 0) {
                menuCursor = 1;
                animFrame++;
            }
            redrawNeeded = false;
            endOffscreen();
        }
        graphics.setClip(0, 0, 176, 206);
        graphics.drawImage(offscreenImage, 0, 0, 0);
        drawMenuItems(0, 88, 111);
        moveCursor(menuTable[0].length);
        if (isKeyPressed(196640)) {
            if (menuCursor == 1) {
                soundOn = false;
                setState(20);
                animFrame = 0;
            } else if (menuCursor == 0) {
                soundOn = true;
                setState(20);
                repaintPending = true;
                animFrame = 0;
            }
            inSubmenu = false;
        }
        drawFooter(null, getString(0, 48));
        stateTicks = 0;
    }

    /**
     * State 20: shows the splash with a blinking prompt until a key press, then loads shared
     * sprites and the save over ticks 10 to 19 under a progress bar and enters the main menu.
     */
    private static void drawTitleFade() throws Exception {
        if (redrawNeeded) {
            beginOffscreen();
            drawGradientBackground();
            graphics.drawImage(splashImage, 88, 103, 3);
            redrawNeeded = false;
            // The splash is cached in the buffer and the image dropped.
            splashImage = null;
            endOffscreen();
        }
        graphics.setClip(0, 0, 176, 206);
        graphics.drawImage(offscreenImage, 0, 0, 0);
        font.palette = 2;
        if (!introDone) {
            // The prompt is visible on 3 of every 5 frames.
            if (stateTicks % 5 < 3) {
                font.drawString(graphics, getString(0, 16), 88, 120, 17);
            }
            // 65568 is the flag for -5 plus the one for '5'. Title music stops and the load steps
            // below count from tick 1.
            if (isKeyPressed(65568)) {
                repaintPending = false;
                if (soundOn) {
                    stopMusic();
                }
                introDone = true;
                stateTicks = 0;
            }
        } else {
            if (stateTicks > 0) {
                drawProgressBar(stateTicks, 20);
            }
            // Tick 10 opens "/1" and loads slot 2; the file stays open so tick 15 can load slot 1
            // from it and close it.
            if (stateTicks == 10) {
                openResource("/1");
                sprites[2] = loadSprite(2, spriteOrientations[2]);
            } else if (stateTicks == 15) {
                sprites[1] = loadSprite(1, spriteOrientations[1]);
                closeResource();
            } else if (stateTicks == 19) {
                // Tick 19 reads the save and derives unlockedLevels from byte 13.
                saveGame(false);
                unlockedLevels = readByte(saveData, 13) + 1;
            } else if (stateTicks > 19) {
                // repaintPending starts track 0 on the menu's first frame.
                repaintPending = true;
                setState(2);
            }
            System.gc();
        }
        drawFooter(null, null);
    }

    /**
     * State 21: loads two images, shows the first with string 7 for 25 frames (stateTicks starts
     * at -25), then pages string 6 with timed page turns and moves to the sound question (state
     * 19).
     */
    private static void drawCopyright() {
        if (redrawNeeded) {
            beginOffscreen();
            try {
                if (logoImage == null) {
                    stateTicks = -25;
                    logoImage = Image.createImage("/u.png");
                }
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash.png");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            endOffscreen();
        }
        if (stateTicks > 0) {
            titleKey = 0;
            hasPaging = false;
            if (handlePaging()) {
                pageNumber = 0;
                setState(19);
                logoImage = null;
            }
            return;
        }
        if (redrawNeeded) {
            beginOffscreen();
            graphics.setClip(0, 0, 176, 206);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 206);
            graphics.drawImage(logoImage, 88, 65, 3);
            font.palette = 2;
            font.drawWrapped(graphics, getString(0, 7), 88, 125, 17);
            lineKey = 6;
            redrawNeeded = false;
            endOffscreen();
        }
        // At tick 0 a redraw is requested so the first page is laid out fresh when paging begins.
        if (stateTicks == 0) {
            redrawNeeded = true;
        }
        graphics.setClip(0, 0, 176, 206);
        graphics.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * Fills the screen with a vertical grey gradient, or black in state 21. The loop runs from the
     * bottom row up: 130 at the bottom, one brighter per row up to 233 on row 102, then one darker
     * per row to 131 at the top.
     */
    private static void drawGradientBackground() {
        graphics.setClip(0, 0, 176, 206);
        if (state == 21) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 206);
            return;
        }
        int r = 130;
        int g = 130;
        int b = 130;
        for (int y = 206; y-- > 0;) {
            String hr = Integer.toString(r, 16);
            String hg = Integer.toString(g, 16);
            String hb = Integer.toString(b, 16);
            // Each component stays between 130 and 233, so its hex text always has two digits and
            // the joined string reads as RRGGBB. Example: 130 gives "82", so the row colour is
            // "828282".
            graphics.setColor(Integer.valueOf(hr + hg + hb, 16).intValue());
            graphics.fillRect(0, y, 176, 1);
            if (y >= 103) {
                r++;
                g++;
                b++;
            } else {
                r--;
                g--;
                b--;
            }
        }
    }

    /**
     * fadeHeight moves toward fadeTarget 10 pixels per frame and snaps to it when less than 10
     * away. In play, bars of that height cover
     * the top and bottom of the screen. For example, going from 206 to 0 takes 21 frames.
     */
    private static void updateFade() {
        if (fadeTarget != fadeHeight) {
            int delta = fadeTarget - fadeHeight;
            if (delta > -10 && delta < 10) {
                fadeHeight = fadeTarget;
            } else {
                fadeHeight += delta > 0 ? 10 : -10;
            }
            dirtyFlag = true;
            dirtyBackground = true;
        }
        graphics.setClip(0, 0, 176, 206);
        if (fadeHeight > 0) {
            if (state == 8) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, fadeHeight);
                // The bottom bar starts at 206 - fadeHeight; the clip keeps its width to the
                // screen.
                graphics.fillRect(0, 206 - fadeHeight, 206, fadeHeight);
            } else {
                // Outside play a nonzero height paints the whole gradient instead of bars.
                drawGradientBackground();
            }
        }
    }

    /**
     * -1 in both index fields means no message.
     */
    private static void clearMessage() {
        messageIndex = -1;
        messagePending = -1;
        hudText = null;
        hudLine = null;
    }

    /**
     * Shows level messages. A sequence of messagePending strings from messageIndex is shown one
     * per confirm; each string's first character picks a table-0 string put in braces before the
     * rest. With nothing pending but messageIndex set, the raw string stays until confirmed.
     * Example: index 5 with 2 pending shows strings 5 and 6, and the confirm on string 6 closes
     * the box.
     */
    private static void updateMessage() {
        if (messagePending >= 0) {
            messageTicks++;
            if (hudText == null) {
                hudText = 
                    getString(1 + levelIndex, messageIndex);
                hudLine = null;
                if (hudText.charAt(0) == '3') {
                    hudLine = 
                        (new StringBuffer()).append("{").append(
                            getString(0, 43)).append(
                            "}").append(hudText.substring(1)).toString();
                } else if (hudText.charAt(0) == '4') {
                    hudLine = 
                        (new StringBuffer()).append("{").append(
                            getString(0, 59)).append(
                            "}").append(hudText.substring(1)).toString();
                } else if (hudText.charAt(0) == '5') {
                    hudLine = 
                        (new StringBuffer()).append("{").append(
                            getString(0, 60)).append(
                            "}").append(hudText.substring(1)).toString();
                } else {
                    hudLine = 
                        (new StringBuffer()).append("{").append(
                            getString(0, 44)).append(
                            "}").append(hudText.substring(1)).toString();
                }
                messageIndex++;
                messagePending--;
            }
        } else if (messageIndex >= 0) {
            hudLine = 
                getString(1 + levelIndex, messageIndex);
        }
        if (hudLine != null) {
            // A first pass with null graphics gives the wrapped height, used to size the box
            // before the text is drawn.
            int height = font.drawWrapped(null, hudLine, 88, 4, 17);
            graphics.setColor(0xcbcbcb);
            graphics.fillRect(0, 0, 176, height + 2);
            graphics.setColor(0xffffff);
            graphics.drawRect(0, 0, 175, height + 1);
            font.drawWrapped(graphics, hudLine, 88, 4, 17);
            graphics.setClip(0, 199, 176, 7);
            graphics.setColor(0xcbcbcb);
            graphics.fillRect(0, 199, 176, 7);
            drawFooter(null, getString(0, 23));
        }
        if (messagePending >= 0) {
            // Presses count only after the current string has been up for more than 2 frames.
            if (messageTicks > 2 && isKeyPressed(196640)) {
                messageTicks = 1;
                hudText = null;
                if (messagePending == 0) {
                    messageTicks = 0;
                    messageIndex = -1;
                    // Closing a sequence sets fadeTarget to 0 so any bars retract.
                    fadeTarget = 0;
                    messagePending = -1;
                    hudLine = null;
                    clearKeys();
                }
            }
        } else if (messageIndex >= 0 && isKeyPressed(196640)) {
            messageTicks = 0;
            messageIndex = -1;
            hudLine = null;
            clearKeys();
        }
    }

    /**
     * Draws the top HUD strip when dirtyFlag is set: the image, then Actor.stats[3] as three
     * 9-pixel segments at x 18, 29 and 40, each worth a third of the difficulty's PLAYER_HEALTH.
     * Example: 90 gives 30 per segment; 75 fills the first two and 15 * 9 / 30 = 4 pixels of the
     * third.
     */
    private static void drawHealthBar() {
        int unit = Tuning.PLAYER_HEALTH[difficulty] / 3;
        if (dirtyFlag) {
            graphics.setClip(0, 0, 176, 23);
            graphics.drawImage(topImage, 0, 0, 20);
            graphics.setColor(0xffffff);
            int value;
            if ((value = Actor.stats[3]) > unit * 2) {
                graphics.fillRect(40, 5, ((value - unit - unit) * 9) / unit, 3);
                value = unit * 2;
            }
            if (value > unit) {
                graphics.fillRect(29, 5, ((value - unit) * 9) / unit, 3);
                value = unit;
            }
            if (value > 0) {
                graphics.fillRect(18, 5, (value * 9) / unit, 3);
            }
            sprites[1].drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
            dirtyFlag = false;
        }
    }

    /**
     * Always false here.
     */
    public static boolean isDemoMode() {
        return false;
    }

    /**
     * Draws one actor's overlay bar: type 2 actors with previousState 1 and health left get a bar
     * above them, type 1 actors in state 13 a fixed bar near the top left, and type 0 actors in
     * state 56 a bar of Actor.checkpointIndex out of 40.
     */
    private static void drawActorOverlay(Actor actor) {
        graphics.setClip(0, 0, 176, 206);
        setClipRect(0, 23, 176, 160);
        if (actor.type == 2 && actor.previousState == 1 && actor.health > 0) {
            int box[] = actor.bounds;
            graphics.setColor(0xffffff);
            // Screen y is world y minus cameraY plus the 23-pixel HUD strip, 20 pixels above the
            // top of the bounds.
            graphics.drawRect(box[0] - cameraX, box[1] - cameraY - 20 + 23, 21, 2);
            // Above half the difficulty's ENEMY_HEALTH the bar is one colour; at or below half it
            // alternates each frame. Its length is health * 20 / maximum, e.g. 15 of 40 gives 7
            // pixels.
            if (actor.health > Balance.ENEMY_HEALTH[difficulty] >> 1) {
                graphics.setColor(65280);
            } else {
                int color = stateTicks %
                    2 != 0 ? 0xffffff : 0xff0000;
                graphics.setColor(color);
            }
            graphics.fillRect((box[0] - cameraX) + 1, (box[1] - cameraY) - 19 + 23, (actor.health * 20) / Balance.ENEMY_HEALTH[difficulty], 1);
        } else if (actor.type == 1 && actor.state == 13) {
            graphics.setColor(8355711);
            graphics.fillRect(40, 40, 40, 2);
            graphics.setColor(0xffffff);
            graphics.drawRect(39, 39, 41, 3);
            graphics.setColor(55296);
            // Fills timer / mode of the 40-pixel bar, so mode must be nonzero.
            graphics.fillRect(40, 40, (actor.timer * 40) / actor.mode, 2);
        } else if (actor.type == 0 && actor.state == 56) {
            int box[] = actor.bounds;
            graphics.setColor(0xffffff);
            graphics.drawRect(box[0] - cameraX, box[1] - cameraY - 20 + 23, 22, 2);
            graphics.setColor(0xff0000);
            graphics.fillRect((box[0] - cameraX) + 1, (box[1] - cameraY) - 19 + 23, (Actor.checkpointIndex * 20) / 40, 1);
        }
        graphics.setClip(0, 0, 176, 206);
    }

    /**
     * Prepares the aim line across box for drawWorld and, when the box overlaps the player, places
     * the player on the line, sets velX to 3072 or -3072 and velY from the slope.
     */
    public static void aimAt(int box[], boolean facingLeft, Actor target) {
        // The line is drawn only when the box meets the 176 by 206 rectangle at the camera.
        lineActive = Actor.overlaps(new int[] {
            cameraX, cameraY, cameraX + 176, cameraY + 206
        }, box);
        lineVisible = Actor.overlaps(player.bounds, box);
        lineX1 = 0;
        lineY1 = box[1];
        lineX2 = 0;
        lineY2 = box[3] - cameraY;
        // With facingLeft the line starts at the box's left edge, otherwise at its right edge; it
        // always runs from the box's top to its bottom.
        if (facingLeft) {
            lineX1 = box[0] - cameraX;
            lineX2 = box[2] - cameraX;
        } else {
            lineX1 = box[2] - cameraX;
            lineX2 = box[0] - cameraX;
        }
        lineMidX = -1;
        lineMidY = 0;
        if (lineVisible) {
            if (player.posX >= box[0] && player.posX <= box[2]) {
                lineMidX = player.posX - cameraX;
            }
            // Slope in 8.8 fixed point, so the box must be wider than 0. Example: 50 high and 100
            // wide give 128, one half; facingLeft with the player 40 right of box[0] gives
            // lineMidY = 128 * 40 >> 8 = 20 below the top, then 10 more.
            int slope = ((box[3] - box[1]) << 8) / (box[2] - box[0]);
            if (facingLeft) {
                lineMidY = (slope * (player.posX - box[0])) >> 8;
            } else {
                lineMidY = (slope * (box[2] - player.posX)) >> 8;
            }
            lineMidY += lineY1;
            lineMidY += 10;
            // The player sits 32 below the line point; velY scales 3072 by the slope, 1536 in the
            // example.
            player.posY = lineMidY + 32;
            player.velY = (3072 * slope) >> 8;
            // The player is sent away from the edge the line starts at and faces that way.
            if (facingLeft) {
                player.facingLeft = false;
                player.velX = 3072;
            } else {
                player.facingLeft = true;
                player.velX = -3072;
            }
            // State 22 is shifted down 16 instead of switching to state 60.
            if (player.state == 22) {
                player.posY += 16;
            } else if (player.state != 60) {
                player.setState(60);
            }
            // Y values become view rows only now, after the world values were used for the player.
            lineY1 -= cameraY;
            lineMidY -= cameraY;
        } else {
            lineY1 -= cameraY;
        }
    }

    /**
     * Index 0 opens "/6" and loads set A; index 1 loads set B and closes the pack. Indexes 2 and 3
     * only collect garbage. tileSetIds holds two entries per level, and each value must stay within
     * 0 to 3 because it indexes tileSetOrientations.
     */
    private static void loadSpriteSet(int index) throws Exception {
        if (index == 0) {
            openResource("/6");
            spriteSetA = loadSprite(tileSetIds[levelIndex * 2 + 0], tileSetOrientations[tileSetIds[levelIndex * 2 + 0]]);
        } else if (index == 1) {
            spriteSetB = loadSprite(tileSetIds[levelIndex * 2 + 1], tileSetOrientations[tileSetIds[levelIndex * 2 + 1]]);
            closeResource();
        }
        System.gc();
    }

    /**
     * Creates the shared buffer if there is none: 184 by 168 in state 9, the 23 by 21 tile ring
     * play uses, otherwise 184 by 214. Its size stays until it is set to null, so the state at
     * creation decides it. Always marks it dirty so the next scrollMap redraws every tile.
     */
    private static void ensureOffscreen() {
        if (offscreenImage == null) {
            if (state == 9) {
                offscreenImage = Image.createImage(176 + 8, 160 + 8);
            } else {
                offscreenImage = Image.createImage(176 + 8, 206 + 8);
            }
        }
        if (offscreenGraphics == null) {
            offscreenGraphics = offscreenImage.getGraphics();
        }
        offscreenDirty = true;
    }

    /**
     * Begin and end must pair without nesting: a second begin would save the buffer's graphics and
     * the end would not bring back the screen.
     */
    private static void beginOffscreen() {
        ensureOffscreen();
        savedGraphics = graphics;
        graphics = offscreenGraphics;
    }

    private static void endOffscreen() {
        graphics = savedGraphics;
    }

    /**
     * Brings the tile ring buffer up to date for a camera at these pixel coordinates and copies
     * the view to the screen. Only tile columns and rows that came into view since the last call
     * are drawn, unless the buffer is dirty or the view moved past the old range, in which case
     * every visible tile is redrawn.
     */
    private static void scrollMap(int cameraPixelX, int cameraPixelY) {
        // Moving negative Y down 8 before dividing makes the division round down rather than
        // toward zero: -3 / 8 is 0, but -11 / 8 is -1.
        if (cameraPixelY < 0) {
            cameraPixelY -= 8;
        }
        int startX = cameraPixelX / 8;
        int firstX = startX;
        int endX = (cameraPixelX + 176 - 1) / 8;
        int lastX = endX;
        int startY = cameraPixelY / 8;
        int endY = (cameraPixelY + 160 - 1) / 8;
        if (cameraPixelY < 0) {
            cameraPixelY += 8;
        }
        if (startX < 0) {
            startX = 0;
            firstX = 0;
        } else if (startX > mapWidth - 1) {
            startX = mapWidth - 1;
        }
        if (startY < 0) {
            startY = 0;
        } else if (startY > mapHeight - 1) {
            startY = mapHeight - 1;
        }
        // New columns on either side are drawn for the whole new row range; firstX and lastX then
        // limit the row fill below to the old columns so no tile is drawn twice. Example: old
        // columns 10 to 31, new 11 to 32: only column 32 is drawn.
        if (!offscreenDirty && (startX != dirtyMinX || endX != dirtyMaxX)) {
            if (endX < dirtyMinX || startX > dirtyMaxX) {
                offscreenDirty = true;
            } else if (startX < dirtyMinX) {
                firstX = dirtyMinX;
                drawTiles(startX, startY, dirtyMinX - 1, endY);
            } else if (endX > dirtyMaxX) {
                lastX = dirtyMaxX;
                drawTiles(dirtyMaxX + 1, startY, endX, endY);
            }
        }
        if (!offscreenDirty && (startY != dirtyMinY || endY != dirtyMaxY)) {
            if (endY < dirtyMinY || startY > dirtyMaxY) {
                offscreenDirty = true;
            } else if (startY < dirtyMinY) {
                drawTiles(firstX, startY, lastX, dirtyMinY - 1);
            } else if (endY > dirtyMaxY) {
                drawTiles(firstX, dirtyMaxY + 1, lastX, endY);
            }
        }
        if (offscreenDirty) {
            offscreenDirty = false;
            drawTiles(startX, startY, endX, endY);
        }
        dirtyMinX = startX;
        dirtyMinY = startY;
        dirtyMaxX = endX;
        dirtyMaxY = endY;
        drawWrappedTiles(cameraPixelX, cameraPixelY);
    }

    /**
     * Each map tile (tx, ty) lands in buffer column tx mod 23 and row ty mod 21. Example: tile
     * column 30 goes to column 7, x = 56.
     */
    private static void drawTiles(int startTileX, int startTileY, int endTileX, int endTileY) {
        for (int tx = startTileX; tx <= endTileX; tx++) {
            for (int wx = tx % 23, ty = startTileY; ty <= endTileY; ty++) {
                int wy = ty % 21;
                drawTile(offscreenGraphics, wx * 8, wy * 8, tx, ty);
            }
        }

    }

    /**
     * Copies the 176 by 160 view from the 184 by 168 ring buffer to screen row 23, in one, two or
     * four pieces depending on whether it wraps past the buffer's right or bottom edge. Example:
     * cameraPixelX 100 gives px 100 and px2 92, so 84 columns come from x 100 to screen x 0 and 92
     * from x 0 to screen x 84.
     */
    private static void drawWrappedTiles(int cameraPixelX, int cameraPixelY) {
        if (cameraPixelY < 0) {
            cameraPixelY = cameraPixelY % 168 + 168;
        }
        int px = cameraPixelX % 184;
        int py = cameraPixelY % 168;
        int px2 = (cameraPixelX + 176) % 184;
        int py2 = (cameraPixelY + 160) % 168;
        if (px2 > px) {
            if (py2 > py) {
                drawRegion(px, py, 176, 160, 0, 23);
                return;
            }
            drawRegion(px, py, 176, 160 - py2, 0, 23);
            drawRegion(px, 0, 176, py2, 0, 183 - py2);
            return;
        }
        if (py2 > py) {
            drawRegion(px, py, 176 - px2, 160, 0, 23);
            drawRegion(0, py, px2, 160, 176 - px2, 23);
            return;
        } else {
            drawRegion(px, py, 176 - px2, 160 - py2, 0, 23);
            drawRegion(px, 0, 176 - px2, py2, 0, 183 - py2);
            drawRegion(0, py, px2, 160 - py2, 176 - px2, 23);
            drawRegion(0, 0, px2, py2, 176 - px2, 183 - py2);
            return;
        }
    }

    /**
     * Clips to the destination and draws the whole buffer shifted so (srcX, srcY) lands on (dstX,
     * dstY).
     */
    private static void drawRegion(int srcX, int srcY, int w, int h, int dstX, int dstY) {
        setClipRect(dstX, dstY, w, h);
        graphics.drawImage(offscreenImage, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Draws layer B, then layer A on top. A byte of 255 is empty; the low 7 bits pick the module
     * and bit 7 flips it. Example: 0x85 draws module 5 flipped.
     */
    private static void drawTile(Graphics g, int x, int y, int tx, int ty) {
        int idx = tx + ty * mapStride;
        if ((tileLayerB[idx] & 0xff) != 255) {
            int flip = 0;
            int tile = tileLayerB[idx] & 0x7f;
            if ((tileLayerB[idx] & 0x80) != 0) {
                flip = 1;
            }
            spriteSetB.drawModule(g, tile, x, y, flip);
        }
        // Layer A uses mapWidth while layer B used mapStride, since their sections may differ in
        // width.
        idx = tx + ty * mapWidth;
        if ((tileLayerA[idx] & 0xff) != 255) {
            int flip = 0;
            int tile = tileLayerA[idx] & 0x7f;
            if ((tileLayerA[idx] & 0x80) != 0) {
                flip = 1;
            }
            spriteSetA.drawModule(g, tile, x, y, flip);
        }
    }

    /**
     * Reuses the most recently freed slot first, otherwise appends; with a full array and no free
     * slot the actor is not stored.
     */
    private static void addActor(Actor actor) {
        actor.linkId = -1;
        if (freeSlotCount > 0) {
            actors[freeSlots[--freeSlotCount]] = actor;
            return;
        }
        if (actorCount >= maxActors) {
            return;
        } else {
            actors[actorCount++] = actor;
            return;
        }
    }

    /**
     * Frees the slot for reuse and, for actors from level data, marks their actorFlags entry -1.
     * actorCount does not shrink.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                if (actor.linkId != -1) {
                    actorFlags[actor.linkId] = -1;
                }
                actors[i].release();
                actors[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }

    }

    /**
     * Checks the player first, then the level actors; null if none matches.
     */
    public static Actor findActorById(int id) {
        if (player != null && player.spawnId == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].spawnId == id) {
                return actors[i];
            }
        }

        return null;
    }

    /**
     * Writes the 14-byte record for slot index. State and frame are cut to bytes and positions to
     * shorts, so only values within those ranges come back unchanged.
     */
    public static void saveActor(Actor actor, int index) {
        actorRecords[index * 14] = (byte)actor.state;
        actorRecords[index * 14 + 1] = (byte)actor.frame;
        writeShort(actorRecords, index * 14 + 2, (short)actor.posX);
        writeShort(actorRecords, index * 14 + 4, (short)actor.posY);
        writeInt(actorRecords, index * 14 + 6, actor.previousState);
        writeInt(actorRecords, index * 14 + 10, actor.flags);
    }

    /**
     * Reverse of saveActor; bytes and shorts come back sign-extended.
     */
    private static void loadActor(Actor actor, int index) {
        actor.state = actorRecords[index * 14];
        actor.frame = actorRecords[index * 14 + 1];
        actor.posX = readShort(actorRecords, index * 14 + 2);
        actor.posY = readShort(actorRecords, index * 14 + 4);
        actor.previousState = readInt(actorRecords, index * 14 + 6);
        actor.flags = readInt(actorRecords, index * 14 + 10);
    }

    /**
     * Builds the level's actors from chunkBytes, a run of records each holding a count byte and
     * that many little-endian shorts (at most 20) for the Actor constructor. Example: bytes 2,
     * 0x10, 0x00, 0x20, 0x01 give values 16 and 288.
     */
    private static void loadLevel(boolean restore) {
        short values[] = new short[20];
        int index = 0;
        int slot = 0;
        while (index < chunkBytes.length)  {
            byte count = chunkBytes[index++];
            for (int k = 0; k < count; k++) {
                values[k] = (short)((chunkBytes[index++] & 0xff) + (chunkBytes[index++] << 8));
            }

            Actor actor;
            // Non-player actors get linkIds 0, 1, 2 in file order. A fresh load writes their
            // records; a restore skips any whose record starts with -1 and copies saved fields
            // into the rest.
            if ((actor = new Actor(values)).type != 0) {
                actor.linkId = slot++;
                if (!restore) {
                    saveActor(actor, slot - 1);
                    for (int k = 0; k < maxActors; k++) {
                        actorFlags[k] = 0;
                    }
                } else {
                    if (actorRecords[(slot - 1) * 14] == -1) {
                        continue;
                    }
                    loadActor(actor, slot - 1);
                }
            }
            // The first type 0 actor becomes the player; later ones are not kept.
            if (actor.type == 0) {
                if (player == null) {
                    player = actor;
                }
            } else {
                addActor(actor);
                // This assumes addActor appended, which holds while freeSlots is empty, as
                // resetGameState leaves it.
                actors[actorCount - 1].linkId = slot - 1;
            }
        }
        Actor.cooldownTimer = 280;
    }

    /**
     * Releases every level actor, empties the array and free list, and drops the player and the
     * camera anchor.
     */
    private static void resetGameState() {
        Actor.reset();
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }

        actorCount = 0;
        freeSlotCount = 0;
        player = null;
        pendingTarget = null;
    }

    private static void loadFont() throws Exception {
        openResource("/1");
        font = loadSprite(0, (byte)1);
        closeResource();
    }

    /**
     * Reads actor data for a level. Each pack serves three levels: level i uses item 1 + (i % 3) *
     * 3, beside the collision and front layers loadMapLayers reads at 2 + and 3 + the same offset.
     * Example: level 4 reads item 4 of "/4".
     */
    private static void loadLevelActors(int index)  throws Exception  {
        openResource(chunkNames[index]);
        int count;
        if (index == 6) {
            count = 3;
        } else {
            count = index % 3;
        }
        chunkBytes = readChunk(1 + count * 3);
        closeResource();
    }

    // Loads one piece of the level per frame; returns true when done.
    private static boolean runLoadStep() {
        try {
            // Tick 1 does no work, so the loading screen is drawn once before anything loads.
            if (stateTicks == 1) {
                return false;
            }
            
            // Tick 2 stores the difficulty in save byte 8, stops music and recreates the buffer;
            // in state 9 that yields the 184 by 168 ring buffer. The rest of this frame draws into
            // the new buffer.
            if (stateTicks == 2) {
                writeByte(saveData, 8, difficulty);
                stopMusic();
                offscreenImage = null;
                offscreenGraphics = null;
                ensureOffscreen();
                savedGraphics = graphics;
                graphics = offscreenGraphics;
                return false;
            }
            
            if (stateTicks == 3) {
                loadStrings(1 + levelIndex);
                return false;
            }
            
            if (stateTicks == 4) {
                loadMapLayers(levelIndex);
                return false;
            }
            
            // Ticks 5 to 8 call loadSpriteSet with 0 to 3.
            if (stateTicks < 9) {
                loadSpriteSet(stateTicks - 5);
                return false;
            }
            
            if (stateTicks == 9) {
                loadLevelActors(levelIndex);
                return false;
            }
            
            if (stateTicks == 10) {
                openResource("/2");
                return false;
            }
            
            // Ticks 11 to 16 load items 0 to 5 of "/2" into slots 3 to 8.
            if (stateTicks < 17) {
                int index = stateTicks - 11;
                int slot = index + 3;
                if (index == 1) {
                    flagBoss = true;
                } else {
                    flagBoss = false;
                }
                sprites[slot] = loadSprite(index, spriteOrientations[slot]);
                return false;
            }
            
            // Tick 17 closes "/2" and loads the HUD images; the top image depends on whether
            // levelIndex is below 4.
            if (stateTicks == 17) {
                closeResource();
                
                if (levelIndex < 4) {
                    topImage = Image.createImage("/venice_top.png");
                } else {
                    topImage = Image.createImage("/florece_top.png");
                }
                
                bottomImage = Image.createImage("/venice_bottom.png");
                return false;
            }
            
            if (stateTicks != 18) {
                return false;
            }
            
            // Tick 18 builds the actors; drawLevelLoading leaves state 9 right after.
            Actor.reset();
            loadLevel(false);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Releases everything a level loaded, keeping sprite slots 1 and 2, the font and table 0;
     * spriteSetA and spriteSetB must be loaded. Ends with a new buffer sized for the current state
     * and graphics pointed at it until paint resets it.
     */
    private static void unloadLevel() {
        resetGameState();
        for (int i = 8; i >= 3; i--) {
            if (sprites[i] != null) {
                sprites[i].free();
                sprites[i] = null;
            }
        }

        chunkBytes = null;
        spriteSetB.free();
        spriteSetB = null;
        spriteSetA.free();
        spriteSetA = null;
        clearMapLayers();
        unloadStrings(1 + levelIndex);
        topImage = null;
        bottomImage = null;
        offscreenImage = null;
        offscreenGraphics = null;
        beginOffscreen();
        System.gc();
    }

    /**
     * Restarts the current level without the loading screen, since its assets stay loaded. restore
     * true rebuilds actors from the saved records and, if short 14 of saveData is set, the
     * player's position, facing and timers.
     */
    private static void startLevel(boolean restore) {
        stopMusic();
        resetGameState();
        System.gc();
        loadLevel(restore);
        if (restore) {
            // The raised timers[1] costs 50 points on the results screen; it survives only when
            // short 14 is set, because the other branch zeroes all timers.
            incrementTimer(1);
            if (readShort(saveData, 14) != 0) {
                player.posX = readShort(saveData, 16);
                player.posY = readShort(saveData, 18);
                player.facingLeft = readShort(saveData, 20) == 1;
                timers[0] = readShort(saveData, 26);
                timers[2] = readShort(saveData, 28);
                // The saved time is in seconds; timers[3] counts milliseconds.
                timers[3] = readShort(saveData, 30) * 1000;
            } else {
                resetTimers();
            }
        } else {
            resetTimers();
            writeShort(saveData, 14, (short)0);
        }
        resetCamera();
        clearMessage();

        fadeHeight = 206;
        fadeTarget = 0;
        // setState starts play music only when coming from loading, so it is started here.
        setState(8);
        if (levelIndex < 3) {
            playMusic(1);
        } else {
            playMusic(2);
        }
    }

    /**
     * Positions at a map section: its first two bytes are the width and height in tiles, which
     * overwrite mapWidth and mapHeight, and the rest is returned.
     */
    private static byte[] readSectionData(int index) throws Exception  {
        int length = findChunk(index);
        mapWidth = readUnsignedByte() & 0xff;
        mapHeight = readUnsignedByte() & 0xff;
        byte data[];
        readFully(data = new byte[length - 2], 0, data.length);
        return data;
    }

    /**
     * Loads the level's map: layer B from item 0, collision and layer A from 2 + and 3 + (index %
     * 3) * 3. Layers already present are kept, so clearMapLayers must run between levels. The
     * world size comes from the last section read.
     */
    private static void loadMapLayers(int index)  throws Exception  {
        openResource(chunkNames[index]);

        int layer;
        if (index != 6 && index != 7) {
            layer = index % 3;
        } else {
            layer = 3;
        }

        if (tileLayerB == null) {
            tileLayerB = readSectionData(0);
            mapStride = mapWidth;
        }
        if (collisionLayer == null) {
            collisionLayer = readSectionData(2 + layer * 3);
        }
        if (tileLayerA == null) {
            tileLayerA = readSectionData(3 + layer * 3);
        }

        worldWidth = mapWidth * 8;
        worldHeight = mapHeight * 8;
        closeResource();

        // Collision bytes of -1 are stored as 0.
        for (int i = 0; i < collisionLayer.length; i++) {
            if (collisionLayer[i] == -1) {
                collisionLayer[i] = 0;
            }
        }

    }

    private static void clearMapLayers() {
        tileLayerB = null;
        collisionLayer = null;
        tileLayerA = null;
        System.gc();
    }

    /**
     * Collision value at tile (x, y), or 20 outside the map.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            if (y < 0) {
                return 0;
            }
            return collisionLayer[x + y * mapWidth];
        } else {
            return 20;
        }
    }

    /**
     * Writes outside the map are ignored.
     */
    public static void setTile(int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            collisionLayer[x + y * mapWidth] = (byte)value;
            return;
        }
    }

    /**
     * Loads item index of the open pack as an Animation with the given orientation value.
     */
    private static Animation loadSprite(int index, byte orientations)  throws Exception  {
        Animation anim = new Animation();
        anim.load(readChunk(index), 0, orientations);
        System.gc();
        return anim;
    }

    public static Animation getSprite(int index) {
        return sprites[index];
    }

    /**
     * Loads string table index from item index of "/5": table 0 for the interface, 1 to 6 for the
     * levels.
     */
    private static void loadStrings(int index) throws Exception {
        openResource("/5");
        byte data[] = readChunk(index);
        closeResource();
        parseStrings(index, data);
    }

    private static void unloadStrings(int index) {
        freeStrings(index);
    }

    /**
     * Item format: 6 skipped bytes, a big-endian count, then that many modified-UTF-8 strings read
     * by DataInputStream.readUTF. On a read error the table keeps the strings read so far and null
     * for the rest.
     */
    private static void parseStrings(int index, byte data[]) {
        if (data == null) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream reader;
            (reader = new DataInputStream(stream)).skip(6L);
            short count = reader.readShort();
            stringTables[index] = new String[count];
            for (int i = 0; i < count; i++) {
                stringTables[index][i] = reader.readUTF();
            }

            reader.close();
            stream.close();
        } catch (Exception exception) { }
    }

    /**
     * The table must be loaded.
     */
    private static void freeStrings(int index) {
        for (int i = stringTables[index].length - 1; i >= 0; i--) {
            stringTables[index][i] = null;
        }

        stringTables[index] = null;
    }

    /**
     * Returns "" when the table or the entry is null; an index past the table's end still throws.
     */
    private static String getString(int table, int index) {
        if (stringTables[table] == null) {
            return "";
        }
        if (stringTables[table][index] == null) {
            return "";
        } else {
            return stringTables[table][index];
        }
    }

    /**
     * These writers store little-endian and return the offset after the value. Example: writeShort
     * at 14 with 300 stores 44 at 14 and 1 at 15 and returns 16.
     */
    static int writeByte(byte data[], int offset, int value) {
        data[offset++] = (byte)value;
        return offset;
    }

    static int writeShort(byte data[], int offset, short value) {
        data[offset++] = (byte)(value & 0xff);
        data[offset++] = (byte)(value >>> 8 & 0xff);
        return offset;
    }

    static int writeInt(byte data[], int offset, int value) {
        data[offset++] = (byte)(value & 0xff);
        data[offset++] = (byte)(value >>> 8 & 0xff);
        data[offset++] = (byte)(value >>> 16 & 0xff);
        data[offset++] = (byte)(value >>> 24 & 0xff);
        return offset;
    }

    private static byte readByte(byte data[], int offset) {
        return data[offset];
    }

    /**
     * Little-endian; the result is a signed short, so stored values from 32768 up come back
     * negative.
     */
    private static short readShort(byte data[], int offset) {
        return (short)((data[offset++] & 0xff) | (data[offset] & 0xff) << 8);
    }

    private static int readInt(byte data[], int offset) {
        return (data[offset++] & 0xff) | 
            (data[offset++] & 0xff) << 8 | 
            (data[offset++] & 0xff) << 16 | 
            (data[offset] & 0xff) << 24;
    }

    /**
     * Opens a resource pack unless it is already the open one, whose stream then keeps its
     * position. The header holds the total item count, the number of files and each file's first
     * item, all unsigned little-endian shorts; items past the first file sit in files named
     * path.1, path.2 and so on. File 0's offset table follows the header.
     */
    private static void openResource(String path)  throws Exception  {
        if (resourcePath != null && path.compareTo(resourcePath) == 0) {
            return;
        }
        
        if (resourceStream != null) {
            closeResource();
        }
        
        resourcePath = path;
        // Class.getResourceAsStream with a leading slash resolves from the root of the
        // application's resources.
        resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath);
        resourceLength = (short)readUnsignedShort();
        chunkCount = (short)readUnsignedShort();
        chunkStarts = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short)readUnsignedShort();
        }

        currentChunk = 0;
        loadChunkIndex();
    }

    /**
     * Reads the offset table at the stream's position: one int per item in the current file plus a
     * closing offset. Example: first items 0 and 40 give file 0 forty items and 41 offsets.
     */
    private static void loadChunkIndex()  throws Exception  {
        int length;
        if (currentChunk == chunkCount - 1) {
            length = resourceLength - chunkStarts[currentChunk];
        } else {
            length = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        
        chunkOffsets = new int[length + 1];
        for (int i = 0; i < length + 1; i++) {
            chunkOffsets[i] = readIndexInt();
        }

    }

    /**
     * Closes the stream but keeps resourcePath and the file tables, so findChunk can reopen the
     * same pack.
     */
    private static void closeResource()  throws Exception  {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        
        streamPosition = 0;
        System.gc();
    }

    /**
     * Positions the stream at item index and returns its data length. The file is the last whose
     * first item is at most index; a change of file reopens the stream, skips file 0's header when
     * needed and reads the new offset table. Offsets are absolute positions in the file, and each
     * item begins with one skipped byte. Example: offsets 100 and 150 give 49 bytes starting at
     * 101.
     */
    private static int findChunk(int index) throws Exception  {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) { }
        
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();
            if (currentChunk == 0) {
                resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < chunkCount; i++) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath + "." + currentChunk);
            }
            loadChunkIndex();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath);
            } else {
                resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath + "." + currentChunk);
            }
        }
        
        int offset = index - chunkStarts[currentChunk];
        int start = chunkOffsets[offset];
        int length = (chunkOffsets[offset + 1] - chunkOffsets[offset]) - 1;
        seekChunk(start);
        readUnsignedByte();
        return length;
    }

    private static byte[] readChunk(int index)  throws Exception {
        byte[] data;
        readFully(data = new byte[findChunk(index)], 0, data.length);
        return data;
    }

    /**
     * The stream only moves forward, so a backward seek reopens the current file and skips from
     * its start. Example: at 500, going to 300 reopens and skips 300; going to 700 skips 200.
     */
    private static void seekChunk(int position) throws Exception {
        if (streamPosition == position) {
            return;
        }
        
        if (streamPosition > position) {
            closeResource();
            if (currentChunk == 0) {
                resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath);
            } else {
                resourceStream = (resourcePath.getClass()).getResourceAsStream(resourcePath + "." + currentChunk);
            }
        } else {
            position -= streamPosition;
        }
        
        skipBytes(position);
    }

    /**
     * Skips by reading into the shared 256-byte buffer, 256 bytes at a time.
     */
    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }

        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Returns -1 at end of stream without counting it; callers that mask with 0xff turn that into
     * 255.
     */
    private static int readUnsignedByte() throws Exception
    {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            streamPosition++;
        }
        return value;
    }

    private static int readUnsignedShort() throws Exception {
        return (readUnsignedByte() & 0xff) | (readUnsignedByte() & 0xff) << 8;
    }

    private static int readIndexInt()  throws Exception  {
        return (readUnsignedByte() & 0xff) | (readUnsignedByte() & 0xff) << 8 | (readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24;
    }

    /**
     * Loops because read may return fewer bytes than asked; streamPosition then advances by the
     * full length.
     */
    private static int readFully(byte[] data, int offset, int length)  throws Exception {
        int position = offset;
        int remaining = length;
        for (int read = 0;remaining > 0; position += read) {
            read = resourceStream.read(data, position, remaining);
            remaining -= read;
        }

        streamPosition += length;
        return length;
    }

    /**
     * Label of item index of a menuTable row, from table 0.
     */
    private static String getMenuString(int menu, int index) {
        return getString(0, menuTable[menu][index]);
    }

    /**
     * Draws a menu's items as 13-pixel rows with the cursor row highlighted. Screen 3 shows one
     * "label n" row per unlocked level, screens 1 and 4 a five-row window, other screens every
     * item. The sound item (string 29) gets ":" and the on or off string.
     */
    private static void drawMenuItems(int menu, int x, int y) {
        if (menu == 3) {
            if (unlockedLevels >= 6) {
                unlockedLevels = 6;
            }
            for (int i = 0; i < unlockedLevels; i++) {
                String text = (new StringBuffer()).append(getMenuString(menu, 0)).append(i + 1).toString();
                font.palette = 0;
                if (menuCursor == i) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(11382189);
                }
                
                graphics.setClip(0, 0, 176, 206);
                if (menu == 0) {
                    graphics.fillRect(13, y - 2, 150, 13);
                } else {
                    graphics.fillRect(10, y - 2, 155, 13);
                }
                
                font.drawString(graphics, text, x, y, 17);
                y += 13;
            }

            drawFooter(getString(0, 24), getString(0, 21));
        } else if (menu != 0 && menu != 2) {
            if (menu == 1 || menu == 4) {
                // The window follows the cursor: at row 4 or beyond the cursor sits on the bottom
                // row, at row 0 the window returns to the top, and in between it keeps its offset.
                // Example: screen 4 with cursor 6 shows rows 2 to 6.
                if (menuCursor >= 4) {
                    scrollOffset = menuCursor - 4;
                } else if (menuCursor <= 0) {
                    scrollOffset = menuCursor;
                }
                // Scrolling lists start one row below y.
                y += 13;
                for (int i = scrollOffset; i < scrollOffset + 4 + 1; i++) {
                    String text;
                    if ((text = getMenuString(menu, i)).equals(getString(0, 29))) {
                        if (soundOn) {
                            text = (new StringBuffer()).append(text).append(":").append(getString(0, 27)).toString();
                        } else {
                            text = (new StringBuffer()).append(text).append(":").append(getString(0, 28)).toString();
                        }
                    }
                    font.palette = 0;
                    if (menuCursor == i) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(11382189);
                    }
                    
                    graphics.setClip(0, 0, 176, 206);
                    graphics.fillRect(10, y - 2, 155, 13);
                    // flagMenuHit records that string 51 or 61 appeared in the list.
                    if (text.equals(getString(0, 51)) || text.equals(getString(0, 61))) {
                        flagMenuHit = true;
                    }
                    font.drawString(graphics, text, x, y, 17);
                    y += 13;
                }
                if (!inSubmenu) {
                    if (menu == 5) {
                        drawFooter(getString(0, 24), getString(0, 48));
                    } else {
                        drawFooter(null, getString(0, 48));
                    }
                }
            } else {
                for (int i = 0; i < menuTable[menu].length; i++) {
                    String text = getMenuString(menu, i);
                    font.palette = 0;
                    if (menuCursor == i) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(11382189);
                    }
                    
                    graphics.setClip(0, 0, 176, 206);
                    graphics.fillRect(10, y - 2, 155, 13);
                    font.drawString(graphics, text, x, y, 17);
                    y += 13;
                }

                if (!inSubmenu) {
                    if (menu == 5) {
                        drawFooter(getString(0, 24), getString(0, 48));
                    } else {
                        drawBottomPanel();
                    }
                }
            }
        } else {
            // Rows 0 and 2 list every item; the confirm list (row 0) uses a narrower highlight.
            for (int i = 0; i < menuTable[menu].length; i++) {
                String text;
                if ((text = getMenuString(menu, i)).equals(getString(0, 29))) {
                    if (soundOn) {
                        text = (new StringBuffer()).append(text).append(":").append(getString(0, 27)).toString();
                    } else {
                        text = (new StringBuffer()).append(text).append(":").append(getString(0, 28)).toString();
                    }
                }
                font.palette = 0;
                if (menuCursor == i) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(11382189);
                }
                
                graphics.setClip(0, 0, 176, 206);
                if (menu == 0) {
                    graphics.fillRect(13, y - 2, 150, 13);
                } else {
                    graphics.fillRect(10, y - 2, 155, 13);
                }
                
                font.drawString(graphics, text, x, y, 17);
                y += 13;
            }

        }
    }

    /**
     * Moves the cursor with wrap-around over count items: the flags for -1 or '2' go back one,
     * those for -2 or '8' forward one. Example: count 6 and cursor 0 going back gives (0 + 5) % 6
     * = 5.
     */
    private static void moveCursor(int count) {
        if (count <= 0) {
            return;
        }
        
        if (isKeyPressed(16388)) {
            menuCursor += count - 1;
            redrawNeeded = true;
        } else if (isKeyPressed(33024)) {
            menuCursor++;
            redrawNeeded = true;
        }
        menuCursor %= count;
    }

    /**
     * Rewrites the last record of "/savetotal.sav" as "progress,difficulty". Progress becomes 3
     * after any level but the first, or stays 3 if the record already held 3 or more; otherwise
     * savedScore is written as it is. drawMainMenu shows screen 4 for progress 3 or more.
     */
    private static void saveGameRecord() {
        try {
            if (levelIndex > 0) {
                savedScore = 3;
            }
            recordStore = RecordStore.openRecordStore("/savetotal.sav", true);
            int numRecords;
            if ((numRecords = recordStore.getNumRecords()) > 0) {
                byte data[] = recordStore.getRecord(numRecords);
                String text = new String(data, 0, data.length);
                int index = text.indexOf(",");
                if (Integer.parseInt(text.substring(0, index)) >= 3 && levelIndex == 0) {
                    savedScore = 3;
                }
            }
            byte data[] = (savedScore + "," + difficulty).getBytes();
            if (numRecords <= 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(numRecords, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception exception) { }
    }

    /**
     * Keeps saveData in record 1 of "/assassin.sav": write false copies the record into saveData
     * if one exists; write true adds it or overwrites it with all 200 bytes. Each successful write
     * raises savedScore by one.
     */
    private static void saveGame(boolean write) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/assassin.sav", true)).getNumRecords() <= 0) {
                if (write) {
                    store.addRecord(saveData, 0, 200);
                } else {
                    store.closeRecordStore();
                    return;
                }
            } else if (write) {
                store.setRecord(1, saveData, 0, 200);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
            if (write) {
                savedScore++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Maps key codes to input bits: digits 0 to 9 to bits 0 to 9, '#' and '*' to bits 10 and 11,
     * and codes -3, -4, -1, -2, -5, -202 and -203 to bits 12 to 18; other keys give 0. Masks
     * elsewhere are sums of these, e.g. 196640 = 131072 + 65536 + 32 for -202, -5 or '5'.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case 35: // '#'
            return 1024;

        case 42: // '*'
            return 2048;

        case -1: // '\377'
            return 16384;

        case -3: // '\375'
            return 4096;

        case -4: // '\374'
            return 8192;

        case -2: // '\376'
            return 32768;

        case -5: // '\373'
            return 65536;

        case -202:
            return 131072;

        case -203:
            return 262144;

        default:
            return 0;
        }
    }

    // Follows the key sequence 1, 0, 2, 6; returns true once it completes.
    private static boolean cycleSelector() {
        // selectorState is also the expected key's bit. Any other key restarts at '1', and
        // finishing restarts it too, so the sequence can be entered again.
        if (isKeyPressed(selectorState)) {
            if (selectorState == 2) {
                selectorState = 1;
            } else if (selectorState == 1) {
                selectorState = 4;
            } else if (selectorState == 4) {
                selectorState = 64;
            } else if (selectorState == 64) {
                selectorState = 2;
                return true;
            }
        } else if (anyKeyPressed()) {
            selectorState = 2;
        }
        return false;
    }

    /**
     * Closes a frame's input. keyPressed raises keysPressedMask and keysHeldMask together, so here
     * they differ only after a release, which restarts keyTimer. Presses gathered before this
     * frame ends become keysHeld for the next paint only: a press recorded before frame 6 ends is
     * reported throughout frame 7 and then dropped.
     */
    private static void endFrameInput() {
        if (keysHeld != 0) {
            needsRedraw = true;
            frameCounter = 0;
        }
        frameCounter++;
        if (keysPressedMask != keysHeldMask) {
            keyTimer = -1;
        }
        if (keysPressedMask != 0) {
            keyTimer++;
        }
        keysPressedMask = keysHeldMask;
        keysHeld = keysPressedFrame;
        keysPressedFrame = 0;
        keysReleasedFrame = 0;
    }

    /**
     * Records the press for this frame and marks the key as held.
     */
    protected final void keyPressed(int keyCode) {
        keysPressedFrame |= keyToFlag(keyCode);
        keysPressedMask |= keysPressedFrame;
        keysHeldMask |= keysPressedFrame;
    }

    /**
     * A release clears the held bit only; the press stays reported for its frame.
     */
    protected final void keyReleased(int keyCode) {
        keysReleasedFrame |= keyToFlag(keyCode);
        keysHeldMask &= ~keysReleasedFrame;
    }

    /**
     * True while the key is held as of the last frame end, or was pressed since.
     */
    public static boolean isKeyHeld(int flag) {
        if ((keysPressedMask & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in the frame after endFrameInput rolled the press over.
     */
    public static boolean isKeyPressed(int flag) {
        if ((keysHeld & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean anyKeyPressed() {
        if (keysHeld != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forgets all presses and held keys, including ones not yet reported.
     */
    public static void clearKeys() {
        keysHeldMask = 0;
        keysPressedMask = 0;
        keysHeld = 0;
        keysPressedFrame = 0;
        keysReleasedFrame = 0;
    }

    /**
     * Run on hide: sets an open dialog's default cursor once, 0 in state 12 and 1 elsewhere when
     * inSubmenu is set; overlayFrames stops repeats until showNotify clears it.
     */
    public static void updateTransition() {
        if (state != 12) {
            if (inSubmenu && overlayFrames == 0) {
                menuCursor = 1;
                overlayFrames++;
            }
        } else if (overlayFrames == 0) {
            menuCursor = 0;
            overlayFrames++;
        }
    }

    /**
     * Reads ten MIDI tracks from items 0 to 9 of "/7" into memory; an error leaves the later
     * tracks null, which playMusicTrack skips.
     */
    private static void loadMusic() {
        try {
            midiData = new byte[10][];
            openResource("/7");
            for (int i = 0; i < 10; i++) {
                midiData[i] = readChunk(i);
            }

            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts a track unless sound is off, the track is absent, or track 1 or 2 is already playing,
     * in which case any request is ignored. Asking for the current track restarts it if stopped;
     * any other track replaces the player.
     */
    private static void playMusicTrack(int track, int loops) {
        if (!soundOn) {
            return;
        }
        
        if (track < 0 || midiData[track] == null) {
            return;
        }
        if ((currentTrack == 1 || currentTrack == 2) && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            return;
        }
        
        if (track == currentTrack && midiPlayer != null) {
            if (midiPlayer.getState() == Player.STARTED) {
                return;
            }
            
            try {
                midiPlayer.stop();
                midiPlayer.setLoopCount(loops);
                midiPlayer.start();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }
        
        if (currentTrack >= 0) {
            stopMusic();
        }
        
        try {
            // A new player is built from the in-memory bytes whenever a different track starts.
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), "audio/midi");
            midiPlayer.realize();
            midiPlayer.setLoopCount(loops);
            midiPlayer.start();
            currentTrack = track;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Plays once: MMAPI treats a loop count of 1 as a single play.
     */
    public static void playMusic(int track) {
        playMusicTrack(track, 1);
    }

    /**
     * Closes and drops the player but keeps currentTrack, so showNotify can start the same track
     * again.
     */
    static void stopMusic() {
        try {
            if (midiPlayer == null) {
                return;
            }
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
