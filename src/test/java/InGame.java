import org.junit.After;
import org.junit.Before;

/** A fresh run of the game for each test, started and taken to the main menu. */
public abstract class InGame {

    /** Feet of a figure standing on the levels' ground (row 28). */
    static final int FEET = 223;

    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }
}
