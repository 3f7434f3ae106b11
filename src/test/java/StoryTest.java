/*
 * Plays story mode with music on, on one shared game. Hiding the canvas during the splash closes
 * the player and shows state 18 until a key is pressed. Story levels open in state 7, where a slot
 * result changes the time limit, swaps a pair of arrow keys or changes scrollLimit and scrollStep.
 * A win leads to the next level's slot, and hiding during play stops music while the hidden time
 * is added to pausedTotal.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 8 and 16 in story mode, with music on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.waitState(12, 5000);
        Phone.press(Phone.LEFT_SOFT);
    }

    @After
    public void nothingThrown() {
        Phone.assertNothingThrown();
    }

    static int playerState() {
        Player player = (Player) Phone.get("player");
        // A null player counts as CLOSED, because hiding during the splash leaves the field null.
        return player == null ? Player.CLOSED : player.getState();
    }

    @Test
    public void a_interruptedSplashClosesMusicAndGoesOn() {
        assertTrue((Integer) Phone.get("tickCounter") <= 55);
        // hideNotify during the splash gives state 18 with no player, and FIRE resumes the splash
        // in state 17.
        Phone.hideNotify();
        assertEquals(18, Phone.state());
        assertNull(Phone.get("player"));
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.state());
        Phone.waitState(13, 15000);
        Phone.press(Phone.FIRE);
        // The store is new, so FIRE on item 0 shows state 6 again; DOWN and FIRE then choose mode
        // row 1, which opens state 7.
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(8, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 5000);
    }

    @Test
    public void b_slotSpinStopsAndAppliesResult() {
        for (int spin = 0; spin < 3; spin++) {
            if (spin > 0) {
                // Each later spin restarts the level, which brings back state 7 for a fresh spin.
                Phone.pauseRow(1);
                Phone.press(Phone.LEFT_SOFT);
                Phone.waitState(7, 5000);
            }
            // The limit is read before spinning so the change can be checked.
            int limit = ((int[]) Phone.get("levelTimeLimits"))[0];
            Phone.press(Phone.FIRE);
            assertTrue((Boolean) Phone.get("slotSpinning"));
            Phone.press(53);
            assertTrue((Boolean) Phone.get("slotStopped"));
            int result = (Integer) Phone.get("slotResult");
            Phone.press(Phone.FIRE);
            assertEquals(2, Phone.state());
            // Result 0 adds 10 and result 1 takes 10 off the limit, 2 swaps up and down, 3 swaps
            // left and right, 4 gives scroll 800 and 20, 5 gives 240 and 10, and other results
            // keep 400 and 15. With a limit of 100, result 1 expects "90 false false 400 15".
            int[] times = { limit + 10, limit - 10 };
            String expected = (result < 2 ? times[result] : limit) + " " + (result == 2) + " "
                    + (result == 3) + " " + (result == 4 ? "800 20" : result == 5 ? "240 10" : "400 15");
            assertEquals("result " + result, expected, ((int[]) Phone.get("levelTimeLimits"))[0] + " "
                    + Phone.get("upDownSwapped") + " " + Phone.get("leftRightSwapped") + " "
                    + Phone.get("scrollLimit") + " " + Phone.get("scrollStep"));
        }
    }

    @Test
    public void c_storyWinGoesOnThroughSlot() {
        Phone.solve(0);
        assertTrue((Boolean) Phone.get("gameOver"));
        Phone.waitFor("win banner", () -> !(Boolean) Phone.get("winPending"), 5000);
        // Confirming a story win goes to the slot for levelIndex 1, not straight into play.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(7, 5000);
        assertEquals(1, Phone.get("levelIndex"));
    }

    @Test
    public void d_interruptionStopsMusicAndPausesTime() {
        Phone.hideNotify();
        assertEquals(18, Phone.state());
        // FIRE leaves state 18 for state 7, and three FIREs spin, stop and start play.
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.state());
        Phone.press(Phone.FIRE, 3);
        assertEquals(2, Phone.state());
        long paused = (Long) Phone.get("pausedTotal");
        Phone.hideNotify();
        assertEquals(18, Phone.state());
        assertNotEquals(Player.STARTED, playerState());
        Phone.sleep(1000);
        // Key 5 resumes play with the player started again, and the 1000 ms spent hidden must be
        // in pausedTotal.
        Phone.press(53);
        assertEquals(2, Phone.state());
        assertEquals(Player.STARTED, playerState());
        assertTrue("hidden time not counted", (Long) Phone.get("pausedTotal") >= paused + 1000);
    }
}
