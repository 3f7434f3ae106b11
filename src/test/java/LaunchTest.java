/*
 * Walks one launched game through the music prompt, splash and loading into the main menu, then
 * opens items 1, 3, 4 and 2 in turn. The tests share that game and run in name order, so each one
 * ends with UP presses that put the selection back on item 0 for the next. The @After check fails
 * on any exception the game printed during a step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 11, 12, 13 and 14: the launch with music on, then the main menu and its items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void nothingThrown() {
        Phone.assertNothingThrown();
    }

    /**
     * Reads the player field afresh each time, so it sees whatever Player the canvas holds now.
     */
    static int playerState() {
        return ((Player) Phone.get("player")).getState();
    }

    /** Opens main menu item i from item 0. */
    static void open(int item) {
        // Assumes the selection starts on item 0.
        Phone.press(Phone.DOWN, item);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_launchWithMusicThroughSplashToMenu() {
        Phone.waitState(12, 5000);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("musicOn"));
        assertEquals(17, Phone.state());
        // A tickCounter of at most 55 right after the choice means the splash is still running; by
        // state 13 it has passed 55.
        assertTrue("splash", (Integer) Phone.get("tickCounter") <= 55);
        Phone.waitState(13, 15000);
        assertTrue((Integer) Phone.get("tickCounter") > 55);
        assertEquals(Player.STARTED, playerState());
        // Key 8 (MIDP code 56) also takes state 13 to the menu.
        Phone.press(56);
        assertEquals(1, Phone.state());
    }

    @Test
    public void b_menuSelectionWraps() {
        assertEquals(0, Phone.get("mainMenuItem"));
        Phone.press(Phone.UP);
        // UP from item 0 wraps to 5, and key 8 from item 5 wraps back to 0.
        assertEquals(5, Phone.get("mainMenuItem"));
        Phone.press(56);
        assertEquals(0, Phone.get("mainMenuItem"));
        // Two presses of key 8 reach item 2, and key 2 (code 50) steps back, leaving menuIndex at
        // 1.
        Phone.press(56, 2);
        Phone.press(50);
        assertEquals(1, Phone.get("menuIndex"));
        Phone.press(Phone.UP);
    }

    @Test
    public void c_musicToggle() {
        open(1);
        // LEFT is pressed only after musicToggleDone is set, so the panel is ready to read it.
        Phone.waitFor("music panel", () -> (Boolean) Phone.get("musicToggleDone"), 2000);
        Phone.press(Phone.LEFT);
        assertFalse((Boolean) Phone.get("musicOn"));
        assertNotEquals(Player.STARTED, playerState());
        // Key 6 (code 54) turns music back on and starts the player again.
        Phone.press(54);
        assertTrue((Boolean) Phone.get("musicOn"));
        assertEquals(Player.STARTED, playerState());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("showMusicToggle"));
        // Undoes the earlier DOWN so the next test starts from item 0.
        Phone.press(Phone.UP);
    }

    @Test
    public void d_helpScrollsAndReturns() {
        open(3);
        assertEquals(3, Phone.state());
        // Help lines must fit 190 px; scrollY then falls by itself over time, and DOWN makes it
        // rise instead.
        assertWrapped((String[]) Phone.get("helpLines"), 190);
        int y = (Integer) Phone.get("scrollY");
        Phone.sleep(200);
        assertTrue("scrolls up the screen", (Integer) Phone.get("scrollY") < y);
        Phone.press(Phone.DOWN);
        y = (Integer) Phone.get("scrollY");
        Phone.sleep(200);
        assertTrue("down reverses it", (Integer) Phone.get("scrollY") > y);
        Phone.press(50);
        assertTrue((Boolean) Phone.get("scrollDown"));
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key passes through state 11 before reaching state 1.
        assertEquals(11, Phone.state());
        Phone.waitState(1, 3000);
        Phone.press(Phone.UP, 3);
    }

    @Test
    public void e_about() {
        open(4);
        assertEquals(4, Phone.state());
        assertWrapped((String[]) Phone.get("aboutLines"), 195);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.state());
        Phone.waitState(1, 3000);
        Phone.press(Phone.UP, 4);
    }

    static void assertWrapped(String[] lines, int width) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assertTrue(lines.length > 3);
        for (String line : lines) {
            // A line may overrun the width by one charWidth of the escaped character, so a wrap
            // that breaks one character late still passes.
            assertTrue(line, font.stringWidth(line) <= width + font.charWidth('\u597d'));
        }
    }

    @Test
    public void f_moreGamesBackThenPortalEndsMidlet() {
        open(2);
        assertEquals(19, Phone.state());
        // Item 2 opens state 19 with netPrompt set, and the right soft key declines it.
        assertTrue((Boolean) Phone.get("netPrompt"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        // Key 5 (code 53) reopens item 2; the left soft key then ends the MIDlet, and the portal
        // request shows up in the captured output.
        Phone.press(53);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("MIDlet ended", Phone::ended, 3000);
        Phone.waitFor("portal request", () -> Phone.printed.toString().contains(
                "http://games.portal.example/go"), 3000);
    }
}
