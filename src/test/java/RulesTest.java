/*
 * Calls single game rules by name through Phone and checks them against numbers worked out by hand
 * from the level data and the written resources. Most tests set up a known case by writing tiles,
 * timers, save bytes or message fields with the loop held, then call the rule or let frames run.
 * The helpers wrap tile access, the hero's tile sampling, the results screen and camera reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: collision sampling, slopes and wall push-out, fall damage, the
 * results score, save slots, the message chain, menu stack and dialogs, the camera, the pack
 * reader and Animation's text and box layout. Where a rule is called directly, the game loop is
 * held (paused) so that nothing else moves the shared state.
 */
public class RulesTest extends InGame {


    /**
     * Waits two frames after setting the flag so the loop has taken the change before the caller
     * goes on.
     */
    static void hold(boolean paused) throws Exception {
        Phone.set("GameCanvas", "paused", paused);
        Phone.frames(2);
    }

    /**
     * x and y are a column and a row; cells outside the 64-wide map read as wall (20).
     */
    static int tile(int x, int y) throws Exception {
        return (Integer) Phone.call("GameCanvas", "getTile", x, y);
    }

    static void setTile(int x, int y, int value) throws Exception {
        Phone.call("GameCanvas", "setTile", x, y, value);
    }

    /**
     * sampleTiles returns the vertical correction for the hero's feet and sets Actor.onSolid.
     */
    static int sample() throws Exception {
        return (Integer) Phone.call(Phone.hero(), "sampleTiles");
    }

    static boolean onSolid() {
        return (Boolean) Phone.get("Actor", "onSolid");
    }

    @Test
    public void collisionSamplingReadsTheTilesUnderTheFeet() throws Exception {
        Phone.playLevel(0);
        hold(true);
        // Column -1 and column 64 are both off the map, so both read as wall.
        assertEquals(20, tile(-1, 5));
        assertEquals(20, tile(64, 5));
        assertEquals(0, tile(4, 27));
        Phone.placeHero(36, FEET + 3);
        // Feet 3 pixels into the ground row give a correction of 3.
        assertEquals(3, sample());
        assertTrue(onSolid());
        // Value 18 under the feet does not count as solid, and neither does an empty cell.
        setTile(4, 28, 18);
        sample();
        assertFalse(onSolid());
        setTile(4, 28, 0);
        sample();
        assertFalse(onSolid());
    }

    @Test
    public void slopesSinkTheFeetAndWallsPushOut() throws Exception {
        Phone.playLevel(0);
        hold(true);
        // x 38 is 6 pixels into column 4, so the three tile values give -3, -12 and -6 at that
        // point.
        Phone.placeHero(38, FEET);
        setTile(4, 28, 14);
        assertEquals(-3, sample());
        setTile(4, 28, 25);
        assertEquals(-12, sample());
        setTile(4, 28, 12);
        assertEquals(-6, sample());
        setTile(4, 28, 20);
        for (int y = 24; y <= 27; y++) {
            setTile(3, y, 20);
        }
        Phone.placeHero(36, FEET);
        Phone.call(Phone.hero(), "resolveCollisions", true);
        // The hero's body runs from 9 left to 5 right of his x; at 36 his left edge (27) is inside
        // the wall in column 3 (x 24 to 31). He is pushed to 41, left edge 32.
        assertEquals(41, Phone.heroInt("posX"));
        assertEquals(32, Phone.at(Phone.hero(), "bounds", 0));
        for (int y = 24; y <= 27; y++) {
            setTile(3, y, 0);
            setTile(5, y, 20);
        }
        Phone.placeHero(38, FEET);
        Phone.call(Phone.hero(), "resolveCollisions", true);
        // Wall in column 5 starts at x 40; at 38 the right edge is 43, so he is pushed to 34,
        // right edge 39.
        assertEquals(34, Phone.heroInt("posX"));
        assertEquals(39, Phone.at(Phone.hero(), "bounds", 2));
    }

