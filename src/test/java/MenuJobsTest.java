/*
 * Drives the screens and menus of the running game: each test starts the MIDlet with in-memory
 * storage and stops it afterwards, then moves between states by key presses or by writing
 * GameCanvas fields and calling setState directly, and checks the menu screen, cursor, saved
 * progress, music player and laid-out text. Unlike InGame tests, each test decides itself whether
 * to go to the menu first, so one can check the opening screens at their own pace. Waits on state
 * or menuScreen fail as timeouts that report the state reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 1 to 9 and 18: the screens and menus around the play, run in the emulator. */
public class MenuJobsTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    static int menuScreen() {
        return (Integer) Phone.get("GameCanvas", "menuScreen");
    }

    /**
     * Writes the cursor directly and taps the left soft key, so the item index is exact whatever
     * the cursor held before.
     */
    static void select(int cursor) throws Exception {
        Phone.set("GameCanvas", "menuCursor", cursor);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** The lines Animation laid out for the text drawn last. */
    static String shownText() {
        // Reads the whole static lines array, not just the first lineCount entries, so entries
        // left from longer earlier texts and nulls (appended as "null") are joined too; the tests
        // only check with contains.
        StringBuilder text = new StringBuilder();
        for (Object line : (Object[]) Phone.get("Animation", "lines")) {
            text.append(line).append(' ');
        }
        return text.toString();
    }

    @Test
    public void startRunsTheFirstScreensToTheMainMenu() throws Exception {
        // The opening screens run with their own timing here, so each of states 21 and 19 gets 10
        // s.
        Phone.waitFor(() -> Phone.state() == 21, 10000);
        Phone.waitFor(() -> Phone.state() == 19, 10000);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 20, 3000);
        assertTrue((Boolean) Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 2, 5000);
        Object[] sprites = (Object[]) Phone.get("GameCanvas", "sprites");
        assertNotNull(sprites[1]);
        assertNotNull(sprites[2]);
        assertEquals(0, Phone.get("GameCanvas", "currentTrack"));
    }

    @Test
    public void newGameChoosesDifficultyAndPlaysLevelOne() throws Exception {
        Phone.toMenu();
        Phone.newGame(2);
        // difficulty is a byte field, so the expected value is cast to byte; a boxed Integer 2
        // would not equal the boxed Byte.
        assertEquals((byte) 2, Phone.get("GameCanvas", "difficulty"));
        assertEquals(0, Phone.get("GameCanvas", "levelIndex"));
        assertEquals("The Harbour", ((String[][]) Phone.get("GameCanvas", "stringTables"))[1][0]);
        // 9 equals Tuning.PLAYER_HEALTH[2], the value listed for difficulty 2.
        assertEquals(9, ((byte[]) Phone.get("Actor", "stats"))[3]);
    }

    @Test
    public void newGameWithProgressAsksToOverwrite() throws Exception {
        Phone.toMenu();
        // Progress is faked by writing unlockedLevels and re-entering state 2 through setState,
        // after which the menu must show screen 4.
        Phone.set("GameCanvas", "unlockedLevels", 3);
        Phone.call("GameCanvas", "setState", 2);
        Phone.waitFor(() -> menuScreen() == 4, 2000);
        // First pass: state 30 is left with the left soft key alone, which must return to screen 4
        // with unlockedLevels still 3.
        select(0);
        Phone.waitFor(() -> Phone.state() == 30, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 2, 2000);
        assertEquals(4, menuScreen());
        assertEquals(3, Phone.get("GameCanvas", "unlockedLevels"));
        // Second pass: UP before the left soft key must lead to screen 5 and reset unlockedLevels
        // to 1.
        select(0);
        Phone.waitFor(() -> Phone.state() == 30, 2000);
        Phone.frames(2);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> menuScreen() == 5, 2000);
        assertEquals(1, Phone.get("GameCanvas", "unlockedLevels"));
    }

    @Test
    public void continueLoadsTheLastUnlockedLevel() throws Exception {
        Phone.toMenu();
        Phone.set("GameCanvas", "unlockedLevels", 3);
        Phone.call("GameCanvas", "setState", 2);
        Phone.waitFor(() -> menuScreen() == 4, 2000);
        select(1);
        Phone.waitForPlay();
        // With 3 levels unlocked, Continue must load index 2, the last of indexes 0 to 2.
        assertEquals(2, Phone.get("GameCanvas", "levelIndex"));
    }

    @Test
    public void selectLevelListsUnlockedLevelsAndLoadsOne() throws Exception {
        Phone.toMenu();
        Phone.set("GameCanvas", "unlockedLevels", 4);
        select(1);
        Phone.waitFor(() -> menuScreen() == 3, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> menuScreen() == 1, 2000);
        select(1);
        Phone.waitFor(() -> menuScreen() == 3, 2000);
        Phone.press(Phone.UP);
        // After one UP the cursor must be 3, the highest index of four unlocked levels, and that
        // level must load.
        assertEquals(3, Phone.get("GameCanvas", "menuCursor"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        assertEquals(3, Phone.get("GameCanvas", "levelIndex"));
    }

    @Test
    public void soundItemSwitchesMusic() throws Exception {
        Phone.toMenu();
        // toMenu leaves sound off, so the first select(2) turns it on and starts track 5; the
        // second turns it off and clears midiPlayer.
        select(2);
        assertTrue((Boolean) Phone.get("GameCanvas", "soundOn"));
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "currentTrack") == 5, 5000);
        assertNotNull(Phone.get("GameCanvas", "midiPlayer"));
        select(2);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundOn"));
        assertEquals(null, Phone.get("GameCanvas", "midiPlayer"));
    }

    @Test
    public void highScoresPageThroughDifficulties() throws Exception {
        Phone.toMenu();
        byte[] save = (byte[]) Phone.get("GameCanvas", "saveData");
        // Writes 700 and 300 at offsets 46 and 48 of saveData; the page must show them inside
        // braces, the marks Animation draws in the highlight colour.
        Phone.call("GameCanvas", "writeShort", save, 32 + 12 + 2, (short) 700);
        Phone.call("GameCanvas", "writeShort", save, 32 + 12 + 4, (short) 300);
        select(3);
        Phone.waitFor(() -> Phone.state() == 4, 2000);
        Phone.press('6');
        Phone.frames(2);
        String page = (String) Phone.get("GameCanvas", "pageText");
        assertTrue(page, page.contains("Normal") && page.contains("{700}") && page.contains("{1000}"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.frames(2);
        assertTrue(((String) Phone.get("GameCanvas", "pageText")).contains("Hard"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 2, 2000);
    }

    @Test
    public void aboutShowsTheVersionAndHelpPages() throws Exception {
        Phone.toMenu();
        select(5);
        Phone.waitFor(() -> Phone.state() == 6, 2000);
        Phone.frames(2);
        assertTrue(shownText(), shownText().contains("Version 1.0.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 2, 2000);
        select(4);
        Phone.waitFor(() -> Phone.state() == 5, 2000);
        Phone.frames(2);
        int pages = (Integer) Phone.get("GameCanvas", "pageCount");
        // Needs more than one page, so a left soft key press can move pageNumber to 1.
        assertTrue(pages > 1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.get("GameCanvas", "pageNumber"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 2, 2000);
    }

    @Test
    public void quitAsksAndEndsTheMidlet() throws Exception {
        Phone.toMenu();
        select(6);
        Phone.frames(2);
        assertTrue((Boolean) Phone.get("GameCanvas", "inSubmenu"));
        // Declining with the left soft key alone must leave state 2; the second time UP comes
        // first, and the MIDlet must end.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, Phone.state());
        select(6);
        Phone.frames(2);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> !Phone.isRunning(), 3000);
    }
}
