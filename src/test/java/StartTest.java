/*
 * Walks from the application start to the title menu and through each title entry. NAME_ASCENDING
 * runs the a_ to f_ tests in that order. Each test from b_ to e_ relies on the one before having
 * left title scene 4 with the cursor on the first entry. e_ ends inside the level, so f_ sets
 * scene 4 itself. Engine fields are read by name through HeadlessGame.get.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The start to the title menu, and the screen each title entry opens. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** Moves the title cursor right n times from the first entry and selects. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            HeadlessGame.tap(HeadlessGame.RIGHT);
        }
        HeadlessGame.tap(HeadlessGame.FIRE);
    }


    /**
     * Waits for the scene, which must have more than one page. DOWN and UP must move pageNo to 2
     * and back to 1, and SOFT_RIGHT returns to title scene 4.
     */
    static void pagesTurn(int scene) throws Exception {
        HeadlessGame.waitForScene(scene, 30);
        HeadlessGame.settle();
        assertTrue(TextLayout.getPageCount() > 1);
        HeadlessGame.tap(HeadlessGame.DOWN);
        assertEquals(2, HeadlessGame.number(GameMidlet.engine, "pageNo"));
        HeadlessGame.tap(HeadlessGame.UP);
        assertEquals(1, HeadlessGame.number(GameMidlet.engine, "pageNo"));
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(4, 30);
        HeadlessGame.settle();
    }

    @Test
    public void a_startAsksForSoundThenReachesTheTitleMenu() throws Exception {
        HeadlessGame.toTitle();
        assertTrue(MusicPlayer.soundEnabled);
    }

    @Test
    public void b_helpAndAboutTurnTheirPages() throws Exception {
        // Entry 3 opens scene 7 and entry 5 scene 8, each a paged text.
        choose(3);
        pagesTurn(7);
        choose(5);
        pagesTurn(8);
    }

    @Test
    public void c_soundSettingsChangeTheVolume() throws Exception {
        choose(4);
        HeadlessGame.waitForScene(6, 30);
        HeadlessGame.settle();
        int volume = MusicPlayer.volume;
        // Each LEFT or RIGHT tap changes the volume by 20.
        HeadlessGame.tap(HeadlessGame.LEFT);
        assertEquals(volume - 20, MusicPlayer.volume);
        HeadlessGame.tap(HeadlessGame.RIGHT);
        assertEquals(volume, MusicPlayer.volume);
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(4, 30);
        HeadlessGame.settle();
    }

    @Test
    public void d_linkAndExitPromptsAnswerNo() throws Exception {
        // Entry 1 raises linkPrompt. SOFT_RIGHT answers no and returns to scene 4 with promptShown
        // false. Entry 6 then raises the exit prompt.
        choose(1);
        assertTrue((Boolean) HeadlessGame.get(GameMidlet.engine, "linkPrompt"));
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(4, 10);
        assertFalse((Boolean) HeadlessGame.get(GameMidlet.engine, "promptShown"));
        HeadlessGame.settle();
        choose(6);
        assertTrue((Boolean) HeadlessGame.get(GameMidlet.engine, "promptShown"));
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(4, 10);
        HeadlessGame.settle();
    }

    @Test
    public void e_newGameShowsTheStoryThenLoadsTheFirstLevel() throws Exception {
        choose(0);
        HeadlessGame.waitForScene(35, 60);
        // Waits up to 500 frames for the engine's leaving flag, when the stage field must read 6.
        // FIRE then goes through scene 9 to play scene 10: level 0, 3 lives, hero x under 20.
        for (int i = 0; i < 500 && !(Boolean) HeadlessGame.get(GameMidlet.engine, "leaving"); i++) {
            HeadlessGame.frames(1);
        }
        assertEquals(6, HeadlessGame.number(GameMidlet.engine, "stage"));
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(9, 10);
        HeadlessGame.waitForScene(10, 200);
        assertEquals(0, GameScene.sceneId);
        assertEquals(3, Hero.lives);
        assertTrue("at the first checkpoint", Hero.stage.player.posX < 20);
    }

    @Test
    public void f_exitAnsweredYesShowsTheLastScreen() throws Exception {
        GameCanvas.setScene((byte) 4, false);
        HeadlessGame.settle();
        choose(6);
        // FIRE on entry 6's prompt answers yes and must set exitConfirmed.
        HeadlessGame.tap(HeadlessGame.FIRE);
        assertTrue((Boolean) HeadlessGame.get(GameMidlet.engine, "exitConfirmed"));
    }
}
