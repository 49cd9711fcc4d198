/*
 * Plays the first level's on-foot jobs through HeadlessGame. Each test loads level 0 afresh, moves
 * the hero with place, walkTo, hold and tap, and lets frames pass. It then checks the hero's
 * position, health and lives, or the state of the sprites, enemies and items met on the way.
 * Sprites are looked up by kind in the stage's sprite array, and enemies and items through their
 * own arrays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The on-foot jobs of the first level, played with the keys. */
@RunWith(InEmulator.class)
public class PlayTest {
    /**
     * The hero's y when standing on the ground; steps and lifts are checked as offsets from it.
     */
    static final int FLOOR = 272;
    Hero hero;

    @Before
    public void level0() throws Exception {
        hero = HeadlessGame.level(0);
    }

    /**
     * Returns the first sprite of the given kind by linear search. If there is none it throws
     * AssertionError naming the kind, so a test fails plainly rather than on a null.
     */
    static Player2 sprite(int kind) {
        Player2[] sprites = Hero.stage.stage.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == kind) {
                return sprites[i];
            }
        }
        throw new AssertionError("no sprite of kind " + kind);
    }

    @Test
    public void walksJumpsOntoAStepAndPicksUpGems() throws Exception {
        HeadlessGame.walkTo(180, 60);
        HeadlessGame.closeMessages();
        assertEquals(3, Hero.comboStep);
        HeadlessGame.walkTo(224, 20);
        HeadlessGame.idle();
        // One frame of up starts the jump, and six frames of right carry the hero onto the step.
        // The step's top is 32 pixels, two tiles, above FLOOR.
        HeadlessGame.hold(HeadlessGame.UP, 1);
        HeadlessGame.hold(HeadlessGame.RIGHT, 6);
        assertEquals("landed on the two-tile step", FLOOR - 32, hero.posY);
        HeadlessGame.walkTo(330, 30);
        HeadlessGame.frames(10);
        assertEquals("fell back to the floor", FLOOR, hero.posY);
    }

    @Test
    public void throwsAStoneThatKnocksOutTheWolf() throws Exception {
        HeadlessGame.place(340, FLOOR);
        HeadlessGame.walkTo(352, 10);
        assertTrue("touching the small stone", Hero.grabReady);
        HeadlessGame.idle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.walkTo(440, 20);
        // The enemies array is fetched by field name, and its first entry is the one checked.
        Enemy wolf = ((Enemy[]) HeadlessGame.get(Hero.stage, "enemies"))[0];
        // No frame limit here: it waits until the enemy's x is at most 530 before the second FIRE
        // tap.
        while (wolf.posX > 530) {
            HeadlessGame.frames(1);
        }
        HeadlessGame.idle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.frames(15);
        assertEquals(20, Hero.totalHits);
        assertTrue("knocked out", wolf.isState((byte) 6) && !wolf.isLooping());
    }

    @Test
    public void aStoneStoppedBehindAnotherInFlightDropsToTheGround() throws Exception {
        // Puts the hero at x 232, just left of the step tested in RulesTest, and lets 15 frames
        // settle him.
        HeadlessGame.place(232, FLOOR);
        HeadlessGame.frames(15);
        final GameScene world = Hero.stage;
        final Creature[] stones = new Creature[2];
        // Both shots are spawned inside one callSerially runnable, so no frame runs between them.
        // Reading stage.tail right after each spawnShot captures the stone just appended, one with
        // facing 4 and one with facing 3.
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                hero.facing = 4;
                world.spawnShot(hero);
                stones[0] = world.stage.tail;
                hero.facing = 3;
                world.spawnShot(hero);
                stones[1] = world.stage.tail;
            }
        });
        HeadlessGame.frames(5);
        assertSame("the one thrown away from the step still flies", stones[1], world.stage.tail);
        assertNull("the one against the step has left the list", stones[1].next);
        assertTrue("and lies as a sprite", stones[0].isState((byte) 1));
    }

    @Test
    public void hazardHurtsAndKnocksBack() throws Exception {
        HeadlessGame.place(700, FLOOR);
        FallingItem rock = null;
        // Scans items until one of kind 16 turns up, with no bound. It then waits until that
        // item's animation reaches sequence 2 before walking in.
        for (int i = 0; rock == null || rock.getKind() != 16; i++) {
            rock = Hero.stage.stage.items[i];
        }
        while (rock.getAnimation().getSequence() != 2) {
            HeadlessGame.frames(1);
        }
        HeadlessGame.walkTo(760, 12);
        // One hit takes health from 100 to 80 and sets state 9. Four frames later the hero must be
        // back behind x 740.
        assertEquals(80, hero.health);
        assertTrue(hero.isState((byte) 9));
        HeadlessGame.frames(4);
        assertTrue("pushed back", hero.posX < 740);
    }

    @Test
    public void stonePushedIntoItsSlotOpensTheGate() throws Exception {
        Player2 gate = sprite(6);
        HeadlessGame.place(900, FLOOR);
        // walkTo is called on both sides of closeMessages, so walking resumes toward 1000 once a
        // message raised on the way is closed.
        HeadlessGame.walkTo(1000, 60);
        HeadlessGame.closeMessages();
        HeadlessGame.walkTo(1000, 60);
        assertTrue("gate triggered", gate.attacking2);
        // Waits up to 100 frames for the gate's y to reach 320.
        for (int i = 0; i < 100 && gate.posY < 320; i++) {
            HeadlessGame.frames(1);
        }
        assertEquals("gate sunk into the floor", 320, gate.posY);
        HeadlessGame.walkTo(1040, 20);
        assertTrue("walked through", hero.posX >= 1040);
    }

    @Test
    public void aStonePulledFollowsThePlayer() throws Exception {
        HeadlessGame.place(1700, FLOOR);
        HeadlessGame.walkTo(1740, 10);
        HeadlessGame.idle();
        // After idling at 1740, hero.target is the stone touched, of kind 2. Eight frames of left
        // must drag it more than 16 pixels and keep the hero on its left.
        Creature stone = hero.target;
        assertEquals(2, stone.kind);
        int x = stone.posX;
        HeadlessGame.hold(HeadlessGame.LEFT, 8);
        assertTrue("pulled", stone.posX < x - 16);
        assertTrue("the player backs away in front of it", hero.posX < stone.posX);
    }

    @Test
    public void switchSendsTheFloatThatCarriesThePlayerOverThePit() throws Exception {
        Player2 float5 = sprite(5);
        HeadlessGame.place(1200, FLOOR);
        HeadlessGame.walkTo(1290, 20);
        // The switch is the kind-9 sprite. Walking to 1290 must put it in state 38. The kind-5
        // float is then given up to 80 frames to reach state 36.
        assertTrue("switch pressed", sprite(9).isState((byte) 38));
        for (int i = 0; i < 80 && !float5.isState((byte) 36); i++) {
            HeadlessGame.frames(1);
        }
        assertEquals(1424, float5.posX);
        assertEquals("carried", FLOOR, hero.posY);
        assertTrue(hero.posX > 1400);
    }

    @Test
    public void liftCarriesUpToTheKey() throws Exception {
        Player2 lift = sprite(4);
        HeadlessGame.place(1440, FLOOR);
        // No frame limit: it waits until the lift is at y 288 in state 28 before the hero is
        // placed on it at 1488. The ride up then stops at y 192 or after 60 frames.
        while (!(lift.posY == 288 && lift.isState((byte) 28))) {
            HeadlessGame.frames(1);
        }
        HeadlessGame.place(1488, FLOOR);
        for (int i = 0; i < 60 && lift.posY > 192; i++) {
            HeadlessGame.frames(1);
        }
        assertEquals(176, hero.posY);
        HeadlessGame.walkTo(1580, 20);
        assertTrue(Hero.disabled);
    }

    @Test
    public void theBigWolfUnderTheBridgeCostsFifty() throws Exception {
        HeadlessGame.place(2760, FLOOR);
        // The key is held, not tapped, so the hero keeps walking left until the first loss of
        // health. That single hit must cost 50.
        HeadlessGame.key(HeadlessGame.LEFT, true);
        for (int i = 0; i < 80 && hero.health == 100; i++) {
            HeadlessGame.frames(1);
        }
        HeadlessGame.key(HeadlessGame.LEFT, false);
        assertEquals(50, hero.health);
    }

    @Test
    public void keyRescuesTheFriendAndMarksItsRoad() throws Exception {
        // Hero.disabled is set before the walk. It must be false again once the rescue messages
        // are closed.
        Hero.disabled = true;
        HeadlessGame.place(2820, FLOOR);
        HeadlessGame.walkTo(2900, 30);
        HeadlessGame.waitForScene(12, 30);
        // msgId is read by field name, and the message text must end with the given road name.
        assertEquals(31, HeadlessGame.number(GameCanvas.class, "msgId"));
        assertTrue(new String(TextLayout.getText()).endsWith("青石小路"));
        HeadlessGame.closeMessages();
        assertEquals(1, GameScene.rescueCount);
        assertTrue(Hero.stage.visitedRoads[0]);
        assertFalse(Hero.disabled);
    }

    @Test
    public void hintsAndMessagesShowAndMessage33ReplaysTheWords() throws Exception {
        // The first walk raises key hint 2. Walking on to 200 opens scene 12, and closing its
        // messages returns to scene 10.
        HeadlessGame.walkTo(100, 20);
        assertTrue(GameCanvas.showKeyHint);
        assertEquals(2, GameCanvas.keyHintId);
        HeadlessGame.walkTo(200, 20);
        assertEquals(12, GameCanvas.scene);
        HeadlessGame.closeMessages();
        assertEquals(10, GameCanvas.scene);
        HeadlessGame.place(2940, FLOOR);
        HeadlessGame.walkTo(2960, 10);
        HeadlessGame.closeMessages();
        // Scene 38 must follow the message at 2960, then scene 10 within 100 frames.
        HeadlessGame.waitForScene(38, 10);
        HeadlessGame.waitForScene(10, 100);
    }

    @Test
    public void fallingIntoThePitCostsALifeAndRespawnsBehind() throws Exception {
        // x 1400 is over the pit; RulesTest checks it as a fall. Within 60 frames one of three
        // lives goes. Three frames later the hero is at the checkpoint findCheckpoint gives for
        // 1400, with full health.
        hero.posX = 1400;
        for (int i = 0; i < 60 && Hero.lives == 3; i++) {
            HeadlessGame.frames(1);
        }
        assertEquals(2, Hero.lives);
        HeadlessGame.frames(3);
        assertEquals("checkpoint behind the pit", 1088, hero.posX);
        assertEquals(100, hero.health);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndOpensTheRankUpload() throws Exception {
        // With no lives left, the fall ends the game in scene 19. FIRE then leads to scene 30,
        // where RankScreen's state field must read 1.
        Hero.lives = 0;
        hero.posX = 1400;
        HeadlessGame.waitForScene(19, 80);
        HeadlessGame.settle();
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(30, 100);
        HeadlessGame.frames(2);
        assertEquals(1, HeadlessGame.number(RankScreen.class, "state"));
    }
}
