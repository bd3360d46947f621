/*
 * Checks level objects against the hero in a running game: each test loads a level with playLevel,
 * places the hero's feet, taps or holds keys until a state shows, and polls fields of objects
 * found by type through Phone.actor or by id through findActorById. Several tests chain objects on
 * one level, so later steps start where earlier ones left the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12 by level: what each object does when the hero meets it. */
public class LevelObjectsTest extends InGame {


    static int state(Object actor) {
        return (Integer) Phone.get(actor, "state");
    }

    /**
     * Phone.call picks the first declared findActorById with one parameter; the tests read a null
     * result as the object being removed.
     */
    static Object byId(int id) throws Exception {
        return Phone.call("GameCanvas", "findActorById", id);
    }

    static void waitHero(int state, long millis) throws Exception {
        Phone.waitFor(() -> Phone.heroInt("state") == state, millis);
    }

    @Test
    public void breakableRevealsAPickupTrapCatchesAndFadeDoorsJoin() throws Exception {
        Phone.playLevel(2);
        // flags & 0xa0 keeps bits 0x80 and 0x20: the pickup starts with both set and must have
        // neither once object 10 is gone.
        Object pickup = byId(11);
        assertEquals(0xa0, (Integer) Phone.get(pickup, "flags") & 0xa0);
        Phone.placeHero(56, FEET);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> byId(10) == null, 3000);
        assertEquals(0, (Integer) Phone.get(pickup, "flags") & 0xa0);
        Phone.placeHero(76, FEET);
        waitHero(48, 2000);
        Phone.placeHero(244, FEET - 40);
        waitHero(28, 3000);
        waitHero(32, 3000);
        // Taps '5' on each poll until the hero is in neither state 28 nor 32; each tap blocks
        // about 210 ms, so the 4 s limit allows under 20 taps.
        Phone.waitFor(() -> {
            Phone.press('5');
            return Phone.heroInt("state") != 28 && Phone.heroInt("state") != 32;
        }, 4000);
        Phone.waitFor(() -> Phone.heroInt("posX") > 255 && Phone.heroInt("state") <= 1, 4000);
        Phone.placeHero(284, FEET);
        Phone.frames(2);
        PlayJobsTest.holdUntil(Phone.UP, () -> Phone.heroInt("state") == 2, 2000);
        assertEquals(103, Phone.get("GameCanvas", "fadeTarget"));
        // The hero must still be at x 284 when fadeHeight reaches 103, and reach x 340 before
        // fadeHeight returns to 0, so the move falls inside the full fade.
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "fadeHeight") == 103, 3000);
        assertEquals(284, Phone.heroInt("posX"));
        Phone.waitFor(() -> Phone.heroInt("posX") == 340, 2000);
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "fadeHeight") == 0, 3000);
    }

    @Test
    public void zipLineCarriesTheHeroDownAlongItsDrawnLine() throws Exception {
        Phone.playLevel(3);
        Phone.placeHero(70, FEET - 32);
        PlayJobsTest.holdUntil(Phone.RIGHT, () -> Phone.heroInt("state") == 60, 3000);
        assertTrue((Boolean) Phone.get("GameCanvas", "lineVisible"));
        // posY is taken when state 60 begins; y grows downward, so a larger posY past x 120 means
        // the hero went down.
        int y = Phone.heroInt("posY");
        Phone.waitFor(() -> Phone.heroInt("posX") > 120, 2000);
        assertTrue(Phone.heroInt("posY") > y);
        Phone.waitFor(() -> Phone.heroInt("state") != 60 && Phone.heroInt("posY") == FEET, 3000);
    }

    @Test
    public void hookSwingsDownAndPoleHoldsTheHero() throws Exception {
        Phone.playLevel(3);
        Phone.placeHero(366, FEET - 32);
        PlayJobsTest.holdUntil(Phone.RIGHT, () -> Phone.heroInt("state") == 44, 3000);
        waitHero(45, 2000);
        Phone.waitFor(() -> Phone.heroInt("posY") == FEET && Phone.heroInt("posX") > 400, 3000);
        // Same level again: standing at x 228, UP is held until state 25 or 23, and the carried
        // object must be type 3.
        Phone.placeHero(228, FEET);
        Phone.frames(2);
        PlayJobsTest.holdUntil(Phone.UP, () -> Phone.heroInt("state") == 25 || Phone.heroInt("state") == 23, 2000);
        assertEquals(3, Phone.get(Phone.get(Phone.hero(), "carried"), "type"));
    }

    @Test
    public void beamHoldsTheHeroThenCollapses() throws Exception {
        Phone.playLevel(4);
        Object beam = Phone.actor(43, -1);
        Phone.placeHero(118, FEET);
        PlayJobsTest.holdUntil(Phone.RIGHT, () -> Phone.heroInt("state") == 62, 3000);
        assertEquals(Phone.get(beam, "posX"), Phone.heroInt("posX"));
        // Beam state 18 or 21 must show first; only then is hero state 66 or 64 awaited.
        Phone.waitFor(() -> state(beam) == 18 || state(beam) == 21, 5000);
        Phone.waitFor(() -> Phone.heroInt("state") == 66 || Phone.heroInt("state") == 64, 3000);
    }

    @Test
    public void blockHazardDropSpotAndRemovalTrigger() throws Exception {
        Phone.playLevel(1);
        Object block = Phone.actor(3, 0);
        int x = (Integer) Phone.get(block, "posX");
        Phone.placeHero(112, FEET);
        PlayJobsTest.holdUntil(Phone.RIGHT, () -> (Integer) Phone.get(block, "posX") > x + 8, 3000);
        assertEquals(39, Phone.heroInt("state"));
        Phone.placeHero(222, FEET);
        Phone.waitFor(() -> Phone.heroInt("state") == 6, 3000);
        // Looked up after the hero reaches state 6, since actor(4, 1) finds only a type 4 object
        // that is in state 1 at that moment.
        Object hazard = Phone.actor(4, 1);
        Phone.placeHero(222, FEET);
        Phone.waitFor(() -> Phone.heroInt("state") != 6, 3000);
        Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return state(hazard) >= 2;
        }, 4000);
        Phone.placeHero(260, FEET);
        Phone.frames(3);
        PlayJobsTest.holdUntil(Phone.DOWN, () -> Phone.heroInt("state") == 67, 2000);
        Phone.waitFor(() -> Phone.heroInt("posY") == FEET + 40, 3000);
        Phone.placeHero(324, FEET);
        Phone.waitFor(() -> byId(14) == null, 2000);
        assertNull(byId(14));
    }
}
