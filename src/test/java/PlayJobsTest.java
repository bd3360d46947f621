/*
 * Drives the running game through Phone: each test starts or loads a level, places the hero,
 * presses or holds keys, then polls game fields with a time limit in milliseconds until a
 * condition holds. Fields on GameCanvas, Actor and single actors are read and written by name, so
 * the checks follow the game's own numbers for states, timers and save bytes. The three helpers at
 * the top read the hero's health byte and one GameCanvas timer, and hold a key through a wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 10 to 21: play in the levels, run in the emulator from the main menu. */
public class PlayJobsTest extends InGame {


    /**
     * Byte 3 of Actor's stats array is the hero's health; the tests wait for it to drop when hit
     * and write 0 there to kill the hero.
     */
    static int health() {
        return ((byte[]) Phone.get("Actor", "stats"))[3];
    }

    /**
     * One element of GameCanvas.timers; RulesTest.results fills 0 items, 1 restarts, 2 hits and 3
     * time in milliseconds, and reads the score from 4.
     */
    static int timer(int index) {
        return Phone.at("GameCanvas", "timers", index);
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void holdUntil(int code, Phone.Condition condition, long millis) throws Exception {
        Phone.hold(code);
        try {
            Phone.waitFor(condition, millis);
        } finally {
            Phone.release(code);
        }
    }

    @Test
    public void moveWalksStepsUpClimbsAndCrouches() throws Exception {
        Phone.newGame(0);
        Phone.placeHero(90, FEET);
        // A 16-pixel rise in the feet with x past 104 means the hero has stepped up onto the
        // two-row step, whose left edge is at column 13 (x 104).
        holdUntil(Phone.RIGHT, () -> Phone.heroInt("posX") > 104 && Phone.heroInt("posY") == FEET - 16, 4000);
        Phone.placeHero(184, FEET);
        // States 29 and 30 are the climb; the next wait sees him standing (state 0) 32 pixels up,
        // on the four-row wall.
        holdUntil(Phone.RIGHT, () -> Phone.heroInt("state") == 29 || Phone.heroInt("state") == 30, 5000);
        Phone.waitFor(() -> Phone.heroInt("state") == 0 && Phone.heroInt("posY") == FEET - 32, 3000);
        holdUntil(Phone.DOWN, () -> Phone.heroInt("state") == 40, 2000);
        holdUntil(Phone.UP, () -> Phone.heroInt("state") == 0, 2000);
        Phone.frames(2);
        Phone.press(Phone.UP);
        // Feet more than 40 above the ground means the jump lifted him over 8 pixels clear of the
        // wall top.
        Phone.waitFor(() -> Phone.heroInt("posY") < FEET - 40, 2000);
        // Feet rest on the last pixel row of a tile, so posY % 8 == 7 means he has landed on a
        // surface again.
        Phone.waitFor(() -> Phone.heroInt("state") <= 1 && Phone.heroInt("posY") % 8 == 7, 3000);
    }

    @Test
    public void fightGuardHurtsTheHeroAndFallsToTheSword() throws Exception {
        Phone.newGame(0);
        // The arguments match the guard record's type 2 and start state 2 in the level data.
        Object guard = Phone.actor(2, 2);
        Phone.placeHero(312, FEET);
        Phone.waitFor(() -> health() < 15, 8000);
        Phone.waitFor(() -> {
            // The hero's sword box reaches 34 pixels ahead of his feet, so each poll steps right
            // only while the guard is more than 36 away, then swings.
            if ((Integer) Phone.get(guard, "posX") - Phone.heroInt("posX") > 36) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            return timer(0) == 1;
        }, 20000);
        // State 0 is the guard's lying pose in its sprite.
        assertEquals(0, Phone.get(guard, "state"));
    }

    @Test
    public void doorTakesTheHeroToItsMarker() throws Exception {
        Phone.newGame(0);
        // 396 is the door's x (column 49, col * 8 + 4) and 452 its marker's (column 56); state 2
        // is the hero going through.
        Phone.placeHero(396, FEET);
        Phone.frames(3);
        holdUntil(Phone.UP, () -> Phone.heroInt("state") == 2, 2000);
        Phone.waitFor(() -> Phone.heroInt("posX") == 452, 3000);
        assertEquals(FEET, Phone.heroInt("posY"));
    }

    @Test
    public void crumblingFloorBreaksUnderTheHero() throws Exception {
        Phone.playLevel(1);
        Object floor = Phone.actor(1, 4);
        // Before it breaks, the crumbling floor fills its columns of row 28 with wall (20);
        // afterwards the cell reads 0.
        assertEquals(20, Phone.call("GameCanvas", "getTile", 10, 28));
        Phone.placeHero(84, FEET);
        Phone.waitFor(() -> (Integer) Phone.get(floor, "state") == 6, 3000);
        // The pit under the floor is four rows deep, so landing puts his feet 32 pixels lower.
        Phone.waitFor(() -> Phone.heroInt("posY") == FEET + 32, 5000);
        assertEquals(0, Phone.call("GameCanvas", "getTile", 10, 28));
    }

    @Test
    public void plateOpensItsDoor() throws Exception {
        Phone.playLevel(2);
        Object door = Phone.actor(1, 1);
        Phone.placeHero(138, FEET);
        // Standing on the plate at column 16 sets the door it targets to state 2, its open look;
        // Up then takes him to the marker at x 204.
        Phone.waitFor(() -> (Integer) Phone.get(door, "state") == 2, 3000);
        holdUntil(Phone.UP, () -> Phone.heroInt("state") == 2, 2000);
        Phone.waitFor(() -> Phone.heroInt("posX") == 204, 3000);
    }

    @Test
    public void messageChainPagesOnConfirmWhilePlayWaits() throws Exception {
        Phone.newGame(0);
        Phone.placeHero(164, FEET);
        // x 164 is the chained message trigger; messageTicks above zero means a text is on screen.
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "messageTicks") > 0, 2000);
        Phone.frames(3);
        // The text's leading character is shown as a speaker label in braces.
        assertEquals("{Friend:}Welcome back. The guards are out tonight.", Phone.get("GameCanvas", "hudLine"));
        int x = Phone.heroInt("posX");
        Phone.hold(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        // While a message is up, holding Right must not move the hero.
        assertEquals(x, Phone.heroInt("posX"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
        assertTrue(((String) Phone.get("GameCanvas", "hudLine")).startsWith("{Note:}"));
        Phone.frames(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "messageTicks") == 0, 2000);
        assertNull(Phone.get("GameCanvas", "hudLine"));
    }

    @Test
    public void checkpointSavesAndDeathOffersToContinue() throws Exception {
        Phone.newGame(0);
        Phone.placeHero(276, FEET);
        // The save array is read live, so the later wait sees the checkpoint's write as it
        // happens.
        byte[] save = (byte[]) Phone.get("GameCanvas", "saveData");
        // 13 is the checkpoint's id, and bytes 16 and 17 hold its x low byte first.
        Phone.waitFor(() -> save[14] == 13, 2000);
        assertEquals(276, (save[16] & 0xff) | save[17] << 8);
        // A used checkpoint is gone from the actor list.
        assertNull(Phone.actor(7, -1));
        Phone.placeHero(360, FEET);
        ((byte[]) Phone.get("Actor", "stats"))[3] = 0;
        Phone.waitFor(() -> Phone.state() == 12, 4000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        assertEquals(276, Phone.heroInt("posX"));
        // Continuing counts one restart in timer 1 and brings the guard back.
        assertEquals(1, timer(1));
        assertNotNull(Phone.actor(2, -1));
        ((byte[]) Phone.get("Actor", "stats"))[3] = 0;
        Phone.waitFor(() -> Phone.state() == 12, 4000);
        // Down moves the continue dialog to its second choice, which leaves for the main menu
        // (state 2).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 2, 2000);
    }

    @Test
    public void deathZoneAndDeadlyTileOpenTheContinueDialog() throws Exception {
        Phone.playLevel(1);
        // x 444 is the shaft whose bottom holds a death zone; x 340 is the deadly tile, which puts
        // the hero in state 22.
        Phone.placeHero(444, FEET);
        Phone.waitFor(() -> Phone.state() == 12, 6000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        Phone.placeHero(340, FEET);
        Phone.waitFor(() -> Phone.heroInt("state") == 22, 2000);
    }

    @Test
    public void pauseMenuOpensByKeyHidingAndAFrameGap() throws Exception {
        Phone.newGame(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 14, 2000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 8, 2000);
        // Hiding and showing the canvas reopens the pause menu (state 14).
        Phone.call(Phone.canvas, "hideNotify");
        Phone.call(Phone.canvas, "showNotify");
        Phone.waitFor(() -> Phone.state() == 14, 2000);
        Phone.set("GameCanvas", "menuCursor", 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 8, 2000);
        // Moving frameTime four seconds back makes the loop see a long frame gap, which also
        // pauses.
        Phone.set("GameCanvas", "frameTime", System.currentTimeMillis() - 4000);
        Phone.waitFor(() -> Phone.state() == 14, 2000);
        Phone.set("GameCanvas", "menuCursor", 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(2);
        // Restart asks first; Up picks Yes, and the restarted level puts the hero back at his
        // start, x 36.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        assertEquals(36, Phone.heroInt("posX"));
    }

    /** Walks into the level's exit and waits until the results are all shown; returns the score. */
    static int reachExit() throws Exception {
        // x 490 lies in the exit zone (x 484, 16 wide); state 15 is the results screen, shown in
        // full once stateTicks passes 21.
        Phone.placeHero(490, FEET);
        Phone.waitFor(() -> Phone.state() == 15, 2000);
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "stateTicks") > 21, 3000);
        return timer(4);
    }

    @Test
    public void exitShowsResultsAndConfirmLoadsTheNextLevel() throws Exception {
        Phone.newGame(1);
        int score = reachExit();
        assertTrue(score > 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        assertEquals(1, Phone.get("GameCanvas", "levelIndex"));
        assertEquals(2, Phone.get("GameCanvas", "unlockedLevels"));
        byte[] save = (byte[]) Phone.get("GameCanvas", "saveData");
        // The best score is kept at 32 + 12 × difficulty + 2 × level: difficulty 1, level 0 gives
        // bytes 44 and 45.
        assertEquals(score, (save[44] & 0xff) | save[45] << 8);
    }

    @Test
    public void lastLevelPlaysTheCreditsAndUnlocksEveryLevel() throws Exception {
        Phone.playLevel(5);
        reachExit();
        Phone.press(Phone.SOFT_LEFT);
        // State 100 is the credits; confirm is pressed on each poll until the main menu (2) comes
        // back.
        Phone.waitFor(() -> Phone.state() == 100, 3000);
        Phone.waitFor(() -> {
            Phone.press(Phone.SOFT_LEFT);
            return Phone.state() == 2;
        }, 5000);
        assertEquals(6, Phone.get("GameCanvas", "unlockedLevels"));
    }

    @Test
    public void savesKeepProgressAcrossRuns() throws Exception {
        Phone.stop();
        // Pointing user.home at a new temporary folder gives the restarted emulator an empty save
        // store.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        Phone.start("file");
        Phone.toMenu();
        Phone.newGame(2);
        int score = reachExit();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForPlay();
        Phone.stop();
        Phone.start("file");
        Phone.toMenu();
        assertEquals(4, MenuJobsTest.menuScreen());
        assertEquals(2, Phone.get("GameCanvas", "unlockedLevels"));
        assertEquals((byte) 2, Phone.get("GameCanvas", "difficulty"));
        byte[] save = (byte[]) Phone.get("GameCanvas", "saveData");
        // Difficulty 2, level 0: 32 + 24 + 0 = 56.
        assertEquals(score, (save[56] & 0xff) | save[57] << 8);
    }

    @Test
    public void keySequenceUnlocksLevelsAndInPlayGivesFreeMovement() throws Exception {
        // Typed at the menu, 1 0 2 6 unlocks all six levels.
        for (int key : new int[] {'1', '0', '2', '6'}) {
            Phone.press(key);
        }
        assertEquals(6, Phone.get("GameCanvas", "unlockedLevels"));
        Phone.playLevel(5);
        for (int key : new int[] {'1', '0', '2', '6'}) {
            // In play each key waits for the hero to stand (state 0); the same code locks his
            // health so takeDamage returns false.
            Phone.waitFor(() -> Phone.heroInt("state") == 0, 3000);
            Phone.press(key);
        }
        assertTrue((Boolean) Phone.get("Actor", "locked"));
        assertFalse((Boolean) Phone.call("Actor", "takeDamage"));
        Phone.press('*');
        assertTrue((Boolean) Phone.get("Actor", "manualMode"));
        int x = Phone.heroInt("posX");
        holdUntil(Phone.RIGHT, () -> Phone.heroInt("posX") >= x + 100, 2000);
        // With '*' movement is manual and the hero moves in whole 20-pixel steps.
        assertEquals(0, (Phone.heroInt("posX") - x) % 20);
    }

    @Test
    public void musicFollowsScreensWhileSoundIsOn() throws Exception {
        MenuJobsTest.select(2);
        Phone.newGame(0);
        assertEquals(1, Phone.get("GameCanvas", "currentTrack"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.state() == 14, 2000);
        // Pausing stops the music player; the results screen switches to track 3.
        assertNull(Phone.get("GameCanvas", "midiPlayer"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.placeHero(490, FEET);
        Phone.waitFor(() -> Phone.state() == 15, 2000);
        assertEquals(3, Phone.get("GameCanvas", "currentTrack"));
    }

    // As MicroEmulator's window does when it is iconified and restored.
    static void pauseApp(MIDletAccess host) {
        host.pauseApp();
    }

    static void startApp(MIDletAccess host) {
        // MIDletStateChangeException is checked, so it is wrapped to let the call run inside an
        // invokeAndWait Runnable.
        try {
            host.startApp();
        } catch (MIDletStateChangeException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void leavingPausesTheLoopAndReturningResumesTheSameGame() throws Exception {
        MenuJobsTest.select(2);
        Phone.newGame(0);
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        Object hero = Phone.hero();
        // Both calls run on the AWT event thread, as the emulator window would make them.
        EventQueue.invokeAndWait(() -> pauseApp(host));
        assertTrue((Boolean) Phone.get("GameCanvas", "paused"));
        assertNull(Phone.get("GameCanvas", "midiPlayer"));
        int ticks = (Integer) Phone.get("GameCanvas", "stateTicks");
        Phone.frames(4);
        // While paused, stateTicks stays still over four frames; after resuming it moves again
        // with the same hero object and in play state 8.
        assertEquals(ticks, Phone.get("GameCanvas", "stateTicks"));
        EventQueue.invokeAndWait(() -> startApp(host));
        assertFalse((Boolean) Phone.get("GameCanvas", "paused"));
        Phone.frames(4);
        assertTrue((Integer) Phone.get("GameCanvas", "stateTicks") > ticks);
        assertSame(hero, Phone.hero());
        assertEquals(8, Phone.state());
    }
}
