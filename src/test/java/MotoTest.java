/*
 * Rides the level-1 bike through HeadlessGame key presses and frame steps, then reads the hero's
 * position, state and lives to check speed-up, camera lead, the jump, backing off and the life
 * lost in the gap. Each test starts from a fresh level load, and each wait loop is capped by a
 * frame count.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The moto level: ride while a key is held, jump the gap, back off; the camera leads the bike. */
@RunWith(InEmulator.class)
public class MotoTest {
    /**
     * The gap's x in pixels: 90 tiles of 16, so 1440. Positions in both tests are measured from
     * it.
     */
    static final int GAP = 90 * 16;
    Hero bike;

    @Before
    public void level1() throws Exception {
        bike = HeadlessGame.level(1);
    }

    @Test
    public void ridesJumpsTheGapAndBacksOff() throws Exception {
        assertTrue(Hero.isMotoForm);
        // Over four frames, as a read may land before or after a paint.
        int slow = bike.posX;
        HeadlessGame.key(HeadlessGame.RIGHT, true);
        HeadlessGame.frames(4);
        slow = bike.posX - slow;
        // Rides on until 128 pixels short of the gap, at most 200 frames, so that the second
        // four-frame sample is taken at speed.
        for (int i = 0; i < 200 && bike.posX < GAP - 128; i++) {
            HeadlessGame.frames(1);
        }
        int fast = bike.posX;
        HeadlessGame.frames(4);
        fast = bike.posX - fast;
        assertTrue("speeds up while the key is held: " + slow + " then " + fast, fast > slow);
        // The bike's screen x is its world x minus LevelMap.scrollX, and it must be 100 within 20.
        assertEquals("the camera keeps the bike left of centre", 100, bike.posX - LevelMap.scrollX, 20);
        HeadlessGame.key(HeadlessGame.RIGHT, false);
        HeadlessGame.tap(HeadlessGame.UP);
        assertTrue(bike.isState((byte) 45));
        // Waits up to 40 frames for state 46. The bike must then be on the floor at y 272 and more
        // than 128 pixels past the gap.
        for (int i = 0; i < 40 && !bike.isState((byte) 46); i++) {
            HeadlessGame.frames(1);
        }
        assertEquals("landed beyond the gap", 272, bike.posY);
        assertTrue(bike.posX > GAP + 128);
        HeadlessGame.waitForScene(10, 1);
        for (int i = 0; i < 60 && !bike.isState((byte) 42); i++) {
            HeadlessGame.tap(HeadlessGame.LEFT);
        }
        int x = bike.posX;
        HeadlessGame.hold(HeadlessGame.LEFT, 5);
        assertTrue("backed off", bike.posX < x);
    }

    @Test
    public void rollingIntoTheGapCostsALife() throws Exception {
        // Places the bike 200 pixels before the gap on the floor. Two frames of right set it
        // rolling, and up to 150 frames are allowed for the life to go.
        HeadlessGame.place(GAP - 200, 272);
        HeadlessGame.hold(HeadlessGame.RIGHT, 2);
        for (int i = 0; i < 150 && Hero.lives == 3; i++) {
            HeadlessGame.frames(1);
        }
        assertEquals(2, Hero.lives);
        HeadlessGame.frames(3);
        // Three frames after the life is lost, the bike is back at GAP - 400, so x 1040.
        assertEquals(GAP - 400, bike.posX);
    }
}
