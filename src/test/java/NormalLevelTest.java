/*
 * Plays normal mode on one shared game in name order. The steps cover level select, the pause
 * menu's rows, piece selection, turning and accelerating moves within clamps, and the put-down
 * match tolerance. They finish by winning index 0, solving index 1 and replaying it slower. Each
 * test starts in the state the previous one left, so changing how one test ends breaks the next.
 * view reads the level being browsed, and restart reloads the current level through pause row 1.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 7, 8 and 10 in normal mode, with the rules of moving and matching pieces. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NormalLevelTest {

    @BeforeClass
    public static void start() {
        Phone.startToModeSelect();
        // FIRE on mode row 0 opens level select, state 14.
        Phone.press(Phone.FIRE);
    }

    @After
    public void nothingThrown() {
        Phone.assertNothingThrown();
    }

    static int view() {
        return (Integer) Phone.get("viewIndex");
    }

    static void restart() {
        Phone.pauseRow(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);
    }

    @Test
    public void a_levelSelectBrowsesClampsAndSkipsLocked() {
        assertEquals(14, Phone.state());
        // Index 0 starts with a best time of 90, the same default the saved record holds for
        // unplayed levels.
        assertEquals(90, ((int[]) Phone.get("levelBestTimes"))[0]);
        // LEFT clamps at 0, and key 6 steps to index 1.
        Phone.press(Phone.LEFT);
        assertEquals(0, view());
        Phone.press(54);
        assertEquals(1, view());
        // Index 1 is still locked, so neither the left soft key nor FIRE leaves state 14.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals("locked level 2", 14, Phone.state());
        // 23 RIGHTs stop at the last index, 23, and 23 presses of key 4 (code 52) come back to 0.
        Phone.press(Phone.RIGHT, 23);
        assertEquals(23, view());
        Phone.press(52, 23);
        assertEquals(0, view());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(8, 3000);
        // From mode select, FIRE returns to level select, and the left soft key opens the browsed
        // index 0.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);
        assertEquals(0, Phone.get("levelIndex"));
    }

    @Test
    public void b_pauseMenuRows() {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("pausedMenu"));
        // Pause rows clamp: UP stays on row 0 and five DOWNs stop at row 4, so there are five
        // rows.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("pauseMenuSel"));
        Phone.press(Phone.DOWN, 5);
        assertEquals(4, Phone.get("pauseMenuSel"));
        Phone.press(Phone.UP, 4);
        // Resuming with FIRE on row 0 adds the time spent paused to pausedTotal, so at least the
        // 1000 ms slept must appear.
        long paused = (Long) Phone.get("pausedTotal");
        Phone.sleep(1000);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("pausedMenu"));
        assertTrue("pause not counted", (Long) Phone.get("pausedTotal") >= paused + 1000);

        // Row 1 asks for confirmation in state 9: the right soft key cancels back to the paused
        // game, and the left soft key restarts and closes the pause menu.
        Phone.pauseRow(1);
        assertEquals(9, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
        assertTrue((Boolean) Phone.get("pausedMenu"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);
        assertFalse((Boolean) Phone.get("pausedMenu"));

        // Row 2 opens the music panel: LEFT turns music on, RIGHT off, and the right soft key
        // returns to the pause menu.
        Phone.pauseRow(2);
        assertTrue((Boolean) Phone.get("pausedMusicMenu"));
        Phone.press(Phone.LEFT);
        assertTrue((Boolean) Phone.get("musicOn"));
        Phone.press(Phone.RIGHT);
        assertFalse((Boolean) Phone.get("musicOn"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.get("pausedMenu"));

        // Row 3 opens help, state 3; from the pause menu its back key returns to state 2 instead
        // of going through state 11.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("help from pause returns to the game", 2, Phone.state());

        // Row 4 opens state 16; one right soft key cancels and a second closes the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("pausedMenu"));
    }

    @Test
    public void c_arrowsSelectFramesTurnAndMovesAccelerateWithinClamps() {
        // Starting from piece 0: RIGHT, DOWN and key 6 advance the selection, while key 2, LEFT
        // and key 4 step it back, wrapping between 0 and 3.
        int[] selected = new int[6];
        int[] keys = { Phone.RIGHT, Phone.DOWN, 50, Phone.LEFT, 52, 54 };
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            selected[i] = (Integer) Phone.get("selectedPiece");
        }
        assertArrayEquals(new int[] { 1, 2, 1, 0, 3, 0 }, selected);

        // Key 5 picks up piece 0; piece is the game's own array, so later reads see every frame's
        // update.
        Phone.press(53);
        int[] piece = Phone.pieces()[0];
        // Entries 2 and 3 are the frame column and row: POUND takes column 3 to 4, and STAR gives
        // column 3, row 1.
        Phone.press(Phone.POUND);
        assertArrayEquals(new int[] { 4, 0 }, new int[] { piece[2], piece[3] });
        Phone.press(Phone.STAR);
        assertArrayEquals(new int[] { 3, 1 }, new int[] { piece[2], piece[3] });
        Phone.press(Phone.POUND, 5);
        // Five POUNDs from column 3 go 4, 5, 6, 7 and then wrap to 0.
        assertEquals("column wraps after 7", 0, piece[2]);

        List<Integer> steps = new ArrayList<>();
        // With key 6 held, each move's x step starts at 1 and grows by one every third move.
        Phone.game.keyPressed(54);
        while (steps.size() < 8) {
            int x = piece[0];
            Phone.waitFor("move", () -> piece[0] != x, 1000);
            steps.add(piece[0] - x);
        }
        assertEquals(Arrays.asList(1, 1, 1, 2, 2, 2, 3, 3), steps);
        // Held keys must stop x at 0 and 210 and y at -30 and 230.
        holdUntil(54, () -> piece[0] == 210);
        holdUntil(Phone.LEFT, () -> piece[0] == 0);
        holdUntil(Phone.UP, () -> piece[1] == -30);
        holdUntil(56, () -> piece[1] == 230);
        restart();
    }

    /** Holds the key until done, then for some frames more: the piece must stay at its clamp. */
    static void holdUntil(int key, java.util.function.BooleanSupplier done) {
        // Holding 200 ms past done and then checking done again catches a piece that overshoots
        // its clamp.
        Phone.game.keyPressed(key);
        Phone.waitFor("clamp", done, 8000);
        Phone.sleep(200);
        Phone.game.keyReleased(key);
        assertTrue(done.getAsBoolean());
        Phone.sleep(100);
    }

    @Test
    public void d_putDownMatchesWithin7pxAndExactFrameMirroredPiece0() {
        // pieces 1-3 start on level 1's second configuration; piece 0 belongs at (64, 120),
        // frame column 0 row 0, or mirrored: column 5 row 1
        Phone.place(0, 64 + 8, 120, 5, 1);
        // x is 72, eight past 64, with the mirrored frame, so no match.
        assertFalse("8 px off", (Boolean) Phone.get("gameOver"));
        Phone.place(0, 64, 120, 4, 1);
        // Right spot but column 4 instead of 5, so no match.
        assertFalse("wrong column", (Boolean) Phone.get("gameOver"));
        Phone.place(0, 64 + 7, 120 - 7, 5, 1);
        // 7 px off on both axes with the mirrored frame still matches and ends the level.
        assertTrue("7 px off", (Boolean) Phone.get("gameOver"));
    }

    @Test
    public void e_winGoesOnToNextLevel() throws Exception {
        Phone.waitFor("win banner", () -> !(Boolean) Phone.get("winPending"), 5000);
        // The time shown on the banner must become index 0's best time.
        int time = (Integer) Phone.get("mins") * 60 + (Integer) Phone.get("secs");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);
        assertEquals(1, Phone.get("levelIndex"));
        assertTrue(((boolean[]) Phone.get("levelUnlocked"))[1]);
        assertEquals(1, Phone.get("levelsCleared"));
        assertEquals(time, ((int[]) Phone.get("levelBestTimes"))[0]);
        // Byte 1 of the record is index 1's unlock flag, since the record starts with one flag per
        // level.
        assertEquals("saved: level 2 unlocked", 1, Phone.record()[1]);
    }

    @Test
    public void f_playSolvesLevelOnPutDown() {
        // gameOver and winPending are set as soon as the last piece goes down.
        Phone.solve(0);
        assertTrue((Boolean) Phone.get("gameOver"));
        assertTrue((Boolean) Phone.get("winPending"));
    }

    @Test
    public void g_slowerReplayKeepsBestTime() {
        Phone.waitFor("win banner", () -> !(Boolean) Phone.get("winPending"), 5000);
        int best = ((int[]) Phone.get("levelBestTimes"))[1];
        // Confirms into index 2, then row 4 and the left soft key reach the menu; FIRE, FIRE,
        // RIGHT and FIRE go back through mode select and level select into index 1.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);
        Phone.pauseRow(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(1, 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(2, 5000);
        // Sleeping best + 2 seconds makes the replay slower, so the stored best must not change.
        Phone.sleep((best + 2) * 1000L);
        Phone.solve(0);
        assertTrue((Integer) Phone.get("mins") * 60 + (Integer) Phone.get("secs") > best);
        assertEquals(best, ((int[]) Phone.get("levelBestTimes"))[1]);
    }
}
