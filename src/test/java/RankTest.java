/*
 * Checks the rank screens against a local rank server started as a child Java process before each
 * test and killed after it, so every test starts with empty boards. The setup first brings the
 * game to title scene 4, then takes the port from the Rank-Server-URL app property and polls that
 * port until it accepts. Tests seed boards with direct HTTP requests through get, drive RankScreen
 * with keys, and read its static records, page, state and errorCode. Each test ends by returning
 * to the title.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class RankTest {
    private Process server;
    private String base;

    @Before
    public void start() throws Exception {
        // Scene 0 means the start has not run, so toTitle runs it; any scene other than 4 is
        // switched to 4 directly.
        if (GameCanvas.scene == 0) {
            HeadlessGame.toTitle();
        } else if (GameCanvas.scene != 4) {
            GameCanvas.setScene((byte) 4, true);
        }
        HeadlessGame.waitForScene(4, 200);
        HeadlessGame.settle();
        base = GameMidlet.instance.getAppProperty("Rank-Server-URL");
        String port = base.substring(base.lastIndexOf(':') + 1, base.length() - 1);
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Runs the server as a source file with the same JVM's java binary, and sends its output
        // to target/rankserver.log.
        server = new ProcessBuilder(java, "stubs/rankserver/RankServer.java", port)
                .redirectErrorStream(true).redirectOutput(new File("target/rankserver.log")).start();
        // Each refused connection steps one frame. After 300 failures the assertion stops the
        // test.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", Integer.parseInt(port)).close();
                break;
            } catch (java.io.IOException e) {
                assertTrue("the rank server did not start", i < 300);
                HeadlessGame.frames(1);
            }
        }
    }

    @After
    public void stop() throws Exception {
        server.destroy();
        // Waiting for the process to exit keeps the next test's server from starting while this
        // one still holds the port.
        server.waitFor();
    }

    /** Sends a request straight to the server and answers its text. */
    private String get(String request) throws Exception {
        // Appends "&game=RANK_GAME_ID", so request must already carry a query string. The \A
        // delimiter reads the whole body as one token.
        InputStream in = new URL(base + request + "&game=RANK_GAME_ID").openStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }

    private static byte state() throws Exception {
        // The cast to Byte needs RankScreen's state field to be a byte.
        return (Byte) HeadlessGame.get(RankScreen.class, "state");
    }

    /** Taps a key and waits until the loading view (state 4) has ended. */
    private static void load(int key) throws Exception {
        HeadlessGame.tap(key);
        // Steps frames while state is 4, failing after 300.
        for (int i = 0; state() == 4; i++) {
            assertTrue("still loading", i < 300);
            HeadlessGame.frames(1);
        }
    }

    private static void enter(int scene) throws Exception {
        GameCanvas.setScene((byte) scene, false);
        HeadlessGame.settle();
    }

    private static void backToTitle(int key) throws Exception {
        HeadlessGame.tap(key);
        // The return passes through scene 18 before reaching title scene 4.
        HeadlessGame.waitForScene(18, 50);
        HeadlessGame.waitForScene(4, 100);
    }

    /**
     * Joins rank, name and score of each record with spaces and ends each row with ';', for
     * example "1 a 500;2 b 100;".
     */
    private static String rows() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < RankScreen.records.size(); i++) {
            String[] row = (String[]) RankScreen.records.elementAt(i);
            s.append(row[0]).append(' ').append(row[1]).append(' ').append(row[2]).append(';');
        }
        return s.toString();
    }

    @Test
    public void listFromTitleFetchesOnlyUnloadedPages() throws Exception {
        HeadlessGame.tap(HeadlessGame.RIGHT);
        HeadlessGame.tap(HeadlessGame.RIGHT);
        HeadlessGame.tap(HeadlessGame.FIRE);
        HeadlessGame.waitForScene(24, 100);
        HeadlessGame.settle();
        // Uploads m = 2n + 1 players, player i scoring 10i, so pages of n rows hold n, n and 1.
        // With n = 5, m is 11 and the first row is "1 p11 110".
        int n = RankScreen.itemCount, m = 2 * n + 1;
        for (int i = 1; i <= m; i++) {
            get("upload?name=p" + i + "&phone=1&score=" + 10 * i + "&size=1");
        }
        load(HeadlessGame.SOFT_LEFT);
        assertEquals(m, RankScreen.totalCount);
        assertEquals(n, RankScreen.records.size());
        assertTrue(rows().startsWith("1 p" + m + " " + 10 * m + ";2 p" + (m - 1) + " " + 10 * (m - 1) + ";"));
        // DOWN loads page 2 and appends it, so records hold 2n rows. Row index n is rank n + 1,
        // player p(m - n).
        load(HeadlessGame.DOWN);
        assertEquals(2, RankScreen.page);
        assertEquals(2 * n, RankScreen.records.size());
        assertArrayEquals(new String[] {"" + (n + 1), "p" + (m - n), "" + 10 * (m - n)},
                (String[]) RankScreen.records.elementAt(n));
        HeadlessGame.tap(HeadlessGame.UP);
        assertEquals(1, RankScreen.page);
        // Going up and back down to page 2 leaves state 0 and 2n rows: a page already loaded is
        // not fetched again.
        HeadlessGame.tap(HeadlessGame.DOWN);
        assertEquals(0, state());
        assertEquals(2, RankScreen.page);
        assertEquals(2 * n, RankScreen.records.size());
        backToTitle(HeadlessGame.SOFT_RIGHT);
        enter(24);
        // Re-entering scene 24 directly starts with no records on page 1. DOWN then stays in state
        // 0.
        HeadlessGame.tap(HeadlessGame.DOWN);
        assertEquals("a second visit fetches nothing before a query", 0, state());
        assertEquals(1, RankScreen.page);
        assertEquals(0, RankScreen.records.size());
        backToTitle(HeadlessGame.SOFT_RIGHT);
    }

    @Test
    public void uploadShowsServerRanking() throws Exception {
        get("upload?name=a&phone=1&score=500&size=1");
        get("upload?name=b&phone=1&score=100&size=1");
        // totalHits is the uploaded score. At 300 it must rank between the seeded 500 and 100.
        Hero.totalHits = 300;
        enter(30);
        assertEquals(1, state());
        RankScreen.playerName = "玩家 1";
        RankScreen.phoneNumber = "13800000000";
        load(HeadlessGame.SOFT_LEFT);
        assertEquals(2, state());
        assertEquals("1 a 500;2 玩家 1 300;3 b 100;", rows());
        backToTitle(HeadlessGame.SOFT_RIGHT);
    }

    @Test
    public void blankNameOpensNameEntryWithoutRequest() throws Exception {
        enter(30);
        RankScreen.playerName = " ";
        // SOFT_LEFT stays held until a Form becomes current, at most 50 frames. The empty board
        // answering "0\n" shows no upload was sent, and the engine canvas is then made current
        // again.
        HeadlessGame.key(HeadlessGame.SOFT_LEFT, true);
        for (int i = 0; !(Display.getDisplay(GameMidlet.instance).getCurrent() instanceof Form); i++) {
            assertTrue("no name entry", i < 50);
            HeadlessGame.frames(1);
        }
        HeadlessGame.key(HeadlessGame.SOFT_LEFT, false);
        assertEquals(1, state());
        assertEquals("0\n", get("list?page=1&size=1"));
        Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.engine);
        backToTitle(HeadlessGame.SOFT_RIGHT);
    }

    @Test
    public void networkErrorShowsErrorBox() throws Exception {
        enter(24);
        // With the server stopped, the fetch from scene 24 must fail and set errorCode to 1.
        // Returning to the title with FIRE resets it to 0.
        stop();
        HeadlessGame.tap(HeadlessGame.SOFT_LEFT);
        for (int i = 0; RankScreen.errorCode == 0; i++) {
            assertTrue("no error", i < 300);
            HeadlessGame.frames(1);
        }
        assertEquals(1, RankScreen.errorCode);
        backToTitle(HeadlessGame.FIRE);
        assertEquals(0, RankScreen.errorCode);
    }
}
