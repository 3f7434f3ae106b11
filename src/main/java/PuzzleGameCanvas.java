/*
 * Runs a full-screen MIDP puzzle game as a numbered state machine drawn on a fixed 240x320 canvas.
 * A background thread started by the constructor loops in run: it acts on the last key stored by
 * keyPressed, updates state and flags, then repaints and sleeps so each pass takes at least 60 ms.
 * paint draws the screen for the current state and also advances animation counters, and in state
 * 17 it drives the splash and the stepwise asset loading done by loadStage, where prevState
 * decides which asset group loads and which screen follows. During play the player moves four
 * sprite pieces held in pieceRects, and checkMatch compares them with per-level target layouts in
 * levelData and levelPositions under a time limit. Level unlocks, the cleared count and best times
 * persist in a record store through saveRecords and loadRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class PuzzleGameCanvas extends Canvas implements Runnable {

    /**
     * True while state 19 asks whether to go online; false makes state 19 a promotional screen
     * whose back key ends the main loop. Main-menu item 2 sets it, and state 1 clears it on every
     * frame.
     */
    private boolean netPrompt = false;

    /**
     * Drawn on the music prompt (state 12) and in the splash; state 17 releases it, with the other
     * splash images, once tickCounter passes 55.
     */
    private Image logoImage = null;

    /**
     * Splash backdrop; its width sets where the three splash images are centred.
     */
    private Image bgImage = null;

    private Image cmccImage1 = null;

    private Image cmccImage2 = null;

    /**
     * Shown in place of each final splash image until that image's bounce ends.
     */
    private Image fuzzyImage = null;

    private Image kongImage = null;

    private Image spImage = null;

    /**
     * Backdrop of state 19; loaded by the menu asset group, by main-menu item 2 and again on every
     * frame of state 19.
     */
    private Image gbgImage = null;

    /* startup animation */
    private int tickCounter;

    /* clip line sweep speed */
    private int scrollStep = 10;

    /* clip line sweep bound */
    private int scrollLimit = 240;

    /* about page content */
    private String aboutText = "运营商：Example Co., Ltd.\n开发商：Example Co.\n客服电话：000-00000000\n客服邮箱：service@support.example";

    /* tutorial tips text */
    private String[] tipTexts = { "欢迎进入教程模式 \n跳过教程请按右软键",
            "鼠标所在区域为图形放置区，玩家从此区提取图形。",
            "能量心跳区，当能量为空时心跳停止，游戏失败。",
            "*键-镜面翻转\n#键-顺时针翻转",
            "图形最终放置区！在能量消耗完毕前放满图形！",
            "教程结束！祝您好运！" };

    /* wrapped tutorial tips lines */
    private String[] tipLines;

    /* help page intro */
    private String helpText = "游戏简介：\n升级加点厌倦了？砍怪杀人玩腻了？来吧，欢迎进入《格子陷阱》，色彩绚丽的游戏界面！百般变化的游戏玩法，解放你的头脑，让你在锻炼想象力和理解力的同时得到无限的快乐。心动不如行动，欢迎体验《格子陷阱》。\n操作设置：\n左软键：确定\n右软键：返回\n数字键：5拿起/放下\n数字键：2,8,4,6分别为向上，下，左，右移动\n键盘*键：镜像（左右翻转）\n键盘#键：翻转（顺时针旋转）\n模式介绍：";

    /* slot modifier labels shown in help */
    private String[] modeLabels = { "关卡的间增加10秒", "关卡的间减少10秒",
            "显示目标速度加快", "显示目标速度减慢", "上下移动方向颠倒", "左右移动方向颠倒",
            "普通模式" };

    /**
     * Shared by wrapText and paint, so wrapped lines are measured with the same font they are
     * drawn in.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Row spacing for every block of wrapped text, and the offset of bottom-aligned labels drawn
     * at 320 - fontHeight.
     */
    private final int fontHeight;

    /**
     * Width of one wide character; the right-hand prompt label is placed at 240 - wideCharWidth -
     * 4 so a one-character label ends 4 px from the edge.
     */
    private final int wideCharWidth;

    /**
     * Built by wrapText each time help opens; paint for state 3 reads its length, so it must be
     * set before that state is entered.
     */
    private String[] helpLines;

    /**
     * Built by wrapText when main-menu item 4 opens the about screen (state 4).
     */
    private String[] aboutLines;

    /* per-level time limits */
    private int[] levelTimeLimits;

    /* the limits before any slot result, restored as each attempt loads */
    private int[] baseTimeLimits;

    /* level unlock flags */
    private boolean[] levelUnlocked;

    /* best clear times */
    private int[] levelBestTimes;

    /* tutorial still to be shown */
    private boolean tutorialPending;

    /**
     * Per level, the top-left x and y where the level map is drawn; checkMatch adds these to the
     * offsets in levelData to get each piece's target.
     */
    private int[][] levelPositions;

    /**
     * Indexed [level][layout][piece][dx, dy, column, row]: a level lists one, two or four accepted
     * layouts of the four pieces, and checkMatch wins when every piece of one layout matches. The
     * layout count must stay at most 4 and the piece count at 4, the sizes of matchGrid and
     * pieceRects.
     */
    private int[][][][] levelData;

    /**
     * Thread running run(); it leaves its loop when running becomes false.
     */
    private Thread gameThread;

    /**
     * Fixed at 240x320 in the constructor; the drawing code uses the literal sizes rather than
     * these fields.
     */
    private final int screenWidth;

    private final int screenHeight;

    /**
     * Current screen. run handles keys and paint draws for the same value, so a state number does
     * nothing in whichever switch lacks a case for it.
     */
    private int state;

    /**
     * Screen that led to the current one. Loading (state 17) chooses the asset group and the next
     * screen from it, help uses it to return to play, and the interrupt screen restores it.
     */
    private int prevState;

    /**
     * Keeps the old prevState while the interrupt screen (18) uses prevState to remember the
     * interrupted screen.
     */
    private int savedState;

    /**
     * Set when elapsed time passes the level limit; it freezes the timer, blocks piece input and
     * starts the lose sequence.
     */
    private boolean timeUp;

    /**
     * Slot result 2 sets it for one attempt, swapping the up and down keys; loading step 7 clears
     * it.
     */
    private boolean upDownSwapped;

    /**
     * Slot result 3 sets it for one attempt, swapping the left and right keys; loading step 7
     * clears it.
     */
    private boolean leftRightSwapped;

    /* menu slide animation flags */
    private boolean[] menuSlide;

    /**
     * Marks the previously highlighted main-menu item whose highlight is retracting; paint lowers
     * its offset by 20 per frame down to 0.
     */
    private boolean[] menuSlideBack;

    /**
     * Mode-select counterparts of menuSlide and menuSlideBack, one flag per mode item.
     */
    private boolean[] modeSlide;

    private boolean[] modeSlideBack;

    /* current mode index */
    private int modeIndex;

    /* current menu index */
    private int menuIndex;

    /**
     * Index whose highlight retracts; shared by the main menu and mode select.
     */
    private int menuBackIndex;

    /**
     * Per main-menu item, how far its highlight is revealed from each side, 0 to 120 in steps of
     * 20; two clips of this width, one from the left edge and one from the right, together cover
     * the 240 px row at 120.
     */
    private int[] menuOffset;

    /**
     * Reveal width for the two mode-select items, used the same way as menuOffset.
     */
    private int[] modeOffset;

    /* time bars left */
    private int timeBars;

    private Image[] menuItemImages;

    private Image[] menuHighlightImages;

    private Image tigerBackImage;

    private Image[] tigerIconImages;

    private Image[] moveImages;

    private Image[] modeItemImages;

    private Image[] modeHighlightImages;

    private Image midBackImage;

    private Image anyKeyImage;

    private Image titleImage;

    private Image gameArrowImage;

    private Image gameKuangImage;

    private Image guankaImage;

    private Image finishImage;

    private Image timeImage;

    private Image tipsImage;

    private Image tipImage;

    private Image fogImage;

    /**
     * 240 x 160 = 38400 ARGB pixels, all black with alpha 0xa0, turned into fogImage, the
     * translucent panel behind dialogs and the tutorial tips.
     */
    private int[] pixelBuffer;

    /**
     * Two digit strips whose glyphs are 13 px wide: [0] for the level number drawn by drawDigits,
     * [1] for the stats on level select.
     */
    private Image[] numberImages;

    private Image[] lineImages;

    /**
     * Line image that sweeps across the play area; in story mode the level map shows only where it
     * passes.
     */
    private Image clipLineImage;

    private Image[] helpIcons;

    private Image gameModeTitle;

    private Image levelMapImage;

    private Image[] handImages;

    private Image redImage;

    private Image yellowImage;

    private Image blueImage;

    private Image greenImage;

    private Image backgroundImage;

    private Image[] loadBarImages;

    private Image[] uiImages;

    private Image[] heartImages;

    private Image timesImage;

    private Image viewImage;

    private Image closedImage;

    private Image tigerTitleImage;

    private Image tigerTipsImage;

    private Image softKeyLeftImage;

    private Image softKeyRightImage;

    private Image arrowImage;

    private Image arrow1Image;

    private Image gameBackgroundImage;

    private Image arrow2Image;

    private Image ingameKuangImage;

    private Image ingameKuangFaded;

    private Image[] menuImages;

    private Image helpTitleImage;

    private Image tipsIntroImage;

    private Image musicBackImage;

    private Image musicBackFaded;

    private Image aboutTitleImage;

    private Image musicTitleImage;

    private Image menuIconImage;

    private Image[] loseImages;

    private Image loseLineImage;

    private Image winLineImage;

    private Image[] winImages;

    private Image[] musicOnImages;

    private Image[] musicOffImages;

    private Image helpKuangImage;

    private Image helpKuangFaded;

    /**
     * True when the run began from mode item 1: each attempt opens with the slot screen, map
     * images come from the tu set, and the map is revealed only under the sweep line. False for
     * level select, which starts the timer at once and draws the whole map.
     */
    private boolean isStoryMode;

    /**
     * Main-menu music dialog requested; its box animation plays until musicToggleDone is set.
     */
    private boolean showMusicToggle;

    /**
     * In-game pause menu open; the timer is frozen and the paused time is added to pausedTotal on
     * resume.
     */
    private boolean pausedMenu;

    private boolean pausedMusicMenu;

    /**
     * Set when the music dialog's moving box has reached its place; only then is the dialog drawn
     * and the back key accepted.
     */
    private boolean musicToggleDone;

    /**
     * Top-left of the black box animated toward the music dialog; it starts at (150, 225).
     */
    private int animX;

    private int animY;

    private int[] arrowX;

    private int[] arrowY;

    private int[] gridPosX;

    private int[] gridPosY;

    /**
     * Highlighted pause-menu row, clamped to 0..4.
     */
    private int pauseMenuSel;

    /**
     * Level shown on level select, 0..23; it also picks the view preview image.
     */
    private int viewIndex;

    /**
     * Number of wins moved past with the confirm key, stored with the records and shown on level
     * select plus 1.
     */
    private int levelsCleared;

    /**
     * Level being played; it indexes levelData, levelPositions, the time limits and the best
     * times.
     */
    private int levelIndex;

    /**
     * Time in ms when the current attempt's timer started; elapsed seconds are (now - startTime -
     * pausedTotal) / 1000.
     */
    private long startTime;

    private long nowTime;

    /**
     * Total ms spent in the pause menu or the interrupt screen this attempt; pauseStart is stamped
     * on entry and the difference added on leaving.
     */
    private long pausedTotal;

    private long pauseStart;

    private long pauseEnd;

    /**
     * The one media player; loadMidi replaces it, so loading calls closePlayer before loading the
     * next tune.
     */
    private Player player;

    private InputStream midiStream;

    /**
     * Pixels a held direction key moves the picked-up piece per frame, 1 to 3.
     */
    private int keyRepeatStep;

    /**
     * Frames a direction key has been held; every third frame raises keyRepeatStep by 1.
     */
    private int keyRepeatCount;

    /**
     * Set from checkMatch when a dropped piece completes a layout, so during play it means the
     * level is solved.
     */
    private boolean gameOver;

    /**
     * True while the win or lose end animation is still running; the end-of-level keys wait until
     * it is false.
     */
    private boolean winPending;

    /* [config][piece] match state */
    private int[][] matchGrid;

    /* column shift of a flipped piece 0, by column */
    private int[] flipColumnShift;

    /**
     * Slot screen cycle: neither flag means idle, spinning alone means the reels are moving, both
     * mean stopped and showing the result.
     */
    private boolean slotSpinning;

    private boolean slotStopped;

    private int slotFrame;

    /**
     * 0 to 5 choose an effect applied when play starts; 6 applies none and is the icon shown
     * before a spin.
     */
    private int slotResult;

    /* selected piece index */
    private int selectedPiece;

    /* [piece][x, y, column, row, size] */
    private int[][] pieceRects;

    /**
     * Heights of the 20 black bars, 16 px apart, that cover the press-any-key screen and open
     * outward from the middle.
     */
    private int[] fillBars;

    /* piece picked up */
    private boolean pieceSelecting;

    private int secs;

    private int mins;

    /**
     * X of the win or lose line sliding in from -240 by 10 px per frame, 24 frames to reach 0.
     */
    private int slideX;

    /**
     * Half-height of the opening end panel around slideTarget, growing by 5 per frame once slideX
     * is 0.
     */
    private int slideStep;

    /**
     * Y around which the win panels open.
     */
    private int slideTarget;

    /**
     * Hand pointer positions for the six tutorial tips, indexed by handIndex together with handYs.
     */
    private int[] handXs;

    private int[] handYs;

    private int handIndex;

    /**
     * Raised every fifth frame; its parity picks the tutorial hand image.
     */
    private int handFrame;

    /* glint effect X position */
    private int sweepX;

    /**
     * X of the sweep line; drawGameScene advances it by scrollStep and wraps it to minus its width
     * after scrollLimit.
     */
    private int clipLineX;

    /**
     * Main-menu item 0..5, wrapping both ways.
     */
    private int mainMenuItem;

    /* transition colors */
    private int[] colors;

    /**
     * Vertical offset of the help text; paint moves it 2 px per frame and wraps it.
     */
    private int scrollY;

    private boolean scrollDown;

    private boolean scrollUp;

    /* sub-state for loading phases */
    private int subState;

    /**
     * Music wanted; toggled from the menus and checked before each startMusic that follows a state
     * change.
     */
    private boolean musicOn;

    /**
     * The main loop continues while this is true.
     */
    private boolean running;

    /**
     * Last key code from keyPressed, or -1000 for none; run acts on it and normally sets it back
     * to -1000 so one press acts once.
     */
    private int keyCode;

    /**
     * Shared frame counter for blinking and bobbing; several paint branches and drawGameScene
     * increment it.
     */
    private int frameCount;

    /**
     * Growth of the transition rectangle: per side in transMode 0 and the vertical inset in
     * transMode 1.
     */
    private int transRadius;

    /**
     * Horizontal inset of the transMode 1 rectangle.
     */
    private int transRadiusX;

    /**
     * 0 grows a rectangle out from the menu into the next screen; 1 closes a rectangle and returns
     * to a menu.
     */
    private int transMode;

    /* text wrapping */
    private static String[] wrapText(String str, int width) {

        // Scans once, summing character widths. When the sum reaches width, the text before the
        // current character becomes a line and that character starts the next; a newline also ends
        // a line and is itself skipped.
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        // The appended newline flushes the last line, so an empty string yields one empty line and
        // input already ending in a newline yields a trailing empty line. Example: "ab\ncd"
        // becomes "ab" and "cd".
        str = str + '\n';

        for (int i = 0; i < str.length(); i++) {
            lineWidth = lineWidth + font.charWidth(str.charAt(i));
            if (lineWidth >= width || str.charAt(i) == '\n') {
                lines.addElement(str.substring(lineStart, i));
                // The overflowing character stays as the first of the next line; a newline is
                // stepped over by the increment below.
                lineStart = i;
                if (str.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }

        // Copies the Vector into an array for the callers.
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Sets up the tables and defaults, loads the splash images, shows the music prompt and starts
     * the game thread. The thread is started last, after loadRecords, so run begins with every
     * field set.
     */
    public PuzzleGameCanvas(GameMidlet midlet) {
        // Font metrics are read once; fontHeight and wideCharWidth are final and serve all text
        // layout.
        fontHeight = font.getHeight();

        wideCharWidth = font.charWidth('\u597d');

        helpLines = null;
        aboutLines = null;

        // Seconds allowed per level, 24 levels; slot results 0 and 1 change the current level's
        // entry by 10.
        levelTimeLimits = new int[] { 80, 80, 80, 75, 75, 75, 70, 70, 70, 65,
                65, 65, 50, 50, 50, 45, 45, 45, 42, 42, 42, 42, 42, 42 };
        // Copy of the unmodified limits; loading step 8 copies the level's entry back, so a slot
        // change lasts one attempt.
        baseTimeLimits = new int[24];
        System.arraycopy(levelTimeLimits, 0, baseTimeLimits, 0, 24);

        levelUnlocked = new boolean[24];
        levelBestTimes = new int[24];

        // Not part of the stored record, so every launch starts with the tutorial pending until it
        // is finished or skipped.
        tutorialPending = true;

        // One entry per level, 24 in all, giving the map origin in pixels.
        levelPositions = new int[][] { new int[] { 74, 130, 0, },
                new int[] { 75, 132, 0, }, new int[] { 43, 158, 0, },
                new int[] { 76, 130, 0, }, new int[] { 48, 158, 0, },
                new int[] { 65, 146, 0, }, new int[] { 39, 148, 0, },
                new int[] { 96, 104, 0, }, new int[] { 80, 140, 0, },
                new int[] { 53, 131, 0, }, new int[] { 27, 159, 0, },
                new int[] { 70, 146, 0, }, new int[] { 74, 137, 0, },
                new int[] { 44, 152, 0, }, new int[] { 33, 158, 0, },
                new int[] { 87, 116, 0, }, new int[] { 45, 138, 0, },
                new int[] { 56, 146, 0, }, new int[] { 76, 111, 0, },
                new int[] { 35, 158, 0, }, new int[] { 76, 146, 0, },
                new int[] { 71, 119, 0, }, new int[] { 86, 130, 0, },
                new int[] { 54, 158, 0, } };

        // Levels 6, 10, 11, 15, 17, 18, 20 and 21 list one layout; levels 8, 12, 13, 16 and 19
        // list four; the rest list two.
        levelData = new int[][][][] {
                // level 0
                new int[][][] {
                        new int[][] { new int[] { -10, -10, 0, 0, },
                                new int[] { 2, 58, 7, 1, },
                                new int[] { -14, 63, 6, 1, },
                                new int[] { -28, 1, 6, 0, }, },
                        new int[][] { new int[] { -10, -10, 0, 0, },
                                new int[] { 2, 58, 7, 1, },
                                new int[] { -5, 1, 2, 1, },
                                new int[] { -28, 32, 2, 0, }, }, },
                // level 1
                new int[][][] {
                        new int[][] { new int[] { 2, 50, 5, 0, },
                                new int[] { 16, 29, 1, 1, },
                                new int[] { 50, -11, 3, 1, },
                                new int[] { -3, -5, 3, 0, }, },
                        new int[][] { new int[] { 2, 50, 5, 0, },
                                new int[] { 16, 30, 6, 0, },
                                new int[] { 1, 22, 7, 1, },
                                new int[] { 19, -25, 7, 0, }, }, },
                // level 2
                new int[][][] {
                        new int[][] { new int[] { -9, 0, 6, 0, },
                                new int[] { 61, 3, 0, 0, },
                                new int[] { 63, -8, 4, 1, },
                                new int[] { 1, -30, 4, 0, }, },
                        new int[][] { new int[] { -9, 0, 6, 0, },
                                new int[] { 61, 3, 0, 0, },
                                new int[] { 2, -15, 0, 1, },
                                new int[] { 30, -30, 0, 0, }, }, },
                // level 3
                new int[][][] {
                        new int[][] { new int[] { 8, -34, 0, 0, },
                                new int[] { 19, 23, 3, 0, },
                                new int[] { 4, 39, 6, 1, },
                                new int[] { -10, -23, 6, 0, }, },
                        new int[][] { new int[] { -10, -10, 0, 0, },
                                new int[] { 1, 47, 3, 0, },
                                new int[] { -5, 1, 2, 1, },
                                new int[] { -28, 32, 2, 0, }, }, },
                // level 4
                new int[][][] {
                        new int[][] { new int[] { 27, -7, 2, 0, },
                                new int[] { 53, -26, 0, 0, },
                                new int[] { 1, -8, 4, 1, },
                                new int[] { 10, -2, 4, 0, }, },
                        new int[][] { new int[] { 53, 20, 5, 0, },
                                new int[] { -7, -8, 4, 1, },
                                new int[] { 22, -15, 0, 1, },
                                new int[] { 50, -30, 0, 0, }, }, },
                // level 5
                new int[][][] {
                        new int[][] { new int[] { 62, -6, 1, 0, },
                                new int[] { -27, -5, 2, 0, },
                                new int[] { 50, 13, 3, 1, },
                                new int[] { -3, 19, 3, 0, }, },
                        new int[][] { new int[] { 62, -6, 1, 0, },
                                new int[] { -27, -5, 2, 0, },
                                new int[] { 1, 46, 7, 1, },
                                new int[] { 19, -1, 7, 0, }, }, },
                // level 6
                new int[][][] { new int[][] { new int[] { 126, 40, 2, 0, },
                        new int[] { 13, -1, 5, 0, },
                        new int[] { -5, 0, 2, 1, },
                        new int[] { 68, 20, 0, 0, }, }, },
                // level 7
                new int[][][] {
                        new int[][] { new int[] { 1, 32, 4, 0, },
                                new int[] { 3, 87, 6, 0, },
                                new int[] { 17, 62, 6, 1, },
                                new int[] { 3, 0, 6, 0, }, },
                        new int[][] { new int[] { 1, 32, 4, 0, },
                                new int[] { 3, 87, 6, 0, },
                                new int[] { 26, 0, 2, 1, },
                                new int[] { 3, 31, 2, 0, }, }, },
                // level 8
                new int[][][] {
                        new int[][] { new int[] { 1, 67, 1, 0, },
                                new int[] { 13, 13, 1, 1, },
                                new int[] { 34, -11, 5, 1, },
                                new int[] { -17, 12, 6, 0, }, },
                        new int[][] { new int[] { 1, 67, 1, 0, },
                                new int[] { 14, 14, 6, 0, },
                                new int[] { 28, -10, 2, 0, },
                                new int[] { -17, 12, 6, 0, }, },
                        new int[][] { new int[] { 1, 67, 1, 0, },
                                new int[] { 15, -5, 2, 0, },
                                new int[] { 30, 55, 6, 0, },
                                new int[] { -17, 12, 6, 0, }, },
                        new int[][] { new int[] { 1, 67, 1, 0, },
                                new int[] { 14, -5, 5, 1, },
                                new int[] { 32, 54, 1, 1, },
                                new int[] { -17, 12, 6, 0, }, }, },
                // level 9
                new int[][][] {
                        new int[][] { new int[] { 43, 55, 1, 0, },
                                new int[] { 1, 56, 4, 0, },
                                new int[] { 74, 74, 3, 1, },
                                new int[] { 25, 0, 6, 0, }, },
                        new int[][] { new int[] { 43, 55, 1, 0, },
                                new int[] { 38, 55, 3, 1, },
                                new int[] { 0, 75, 4, 0, },
                                new int[] { 25, 0, 6, 0, }, }, },
                // level 10
                new int[][][] { new int[][] { new int[] { 1, -9, 1, 0, },
                        new int[] { 22, -20, 0, 1, },
                        new int[] { 137, 10, 7, 1, },
                        new int[] { 79, -13, 3, 1, }, }, },
                // level 11
                new int[][][] { new int[][] { new int[] { 21, 55, 1, 0, },
                        new int[] { 33, 1, 1, 1, },
                        new int[] { -5, 31, 2, 1, },
                        new int[] { 3, 0, 6, 0, }, }, },
                // level 12
                new int[][][] {
                        new int[][] { new int[] { 25, 74, 4, 0, },
                                new int[] { -5, -30, 3, 1, },
                                new int[] { 10, 50, 2, 0, },
                                new int[] { 21, -7, 2, 1, }, },
                        new int[][] { new int[] { 15, 73, 6, 0, },
                                new int[] { -5, -30, 3, 1, },
                                new int[] { 16, 49, 5, 1, },
                                new int[] { 21, -7, 2, 1, }, },
                        new int[][] { new int[] { 14, 50, 0, 0, },
                                new int[] { -5, -30, 3, 1, },
                                new int[] { 12, 62, 6, 0, },
                                new int[] { 21, -7, 2, 1, }, },
                        new int[][] { new int[] { 25, 50, 2, 0, },
                                new int[] { -5, -30, 3, 1, },
                                new int[] { 14, 61, 1, 1, },
                                new int[] { 21, -7, 2, 1, }, }, },
                // level 13
                new int[][][] {
                        new int[][] { new int[] { 115, 19, 2, 0, },
                                new int[] { 31, 14, 7, 1, },
                                new int[] { 104, 30, 1, 1, },
                                new int[] { -4, -7, 2, 1, }, },
                        new int[][] { new int[] { 104, 19, 0, 0, },
                                new int[] { 31, 14, 7, 1, },
                                new int[] { 102, 31, 6, 0, },
                                new int[] { -4, -7, 2, 1, }, },
                        new int[][] { new int[] { 115, 43, 4, 0, },
                                new int[] { 31, 14, 7, 1, },
                                new int[] { 100, 19, 2, 0, },
                                new int[] { -4, -7, 2, 1, }, },
                        new int[][] { new int[] { 105, 42, 6, 0, },
                                new int[] { 31, 14, 7, 1, },
                                new int[] { 106, 18, 5, 1, },
                                new int[] { -4, -7, 2, 1, }, }, },
                // level 14
                new int[][][] {
                        new int[][] { new int[] { 32, 1, 4, 0, },
                                new int[] { 38, 3, 0, 0, },
                                new int[] { 1, 23, 7, 1, },
                                new int[] { 84, -5, 4, 1, }, },
                        new int[][] { new int[] { 32, 1, 4, 0, },
                                new int[] { 1, 3, 7, 1, },
                                new int[] { 71, 24, 0, 0, },
                                new int[] { 84, -5, 4, 1, }, }, },
                // level 15
                new int[][][] { new int[][] { new int[] { 33, 18, 7, 0, },
                        new int[] { -18, -1, 5, 0, },
                        new int[] { 5, 107, 0, 0, },
                        new int[] { 1, 59, 5, 1, }, }, },
                // level 16
                new int[][][] {
                        new int[][] { new int[] { 43, 71, 1, 0, },
                                new int[] { 0, 31, 3, 0, },
                                new int[] { 58, 17, 7, 0, },
                                new int[] { 56, -31, 3, 1, }, },
                        new int[][] { new int[] { 43, 71, 1, 0, },
                                new int[] { 22, 13, 7, 0, },
                                new int[] { 1, 63, 3, 0, },
                                new int[] { 56, -31, 3, 1, }, },
                        new int[][] { new int[] { 59, -11, 5, 0, },
                                new int[] { 53, -18, 7, 0, },
                                new int[] { 31, 32, 3, 0, },
                                new int[] { 0, 39, 7, 1, }, },
                        new int[][] { new int[] { 59, -11, 5, 0, },
                                new int[] { 31, 0, 3, 0, },
                                new int[] { 89, -14, 7, 0, },
                                new int[] { 0, 39, 7, 1, }, }, },
                // level 17
                new int[][][] { new int[][] { new int[] { 82, 32, 6, 0, },
                        new int[] { 31, 1, 1, 1, },
                        new int[] { 17, 44, 6, 0, },
                        new int[] { -4, -7, 2, 1, }, }, },
                // level 18
                new int[][][] { new int[][] { new int[] { 11, -10, 0, 0, },
                        new int[] { 2, 76, 0, 1, },
                        new int[] { 1, 58, 3, 0, },
                        new int[] { -7, 1, 6, 0, }, }, },
                // level 19
                new int[][][] {
                        new int[][] { new int[] { 64, 11, 1, 0, },
                                new int[] { 76, -9, 4, 1, },
                                new int[] { 1, 22, 7, 1, },
                                new int[] { 19, -25, 7, 0, }, },
                        new int[][] { new int[] { 64, 11, 1, 0, },
                                new int[] { 76, -9, 4, 1, },
                                new int[] { 50, -11, 3, 1, },
                                new int[] { -3, -5, 3, 0, }, },
                        new int[][] { new int[] { 64, 11, 1, 0, },
                                new int[] { 0, -9, 3, 0, },
                                new int[] { 61, -10, 4, 0, },
                                new int[] { 80, -7, 4, 1, }, },
                        new int[][] { new int[] { 64, 11, 1, 0, },
                                new int[] { 1, -10, 3, 0, },
                                new int[] { 111, 22, 0, 0, },
                                new int[] { 60, -26, 0, 1, }, }, },
                // level 20
                new int[][][] { new int[][] { new int[] { 52, 75, 4, 0, },
                        new int[] { -8, 13, 7, 0, },
                        new int[] { 40, -8, 7, 1, },
                        new int[] { 18, 24, 2, 1, }, }, },
                // level 21
                new int[][][] { new int[][] { new int[] { 1, 84, 4, 0, },
                        new int[] { 3, -5, 5, 1, },
                        new int[] { 21, 97, 1, 1, },
                        new int[] { 8, 48, 5, 0, }, }, },
                // level 22
                new int[][][] {
                        new int[][] { new int[] { -9, 86, 6, 0, },
                                new int[] { 2, 33, 1, 1, },
                                new int[] { -17, 1, 5, 0, },
                                new int[] { -28, 30, 5, 1, }, },
                        new int[][] { new int[] { -9, 86, 6, 0, },
                                new int[] { 2, 33, 1, 1, },
                                new int[] { -8, 63, 1, 0, },
                                new int[] { -28, -1, 1, 1, }, }, },
                // level 23
                new int[][][] {
                        new int[][] { new int[] { 44, 1, 4, 0, },
                                new int[] { 13, 3, 7, 1, },
                                new int[] { 63, -7, 0, 0, },
                                new int[] { -12, -24, 7, 0, }, },
                        new int[][] { new int[] { 77, 0, 6, 0, },
                                new int[] { 13, 3, 7, 1, },
                                new int[] { 44, -8, 7, 1, },
                                new int[] { -12, -24, 7, 0, }, }, },

        };

        // Starting values; state becomes 12 once the splash images are loaded.
        state = 0;
        prevState = 0;
        savedState = 0;
        timeUp = false;
        upDownSwapped = false;
        leftRightSwapped = false;

        // Six main-menu items and two mode items.
        menuSlide = new boolean[6];
        menuSlideBack = new boolean[6];
        modeSlide = new boolean[2];
        modeSlideBack = new boolean[2];

        modeIndex = 0;
        menuIndex = 0;
        menuBackIndex = 0;
        menuOffset = new int[6];
        modeOffset = new int[2];

        // Full bar count, matching 42 seconds left at one bar per 3 s.
        timeBars = 14;

        menuItemImages = new Image[6];
        menuHighlightImages = new Image[6];
        tigerBackImage = null;
        tigerIconImages = new Image[7];
        moveImages = new Image[2];
        modeItemImages = new Image[2];
        modeHighlightImages = new Image[2];
        midBackImage = null;

        titleImage = null;
        gameArrowImage = null;
        gameKuangImage = null;
        guankaImage = null;
        finishImage = null;
        timeImage = null;
        tipsImage = null;
        tipImage = null;
        fogImage = null;

        numberImages = new Image[2];
        lineImages = new Image[3];
        clipLineImage = null;
        helpIcons = new Image[7];

        levelMapImage = null;
        gameModeTitle = null;
        handImages = new Image[2];
        redImage = null;
        yellowImage = null;
        blueImage = null;
        greenImage = null;
        backgroundImage = null;
        loadBarImages = new Image[2];
        uiImages = new Image[3];
        heartImages = new Image[3];
        timesImage = null;
        viewImage = null;
        closedImage = null;
        tigerTitleImage = null;
        tigerTipsImage = null;
        softKeyRightImage = null;
        softKeyLeftImage = null;
        arrowImage = null;
        arrow1Image = null;
        arrow2Image = null;
        gameBackgroundImage = null;
        ingameKuangImage = null;
        ingameKuangFaded = null;
        menuImages = new Image[2];
        helpTitleImage = null;
        tipsIntroImage = null;
        musicBackImage = null;
        musicBackFaded = null;
        aboutTitleImage = null;
        musicTitleImage = null;
        menuIconImage = null;
        loseImages = new Image[2];
        loseLineImage = null;
        winLineImage = null;
        winImages = new Image[2];
        musicOnImages = new Image[2];
        musicOffImages = new Image[2];
        helpKuangImage = null;
        helpKuangFaded = null;

        isStoryMode = true;
        showMusicToggle = false;
        pausedMenu = false;
        pausedMusicMenu = false;
        musicToggleDone = false;
        animX = 0;
        animY = 0;
        arrowX = new int[2];
        arrowY = new int[2];
        gridPosX = new int[3];
        gridPosY = new int[3];
        pauseMenuSel = 0;
        viewIndex = 0;
        levelsCleared = 0;
        levelIndex = 0;
        player = null;
        midiStream = null;
        keyRepeatStep = 0;
        keyRepeatCount = 0;
        gameOver = false;
        winPending = false;
        // Rows are layouts and columns pieces, so a level may list at most four layouts.
        matchGrid = new int[4][4];
        // Maps a stored unflipped column to the column a flipped piece 0 must have: columns 0 to 2
        // gain 5 (becoming 5 to 7) and columns 3 to 7 lose 3 (becoming 0 to 4).
        flipColumnShift = new int[] { 5, 5, 5, -3, -3, -3, -3, -3 };
        slotSpinning = false;
        slotStopped = false;
        slotFrame = 0;
        // 6 means no slot effect.
        slotResult = 6;
        selectedPiece = 0;
        // Per piece [x, y, column, row, size]; loading step 9 fills it.
        pieceRects = new int[4][5];
        fillBars = new int[20];
        pieceSelecting = false;
        secs = 0;
        mins = 0;
        // The end-animation line starts one screen width off the left edge.
        slideX = -240;
        slideStep = 0;
        slideTarget = 160;
        // One hand position per tutorial tip; the six entries match the six tipTexts.
        handXs = new int[] { 120, 95, 210, 50, 175, 175 };
        handYs = new int[] { 150, 55, 55, 115, 190, 190 };
        handIndex = 0;
        handFrame = 0;
        sweepX = -50;
        clipLineX = -80;
        mainMenuItem = 0;
        // Fill colour for transMode 0, indexed by mainMenuItem.
        colors = new int[] { 7915054, 0, 16327267, 16436752, 0 };
        scrollY = 200;
        scrollDown = true;
        scrollUp = false;
        subState = 0;
        musicOn = true;
        running = false;
        keyCode = 0;
        frameCount = 0;
        transRadius = 0;
        transRadiusX = 0;
        transMode = 0;
        tickCounter = 0;

        // createImage throws IOException for a missing resource, which skips the rest of this
        // block and leaves the later images null.
        try {
            titleImage = loadImage("title");
            logoImage = Image.createImage("/GLOGO.png");
            bgImage = Image.createImage("/GBackGround.png");
            cmccImage1 = Image.createImage("/GCMCC1.png");
            cmccImage2 = Image.createImage("/GCMCC2.png");
            fuzzyImage = Image.createImage("/GFUZZY.png");
            kongImage = Image.createImage("/KONG.png");
            spImage = Image.createImage("/SP.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Full-screen mode hides the title and soft-key bar; the layout still assumes 240x320.
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;

        // The music prompt is the first screen.
        state = 12;

        // Loads the two loading-bar images drawn by state 17.
        loadStage(0);

        gridPosX[0] = 7;
        gridPosX[1] = 29;
        gridPosX[2] = 49;
        gridPosY[0] = 248;
        gridPosY[1] = 248;
        gridPosY[2] = 248;

        // init fade bars
        for (int i = 0; i < 20; i++) {
            // 16 px each, the full height of a bar, so the screen starts fully covered.
            fillBars[i] = 16;
        }

        // init menu slide arrays
        for (int i = 0; i < 5; i++) {
            menuSlide[i] = false;
            menuSlideBack[i] = false;
            menuOffset[i] = 0;
        }

        // lock all levels except first
        for (int i = 1; i < 24; i++) {
            levelUnlocked[i] = false;
        }
        // Only level 0 starts unlocked; loadRecords may overwrite every entry.
        levelUnlocked[0] = true;

        // default best time
        for (int i = 0; i < 24; i++) {
            // 90 s is shown as 01:30 until a faster win lowers it through Math.min.
            levelBestTimes[i] = 90;
        }

        // Replaces the defaults above with saved values when a record exists.
        loadRecords();

        // Set before start so the loop's first test passes.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads one asset group a step at a time: each call runs the step named by subState and
     * advances it, and paint for state 17 calls it once per frame under a progress bar subState *
     * 24 px wide. Stage 1 holds the menus and stage 2 play, 12 steps each; the last step picks the
     * next state from prevState and resets subState to 0. Callers that only need a new attempt set
     * subState to 7, so stage 2 goes straight to the map and the per-attempt reset.
     */
    private void loadStage(int stage) {
        switch (stage) {
        case 0:
            for (int i = 0; i < 2; i++) {
                loadBarImages[i] = loadImage("load" + i);
            }
            break;

        case 1:
            if (subState == 0) {
                // Coming from the back-to-menu prompt or the tutorial means the play images are
                // loaded, so they are released first.
                if (prevState == 16 || prevState == 6) {
                    unloadStage(2);
                }
                subState++;
            } else if (subState == 1) {
                System.out.println("111111111111111111111+");
                // The old player is closed before the menu tune replaces it, and the tune starts
                // only if music is on.
                closePlayer();
                loadMidi("mid2.mid");
                if (musicOn) {
                    startMusic();
                }
                gbgImage = loadImage("Gbg");
                // The arrays are recreated because unloadStage sets them to null.
                menuItemImages = new Image[6];
                menuHighlightImages = new Image[6];
                for (int i = 0; i < 6; i++) {
                    menuItemImages[i] = loadImage("menus" + i);
                    menuHighlightImages[i] = loadImage("menua" + i);
                }
                subState++;
            } else if (subState == 2) {
                lineImages = new Image[3];
                for (int i = 0; i < 3; i++) {
                    lineImages[i] = loadImage("line" + i);
                }
                loadImage("viewline");
                closedImage = loadImage("closed");
                gameArrowImage = loadImage("game_arrow");
                subState++;
            } else if (subState == 3) {
                backgroundImage = loadImage("background");
                gameKuangImage = loadImage("gamekuang");
                guankaImage = loadImage("guanka");
                numberImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    numberImages[i] = loadImage("number" + i);
                }
                subState++;
            } else if (subState == 4) {
                titleImage = loadImage("title");
                anyKeyImage = loadImage("anykey");
                menuSlide[menuIndex] = true;
                arrowImage = loadImage("arrow");
                subState++;
            } else if (subState == 5) {
                gameModeTitle = loadImage("gamemode");
                softKeyLeftImage = loadImage("go");
                helpIcons = new Image[7];
                for (int i = 0; i < 7; i++) {
                    helpIcons[i] = loadImage("help" + i);
                }
                subState++;
            } else if (subState == 6) {
                softKeyRightImage = loadImage("back");
                finishImage = loadImage("finish");
                timeImage = loadImage("time");
                tipsImage = loadImage("tips");
                tipImage = loadImage("tip");
                subState++;
            } else if (subState == 7) {
                arrow1Image = loadImage("arrow1");
                musicBackImage = loadImage("musicback");
                // Only the faded copy is kept; the source is dropped to free memory.
                musicBackFaded = fadeImage(musicBackImage, 8);
                musicBackImage = null;
                musicTitleImage = loadImage("musictitle");
                subState++;
            } else if (subState == 8) {
                // Fills the fog buffer described at pixelBuffer.
                pixelBuffer = new int[38400];
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = 0xa0000000;
                }
                // true makes the buffer's alpha channel take effect.
                fogImage = Image.createRGBImage(pixelBuffer, 240, 160, true);
                subState++;
            } else if (subState == 9) {
                helpKuangImage = loadImage("helpkuang");
                helpKuangFaded = fadeImage(helpKuangImage, 5);
                helpKuangImage = null;
                musicOnImages = new Image[2];
                musicOffImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    musicOnImages[i] = loadImage("music_on" + i);
                    musicOffImages[i] = loadImage("music_off" + i);
                }
                subState++;
            } else if (subState == 10) {
                arrow2Image = loadImage("arrow2");
                modeItemImages = new Image[2];
                modeHighlightImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    modeItemImages[i] = loadImage("gamemode" + i);
                    modeHighlightImages[i] = loadImage("gamemode_" + i);
                }
                subState++;
            } else if (subState == 11) {
                // The next state depends on where loading started: the music prompt leads to the
                // press-any-key screen, and leaving the game (prevState 16, also after the last
                // level) leads to the main menu. The end of the tutorial leads to mode select.
                if (prevState == 12) {
                    state = 13;
                } else if (prevState == 16) {
                    state = 1;
                } else if (prevState == 6) {
                    // Mode select opens with item 0 highlighted and sliding in.
                    state = 8;
                    for (int i = 0; i < 2; i++) {
                        modeSlide[i] = false;
                        modeOffset[i] = 0;
                    }
                    modeSlide[0] = true;
                    menuIndex = 0;
                    modeIndex = 0;
                }
                // Ready for the next loading run.
                subState = 0;
            }
            break;

        case 2:
            if (subState == 0) {
                // Menu images are released when loading came from a menu screen: level select, the
                // main menu (tutorial start) or mode select in story mode. A retry or level
                // advance enters at step 7 and skips this.
                if (prevState == 14 || prevState == 1 || (prevState == 8 && modeIndex == 1)) {
                    unloadStage(1);
                }
                subState++;
            } else if (subState == 1) {
                System.out.println("222222222222222222");
                closePlayer();
                // The play tune replaces the menu tune.
                loadMidi("mid3.mid");
                if (musicOn) {
                    startMusic();
                }
                gameBackgroundImage = loadImage("gameback");
                uiImages = new Image[3];
                for (int i = 0; i < 3; i++) {
                    uiImages[i] = loadImage("ui" + i);
                }
                subState++;
            } else if (subState == 2) {
                ingameKuangImage = loadImage("ingamekuang");
                tipsIntroImage = loadImage("tips_intro");
                ingameKuangFaded = fadeImage(ingameKuangImage, 7);
                ingameKuangImage = null;
                clipLineImage = loadImage("clipline");
                heartImages = new Image[3];
                for (int i = 0; i < 3; i++) {
                    heartImages[i] = loadImage("heart" + i);
                }
                subState++;
            } else if (subState == 3) {
                timesImage = loadImage("times");
                menuImages = new Image[2];
                loseImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    menuImages[i] = loadImage("ingamemenu" + i);
                    loseImages[i] = loadImage("lose" + i);
                }
                menuIconImage = loadImage("menuicon");
                loseLineImage = loadImage("loseline");
                subState++;
            } else if (subState == 4) {
                winLineImage = loadImage("winline");
                tigerTitleImage = loadImage("tiger_title");
                tigerTipsImage = loadImage("tiger_tips");
                winImages = new Image[2];
                handImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    winImages[i] = loadImage("win" + i);
                    handImages[i] = loadImage("hand" + i);
                }
                redImage = loadImage("red");
                subState++;
            } else if (subState == 5) {
                tigerIconImages = new Image[7];
                for (int i = 0; i < 7; i++) {
                    tigerIconImages[i] = loadImage("tiger_icon" + i);
                }
                moveImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    moveImages[i] = loadImage("move" + i);
                }
                midBackImage = loadImage("mid_back");
                subState++;
            } else if (subState == 6) {
                yellowImage = loadImage("yellow");
                blueImage = loadImage("blue");
                greenImage = loadImage("green");
                tigerBackImage = loadImage("tiger_back");
                subState++;
            } else if (subState == 7) {
                // While tutorialPending is true, the tutorial map is loaded instead of a level map.
                if (!tutorialPending) {
                    if (isStoryMode) {
                        levelMapImage = loadImage("tu" + levelIndex);
                    } else {
                        levelMapImage = loadImage("normal/ntu" + levelIndex);
                    }
                } else {
                    levelMapImage = loadImage("jiaochengtu");
                }
                // Per-attempt reset of the off-screen arrows and of the win, lose and slot-effect
                // flags.
                arrowX[0] = -71;
                arrowX[1] = 240;
                arrowY[0] = 107;
                arrowY[1] = 113;
                gameOver = false;
                timeUp = false;
                winPending = false;
                upDownSwapped = false;
                leftRightSwapped = false;
                subState++;
            } else if (subState == 8) {
                // Fresh timer, pause totals and time limit for each attempt, so the timer starts
                // from zero and a slot result lasts one attempt.
                levelTimeLimits[levelIndex] = baseTimeLimits[levelIndex];
                startTime = 0L;
                nowTime = 0L;
                pausedTotal = 0L;
                pauseStart = 0L;
                pauseEnd = 0L;
                timeBars = 14;
                secs = 0;
                mins = 0;
                // Default sweep: up to x 400 at 15 px per frame; slot results 4 and 5 replace
                // these when play starts.
                scrollLimit = 400;
                scrollStep = 15;
                subState++;
            } else if (subState == 9) {
                // default piece positions
                pieceRects[0][0] = 4;
                pieceRects[0][1] = 43;
                pieceRects[0][2] = 3;
                pieceRects[0][3] = 0;
                pieceRects[0][4] = 42;
                pieceRects[1][0] = 35;
                pieceRects[1][1] = -20;
                pieceRects[1][2] = 4;
                pieceRects[1][3] = 0;
                pieceRects[1][4] = 90;
                pieceRects[2][0] = 2;
                pieceRects[2][1] = 1;
                pieceRects[2][2] = 0;
                pieceRects[2][3] = 0;
                pieceRects[2][4] = 55;
                pieceRects[3][0] = 31;
                pieceRects[3][1] = 19;
                pieceRects[3][2] = 3;
                pieceRects[3][3] = 1;
                pieceRects[3][4] = 90;
                subState++;
            } else if (subState == 10) {
                // Level-select mode overrides some starting positions and frames for levels 0 to
                // 2; story mode keeps the defaults.
                if (!isStoryMode) {
                    if (levelIndex == 0) {
                        pieceRects[1][0] = 78;
                        pieceRects[1][1] = 190;
                        pieceRects[1][2] = 7;
                        pieceRects[1][3] = 1;
                        pieceRects[2][0] = 71;
                        pieceRects[2][1] = 134;
                        pieceRects[2][2] = 2;
                        pieceRects[2][3] = 1;
                        pieceRects[3][0] = 48;
                        pieceRects[3][1] = 164;
                        pieceRects[3][2] = 2;
                        pieceRects[3][3] = 0;
                    } else if (levelIndex == 1) {
                        pieceRects[3][0] = 97;
                        pieceRects[3][1] = 109;
                        pieceRects[3][2] = 7;
                        pieceRects[3][3] = 0;
                        pieceRects[2][0] = 79;
                        pieceRects[2][1] = 156;
                        pieceRects[2][2] = 7;
                        pieceRects[2][3] = 1;
                    } else if (levelIndex == 2) {
                        pieceRects[1][0] = 106;
                        pieceRects[1][1] = 163;
                        pieceRects[1][2] = 0;
                        pieceRects[1][3] = 0;
                    }
                }
                subState++;
            } else if (subState == 11) {
                // From level select, the restart prompt or play itself (win advance or retry):
                // story mode goes to the slot screen, level-select mode starts play and the timer
                // now. The slot result is reset to 6 either way.
                if (prevState == 14 || prevState == 2 || prevState == 9) {
                    if (isStoryMode) {
                        state = 7;
                        slotResult = 6;
                    } else {
                        state = 2;
                        startTime = System.currentTimeMillis();
                        slotResult = 6;
                    }
                }
                // Story mode chosen on mode select starts with the slot screen.
                if (prevState == 8 && modeIndex == 1) {
                    state = 7;
                }
                // The tutorial start from the main menu opens the tutorial (state 6).
                if (prevState == 1) {
                    state = 6;
                }
                subState = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Drops references so the images can be collected. Stage 1 releases menu images and stage 2
     * play images; images named in neither list, such as the soft keys, the fog and the music
     * dialog, stay loaded for both screens. It is called from step 0 of loading the other group,
     * whose later steps reload what the next screen draws.
     */
    private void unloadStage(int stage) {
        switch (stage) {
        case 0:
            break;

        case 1:
            System.out.println("-----------11111111111");
            gbgImage = null;
            menuItemImages = null;
            menuHighlightImages = null;
            backgroundImage = null;
            titleImage = null;
            gameModeTitle = null;
            arrowImage = null;
            gameKuangImage = null;
            viewImage = null;
            closedImage = null;
            numberImages[1] = null;
            tipImage = null;
            tipsImage = null;
            finishImage = null;
            timeImage = null;
            lineImages[0] = null;
            break;

        case 2:
            System.out.println("--------------222222222222222222");
            levelMapImage = null;
            heartImages = null;
            uiImages = null;
            gameBackgroundImage = null;
            ingameKuangImage = null;
            menuImages = null;
            menuIconImage = null;
            loseImages = null;
            winImages = null;
            handImages = null;
            redImage = null;
            yellowImage = null;
            blueImage = null;
            greenImage = null;
            break;

        default:
            break;
        }
    }

    /**
     * Loads /name.png from the application resources; a missing or unreadable image is printed and
     * null is returned to the caller.
     */
    private static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Loop count 1 plays once and -1 loops forever; the play-once case applies only at tickCounter
     * 1, when state 17 starts the tune loaded on the music prompt. Any exception, including one
     * from a null player, is ignored and the music simply stays silent.
     */
    private void startMusic() {
        try {
            if (tickCounter == 1) {
                player.setLoopCount(1);
                player.start();
            } else {
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Stops and rewinds, so the next startMusic begins the tune from the start.
     */
    private void stopMusic() {
        try {
            player.stop();
            player.setMediaTime(0L);
        } catch (MediaException ex) {
            // ignore
        }
    }

    /**
     * Stops a started player, releases it and clears the field; a null player returns at once.
     */
    private void closePlayer() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
            // Cleared so the next loadMidi supplies a fresh player.
            player = null;
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a player for the MIDI resource without starting it; on failure the message is
     * printed and player keeps its previous value.
     */
    private void loadMidi(String name) {
        try {
            midiStream = getClass().getResourceAsStream("/" + name);
            player = Manager.createPlayer(midiStream, "audio/midi");
        } catch (MediaException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            System.out.println("2");
        }
    }

    /**
     * Decides whether the four pieces form any accepted layout of the current level. A piece
     * matches a layout entry when its x and y are each less than 8 px from levelPositions plus the
     * entry's dx, dy, and its column and row equal the entry's. Example: level 0, layout 0, piece
     * 1 has target (74 + 2, 130 + 58) = (76, 188) with column 7, row 1; a piece at (80, 185) in
     * that frame matches, since 4 and 3 are below 8.
     */
    private boolean checkMatch() {
        // Cleared first, so rows beyond the level's layout count stay 0 and cannot win.
        for (int i = 0; i < matchGrid.length; i++) {
            for (int j = 0; j < matchGrid[i].length; j++) {
                matchGrid[i][j] = 0;
            }
        }

        // check piece 0
        for (int i = 0; i < levelData[levelIndex].length; i++) {
            // Piece 0 is compared two ways. Unflipped (row 0), it needs the stored column and row
            // exactly. Flipped (row 1), it is compared against the stored unflipped entry: the
            // column is shifted by flipColumnShift and the row must equal the stored row + 1.
            // Example: a stored column 2, row 0 is matched by an unflipped piece in column 2 or a
            // flipped piece in column 7 (2 + 5). A stored row of 1 can match neither branch, so
            // piece-0 entries must keep row 0, as all shown ones do.
            if (pieceRects[0][3] == 0) {
                if (Math.abs((levelData[levelIndex][i][0][0] + levelPositions[levelIndex][0]
                        - pieceRects[0][0])) < 8
                        && Math.abs((levelData[levelIndex][i][0][1] + levelPositions[levelIndex][1]
                                - pieceRects[0][1])) < 8
                        && levelData[levelIndex][i][0][2] == pieceRects[0][2]
                        && levelData[levelIndex][i][0][3] == pieceRects[0][3]) {
                    matchGrid[i][0] = 1;
                }
            } else if (pieceRects[0][3] == 1) {
                if (Math.abs((levelData[levelIndex][i][0][0] + levelPositions[levelIndex][0]
                        - pieceRects[0][0])) < 8
                        && Math.abs((levelData[levelIndex][i][0][1] + levelPositions[levelIndex][1]
                                - pieceRects[0][1])) < 8
                        && flipColumnShift[levelData[levelIndex][i][0][2]]
                                + levelData[levelIndex][i][0][2] == pieceRects[0][2]
                        && levelData[levelIndex][i][0][3] + 1 == pieceRects[0][3]) {
                    matchGrid[i][0] = 1;
                }
            }
        }

        // check pieces 1-3
        for (int i = 0; i < levelData[levelIndex].length; i++) {
            // Pieces 1 to 3 have no flip mapping: the stored column and row must match exactly.
            for (int j = 1; j < levelData[levelIndex][i].length; j++) {
                if (Math.abs((levelData[levelIndex][i][j][0] + levelPositions[levelIndex][0]
                        - pieceRects[j][0])) < 8
                        && Math.abs((levelData[levelIndex][i][j][1] + levelPositions[levelIndex][1]
                                - pieceRects[j][1])) < 8
                        && levelData[levelIndex][i][j][2] == pieceRects[j][2]
                        && levelData[levelIndex][i][j][3] == pieceRects[j][3]) {
                    matchGrid[i][j] = 1;
                }
            }
        }

        // All four marks in one row are needed; marks from different layouts do not combine.
        for (int i = 0; i < matchGrid.length; i++) {
            if (matchGrid[i][0] == 1 && matchGrid[i][1] == 1 && matchGrid[i][2] == 1
                    && matchGrid[i][3] == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the screen for state after clearing to white. Many branches also advance animation
     * counters, and state 17 runs loading steps, so each repaint is one animation frame; run
     * requests one repaint per loop.
     */
    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);

        switch (state) {
        case 0:
            break;

        case 1:
            g.setClip(0, 0, 240, 320);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(titleImage, 120, 25, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, 240, 320);

            // Six items 37 px apart starting at y 80.
            for (int i = 0; i < 6; i++) {
                g.drawImage(menuItemImages[i], 120, 80 + i * 37, Graphics.HCENTER | Graphics.TOP);
            }

            // The new item's highlight grows 20 px per frame to 120, six frames.
            if (menuSlide[menuIndex]) {
                menuOffset[menuIndex] += 20;
                if (menuOffset[menuIndex] >= 120) {
                    menuSlide[menuIndex] = false;
                    menuOffset[menuIndex] = 120;
                }
            }

            // The left clip grows from x 0 and the right clip from 240 inward, so the highlight
            // and arrow appear from both edges and meet in the middle.
            g.setClip(0, 75 + 37 * menuIndex, menuOffset[menuIndex], 40);
            g.drawImage(menuHighlightImages[menuIndex], 120, 80 + menuIndex * 37,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 75 + 37 * menuIndex, 0);

            g.setClip(240 - menuOffset[menuIndex], 75 + 37 * menuIndex, menuOffset[menuIndex], 40);
            g.drawImage(menuHighlightImages[menuIndex], 120, 80 + menuIndex * 37,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 75 + 37 * menuIndex, 0);

            // The previously selected item's highlight shrinks the same way until hidden.
            if (menuSlideBack[menuBackIndex]) {
                menuOffset[menuBackIndex] -= 20;
                if (menuOffset[menuBackIndex] <= 0) {
                    menuSlideBack[menuBackIndex] = false;
                    menuOffset[menuBackIndex] = 0;
                }
            }

            g.setClip(0, 75 + 37 * menuBackIndex, menuOffset[menuBackIndex], 40);
            g.drawImage(menuHighlightImages[menuBackIndex], 120, 80 + menuBackIndex * 37,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 75 + 37 * menuBackIndex, 0);

            g.setClip(240 - menuOffset[menuBackIndex], 75 + 37 * menuBackIndex,
                    menuOffset[menuBackIndex], 40);
            g.drawImage(menuHighlightImages[menuBackIndex], 120, 80 + menuBackIndex * 37,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 75 + 37 * menuBackIndex, 0);

            g.setClip(0, 0, 240, 320);

            // The dialog shows only after the box animation has finished; musicOn picks which of
            // the on and off images is the lit one.
            if (showMusicToggle && musicToggleDone) {
                g.drawImage(musicBackFaded, 120, 120, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(musicTitleImage, 77, 130, 0);
                if (musicOn) {
                    g.drawImage(musicOnImages[1], 80, 160, 0);
                    g.drawImage(musicOffImages[0], 144, 160, 0);
                } else {
                    g.drawImage(musicOnImages[0], 80, 160, 0);
                    g.drawImage(musicOffImages[1], 144, 160, 0);
                }
                frameCount++;
                // The arrows either side wobble by up to 2 px with frameCount % 3.
                g.drawImage(arrow1Image, 50 - frameCount % 3, 160, 0);
                g.drawRegion(arrow1Image, 0, 0, arrow1Image.getWidth(), arrow1Image.getHeight(),
                        Sprite.TRANS_MIRROR, 170 + frameCount % 3, 160, 0);
                drawSoftKeys(g, false, true);
            } else if (showMusicToggle) {
                // The black box moves (-26, -40) every second frame from (150, 225): x goes 150,
                // 124, then 98, when it stops drawing and marks the dialog ready.
                if (animX > 120) {
                    g.setColor(0);
                    g.fillRect(animX, animY, 75, 40);
                } else {
                    musicToggleDone = true;
                }
                if (++frameCount % 2 == 0) {
                    animX -= 26;
                    animY -= 40;
                }
            }
            break;

        case 2:
            drawGameScene(g);

            // timer logic
            if (!gameOver && !timeUp && !pausedMenu && !pausedMusicMenu) {
                nowTime = System.currentTimeMillis();
                long elapsed = (nowTime - startTime - pausedTotal) / 1000L;
                // Time bars drain only in the last 42 s, one bar per 3 s. At 42 s left that is 14
                // bars, matching the initial timeBars of 14. Example: limit 80, elapsed 53
                // gives (80 - 53) / 3 = 9 bars.
                if (elapsed > levelTimeLimits[levelIndex] - 42) {
                    timeBars = (int) (levelTimeLimits[levelIndex] - elapsed) / 3;
                }
                // Strictly greater: with limit 80, time runs out when elapsed reaches 81 s.
                // winPending is reused here to run the lose animation.
                if (elapsed > levelTimeLimits[levelIndex]) {
                    timeUp = true;
                    winPending = true;
                }
                // Example: elapsed 75 gives 1 min 15 s.
                secs = (int) elapsed % 60;
                mins = (int) elapsed / 60 % 60;
            }

            if (gameOver) {
                // Runs on every frame while gameOver holds. The timer block above is skipped after
                // a win, so mins/secs still hold the time of the winning drop. The lower of the
                // stored time and that time is kept.
                levelBestTimes[levelIndex] = Math.min(levelBestTimes[levelIndex], mins * 60 + secs);
                if (winPending) {
                    // The line slides in 10 px per frame; once at 0 the panel opens 5 px per frame
                    // on each side of slideTarget until slideStep reaches 50, then winPending
                    // clears and the confirm key is accepted.
                    if (slideX < 0) {
                        slideX += 10;
                        g.drawImage(winLineImage, slideX, 160, 0);
                    } else if (slideX == 0) {
                        slideStep += 5;
                        g.setClip(0, slideTarget - slideStep + 6, 240, slideStep << 1);
                        g.drawImage(fogImage, 0, 115, 0);
                        g.drawImage(winImages[0], 16, 123, 0);
                        g.drawImage(winImages[1], 131, 125, 0);
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(winLineImage, 0, slideTarget - slideStep, 0);
                        g.drawImage(winLineImage, 0, slideTarget + slideStep, 0);
                        if (slideStep >= 50) {
                            winPending = false;
                        }
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    // The finished win panel stays drawn with the confirm soft key.
                    g.drawImage(winLineImage, 0, slideTarget - slideStep, 0);
                    g.drawImage(winLineImage, 0, slideTarget + slideStep + 6, 0);
                    g.setClip(0, slideTarget - slideStep + 6, 240, slideStep << 1);
                    g.drawImage(fogImage, 0, 115, 0);
                    g.drawImage(winImages[0], 16, 123, 0);
                    g.drawImage(winImages[1], 131, 125, 0);
                    drawSoftKeys(g, true, false);
                }
            }

            if (timeUp) {
                // Lose sequence: the line slides to 0, then two copies of each lose image open
                // apart from y 160 by 5 px per frame until slideStep is 40.
                if (winPending) {
                    g.drawImage(loseLineImage, slideX, 160, 0);
                    if (slideX < 0) {
                        slideX += 10;
                    } else if (slideX == 0) {
                        slideStep += 5;
                        if (slideStep >= 40) {
                            slideStep = 40;
                            winPending = false;
                        }
                        g.setClip(0, 160 - slideStep, 240, slideStep);
                        g.drawImage(loseImages[0], 25, 160 - slideStep, 0);
                        g.setClip(0, 160, 240, slideStep);
                        g.drawImage(loseImages[0], 25, 80 + slideStep, 0);
                        g.setClip(0, 160 - slideStep, 240, slideStep);
                        g.drawImage(loseImages[1], 130, 160 - slideStep, 0);
                        g.setClip(0, 160, 240, slideStep);
                        g.drawImage(loseImages[1], 130, 80 + slideStep, 0);
                    }
                } else {
                    // After the sequence the line keeps sliding right off screen while the lose
                    // images sit at y 120 with both soft keys.
                    g.drawImage(loseLineImage, slideX, 160, 0);
                    if (slideX < 240) {
                        slideX += 10;
                    }
                    g.drawImage(loseImages[0], 25, 120, 0);
                    g.drawImage(loseImages[1], 130, 120, 0);
                    drawSoftKeys(g, true, true);
                }
            }
            break;

        case 3:
            g.drawImage(gameBackgroundImage, 0, 0, 0);
            g.drawImage(helpTitleImage, 120, 15, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(helpKuangFaded, 120, 55, Graphics.HCENTER | Graphics.TOP);

            frameCount++;
            g.setClip(0, 65, 240, 219);

            // Text moves up 2 px per frame; once it and the seven mode rows have passed the top
            // (below -lines * fontHeight - 180) it restarts from y 280.
            if (scrollDown) {
                scrollY -= 2;
                scrollUp = false;
                if (scrollY < -helpLines.length * fontHeight - 180) {
                    scrollY = 280;
                }
            }

            // The reverse direction wraps back to just above the top of the text.
            if (scrollUp) {
                scrollY += 2;
                scrollDown = false;
                if (scrollY > 280) {
                    scrollY = -helpLines.length * fontHeight - 180 - 10;
                }
            }

            for (int i = 0; i < helpLines.length; i++) {
                g.drawString(helpLines[i], 120, 70 + i * fontHeight + scrollY,
                        Graphics.HCENTER | Graphics.TOP);
            }

            // The mode legend rows follow the wrapped text, 30 px apart.
            for (int i = 0; i < 7; i++) {
                g.drawImage(helpIcons[i], 35,
                        73 + helpLines.length * fontHeight + scrollY + i * 30, 0);
                g.drawString(modeLabels[i], 65, 75 + helpLines.length * fontHeight + scrollY + i
                        * 30, 0);
            }

            g.setClip(0, 0, 240, 320);
            // The arrows bob in opposite phase by up to 4 px.
            g.drawImage(arrow2Image, 120 - arrow2Image.getWidth() - 10,
                    300 - frameCount % 5, 0);
            g.drawRegion(arrow2Image, 0, 0, arrow2Image.getWidth(), arrow2Image.getHeight(),
                    Sprite.TRANS_ROT180, 130, 300 + frameCount % 5, 0);
            drawSoftKeys(g, false, true);
            break;

        case 4:
            g.drawImage(gameBackgroundImage, 0, 0, 0);
            g.drawImage(aboutTitleImage, 120, 15, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(helpKuangFaded, 120, 55, Graphics.HCENTER | Graphics.TOP);
            // About lines are static, one fontHeight apart.
            for (int i = 0; i < aboutLines.length; i++) {
                g.drawString(aboutLines[i], 120, 60 + i * fontHeight,
                        Graphics.HCENTER | Graphics.TOP);
            }
            drawSoftKeys(g, false, true);
            break;

        case 6:
            // Tutorial screen: the same HUD layout as drawGameScene with the map and pieces at
            // rest, plus the hand pointer and the current tip.
            int[] topOffsets = { 6, 135, 135 };
            int[] topYOffsets = { 2, 26, 60 };
            int[] midOffsets = { 94, 287 };

            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(gameBackgroundImage, 0, 102, 0);

            for (int i = 0; i < 3; i++) {
                g.drawImage(uiImages[i], topOffsets[i], topYOffsets[i], 0);
            }

            for (int i = 0; i < timeBars; i++) {
                g.drawImage(timesImage, topOffsets[1] + 8 + i * 6, topYOffsets[1] + 11, 0);
            }

            frameCount++;
            // Heartbeat: frame 0 for 10 of every 15 frames, frame 1 for the rest.
            int heartFrame = frameCount % 15 < 10 ? 0 : 1;

            // A 50 px clip window sweeps right 7 px per frame across the heart, drawn at x 141,
            // and restarts at -35 once its left edge reaches 228.
            if (topOffsets[2] + 6 + sweepX < 228) {
                sweepX += 7;
            } else {
                sweepX = -35;
            }

            g.setClip(topOffsets[2] + 6 + sweepX, topYOffsets[2] + 6, 50, 20);
            if (!timeUp) {
                g.drawImage(heartImages[heartFrame], topOffsets[2] + 6, topYOffsets[2] + 6, 0);
            } else {
                g.drawImage(heartImages[2], topOffsets[2] + 6, topYOffsets[2] + 6, 0);
            }
            g.setClip(0, 0, 240, 320);

            g.drawImage(lineImages[2], 0, midOffsets[0], 0);
            g.drawImage(lineImages[2], 0, midOffsets[1], 0);
            g.drawImage(guankaImage, 144, 2, 0);

            drawDigits(g, levelIndex + 1, 197, 4);

            if (clipLineX < 240) {
                clipLineX += 10;
            } else {
                clipLineX = -80;
            }

            g.drawImage(levelMapImage, 120, 175, Graphics.HCENTER | Graphics.TOP);

            // draw pieces
            g.setClip(pieceRects[0][0], pieceRects[0][1], pieceRects[0][4],
                    pieceRects[0][4]);
            g.drawImage(redImage, pieceRects[0][0] - pieceRects[0][2]
                    * pieceRects[0][4], pieceRects[0][1] - pieceRects[0][3]
                    * pieceRects[0][4], Graphics.TOP | Graphics.LEFT);
            g.setClip(pieceRects[1][0], pieceRects[1][1], pieceRects[1][4],
                    pieceRects[1][4]);
            g.drawImage(yellowImage, pieceRects[1][0] - pieceRects[1][2]
                    * pieceRects[1][4], pieceRects[1][1] - pieceRects[1][3]
                    * pieceRects[1][4], Graphics.TOP | Graphics.LEFT);
            g.setClip(pieceRects[2][0], pieceRects[2][1], pieceRects[2][4],
                    pieceRects[2][4]);
            g.drawImage(blueImage, pieceRects[2][0] - pieceRects[2][2]
                    * pieceRects[2][4], pieceRects[2][1] - pieceRects[2][3]
                    * pieceRects[2][4], Graphics.TOP | Graphics.LEFT);
            g.setClip(pieceRects[3][0], pieceRects[3][1], pieceRects[3][4],
                    pieceRects[3][4]);
            g.drawImage(greenImage, pieceRects[3][0] - pieceRects[3][2]
                    * pieceRects[3][4], pieceRects[3][1] - pieceRects[3][3]
                    * pieceRects[3][4], Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, 240, 320);

            // The hand alternates images every 5 frames.
            if (frameCount % 5 == 0) {
                handFrame++;
            }
            g.drawImage(handImages[handFrame % 2], handXs[handIndex], handYs[handIndex], 0);
            drawSoftKeys(g, false, true);

            // Tip panel: fog between two lines from y 223, with the text from y 235.
            g.setClip(0, 223, 240, 70);
            g.drawImage(fogImage, 0, 223, 0);
            g.drawImage(winLineImage, 0, 223, 0);
            g.drawImage(winLineImage, 0, 289, 0);
            for (int i = 0; i < tipLines.length; i++) {
                g.setColor(0xffffff);
                g.drawString(tipLines[i], 120, 235 + i * fontHeight,
                        Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(0, 0, 240, 320);
            g.drawString("继续", 120, 320 - fontHeight, Graphics.HCENTER | Graphics.TOP);
            break;

        case 7:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            frameCount++;
            slotFrame++;
            g.drawImage(tigerTitleImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(midBackImage, 80, 104, 0);
            // Icon for the current result, 6 at rest.
            g.drawImage(tigerIconImages[slotResult], 80, 131, 0);
            // The moving overlay alternates frames only while spinning and not yet stopped.
            if (slotStopped || !slotSpinning) {
                // static
            } else {
                g.drawImage(moveImages[slotFrame % 2], 80, 102, 0);
            }
            g.drawImage(tigerBackImage, 0, 80, 0);
            // The clip shows half of the tips image: the top half when idle or stopped, the lower
            // half (drawn shifted up) while spinning; it blinks 5 frames on, 5 off.
            g.setClip((240 - tigerTipsImage.getWidth()) / 2, 270,
                    tigerTipsImage.getWidth(), tigerTipsImage.getHeight() / 2);
            if (!slotStopped && !slotSpinning) {
                if (frameCount % 10 > 4) {
                    g.drawImage(tigerTipsImage, (240 - tigerTipsImage.getWidth()) / 2, 270, 0);
                }
            } else if (!slotStopped && slotSpinning) {
                if (frameCount % 10 > 4) {
                    g.drawImage(tigerTipsImage, (240 - tigerTipsImage.getWidth()) / 2,
                            270 - tigerTipsImage.getHeight() / 2, 0);
                }
            } else if (slotStopped && slotSpinning) {
                if (frameCount % 10 > 4) {
                    g.drawImage(tigerTipsImage, (240 - tigerTipsImage.getWidth()) / 2, 270, 0);
                }
                // tipsIntroImage is a strip of 19 px rows, and row slotResult describes the
                // result.
                g.setClip(55, 55, 120, 19);
                g.drawImage(tipsIntroImage, 55, 55 - slotResult * 19, 0);
            }
            g.setClip(0, 0, 240, 320);
            break;

        case 8:
            g.setClip(0, 0, 240, 320);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(titleImage, 120, 25, Graphics.HCENTER | Graphics.TOP);
            drawSoftKeys(g, true, true);

            // Two mode items 60 px apart from y 130, highlighted the same way as the main menu.
            for (int i = 0; i < 2; i++) {
                g.drawImage(modeItemImages[i], 120, 130 + i * 60, Graphics.HCENTER | Graphics.TOP);
            }

            if (modeSlide[menuIndex]) {
                modeOffset[menuIndex] += 20;
                if (modeOffset[menuIndex] >= 120) {
                    modeSlide[menuIndex] = false;
                    modeOffset[menuIndex] = 120;
                }
            }

            g.setClip(0, 125 + 60 * menuIndex, modeOffset[menuIndex], 40);
            g.drawImage(modeHighlightImages[menuIndex], 120, 130 + menuIndex * 60,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 125 + 60 * menuIndex, 0);

            g.setClip(240 - modeOffset[menuIndex], 125 + 60 * menuIndex, modeOffset[menuIndex], 40);
            g.drawImage(modeHighlightImages[menuIndex], 120, 130 + menuIndex * 60,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 125 + 60 * menuIndex, 0);

            if (modeSlideBack[menuBackIndex]) {
                modeOffset[menuBackIndex] -= 20;
                if (modeOffset[menuBackIndex] <= 0) {
                    modeSlideBack[menuBackIndex] = false;
                    modeOffset[menuBackIndex] = 0;
                }
            }

            g.setClip(0, 125 + 60 * menuBackIndex, modeOffset[menuBackIndex], 40);
            g.drawImage(modeHighlightImages[menuBackIndex], 120, 130 + menuBackIndex * 60,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 125 + 60 * menuBackIndex, 0);

            g.setClip(240 - modeOffset[menuBackIndex], 125 + 60 * menuBackIndex,
                    modeOffset[menuBackIndex], 40);
            g.drawImage(modeHighlightImages[menuBackIndex], 120, 130 + menuBackIndex * 60,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowImage, 0, 125 + 60 * menuBackIndex, 0);
            break;

        case 9:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            // Restart prompt; the two labels sit at the bottom corners, over the soft keys that
            // answer them.
            g.drawString("是否重新开始本局游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 4, 320 - fontHeight, 0);
            g.drawString("否", 240 - wideCharWidth - 4, 320 - fontHeight, 0);
            break;

        case 10:
            // Music settings screen built from the dialog images; musicOn decides which slot is
            // lit.
            g.drawImage(musicBackFaded, 120, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(musicTitleImage, 77, 130, 0);
            if (musicOn) {
                g.drawImage(musicOnImages[1], 80, 160, 0);
                g.drawImage(musicOnImages[0], 144, 160, 0);
            } else {
                g.drawImage(musicOnImages[0], 80, 160, 0);
                g.drawImage(musicOnImages[1], 144, 160, 0);
            }
            drawSoftKeys(g, false, true);
            break;

        case 11:
            drawTransition(g);
            break;

        case 12:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawImage(titleImage, 120, 25, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(logoImage, 120, 205, Graphics.HCENTER | Graphics.VCENTER);
            // Prompt asking whether to turn music on, answered in run by the two soft keys.
            g.drawString("是否开启音乐？", 120, 160, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 4, 320 - fontHeight, 0);
            g.drawString("否", 240 - wideCharWidth - 4, 320 - fontHeight, 0);
            break;

        case 13:
            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(titleImage, 120, 25, Graphics.HCENTER | Graphics.TOP);

            frameCount++;
            if (frameCount % 10 > 4) {
                g.drawImage(anyKeyImage, 120, 250, Graphics.HCENTER | Graphics.TOP);
            }

            // 20 bars 16 px tall cover the screen. Bars 8 and 9 shrink 8 px per frame (4 each time
            // the loop passes 8 and again at 9); an outer bar starts shrinking 4 px per frame once
            // its inner neighbour is 8 or less, so the opening spreads outward. A height of zero
            // or less draws nothing.
            for (int i = 0; i < 20; i++) {
                g.setColor(0);
                g.fillRect(0, i << 4, 240, fillBars[i]);
                if (i == 8 || i == 9) {
                    fillBars[8] -= 4;
                    fillBars[9] -= 4;
                }
                if (i < 8 && fillBars[i + 1] <= 8) {
                    fillBars[i] -= 4;
                }
                if (i > 9 && fillBars[i - 1] <= 8) {
                    fillBars[i] -= 4;
                }
            }
            break;

        case 14:
            int[] viewOffsets = { 51, 80, 109, 119, 135 };
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(gameModeTitle, 120, 2, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 30, 240, 88);
            g.drawImage(fogImage, 0, 30, 0);
            g.setClip(76, 136, 84, 18);
            g.drawImage(fogImage, 76, 136, 0);
            g.setClip(12, 154, 216, 138);
            g.drawImage(fogImage, 12, 154, 0);
            g.setClip(0, 0, 240, 320);
            g.drawImage(lineImages[0], 0, 30, 0);
            g.drawImage(lineImages[0], 0, 115, 0);

            frameCount++;
            g.drawImage(gameArrowImage, 5 + frameCount % 4, 62, 0);
            g.drawRegion(gameArrowImage, 0, 0, gameArrowImage.getWidth(),
                    gameArrowImage.getHeight(), Sprite.TRANS_ROT180, 235
                            - gameArrowImage.getWidth()
                            - frameCount % 4, 62, 0);

            // Locked levels show a closed image instead of the preview.
            if (levelUnlocked[viewIndex]) {
                g.drawImage(viewImage, 120, 75, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(closedImage, 120, 60, Graphics.HCENTER | Graphics.TOP);
            }

            g.setClip(0, 0, 240, 320);
            g.drawImage(gameKuangImage, 120, 128, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(guankaImage, 82, 139, 0);
            g.drawImage(finishImage, 120 - finishImage.getWidth(),
                    128 + viewOffsets[0], 0);
            g.drawImage(timeImage, 120 - timeImage.getWidth(),
                    128 + viewOffsets[1], 0);
            g.drawImage(lineImages[1], 120, 128 + viewOffsets[3], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(tipsImage, 120, 128 + viewOffsets[2], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(tipImage, 120, 128 + viewOffsets[4], Graphics.HCENTER | Graphics.TOP);

            drawDigits(g, viewIndex + 1, 129, 141);

            // stage counter with fixed trailing glyphs from the large digit strip
            int cleared = levelsCleared + 1;
            // Each cell is a 13 x 21 clip and the strip is shifted by digit * 13. Example: cleared
            // 12 draws the strip at 143 - 13 and 156 - 26, both 130.
            g.setClip(143, 181, 13, 21);
            g.drawImage(numberImages[1], 143 - cleared / 10 * 13, 181, 0);
            g.setClip(156, 181, 13, 21);
            g.drawImage(numberImages[1], 156 - cleared % 10 * 13, 181, 0);
            g.setClip(169, 181, 13, 21);
            g.drawImage(numberImages[1], 26, 181, 0);
            g.setClip(182, 181, 13, 21);
            g.drawImage(numberImages[1], 156, 181, 0);
            g.setClip(195, 181, 13, 21);
            g.drawImage(numberImages[1], 143, 181, 0);
            g.setClip(0, 0, 240, 320);

            // best time: minutes, separator glyph, seconds
            int bestMins = levelBestTimes[viewIndex] / 60;
            // Example: the default 90 s gives 01 and 30.
            int bestSecs = levelBestTimes[viewIndex] % 60;
            g.setClip(143, 208, 13, 21);
            g.drawImage(numberImages[1], 143 - bestMins / 10 * 13, 208, 0);
            g.setClip(156, 208, 13, 21);
            g.drawImage(numberImages[1], 156 - bestMins % 10 * 13, 208, 0);
            g.setClip(169, 208, 13, 21);
            g.drawImage(numberImages[1], 39, 208, 0);
            g.setClip(182, 208, 13, 21);
            g.drawImage(numberImages[1], 182 - bestSecs / 10 * 13, 208, 0);
            g.setClip(195, 208, 13, 21);
            g.drawImage(numberImages[1], 195 - bestSecs % 10 * 13, 208, 0);

            g.setClip(0, 0, 240, 320);
            // The confirm soft key is shown only for unlocked levels, the only ones run will
            // start.
            if (levelUnlocked[viewIndex]) {
                drawSoftKeys(g, true, true);
            } else {
                drawSoftKeys(g, false, true);
            }
            break;

        case 15:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString("是否退出游戏?", 120, 160, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 4, 320 - fontHeight, 0);
            g.drawString("否", 240 - wideCharWidth - 4, 320 - fontHeight, 0);
            break;

        case 16:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawString("是否返回主菜单", 120, 160, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 4, 320 - fontHeight, 0);
            g.drawString("否", 240 - wideCharWidth - 4, 320 - fontHeight, 0);
            break;

        case 17:
            // After 55 ticks the splash images are released and each frame runs one loading step
            // under a progress bar subState * 24 px wide.
            if (tickCounter > 55) {
                logoImage = null;
                bgImage = null;
                cmccImage1 = null;
                cmccImage2 = null;
                fuzzyImage = null;
                kongImage = null;
                spImage = null;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(loadBarImages[0], 0, 245, 0);
                g.setClip(0, 245, subState * 24, 26);
                g.drawImage(loadBarImages[1], 0, 245, 0);

                // Which group to load depends on prevState.
                if (prevState == 12 || prevState == 16 || prevState == 6) {
                    loadStage(1);
                } else if (prevState == 14 || prevState == 9 || prevState == 8 || prevState == 2 || (prevState == 1 && tutorialPending)) {
                    loadStage(2);
                }
                serviceRepaints();
            }

            // Splash: ticks 0 to 10 hold three images at y 160; ticks 11 to 55 bounce each with
            // calcOffset at speeds 30, 60 and 45.
            if (tickCounter >= 0 && tickCounter <= 55) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xff0000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(bgImage, 0, 0, 0);

                if (tickCounter >= 0 && tickCounter <= 10) {
                    int startX = 120 - bgImage.getWidth() / 2;
                    int xSp = startX + 49;
                    int xLogo = startX + 120;
                    int xKong = startX + 191;
                    g.drawImage(logoImage, xSp, 160, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(cmccImage1, xLogo, 160, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(cmccImage2, xKong, 160, Graphics.HCENTER | Graphics.VCENTER);
                } else if (tickCounter > 10 && tickCounter <= 55) {
                    int startX = 120 - bgImage.getWidth() / 2;
                    int xSp = startX + 49;
                    int xLogo = startX + 120;
                    int xKong = startX + 191;
                    int ySp = 160 + calcOffset(30, tickCounter - 10, 900, 60);
                    int yLogo = 160 + calcOffset(60, tickCounter - 10, 900, 60);
                    int yKong = 160 + calcOffset(45, tickCounter - 10, 900, 60);
                    Image imgSp = fuzzyImage;
                    int clipSp = 60;
                    // Each slot shows the blurred image in a 60 px clip until speed * (tick - 10)
                    // reaches 900, then its final image in a 100 px clip: speed 60 switches at
                    // tick 25, 45 at tick 30, 30 at tick 40.
                    if (30 * (tickCounter - 10) >= 900) {
                        imgSp = spImage;
                        clipSp = 100;
                    }
                    Image imgLogo = fuzzyImage;
                    int clipLogo = 60;
                    if (60 * (tickCounter - 10) >= 900) {
                        imgLogo = logoImage;
                        clipLogo = 100;
                    }
                    Image imgKong = fuzzyImage;
                    int clipKong = 60;
                    if (45 * (tickCounter - 10) >= 900) {
                        imgKong = kongImage;
                        clipKong = 100;
                    }
                    g.setClip(0, 120, 240, clipSp);
                    g.drawImage(imgSp, xSp, ySp, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(0, 120, 240, clipLogo);
                    g.drawImage(imgLogo, xLogo, yLogo, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(0, 120, 240, clipKong);
                    g.drawImage(imgKong, xKong, yKong, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;

        case 18:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            // Interrupt screen shown after hideNotify; the centre key resumes.
            g.drawString("按导航中键返回游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
            break;

        case 19:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            // Promotional text, or the go-online question when netPrompt is set.
            if (!netPrompt) {
                g.drawImage(gbgImage, getWidth() / 2 - gbgImage.getWidth() / 2, getHeight() / 2
                        - gbgImage.getHeight() / 2, 0);
                g.drawString("更多精彩游戏", 120 - wideCharWidth * 3, 160 - fontHeight, 0);
                g.drawString("尽在游戏频道", 120 - wideCharWidth * 3, 160, 0);
                g.drawString("wap.portal.example", 120 - wideCharWidth * 3, 160 + fontHeight, 0);
            } else {
                g.drawString("是否联网？", (240 - (wideCharWidth << 2)) / 2, 160, 0);
            }
            g.drawString("是", 4, 320 - fontHeight, 0);
            g.drawString("否", 240 - wideCharWidth - 4, 320 - fontHeight, 0);
            break;

        default:
            break;
        }
    }

    /**
     * Draws play: the HUD across the top, the level map, the four pieces, the hand pointer and any
     * pause or music dialog. It advances frameCount, sweepX and clipLineX, so it is meant to run
     * once per frame.
     */
    private void drawGameScene(Graphics g) {
        int[] topOffsets = { 6, 135, 135 };
        int[] topYOffsets = { 2, 26, 60 };
        int[] midOffsets = { 94, 287 };

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(gameBackgroundImage, 0, 102, 0);

        for (int i = 0; i < 3; i++) {
            g.drawImage(uiImages[i], topOffsets[i], topYOffsets[i], 0);
        }

        // One bar icon, 6 px apart, per remaining time bar.
        for (int i = 0; i < timeBars; i++) {
            g.drawImage(timesImage, topOffsets[1] + 8 + i * 6, topYOffsets[1] + 11, 0);
        }

        frameCount++;
        int heartFrame = frameCount % 15 < 10 ? 0 : 1;

        if (topOffsets[2] + 6 + sweepX < 228) {
            sweepX += 7;
        } else {
            sweepX = -35;
        }

        g.setClip(topOffsets[2] + 6 + sweepX, topYOffsets[2] + 6, 50, 20);
        if (!timeUp) {
            g.drawImage(heartImages[heartFrame], topOffsets[2] + 6, topYOffsets[2] + 6, 0);
        } else {
            g.drawImage(heartImages[2], topOffsets[2] + 6, topYOffsets[2] + 6, 0);
        }
        g.setClip(0, 0, 240, 320);

        g.drawImage(lineImages[2], 0, midOffsets[0], 0);
        g.drawImage(lineImages[2], 0, midOffsets[1], 0);
        g.drawImage(guankaImage, 144, 2, 0);

        drawDigits(g, levelIndex + 1, 197, 4);

        // The sweep line moves scrollStep px per frame up to scrollLimit, then restarts just off
        // the left edge, so a cycle takes about (scrollLimit + line width) / scrollStep frames.
        if (clipLineX < scrollLimit) {
            clipLineX += scrollStep;
        } else {
            clipLineX = -clipLineImage.getWidth();
        }

        // The map shows only during active play. In story mode the line is drawn outside the map's
        // left and right edges and the map only inside the line's column, so the map appears where
        // the line passes.
        if (!gameOver && !timeUp && !pausedMenu) {
            if (isStoryMode) {
                g.setClip(0, 0, levelPositions[levelIndex][0], 320);
                g.drawImage(clipLineImage, clipLineX,
                        levelPositions[levelIndex][1] + levelMapImage.getHeight() / 2, 0);
                g.setClip(levelPositions[levelIndex][0] + levelMapImage.getWidth(), 0,
                        240 - (levelPositions[levelIndex][0] + levelMapImage.getWidth()), 320);
                g.drawImage(clipLineImage, clipLineX,
                        levelPositions[levelIndex][1] + levelMapImage.getHeight() / 2, 0);
                g.setClip(clipLineX, 0, clipLineImage.getWidth(), 320);
                g.drawImage(levelMapImage, levelPositions[levelIndex][0],
                        levelPositions[levelIndex][1], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, 240, 320);
                g.drawImage(levelMapImage, levelPositions[levelIndex][0],
                        levelPositions[levelIndex][1], Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, 240, 320);

        // draw pieces
        if (!pieceSelecting || (pieceSelecting && selectedPiece != 0)) {
            g.setClip(pieceRects[0][0], pieceRects[0][1], pieceRects[0][4],
                    pieceRects[0][4]);
            g.drawImage(redImage, pieceRects[0][0] - pieceRects[0][2]
                    * pieceRects[0][4], pieceRects[0][1] - pieceRects[0][3]
                    * pieceRects[0][4], Graphics.TOP | Graphics.LEFT);
        }
        if (!pieceSelecting || (pieceSelecting && selectedPiece != 1)) {
            g.setClip(pieceRects[1][0], pieceRects[1][1], pieceRects[1][4],
                    pieceRects[1][4]);
            g.drawImage(yellowImage, pieceRects[1][0] - pieceRects[1][2]
                    * pieceRects[1][4], pieceRects[1][1] - pieceRects[1][3]
                    * pieceRects[1][4], Graphics.TOP | Graphics.LEFT);
        }
        if (!pieceSelecting || (pieceSelecting && selectedPiece != 2)) {
            g.setClip(pieceRects[2][0], pieceRects[2][1], pieceRects[2][4],
                    pieceRects[2][4]);
            g.drawImage(blueImage, pieceRects[2][0] - pieceRects[2][2]
                    * pieceRects[2][4], pieceRects[2][1] - pieceRects[2][3]
                    * pieceRects[2][4], Graphics.TOP | Graphics.LEFT);
        }
        if (!pieceSelecting || (pieceSelecting && selectedPiece != 3)) {
            g.setClip(pieceRects[3][0], pieceRects[3][1], pieceRects[3][4],
                    pieceRects[3][4]);
            g.drawImage(greenImage, pieceRects[3][0] - pieceRects[3][2]
                    * pieceRects[3][4], pieceRects[3][1] - pieceRects[3][3]
                    * pieceRects[3][4], Graphics.TOP | Graphics.LEFT);
        }
        if (pieceSelecting && selectedPiece == 0) {
            g.setClip(pieceRects[0][0], pieceRects[0][1], pieceRects[0][4],
                    pieceRects[0][4]);
            g.drawImage(redImage, pieceRects[0][0] - pieceRects[0][2]
                    * pieceRects[0][4], pieceRects[0][1] - pieceRects[0][3]
                    * pieceRects[0][4], Graphics.TOP | Graphics.LEFT);
        }
        if (pieceSelecting && selectedPiece == 1) {
            g.setClip(pieceRects[1][0], pieceRects[1][1], pieceRects[1][4],
                    pieceRects[1][4]);
            g.drawImage(yellowImage, pieceRects[1][0] - pieceRects[1][2]
                    * pieceRects[1][4], pieceRects[1][1] - pieceRects[1][3]
                    * pieceRects[1][4], Graphics.TOP | Graphics.LEFT);
        }
        if (pieceSelecting && selectedPiece == 2) {
            g.setClip(pieceRects[2][0], pieceRects[2][1], pieceRects[2][4],
                    pieceRects[2][4]);
            g.drawImage(blueImage, pieceRects[2][0] - pieceRects[2][2]
                    * pieceRects[2][4], pieceRects[2][1] - pieceRects[2][3]
                    * pieceRects[2][4], Graphics.TOP | Graphics.LEFT);
        }
        if (pieceSelecting && selectedPiece == 3) {
            g.setClip(pieceRects[3][0], pieceRects[3][1], pieceRects[3][4],
                    pieceRects[3][4]);
            g.drawImage(greenImage, pieceRects[3][0] - pieceRects[3][2]
                    * pieceRects[3][4], pieceRects[3][1] - pieceRects[3][3]
                    * pieceRects[3][4], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);
        // The hand is centred on the selected piece: the open image while choosing, the closed one
        // while holding.
        if (!pieceSelecting) {
            // The hand sits on the centre of the selected piece.
            g.drawImage(handImages[0], pieceRects[selectedPiece][0]
                    + pieceRects[selectedPiece][4] / 2,
                    pieceRects[selectedPiece][1]
                            + pieceRects[selectedPiece][4] / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(handImages[1], pieceRects[selectedPiece][0]
                    + pieceRects[selectedPiece][4] / 2,
                    pieceRects[selectedPiece][1]
                            + pieceRects[selectedPiece][4] / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        // The menu icon appears only during active play.
        if (!pausedMenu && !pausedMusicMenu && !gameOver && !timeUp) {
            g.drawImage(menuIconImage, 4, 316 - menuIconImage.getHeight(), 0);
        }

        if (pausedMenu) {
            g.drawImage(ingameKuangFaded, 36, 80, 0);
            // Five rows 32 px apart; each 22 px clip shows row i of the strip, which is drawn i *
            // 22 higher. Example: row 2 clips at y 153 and draws the strip at 109.
            for (int i = 0; i < 5; i++) {
                g.setClip(39, 89 + (i << 5), 162, 22);
                g.drawImage(menuImages[0], 67, 89 + (i << 5) - i * 22, 0);
            }
            // The highlighted row is drawn from the second strip over the plain one.
            g.setClip(39, 89 + (pauseMenuSel << 5), 162, 22);
            g.drawImage(menuImages[1], 67, 89 + (pauseMenuSel << 5) - pauseMenuSel * 22, 0);
            g.setClip(0, 0, 240, 320);
            drawSoftKeys(g, true, true);
        }

        if (pausedMusicMenu) {
            g.drawImage(musicBackFaded, 120, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(musicTitleImage, 77, 130, 0);
            if (musicOn) {
                g.drawImage(musicOnImages[1], 80, 160, 0);
                g.drawImage(musicOffImages[0], 144, 160, 0);
            } else {
                g.drawImage(musicOnImages[0], 80, 160, 0);
                g.drawImage(musicOffImages[1], 144, 160, 0);
            }
            frameCount++;
            g.drawImage(arrow1Image, 50 - frameCount % 3, 160, 0);
            g.drawRegion(arrow1Image, 0, 0, arrow1Image.getWidth(), arrow1Image.getHeight(),
                    Sprite.TRANS_MIRROR, 170 + frameCount % 3, 160, 0);
            drawSoftKeys(g, false, true);
        }
    }

    /**
     * Draws a two-digit value 0..99 in two 13 x 21 cells, shifting the strip by digit * 13 in each
     * clip, then restores the full clip. Example: 12 at x 197 draws the strip at 184 for the 1 and
     * at 184 again for the 2.
     */
    private void drawDigits(Graphics g, int value, int x, int y) {
        g.setClip(x, y, 13, 21);
        g.drawImage(numberImages[0], x - value / 10 * 13, y, 0);
        g.setClip(x + 13, y, 13, 21);
        g.drawImage(numberImages[0], x + 13 - value % 10 * 13, y, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Caps each pixel's alpha by AND-ing it with (alphaLevel * 255 / 10), with alphaLevel clamped
     * to 0..10. The colour bits are kept. Example: level 8 gives 204 (0xCC), so opaque pixels get
     * alpha 0xCC and transparent ones stay 0. Because this is a bit mask rather than scaling, a
     * source alpha of 0x80 with level 5 (0x7F) becomes 0. A null source returns null.
     */
    private static Image fadeImage(Image source, int alphaLevel) {
        if (source == null) {
            System.out.println("alfImage");
            return null;
        }

        // Clamped so the mask byte stays within 0..255.
        if (alphaLevel < 0) {
            alphaLevel = 0;
        } else if (alphaLevel > 10) {
            alphaLevel = 10;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        // Reads the source as ARGB, one int per pixel, row by row.
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        int mask = ((alphaLevel * 255) / 10) << 24 | 0x00ffffff;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= mask;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Draws the confirm image at bottom left and the back image at bottom right as requested,
     * resetting the clip first so earlier clips do not cut them.
     */
    private void drawSoftKeys(Graphics g, boolean left, boolean right) {
        g.setClip(0, 0, 240, 320);
        if (left) {
            g.drawImage(softKeyLeftImage, 0, 320 - softKeyLeftImage.getHeight(), 0);
        }
        if (right) {
            g.drawImage(softKeyRightImage, 240 - softKeyRightImage.getWidth(), 320
                    - softKeyRightImage.getHeight(), 0);
        }
    }

    /**
     * Starts loading with prevState set to the current screen and subState 0; callers that keep
     * the play assets set subState to 7 afterwards so only the map and per-attempt values reload.
     */
    private void resetGameState() {
        subState = 0;
        pieceSelecting = false;
        selectedPiece = 0;
        prevState = state;
        state = 17;
    }

    /**
     * Main loop: handles the stored key for the current state, repaints synchronously and sleeps
     * so each pass takes at least 60 ms. Most branches consume the key by setting keyCode to
     * -1000; play keeps movement keys so a held key repeats.
     */
    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // Yields so the UI thread can deliver key events.
            Thread.yield();

            switch (state) {
            case 0:
                // Keys are discarded in state 0.
                keyCode = -1000;
                break;

            case 1:
                // Cleared each menu frame; item 2 sets it again before leaving.
                netPrompt = false;
                switch (keyCode) {
                case -7:
                    // Back closes the music dialog once its animation is done.
                    if (showMusicToggle && musicToggleDone) {
                        showMusicToggle = false;
                        musicToggleDone = false;
                    }
                    break;

                case -5:
                case KEY_NUM5:
                    // Menu items act only while the music dialog is closed.
                    if (!showMusicToggle) {
                        switch (mainMenuItem) {
                        case 0:
                            // While tutorialPending is true, the main-menu start goes to the
                            // tutorial through loading. Otherwise it goes to mode select.
                            if (tutorialPending) {
                                prevState = state;
                                state = 17;
                                // The first tip is wrapped to 220 px for the tutorial panel.
                                tipLines = wrapText(tipTexts[0], 220);
                                menuBackIndex = 0;
                            } else {
                                state = 8;
                                for (int i = 0; i < 2; i++) {
                                    modeSlide[i] = false;
                                    modeOffset[i] = 0;
                                }
                                modeSlide[0] = true;
                                menuIndex = 0;
                                modeIndex = 0;
                                menuBackIndex = 0;
                            }
                            break;

                        case 1:
                            if (!showMusicToggle) {
                                showMusicToggle = true;
                                musicToggleDone = false;
                                animX = 150;
                                animY = 225;
                            } else if (musicToggleDone) {
                                showMusicToggle = false;
                                musicToggleDone = false;
                            }
                            break;

                        case 2:
                            gbgImage = loadImage("Gbg");
                            netPrompt = true;
                            state = 19;
                            break;

                        case 3:
                            // Help draws gameBackgroundImage, so the menu background is loaded
                            // into that field.
                            gameBackgroundImage = loadImage("background");
                            helpTitleImage = loadImage("helptitle");
                            helpLines = wrapText(helpText, 190);
                            state = 3;
                            transMode = 0;
                            scrollY = 250;
                            break;

                        case 4:
                            gameBackgroundImage = loadImage("background");
                            aboutTitleImage = loadImage("aboutitle");
                            aboutLines = wrapText(aboutText, 195);
                            state = 4;
                            transMode = 0;
                            break;

                        case 5:
                            // Exit confirm prompt.
                            state = 15;
                            break;
                        }
                    }
                    break;

                case -4:
                case KEY_NUM6:
                    // Left and right both toggle music while the dialog is open.
                    if (showMusicToggle) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else {
                            startMusic();
                        }
                    }
                    break;

                case -3:
                case KEY_NUM4:
                    if (showMusicToggle) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else {
                            startMusic();
                        }
                    }
                    break;

                case -2:
                case KEY_NUM8:
                    if (!showMusicToggle) {
                        // Down wraps 5 to 0; the item above (5 when wrapping) retracts its
                        // highlight.
                        mainMenuItem = ++mainMenuItem > 5 ? 0 : mainMenuItem;
                        menuIndex = mainMenuItem;
                        menuSlide[menuIndex] = true;
                        if (mainMenuItem == 0) {
                            menuBackIndex = 5;
                            menuSlideBack[menuBackIndex] = true;
                        } else {
                            menuBackIndex = mainMenuItem - 1;
                            menuSlideBack[menuBackIndex] = true;
                        }
                    }
                    break;

                case -1:
                case KEY_NUM2:
                    if (!showMusicToggle) {
                        // Up wraps 0 to 5; the item below (0 when wrapping) retracts its
                        // highlight.
                        mainMenuItem = --mainMenuItem < 0 ? 5 : mainMenuItem;
                        menuIndex = mainMenuItem;
                        menuSlide[menuIndex] = true;
                        if (mainMenuItem == 5) {
                            menuBackIndex = 0;
                            menuSlideBack[menuBackIndex] = true;
                        } else {
                            menuBackIndex = mainMenuItem + 1;
                            menuSlideBack[menuBackIndex] = true;
                        }
                    }
                    break;
                }
                keyCode = -1000;
                break;

            case 2:
                if (!pausedMenu && !pausedMusicMenu) {
                    // After a win only confirm and back count; other keys become 1000, which
                    // matches no case and is cleared below.
                    if (gameOver && keyCode != -6 && keyCode != -7) {
                        keyCode = 1000;
                    }

                    switch (keyCode) {
                    case -7:
                        // After the lose animation, back clears the result and opens the
                        // back-to-menu prompt (16).
                        if (timeUp && !winPending) {
                            gameOver = false;
                            resetGameState();
                            timeBars = 14;
                            arrowX[0] = -71;
                            arrowX[1] = 240;
                            slideX = -240;
                            slideStep = 0;
                            winPending = false;
                            prevState = state;
                            state = 16;
                        }
                        break;

                    // Once the last level is won, the confirm key returns through loading to the
                    // main menu, as the back-to-menu prompt (16) does.
                    case -6:
                        // Last level won: mark it unlocked, save, and load the menu group through
                        // prevState 16 with the main-menu highlight reset to item 0.
                        if (levelIndex >= 23 && gameOver && !winPending) {
                            pauseMenuSel = 0;
                            levelUnlocked[23] = true;
                            saveRecords();
                            prevState = 16;
                            state = 17;
                            pausedMenu = false;
                            for (int i = 0; i < 5; i++) {
                                menuSlide[i] = false;
                                menuSlideBack[i] = false;
                                menuOffset[i] = 0;
                            }
                            menuSlide[0] = true;
                            menuIndex = 0;
                            menuBackIndex = 0;
                            mainMenuItem = 0;
                        } else if (gameOver && !winPending) {
                            gameOver = false;
                            levelIndex++;
                            levelUnlocked[levelIndex] = true;
                            levelsCleared++;
                            saveRecords();
                            resetGameState();
                            arrowX[0] = -71;
                            arrowX[1] = 240;
                            slideX = -240;
                            slideStep = 0;
                            winPending = false;
                            timeBars = 14;
                            subState = 7;
                        } else if (!gameOver && !timeUp) {
                            pauseStart = System.currentTimeMillis();
                            pausedMenu = true;
                        }

                        // After the lose animation, confirm retries the same level from loading
                        // step 7.
                        if (timeUp && !winPending) {
                            gameOver = false;
                            resetGameState();
                            timeBars = 14;
                            arrowX[0] = -71;
                            arrowX[1] = 240;
                            slideX = -240;
                            slideStep = 0;
                            winPending = false;
                            subState = 7;
                        }
                        keyCode = -1000;
                        break;

                    case -5:
                    case KEY_NUM5:
                        if (!gameOver && !timeUp) {
                            // Pick up or drop the selected piece; each drop checks for a win, and
                            // a win starts the win animation.
                            pieceSelecting = !pieceSelecting;
                            if (!pieceSelecting) {
                                gameOver = checkMatch();
                                if (gameOver) {
                                    winPending = true;
                                }
                            }
                        }
                        break;

                    case -4:
                    case KEY_NUM6:
                        if (!gameOver && !timeUp) {
                            if (!pieceSelecting) {
                                // Not holding: right and down select the next piece, left and up
                                // the previous, wrapping through 0..3.
                                selectedPiece = ++selectedPiece > 3 ? 0 : selectedPiece;
                            } else {
                                // With leftRightSwapped, the left and right keys act the other
                                // way. X is clamped to 0..210.
                                if (!leftRightSwapped) {
                                    pieceRects[selectedPiece][0] = (pieceRects[selectedPiece][0] += keyRepeatStep) > 210 ? 210
                                            : pieceRects[selectedPiece][0];
                                } else {
                                    pieceRects[selectedPiece][0] = (pieceRects[selectedPiece][0] -= keyRepeatStep) < 0 ? 0
                                            : pieceRects[selectedPiece][0];
                                }
                            }
                        }
                        break;

                    case -3:
                    case KEY_NUM4:
                        if (!gameOver && !timeUp) {
                            if (!pieceSelecting) {
                                selectedPiece = --selectedPiece < 0 ? 3 : selectedPiece;
                            } else {
                                if (!leftRightSwapped) {
                                    pieceRects[selectedPiece][0] = (pieceRects[selectedPiece][0] -= keyRepeatStep) < 0 ? 0
                                            : pieceRects[selectedPiece][0];
                                } else {
                                    pieceRects[selectedPiece][0] = (pieceRects[selectedPiece][0] += keyRepeatStep) > 210 ? 210
                                            : pieceRects[selectedPiece][0];
                                }
                            }
                        }
                        break;

                    case -2:
                    case KEY_NUM8:
                        if (!gameOver && !timeUp) {
                            if (!pieceSelecting) {
                                selectedPiece = ++selectedPiece > 3 ? 0 : selectedPiece;
                            } else {
                                // With upDownSwapped, the up and down keys act the other way. Y
                                // is clamped to -30..230.
                                if (!upDownSwapped) {
                                    pieceRects[selectedPiece][1] = (pieceRects[selectedPiece][1] += keyRepeatStep) > 230 ? 230
                                            : pieceRects[selectedPiece][1];
                                } else {
                                    pieceRects[selectedPiece][1] = (pieceRects[selectedPiece][1] -= keyRepeatStep) < -30 ? -30
                                            : pieceRects[selectedPiece][1];
                                }
                            }
                        }
                        break;

                    case -1:
                    case KEY_NUM2:
                        if (!gameOver && !timeUp) {
                            if (!pieceSelecting) {
                                selectedPiece = --selectedPiece < 0 ? 3 : selectedPiece;
                            } else {
                                if (!upDownSwapped) {
                                    pieceRects[selectedPiece][1] = (pieceRects[selectedPiece][1] -= keyRepeatStep) < -30 ? -30
                                            : pieceRects[selectedPiece][1];
                                } else {
                                    pieceRects[selectedPiece][1] = (pieceRects[selectedPiece][1] += keyRepeatStep) > 230 ? 230
                                            : pieceRects[selectedPiece][1];
                                }
                            }
                        }
                        break;

                    case KEY_POUND:
                        if (pieceSelecting) {
                            // Advances the frame column, wrapping 7 to 0.
                            pieceRects[selectedPiece][2] = ++pieceRects[selectedPiece][2] > 7 ? 0
                                    : pieceRects[selectedPiece][2];
                        }
                        break;

                    case KEY_STAR:
                        if (pieceSelecting) {
                            // Toggles the row and mirrors the column to 7 - column. Example:
                            // column 2, row 0 becomes column 5, row 1.
                            pieceRects[selectedPiece][3] = ++pieceRects[selectedPiece][3] > 1 ? 0
                                    : pieceRects[selectedPiece][3];
                            pieceRects[selectedPiece][2] = 7 - pieceRects[selectedPiece][2];
                        }
                        break;
                    }

                    // Held movement keys stay in keyCode, so the move repeats each frame until
                    // keyReleased clears it. The count rises after each move and the step grows
                    // every third frame, giving moves of 1, 1, 1, 2, 2, 2, then 3. Any other key
                    // is consumed and the step resets to 1.
                    if (pieceSelecting
                            && (keyCode == -1 || keyCode == KEY_NUM2 || keyCode == -2
                                    || keyCode == KEY_NUM8 || keyCode == -3 || keyCode == KEY_NUM4
                                    || keyCode == -4 || keyCode == KEY_NUM6)) {
                        if (++keyRepeatCount % 3 == 0) {
                            keyRepeatStep = ++keyRepeatStep > 3 ? 3 : keyRepeatStep;
                        }
                    } else {
                        keyCode = -1000;
                        keyRepeatCount = 0;
                        keyRepeatStep = 1;
                    }
                    break;
                }

                // in-game pause menu
                if (pausedMenu && !pausedMusicMenu) {
                    switch (keyCode) {
                    case -7:
                        pausedMenu = false;
                        pauseEnd = System.currentTimeMillis();
                        pausedTotal += pauseEnd - pauseStart;
                        break;

                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch (pauseMenuSel) {
                        case 0:
                            pauseEnd = System.currentTimeMillis();
                            pausedTotal += pauseEnd - pauseStart;
                            pausedMenu = false;
                            break;

                        case 1:
                            // Restart prompt; the pause menu stays open behind it.
                            state = 9;
                            break;

                        case 2:
                            pausedMusicMenu = true;
                            pausedMenu = false;
                            break;

                        case 3:
                            // Help opens with prevState 2, so its back key returns here.
                            gameBackgroundImage = loadImage("background");
                            helpTitleImage = loadImage("helptitle");
                            helpLines = wrapText(helpText, 190);
                            prevState = state;
                            state = 3;
                            scrollY = 250;
                            break;

                        case 4:
                            state = 16;
                            break;
                        }
                        break;

                    case -2:
                    case KEY_NUM8:
                        pauseMenuSel++;
                        // Clamped, with no wrap.
                        pauseMenuSel = pauseMenuSel > 4 ? 4 : pauseMenuSel;
                        break;

                    case -1:
                    case KEY_NUM2:
                        pauseMenuSel--;
                        pauseMenuSel = pauseMenuSel < 0 ? 0 : pauseMenuSel;
                        break;
                    }
                    keyCode = -1000;
                    break;
                }

                // in-game music menu
                if (pausedMusicMenu && !pausedMenu) {
                    switch (keyCode) {
                    case -7:
                        pausedMusicMenu = false;
                        pausedMenu = true;
                        break;

                    case -4:
                    case KEY_NUM6:
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else {
                            startMusic();
                        }
                        break;

                    case -3:
                    case KEY_NUM4:
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else {
                            startMusic();
                        }
                        break;
                    }
                    keyCode = -1000;
                }
                break;

            case 3:
                switch (keyCode) {
                case -7:
                    // Opened from play: restores the play background that help replaced and
                    // returns directly.
                    if (prevState == 2) {
                        gameBackgroundImage = loadImage("gameback");
                        state = 2;
                    } else {
                        prevState = state;
                        state = 11;
                        transMode = 1;
                    }
                    break;

                case -2:
                case KEY_NUM8:
                    // The two keys set opposite scroll directions, which hold until the other key
                    // is pressed.
                    scrollUp = true;
                    scrollDown = false;
                    break;

                case -1:
                case KEY_NUM2:
                    scrollDown = true;
                    scrollUp = false;
                    break;
                }
                keyCode = -1000;
                break;

            case 4:
                switch (keyCode) {
                case -7:
                    prevState = state;
                    state = 11;
                    transMode = 1;
                    break;
                }
                keyCode = -1000;
                break;

            case 6:
                switch (keyCode) {
                case -7:
                    // Back skips the tutorial: it is marked done and saved, and loading with
                    // prevState 6 leads to mode select.
                    prevState = state;
                    tutorialPending = false;
                    saveRecords();
                    state = 17;
                    break;

                case -5:
                case KEY_NUM5:
                    // handIndex walks the six tips in step with handXs and handYs. Past the last
                    // tip, tutorialPending is cleared and loading (prevState 6) leads to mode
                    // select.
                    handIndex++;
                    if (handIndex > 5) {
                        handIndex = 0;
                        prevState = state;
                        tutorialPending = false;
                        saveRecords();
                        state = 17;
                    }
                    tipLines = wrapText(tipTexts[handIndex], 220);
                    break;
                }
                keyCode = -1000;
                break;

            case 7:
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // The centre key cycles idle, spinning, stopped; the result is drawn at the
                    // first press, 0..6 from Math.abs of a random int modulo 7.
                    if (!slotSpinning && !slotStopped) {
                        slotSpinning = true;
                        slotResult = Math.abs(new Random().nextInt() % 7);
                    } else if (slotSpinning && !slotStopped) {
                        slotStopped = true;
                    } else if (slotSpinning && slotStopped) {
                        // The third press starts play with the timer and applies the result.
                        slotSpinning = false;
                        slotStopped = false;
                        state = 2;
                        startTime = System.currentTimeMillis();
                        // Time changes are written into levelTimeLimits, which loading resets
                        // at the next attempt.
                        switch (slotResult) {
                        case 0:
                            levelTimeLimits[levelIndex] += 10;
                            break;
                        case 1:
                            levelTimeLimits[levelIndex] -= 10;
                            break;
                        case 2:
                            upDownSwapped = true;
                            break;
                        case 3:
                            leftRightSwapped = true;
                            break;
                        case 4:
                            // Results 4 and 5 replace the sweep range and speed set by loading
                            // (400 at 15) with 800 at 20 and 240 at 10.
                            scrollLimit = 800;
                            scrollStep = 20;
                            break;
                        case 5:
                            scrollLimit = 240;
                            scrollStep = 10;
                            break;
                        }
                    }
                }
                keyCode = -1000;
                break;

            case 8:
                switch (keyCode) {
                case -7:
                    // Back to the main menu with item 0 highlighted.
                    state = 1;
                    for (int i = 0; i < 5; i++) {
                        menuSlide[i] = false;
                        menuSlideBack[i] = false;
                        menuOffset[i] = 0;
                    }
                    menuSlide[0] = true;
                    menuIndex = 0;
                    menuBackIndex = 0;
                    mainMenuItem = 0;
                    break;

                case -6:
                case -5:
                case KEY_NUM5:
                    switch (modeIndex) {
                    // Item 0 opens level select; item 1 starts story mode at level 0 through
                    // loading.
                    case 0:
                        state = 14;
                        transMode = 0;
                        viewImage = loadImage("view" + viewIndex);
                        isStoryMode = false;
                        break;

                    case 1:
                        prevState = state;
                        state = 17;
                        isStoryMode = true;
                        levelIndex = 0;
                        break;
                    }
                    break;

                case -2:
                case KEY_NUM8:
                    // Down moves the highlight to item 1 and retracts item 0; at item 1 it stays,
                    // clamped.
                    if (modeIndex == 0) {
                        menuIndex = 1;
                        menuBackIndex = 0;
                    }
                    modeSlide[menuIndex] = true;
                    modeSlideBack[menuBackIndex] = true;
                    modeIndex++;
                    modeIndex = modeIndex > 1 ? 1 : modeIndex;
                    break;

                case -1:
                case KEY_NUM2:
                    if (modeIndex == 1) {
                        menuIndex = 0;
                        menuBackIndex = 1;
                    }
                    modeSlide[menuIndex] = true;
                    modeSlideBack[menuBackIndex] = true;
                    modeIndex--;
                    modeIndex = modeIndex < 0 ? 0 : modeIndex;
                    break;
                }
                keyCode = -1000;
                break;

            case 9:
                switch (keyCode) {
                case -7:
                    // No: back to play, with the pause menu still open.
                    state = 2;
                    break;

                case -6:
                    // Yes: reload from step 7 for a fresh attempt; step 8 resets the timer and
                    // pause totals.
                    resetGameState();
                    subState = 7;
                    pausedMenu = false;
                    pauseMenuSel = 0;
                    break;
                }
                keyCode = -1000;
                break;

            case 10:
                switch (keyCode) {
                case -7:
                    state = 1;
                    break;

                case -6:
                    // Confirm toggles music.
                    musicOn = !musicOn;
                    if (!musicOn) {
                        stopMusic();
                    } else {
                        startMusic();
                    }
                    break;
                }
                keyCode = -1000;
                break;

            case 12:
                switch (keyCode) {
                case -7:
                    // No keeps music off and loads no tune; yes loads the splash tune. Both load
                    // the menu group after the splash, and loading then leads to the press-any-key
                    // screen.
                    musicOn = false;
                    prevState = state;
                    state = 17;
                    break;

                case -6:
                    loadMidi("g.mid");
                    musicOn = true;
                    prevState = state;
                    state = 17;
                    break;
                }
                keyCode = -1000;
                break;

            case 13:
                // Calls startMusic on every frame here; MMAPI specifies that start on an already
                // started player returns without effect.
                if (musicOn) {
                    startMusic();
                }
                // Any key opens the main menu.
                if (keyCode != -1000) {
                    state = 1;
                }
                keyCode = -1000;
                break;

            case 14:
                switch (keyCode) {
                case -7:
                    prevState = state;
                    state = 11;
                    transMode = 1;
                    break;

                case -6:
                case -5:
                case KEY_NUM5:
                    // Only unlocked levels start.
                    if (levelUnlocked[viewIndex]) {
                        levelIndex = viewIndex;
                        prevState = state;
                        musicToggleDone = false;
                        state = 17;
                    }
                    break;

                case -4:
                case KEY_NUM6:
                    viewIndex++;
                    // Clamped to 0..23, reloading the preview at each step.
                    viewIndex = viewIndex > 23 ? 23 : viewIndex;
                    viewImage = loadImage("view" + viewIndex);
                    break;

                case -3:
                case KEY_NUM4:
                    viewIndex--;
                    viewIndex = viewIndex < 0 ? 0 : viewIndex;
                    viewImage = loadImage("view" + viewIndex);
                    break;
                }
                keyCode = -1000;
                break;

            case 15:
                switch (keyCode) {
                case -7:
                    state = 1;
                    break;

                case -6:
                    // Yes stops and releases the player before the final screen (19); no returns
                    // to the menu.
                    if (musicOn) {
                        musicOn = false;
                        try {
                            player.stop();
                        } catch (MediaException ex) {
                            // ignore
                        }
                        player.deallocate();
                        player.close();
                    }
                    state = 19;
                    break;
                }
                keyCode = -1000;
                break;

            case 16:
                switch (keyCode) {
                case -7:
                    state = 2;
                    break;

                case -6:
                    // Yes loads the menu group and resets the main-menu highlight to item 0.
                    pauseMenuSel = 0;
                    prevState = state;
                    state = 17;
                    pausedMenu = false;
                    for (int i = 0; i < 5; i++) {
                        menuSlide[i] = false;
                        menuSlideBack[i] = false;
                        menuOffset[i] = 0;
                    }
                    menuSlide[0] = true;
                    menuIndex = 0;
                    menuBackIndex = 0;
                    mainMenuItem = 0;
                    break;
                }
                keyCode = -1000;
                break;

            case 17:
                // tickCounter drives the splash; at tick 1 the splash tune starts and plays once.
                if (tickCounter == 1 && musicOn) {
                    startMusic();
                }
                tickCounter++;
                break;

            case 18:
                // Resume: restore the interrupted screen and the prevState kept in savedState, add
                // the time away to pausedTotal, and restart an interrupted load from step 0.
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    if (musicOn) {
                        startMusic();
                    }
                    state = prevState;
                    prevState = savedState;
                    pauseEnd = System.currentTimeMillis();
                    pausedTotal += pauseEnd - pauseStart;
                    if (state == 17) {
                        subState = 0;
                    }
                }
                keyCode = -1000;
                break;

            case 19:
                // Reloaded on every frame of this screen.
                gbgImage = loadImage("Gbg");
                switch (keyCode) {
                case -7:
                    // Back on the promotional screen ends the loop; on the go-online question it
                    // returns to the menu.
                    if (!netPrompt) {
                        running = false;
                    } else if (netPrompt) {
                        state = 1;
                    }
                    break;

                case -6:
                    // Confirm asks the platform to open the address, then ends the application.
                    String url = "http://games.portal.example/go";
                    try {
                        GameMidlet.midlet.platformRequest(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    GameMidlet.midlet.destroyApp(true);
                    running = false;
                    break;
                }
                keyCode = -1000;
                break;
            }

            // The repaint is served before timing, so drawing counts toward the 60 ms frame.
            // Example: a 25 ms pass sleeps 35 ms.
            repaint();
            serviceRepaints();
            long frameEnd = System.currentTimeMillis();
            long elapsed = frameEnd - frameStart;
            if (elapsed < 60L) {
                try {
                    Thread.sleep(60L - elapsed);
                } catch (Exception ex) {
                    System.out.println("sleep error in run()");
                }
            }
        }

        // Reached when running becomes false.
        GameMidlet.midlet.destroyApp(true);
    }

    /**
     * Stores only the latest key; run reads it on its next pass.
     */
    protected final void keyPressed(int key) {
        keyCode = key;
    }

    /**
     * Clears the key, which ends a held-key repeat in play.
     */
    protected final void keyReleased(int key) {
        keyCode = -1000;
    }

    /**
     * Record layout: 24 unlock booleans, levelsCleared, then 24 best times, 124 bytes in all.
     * loadRecords reads the same order, so both must change together. The first addRecord into a
     * new store gets record ID 1.
     */
    private void saveRecords() {
        try {
            // Opens or creates the store; any failure is printed and the save is skipped.
            RecordStore store = RecordStore.openRecordStore("line", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < levelUnlocked.length; i++) {
                dos.writeBoolean(levelUnlocked[i]);
            }
            dos.writeInt(levelsCleared);
            for (int i = 0; i < 24; i++) {
                dos.writeInt(levelBestTimes[i]);
            }

            byte[] data = baos.toByteArray();
            // The data lives in record 1: overwritten when present, added otherwise.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("line", true);
            // With no record the constructor defaults stay; otherwise the fields are read in the
            // order saveRecords writes them.
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                for (int i = 0; i < levelUnlocked.length; i++) {
                    levelUnlocked[i] = dis.readBoolean();
                }
                levelsCleared = dis.readInt();
                for (int i = 0; i < 24; i++) {
                    levelBestTimes[i] = dis.readInt();
                }

                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing happens on show; the interrupt screen waits for the centre key.
     */
    public final void showNotify() {
    }

    /**
     * When the canvas is hidden, switches to the interrupt screen (18): the current screen moves
     * into prevState and prevState into savedState, and pauseStart is stamped so the resume
     * excludes the time away. During splash ticks 0..55 the player is closed; later it is stopped
     * and rewound when music is on.
     */
    public final void hideNotify() {
        // Skipped when already on the interrupt screen, so a second hide does not overwrite the
        // saved screens.
        if (state != 18) {
            savedState = prevState;
            prevState = state;
            state = 18;
            pauseStart = System.currentTimeMillis();

            if (tickCounter >= 0 && tickCounter <= 55) {
                closePlayer();
            } else if ((tickCounter >= 0 && tickCounter <= 55) || !musicOn) {
                return;
            } else {
                stopMusic();
            }
        }
    }

    /**
     * Returns offset - (time * speed % 120), or 0 once time * speed exceeds limit. The splash
     * passes limit 900 and offset 60, so results range from -59 to 60. Example: speed 30, time 5
     * gives 60 - 30 = 30; time 10 gives 60 - 60 = 0; exactly 900 also gives 0.
     */
    private static int calcOffset(int speed, int time, int limit, int offset) {
        if (time * speed > limit) {
            return 0;
        }
        return offset - time * speed % 120;
    }

    /**
     * Runs a full-screen rectangle animation, then picks the next state. transMode 0 grows a
     * coloured rectangle out from the centre area; transMode 1 closes one down to nothing. The
     * counters are reset at the end, ready for the next transition.
     */
    private void drawTransition(Graphics g) {
        switch (transMode) {
        case 0:
            frameCount++;

            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(colors[mainMenuItem]);
            g.fillRect(79 - transRadius, 167 - transRadius, 85 + (transRadius << 1),
                    33 + (transRadius << 1));
            g.setColor(0);
            g.fillRect(0, 0, 240, 60);
            g.fillRect(0, 276, 240, 44);

            // After two frames it grows 30 px per side per frame; its top, 167 - transRadius,
            // falls below 30 once transRadius passes 137, which is at 150 after five growth steps.
            if (frameCount > 2) {
                transRadius += 30;
            }

            if (167 - transRadius < 30) {
                // mainMenuItem 0 leads to state 14, 2 to state 3 and 3 to state 4; other items
                // leave the state unchanged.
                if (mainMenuItem == 0) {
                    state = 14;
                } else if (mainMenuItem == 2) {
                    state = 3;
                } else if (mainMenuItem == 3) {
                    state = 4;
                }
                frameCount = 0;
                transRadius = 0;
            }
            break;

        case 1:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xd86dcd);
            g.fillRect(transRadiusX, transRadius, 240 - (transRadiusX << 1), 320
                    - (transRadius << 1));

            if (++frameCount > 1) {
                // The rectangle first closes vertically 53 px per side per frame, heights 320,
                // 214, 108, 2. Once under 3 it closes horizontally 29 px per side, and after five
                // steps (145) its width is negative.
                if (320 - (transRadius << 1) >= 3) {
                    transRadius += 53;
                } else {
                    transRadiusX += 29;
                }
            }

            if (240 - (transRadiusX << 1) < 0) {
                // From level select it returns to mode select; from help or about, to the main
                // menu.
                if (prevState == 14) {
                    state = 8;
                    for (int i = 0; i < 2; i++) {
                        modeSlide[i] = false;
                        modeOffset[i] = 0;
                    }
                    modeSlide[0] = true;
                    menuIndex = 0;
                    modeIndex = 0;
                } else {
                    state = 1;
                }
                frameCount = 0;
                transRadius = 0;
                transRadiusX = 0;
            }
            break;
        }
    }
}
