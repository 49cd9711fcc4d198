/*
 * Runs the game's whole screen flow on one full-screen 240x320 MIDP canvas. A thread in run()
 * repaints at frameDelay intervals and carries out the music play or stop requests that paint code
 * leaves behind. paint() turns the single key in keysDown into a one-frame press edge, routes that
 * edge by scene number, then calls the scene's draw method. Most draw methods queue sprites into
 * SpriteManager, and drawTransition sorts and draws that queue, through a growing clip while a
 * reveal runs. Scenes change through setScene, and the static entering and leaving flags plus the
 * shared frame counter time each screen's slide-in and slide-out.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Small plain system font. It is set on the Graphics before text is drawn and passed to every
     * TextLayout wrap, so page breaks depend on its metrics.
     */
    protected static final Font font;
    /**
     * Current scene number that paint dispatches on, both for key handling and for drawing. Only
     * setScene assigns it, and a transition request parks it at 18 first.
     */
    static byte scene = 0;
    /**
     * Scene that was current when setScene last ran. Help, about and sound screens pick their
     * background from it (4 means over the menu art, anything else over the world), and several
     * screens return to it on exit. After a scene-18 interstitial it holds 18.
     */
    static byte prevScene;
    /**
     * Target scene held while scene 18 plays; scene 18 calls setScene(nextScene, false) when its
     * fade-out runs.
     */
    private static byte nextScene;
    /**
     * Per-phase frame counter. setScene, endEntry and startFadeOut reset it to 0, and each screen
     * advances it itself. The scene 6 and scene 13 key handlers reuse it as a choice index instead
     * of a time.
     */
    private static int frame = 0;
    /**
     * Selected row in list screens; setScene resets it to 0. In scenes 33 and 39 it records the
     * answer, 0 for confirm and 1 for cancel, which their leaving branch reads.
     */
    private static int cursor = 0;
    /**
     * Phase flags. A screen is entering from setScene until endEntry, idle after that, and leaving
     * from startFadeOut until it calls setScene itself. paint handles keys only when neither flag
     * is set.
     */
    private static boolean entering = true;
    private static boolean leaving = false;
    /**
     * Counts frames of the win animation's second sequence in scene 15. Entry ends once it has
     * passed 2 and the sequence sits on its last frame.
     */
    private static byte winCount;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.getHeight();
    }

    /**
     * When set, paint draws the key hint animation above the player each frame; keyPressed clears
     * it, so any key dismisses the hint.
     */
    static boolean showKeyHint;
    /**
     * Picks the keyAnim sequence: 2, 4, 5 and 6 map to sequences 0 to 3, and any other value makes
     * drawKeyHint return without drawing.
     */
    static byte keyHintId;
    /**
     * Size and position of the word-list panel, recomputed every frame by scenes 36 and 38. panelX
     * and panelY end each frame with the scroll added.
     */
    private short panelW;
    private short panelH;
    private short panelY;
    private short panelX;
    /**
     * Run-loop counter that cycles 0 to 100. Screens use tick % 3 for blinking sprites and tick %
     * 5 for bobbing arrows, so these effects follow loop passes rather than the scene's frame
     * counter.
     */
    private static byte tick = 0;
    /**
     * Set by the constructor to the one canvas it builds.
     */
    static GameCanvas instance;
    /**
     * Game world that draws the level, moves the camera and holds the player. Many overlays render
     * it first so they appear over the frozen level.
     */
    private GameScene world;
    /**
     * Save record, created on demand and set back to null after each read or write, so the next
     * use reads storage again.
     */
    private SaveData save;
    /**
     * Animations loaded from .ani files on first use; each draw method checks for null and
     * reloads, which lets releaseResources drop them.
     */
    private Animation minMap;
    Animation loseAnim;
    private Animation leonAnim;
    private Animation cgAnim;
    private Animation clockAnim;
    Animation winAnim;
    /**
     * Label row for each main-menu entry, indexed by cursor. Its length is also the count of
     * entries that cursor wraps over in scenes 4 and 5.
     */
    private static byte[] keyOrder;
    /**
     * Whether the save record reported an existing save. It adds the load entry to the main menu
     * and makes choosing entry 0 ask first (scene 39).
     */
    private boolean hasSave = false;
    /**
     * Vertical position of the label panel drawn under the intro art on the menu and settings
     * screens.
     */
    private int menuY = 272;
    private Image modImage = null;
    /**
     * Logo images drawn straight to the Graphics by updateLogo; modImage is dropped as soon as the
     * sound question is answered.
     */
    private static Image logoImage = null;
    /**
     * Animation played in the second logo state and set to null once that state ends.
     */
    private Animation loadAnim;
    /**
     * Counter for the logo states: it shows the sound question after 10 frames, then waits four
     * frames after the loading animation is done.
     */
    private int loadTimer = 0;
    private boolean loadDone = false;
    /**
     * Image for the second exit screen, loaded the first time that screen draws.
     */
    private Image backImage = null;
    /**
     * Modal prompt state. While promptShown is set, paint draws the link or exit prompt instead of
     * the scene. linkPrompt picks the link question; in the exit flow exitConfirmed moves from the
     * first question to the second screen.
     */
    private boolean promptShown;
    private boolean exitConfirmed;
    private boolean linkPrompt;
    /**
     * Logo screen state: 0 asks about sound, 1 plays the loading animation, 2 hands over to scene
     * 3.
     */
    private int logoState = 0;
    /**
     * Counters shown on the win tally. They fill in order, each starting once the one before
     * reaches its target.
     */
    private int barFill1;
    private int barFill2;
    private int barFill3;
    /**
     * Text of the word list as a flat char array of 4-character records, so record i starts at
     * index 4 * i.
     */
    private char[] wordChars;
    /**
     * Current page of the word list, counted from 0, and its page count.
     */
    private static byte page;
    private byte pageCount;
    /**
     * Remaining frames of screen shake. paint offsets the drawing by 2 pixels while it is 5 to 8
     * and by 1 pixel while it is 1 to 4, lowering it by one each frame.
     */
    public static byte shake = 0;
    /**
     * Graphics of the paint call in progress, kept so updateLogo and fillBackground can draw
     * without a parameter.
     */
    private static Graphics graphics;
    Animation keyAnim;
    Animation loadBar = null;
    /**
     * Text id for the scene 12 dialog, set by showMessage. Ids 29 to 31 show no key hint, 31 gets
     * a word-list record appended, and 33 leads on to the word-list scene 38.
     */
    private static byte msgId;
    private static String pendingText;
    /**
     * Index of the 4-character record from text 40 that the dialog appends when msgId is 31.
     */
    static byte msgIndex;
    /**
     * Where and how TextLayout.drawPage draws its page after the sprites: top-left position, page
     * number counted from 1, and colour. Used only while showMsg is set.
     */
    private int msgX;
    private int msgY;
    private int pageNo;
    private int msgColor = 0;
    private static boolean showMsg = false;
    private Animation endAnim;
    private int stage;
    /**
     * Two flags checked after winning levels 1 and 4; a false flag puts the buy prompt (scene 41)
     * before the tally. A purchase there sets the level's flag and stores both in the save
     * record's rank flags.
     */
    private static boolean[] unlocked = new boolean[]{true, true};
    private int saveStep = 0;
    private boolean visible;
    private boolean paused = false;
    /**
     * Key state as bit masks from mapKeyCode. keysDown is written by the key callbacks; each paint
     * copies it to keysHeld and puts into keysPressed the bits that were not held last frame.
     * keysReleased marks a release that arrived before paint saw the key.
     */
    private int keysDown;
    static int keysHeld;
    static int keysPressed;
    private int keysReleased;
    /**
     * True from a key press until its release.
     */
    static boolean keyActive;

    /**
     * Drops the cached animations and keyOrder so their memory can be reclaimed; the draw methods
     * reload an animation when they next find it null.
     */
    public final void releaseResources() {
        minMap = null;
        loseAnim = null;
        leonAnim = null;
        cgAnim = null;
        clockAnim = null;
        winAnim = null;
        keyOrder = null;
    }

    /**
     * Reveal state. transitionMode -1 means draw normally; other values are reveal styles that
     * drawTransition steps each frame, growing curW and curH by stepW and stepH until the tile
     * size is reached. Many screens wait for -1 before starting their entry.
     */
    private static int transitionMode;
    private static int tileW;
    private static int tileCount;
    private static int curW;
    private static int tileH;
    private static int curH;
    private static int stepW;
    private static int stepH;
    private static int tileCols;
    private static int tileRows;
    /**
     * Clip rectangle of the last reveal draw. fillBackground reuses it so it blacks out only the
     * area being revealed; mode -1 resets it to the full screen.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW = 240;
    private static int clipH = 320;
    /**
     * Screen size and centre used for the reveal geometry, set to 240x320 here.
     */
    private int screenW = 240;
    private int centerX = 120;
    private int screenH = 320;
    private int centerY = 160;
    /**
     * Set to request a new reveal. The next drawTransition then only prepares the reveal and draws
     * nothing that frame.
     */
    private static boolean transitionStart = true;
    /**
     * Target length of one frame in milliseconds for the run loop; the win tally lowers it to 40
     * while counting.
     */
    private static long frameDelay = 80L;
    /**
     * Cleared to end the run loop, which then asks the MIDlet to quit.
     */
    private boolean running = true;
    /**
     * Music request left by requestTrack or requestStop and carried out by the run loop, so the
     * player is started and stopped outside paint.
     */
    private boolean pendingPlay;
    private boolean pendingStop;
    private int pendingTrack;
    private boolean pendingLoop = true;
    /**
     * Run-loop passes left before a pending track may start; pause resume sets it to 5.
     */
    private byte delayFrames = 0;
    private static boolean toggle = false;
    /**
     * Message text and number used by the shop purchases; smsText2 and smsNumber2 are used by the
     * buy prompt in scene 41.
     */
    private String smsText = "SMS_ORDER_CODE";
    private String smsNumber = "10600000000";
    /**
     * Confirmation text per shop item, in the same order as itemNames and indexed by shopSel.
     */
    private String[] itemDescs = new String[]{
            "\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u83b7\u5f97\u672c\u5173\u529f\u7565,\u662f\u5426\u8d2d\u4e70",
            "\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u5f00\u542f\u672c\u5173\u6240\u6709\u673a\u5173,\u662f\u5426\u8d2d\u4e70",
            "\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u83b7\u5f97\u4e00\u628a\u5f00\u542f\u7bb1\u5b50\u7684\u94a5\u5319",
            "\u4fe1\u606f\u8d392\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u53ef\u6062\u590d\u751f\u547d"};
    private String smsText2 = "SMS_ORDER_CODE";
    private String smsNumber2 = "10600000000";
    private String[] itemNames = new String[]{"\u8d2d\u4e70\u529f\u7565", "\u5f00\u542f\u673a\u5173",
            "\u8d2d\u4e70\u94a5\u5319", "\u8d2d\u4e70\u751f\u547d"};
    /**
     * Shop state: shopSel is the highlighted item, shopConfirm is set while its confirmation is
     * up, and tipShown while a level tip is being read.
     */
    private int shopSel = 0;
    private boolean shopConfirm = false;
    /**
     * Set by buying shop item 1; selecting that item again then shows a note and closes the shop.
     */
    static boolean gateOpened = false;
    /**
     * Level tips indexed by GameScene.sceneId, one for each level 0 to 9, shown after buying shop
     * item 0.
     */
    private String[] tips = new String[]{
            "\u770b\u6e05\u695a\u5730\u5f62\u5f88\u91cd\u8981\uff0c\u968f\u8eab\u643a\u5e26\u4e00\u4e2a\u5c0f\u77f3\u5934\u5f88\u6709\u7528\u5904",
            "\u6469\u6258\u8f66\u843d\u5730\u540e\u9700\u8981\u518d\u6b21\u52a0\u901f",
            "\u4e0d\u8981\u8d38\u7136\u7684\u63a8\u52a8\u7816\u5757\uff0c\u4f1a\u7ed9\u4f60\u5236\u9020\u9ebb\u70e6\u7684\uff0c\u654c\u4eba\u4f1a\u6321\u4f4f\u7816\u5757\u7684\u9053\u8def\uff0c\u6536\u96c6\u6240\u6709\u7684\u5b9d\u7269\u624d\u6709\u5b8c\u7f8e\u7ed3\u5c40",
            "\u5c0f\u77f3\u5934\u4e5f\u53ef\u4ee5\u57ab\u811a\u4e0d\u8981\u5ffd\u7565\uff0c\u9690\u85cf\u7684\u9053\u5177\u901a\u5e38\u6709\u51f6\u731b\u7684\u52a8\u7269\u5728\u4fdd\u62a4",
            "\u5c0f\u77f3\u5934\u53ef\u4ee5\u7528\u6765\u5f00\u542f\u673a\u5173\uff0c\u72fc\u867d\u7136\u5f88\u51f6\u731b\u4f46\u4e0d\u8981\u5bb3\u6015\u8981\u52c7\u6562\u7684\u9762\u5bf9\uff0c\u60f3\u83b7\u5f97\u66f4\u9ad8\u7684\u79ef\u5206\uff0c\u5c3d\u91cf\u51fb\u8d25\u6240\u6709\u7684\u654c\u4eba\u5427",
            "\u6469\u6258\u8f66\u7684\u901f\u5ea6\u4e0d\u591f\u662f\u65e0\u6cd5\u5b8c\u6210\u98de\u8dc3\u7684",
            "\u5373\u4f7f\u7ad9\u5728\u6d6e\u677f\u4e0a\u4e5f\u540c\u6837\u4f1a\u9047\u5230\u969c\u788d\uff0c\u6709\u65f6\u8df3\u4e0b\u60ac\u5d16\u4f1a\u6709\u60ca\u559c\uff0c\u4e0d\u8fc7\u4e0d\u8981\u4e71\u8df3\u54e6",
            "\u6ce8\u610f\u5730\u9762\uff0c\u4f1a\u6709\u5f88\u96be\u53d1\u73b0\u7684\u9677\u9631",
            "\u6ce8\u610f\u5c4f\u5e55\u4e0a\u7684\u63d0\u793a\uff0c\u5b83\u4f1a\u8ba9\u4f60\u66f4\u5bb9\u6613\u7684\u901a\u8fc7\u5173\u5361",
            "\u5b9d\u7bb1\u7684\u4f5c\u7528\u4e0d\u6b62\u662f\u7528\u6765\u88c5\u5b9d\u7269\uff0c\u5b66\u4f1a\u5229\u7528\u5b83"};

    private boolean tipShown = false;
    /**
     * Set once shop item 0 has been bought; later confirmations of that item show the tip again
     * without sending a message.
     */
    public static boolean paid = false;

    /**
     * Sets up the canvas and starts the game. The canvas is made current and its thread started
     * last, after the world, the logo scene and its assets are ready. A failed image or animation
     * load is only printed, and the logo screen checks its images for null before drawing.
     */
    public GameCanvas() {
        byte[][] levelImageIds = {new byte[1], {1, 3}, {2}, {1, 3, 4, 12, 6, 8, 9, 13}, {1, 3, 12, 6, 8, 9, 13},
                {1, 3, 12, 6, 8, 9, 13}, {1, 3, 12, 6, 8, 9}, {7}, {1, 3, 12, 6, 7, 8, 9, 13},
                {1, 3, 12, 6, 7, 8, 9, 13}, {10}, {1, 3, 12, 6, 7, 8, 9, 10, 13}, {1, 3, 12, 6, 7, 8, 9, 10, 13},
                {1, 3, 12, 6, 7, 8, 9, 10, 13, 14}, {1, 3, 12, 6, 7, 8, 9, 10, 13, 14},
                {1, 3, 12, 6, 7, 8, 9, 10, 13, 14}, {1, 3, 12, 6, 7, 8, 9, 10, 13, 14}, {15}, {13, 15, 16}, {17}, {18}};
        setFullScreenMode(true);
        instance = this;
        world = new GameScene(240, 320);
        // Starts at the logo scene directly, without the loading interstitial.
        setScene((byte) 0, false);
        new TextLayout();
        TextLayout.resetLayout(18);
        try {
            logoImage = Image.createImage("/logomenu.png");
            modImage = Image.createImage("/modli.png");
            loadAnim = null;
            loadAnim = new Animation(true, 71, 5);
            loadAnim.load("bg.ani");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Switches screens and starts the new one in its entering phase with frame, cursor and page at
     * 0. With transition set, scene becomes the loading scene 18 and newScene waits in nextScene;
     * scene 18 later calls setScene(nextScene, false), so the target sees prevScene 18. Example:
     * setScene(4, true) from scene 24 shows scene 18 first, then scene 4.
     */
    public static void setScene(byte newScene, boolean transition) {
        page = 0;
        frame = 0;
        cursor = 0;
        entering = true;
        leaving = false;
        prevScene = scene;
        if (!transition) {
            nextScene = newScene;
            scene = newScene;
        } else {
            nextScene = newScene;
            scene = 18;
        }
    }

    /**
     * Begins the leaving phase; frame restarts at 0 so exit animations count from here. The screen
     * itself calls setScene when its exit ends.
     */
    public static void startFadeOut() {
        leaving = true;
        frame = 0;
    }

    /**
     * Ends the entering phase and restarts frame at 0 for the idle phase.
     */
    private static void endEntry() {
        entering = false;
        frame = 0;
    }

    /**
     * Queues a black rectangle the size of the screen at the scroll position on layer 0, under
     * everything else queued that frame.
     */
    private void drawBackdrop(int unused) {
        SpriteManager.addRect(LevelMap.scrollX, LevelMap.scrollY, 240, 320, true, 20, 0, 0);
    }

    /**
     * Paints black over the whole screen at once, bypassing the sprite queue. The clip is reset
     * first so an earlier reveal clip does not limit the fill.
     */
    private static void clearScreen(Graphics graphics, int unused) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * In-game menu (scene 5) over the frozen world, with five rows leading to scenes 10, 36, 7, 6
     * and 33. The box slides in by 240 - frame^3 to x offset 75, ending on the sixth entering
     * frame (240 - 216 = 24 is clamped to 75). It slides out by -frame^3 to -120, reached on the
     * fifth leaving frame (-125 is clamped), when the chosen scene opens.
     */
    private void drawMenu(Graphics graphics, int baseX, int baseY) {
        byte[] menuIds = new byte[]{10, 36, 7, 6, 33};
        // Here keyOrder serves only as the entry count that the scene 5 key handler wraps cursor
        // over.
        keyOrder = new byte[menuIds.length];
        world.render(graphics, false);
        int[][] rows = new int[][]{{0, 0, 47, 11}, {47, 0, 47, 11},
                {94, 0, 47, 11}, {141, 0, 47, 11}, {188, 0, 47, 11}};
        int offsetX;
        // The stop request repeats on every entering frame, so the music stays off while the menu
        // opens.
        if (entering) {
            requestStop();
            frame++;
            offsetX = Math.max(240 - frame * frame * frame, 75);
            if (offsetX == 75) {
                endEntry();
            }
        } else if (leaving) {
            offsetX = Math.max(-(++frame * frame * frame), -120);
            if (offsetX == -120) {
                if (menuIds[cursor] == 4) {
                    transitionStart = true;
                    LevelMap.scrollX = 0;
                    LevelMap.scrollY = 0;
                    setScene(menuIds[cursor], true);
                } else {
                    setScene(menuIds[cursor], false);
                }
            }
        } else {
            offsetX = 75;
        }

        // baseX and baseY arrive as LevelMap.scrollX and scrollY, the same values
        // drawSortedSprites passes to drawItem, so these offsets are relative to the visible
        // screen.
        baseX += offsetX;
        baseY += 73;
        // A 90 by 147 box with divider rules near its top and bottom and a marker at each; the
        // lower marker uses transform 2.
        drawTiledBox(baseX, baseY, 90, 147, 3000, false);
        drawLine(baseX + 5, baseY + 9, 80, 3001);
        drawLine(baseX + 5, baseY + 147 - 9, 80, 3001);
        SpriteManager.addRegion(2, baseX + 45, baseY + 5, 0, 0, 5, 3, 20, 0, 3001);
        SpriteManager.addRegion(2, baseX + 45, baseY + 147 - 7, 0, 0, 5, 3, 20, 2, 3001);
        // Rows sit 19 pixels apart, the first at baseY + 17. The selected row gets a highlight and
        // a marker, and its label comes from y 0 of the 47x11 strips in sprite 59; other rows take
        // the strip at y 11.
        for (int r = 0; r < rows.length; ++r) {
            int rowY = baseY + r * 19 + 17;
            if (cursor == r) {
                SpriteManager.addFrame(23, baseX + (90 - SpriteManager.getImageWidth(23)) / 2, rowY - 6, 20, 0, 3001);
                SpriteManager.addFrame(57, baseX + 8, rowY - 3, 20, 0, 3001);
            }
            SpriteManager.addRegion(59, baseX + 5 + (90 - rows[r][2]) / 2, rowY, rows[r][0], rows[r][1] + (cursor == r ? 0 : 11), rows[r][2], rows[r][3], 20, 0, 3001);
        }
    }

    /**
     * Main menu (scene 4) over the intro art drawn at step 50. cursor indexes both menuIds, the
     * scene each entry opens, and keyOrder, the label row drawPanel shows. Every entry except 35
     * opens on the first leaving frame; 35 first plays the intro slide in reverse.
     */
    private void drawMainMenu(Graphics graphics) {
        byte choice;
        if (leonAnim == null) {
            leonAnim = new Animation(true, 45, 1);
            leonAnim.load("leon.ani");
            leonAnim.setSequence(0);
        }

        clearOverlay();
        graphics.setFont(font);
        LevelMap.scrollX = 0;
        LevelMap.scrollY = 0;
        // The save record is read once per visit. Its hasSave flag decides whether entry 23
        // (loadSave) is offered. Leaving sets save to null, so the next visit reads it again.
        if (save == null) {
            hasSave = false;
            save = new SaveData(0);
            hasSave = save.hasSave;
        }

        byte[] menuIds;
        if (!hasSave) {
            // Without a save there are seven entries. With one, entry 23 (loadSave, label row 1)
            // is inserted at index 1 and the rest shift down.
            keyOrder = new byte[]{0, 7, 6, 2, 4, 3, 5};
            menuIds = new byte[]{35, 42, 24, 7, 6, 8, 20};
        } else {
            keyOrder = new byte[]{0, 1, 7, 6, 2, 4, 3, 5};
            menuIds = new byte[]{35, 23, 42, 24, 7, 6, 8, 20};
        }

        if (entering) {
            // The menu track is requested on the first entering frame, except when coming from
            // scenes 3, 6, 7, 8 or 24, where no new request is made.
            if (frame == 0) {
                if (MusicPlayer.soundEnabled && prevScene != 3 && prevScene != 7 && prevScene != 8 && prevScene != 6
                        && prevScene != 24) {
                    requestTrack(0, true);
                }
            }

            // The load entry is preselected when a save exists, unless the menu follows the intro
            // (prevScene 3).
            if (prevScene != 3 && hasSave) {
                cursor = 1;
            } else {
                cursor = 0;
            }

            drawIntroBody(50);
            drawPanel(120, menuY, keyOrder[cursor], true);
            frame++;
            // Entry ends on the first frame the reveal has finished; until then the menu is drawn
            // but keys are ignored.
            if (transitionMode == -1) {
                endEntry();
            }
        } else if (leaving) {
            // Entries other than 35 switch on the first leaving frame and clear the save record so
            // the next visit reads it again. Entries 42 and 20 also raise the modal link or exit
            // prompt, which paint draws instead of those scenes.
            if ((choice = menuIds[cursor]) != 34 && choice != 35) {
                drawIntroBody(50);
                setScene(choice, false);
                transitionMode = -1;
                hasSave = false;
                save = null;
                if (42 == choice) {
                    promptShown = true;
                    linkPrompt = true;
                    // Clears all key state before the link prompt starts reading keysPressed.
                    resetKeys();
                } else if (20 == choice) {
                    promptShown = true;
                    exitConfirmed = false;
                }
            } else {
                // Entry 35 runs the intro in reverse: frame drops by 2 per call, so each piece's
                // step (frame plus a per-piece offset, capped at 7) falls below 7 and the piece
                // slides back right, then vanishes once negative. The piece at offset 16 stays at
                // x 120 down to frame -9, is at x 123 at frame -10 (step 6) and disappears below
                // frame -16.
                drawAnimFrame(leonAnim, 111, 148, frame + 12 > 7 ? 7 : frame + 12);
                drawSlide(27, 120, 175, frame + 16 > 7 ? 7 : frame + 16);
                drawSlide(46, 120, 233, frame + 17 > 7 ? 7 : frame + 17);
                drawSlide(28, 120, 240, frame + 20 > 7 ? 7 : frame + 20);
                drawSlide(56, 120, 295, frame + 19 > 7 ? 7 : frame + 19);
                drawSlide(22, 120, 228, frame + 25 > 7 ? 7 : frame + 25);
                drawAnimFrame(clockAnim, 160, 200, frame + 25 > 7 ? 7 : frame + 25);
                // The new-game scene opens once frame has fallen below -24, after every piece has
                // left.
                if (frame < -24) {
                    setScene(choice, false);
                    transitionMode = -1;
                    hasSave = false;
                    save = null;
                }
            }

            --frame;
            --frame;
        } else {
            drawIntroBody(50);
            drawPanel(120, menuY, keyOrder[cursor], true);
            frame++;
        }
    }

    /**
     * Short scene between loading and play. It stops the music and resets GameScene on its first
     * frame, waits for the reveal, stays idle for four frames, then opens play (scene 10) on its
     * first leaving frame.
     */
    private void drawGame(Graphics graphics) {
        // keep moving the camera until it has caught up with the player
        while (!world.followCamera(world.player.posX, world.player.posY - world.player.bodyHeight / 2, 120, 160)) {
        }

        if (entering) {
            if (frame == 0) {
                requestStop();
                GameScene.reset();
            }

            // frame counts only after the reveal, so entry ends on the frame after the reveal has
            // finished.
            if (transitionMode == -1 && frame > 0) {
                endEntry();
            }

            if (transitionMode == -1) {
                frame++;
            }
        } else if (leaving) {
            setScene((byte) 10, false);
        } else if (frame++ >= 3) {
            startFadeOut();
        }

        world.render(graphics, true);
    }

    /**
     * Losing screen (scene 19). The lose animation falls from the top of the view while entering,
     * then loops its second sequence with a blinking sprite until key bit 32 starts the fade.
     * Leaving goes to the rank screen (scene 30) through the interstitial and sets
     * GameScene.sceneId back to 0.
     */
    private void drawLose(Graphics graphics) {
        if (entering) {
            if (loseAnim == null) {
                loseAnim = new Animation(true, 50, 100);
                loseAnim.load("lose.ani");
            }

            if (frame == 0) {
                requestTrack(4, false);
            }

            int lx = LevelMap.scrollX + 120;
            // 160 - 160 leaves the start at scrollY, and the animation sits frame^2 pixels lower.
            // The last entering frame draws it 100 pixels down (frame 10); frame then becomes 11
            // and 121 > 100 ends entry.
            int ly = 160 + LevelMap.scrollY - 160 + frame * frame;
            loseAnim.setPosition(lx, ly);
            loseAnim.setSequence(0);
            loseAnim.advanceFrame();
            loseAnim.update();
            ++frame;
            if (frame * frame > 100) {
                endEntry();
            }
        } else if (leaving) {
            LevelMap.scrollX = 0;
            LevelMap.scrollY = 0;
            setScene((byte) 30, true);
            GameScene.sceneId = 0;
            // Returns before render, since the scene has already changed to the interstitial.
            return;
        } else {
            // Hidden whenever tick is a multiple of 3, so the sprite blinks two passes on, one
            // off.
            if (tick % 3 != 0) {
                int lx = LevelMap.scrollX + 120;
                SpriteManager.addFrame(37, lx, LevelMap.scrollY + 320 - 30, 3, 0, 3000);
            }

            loseAnim.setSequence(1);
            loseAnim.advanceFrame();
            loseAnim.update();
        }

        world.render(graphics, true);
    }

    /**
     * Queues sprite 3 at the top-left on layer 0 as the backdrop for the intro-style screens.
     */
    private static void clearOverlay() {
        SpriteManager.addFrame(3, 0, 0, 20, 0, 0);
    }

    /**
     * Slides an animation in from the right. With s = step + 1, x = max(270 - 3 * s^2, baseX): for
     * baseX 111, step 0 gives 267, step 4 gives 195, and step 7 reaches 111 (270 - 192 = 78 is
     * clamped). Steps 8 and 10 nudge it one pixel right. A negative step or a null animation draws
     * nothing, which callers use to delay or hide pieces.
     */
    private static void drawAnimFrame(Animation anim, int baseX, int y, int step) {
        if (step < 0 || anim == null) {
            return;
        }

        ++step;
        int minX = Math.max(270 - step * step * 3, baseX);
        int[] xOffsets = new int[]{minX, minX, minX, minX, minX, minX, minX, minX, minX, minX + 1, minX, minX + 1};
        if (step < xOffsets.length) {
            anim.setPosition(xOffsets[step], y);
        } else {
            anim.setPosition(minX, y);
        }

        anim.update();
    }

    /**
     * Same slide curve as drawAnimFrame for a single sprite on layer 10, settling at x 120
     * whatever its second argument.
     */
    private static void drawSlide(int sprite, int unused, int y, int step) {
        if (step < 0) {
            return;
        }

        ++step;
        int minX = Math.max(270 - step * step * 3, 120);
        int[] xOffsets = new int[]{minX, minX, minX, minX, minX, minX, minX, minX, minX, minX + 1, minX, minX + 1};
        if (step < xOffsets.length) {
            SpriteManager.addFrame(sprite, xOffsets[step], y, 33, 0, 10);
        } else {
            SpriteManager.addFrame(sprite, minX, y, 33, 0, 10);
        }
    }

    /**
     * Intro sequence (scene 3). Once the reveal has finished, drawIntroBody(frame) staggers the
     * pieces in, and from frame 40 the label panel slides from the right by (frame - 39)^3. After
     * frame passes 43 the main menu opens and draws the panel settled at x 120; the intro's last
     * panel frame is at 240 - 64 = 176.
     */
    private void drawIntro() {
        if (leonAnim == null) {
            leonAnim = new Animation(true, 45, 1);
            leonAnim.load("leon.ani");
            leonAnim.setSequence(0);
        }

        if (clockAnim == null) {
            clockAnim = new Animation(true, 25, 15);
            clockAnim.load("clock.ani");
            clockAnim.setSequence(0);
        }

        clearOverlay();
        // Nothing moves until the reveal is done, and frame stays 0, so the music request waits
        // too.
        if (entering && transitionMode == -1) {
            if (frame == 0 && MusicPlayer.soundEnabled) {
                requestTrack(0, true);
            }

            drawIntroBody(frame);
            if (frame > 39) {
                drawPanel(Math.max(240 - (frame - 39) * (frame - 39) * (frame - 39), 120), menuY, 0, false);
            }

            ++frame;
            if (frame > 43) {
                setScene((byte) 4, false);
            }
        }
    }

    /**
     * Lays out the intro art for one step. The pieces start 0, 4, 8, 10, 14, 17, 32 and 35 steps
     * late, so a single counter staggers the whole scene; menus pass 50 so every piece is settled.
     */
    private void drawIntroBody(int step) {
        drawAnimFrame(leonAnim, 111, 148, step);
        drawSlide(27, 120, 175, step - 4);
        drawSlide(46, 120, 233, step - 8);
        drawSlide(28, 120, 240, step - 10);
        // Sprite 21 slides in for its first six steps, then leaves to the left along the offsets
        // table, holding its last value. At step 50 the index is min(30, 14) = 14, so it rests at
        // x -100, off screen, and sprite 22 has settled in its place.
        if (step - 14 < 6) {
            drawSlide(21, 120, 228, step - 14);
        } else {
            int[] offsets = new int[]{-1, -1, -2, -2, -3, -4, -5, -6, -7, -8,
                    -20, -40, -90, -140, -220};
            SpriteManager.addFrame(21, 120 + offsets[Math.min(step - 14 - 6, offsets.length - 1)], 228, 33, 0, 10);
        }

        drawSlide(22, 120, 228, step - 32);
        drawSlide(56, 120, 295, step - 17);
        drawAnimFrame(clockAnim, 160, 200, step - 35);
        // Animation frames advance here, not in drawAnimFrame, so a piece drawn without this call
        // holds its frame.
        if (leonAnim != null) {
            leonAnim.advanceFrame();
        }

        if (clockAnim != null) {
            clockAnim.advanceFrame();
        }

    }

    /**
     * Draws label row labelRow (0..7; sprite 69 for row 7, 58 otherwise) between two arrows.
     * With bobbing set the arrows bob: offset = [0,1,2,1,0][tick % 5] - 5, so at -3 the left arrow
     * sits at x - 33 and the mirrored right one at x + 32. Without it the offset is always -5.
     */
    private void drawPanel(int x, int y, int labelRow, boolean bobbing) {
        // Label source rectangles {x, y, width, height}. Rows 0 to 6 lie side by side in sprite
        // 58, and row 7 starts again at x 0 in sprite 69.
        int[][] rows = new int[][]{{0, 0, 44, 15}, {44, 0, 51, 15},
                {95, 0, 51, 15}, {146, 0, 51, 15}, {198, 0, 50, 15},
                {248, 0, 51, 15}, {300, 0, 44, 15}, {0, 0, 63, 15}};
        if (7 == labelRow) {
            SpriteManager.addIntSprite(69, x, y - 8, rows[labelRow], 3, (byte) 0, 12);
        } else {
            SpriteManager.addIntSprite(58, x, y - 8, rows[labelRow], 3, (byte) 0, 12);
        }

        int offset;
        int[] offsets;
        if (bobbing) {
            offsets = new int[]{0, 1, 2, 1, 0};
            offset = offsets[tick % offsets.length] - 5;
        } else {
            offsets = new int[]{0, 0, 0, 0, 0};
            offset = offsets[tick % offsets.length] - 5;
        }

        SpriteManager.addFrame(0, x - 30 + offset, y - 8, 3, 0, 12);
        SpriteManager.addFrame(0, x + 29 - offset, y - 8, 3, 1, 12);
    }

    /**
     * Hands the address to the platform through the MIDlet; any failure is printed and ignored.
     */
    private static void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blacks out the screen within the last reveal clip, clamped to 240x320: for clipX -10 and
     * clipW 50 the clip becomes x 0, width 40, and a span that comes out negative becomes 0, so
     * nothing is filled. The logo and prompt screens draw directly and use it as their background.
     */
    private static void fillBackground(int unused) {
        int viewW = 240;
        int viewH = 320;
        try {
            int left = Math.max(0, clipX);
            int top = Math.max(0, clipY);
            int spanW = Math.min(240, clipX + clipW) - left;
            int spanH = Math.min(320, clipY + clipH) - top;
            int safeW = spanW > 0 ? spanW : 0;
            int safeH = spanH > 0 ? spanH : 0;
            graphics.setClip(left, top, safeW, safeH);
        } catch (Exception ignored) {
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, viewW, viewH);
    }

    /**
     * Stops the run loop, which then asks the MIDlet to quit: quit runs only once.
     */
    private void exitGame() {
        running = false;
    }

    /**
     * Logo screen (scene 0), drawn straight to graphics. State 0 shows the logo and, after 10
     * frames, the sound question; 32 or 4096 turns sound on at volume 80 and plays track 5, 8192
     * turns it off, and both move to state 1. State 1 plays loadAnim to its end and waits four
     * more frames; state 2 frees it and opens the intro.
     */
    private final void updateLogo() {
        fillBackground(0);
        switch (logoState) {
            case 0:
                // The answer keys are read from the first frame, before the question text appears.
                if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
                    if ((keysPressed & 8192) != 0) {
                        MusicPlayer.soundEnabled = false;
                        MusicPlayer.volume = 0;
                        logoState = 1;
                        loadTimer = 0;
                        modImage = null;
                    }
                } else {
                    logoState = 1;
                    loadTimer = 0;
                    modImage = null;
                    MusicPlayer.soundEnabled = true;
                    MusicPlayer.volume = 80;
                    MusicPlayer.adjustVolume(80);
                    // Played directly rather than through requestTrack, so it starts within this
                    // paint call.
                    MusicPlayer.playTrack(5, false);
                }

                if (logoImage != null) {
                    graphics.drawImage(logoImage, 120, 80, 3);
                }

                if (modImage != null) {
                    graphics.drawImage(modImage, 120, 170, 3);
                }

                ++loadTimer;
                if (loadTimer > 10) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", 120, 220, 17);
                    graphics.drawString("\u662f", 7, 292, 20);
                    graphics.drawString("\u5426", 228, 292, 24);
                }
                break;
            case 1:
                try {
                    loadAnim.setPosition(120, 160);
                    // Once isNearEnd reports true the animation is no longer advanced and loadDone
                    // stays set.
                    if (loadAnim.isNearEnd(0)) {
                        loadDone = true;
                    } else {
                        loadAnim.advanceFrame();
                    }

                    loadAnim.update();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (loadDone) {
                    ++loadTimer;
                    if (loadTimer > 3) {
                        loadTimer = 0;
                        logoState = 2;
                    }
                }
                break;
            case 2:
                if (loadAnim != null) {
                    loadAnim = null;
                }

                setScene((byte) 3, false);
                // transitionStart is cleared so the intro does not set up a reveal of its own.
                transitionStart = false;
                break;
            default:
                break;
        }

    }

    /**
     * Word list over the world (scene 36). Each 4-character record of text 40 is one row, marked
     * by world.visitedRoads at the same index. After the win tally (prevScene 21) the panel is 175
     * high, else 190, giving (175 - 20) / 26 = 5 or (190 - 20) / 26 = 6 rows per page. Leaving
     * goes on to scene 37 after level 9, to the level map after other wins, or back to prevScene.
     */
    private void drawWordPage(Graphics graphics) {
        panelW = 130;
        panelH = (short) (prevScene == 21 ? 175 : 190);
        panelY = (short) (320 - panelH - 65);
        panelX = 0;
        int rowsPerPage = (panelH - 20) / 26;
        if (entering) {
            if (frame == 0) {
                pageNo = 1;
                msgColor = 5077899;
                TextLayout.loadText("/word.txt", 5, "40", font, 2, panelW - 20, panelH - 20);
                wordChars = TextLayout.getText();
                // Page count from the record count: for 8 records and a 190 panel, 8 * 26 / 170 =
                // 1, plus one gives 2 pages, 6 rows then 2.
                pageCount = (byte) (wordChars.length / 4 * 26 / (panelH - 20));
                ++pageCount;
                page = 0;
            }

            frame++;
            // Slides in from the right by 240 - frame^3 and ends entry at the centred x of 55, on
            // the sixth frame (240 - 216 = 24 is clamped to 55).
            panelX = (short) Math.max(240 - frame * frame * frame, (240 - panelW) / 2);
            if (panelX == (240 - panelW) / 2) {
                endEntry();
            }
        } else if (leaving) {
            panelX = (short) ((240 - panelW) / 2);
            if (prevScene == 21) {
                if (GameScene.sceneId == 9) {
                    setScene((byte) 37, true);
                } else {
                    setScene((byte) 34, true);
                    transitionStart = true;
                }
            } else {
                setScene(prevScene, false);
            }
        } else {
            panelX = (short) ((240 - panelW) / 2);
            if (prevScene == 21 && tick % 3 != 0) {
                int sx = LevelMap.scrollX + 120;
                SpriteManager.addFrame(37, sx, LevelMap.scrollY + 320 - 14, 3, 0, 3000);
            }
        }

        msgX = panelX + 50;
        msgY = panelY + 5;
        // The screen-relative message position is fixed first; the scroll is added only to the
        // panel used for queued sprites.
        panelX += LevelMap.scrollX;
        panelY += LevelMap.scrollY;
        world.render(graphics, false);
        drawTiledBox(panelX, panelY, panelW, panelH, 1000, false);

        int r;
        int index;
        for (r = 0; r < rowsPerPage; ++r) {
            // Row r on page p shows record r + p * rowsPerPage; rows past the last record stay
            // empty.
            if ((index = r + page * rowsPerPage) < wordChars.length / 4) {
                String code = new String(wordChars, index << 2, 4);
                boolean marked = world.visitedRoads[index];
                SpriteManager.addText(code, panelX + 36, panelY + r * 26 + 10, 20, marked ? 5077899 : 10136234, 1001);
                SpriteManager.addRegion(47, panelX + 10, panelY + r * 26 + 10, marked ? 0 : 20, 0, 20, 20, 20, 0, 1001);
                drawLine(panelX + 6, panelY + r * 26 + 31, panelW - 12, 3000);
            }
        }

        // This label appears only when the page was opened from the in-game menu (scene 5), the
        // case in which the key handler lets 8192 close it; after a win key 32 closes it.
        if (prevScene == 5) {
            SpriteManager.addText("\u8fd4\u56de>>", panelX + panelW - 29, panelY + panelH - 24, 17, 5077899, 3000);
        }

        // Markers appear when earlier or later pages exist.
        if (page != 0) {
            SpriteManager.addRegion(2, panelX + panelW / 2, panelY + 5, 0, 0, 5, 3, 20, 0, 3001);
        }

        if (page != pageCount - 1) {
            SpriteManager.addRegion(2, panelX + panelW / 2, panelY + rowsPerPage * 26 + 10, 0, 0, 5, 3, 20, 2, 3001);
        }

    }

    /**
     * Win tally over the world (scene 21). The box drops 10 pixels per frame to y 90, nine frames.
     * While idle, barFill1 counts to GameScene.eventCount by 1, then barFill2 to rescueCount by 1,
     * then barFill3 by 20 to eventCount * 20 + rescueCount * 200; that total is added to
     * Hero.totalHits and the fade starts. Example: 3 events and 1 rescue reach 3, 1 and 20 on the
     * third frame and 260 twelve frames later.
     */
    private void drawWinBars(Graphics graphics) {
        world.render(graphics, false);
        int maxScore = GameScene.eventCount * 20 + GameScene.rescueCount * 200;
        int offsetY;
        if (entering) {
            barFill1 = 0;
            barFill2 = 0;
            barFill3 = 0;
            ++frame;
            offsetY = Math.min(0 + frame * 10, 90);
            if (offsetY == 90) {
                endEntry();
            }
        } else if (leaving) {
            ++frame;
            // The box holds for 15 frames, then rises 30 pixels per frame. At frame 22 it is at 90
            // - 210 = -120, past -110, and the next scene opens: the level map (34) through the
            // interstitial when nothing was rescued and this is not level 9, otherwise the word
            // list (36).
            offsetY = 90 - Math.max(0, (frame - 15) * 30);
            if (offsetY < -110) {
                if (GameScene.rescueCount == 0 && GameScene.sceneId != 9) {
                    setScene((byte) 34, true);
                    transitionStart = true;
                } else {
                    setScene((byte) 36, false);
                }
            }

            // Restores the normal frame length after the faster counting.
            frameDelay = 80L;
        } else {
            offsetY = 90;
            barFill1 = Math.min(barFill1 + 1, GameScene.eventCount);
            if (barFill1 == GameScene.eventCount) {
                barFill2 = Math.min(barFill2 + 1, GameScene.rescueCount);
                if (barFill2 == GameScene.rescueCount) {
                    barFill3 = Math.min(barFill3 + 20, maxScore);
                    if (barFill3 == maxScore) {
                        // Runs once: startFadeOut sets leaving, so the idle branch does not run
                        // again.
                        Hero.totalHits += maxScore;
                        startFadeOut();
                    }
                }
            }

            // Counting runs at 40 ms per frame, half the normal frame length.
            frameDelay = 40L;
        }

        int boxX = 75 + LevelMap.scrollX;
        int boxY = offsetY + LevelMap.scrollY;
        drawTiledBox(boxX, boxY, 90, 110, 1000, false);
        SpriteManager.addFrame(23, boxX + (90 - SpriteManager.getImageWidth(23)) / 2, boxY + 3, 20, 0, 1001);
        SpriteManager.addFrame(57, boxX + 9, boxY + 5, 20, 0, 1001);
        SpriteManager.addFrame(41, boxX + 27, boxY + 8, 20, 0, 1001);
        drawLine(boxX + 5, boxY + 30, 80, 1001);
        SpriteManager.addRegion(40, boxX + 14, boxY + 34, 0, 0, 20, 20, 20, 0, 3002);
        SpriteManager.addRegion(62, boxX + 14 + 28, boxY + 34 + 3, 80, 0, 8, 7, 20, 0, 1002);
        SpriteManager.drawNumber(62, barFill1, boxX + 16 + 28 + 15, boxY + 34 + 3, 1, 0, 11);
        drawLine(boxX + 5, boxY + 53, 80, 1001);
        SpriteManager.addRegion(40, boxX + 10, boxY + 57, 20, 0, 27, 20, 20, 0, 1002);
        SpriteManager.addRegion(62, boxX + 14 + 28, boxY + 57 + 3, 80, 0, 8, 7, 20, 0, 1002);
        SpriteManager.drawNumber(62, barFill2, boxX + 16 + 28 + 15, boxY + 57 + 3, 1, 0, 11);
        drawLine(boxX + 5, boxY + 30 + 21 + 27, 80, 1001);
        SpriteManager.addRegion(40, boxX + 13, boxY + 88, 47, 0, 18, 20, 20, 0, 1002);
        // The total stays hidden until counting has started.
        if (barFill3 != 0) {
            SpriteManager.drawNumber(62, barFill3, boxX + 14 + 28 + 15, boxY + 88 + 3, 1, 0, 11);
        }

    }

    /**
     * If paint already saw the key (it is in keysHeld), its bit leaves keysDown now and
     * world.update runs. Otherwise the release is kept in keysReleased and paint clears keysDown
     * after its frame, so a tap shorter than one frame still yields one keysPressed edge.
     */
    public final void keyReleased(int keyCode) {
        keyActive = false;
        int mapped = mapKeyCode(Math.abs(keyCode));
        if ((keysHeld & mapped) != 0) {
            keysDown &= ~mapped;
            world.update();
        } else {
            keysReleased |= mapped;
        }
    }


    /**
     * Black screen with a centred line of text; the clip is opened wide first so an earlier reveal
     * clip cannot hide it.
     */
    private static void drawPauseScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 1000, 1000);
        graphics.fillRect(0, 0, 1000, 1000);
        graphics.setColor(16777215);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, 33);
    }

    public final void paint(Graphics screen) {
        // Kept for helpers that draw without a Graphics parameter.
        graphics = screen;

        // The shake alternates direction each frame, 2 pixels while the counter is 5 to 8 and 1
        // pixel from 4 down, so a shake of 8 lasts eight frames.
        if (shake > 0) {
            switch (shake) {
                case 1:
                    screen.translate(-1,  1);
                    break;
                case 2:
                    screen.translate( 1, -1);
                    break;
                case 3:
                    screen.translate(-1,  1);
                    break;
                case 4:
                    screen.translate( 1, -1);
                    break;
                case 5:
                    screen.translate( 2,  2);
                    break;
                case 6:
                    screen.translate(-2, -2);
                    break;
                case 7:
                    screen.translate( 2,  2);
                    break;
                case 8:
                    screen.translate(-2, -2);
                    break;
                default:
                    break;
            }
            --shake;
        } else {
            screen.translate(0, 0);
        }
        // Press edge: a bit counts as pressed only on the first frame it appears. Holding the key
        // for bit 32 gives keysPressed 32 on that frame, then 0 while it stays down.
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
        // Keys are handled only while something is down; while paused, any new press just resumes.
        if (keysDown != 0) {
            if (paused) {
                if (keysPressed != 0) {
                    // The current track is requested again five run-loop passes later, except in
                    // the in-game menu, which is where hideNotify sends play.
                    if (MusicPlayer.soundEnabled && scene != 5) {
                        delayFrames = 5;
                        requestTrack(MusicPlayer.currentTrack, MusicPlayer.looping);
                    }

                    paused = false;
                }
            } else if (!leaving && !entering) {
                // Labelled so the shop's nested switches can jump straight out of the scene
                // switch.
                handleKeys:
                switch (scene) {
                    case 4:
                        // Each case compares keysPressed with == on one bit; keyPressed stores one
                        // key at a time, so at most one bit is set.
                        switch (keysPressed) {
                            case 16:
                                // cursor wraps at both ends of keyOrder, which drawMainMenu
                                // rebuilt on the previous frame with seven or eight entries.
                                if (cursor > 0) {
                                    --cursor;
                                } else {
                                    cursor = keyOrder.length - 1;
                                }
                                break;
                            case 32:
                            case 4096:
                                // With a save present, choosing entry 0 first asks whether to
                                // delete it (scene 39).
                                if (cursor == 0 && hasSave) {
                                    setScene((byte) 39, false);
                                } else {
                                    startFadeOut();
                                }
                                break;
                            case 64:
                                if (cursor < keyOrder.length - 1) {
                                    ++cursor;
                                } else {
                                    cursor = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (keysPressed) {
                            case 4:
                                if (cursor > 0) {
                                    --cursor;
                                } else {
                                    cursor = keyOrder.length - 1;
                                }
                                break;
                            case 32:
                            case 4096:
                                startFadeOut();
                                break;
                            case 256:
                                if (cursor < keyOrder.length - 1) {
                                    ++cursor;
                                } else {
                                    cursor = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (keysPressed) {
                            case 4:
                                // The sound screen keeps its selected row in frame (0 or 1); the
                                // volume keys act only on row 0 and step by 20.
                                frame = frame == 0 ? 1 : 0;
                                break;
                            case 16:
                                if (frame == 0) {
                                    MusicPlayer.adjustVolume(-20);
                                }
                                break;
                            case 64:
                                if (frame == 0) {
                                    MusicPlayer.adjustVolume(20);
                                }
                                break;
                            case 256:
                                frame = frame == 0 ? 1 : 0;
                                break;
                            case 8192:
                                startFadeOut();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch (keysPressed) {
                            case 4:
                                // pageNo stays within 1 and TextLayout.getPageCount().
                                if (pageNo > 1) {
                                    --pageNo;
                                }
                                break;
                            case 32:
                            case 4096:
                            case 8192:
                                startFadeOut();
                                break;
                            case 256:
                                if (pageNo < TextLayout.getPageCount()) {
                                    ++pageNo;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        switch (keysPressed) {
                            case 4:
                                if (pageNo > 1) {
                                    --pageNo;
                                }
                                break;
                            case 256:
                                if (pageNo < TextLayout.getPageCount()) {
                                    ++pageNo;
                                }
                                break;
                            case 8192:
                                startFadeOut();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        // Play gets a fresh press once as an edge, then the held bits on each
                        // later frame while the key stays down.
                        if (keysPressed != 0) {
                            world.onKey(keysPressed);
                        } else {
                            world.onKey(keysHeld);
                        }

                        switch (keysPressed) {
                            // 4096 opens the in-game menu and 8192 the shop.
                            case 4096:
                                setScene((byte) 5, false);
                                break;
                            case 8192:
                                setScene((byte) 40, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                        switch (keysPressed) {
                            // Key 32 turns the dialog's pages and closes it after the last one.
                            case 32:
                                if (pageNo < TextLayout.getPageCount()) {
                                    ++pageNo;
                                } else {
                                    startFadeOut();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch (keysPressed) {
                            case 1:
                                frame = frame - 1 < 0 ? 2 : frame - 1;
                                break;
                            case 2:
                                frame = frame + 1 >= 3 ? 0 : frame + 1;
                                break;
                            case 5:
                            case 6:
                                switch (frame) {
                                    case 0:
                                        setScene((byte) 9, false);
                                        break;
                                    case 1:
                                        setScene((byte) 4, false);
                                        break;
                                    case 2:
                                        setScene((byte) 20, false);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                    case 19:
                        switch (keysPressed) {
                            case 32:
                                startFadeOut();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 29:
                        switch (keysPressed) {
                            case 32:
                            case 4096:
                                MusicPlayer.soundEnabled = true;
                                MusicPlayer.volume = 80;
                                if (entering) {
                                    endEntry();
                                    break;
                                }
                                startFadeOut();
                                break;
                            case 8192:
                                MusicPlayer.soundEnabled = false;
                                MusicPlayer.volume = 0;
                                if (entering) {
                                    endEntry();
                                    System.out.println("");
                                    break;
                                }
                                startFadeOut();
                                System.out.println("endendend");
                                break;
                            default:
                                break;
                        }
                        break;
                    case 33:
                    case 39:
                        switch (keysPressed) {
                            // cursor records the answer; the scene's leaving branch reads it once
                            // the box has slid away.
                            case 32:
                            case 4096:
                                cursor = 0;
                                startFadeOut();
                                break;
                            case 8192:
                                cursor = 1;
                                startFadeOut();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 36:
                        switch (keysPressed) {
                            case 4:
                                // Pages move with keys 4 and 256; which key closes the page
                                // depends on where it was opened from.
                                if (page > 0) {
                                    --page;
                                }
                                break;
                            case 32:
                                if (prevScene == 21) {
                                    startFadeOut();
                                }
                                break;
                            case 256:
                                if (page < pageCount - 1) {
                                    ++page;
                                }
                                break;
                            case 8192:
                                if (prevScene == 5) {
                                    startFadeOut();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 37:
                        // Any new key ends the ending scene.
                        if (keysPressed != 0) {
                            startFadeOut();
                        }
                        break;
                    case 40:
                        // The shop has three states: the item list, a confirmation for shopSel
                        // (shopConfirm), and a level tip being read (shopConfirm and tipShown).
                        if (shopConfirm) {
                            // While the tip is up, keys 4 and 256 page through it and 32, 4096 or
                            // 8192 return to the list.
                            if (tipShown) {
                                switch (keysPressed) {
                                    case 4:
                                        if (pageNo > 1) {
                                            --pageNo;
                                        }
                                        break;
                                    case 32:
                                    case 4096:
                                    case 8192:
                                        showMsg = false;
                                        TextLayout.clear();
                                        shopConfirm = false;
                                        tipShown = false;
                                        break;
                                    case 256:
                                        if (pageNo < TextLayout.getPageCount()) {
                                            ++pageNo;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }

                            switch (keysPressed) {
                                case 32:
                                case 4096:
                                    // an item that is already owned only shows a note before the shop closes
                                    boolean owned = false;
                                    switch (shopSel) {
                                        case 0:
                                            // Item 0 already bought: the tip for the current level
                                            // is shown again and nothing is sent.
                                            if (paid) {
                                                TextLayout.setTextFromString(tips[GameScene.sceneId]);
                                                TextLayout.layoutText(font, 3, 210, 270);
                                                tipShown = true;
                                                break handleKeys;
                                            }
                                            break;
                                        case 1:
                                            if (gateOpened) {
                                                TextLayout.setTextFromString("\u5df2\u7ecf\u5f00\u542f");
                                                TextLayout.layoutText(font, 3, 210, 250);
                                                owned = true;
                                            }
                                            break;
                                        case 2:
                                            if (Hero.disabled) {
                                                TextLayout.setTextFromString("\u5df2\u7ecf\u62e5\u6709");
                                                TextLayout.layoutText(font, 3, 210, 250);
                                                owned = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    if (owned) {
                                        startFadeOut();
                                        break handleKeys;
                                    }

                                    toggle = !toggle;
                                    // A purchase sends one text message and takes effect only if
                                    // sendSms returns true; on failure nothing changes and the
                                    // confirmation stays up.
                                    if (sendSms(smsText, smsNumber)) {
                                        switch (shopSel) {
                                            case 0:
                                                TextLayout.setTextFromString(tips[GameScene.sceneId]);
                                                TextLayout.layoutText(font, 3, 210, 270);
                                                tipShown = true;
                                                paid = true;
                                                break handleKeys;
                                            case 1:
                                                gateOpened = true;
                                                break;
                                            case 2:
                                                Hero.disabled = true;
                                                break;
                                            case 3:
                                                // Item 3 restores the player's health and gauge to
                                                // 100; there is no owned check for it, so it can be
                                                // bought again.
                                                world.player.health = 100;
                                                world.gaugeValue = 100;
                                                break;
                                            default:
                                                break;
                                        }

                                        TextLayout.setTextFromString("\u8d2d\u4e70\u6210\u529f");
                                        TextLayout.layoutText(font, 3, 210, 250);
                                        // The fade closes the shop; drawShopList clears this note
                                        // when its slide-out ends.
                                        startFadeOut();
                                    }
                                    break handleKeys;
                                // 8192 backs out of the confirmation to the list without buying.
                                case 8192:
                                    showMsg = false;
                                    TextLayout.clear();
                                    shopConfirm = false;
                                    break handleKeys;
                                default:
                                    break handleKeys;
                            }
                        } else {
                            switch (keysPressed) {
                                case 4:
                                    // shopSel wraps: key 4 on item 0 goes to item 3, and key 256
                                    // on item 3 goes back to 0.
                                    shopSel = shopSel - 1 < 0 ? itemNames.length - 1 : shopSel - 1;
                                    break handleKeys;
                                case 32:
                                case 4096:
                                    shopConfirm = true;
                                    pageNo = 1;
                                    showMsg = true;
                                    msgColor = 8692394;
                                    TextLayout.setTextFromString(itemDescs[shopSel]);
                                    // For an item 0 already bought the confirmation shows a
                                    // separate note instead of the item's text.
                                    if (shopSel == 0 && paid) {
                                        TextLayout.setTextFromString("\u5df2\u7ecf\u8d2d\u4e70");
                                    }

                                    TextLayout.layoutText(font, 3, 210, 250);
                                    break handleKeys;
                                case 256:
                                    shopSel = ++shopSel % itemNames.length;
                                    break handleKeys;
                                // 8192 in the list breaks only the inner switch, reaching
                                // startFadeOut below and closing the shop.
                                case 8192:
                                    break;
                                default:
                                    break handleKeys;
                            }
                            startFadeOut();
                        }
                        break;
                    case 41:
                        switch (keysPressed) {
                            case 32:
                            case 4096:
                                // On a sent message the level's flag is set, both flags are copied
                                // to the save record's rank flags and stored, and the fade leads
                                // on to the win tally (scene 21).
                                if (sendSms(smsText2, smsNumber2)) {
                                    TextLayout.setTextFromString("\u8d2d\u4e70\u6210\u529f");
                                    TextLayout.layoutText(font, 3, 210, 250);
                                    if (1 == GameScene.sceneId) {
                                        unlocked[0] = true;
                                    }

                                    if (4 == GameScene.sceneId) {
                                        unlocked[1] = true;
                                    }

                                    if (save == null) {
                                        save = new SaveData(1);
                                    }

                                    System.arraycopy(unlocked, 0, save.rankFlags, 0, unlocked.length);
                                    save.saveRank();
                                    save = null;
                                    startFadeOut();
                                }
                                break;
                            // Declining drops the prompt text and returns to the main menu through
                            // the interstitial.
                            case 8192:
                                showMsg = false;
                                TextLayout.clear();
                                transitionStart = true;
                                LevelMap.scrollX = 0;
                                LevelMap.scrollY = 0;
                                setScene((byte) 4, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // While paused only the pause screen is drawn: no scene runs and no reveal advances until
        // a key resumes.
        if (paused) {
            drawPauseScreen(screen);
            return;
        }

        // A modal prompt replaces all drawing while promptShown is set. Its keys are read here
        // with bit tests, since scenes 42 and 20 have no case in the key switch.
        if (promptShown) {
            if (linkPrompt) {
                fillBackground(0);
                graphics.setColor(-1);
                graphics.drawString("\u662f\u5426\u9000\u51fa\u5e76\u8bbf\u95ee\u7f51\u7edc?", 120, 160, 17);
                graphics.drawString("\u662f", 7, 292, 20);
                graphics.drawString("\u5426", 228, 292, 24);
                // 32 or 4096 answers yes and 8192 no. Yes opens the address and ends the game; no
                // returns to the main menu.
                if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
                    if ((keysPressed & 8192) != 0) {
                        promptShown = false;
                        linkPrompt = false;
                        setScene((byte) 4, false);
                    }
                } else {
                    openUrl("http://portal.example");
                    exitGame();
                }
            } else if (!exitConfirmed) {
                // First exit question: yes moves on to the second screen through exitConfirmed, no
                // returns to the main menu.
                fillBackground(0);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
                graphics.drawString("\u662f", 7, 292, 20);
                graphics.drawString("\u5426", 228, 292, 24);
                if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
                    if ((keysPressed & 8192) != 0) {
                        promptShown = false;
                        setScene((byte) 4, false);
                    }
                } else {
                    exitConfirmed = true;
                }
            } else {
                // Second exit screen: 32 or 4096 opens the address and ends the game, 8192 ends it
                // directly. promptShown stays set, so scene 20 itself is not drawn meanwhile.
                fillBackground(0);
                if (backImage == null) {
                    try {
                        backImage = Image.createImage("/moback.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                graphics.drawImage(backImage, 120, 160, 3);
                graphics.setColor(16777215);
                graphics.drawString("\u786e\u8ba4", 7, 292, 20);
                graphics.drawString("\u9000\u51fa", 228, 292, 24);
                if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
                    if ((keysPressed & 8192) != 0) {
                        exitGame();
                    }
                } else {
                    openUrl("http://portal.example");
                    exitGame();
                }
            }
            return;
        }

        // Draws the current scene. Most cases only queue sprites, which drawTransition puts on
        // screen afterwards.
        switch (scene) {
            case 0:
                updateLogo();
                break;
            case 3:
                drawIntro();
                break;
            case 4:
                // The main menu sets the level index to 0 every frame; loading a save sets it
                // again from the record.
                GameScene.sceneId = 0;
                drawMainMenu(screen);
                break;
            case 5:
                drawMenu(screen, LevelMap.scrollX, LevelMap.scrollY);
                break;
            case 6:
                drawSoundSetting(screen);
                break;
            case 7:
                drawHelp(screen);
                break;
            case 8:
                drawAbout(screen);
                break;
            case 9:
                drawLoading();
                unlocked = new boolean[2];
                unlocked[0] = true;
                unlocked[1] = true;
                break;
            case 10:
                drawPlay(screen);
                break;
            case 12:
                world.render(screen, true);
                // The dialog sits at the bottom of the view: y is the scroll's bottom edge minus
                // 3.
                drawSlidingDialog(screen, LevelMap.scrollX, LevelMap.scrollY + 320 - 3, 65, 2);
                break;
            // Win scene. The win animation drops from 80 pixels above centre by frame^2, at most
            // 120, until frame^2 passes 85 at frame 10. It then plays sequence 1 from its first
            // frame, and entry ends once winCount has passed 2 and the sequence is on its last
            // frame.
            case 15: {
                if (entering) {
                    if (winAnim == null) {
                        winAnim = new Animation(true, 68, 100);
                        winAnim.load("win.ani");
                    }

                    if (frame == 0) {
                        requestTrack(3, false);
                    }

                    ++frame;
                    if (frame * frame > 85) {
                        winAnim.setSequence(1);
                        if (winCount == 0) {
                            winAnim.resetFrame();
                        }

                        if (winCount > 2 && winAnim.isLastFrame()) {
                            endEntry();
                            break;
                        }

                        ++winCount;
                    } else {
                        int wx = LevelMap.scrollX + 120;
                        int wy = 160 + LevelMap.scrollY - 80 + Math.min(frame * frame, 120);
                        winAnim.setPosition(wx, wy);
                        winAnim.setSequence(0);
                        winCount = 0;
                    }

                    winAnim.advanceFrame();
                    winAnim.update();
                } else if (leaving) {
                    // Leaving, it rises by 10 * frame pixels per frame, gaining speed. Once above
                    // the view it opens the buy prompt (41) for level 1 or 4 when that level's
                    // flag is false, else the win tally (21).
                    ++frame;
                    winAnim.setPosition(winAnim.posX, winAnim.posY - frame * 10);
                    winAnim.advanceFrame();
                    winAnim.update();
                    int wy = winAnim.posY;
                    if (wy < LevelMap.scrollY - 50) {
                        if (1 == GameScene.sceneId && !unlocked[0]) {
                            System.out.println("ST_RANK_WIN~~GameEngine.gameRank" + GameScene.sceneId);
                            setScene((byte) 41, false);
                            break;
                        }

                        if (4 == GameScene.sceneId && !unlocked[1]) {
                            System.out.println("ST_RANK_WIN~~GameEngine.gameRank" + GameScene.sceneId);
                            setScene((byte) 41, false);
                            break;
                        }

                        setScene((byte) 21, false);
                        break;
                    }
                } else {
                    // Idle plays sequence 2 for seven frames, then starts the fade.
                    winAnim.setSequence(2);
                    winAnim.advanceFrame();
                    winAnim.update();
                    if (frame++ > 5) {
                        startFadeOut();
                    }
                }

                world.render(screen, true);
                break;
            }
            case 16:
                drawGame(screen);
                break;
            // Loading interstitial reached through setScene(..., true). It stops music and draws
            // black with a label at the screen origin, waits for its own reveal (mode 4) plus
            // seven frames, queues GameScene commands chosen by nextScene on the second idle
            // frame, fades on the twelfth, then opens nextScene with a new reveal.
            case 18: {
                LevelMap.scrollX = 0;
                LevelMap.scrollY = 0;
                drawBackdrop(0);
                requestStop();
                SpriteManager.addText("\u8f7d\u5165\u4e2d", 120, 160, 17, 8684676, 5);
                if (entering) {
                    if (transitionMode == -1) {
                        screen.setFont(font);
                        screen.setClip(0, 0, 240, 320);
                        if (frame++ > 5) {
                            endEntry();
                        }
                    }
                    break;
                }

                if (leaving) {
                    setScene(nextScene, false);
                    transitionStart = true;
                    break;
                }

                if (frame == 1) {
                    // Scenes 3 and 4 get the long command list, flushed at once; 34 and 37 get
                    // short lists that are only queued; other targets queue nothing.
                    if (nextScene != 3 && nextScene != 4) {
                        if (nextScene == 34) {
                            GameScene.queueCommand(45);
                            GameScene.queueCommand(3);
                            GameScene.queueCommand(60);
                            GameScene.queueCommand(63);
                        } else if (nextScene == 37) {
                            GameScene.queueCommand(45);
                            GameScene.queueCommand(3);
                            GameScene.queueCommand(29);
                            GameScene.queueCommand(63);
                        }
                    } else {
                        GameScene.queueCommand(49);
                        GameScene.queueCommand(48);
                        GameScene.queueCommand(18);
                        GameScene.queueCommand(0);
                        GameScene.queueCommand(25);
                        GameScene.queueCommand(45);
                        GameScene.queueCommand(3);
                        GameScene.queueCommand(21);
                        GameScene.queueCommand(22);
                        GameScene.queueCommand(27);
                        GameScene.queueCommand(28);
                        GameScene.queueCommand(46);
                        GameScene.queueCommand(58);
                        GameScene.queueCommand(56);
                        GameScene.queueCommand(20);
                        GameScene.queueCommand(19);
                        GameScene.queueCommand(63);
                        GameScene.flushCommands();
                    }
                }

                if (frame++ > 10) {
                    startFadeOut();
                }
                break;
            }
            case 19:
                drawLose(screen);
                break;
            // Quit scene: black screen, music stopped, and on the fourth frame running goes false
            // so the run loop quits the MIDlet.
            case 20:
                screen.setFont(font);
                clearScreen(screen, 0);
                requestStop();
                if (++frame > 3) {
                    running = false;
                }
                break;
            case 21:
                drawWinBars(screen);
                break;
            case 23:
                clearScreen(screen, 0);
                loadSave();
                break;
            // Rank screen from the main menu. On entry it stops music, resets RankScreen and calls
            // clearImages, then RankScreen paints directly each frame; leaving returns to the main
            // menu through the interstitial.
            case 24:
                if (entering) {
                    requestStop();
                    RankScreen.resetScreen("RANK_GAME_ID", "RANK_CP_ID", "RANK_CHANNEL_ID");
                    SpriteManager.clearImages();
                    endEntry();
                    break;
                }

                if (leaving) {
                    setScene((byte) 4, true);
                    break;
                }

                RankScreen.paint(screen);
                break;
            case 26:
                drawAimScene(screen);
                break;
            // Same as scene 24, but RankScreen starts from Hero.totalHits.
            case 30:
                if (entering) {
                    requestStop();
                    RankScreen.initScreen(Hero.totalHits, "RANK_GAME_ID", "RANK_CP_ID", "RANK_CHANNEL_ID");
                    SpriteManager.clearImages();
                    endEntry();
                    break;
                }

                if (leaving) {
                    setScene((byte) 4, true);
                    break;
                }

                RankScreen.paint(screen);
                break;
            // Confirm return to the main menu from the in-game menu. The box slides in by 240 -
            // frame^3 to x 5 on the seventh frame and out by 4 * frame^2 to -280, reached on the
            // ninth leaving frame (4 * 81 = 324). cursor 0 goes to the main menu through the
            // interstitial with the scroll reset; cursor 1 returns to the in-game menu.
            case 33: {
                world.render(screen, false);
                int offset;
                if (entering) {
                    if (frame == 0) {
                        pageNo = 1;
                        showMsg = true;
                        msgColor = 8692394;
                        TextLayout.setTextFromString("\u662f\u5426\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355");
                        TextLayout.layoutText(font, 3, 210, 20);
                    }

                    ++frame;
                    offset = Math.max(240 - frame * frame * frame, 5);
                    if (offset == 5) {
                        endEntry();
                    }
                } else if (leaving) {
                    // ++frame runs before the right-hand frame is read, and the unary minus binds
                    // before <<, so this is -4 * frame^2 after the increment.
                    offset = Math.max(-(++frame * frame) << 2, -280);
                    if (offset == -280) {
                        showMsg = false;
                        TextLayout.clear();
                        if (cursor == 0) {
                            setScene((byte) 4, true);
                            transitionStart = true;
                            LevelMap.scrollX = 0;
                            LevelMap.scrollY = 0;
                        } else {
                            setScene((byte) 5, false);
                        }
                    }
                } else {
                    offset = 5;
                }

                msgX = offset + 15;
                msgY = 250;
                int boxX = offset + LevelMap.scrollX;
                int boxY = 240 + LevelMap.scrollY;
                drawTiledBox(boxX, boxY, 230, 70, 3000, false);
                SpriteManager.addText("\u786e\u5b9a", boxX + 10, boxY + 70 - 6, 36, 8692394, 3001);
                SpriteManager.addText("\u53d6\u6d88", boxX + 230 - 30 - 11, boxY + 70 - 6, 36, 8692394, 3001);
                break;
            }
            // Level map between levels, with frameSeq, seqTable and textIds indexed by
            // GameScene.sceneId. Entering slides the hero in and plays the seqTable sequence for
            // eleven frames after the reveal. Idle plays the frameSeq sequence, with timed
            // captions for levels 1 and 5, then shows the level's text at twenty frames per page
            // and fades. Leaving saves, waits for a key, moves sceneId on (9 wraps to 0) and opens
            // the loading scene 9.
            case 34: {
                LevelMap.scrollX = 0;
                LevelMap.scrollY = 0;
                int[] frameSeq = new int[]{2, 3, 4, 5, 5, 6, 8, 8, 9};
                int[] seqTable = new int[]{1, 1, 4, 4, 5, 4, 7, 7, 7};
                int[] textIds = new int[]{9, 11, 12, 13, 14, 16, 17, 18, 19};
                clearOverlay();
                if (minMap == null) {
                    minMap = new Animation(true, 60, 5);
                    minMap.load("minMap.ani");
                }

                if (leonAnim == null) {
                    leonAnim = new Animation(true, 45, 1);
                    leonAnim.load("leon.ani");
                    leonAnim.setSequence(0);
                }

                minMap.setPosition(119, 133);
                if (entering) {
                    if (transitionMode == -1) {
                        if (frame == 0) {
                            requestTrack(0, true);
                        }

                        drawAnimFrame(leonAnim, 180, 250, Math.min(7, frame));
                        minMap.setSequence(seqTable[GameScene.sceneId]);
                        minMap.advanceFrame();
                        minMap.update();
                        if (frame == 0) {
                            msgX = 10;
                            msgY = 274;
                        }

                        ++frame;
                        if (frame > 10) {
                            endEntry();
                        }
                    }
                    break;
                }

                if (leaving) {
                    if (frame == 1) {
                        saveGame();
                        showMsg = true;
                        TextLayout.loadText("/word.txt", 5, "41", font, 3, 224, 30);
                        pageNo = 1;
                    }

                    drawAnimFrame(leonAnim, 180, 250, 7);
                    minMap.setSequence(frameSeq[GameScene.sceneId]);
                    drawCaption(5, 265, 230, Math.max(35, 0), 30);
                    int seq;
                    // While waiting, the map keeps animating only in sequences 2, 5 and 8; others
                    // hold their frame.
                    if ((seq = minMap.getSequence()) == 2 || seq == 5 || seq == 8) {
                        minMap.advanceFrame();
                    }

                    minMap.update();
                    if (keysPressed != 0) {
                        // The save written on the first leaving frame holds the level just
                        // finished; sceneId moves on only after the key.
                        ++GameScene.sceneId;
                        if (GameScene.sceneId > 9) {
                            GameScene.sceneId = 0;
                        }

                        setScene((byte) 9, false);
                        minMap = null;
                        showMsg = false;
                        TextLayout.clear();
                    }

                    ++frame;
                    break;
                }

                drawAnimFrame(leonAnim, 180, 250, 7);
                minMap.setSequence(frameSeq[GameScene.sceneId]);
                minMap.update();
                // The level 1 caption follows the map animation's own frame, not the scene
                // counter. With step = map frame - 25, the text loads at step 3, the box grows 10
                // pixels per step to 35, pages change every 15 steps (step 20 shows page 2), and
                // the text hides at step 48.
                if (GameScene.sceneId == 1 && minMap.getFrame() >= 25 && minMap.getFrame() < 75) {
                    int step;
                    if ((step = minMap.getFrame() - 25) == 3) {
                        pageNo = 1;
                        showMsg = true;
                        msgColor = 6440732;
                        TextLayout.loadText("/word.txt", 5, "10", font, 3, 220, 30);
                    }

                    if (step < 50) {
                        pageNo = Math.min(step / 15 + 1, TextLayout.getPageCount());
                        drawCaption(5, 265, 230, Math.min(35, 10 * (step + 1)), 30);
                        if (step == 48) {
                            showMsg = false;
                        }
                    }
                }

                // Level 5 uses the same pattern from map frame 22, with pages every 14 steps and
                // the text hidden at step 44.
                if (GameScene.sceneId == 5 && minMap.getFrame() >= 22 && minMap.getFrame() < 75) {
                    int step;
                    if ((step = minMap.getFrame() - 22) == 3) {
                        pageNo = 1;
                        showMsg = true;
                        msgColor = 6440732;
                        TextLayout.loadText("/word.txt", 5, "15", font, 3, 220, 30);
                    }

                    if (step < 45) {
                        pageNo = Math.min(step / 14 + 1, TextLayout.getPageCount());
                        drawCaption(5, 271, 230, Math.min(35, 10 * (step + 1)), 30);
                        if (step == 44) {
                            showMsg = false;
                        }
                    }
                }

                // frame stays 0 until the map reaches its last frame, then times the closing text:
                // the box grows 10 pixels per frame and is full from frame 3, when the level's
                // text loads; page n shows from frame 20 * (n - 1), and the fade starts once frame
                // passes 3 + 20 * pages.
                if (minMap.isLastFrame()) {
                    drawCaption(5, 265, 230, Math.min(35, 10 * (frame + 1)), 30);
                    if (10 * (frame + 1) > 35) {
                        if (frame == 3) {
                            pageNo = 1;
                            showMsg = true;
                            msgColor = 6440732;
                            TextLayout.loadText("/word.txt", 5, String.valueOf(textIds[GameScene.sceneId]), font, 3, 220, 30);
                        }

                        pageNo = Math.min(frame / 20 + 1, TextLayout.getPageCount());
                        if (frame > 3 + 20 * TextLayout.getPageCount()) {
                            startFadeOut();
                            showMsg = false;
                            TextLayout.clear();
                        }
                    } else {
                        showMsg = false;
                    }

                    ++frame;
                    break;
                }

                minMap.advanceFrame();
                break;
            }
            // Story screens before a new game, over the intro backdrop. Entering slides the hero
            // in, then grows the caption box 10 pixels per frame and ends at frame 12 (10 * 4 = 40
            // > 35). Idle runs six stages and then the final picture; leaving waits for any key
            // and opens the loading scene 9.
            case 35: {
                if (cgAnim == null) {
                    cgAnim = new Animation(true, 18, 1);
                    cgAnim.load("cg.ani");
                    cgAnim.setPosition(120, 100);
                    cgAnim.setSequence(0);
                }

                clearOverlay();
                if (entering) {
                    if (transitionMode == -1) {
                        drawAnimFrame(leonAnim, 180, 250, Math.min(7, frame));
                        if (frame > 7) {
                            drawCaption(5, 265, 230, Math.min(35, 10 * (frame - 8)), 30);
                            if (10 * (frame - 8) > 35) {
                                endEntry();
                                stage = 0;
                                pageNo = 1;
                                msgColor = 6440732;
                                msgX = 12;
                                msgY = 274;
                                break;
                            }
                        }

                        ++frame;
                    }
                    break;
                }

                if (leaving) {
                    drawAnimFrame(leonAnim, 180, 250, 50);
                    drawAnimFrame(cgAnim, 120, 130, 7);
                    SpriteManager.addFrame(20, cgAnim.posX - 87, cgAnim.posY - 14, 36, 0, 50);
                    // The region's source x bounces with frame: it follows frame up to 39, then 80
                    // - frame back down, and frame wraps to 0 after 80.
                    SpriteManager.addRegion(19, cgAnim.posX - 87, cgAnim.posY - 13, frame < 40 ? frame : 80 - frame, 0, SpriteManager.getImageWidth(20), SpriteManager.getImageHeight(19), 36, 0, 50);
                    drawCaption(5, 265, 230, Math.max(35, 0), 30);
                    if (keysPressed != 0) {
                        showMsg = false;
                        TextLayout.clear();
                        setScene((byte) 9, false);
                    }

                    if (frame >= 80) {
                        frame = 0;
                    }

                    ++frame;
                    break;
                }

                // Each stage loads text 3 + stage at its start frame, turns pages every 20 frames
                // and animates the hero until the text runs out. Stages 1 to 5 also show cgAnim
                // sequence stage - 1: sliding in for seven frames, animating until the stage
                // length, then sliding out with drawAnimFrame's step counting down from 6.
                if (stage < 6) {
                    // frame at which each stage's text appears, and each stage's length
                    int[] textStart = new int[6];
                    textStart[3] = 5;
                    int[] stageLengths = new int[]{35, 35, 40, 20, 50, 65};
                    int stageEnd = stageLengths[stage];
                    if (frame == textStart[stage]) {
                        showMsg = true;
                        TextLayout.loadText("/word.txt", 5, String.valueOf(3 + stage), font, 2, 217, 30);
                        pageNo = 1;
                    }

                    // frame++ compares the value before the increment, so the sequence is chosen
                    // on the stage's first frame.
                    if (frame++ == 0 && stage != 0) {
                        cgAnim.setSequence(stage - 1);
                    }

                    if (pageNo < TextLayout.getPageCount()) {
                        pageNo = frame / 20 + 1;
                    }

                    if (frame / 20 < TextLayout.getPageCount()) {
                        leonAnim.advanceFrame();
                    } else {
                        showMsg = false;
                        TextLayout.clear();
                    }

                    if (frame < 7) {
                        if (stage != 0) {
                            drawAnimFrame(cgAnim, 120, 130, Math.min(7, frame));
                            if (cgAnim.getSequence() == 4) {
                                SpriteManager.addFrame(20, cgAnim.posX - 87, cgAnim.posY - 14, 36, 0, 50);
                                SpriteManager.addRegion(19, cgAnim.posX - 87, cgAnim.posY - 14 - 1, 0, 0, SpriteManager.getImageWidth(20), SpriteManager.getImageHeight(19), 36, 0, 50);
                            }
                        }
                    } else if (frame < stageEnd) {
                        if (stage != 0) {
                            drawAnimFrame(cgAnim, 120, 130, Math.min(7, frame));
                            cgAnim.advanceFrame();
                            if (cgAnim.getSequence() == 4) {
                                SpriteManager.addFrame(20, cgAnim.posX - 87, cgAnim.posY - 14, 36, 0, 50);
                                SpriteManager.addRegion(19, cgAnim.posX - 87, cgAnim.posY - 14 - 1, frame < 40 ? frame : 80 - frame, 0, SpriteManager.getImageWidth(20), SpriteManager.getImageHeight(19), 36, 0, 50);
                            }
                        }
                    } else {
                        if (stage != 0) {
                            drawAnimFrame(cgAnim, 120, 130, stageEnd + 6 - frame);
                            if (cgAnim.getSequence() == 4 && stageEnd + 6 - frame >= -1) {
                                SpriteManager.addFrame(20, cgAnim.posX - 87, cgAnim.posY - 14, 36, 0, 50);
                                SpriteManager.addRegion(19, cgAnim.posX - 87, cgAnim.posY - 14 - 1, 0, 0, SpriteManager.getImageWidth(20), SpriteManager.getImageHeight(19), 36, 0, 50);
                            }
                        }

                        // The last stage skips its slide-out: it ends on the first frame past its
                        // length, the picture stays, and text 41 is loaded for the final screen.
                        if (stage == 5) {
                            ++stage;
                            cgAnim.resetFrame();
                            frame = 0;
                            showMsg = true;
                            TextLayout.loadText("/word.txt", 5, "41", font, 3, 224, 30);
                            pageNo = 1;
                        } else if (stageEnd + 6 - frame < -1) {
                            ++stage;
                            cgAnim.resetFrame();
                            frame = 0;
                        }
                    }
                } else {
                    drawAnimFrame(cgAnim, 120, 130, 7);
                    SpriteManager.addFrame(20, cgAnim.posX - 87, cgAnim.posY - 14, 36, 0, 50);
                    SpriteManager.addRegion(19, cgAnim.posX - 87, cgAnim.posY - 14 - 1, frame < 40 ? frame : 80 - frame, 0, SpriteManager.getImageWidth(20), SpriteManager.getImageHeight(19), 36, 0, 50);
                    // leaving is set directly, without startFadeOut, so frame keeps counting for
                    // the bouncing region.
                    leaving = true;
                }

                drawAnimFrame(leonAnim, 180, 250, 50);
                drawCaption(5, 265, 230, 35, 30);
                break;
            }
            case 36:
                drawWordPage(screen);
                break;
            case 37:
                drawEnding();
                break;
            // Auto-paging word list after dialog 33: (155 - 20) / 22 = 6 rows per page, the page
            // taken from frame / 15, and the fade started at frame 29. frame also advances at the
            // end of every phase, so it moves by two per call while entering or leaving. Leaving
            // slides the panel left by 25 * frame until it is past -40, then returns to play with
            // entering cleared, so drawPlay goes straight to idle.
            case 38: {
                panelW = 130;
                panelH = 155;
                panelY = (short) (320 - panelH - 85);
                panelX = 0;
                int rowsPerPage = (panelH - 20) / 22;
                if (entering) {
                    if (frame == 0) {
                        pageNo = 1;
                        msgColor = 5077899;
                        TextLayout.loadText("/word.txt", 5, "40", font, 2, panelW - 20, panelH - 20);
                        wordChars = TextLayout.getText();
                        pageCount = (byte) (wordChars.length / 4 * 22 / (panelH - 20));
                        ++pageCount;
                        page = 0;
                    }

                    frame++;
                    panelX = (short) Math.max(240 - frame * frame * frame, (240 - panelW) / 2);
                    if (panelX == (240 - panelW) / 2) {
                        endEntry();
                    }
                } else if (leaving) {
                    panelX = (short) ((240 - panelW) / 2 - frame * 25);
                    frame++;
                    if (panelX < -40) {
                        setScene((byte) 10, false);
                        entering = false;
                    }
                } else {
                    panelX = (short) ((240 - panelW) / 2);
                    if (prevScene == 21 && tick % 3 != 0) {
                        int sx = LevelMap.scrollX + 120;
                        SpriteManager.addFrame(37, sx, LevelMap.scrollY + 320 - 14, 3, 0, 3000);
                    }
                }

                msgX = panelX + 50;
                msgY = panelY + 5;
                panelX += LevelMap.scrollX;
                panelY += LevelMap.scrollY;
                world.render(screen, true);
                drawTiledBox(panelX, panelY, panelW, panelH, 1000, false);
                for (int r = 0; r < rowsPerPage; ++r) {
                    int index;
                    if ((index = r + page * rowsPerPage) < wordChars.length / 4) {
                        String code = new String(wordChars, index << 2, 4);
                        boolean marked = world.visitedRoads[index];
                        SpriteManager.addText(code, panelX + 35, panelY + r * 22 + 10, 20, marked ? 5077899 : 10136234, 1001);
                        SpriteManager.addRegion(47, panelX + 10, panelY + r * 22 + 10, marked ? 0 : 20, 0, 20, 20, 20, 0, 1001);
                    }
                }

                page = (byte) (++frame / 15);
                if (frame == 29) {
                    startFadeOut();
                }
                break;
            }
            // Delete-save confirmation over the menu art, with scene 33's slide timing. Confirming
            // wipes the save and reopens the main menu already leaving with cursor 0; hasSave is
            // still set there, so entry 0 is scene 35 and a new game starts at once. Cancelling
            // reopens the menu idle.
            case 39: {
                int offset;
                if (entering) {
                    if (frame == 0) {
                        pageNo = 1;
                        showMsg = true;
                        msgColor = 5077899;
                        TextLayout.setTextFromString("\u662f\u5426\u786e\u5b9a\u5220\u9664\u65e7\u7684\u8bb0\u5f55");
                        TextLayout.layoutText(font, 3, 210, 20);
                    }

                    ++frame;
                    offset = Math.max(240 - frame * frame * frame, 5);
                    if (offset == 5) {
                        endEntry();
                    }
                } else if (leaving) {
                    offset = Math.max(-(++frame * frame) << 2, -280);
                    if (offset == -280) {
                        showMsg = false;
                        TextLayout.clear();
                        if (cursor == 0) {
                            setScene((byte) 4, false);
                            LevelMap.scrollX = 0;
                            LevelMap.scrollY = 0;
                            endEntry();
                            startFadeOut();
                            if (save == null) {
                                save = new SaveData(0);
                            }

                            save.hasSave = false;
                            save.resetDefaults();
                            save.saveWorld();
                        } else {
                            setScene((byte) 4, false);
                            endEntry();
                        }
                    }
                } else {
                    offset = 5;
                }

                msgX = offset + 15;
                msgY = 250;
                int boxX = offset + LevelMap.scrollX;
                int boxY = 240 + LevelMap.scrollY;
                drawTiledBox(boxX, boxY, 230, 70, 3000, false);
                SpriteManager.addText("\u786e\u5b9a", boxX + 10, boxY + 70 - 6, 36, 5077899, 3001);
                SpriteManager.addText("\u53d6\u6d88", boxX + 230 - 30 - 11, boxY + 70 - 6, 36, 5077899, 3001);
                // The menu art is queued here too, so the box slides over the main menu backdrop.
                clearOverlay();
                drawIntroBody(50);
                break;
            }
            case 40:
                drawShopList(screen);
                break;
            case 41:
                drawBuyPrompt(screen);
                break;
            case 100:
                drawPauseScreen(screen);
                break;
            default:
                break;
        }

        if (keysReleased != 0) {
            keysDown = 0;
        }

        keysReleased = 0;
        drawTransition(screen);
        SpriteManager.queueSize = 0;
        if (showMsg) {
            screen.setFont(font);
            screen.setColor(msgColor);
            TextLayout.drawPage(screen, pageNo, msgX, msgY);
        }

        if (showKeyHint) {
            drawKeyHint();
        }

        if (world != null && scene == 10 && world.camera != null && world.camera.special) {
            world.camera.paintParticles(screen, world.camera.modeIndex);
        }

    }

    /**
     * Draws the hint chosen by keyHintId, centred horizontally on the view and 60 pixels above the
     * player.
     */
    private void drawKeyHint() {
        if (keyAnim == null) {
            keyAnim = new Animation(true, 43, 1000);
            keyAnim.load("key.ani");
        }

        if (keyHintId == 2) {
            keyAnim.setSequence(0);
        } else if (keyHintId == 4) {
            keyAnim.setSequence(1);
        } else if (keyHintId == 5) {
            keyAnim.setSequence(2);
        } else {
            if (keyHintId != 6) {
                return;
            }

            keyAnim.setSequence(3);
        }

        keyAnim.setPosition(LevelMap.scrollX + 120, world.player.posY - 60);
        keyAnim.advanceFrame();
        keyAnim.update();
    }

    /**
     * Entering requests a new reveal on frame 0, brings the camera onto the player, and ends once
     * 360 - 3 * frame^2 reaches 180, at frame 8 (360 - 192 = 168), with frame counting only after
     * the reveal. Leaving goes straight to scene 16 with no reveal.
     */
    private void drawAimScene(Graphics graphics) {
        if (entering) {
            if (frame == 0) {
                transitionStart = true;
            }

            while (!world.followCamera(world.player.posX, world.player.posY - world.player.bodyHeight / 2, 120, 160)) {
            }

            int offset = Math.max(360 - frame * frame * 3, 180);
            if (offset == 180) {
                endEntry();
            }

            if (transitionMode == -1) {
                frame++;
            }
        } else if (leaving) {
            setScene((byte) 16, false);
            transitionStart = false;
            transitionMode = -1;
        } else {
            int[] steps = new int[]{-3, 3, -2, 2, -1, 1};
            frame++;
        }

        world.render(graphics, true);
    }

    /**
     * Play scene. Entering lasts until the reveal has finished; the phase then turns idle without
     * resetting frame and, unless returning from dialog 12 or word list 38, requests track 2 in
     * moto form or track 1 otherwise. Each idle frame adds 1 to the score and updates the world;
     * while leaving nothing is drawn.
     */
    private void drawPlay(Graphics graphics) {
        if (entering) {
            if (transitionMode == -1) {
                entering = false;
                if (prevScene != 12 && prevScene != 38) {
                    if (Hero.isMotoForm) {
                        requestTrack(2, true);
                    } else {
                        requestTrack(1, true);
                    }
                }
            }

            world.render(graphics, true);
        } else if (!leaving) {
            ++GameScene.score;
            world.updateGame();
            world.render(graphics, true);
        }
    }

    /**
     * Help text (id 1) in a 230 by 300 box, over the menu art when opened from the main menu and
     * over the world otherwise. It slides in by 240 - frame^3 to x 5 on the seventh frame and out
     * by -frame^3 to -228, reached on the seventh leaving frame (343 is clamped), then returns to
     * prevScene.
     */
    private void drawHelp(Graphics graphics) {
        boolean overlay = false;
        int offset;
        if (prevScene == 4) {
            clearOverlay();
            drawIntroBody(50);
            drawPanel(120, menuY, 2, true);
        } else {
            world.render(graphics, false);
            overlay = true;
        }

        if (entering) {
            if (frame == 0) {
                pageNo = 1;
                showMsg = true;
                msgColor = overlay ? 5077899 : 6440732;
                TextLayout.loadText("/word.txt", 5, "1", font, 3, 210, 249);
            }

            ++frame;
            offset = Math.max(240 - frame * frame * frame, 5);
            if (offset == 5) {
                endEntry();
            }
        } else if (leaving) {
            offset = Math.max(-(++frame * frame * frame), -228);
            if (offset == -228) {
                setScene(prevScene, false);
                showMsg = false;
                TextLayout.clear();
            }
        } else {
            offset = 5;
        }

        msgX = offset + 10;
        msgY = 40;
        int boxX = offset + LevelMap.scrollX;
        int boxY = 5 + LevelMap.scrollY;
        if (overlay) {
            drawTiledBox(boxX, boxY, 230, 300, 3000, false);
            drawLine(boxX + 9, boxY + 33, 212, 3000);
            drawLine(boxX + 9, boxY - 25 + 300, 212, 3000);
        } else {
            drawRoundBox(boxX, boxY, 230, 300, 3000);
            SpriteManager.addLine(boxX + 9, boxY + 33, boxX + 230 - 9, boxY + 33, 36, 11837049, 3000);
            SpriteManager.addLine(boxX + 9, boxY - 25 + 300, boxX + 230 - 9, boxY - 25 + 300, 36, 11837049, 3000);
        }

        SpriteManager.addText("\u5e2e\u52a9\u4fe1\u606f", boxX + 115, boxY + 5, 17, overlay ? 5077899 : 6440732, 3000);
        SpriteManager.addText("\u8fd4\u56de>>", boxX + 192, boxY + 300 - 24, 17, overlay ? 5077899 : 6440732, 3000);
        if (pageNo != 1) {
            SpriteManager.addRegion(2, boxX + 115, boxY + 27, 0, 0, 5, 3, 20, 0, 3001);
        }

        if (pageNo != TextLayout.getPageCount()) {
            SpriteManager.addRegion(2, boxX + 115, boxY + 300 - 18, 0, 0, 5, 3, 20, 2, 3001);
        }

    }

    /**
     * Ending after the last level. Entering waits for the reveal and slides the hero in over nine
     * frames. Idle slides the end picture in and at frame 10 loads text 20 if every visitedRoads
     * entry is set, or the array is null, and text 21 otherwise; the caption grows 15 pixels per
     * frame, pages change every 20 frames from frame 7, and the hero animates until frame 28.
     */
    private void drawEnding() {
        LevelMap.scrollX = 0;
        LevelMap.scrollY = 0;
        if (leonAnim == null) {
            leonAnim = new Animation(true, 45, 1);
            leonAnim.load("leon.ani");
            leonAnim.setSequence(0);
        }

        if (endAnim == null) {
            endAnim = new Animation(true, 29, 1);
            endAnim.load("end.ani");
            endAnim.setPosition(120, 130);
            endAnim.setSequence(0);
        }

        clearOverlay();
        if (entering) {
            if (transitionMode == -1) {
                if (frame == 0) {
                    requestTrack(0, true);
                }

                drawAnimFrame(leonAnim, 180, 250, Math.min(7, frame));
                ++frame;
                if (frame > 8) {
                    endEntry();
                    return;
                }
            }
        } else if (leaving) {
            // After any key the caption shrinks 10 pixels per frame over three frames, and after
            // frame 20, or another key, the rank screen (30) opens through the interstitial.
            drawAnimFrame(endAnim, 120, 130, 7);
            endAnim.advanceFrame();
            drawAnimFrame(leonAnim, 180, 250, 7);
            ++frame;
            showMsg = false;
            TextLayout.clear();
            if (frame < 4) {
                drawCaption(5, 265, 235, Math.max(0, 35 - 10 * frame), 30);
            }

            if (frame > 20 || keysPressed != 0) {
                setScene((byte) 30, true);
                return;
            }
        } else {
            drawAnimFrame(endAnim, 120, 130, Math.min(7, frame));
            drawAnimFrame(leonAnim, 180, 250, 7);
            ++frame;
            if (frame > 7) {
                if (frame == 10) {
                    boolean allVisited = true;
                    if (world.visitedRoads != null) {
                        for (int i = 0; i < world.visitedRoads.length; ++i) {
                            if (!world.visitedRoads[i]) {
                                allVisited = false;
                                break;
                            }
                        }
                    }

                    pageNo = 1;
                    msgColor = 6440732;
                    msgX = 12;
                    msgY = 274;
                    showMsg = true;
                    TextLayout.loadText("/word.txt", 5, allVisited ? "20" : "21", font, 2, 224, 30);
                }

                drawCaption(5, 265, 235, Math.min(35, 15 * (frame - 8)), 30);
                if (pageNo < TextLayout.getPageCount()) {
                    pageNo = (frame - 7) / 20 + 1;
                }

                endAnim.advanceFrame();
                if (frame < 28) {
                    leonAnim.advanceFrame();
                }
            }
        }

    }

    /**
     * Load-game scene. On its entering frame it restores Hero and GameScene fields from the save
     * record, creates an 8-entry visitedRoads if the world has none, copies visitedRoads.length
     * entries from save.unlocks and drops the record; the next frame opens the level map (34)
     * through the interstitial.
     */
    private void loadSave() {
        if (entering) {
            if (save == null) {
                save = new SaveData(0);
            }

            save.loadWorld();
            Hero.outcome = save.level;
            Hero.lives = save.lives;
            Hero.totalHits = save.score;
            GameScene.sceneId = save.difficulty;
            GameScene.stageLevel = save.stage;
            if (world.visitedRoads == null) {
                world.visitedRoads = new boolean[8];

                for (int i = 0; i < world.visitedRoads.length; ++i) {
                    world.visitedRoads[i] = false;
                }
            }

            System.arraycopy(save.unlocks, 0, world.visitedRoads, 0, world.visitedRoads.length);
            save = null;
            endEntry();
        } else if (!leaving) {
            setScene((byte) 34, true);
        }

    }

    /**
     * Writes the current progress into a new save record and stores it. saveStep records how far
     * the writes got and is printed with any exception, which is caught so the map screen carries
     * on.
     */
    private void saveGame() {
        try {
            save = new SaveData(0);
            save.hasSave = true;
            saveStep = 1;
            save.level = Hero.outcome;
            save.lives = Hero.lives;
            save.score = Hero.totalHits;
            saveStep = 2;
            save.difficulty = GameScene.sceneId;
            saveStep = 7;
            save.stage = GameScene.stageLevel;
            saveStep = 8;
            System.arraycopy(world.visitedRoads, 0, save.unlocks, 0, world.visitedRoads.length);
            saveStep = 3;
            save.saveWorld();
            saveStep = 4;
            save = null;
        } catch (Exception ex) {
            System.out.println(" sing == " + saveStep + " e == " + ex);
        }

    }

    /**
     * Two-pixel rule: a grey line with a white line one pixel below it, both len pixels long.
     */
    private static void drawLine(int x, int y, int len, int layer) {
        SpriteManager.addLine(x, y, x + len, y, 20, 13421772, layer);
        SpriteManager.addLine(x, y + 1, x + len, y + 1, 20, 16777215, layer);
    }

    /**
     * Sound settings box at y 220. It slides in by 240 - frame^3 to x 4 on the seventh frame.
     * Leaving advances frame twice per call (1, 3, 5, 7), so -343 is clamped to -230 on the fourth
     * call and prevScene reopens.
     */
    private void drawSoundSetting(Graphics graphics) {
        graphics.setFont(font);
        if (loadBar == null) {
            loadBar = new Animation(true, 48, 3500);
            loadBar.load("load.ani");
        }

        boolean overlay = false;
        int offset;
        if (prevScene == 4) {
            clearOverlay();
            drawIntroBody(50);
            drawPanel(120, menuY, 4, true);
        } else {
            overlay = true;
            world.render(graphics, false);
        }

        if (entering) {
            ++frame;
            offset = Math.max(240 - frame * frame * frame, 4);
            if (offset == 4) {
                endEntry();
            }
        } else if (leaving) {
            offset = Math.max(-(++frame * frame * frame), -230);
            ++frame;
            if (offset == -230) {
                setScene(prevScene, false);
                return;
            }
        } else {
            offset = 4;
        }

        int boxX = offset + LevelMap.scrollX;
        int boxY = 220 + LevelMap.scrollY;
        if (overlay) {
            drawTiledBox(boxX, boxY, 232, 85, 3000, false);
            drawLine(boxX + 9, boxY + 25, 214, 3000);
            drawLine(boxX + 9, boxY - 25 + 85, 214, 3000);
        } else {
            drawRoundBox(boxX, boxY, 232, 85, 3000);
            SpriteManager.addLine(boxX + 9, boxY + 25, boxX + 232 - 9, boxY + 25, 36, 11837049, 3000);
            SpriteManager.addLine(boxX + 9, boxY - 25 + 85, boxX + 232 - 9, boxY - 25 + 85, 36, 11837049, 3000);
            SpriteManager.addLine(boxX + 232 / 2, boxY + 32, boxX + 232 / 2, boxY + 45, 20, 11837049, 3000);
        }

        String[] stateLabels = new String[]{"\u5173", "\u5f00"};
        SpriteManager.addText("\u97f3\u6548\u8bbe\u7f6e", boxX + 232 / 2, boxY + 4, 17, overlay ? 5077899 : 6440732, 3050);
        SpriteManager.addFrame(49, boxX + 38, boxY + 52, 20, 0, 3100);
        SpriteManager.addText("\u8fd4\u56de>>", boxX + 192, boxY + 85 - 24, 17, overlay ? 5077899 : 6440732, 3000);

        // The bar spans volume percent of the bar image's width less 6: at volume 80 and a
        // 106-pixel image it is 80 pixels. Only the current state's label is drawn, since on == i
        // holds in one pass, and the bar only while sound is on.
        for (int i = 0; i < 2; ++i) {
            int barLen = MusicPlayer.volume * (SpriteManager.getImageWidth(49) - 6) / 100;
            int on = !MusicPlayer.soundEnabled ? 0 : 1;
            loadBar.setPosition(boxX + 232 / 2 - 10, boxY + 32 + 13 + 2);
            loadBar.advanceFrame();
            loadBar.update();
            if (on == i) {
                SpriteManager.addText(stateLabels[i], boxX + 232 / 2 + 12, boxY + 32 - 4, 17, on == i ? (overlay ? 5077899 : 6440732) : (overlay ? 10007228 : 12036225), 3050);
            }

            if (on == 1) {
                SpriteManager.addLine(boxX + 38 + 3, boxY + 52 + 3, boxX + 38 + 3 + barLen, boxY + 52 + 3, 20, 16471155, 3200);
            }
        }

    }

    /**
     * Bottom dialog for scene 12. Entering opens the box over two frames (height 0, then 32
     * centred 48 above y) and loads text msgId on the first; idle draws the full 64-pixel box with
     * a bobbing arrow at its right. Leaving hides text and hint, shrinks the box over two frames,
     * then returns to play, or opens the auto-paging word list (38) for msgId 33.
     */
    private void drawSlidingDialog(Graphics graphics, int x, int y, int unusedW, int unusedH) {
        graphics.setFont(font);
        if (entering) {
            drawTiledBox(x + 4, y - (64 + 32 * frame) / 2, 232, frame << 5, 500, true);
            if (frame == 0) {
                // For msgId 31, record msgIndex of text 40 is read first, appended after the
                // dialog text, and the combined text is laid out again.
                if (msgId == 31) {
                    TextLayout.loadText("/word.txt", 5, "40", font, 2, 210, 65);
                    pendingText = new String(TextLayout.getText(), msgIndex << 2, 4);
                    TextLayout.clear();
                }

                msgX = x + 10;
                msgY = y - 65;
                pageNo = 1;
                msgColor = 5077899;
                TextLayout.loadText("/word.txt", 5, "" + msgId, font, 2, 210, 60);
                if (msgId == 31) {
                    char[] fullText = new char[TextLayout.getText().length + pendingText.length()];
                    int length = TextLayout.getText().length;
                    System.arraycopy(TextLayout.getText(), 0, fullText, 0, length);
                    System.arraycopy(pendingText.toCharArray(), 0, fullText, length, pendingText.length());
                    TextLayout.setTextFromChars(fullText);
                    TextLayout.layoutText(font, 3, 210, 65);
                    pendingText = null;
                }
            }

            ++frame;
            if (frame == 2) {
                endEntry();
            }
        } else if (leaving) {
            showKeyHint = false;
            showMsg = false;
            TextLayout.clear();
            // 2 - frame << 5 is (2 - frame) * 32, since - binds before <<; frame 1 after the
            // increment gives height 32, frame 2 gives 0.
            if (frame++ < 2) {
                drawTiledBox(x + 4, y - (64 + 32 * (2 - frame)) / 2, 232, 2 - frame << 5, 500, true);
            } else {
                if (msgId == 33) {
                    setScene((byte) 38, false);
                    return;
                }

                setScene((byte) 10, false);
            }
        } else {
            if (msgId != 29 && msgId != 30 && msgId != 31) {
                showKeyHint = true;
            }

            msgX = 20;
            msgY = 264;
            showMsg = true;
            drawTiledBox(x + 4, y - 64, 232, 64, 500, true);
            int[] offs = new int[]{0, 1, 2, 1, 0};
            SpriteManager.addFrame(1, x + 240 - 12 - 8 + offs[tick % offs.length], y - 10, 20, 0, 501);
        }

    }

    /**
     * About text (id 2) with help's slide timing. Over the world the box starts 3 pixels above the
     * top edge instead of 5 below it.
     */
    private void drawAbout(Graphics graphics) {
        int offsetY = 5;
        int offset;
        if (prevScene == 4) {
            clearOverlay();
            drawIntroBody(50);
            drawPanel(120, menuY, 3, true);
        } else {
            offsetY = -3;
            world.render(graphics, false);
        }

        if (entering) {
            if (frame == 0) {
                pageNo = 1;
                showMsg = true;
                msgColor = 6440732;
                TextLayout.loadText("/word.txt", 5, "2", font, 3, 210, 245);
            }

            ++frame;
            offset = Math.max(240 - frame * frame * frame, 5);
            if (offset == 5) {
                endEntry();
            }
        } else if (leaving) {
            offset = Math.max(-(++frame * frame * frame), -228);
            if (offset == -228) {
                setScene(prevScene, false);
                showMsg = false;
            }
        } else {
            offset = 5;
        }

        msgX = offset + 10;
        msgY = offsetY + 35;
        int boxX = offset + LevelMap.scrollX;
        int boxY = offsetY + LevelMap.scrollY;
        drawRoundBox(boxX, boxY, 230, 300, 3000);
        SpriteManager.addText("\u5173\u4e8e\u6211\u4eec", boxX + 115, boxY + 5, 17, 6440732, 3000);
        SpriteManager.addLine(boxX + 9, boxY + 33, boxX + 230 - 9, boxY + 33, 36, 11837049, 3000);
        SpriteManager.addLine(boxX + 9, boxY - 25 + 300, boxX + 230 - 9, boxY - 25 + 300, 36, 11837049, 3000);
        SpriteManager.addText("\u8fd4\u56de>>", boxX + 192, boxY + 300 - 24, 17, 6440732, 3000);
        if (pageNo != 1) {
            SpriteManager.addRegion(2, boxX + 115, boxY + 27, 0, 0, 5, 3, 20, 0, 3001);
        }

        if (pageNo != TextLayout.getPageCount()) {
            SpriteManager.addRegion(2, boxX + 115, boxY + 300 - 19, 0, 0, 5, 3, 20, 2, 3001);
        }

    }

    /**
     * Level loading. The reveal is forced off every frame. world.loadStep gets frame - 1 on each
     * idle frame, starting at -1. The scene fades at frame 24, when progress has reached 240 and
     * the bar is 144 px (6 per frame, capped at 149).
     */
    private void drawLoading() {
        transitionMode = -1;
        transitionStart = false;
        requestStop();
        if (entering) {
            LevelMap.scrollX = 0;
            LevelMap.scrollY = 0;
            drawBackdrop(0);
            endEntry();
        } else if (leaving) {
            setScene((byte) 16, false);
            transitionStart = true;
            loadBar = null;
        } else {
            if (loadBar == null) {
                loadBar = new Animation(true, 48, 10);
                loadBar.load("load.ani");
            }

            SpriteManager.getImage(48);
            int progress = Math.min(240, frame * 10);
            world.loadStep(frame - 1);
            drawBackdrop(0);
            SpriteManager.addText("\u8f7d\u5165\u4e2d", LevelMap.scrollX + 120, LevelMap.scrollY + 160 + 29 + 2, 33, 8684676, 3);
            int barX = LevelMap.scrollX + (240 - SpriteManager.getImageWidth(49)) / 2;
            SpriteManager.addFrame(49, barX, LevelMap.scrollY + 160, 20, 0, 5);
            int barLen = Math.min(frame * 6, 149);
            loadBar.setPosition(barX + 6 + barLen, LevelMap.scrollY + 160 + 12);
            loadBar.advanceFrame();
            loadBar.update();
            SpriteManager.addLine(barX + 3, LevelMap.scrollY + 160 + 3, barX + 3 + barLen, LevelMap.scrollY + 160 + 3, 36, 16471155, 8);
            if (progress >= 240 && frame > 23) {
                startFadeOut();
            }

            ++frame;
        }

    }

    /**
     * Four one-pixel outlines stepping inward, then a filled interior one layer below them, so the
     * outlines stay on top.
     */
    private static void drawRoundBox(int x, int y, int w, int h, int layer) {
        SpriteManager.addRect(x, y, w, h, false, 20, 13107, layer);
        SpriteManager.addRect(x + 1, y + 1, w - 2, h - 2, false, 20, 10854518, layer);
        SpriteManager.addRect(x + 2, y + 2, w - 4, h - 4, false, 20, 11837541, layer);
        SpriteManager.addRect(x + 3, y + 3, w - 6, h - 6, false, 20, 8941366, layer);
        SpriteManager.addRect(x + 4, y + 4, w - 8 + 1, h - 8 + 1, true, 20, 16378822, layer - 1);
    }

    /**
     * Builds a box from 30-pixel pieces of sprite 5: piece 0 for corners, 1 for top and bottom
     * edges, 2 for sides, 3 for fill. The transform byte is 1 on the right, 2 on the bottom and 3
     * at the bottom-right, so one corner and one edge image serve every side. Counts round up: w
     * 90 and h 147 give 3 columns and 5 rows, and the far edges sit at w - 30 and h - 30,
     * overlapping the last inner tile.
     */
    private static void drawTiledBox(int x, int y, int w, int h, int layer, boolean decorated) {
        // rowH is the height of a row of pieces.
        byte rowH = 30;
        int cols = w / 30 + (w % 30 == 0 ? 0 : 1);
        int rows = h / 30 + (h % 30 == 0 ? 0 : 1);
        byte pieceH = 30;
        // Boxes under 30 tall use half-height pieces and no decoration; rows is then 0 or 1, so no
        // middle rows are drawn.
        if (h < 30) {
            rowH = pieceH = (byte) (h / 2);
            decorated = false;
        }

        byte[][] pieces = new byte[][]{{0, 0, 30, pieceH}, {30, 0, 30, pieceH}, {0, 30, 30, pieceH}, {30, 30, 30, pieceH}};

        for (int c = 0; c < cols - 2; ++c) {
            SpriteManager.addByteSprite(5, x + 30 + c * 30, y, pieces[1], 20, (byte) 0, layer);
            SpriteManager.addByteSprite(5, x + 30 + c * 30, y + h - rowH, pieces[1], 20, (byte) 2, layer);

            for (int r = 0; r < rows - 2; ++r) {
                SpriteManager.addByteSprite(5, x + 30 + c * 30, y + rowH + r * rowH, pieces[3], 20, (byte) 0, layer);
            }
        }

        for (int r = 0; r < rows - 2; ++r) {
            SpriteManager.addByteSprite(5, x, y + rowH + rowH * r, pieces[2], 20, (byte) 0, layer);
            SpriteManager.addByteSprite(5, x + w - 30, y + rowH + rowH * r, pieces[2], 20, (byte) 1, layer);
        }

        SpriteManager.addByteSprite(5, x, y, pieces[0], 20, (byte) 0, layer);
        SpriteManager.addByteSprite(5, x, y + h - rowH, pieces[0], 20, (byte) 2, layer);
        SpriteManager.addByteSprite(5, x + w - 30, y, pieces[0], 20, (byte) 1, layer);
        SpriteManager.addByteSprite(5, x + w - 30, y + h - rowH, pieces[0], 20, (byte) 3, layer);
        // The decoration sprite sits 7 pixels above the box, one layer higher.
        if (decorated) {
            SpriteManager.addFrame(4, x, y - 7, 20, 0, layer + 1);
        }
    }

    /**
     * Caption box at x 5 with the given width and height on layer 30, and sprite 63 near the
     * centre; a negative size skips the box but keeps the sprite.
     */
    private void drawCaption(int unused, int y, int w, int h, int layer) {
        SpriteManager.addFrame(63, 113, y + 2, 36, 0, 50);
        if (w >= 0 && h >= 0) {
            drawRoundBox(5, y, w, h, 30);
        }
    }

    /**
     * Insertion sort keeps equal layers in queue order, so within a layer the item queued later
     * draws over the earlier one. A reveal calls this several times per frame; after the first
     * call the order is already sorted and each pass only compares.
     */
    private void drawSortedSprites(Graphics graphics) {
        // insertion sort of the queued sprites by layer, then draw them in order
        int i;
        for (i = 1; i < SpriteManager.queueSize; ++i) {
            if (SpriteManager.layer[SpriteManager.drawOrder[i]] < SpriteManager.layer[SpriteManager.drawOrder[i - 1]]) {
                int current;
                int j = i - 1;
                for (current = SpriteManager.drawOrder[i]; j >= 0 && SpriteManager.layer[current] < SpriteManager.layer[SpriteManager.drawOrder[j]]; --j) {
                    SpriteManager.drawOrder[j + 1] = SpriteManager.drawOrder[j];
                }

                SpriteManager.drawOrder[j + 1] = current;
            }
        }

        for (i = 0; i < SpriteManager.queueSize; ++i) {
            int current = SpriteManager.drawOrder[i];
            SpriteManager.drawItem(graphics, current, LevelMap.scrollX, LevelMap.scrollY);
        }

    }

    public final void showNotify() {
        if (visible) {
            visible = true;
        }

    }

    /**
     * When the canvas is hidden, music stops, play drops into the in-game menu, and paused makes
     * paint show the pause screen until a key is pressed.
     */
    public final void hideNotify() {
        requestStop();
        if (scene == 10) {
            setScene((byte) 5, false);
        }

        visible = true;
        paused = true;
    }

    /**
     * Clears key state so a key held across the interruption is not taken as a press, then
     * repaints at once.
     */
    public final void resumeCanvas() {
        resetKeys();
        repaintNow();
        visible = true;
    }

    /**
     * serviceRepaints waits for the paint to finish, so the run loop's frame timing includes paint
     * time.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Maps a key code, already made positive, to one action bit, 0 for unknown keys. Digits arrive
     * as MIDP codes 48 to 57, with 42 for * and 35 for #. Digits 2, 8, 4, 6 and 5 share bits 4,
     * 256, 16, 64 and 32 with codes 1 to 5, while codes 6 and 7 alone give 4096 and 8192.
     */
    private static int mapKeyCode(int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case 1:
            case 50:
                mapped = 4;
                break;
            case 2:
            case 56:
                mapped = 256;
                break;
            case 3:
            case 52:
                mapped = 16;
                break;
            case 4:
            case 54:
                mapped = 64;
                break;
            case 5:
            case 53:
                mapped = 32;
                break;
            case 6:
                mapped = 4096;
                break;
            case 7:
                mapped = 8192;
                break;
            case 35:
                mapped = 2048;
                break;
            case 42:
                mapped = 1024;
                break;
            case 48:
                mapped = 1;
                break;
            case 49:
                mapped = 2;
                break;
            case 51:
                mapped = 8;
                break;
            case 55:
                mapped = 128;
                break;
            case 57:
                mapped = 512;
        }

        return mapped;
    }

    /**
     * The new key replaces keysDown instead of adding to it, so only the latest key counts; any
     * press also hides the key hint.
     */
    public final void keyPressed(int keyCode) {
        showKeyHint = false;
        keyActive = true;
        keysDown = mapKeyCode(Math.abs(keyCode));
    }

    private void resetKeys() {
        keysDown = keysHeld = keysPressed = 0;
    }

    /**
     * Runs once per paint after the scene has queued its sprites. With transitionStart set it only
     * prepares a reveal, mode 4 for the interstitial and 3 otherwise, and draws nothing that
     * frame; otherwise it draws the queue, in full in mode -1 or through clips that grow each
     * frame until the mode returns to -1.
     */
    private void drawTransition(Graphics graphics) {
        if (transitionStart) {
            transitionMode = scene == 18 ? 4 : 3;
            switch (transitionMode) {
                case 0:
                    tileCount = 4;
                    tileW = screenW / tileCount;
                    curW = 0;
                    tileH = 0;
                    curH = 0;
                    if (screenW == 176) {
                        stepW = 8;
                    } else if (screenW == 128) {
                        stepW = 2;
                    } else {
                        stepW = 3;
                    }
                    break;
                case 1:
                    tileH = screenH >> 2;
                    tileCount = 4;
                    curH = 0;
                    curW = 0;
                    tileW = 0;
                    if (screenW == 176) {
                        stepH = 8;
                    } else if (screenW == 128) {
                        stepH = 2;
                    } else {
                        stepH = 3;
                    }
                    break;
                case 2:
                    tileW = screenW >> 1;
                    tileH = screenH >> 1;
                    curW = 0;
                    curH = 0;
                    tileCount = 2;
                    if (screenW == 176) {
                        stepW = 11;
                        stepH = 13;
                    } else if (screenW == 128) {
                        stepW = 4;
                        stepH = 4;
                    } else {
                        stepW = 8;
                        stepH = 9;
                    }
                    break;
                // On this 240x320 screen: tileW 120, tileH 160, and steps starting at 9 and 11.
                case 3:
                case 4:
                    tileW = screenW >> 1;
                    tileH = screenH >> 1;
                    curW = 0;
                    curH = 0;
                    if (screenW == 176) {
                        stepW = 9;
                        stepH = 11;
                    } else if (screenW == 128) {
                        stepW = 4;
                        stepH = 4;
                    } else {
                        stepW = 9;
                        stepH = 11;
                    }
                    break;
                case 5:
                case 6:
                    curW = 0;
                    tileW = screenW;
                    if (screenW == 176) {
                        stepW = 16;
                    } else if (screenW == 128) {
                        stepW = 16;
                    } else {
                        stepW = 16;
                    }
                    break;
                case 7:
                case 8:
                    curH = 0;
                    tileH = screenH;
                    stepH = 16;
                    break;
                case 9:
                case 10:
                    curH = 0;
                    tileH = centerY;
                    stepH = 8;
                    break;
                case 11:
                case 12:
                    curW = 0;
                    tileW = centerX;
                    stepW = 8;
                    break;
                case 13:
                case 14:
                    curW = 0;
                    curH = 0;
                    tileW = centerX;
                    tileH = centerY;
                    if (screenW == 176) {
                        stepW = 11;
                        stepH = 13;
                    } else if (screenW == 128) {
                        stepH = 8;
                        stepW = 8;
                    } else {
                        stepW = 11;
                        stepH = 13;
                    }
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                    curW = 0;
                    curH = 0;
                    tileW = screenW;
                    tileH = screenH;
                    if (screenW == 176) {
                        stepW = 11;
                        stepH = 13;
                    } else if (screenW == 128) {
                        stepH = 8;
                        stepW = 8;
                    } else {
                        stepW = 11;
                        stepH = 13;
                    }
                    break;
                case 19:
                    curW = 0;
                    tileW = screenW;
                    tileH = screenH >> 2;
                    tileCols = 4;
                    if (screenW == 176) {
                        stepW = 22;
                    } else if (screenW == 128) {
                        stepW = 8;
                    } else {
                        stepW = 8;
                    }
                    break;
                case 20:
                    curH = 0;
                    tileH = screenH;
                    tileW = screenW >> 2;
                    tileRows = 4;
                    if (screenW == 176) {
                        stepH = 26;
                    } else {
                        stepH = 8;
                    }
                    break;
                default:
                    break;
            }

            transitionStart = false;
        } else {
            // Full-screen clip first, so a clip left by a screen that drew directly does not carry
            // over.
            graphics.setClip(0, 0, screenW, screenH);
            switch (transitionMode) {
                // Normal drawing; the stored clip goes back to the full screen for fillBackground.
                case -1:
                    clipX = 0;
                    clipY = 0;
                    clipW = 240;
                    clipH = 320;
                    drawSortedSprites(graphics);
                    break;
                case 0:
                    if (curW < tileW) {
                        curW += stepW++;
                        int col = tileCount;

                        while (--col >= 0) {
                            clipX = col * tileW;
                            clipY = 0;
                            clipW = curW;
                            clipH = screenH;
                            graphics.setClip(col * tileW, 0, curW, screenH);
                            drawSortedSprites(graphics);
                            graphics.setClip(0, 0, screenW, screenH);
                        }
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 1:
                    if (curH < tileH) {
                        curH += stepH++;
                        int row = tileCount;

                        while (--row >= 0) {
                            clipX = 0;
                            clipY = row * tileH;
                            clipW = screenW;
                            clipH = curH;
                            graphics.setClip(0, row * tileH, screenW, curH);
                            drawSortedSprites(graphics);
                            graphics.setClip(0, 0, screenW, screenH);
                        }
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 2:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        int row = tileCount;

                        while (--row >= 0) {
                            int col = tileCount;

                            while (--col >= 0) {
                                clipX = col * tileW;
                                clipY = row * tileH;
                                clipW = curW;
                                clipH = curH;
                                graphics.setClip(col * tileW, row * tileH, curW, curH);
                                drawSortedSprites(graphics);
                                graphics.setClip(0, 0, screenW, screenH);
                            }
                        }
                    } else {
                        transitionMode = -1;
                    }
                    break;
                // Centre box reveal. The half-sizes grow by a step that itself grows by one, curH
                // going 11, 23, 36, 50, and so on to 155, then 176; the box covers the screen on
                // the eleventh frame and mode -1 follows on the twelfth.
                case 3:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = centerX - curW;
                        clipY = centerY - curH;
                        clipW = curW << 1;
                        clipH = curH << 1;
                        graphics.setClip(centerX - curW, centerY - curH, curW << 1, curH << 1);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                // Closing frame: bands curH tall from the top and bottom and curW wide from the
                // left and right, drawn around a shrinking hole. With the same steps as mode 3,
                // curW reaches 154 and curH 176 on the eleventh frame, so the bands meet.
                case 4:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = 0;
                        clipY = 0;
                        clipW = screenW;
                        clipH = curH;
                        graphics.setClip(0, 0, screenW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = 0;
                        clipY = screenH - curH;
                        clipW = screenW;
                        clipH = curH;
                        graphics.setClip(0, screenH - curH, screenW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = 0;
                        clipY = curH;
                        clipW = curW;
                        // centerY - curH << 1 is (centerY - curH) * 2, since - binds before <<, so
                        // the side bands fill exactly the height between the top and bottom bands.
                        clipH = centerY - curH << 1;
                        graphics.setClip(0, curH, curW, centerY - curH << 1);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = screenW - curW;
                        clipY = curH;
                        clipW = curW;
                        clipH = centerY - curH << 1;
                        graphics.setClip(screenW - curW, curH, curW, centerY - curH << 1);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 5:
                    if (curW < tileW) {
                        curW += stepW++;
                        clipX = 0;
                        clipY = 0;
                        clipW = curW;
                        clipH = screenH;
                        graphics.setClip(0, 0, curW, screenH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 6:
                    if (curW < tileW) {
                        curW += stepW++;
                        clipX = screenW - curW;
                        clipY = 0;
                        clipW = curW;
                        clipH = screenH;
                        graphics.setClip(screenW - curW, 0, curW, screenH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 7:
                    if (curH < tileH) {
                        curH += stepH++;
                        clipX = 0;
                        clipY = 0;
                        clipW = screenW;
                        clipH = curH;
                        graphics.setClip(0, 0, screenW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 8:
                    if (curH < tileH) {
                        curH += stepH++;
                        clipX = 0;
                        clipY = screenH - curH;
                        clipW = screenW;
                        clipH = curH;
                        graphics.setClip(0, screenH - curH, screenW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 9:
                    if (curH < tileH) {
                        curH += stepH++;
                        clipX = 0;
                        clipY = 0;
                        clipW = screenW;
                        clipH = curH;
                        graphics.setClip(0, 0, screenW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = 0;
                        clipY = screenH - curH;
                        clipW = screenW;
                        clipH = curH;
                        graphics.setClip(0, screenH - curH, screenW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 10:
                    if (curH < tileH) {
                        curH += stepH++;
                        clipX = 0;
                        clipY = tileH - curH;
                        clipW = screenW;
                        clipH = curH << 1;
                        graphics.setClip(0, tileH - curH, screenW, curH << 1);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 11:
                    if (curW < tileW) {
                        curW += stepW++;
                        clipX = 0;
                        clipY = 0;
                        clipW = curW;
                        clipH = screenH;
                        graphics.setClip(0, 0, curW, screenH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = screenW - curW;
                        clipY = 0;
                        clipW = curW;
                        clipH = screenH;
                        graphics.setClip(screenW - curW, 0, curW, screenH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 12:
                    if (curW < tileW) {
                        curW += stepW++;
                        clipX = tileW - curW;
                        clipY = 0;
                        clipW = curW << 1;
                        clipH = screenH;
                        graphics.setClip(tileW - curW, 0, curW << 1, screenH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 13:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = 0;
                        clipY = tileH - curH;
                        clipW = screenW;
                        clipH = curH << 1;
                        graphics.setClip(0, tileH - curH, screenW, curH << 1);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = tileW - curW;
                        clipY = 0;
                        clipW = curW << 1;
                        clipH = tileH - curH;
                        graphics.setClip(tileW - curW, 0, curW << 1, tileH - curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = tileW - curW;
                        clipY = tileH + curH;
                        clipW = curW << 1;
                        clipH = tileH - curH;
                        graphics.setClip(tileW - curW, tileH + curH, curW << 1, tileH - curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 14:
                    if (curW < tileW) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = 0;
                        clipY = 0;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(0, 0, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = 0;
                        clipY = screenH - curH;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(0, screenH - curH, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                        clipX = screenW - curW;
                        clipY = 0;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(screenW - curW, 0, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenW);
                        clipX = screenW - curW;
                        clipY = screenH - curH;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(screenW - curW, screenH - curH, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 15:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = 0;
                        clipY = screenH - curH;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(0, screenH - curH, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 16:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = tileW - curW;
                        clipY = tileH - curH;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(tileW - curW, tileH - curH, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 17:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = 0;
                        clipY = 0;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(0, 0, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 18:
                    if (curH < tileH) {
                        curH += stepH++;
                        curW += stepW++;
                        clipX = screenW - curW;
                        clipY = 0;
                        clipW = curW;
                        clipH = curH;
                        graphics.setClip(screenW - curW, 0, curW, curH);
                        drawSortedSprites(graphics);
                        graphics.setClip(0, 0, screenW, screenH);
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 19:
                    if (curW < tileW) {
                        curW += stepW++;
                        int band = tileCols;

                        while (--band >= 0) {
                            if ((band & 1) == 0) {
                                clipX = 0;
                                clipY = band * tileH;
                                clipW = curW;
                                clipH = tileH;
                                graphics.setClip(0, band * tileH, curW, tileH);
                            } else {
                                clipX = screenW - curW;
                                clipY = band * tileH;
                                clipW = curW;
                                clipH = tileH;
                                graphics.setClip(screenW - curW, band * tileH, curW, tileH);
                            }

                            drawSortedSprites(graphics);
                            graphics.setClip(0, 0, screenW, screenH);
                        }
                    } else {
                        transitionMode = -1;
                    }
                    break;
                case 20:
                    if (curH < tileH) {
                        curH += stepH++;
                        int stripe = tileRows;

                        while (--stripe >= 0) {
                            if ((stripe & 1) == 0) {
                                clipX = stripe * tileW;
                                clipY = 0;
                                clipW = tileW;
                                clipH = curH;
                                graphics.setClip(stripe * tileW, 0, tileW, curH);
                            } else {
                                clipX = stripe * tileW;
                                clipY = tileH - curH;
                                clipW = tileW;
                                clipH = curH;
                                graphics.setClip(stripe * tileW, tileH - curH, tileW, curH);
                            }

                            drawSortedSprites(graphics);
                            graphics.setClip(0, 0, screenW, screenH);
                        }
                    } else {
                        transitionMode = -1;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Records a track to play; the run loop starts it on its next pass. A later requestStop before
     * that pass cancels it, and the reverse.
     */
    private void requestTrack(int track, boolean loop) {
        pendingPlay = true;
        pendingStop = false;
        this.pendingTrack = track;
        this.pendingLoop = loop;
    }

    private void requestStop() {
        pendingPlay = false;
        pendingStop = true;
    }

    /**
     * Game loop: one repaint per pass, then a wait until frameDelay milliseconds have passed since
     * the pass began, so a slow paint simply lengthens the frame. Music requests are applied after
     * the paint that made them.
     */
    public final void run() {
        Thread.yield();
        while (running) {
            long startTime = System.currentTimeMillis();
            repaintNow();

            // Busy-waits with yields rather than sleeping.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }

            if (++tick > 100) {
                tick = 0;
            }

            // While delayFrames counts down, pendingPlay is forced on but held back. The track
            // starts on the pass where the count reaches 0, so a value of 5 starts it five passes
            // later.
            if (delayFrames > 0) {
                --delayFrames;
                pendingPlay = true;
            }

            if (pendingPlay && delayFrames == 0) {
                MusicPlayer.playTrack(pendingTrack, pendingLoop);
                pendingPlay = false;
                pendingStop = false;
            }

            // A stop request is handled after a play request in the same pass. requestTrack and
            // requestStop each clear the other's flag, so only the latest request is still set
            // when this runs.
            if (pendingStop) {
                MusicPlayer.stopPlayer();
                pendingPlay = false;
                pendingStop = false;
            }
        }

        // Once the loop ends the MIDlet is asked to quit; a failure is only printed.
        try {
            GameMidlet.quit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the bottom dialog (scene 12) for text id; the dialog returns to play when closed.
     */
    public static void showMessage(int id) {
        frame = 0;
        msgId = (byte) id;
        leaving = false;
        entering = false;
        setScene((byte) 12, false);
    }

    /**
     * Shop over the world with help's slide timing. In list mode it shows the four item names with
     * the selection highlighted; in confirm mode only the two answer labels, the text itself
     * coming from TextLayout. Closing resets the selection and confirmation, clears the text and
     * returns to prevScene.
     */
    private void drawShopList(Graphics graphics) {
        world.render(graphics, false);
        int offset;
        if (entering) {
            ++frame;
            offset = Math.max(240 - frame * frame * frame, 5);
            if (offset == 5) {
                endEntry();
            }
        } else if (leaving) {
            offset = Math.max(-(++frame * frame * frame), -228);
            if (offset == -228) {
                shopSel = 0;
                setScene(prevScene, false);
                shopConfirm = false;
                showMsg = false;
                TextLayout.clear();
            }
        } else {
            offset = 5;
        }

        msgX = offset + 10;
        msgY = 43;
        int boxX = offset + LevelMap.scrollX;
        int boxY = 5 + LevelMap.scrollY;
        drawTiledBox(boxX, boxY, 230, 300, 3000, false);
        drawLine(boxX + 9, boxY + 33, 212, 3000);
        drawLine(boxX + 9, boxY - 22 + 300, 212, 3000);
        if (shopConfirm) {
            SpriteManager.addText("<<\u662f", boxX + 20, boxY + 300 - 28 + 7, 17, 5077899, 3000);
            SpriteManager.addText("\u5426>>", boxX + 192, boxY + 300 - 28 + 7, 17, 5077899, 3000);
        } else {
            SpriteManager.addText("\u5546\u5e97\u8d2d\u4e70", boxX + 115, boxY + 5, 17, 5077899, 3000);
            SpriteManager.addText("\u8fd4\u56de>>", boxX + 192, boxY + 300 - 28 + 7, 17, 5077899, 3000);
            SpriteManager.addRegion(2, boxX + 115, boxY + 27, 0, 0, 5, 3, 20, 0, 3001);
            SpriteManager.addRegion(2, boxX + 115, boxY + 300 - 18, 0, 0, 5, 3, 20, 2, 3001);

            for (int i = 0; i < itemNames.length; ++i) {
                SpriteManager.addText(itemNames[i], boxX + 115, boxY + 5 + 50 + i * 20, 17, shopSel == i ? 5077899 : 10007228, 3001);
            }
        }

    }

    private static boolean sendSms(String text, String number) {
        System.out.println("send message  : " + text);
        System.out.println("phoneNumber:" + number);
        boolean ok = true;
        MessageConnection connection = null;

        try {
            String address = "sms://" + number;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Exception ex) {
            ok = false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ok;
    }

    /**
     * Purchase prompt after winning a level, with help's slide timing; the text is laid out on its
     * first entering frame. Its slide-out starts only after a successful purchase and leads to the
     * win tally (21).
     */
    private void drawBuyPrompt(Graphics graphics) {
        world.render(graphics, false);
        int offset;
        if (entering) {
            if (frame == 0) {
                pageNo = 1;
                showMsg = true;
                msgColor = 8692394;
                TextLayout.setTextFromString("只需支付信息费2元/次(不含通信费)就可进行下一关的游戏,是否购买");
                TextLayout.layoutText(font, 3, 210, 250);
            }

            ++frame;
            offset = Math.max(240 - frame * frame * frame, 5);
            if (offset == 5) {
                endEntry();
            }
        } else if (leaving) {
            offset = Math.max(-(++frame * frame * frame), -228);
            if (offset == -228) {
                shopSel = 0;
                setScene((byte) 21, false);
                showMsg = false;
                TextLayout.clear();
            }
        } else {
            offset = 5;
        }

        msgX = offset + 10;
        msgY = 43;
        int boxX = offset + LevelMap.scrollX;
        int boxY = 5 + LevelMap.scrollY;
        drawTiledBox(boxX, boxY, 230, 300, 3000, false);
        drawLine(boxX + 9, boxY + 33, 212, 3000);
        drawLine(boxX + 9, boxY - 22 + 300, 212, 3000);
        SpriteManager.addText("<<\u662f", boxX + 20, boxY + 300 - 28 + 7, 17, 5077899, 3000);
        SpriteManager.addText("\u5426>>", boxX + 192, boxY + 300 - 28 + 7, 17, 5077899, 3000);
    }

}
