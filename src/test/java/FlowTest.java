/*
 * Tests run in name order against the single game that InEmulator keeps running, and each one
 * picks up the state the previous one left. a finishes level 0 and saves, b returns to the title
 * and continues from that save, c deletes it through the new-game confirmation, and d plays the
 * last level through to scene 30. The numbers waited on are values of GameCanvas.scene.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** From a level's end to the next level through the tally, the word list and the saved map. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {


    @Test
    public void a_levelEndTalliesSavesAndLoadsTheNextLevel() throws Exception {
        HeadlessGame.toTitle();
        HeadlessGame.play(0);
        Hero.disabled = true;
        // A known starting total: the tally must add 240 to reach 1240, the score the save holds
        // afterwards.
        Hero.totalHits = 1000;
        HeadlessGame.place(2820, 272);
        HeadlessGame.walkTo(2900, 30);
        HeadlessGame.closeMessages();
        GameScene.eventCount = 2;
        // Walks on and pages through messages while play (10) or scenes 12 and 38 are showing, for
        // at most 200 rounds, until the level end moves on.
        for (int i = 0; i < 200 && (GameCanvas.scene == 10 || GameCanvas.scene == 12 || GameCanvas.scene == 38); i++) {
            if (GameCanvas.scene == 10) {
                HeadlessGame.walkTo(3200, 60);
            }
            HeadlessGame.closeMessages();
            HeadlessGame.frames(1);
        }
        HeadlessGame.waitForScene(21, 200);
        HeadlessGame.waitForScene(36, 200);
        assertEquals("two gems and a rescue", 1000 + 2 * 20 + 200, Hero.totalHits);
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(34, 100);
        // Waits up to 300 frames for the engine's private leaving flag, then three more frames
        // before the save in slot 0 is read.
        for (int i = 0; i < 300 && !(Boolean) HeadlessGame.get(GameMidlet.engine, "leaving"); i++) {
            HeadlessGame.frames(1);
        }
        HeadlessGame.frames(3);
        SaveData save = new SaveData(0);
        assertTrue(save.hasSave);
        assertEquals(0, save.difficulty);
        assertEquals(1240, save.score);
        assertTrue(save.unlocks[0]);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(10, 400);
        // Play resumes on level 1 with isMotoForm set.
        assertEquals(1, GameScene.sceneId);
        assertTrue(Hero.isMotoForm);
    }

    @Test
    public void b_backToTheTitleThenContinueLoadsTheSave() throws Exception {
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.SOFT_LEFT);
        HeadlessGame.waitForScene(5, 10);
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.UP);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(33, 20);
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(4, 100);
        HeadlessGame.settle();
        // Clears what the save restores, so the checks below pass only if continue loaded it.
        Hero.totalHits = 0;
        Hero.stage.visitedRoads[0] = false;
        assertEquals("the cursor starts on continue", 1, HeadlessGame.number(GameMidlet.engine, "cursor"));
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(34, 100);
        assertEquals(1240, Hero.totalHits);
        assertEquals(0, GameScene.sceneId);
        assertTrue(Hero.stage.visitedRoads[0]);
    }

    @Test
    public void c_newGameWithASaveAsksBeforeDeletingIt() throws Exception {
        GameCanvas.setScene((byte) 4, false);
        HeadlessGame.settle();
        // LEFT moves the cursor off continue before fire; scene 39 asks about the existing save.
        HeadlessGame.tap(HeadlessGame.LEFT);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(39, 10);
        HeadlessGame.settle();
        // SOFT_RIGHT declines, returning to the title with the save kept; fire then confirms, and
        // the save is gone.
        HeadlessGame.tap(HeadlessGame.SOFT_RIGHT);
        HeadlessGame.waitForScene(4, 30);
        assertTrue(new SaveData(0).hasSave);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(39, 10);
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(35, 100);
        assertFalse("the save was deleted", new SaveData(0).hasSave);
    }

    @Test
    public void d_theLastLevelEndsInTheEndingAndTheRankUpload() throws Exception {
        HeadlessGame.play(9);
        // Starts 100 pixels before x 2240, the point walked to.
        HeadlessGame.place(140 * 16 - 100, 272);
        HeadlessGame.walkTo(140 * 16, 40);
        HeadlessGame.waitForScene(21, 200);
        HeadlessGame.waitForScene(36, 200);
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(37, 100);
        HeadlessGame.settle();
        HeadlessGame.frames(20);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(30, 100);
    }
}
