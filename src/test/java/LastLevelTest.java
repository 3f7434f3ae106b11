/*
 * Runs four steps in order on one game started by the class setup. Winning level index 22 loads
 * index 23, and the pause menu opens and closes there. Letting the time run out and retrying
 * restarts the clock, and winning index 23 leads back to state 1. NAME_ASCENDING ordering keeps
 * the steps in sequence, since each begins where the previous one left the game.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9 and the last level (24): going into it, pausing, time-up and finishing it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LastLevelTest {

    @BeforeClass
    public static void start() {
        Phone.startToModeSelect();
        // progress that loadRecords would read, saved with every level unlocked
        Arrays.fill((boolean[]) Phone.get("levelUnlocked"), true);
        Phone.press(Phone.FIRE);
        // FIRE on mode row 0 gives level select, 22 RIGHT presses browse to index 22, and FIRE
        // opens it; the filled levelUnlocked array is what lets it open.
        Phone.press(Phone.RIGHT, 22);
        Phone.press(Phone.FIRE);
        Phone.waitState(2, 5000);
    }

    @After
    public void nothingThrown() {
        Phone.assertNothingThrown();
    }

    static void solveAndConfirm() {
        Phone.solve(0);
        // The confirm key is pressed only once winPending has cleared.
        Phone.waitFor("win banner", () -> !(Boolean) Phone.get("winPending"), 5000);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void a_level23WonLoadsLevel24() {
        assertEquals(22, Phone.get("levelIndex"));
        solveAndConfirm();
        Phone.waitState(2, 5000);
        assertEquals(23, Phone.get("levelIndex"));
        // After loading, the game must stay in state 2 rather than move on by itself.
        Phone.sleep(300);
        assertEquals(2, Phone.state());
    }

    @Test
    public void b_leftSoftPausesLevel24() {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.state());
        assertTrue((Boolean) Phone.get("pausedMenu"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("pausedMenu"));
    }

    @Test
    public void c_timeUpPromptsOrRetries() {
        // The first wait makes sure the bars have started to drain before the long wait for
        // timeUp.
        Phone.waitFor("bars to drain", () -> (Integer) Phone.get("timeBars") < 14, 5000);
        Phone.waitFor("time up", () -> (Boolean) Phone.get("timeUp"), 50000);
        Phone.waitFor("lose banner", () -> !(Boolean) Phone.get("winPending"), 5000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);
        assertFalse((Boolean) Phone.get("timeUp"));
        assertEquals(23, Phone.get("levelIndex"));
        // mins of 0 and secs under 3 show the retry restarted the level clock, not just the level.
        assertEquals(0, Phone.get("mins"));
        assertTrue((Integer) Phone.get("secs") < 3);
    }

    @Test
    public void d_level24WonReturnsToMenuAndHelpStaysThere() {
        solveAndConfirm();
        Phone.waitState(1, 5000);
        // Three DOWNs from item 0 reach help; its back key goes through state 11 to the menu.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.state());
        Phone.waitState(1, 3000);
    }
}
