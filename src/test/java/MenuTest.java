/*
 * Each test starts from play on level 0. level0 loads it either from the title or from whatever
 * scene the previous test left. The tests drive the menu (scene 5) and the shop (scene 40) with
 * the soft keys through HeadlessGame. The pause test hides the canvas behind an empty Form, and
 * the shop test sets the sms.accept system property so that the purchase goes through.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menu, the pause and the shop, opened from play with the soft keys. */
@RunWith(InEmulator.class)
public class MenuTest {

    @Before
    public void level0() throws Exception {
        // Only the first test in the JVM finds the game at its logo.
        if (GameCanvas.scene == 0) {
            HeadlessGame.toTitle();
        }
        HeadlessGame.play(0);
    }


    /** Opens the in-game menu and picks entry n; the menu is redrawn with its cursor on top. */
    static void menu(int n, int scene) throws Exception {
        // From the menu itself the soft key is skipped; from play, SOFT_LEFT opens it.
        if (GameCanvas.scene != 5) {
            HeadlessGame.tap(HeadlessGame.SOFT_LEFT);
            HeadlessGame.waitForScene(5, 5);
        }
        HeadlessGame.settle();
        for (int i = 0; i < n; i++) {
            HeadlessGame.tap(HeadlessGame.DOWN);
        }
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(scene, 20);
        HeadlessGame.settle();
    }

    @Test
    public void menuEntriesOpenTheirScreensAndComeBack() throws Exception {
        // Entry 0 resumes play; entries 1 to 4 open scenes 36, 7, 6 and 33, each left with the key
        // that returns to the menu.
        menu(0, 10);
        menu(1, 36);
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(5, 20);
        menu(2, 7);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(5, 20);
        menu(3, 6);
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(5, 20);
        menu(4, 33);
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(5, 20);
        menu(0, 10);
    }

    @Test
    public void hidingPausesUntilTheNextKey() throws Exception {
        // Replacing the canvas with an empty Form hides it, which must pause the game and open the
        // menu.
        Display.getDisplay(GameMidlet.instance).setCurrent(new Form(""));
        HeadlessGame.frames(2);
        assertTrue((Boolean) HeadlessGame.get(GameMidlet.engine, "paused"));
        assertEquals(5, GameCanvas.scene);
        Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.engine);
        // An x position unchanged over three frames shows that play stays frozen after the canvas
        // is shown again.
        int x = Hero.stage.player.posX;
        HeadlessGame.frames(3);
        assertEquals(x, Hero.stage.player.posX);
        HeadlessGame.tap(HeadlessGame.DOWN);
        assertFalse((Boolean) HeadlessGame.get(GameMidlet.engine, "paused"));
        // pauseApp must leave no key counted as held.
        GameMidlet.instance.pauseApp();
        assertEquals(0, GameCanvas.keysHeld);
        menu(0, 10);
    }

    @Test
    public void shopRefusesEveryPurchaseUnlessTheMessageIsSent() throws Exception {
        Hero hero = Hero.stage.player;
        hero.health = 40;
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(40, 5);
        HeadlessGame.settle();
        // UP then FIRE picks an entry and opens the confirmation.
        HeadlessGame.tap(HeadlessGame.UP);
        HeadlessGame.tap(HeadlessGame.FIRE);
        assertTrue((Boolean) HeadlessGame.get(GameMidlet.engine, "shopConfirm"));
        // Without sms.accept the purchase is refused: the confirmation stays open and health is
        // still 40.
        HeadlessGame.tap(HeadlessGame.FIRE);
        assertTrue("still asking", (Boolean) HeadlessGame.get(GameMidlet.engine, "shopConfirm"));
        assertEquals(40, hero.health);
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        assertFalse((Boolean) HeadlessGame.get(GameMidlet.engine, "shopConfirm"));
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(10, 20);

        // With the property set, the same purchase raises health to 100; the finally block clears
        // it so later tests see the refusing default.
        System.setProperty("sms.accept", "true");
        try {
            HeadlessGame.settle();
            HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
            HeadlessGame.waitForScene(40, 5);
            HeadlessGame.settle();
            HeadlessGame.tap(HeadlessGame.UP);
            HeadlessGame.tap(HeadlessGame.FIRE);
            HeadlessGame.tap(HeadlessGame.FIRE);
            assertEquals("the life bought", 100, hero.health);
            HeadlessGame.waitForScene(10, 20);
        } finally {
            System.clearProperty("sms.accept");
        }
    }
}
