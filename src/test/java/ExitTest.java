/*
 * Opens main menu item 5, reached because UP wraps from item 0, then backs out with the right soft
 * key. It opens the item again and accepts with the left soft key, which must turn music off and
 * close the player. Only the following right soft key ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 15: exit from the main menu, with music on. */
public class ExitTest {

    @Test
    public void exitPromptStopsMusicAndRightSoftEndsMidlet() {
        Phone.startToMenu(true);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        // The selection is still on item 5, so FIRE brings back state 15.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(19, Phone.state());
        assertFalse((Boolean) Phone.get("musicOn"));
        assertEquals(Player.CLOSED, ((Player) Phone.get("player")).getState());
        assertFalse(Phone.ended());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("MIDlet ended", Phone::ended, 3000);
        Phone.assertNothingThrown();
    }
}
