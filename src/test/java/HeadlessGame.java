import java.lang.reflect.Field;

/**
 * Drives the running game as a player does, with the key codes MicroEmulator sends for a phone's
 * keys, and waits on its frames. Used by tests that run InEmulator.
 */
final class HeadlessGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Field tick;

    /** Waits until the run loop has painted n more frames. */
    static void frames(int n) throws Exception {
        if (tick == null) {
            tick = GameCanvas.class.getDeclaredField("tick");
            tick.setAccessible(true);
        }
        for (int i = 0; i < n; i++) {
            byte last = tick.getByte(null);
            long end = System.currentTimeMillis() + 5000;
            while (tick.getByte(null) == last) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game stopped painting in scene " + GameCanvas.scene);
                }
                Thread.sleep(2);
            }
        }
    }

    static void waitForScene(int scene, int maxFrames) throws Exception {
        for (int i = 0; GameCanvas.scene != scene; i++) {
            if (i == maxFrames) {
                throw new AssertionError("scene " + GameCanvas.scene + " instead of " + scene);
            }
            frames(1);
        }
    }

    /** Presses and releases a key; the game sees the press in its next frame. */
    static void tap(int key) throws Exception {
        GameMidlet.engine.keyPressed(key);
        GameMidlet.engine.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) throws Exception {
        GameMidlet.engine.keyPressed(key);
        frames(n);
        GameMidlet.engine.keyReleased(key);
        frames(1);
    }

    /** From the logo: answers the sound question with fire and waits for the title menu. */
    static void toTitle() throws Exception {
        waitForScene(0, 50);
        frames(12);
        tap(FIRE);
        waitForScene(4, 200);
        while ((Boolean) get(GameMidlet.engine, "entering")) {
            frames(1);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
