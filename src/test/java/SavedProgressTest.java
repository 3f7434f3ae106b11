/*
 * Wins index 0 on a file-backed record store and checks the saved bytes. It then leaves through
 * the menus and starts a second emulator in the same JVM on the same files, checking that the
 * progress is loaded. The record holds 24 unlock flags, levelsCleared, then one best time per
 * level from index 0: 24 + 4 + 24 × 4 = 124 bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Job 17: a win saves the record "line", and the next start reads it back. */
public class SavedProgressTest {

    @Test
    public void winIsSavedAndReadBackAtNextStart() throws Exception {
        // a restart starts a new emulator, so the record store lives in files under a new home
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.startToModeSelect("--rms", "file");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(2, 5000);
        // Index 0 needs only piece 0 at (64, 120) with frame column 0, row 0.
        Phone.place(0, 64, 120, 0, 0);
        Phone.waitFor("win banner", () -> !(Boolean) Phone.get("winPending"), 5000);
        int time = (Integer) Phone.get("mins") * 60 + (Integer) Phone.get("secs");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(2, 5000);

        byte[] data = Phone.record();
        assertEquals(124, data.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        boolean[] unlocked = new boolean[24];
        for (int i = 0; i < 24; i++) {
            unlocked[i] = in.readBoolean();
        }
        assertTrue(unlocked[0] && unlocked[1] && !unlocked[2]);
        assertEquals(1, in.readInt());
        assertEquals(time, in.readInt());
        // Index 1 keeps the default best time of 90.
        assertEquals(90, in.readInt());

        // leave through the pause menu, the main menu's exit and the more-games screen
        Phone.pauseRow(4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(1, 5000);
        // UP wraps to item 5; FIRE gives state 15, the left soft key gives state 19, and the right
        // soft key ends the MIDlet.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("MIDlet ended", Phone::ended, 3000);

        // No startTo helper is used, since the loaded values are readable as soon as the canvas is
        // shown.
        Phone.start("--rms", "file");
        assertTrue(((boolean[]) Phone.get("levelUnlocked"))[1]);
        assertFalse(((boolean[]) Phone.get("levelUnlocked"))[2]);
        assertEquals(1, Phone.get("levelsCleared"));
        assertEquals(time, ((int[]) Phone.get("levelBestTimes"))[0]);
        Phone.assertNothingThrown();
    }
}