    @Test
    public void fallDamageCostsOnePerTileBeyondEight() throws Exception {
        Phone.playLevel(0);
        hold(true);
        Object hero = Phone.hero();
        byte[] stats = (byte[]) Phone.get("Actor", "stats");
        Phone.placeHero(36, FEET);
        sample();
        // Setting groundY as the start of a fall: 56 pixels is seven tiles and costs nothing.
        Phone.set("Actor", "groundY", FEET - 56);
        Phone.call(hero, "startRebound");
        assertEquals(0, Phone.heroInt("state"));
        // Eight tiles (64 pixels) gives the landing state 15 but no loss.
        Phone.set("Actor", "groundY", FEET - 64);
        Phone.call(hero, "startRebound");
        assertEquals(15, Phone.heroInt("state"));
        assertEquals(15, stats[3]);
        // Twelve tiles is four beyond eight: 15 − 4 = 11. 200 pixels is 25 tiles, 17 beyond, and
        // health reads 0.
        Phone.set("Actor", "groundY", FEET - 96);
        Phone.call(hero, "startRebound");
        assertEquals(11, stats[3]);
        Phone.set("Actor", "groundY", FEET - 200);
        Phone.call(hero, "startRebound");
        assertEquals(0, stats[3]);
    }

    /**
     * Fills the first four timers with the loop held, opens the results state, then lets the loop
     * run until every line is shown; timer 4 is then the score.
     */
    static int results(int items, int restarts, int hits, int seconds) throws Exception {
        hold(true);
        int[] timers = (int[]) Phone.get("GameCanvas", "timers");
        timers[0] = items;
        timers[1] = restarts;
        timers[2] = hits;
        timers[3] = seconds * 1000;
        Phone.call("GameCanvas", "setState", 15);
        hold(false);
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "stateTicks") > 21, 3000);
        return timers[4];
    }

    @Test
    public void resultsScoreByItemsRestartsHitsAndTimeBand() throws Exception {
        Phone.set("GameCanvas", "difficulty", (byte) 1);
        Phone.playLevel(0);
        // At difficulty 1 the same run scores 1350 at 300 s, 1300 at 400 s and 1250 at 599 s; at
        // 600 s it falls to 850.
        assertEquals(1300, results(10, 2, 5, 400));
        assertEquals(1350, results(10, 2, 5, 300));
        assertEquals(1250, results(10, 2, 5, 599));
        assertEquals(850, results(10, 2, 5, 600));
        assertEquals(0, results(1, 9, 0, 700));
    }

    @Test
    public void finishingKeepsTheBestScoreInItsSlotAndCapsUnlocking() throws Exception {
        Phone.set("GameCanvas", "difficulty", (byte) 2);
        Phone.set("GameCanvas", "unlockedLevels", 6);
        Phone.playLevel(2);
        byte[] save = (byte[]) Phone.get("GameCanvas", "saveData");
        // The slot is 32 + 12 × difficulty + 2 × level: difficulty 2, level 2 gives 60.
        Phone.call("GameCanvas", "writeShort", save, 32 + 2 * 12 + 2 * 2, (short) 9999);
        results(0, 0, 0, 10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        // A 9999 already in the slot outlives a worse run, and six unlocked levels stay six.
        assertEquals(9999, (save[60] & 0xff) | save[61] << 8);
        assertEquals(6, Phone.get("GameCanvas", "unlockedLevels"));
        assertEquals(5, save[13]);
        assertEquals(2, save[8]);
        results(0, 0, 0, 10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        // Finishing the next level writes its score, 800, to the slot two bytes on (62).
        assertEquals(800, (save[62] & 0xff) | save[63] << 8);
    }

    @Test
    public void messageLabelsFollowTheFirstCharacterAndSingleTextsShowWhole() throws Exception {
        Phone.playLevel(1);
        Phone.placeHero(52, FEET);
        // x 52 is the market's message trigger; its first text begins with a character that
        // becomes the label.
        Phone.waitFor(() -> "{Guard:}Halt! Nobody crosses the market after dark.".equals(Phone.get("GameCanvas", "hudLine")), 3000);
        Phone.frames(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> ((String) Phone.get("GameCanvas", "hudLine")).startsWith("{Letter:}Meet me"), 2000);
        Phone.frames(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "messageTicks") == 0, 2000);
        hold(true);
        // Pointing the chain at text 2 alone, with nothing pending, shows that text whole with its
        // leading '5' kept; the key '5' then closes it and the index goes back to -1.
        Phone.set("GameCanvas", "messageIndex", 2);
        Phone.set("GameCanvas", "messagePending", -1);
        Phone.set("GameCanvas", "messageTicks", 1);
        hold(false);
        Phone.waitFor(() -> "5Meet me past the stalls. The floor there is rotten, mind your step.".equals(Phone.get("GameCanvas", "hudLine")), 2000);
        Phone.press('5');
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "messageTicks") == 0, 2000);
        assertEquals(-1, Phone.get("GameCanvas", "messageIndex"));
    }

    @Test
    public void menuStackReturnsToTheOpeningItemAndDialogsStartOnTheirDefault() throws Exception {
        Phone.set("GameCanvas", "unlockedLevels", 2);
        MenuJobsTest.select(1);
        Phone.waitFor(() -> MenuJobsTest.menuScreen() == 3, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MenuJobsTest.menuScreen() == 1, 2000);
        Phone.frames(2);
        // Backing out of a submenu restores the cursor on the item that opened it.
        assertEquals(1, Phone.get("GameCanvas", "menuCursor"));
        MenuJobsTest.select(0);
        Phone.waitFor(() -> MenuJobsTest.menuScreen() == 5, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MenuJobsTest.menuScreen() == 1, 2000);
        // After backing out twice the stack is empty, depth -1.
        assertEquals(-1, Phone.get("GameCanvas", "stackDepth"));
        MenuJobsTest.select(6);
        Phone.frames(2);
        // A yes-or-no dialog starts on No (1); confirming No returns to the item that opened it
        // (6).
        assertEquals(1, Phone.get("GameCanvas", "menuCursor"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.get("GameCanvas", "menuCursor"));
        Phone.playLevel(0);
        ((byte[]) Phone.get("Actor", "stats"))[3] = 0;
        Phone.waitFor(() -> Phone.state() == 12, 4000);
        Phone.frames(2);
        // The continue dialog after death starts on its first choice.
        assertEquals(0, Phone.get("GameCanvas", "menuCursor"));
    }

    static void pauseItem(int cursor) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 14, 2000);
        MenuJobsTest.select(cursor);
    }

    @Test
    public void pauseMenuHelpReturnsThereAndMainMenuAndQuitAskFirst() throws Exception {
        Phone.playLevel(0);
        // Pause item 3 opens help (state 5), and back returns to the pause menu.
        pauseItem(3);
        Phone.waitFor(() -> Phone.state() == 5, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 14, 2000);
        MenuJobsTest.select(4);
        Phone.frames(2);
        // Item 4 (main menu) asks first; confirming the default No stays in the pause menu, while
        // Up then confirm leaves to state 2.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(14, Phone.state());
        MenuJobsTest.select(4);
        Phone.frames(2);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 2, 2000);
        Phone.playLevel(0);
        // Item 5 asks too; Yes ends the program.
        pauseItem(5);
        Phone.frames(2);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> !Phone.isRunning(), 3000);
    }

    static int camera(String axis) {
        return (Integer) Phone.get("GameCanvas", "camera" + axis);
    }

    @Test
    public void cameraClampsToTheWorld() throws Exception {
        Phone.playLevel(0);
        Phone.placeHero(20, FEET);
        assertEquals(0, camera("X"));
        Phone.placeHero(470, FEET);
        // The camera's x stops at the world width, 64 × 8, less the 176-pixel screen: 336.
        assertEquals(64 * 8 - 176, camera("X"));
        assertEquals(FEET - 108, camera("Y"));
    }

    @Test
    public void cameraMarkersLimitAnchorAndSnap() throws Exception {
        Phone.playLevel(3);
        // x 244 is under the two markers at column 30; the camera's y then settles at 95.
        Phone.placeHero(244, FEET);
        Phone.waitFor(() -> camera("Y") == 255 - 160, 2000);
        Phone.placeHero(262, FEET);
        // The marker at column 32 has an x offset of 60, so the camera's x follows the hero's x
        // less 60, within a pixel while it moves.
        Phone.waitFor(() -> Math.abs(camera("X") - (262 - 60)) <= 1, 3000);
        assertTrue(findMarker(3) != null);
        Phone.placeHero(326, FEET);
        // Moving past the mode-3 marker at column 40 removes it.
        Phone.waitFor(() -> findMarker(3) == null, 3000);
        Phone.placeHero(30, FEET);
        // The marker at column 2 starts its box 4 right of x 20, so the lowest camera x becomes
        // 24.
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "minCameraX") == 24 && camera("X") == 24, 3000);
    }

    static Object findMarker(int mode) {
        for (Object a : (Object[]) Phone.get("GameCanvas", "actors")) {
            // Type 38 is a camera marker; its mode is compared through targetIndex.
            if (a != null && (Integer) Phone.get(a, "type") == 38 && (Integer) Phone.get(a, "targetIndex") == mode) {
                return a;
            }
        }
        return null;
    }

    static int pixel(Object image, int x, int y) throws Exception {
        int[] rgb = new int[1];
        Phone.call(image, "getRGB", rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void tileMapDrawsBothLayersIntoTheRingBuffer() throws Exception {
        Phone.playLevel(0);
        hold(true);
        Object ring = Phone.get("GameCanvas", "offscreenImage");
        // The ring holds 21 tile rows, so row y is drawn at y % 21. Row 28 wall uses the first
        // front colour; at row 16 the front is empty, so the back shows: column 5 plain wall,
        // column 8 a window (8 % 6 = 2, 16 % 5 = 1).
        assertEquals(0x807060, pixel(ring, 4 * 8 + 1, 28 % 21 * 8 + 1));
        assertEquals(0x404858, pixel(ring, 5 * 8 + 1, 16 % 21 * 8 + 1));
        assertEquals(0x505a6a, pixel(ring, 8 * 8 + 1, 16 % 21 * 8 + 1));
    }

    @Test
    public void packReaderFindsItemsForwardAndBack() throws Exception {
        hold(true);
        Phone.call("GameCanvas", "openResource", "/3");
        // Pack /3 holds level 0 to 2: item 5 is 2 + 3 × 1, the collision of the second level.
        // Reading item 0 then 1 checks seeking backward. Each layer is a width and a height byte
        // before 64 × 50 cells.
        byte[] collision = (byte[]) Phone.call("GameCanvas", "readChunk", 5);
        byte[] back = (byte[]) Phone.call("GameCanvas", "readChunk", 0);
        byte[] actors = (byte[]) Phone.call("GameCanvas", "readChunk", 1);
        Phone.call("GameCanvas", "closeResource");
        assertEquals(2 + 64 * 50, collision.length);
        assertEquals(2 + 64 * 50, back.length);
        assertArrayEquals(new byte[] {64, 50}, new byte[] {collision[0], collision[1]});
        // The first actor record is the hero's, seven values long, type 0.
        assertEquals(7, actors[0]);
        assertEquals(0, actors[1]);
        Phone.call("GameCanvas", "loadStrings", 6);
        assertEquals("The Gate", ((String[][]) Phone.get("GameCanvas", "stringTables"))[6][0]);
        byte[][] music = (byte[][]) Phone.get("GameCanvas", "midiData");
        assertEquals("MThd", new String(music[9], 0, 4, "US-ASCII"));
    }

    @Test
    public void textWrapsPagesAndCentresAndBoxesMirrorWithFacing() throws Exception {
        hold(true);
        Object font = Phone.get("GameCanvas", "font");
        // With no graphics the call only lays out and returns the height; one line's height comes
        // from a single letter.
        int one = (Integer) Phone.call(font, "drawWrapped", null, "A", 88, 0, 17);
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        int height = (Integer) Phone.call(font, "drawWrapped", null, words + "^last", 88, 0, 17);
        int lines = (Integer) Phone.get("Animation", "lineCount");
        assertTrue(lines >= 3);
        assertEquals(lines * one, height);
        // '^' forces a line break, so "last" is always the final line.
        assertEquals("last", ((String[]) Phone.get("Animation", "lines"))[lines - 1]);
        Phone.set("Animation", "wrapWidth", 1000);
        // With a very wide wrap the words fit one line, plus "last"; the width is then set back to
        // 166.
        Phone.call(font, "drawWrapped", null, words + "^last", 88, 0, 17);
        Phone.set("Animation", "wrapWidth", 166);
        assertEquals(2, Phone.get("Animation", "lineCount"));
        Phone.set("Animation", "linesPerPage", 2);
        Phone.set("Animation", "firstLine", 2);
        assertEquals(one, Phone.call(font, "drawWrapped", null, "a^b^c", 88, 0, 17));
        Phone.set("Animation", "linesPerPage", 0);
        Phone.set("Animation", "firstLine", 0);
        Object hero = ((Object[]) Phone.get("GameCanvas", "sprites"))[2];
        int[] box = new int[4];
        Phone.call(hero, "getFrameBox", box, 33, 1, 1, 0, 0, 0);
        // Animation 33's frame 1 carries the sword box 5, −24, 34, −10; facing the other way
        // mirrors it to −34 to −5. Frame 0 has no attack box, so all zeros.
        assertArrayEquals(new int[] {5, -24, 34, -10}, box);
        Phone.call(hero, "getFrameBox", box, 33, 1, 1, 1, 0, 0);
        assertArrayEquals(new int[] {-34, -24, -5, -10}, box);
        Phone.call(hero, "getFrameBox", box, 33, 0, 1, 1, 0, 0);
        assertArrayEquals(new int[4], box);
    }
}
