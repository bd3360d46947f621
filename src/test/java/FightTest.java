/*
 * Plays fights in the running game through Phone: each test starts a game or loads a level, places
 * the hero, taps or holds keys, and polls guard and hero state fields with waitFor until they
 * match or the time limit fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 11's rules: stab from behind, drop from above, block, and the heavy guard's refund and hold. */
public class FightTest extends InGame {


    static int state(Object actor) {
        return (Integer) Phone.get(actor, "state");
    }

    @Test
    public void stabFromBehindDefeatsAGuardAtOnce() throws Exception {
        Phone.newGame(0);
        // The guard is taken while it is in state 2, straight after newGame; actor returns null if
        // no type 2 actor is in that state.
        Object guard = Phone.actor(2, 2);
        Phone.set(Phone.hero(), "facingLeft", true);
        Phone.placeHero(362, FEET);
        // Two frames (140 ms) pass after facing and placing the hero, so the game loop runs at the
        // new spot before FIRE is tapped.
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> state(guard) == 18, 2000);
        assertEquals(0, Phone.get(guard, "health"));
        assertEquals(21, Phone.heroInt("state"));
        Phone.waitFor(() -> PlayJobsTest.timer(0) == 1, 3000);
    }

    @Test
    public void dropOnAGuardFromAboveThenStrike() throws Exception {
        Phone.newGame(0);
        Object guard = Phone.actor(2, 2);
        Phone.placeHero(340, FEET - 48);
        Phone.waitFor(() -> state(guard) == 21 && Phone.heroInt("state") == 46, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> state(guard) == 18 || state(guard) == 0, 2000);
        assertEquals(47, Phone.heroInt("state"));
    }

    @Test
    public void holdingUpInTheStanceBlocksAnAttack() throws Exception {
        Phone.newGame(0);
        Object guard = Phone.actor(2, 2);
        Phone.placeHero(312, FEET);
        Phone.waitFor(() -> Phone.heroInt("state") == 1, 5000);
        Phone.hold(Phone.UP);
        // The finally releases UP even when the wait times out, since hold only sends keyPressed
        // and the key would stay down into teardown.
        try {
            Phone.waitFor(() -> state(guard) == 15, 8000);
        } finally {
            Phone.release(Phone.UP);
        }
        assertEquals(4, Phone.heroInt("state"));
    }

    @Test
    public void heavyGuardShrugsOffAHitThatWouldHalveIt() throws Exception {
        Phone.playLevel(2);
        Object guard = Phone.actor(2, -1);
        assertTrue(state(guard) >= 25);
        Phone.placeHero(372, FEET);
        // Each poll taps RIGHT while the guard is more than 36 pixels right of the hero, then taps
        // FIRE, each tap blocking about 210 ms.
        Phone.waitFor(() -> {
            if ((Integer) Phone.get(guard, "posX") - Phone.heroInt("posX") > 36) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            return state(guard) == 31;
        }, 15000);
        assertEquals(80, Phone.get(guard, "health"));
    }

    @Test
    public void heavyGuardShowsOnePromptWhileItHoldsTheHero() throws Exception {
        Phone.playLevel(2);
        Object guard = Phone.actor(2, -1);
        Phone.placeHero(372, FEET);
        Phone.waitFor(() -> {
            if (state(guard) == 32 && Phone.get(guard, "held") != null) {
                Phone.press(Phone.DOWN);
            }
            return state(guard) == 34;
        }, 15000);
        // Samples the held object every 5 ms while the guard stays in state 34; the set keeps each
        // distinct minion once, so one minion seen many times in state 9 counts once.
        Set<Object> prompts = new HashSet<>();
        while (state(guard) == 34) {
            Object minion = Phone.get(guard, "held");
            if (minion != null && state(minion) == 9) {
                prompts.add(minion);
            }
            Thread.sleep(5);
        }
        assertEquals(1, prompts.size());
    }
}
