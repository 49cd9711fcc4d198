/*
 * Loads level 0 once and keeps its GameScene in a static field, so every later test reuses the
 * same world. Only the hero's facing and Hero.cooldown are reset, so health, lives, items taken
 * and other state carry over between tests. Tests place the hero with at and call movePlayer,
 * takeDamage, update and updateGame directly. They also check checkpoint lookup, the save store
 * round trip and animation loading.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules play rests on, checked on the first level's world while another screen hides the
 * canvas, so that nothing but the test moves it.
 */
@RunWith(InEmulator.class)
public class RulesTest {
    /**
     * Static so it outlives the test instance JUnit creates for each test.
     */
    static GameScene world;
    Hero hero;

    @Before
    public void freeze() throws Exception {
        if (world == null) {
            HeadlessGame.toTitle();
            HeadlessGame.play(0);
            Display.getDisplay(GameMidlet.instance).setCurrent(new Form(""));
            HeadlessGame.frames(3);
            world = Hero.stage;
        }
        hero = world.player;
        hero.facing = 4;
        Hero.cooldown = 0;
    }

    void at(int x, int y) {
        // Coordinates are cast to short, so values outside the short range would wrap.
        hero.posX = (short) x;
        hero.posY = (short) y;
    }

    @Test
    public void tilesStopTheHeroAtFloorsWallsAndCeilings() {
        at(200, 264);
        // From y 264, a drop of 8 lands on the floor at 272. A second drop must return false, as
        // the hero can move no lower.
        world.movePlayer(hero, 0, 8, false);
        assertEquals("lands on the floor", 272, hero.posY);
        assertFalse("stands", world.movePlayer(hero, 0, 8, false));
        at(240, 272);
        for (int i = 0; i < 3; i++) {
            world.movePlayer(hero, 8, 8, false);
        }
        // The hero's right edge, posX plus half bodyWidth, must not pass 256, the step's left
        // side.
        assertTrue("stopped by the step's side", hero.posX + hero.bodyWidth / 2 <= 256);
        at(1560, 240);
        world.movePlayer(hero, 0, -10, false);
        // Moving up 10 from 240 at x 1560 stops when the head meets 208, so posY, the feet, is 208
        // plus bodyHeight.
        assertEquals("head under the ledge", 208 + hero.bodyHeight, hero.posY);
        at(1380, 200);
        for (int i = 0; i < 20; i++) {
            world.movePlayer(hero, 0, 8, false);
        }
        assertTrue("falls through the pit", hero.posY > 320);
    }

    @Test
    public void stonesBlockFromTheSideAndCarryFromAbove() {
        at(900, 272);
        for (int i = 0; i < 6; i++) {
            world.movePlayer(hero, 8, 8, false);
        }
        // The right edge may reach at most 944 - 16 + 1 = 929. Dropping onto x 944 then stops at
        // 240, 32 above the floor.
        assertTrue("stopped by the stone", hero.posX + hero.bodyWidth / 2 <= 944 - 16 + 1);
        at(944, 200);
        for (int i = 0; i < 10; i++) {
            world.movePlayer(hero, 0, 8, false);
        }
        assertEquals("stands on the stone", 272 - 32, hero.posY);
    }

    @Test
    public void damageKnocksBackUntilHealthRunsOut() {
        hero.health = 100;
        hero.takeDamage(30);
        assertEquals(70, hero.health);
        assertEquals(9, hero.nextState);
        // 30 damage leaves 70 with next state 9. A further 100 stops health at 0 rather than -30
        // and gives state 6.
        hero.takeDamage(100);
        assertEquals(0, hero.health);
        assertEquals(6, hero.nextState);
    }

    @Test
    public void hazardsSpareTheHeroWhileItBlinks() throws Exception {
        FallingItem rock = null;
        for (int i = 0; rock == null || rock.getKind() != 17; i++) {
            rock = world.stage.items[i];
        }
        while (rock.getAnimation().getSequence() != 2) {
            rock.update();
        }
        rock.getAnimation().update();
        hero.health = 100;
        hero.state = hero.nextState = 1;
        at(816, 272);
        hero.update();
        // With cooldown 5 the hazard takes nothing. With cooldown 0 the same spot takes 24, from
        // 100 to 76.
        Hero.cooldown = 5;
        world.updateGame();
        assertEquals("blinking", 100, hero.health);
        Hero.cooldown = 0;
        at(816, 272);
        world.updateGame();
        assertEquals(76, hero.health);
    }

    @Test
    public void twentyGemsPlusFiveALevelGiveALife() throws Exception {
        FallingItem gem = world.stage.items[0];
        assertEquals(11, gem.getKind());
        gem.getAnimation().update();
        Hero.lives = 3;
        // At 19 gems, the one picked up here makes 20 and gives a life. The count resets to 0, and
        // stageLevel goes from 0 to 1.
        Hero.comboStep = 19;
        GameScene.stageLevel = 0;
        at(gem.getAnimation().posX, 272);
        hero.update();
        world.updateGame();
        assertEquals(4, Hero.lives);
        assertEquals(0, Hero.comboStep);
        assertEquals("the next life takes 25", 1, GameScene.stageLevel);
        gem.getAnimation().update();
        assertFalse("taken away", gem.getAnimation().isLooping());
    }

    @Test
    public void respawnPointIsTheCheckpointBehind() {
        // findCheckpoint returns an array with the x at index 0. 1400 maps back to 1088, 680 to
        // itself, and 200 to 8.
        assertEquals(1088, GameScene.findCheckpoint(1400)[0]);
        assertEquals(680, GameScene.findCheckpoint(680)[0]);
        assertEquals(8, GameScene.findCheckpoint(200)[0]);
    }

    @Test
    public void saveKeepsEveryFieldThroughTheRecordStore() {
        SaveData save = new SaveData(0);
        save.hasSave = true;
        save.level = 2;
        save.lives = 5;
        // All four bytes of this score differ, so any byte lost or reordered in the store shows in
        // the read-back.
        save.score = 0x12345678;
        save.difficulty = 7;
        save.stage = 3;
        save.unlocks[5] = true;
        save.saveWorld();
        SaveData read = new SaveData(0);
        assertTrue(read.hasSave);
        assertEquals(2, read.level);
        assertEquals(5, read.lives);
        assertEquals(0x12345678, read.score);
        assertEquals(7, read.difficulty);
        assertEquals(3, read.stage);
        assertTrue(read.unlocks[5]);
        assertFalse(read.unlocks[4]);
        new SaveData(1);
        assertEquals("the rank store's three flags read back", 3, new SaveData(1).rankFlags.length);
    }

    @Test
    public void animationsReachEachFrameOfTheirSequenceAndRefuseAMissingFile() {
        // fall01.ani must load. Frame 3 of sequence 1 is its last of four, and at frame 2
        // isNearEnd(0) must be true. A missing file makes load return false.
        Animation fall = new Animation(true, 33, 100);
        assertTrue(fall.load("fall01.ani"));
        fall.setSequence(1);
        fall.setFrame(3);
        assertEquals("the last of four frames", 3, fall.getFrame());
        fall.setFrame(2);
        assertTrue("near the end of sequence 1, not of sequence 0", fall.isNearEnd(0));
        assertFalse(new Animation(true, 33, 100).load("none.ani"));
    }
}
