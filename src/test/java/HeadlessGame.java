import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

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

    /** Sends a key event on the display's event thread, between two paints, as the host does. */
    static void key(final int code, final boolean down) {
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                if (down) {
                    GameMidlet.engine.keyPressed(code);
                } else {
                    GameMidlet.engine.keyReleased(code);
                }
            }
        });
    }

    private static int lastTap;

    /**
     * Presses and releases a key; the game sees the press in its next frame. A second tap of the
     * same key first waits for a paint that has seen the key up, as a press while it still counts
     * as held is not a new press.
     */
    static void tap(int key) throws Exception {
        for (int i = 0; i < 5 && key == lastTap && GameCanvas.keysHeld != 0; i++) {
            frames(1);
        }
        lastTap = key;
        key(key, true);
        key(key, false);
        frames(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) throws Exception {
        key(key, true);
        frames(n);
        key(key, false);
        frames(1);
    }

    /** From the logo: answers the sound question with fire and waits for the title menu. */
    static void toTitle() throws Exception {
        waitForScene(0, 50);
        frames(12);
        tap(FIRE);
        waitForScene(4, 200);
        settle();
    }

    /** Waits until the scene has finished opening, when its key handler takes keys. */
    static void settle() throws Exception {
        frames(1);
        while ((Boolean) get(GameMidlet.engine, "entering")) {
            frames(1);
        }
    }

    /** Loads level n through the loading scene, as the map scene does, and waits for play. */
    static Hero play(int level) throws Exception {
        GameScene.sceneId = (byte) level;
        GameCanvas.setScene((byte) 9, false);
        waitForScene(10, 400);
        settle();
        return Hero.stage.player;
    }

    /** Starts the game if it is at its logo, then loads level n with three lives. */
    static Hero level(int n) throws Exception {
        if (GameCanvas.scene == 0) {
            toTitle();
        }
        Hero.lives = 3;
        return play(n);
    }

    /** Puts the player at (x, y) between two frames. */
    static void place(int x, int y) throws Exception {
        Hero hero = Hero.stage.player;
        do {
            hero.posX = (short) x;
            hero.posY = (short) y;
            frames(1);
        } while (Math.abs(hero.posX - x) > 8 || hero.posY != y);
    }

    /** Holds a key until the player's x passes x or n frames have gone by. */
    static void walkTo(int x, int n) throws Exception {
        Hero hero = Hero.stage.player;
        int key = hero.posX < x ? RIGHT : LEFT;
        key(key, true);
        for (int i = 0; i < n && (key == RIGHT ? hero.posX < x : hero.posX > x) && GameCanvas.scene == 10; i++) {
            frames(1);
        }
        key(key, false);
        frames(2);
    }

    /** Waits until the player stands idle (state 1), where fire and jump are taken. */
    static void idle() throws Exception {
        for (int i = 0; i < 30 && !Hero.stage.player.isState((byte) 1); i++) {
            frames(1);
        }
    }

    /** Turns the pages of message dialogs with fire until play resumes. */
    static void closeMessages() throws Exception {
        for (int i = 0; i < 20 && GameCanvas.scene == 12; i++) {
            tap(FIRE);
        }
    }

    static int number(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
