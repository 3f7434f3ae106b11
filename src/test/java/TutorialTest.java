/*
 * On a fresh store, FIRE on menu item 0 opens state 6 with a map image, and each press steps
 * handIndex until the sixth press ends it in mode select. Ending it clears tutorialPending and
 * saves the 124-byte record. Mode select then clamps between rows 0 and 1: row 0 opens level
 * select outside story mode, and row 1 opens state 7 for index 0 in story mode.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4: the tutorial on the first start, then mode select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    @After
    public void nothingThrown() {
        Phone.assertNothingThrown();
    }

    @Test
    public void a_tutorialStepsTipsAndEndsInModeSelect() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5000);
        assertNotNull(Phone.get("levelMapImage"));
        for (int tip = 1; tip <= 5; tip++) {
            // Key 5 and FIRE alternate, so both are shown to advance the tip.
            Phone.press(tip % 2 == 0 ? Phone.FIRE : 53);
            assertEquals(tip, Phone.get("handIndex"));
            assertEquals(6, Phone.state());
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(8, 5000);
        assertFalse((Boolean) Phone.get("tutorialPending"));
        assertEquals(124, Phone.record().length);
    }

    @Test
    public void b_modeSelectRowsLeadOn() {
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("modeIndex"));
        Phone.press(Phone.DOWN, 2);
        assertEquals(1, Phone.get("modeIndex"));
        Phone.press(50);
        assertEquals(0, Phone.get("modeIndex"));
        // Back in the menu, item 0 now skips the tutorial and goes straight to state 8.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals("tutorial done: straight to mode select", 8, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.state());
        assertFalse((Boolean) Phone.get("isStoryMode"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(8, 3000);
        // Key 8 moves to row 1, and key 5 chooses it.
        Phone.press(56);
        Phone.press(53);
        Phone.waitState(7, 5000);
        assertTrue((Boolean) Phone.get("isStoryMode"));
        assertEquals(0, Phone.get("levelIndex"));
    }
}
