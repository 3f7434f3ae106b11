/*
 * Runs the game in MicroEmulator's headless runner with all output captured, and shares one
 * PuzzleGameCanvas that tests press keys on and read by reflection. start launches the MIDlet and
 * waits for its canvas, and the startTo helpers step through fixed states. press, place and solve
 * wait on the game's own fields between keys, so they keep pace with its frame loop. faults
 * filters the captured output for exceptions, and assertNothingThrown clears it after each check.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator as the phone does, and presses its keys. */
class Phone {
    /**
     * Codes passed to keyPressed; STAR and POUND are the MIDP codes for '*' and '#'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, STAR = 42, POUND = 35;

    /**
     * Set by start; every helper uses this canvas, so the tests in one class share one game.
     */
    static PuzzleGameCanvas game;

    /* everything printed since start: paint's and run's exceptions land here */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Extra arguments, such as "--rms file", go before the MIDlet's name. */
    static void start(String... options) {
        // Output is redirected before the emulator starts, so errors at startup are captured too.
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        System.setProperty("java.awt.headless", "true");
        // The previous instance is kept so the wait accepts only a newly started MIDlet when start
        // runs twice in one JVM.
        GameMidlet before = GameMidlet.midlet;
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The caller's options go first, and the MIDlet class name must come last.
        args.addAll(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "320",
                "GameMidlet"));
        Headless.main(args.toArray(new String[0]));
        waitFor("canvas shown", () -> GameMidlet.midlet != before
                && Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof PuzzleGameCanvas, 10000);
        // The canvas is taken from the display rather than from GameMidlet's private field.
        game = (PuzzleGameCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    /** From the music prompt through the splash and loading to the main menu. */
    static void startToMenu(boolean music, String... options) {
        start(options);
        // The left soft key chooses music on and the right soft key off; FIRE then takes state 13
        // to state 1.
        waitState(12, 5000);
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitState(13, 15000);
        press(FIRE);
        waitState(1, 2000);
    }

    static void startToMenu() {
        startToMenu(false);
    }

    /** Start, the tutorial skipped with the right soft key, then mode select. */
    static void startToModeSelect(String... options) {
        startToMenu(false, options);
        // On a store with no finished tutorial, FIRE on item 0 leads to state 6, which the right
        // soft key leaves for state 8.
        press(FIRE);
        waitState(6, 5000);
        press(RIGHT_SOFT);
        waitState(8, 5000);
    }

    /** Opens the pause menu and a row: resume, restart, music, help, back to menu. */
    static void pauseRow(int row) {
        press(LEFT_SOFT);
        // Four UPs land on row 0 from any row because the rows clamp, then DOWN counts to the
        // wanted row.
        press(UP, 4);
        press(DOWN, row);
        press(FIRE);
    }

    /** Holds a key until run() has read it (at least one frame), then lets it go. */
    static void press(int key) {
        // Waits up to 300 ms for keyCode to stop equalling the key, which shows run() took it; the
        // 70 ms after release let a frame act before the caller reads fields.
        game.keyPressed(key);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end && (Integer) get("keyCode") == key) {
            sleep(2);
        }
        game.keyReleased(key);
        sleep(70);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void hideNotify() {
        game.hideNotify();
        sleep(130);
    }

    /** Selects a piece with the arrows, picks it up, turns it to its frame, moves it, puts it down. */
    static void place(int piece, int x, int y, int column, int row) {
        // At most four RIGHTs, one lap of the four pieces.
        for (int i = 0; i < 4 && (Integer) get("selectedPiece") != piece; i++) {
            press(RIGHT);
        }
        press(FIRE);
        int[] rect = pieces()[piece];
        // One STAR is enough to change the frame row.
        if (rect[3] != row) {
            press(STAR);
        }
        // At most eight POUNDs, one lap of columns 0 to 7.
        for (int i = 0; i < 8 && rect[2] != column; i++) {
            press(POUND);
        }
        // Fails early, with the printed faults, if the piece is not held or its frame is not the
        // one asked for.
        if (!(Boolean) get("pieceSelecting") || (Integer) get("selectedPiece") != piece || rect[2] != column
                || rect[3] != row) {
            throw new AssertionError("piece " + piece + " not picked up and turned\n" + faults());
        }
        // x first, then y, then FIRE puts the piece down.
        move(rect, 0, x, RIGHT, LEFT);
        move(rect, 1, y, DOWN, UP);
        press(FIRE);
    }

    /** Holds an arrow while the piece is more than a step off, then taps. */
    private static void move(int[] rect, int axis, int target, int plus, int minus) {
        while (rect[axis] != target) {
            int before = rect[axis];
            // The key stays held while each step brings the piece closer and it is still more than
            // keyRepeatStep away, so the growing step cannot carry it far past.
            game.keyPressed(target > before ? plus : minus);
            int last;
            do {
                last = rect[axis];
                int from = last;
                waitFor("piece to move", () -> rect[axis] != from, 1000);
            } while (Math.abs(target - rect[axis]) > (Integer) get("keyRepeatStep")
                    && Math.abs(target - rect[axis]) < Math.abs(target - last));
            game.keyReleased(0);
            // Waiting for keyRepeatCount to reach 0 makes the next press start again at the
            // smallest step.
            waitFor("a frame with no key", () -> (Integer) get("keyRepeatCount") == 0, 1000);
            // Ending farther away than before means this axis's keys act reversed, so they are
            // exchanged for the next round.
            if (Math.abs(target - rect[axis]) > Math.abs(target - before)) {
                // a slot result swapped this axis's keys
                int swap = plus;
                plus = minus;
                minus = swap;
            }
        }
    }

    /** Puts every piece that is not there yet onto the level's configuration. */
    static void solve(int configuration) {
        // Targets are offsets from the level's levelPositions entry plus a frame column and row;
        // pieces already exactly in place are skipped, so a partly solved board needs only the
        // rest.
        int level = (Integer) get("levelIndex");
        int[] origin = ((int[][]) get("levelPositions"))[level];
        int[][] target = ((int[][][][]) get("levelData"))[level][configuration];
        for (int i = 0; i < 4; i++) {
            int[] t = target[i];
            int[] r = pieces()[i];
            if (r[0] != origin[0] + t[0] || r[1] != origin[1] + t[1] || r[2] != t[2] || r[3] != t[3]) {
                place(i, origin[0] + t[0], origin[1] + t[1], t[2], t[3]);
            }
        }
    }

    static int state() {
        return (Integer) get("state");
    }

    static void waitState(int state, long millis) {
        // The message records the state at the moment the wait began.
        waitFor("state " + state + " (now " + state() + ")", () -> state() == state, millis);
    }

    /**
     * Polls every 5 ms; on timeout the faults printed so far go into the error.
     */
    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + faults());
            }
            sleep(5);
        }
    }

    /**
     * A wrong field name becomes an IllegalStateException; arrays come back as the game's own
     * objects, not copies.
     */
    static Object get(String name) {
        try {
            Field f = PuzzleGameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int[][] pieces() {
        return (int[][]) get("pieceRects");
    }

    /** The record the game saved in the store "line". */
    static byte[] record() throws Exception {
        // With false the store is not created, so this throws if the game has not saved yet;
        // record ID 1 is the first record added.
        RecordStore store = RecordStore.openRecordStore("line", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static boolean ended() {
        try {
            // Reads the destroyed field that MIDlet declares in the emulator's classes.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(GameMidlet.midlet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The faults the game printed, leaving out the missing sound device. */
    static String faults() {
        StringBuilder out = new StringBuilder();
        for (String line : printed.toString().split("\n")) {
            // Any line naming Midi, Line or Audio is dropped, even one that comes from the game
            // itself.
            if ((line.contains("Exception") || line.contains("Error")) && !line.contains("Midi")
                    && !line.contains("Line") && !line.contains("Audio")) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /** Fails on what the game threw since the last check. */
    static void assertNothingThrown() {
        String seen = faults();
        // Reset before asserting, so one failure is not reported again by every later check.
        printed.reset();
        org.junit.Assert.assertEquals("", seen);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption becomes unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
