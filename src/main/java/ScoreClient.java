/*
 * Runs one rank-server request on its own thread for each prepareRequest call: it builds the GET
 * URL from RankScreen's static fields, reads the whole body, decodes it as UTF-8, parses the count
 * and the tab-separated rows, then writes them into RankScreen.records and totalCount. The shared
 * status moves through 1, 2 and 3 on every client, but the final status 4, the error code and the
 * results are written only while running is true, so a client whose flag was cleared finishes its
 * I/O without touching shared state.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the online rank server for RankScreen, one request per thread. A request is a GET on
 * the Rank-Server-URL attribute plus "upload" (operation 0) or "list" (operation 1) with
 * URL-encoded UTF-8 parameters. The answer is UTF-8 text: the total count on the first line, then
 * one line per row with rank, name and score separated by tabs.
 */
public final class ScoreClient implements Runnable {
    /**
     * Shared by every client: set to 1 before connecting, 2 after an HTTP 200, 3 once the body is
     * read, and 4 when a running client ends, whether it succeeded or failed.
     */
    static int status;
    /**
     * Once false, run still completes its I/O but leaves records, totalCount, errorCode and the
     * final status untouched.
     */
    boolean running = true;
    private int operation;

    /**
     * Operation 0 uploads and any other value lists; the operation is stored before the thread
     * starts so run sees it.
     */
    public final void prepareRequest(int op) {
        operation = op;
        new Thread(this).start();
    }

    public final void run() {
        HttpConnection http = null;
        InputStream in = null;
        try {
            status = 1;
            StringBuffer url = new StringBuffer(GameMidlet.instance.getAppProperty("Rank-Server-URL"));
            if (operation == 0) {
                url.append("upload?name=").append(encode(RankScreen.playerName)).append("&phone=")
                        .append(encode(RankScreen.phoneNumber)).append("&score=").append(RankScreen.score);
            } else {
                url.append("list?page=").append(RankScreen.page);
            }
            // Both branches already put a '?' in the URL, so the shared parameters follow with
            // '&'.
            url.append("&size=").append(RankScreen.itemCount).append("&game=").append(encode(RankScreen.gameId))
                    .append("&cp=").append(encode(RankScreen.token)).append("&channel=").append(encode(RankScreen.serverAddress));
            http = (HttpConnection) Connector.open(url.toString());
            // Any status other than 200 becomes an IOException, reported as error code 1.
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            status = 2;
            in = http.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Copies the body in 256-byte chunks until end of stream, so the reply's length need
            // not be known in advance.
            for (int n; (n = in.read(buffer)) != -1;) {
                data.write(buffer, 0, n);
            }
            status = 3;
            String text = decode(data.toByteArray());
            Vector rows = new Vector();
            int start = text.indexOf('\n') + 1;
            // With no newline the whole text is the count. A count that is not a number throws
            // NumberFormatException, an IllegalArgumentException, so it is reported as code 2.
            // Example: "25\n1\tAnn\t900" gives total 25 and start 3.
            int total = Integer.parseInt(text.substring(0, start == 0 ? text.length() : start - 1).trim());
            // start is 0 when the first line had no newline, and equals the text length after a
            // trailing newline; either case ends the loop.
            while (start > 0 && start < text.length()) {
                int end = text.indexOf('\n', start);
                String line = text.substring(start, end < 0 ? text.length() : end);
                start = end + 1;
                int tab = line.indexOf('\t');
                int tab2 = line.indexOf('\t', tab + 1);
                // A row without two tabs throws; everything after the second tab becomes the
                // score.
                if (tab2 < 0) {
                    throw new IllegalArgumentException(line);
                }
                rows.addElement(new String[] {line.substring(0, tab), line.substring(tab + 1, tab2), line.substring(tab2 + 1)});
            }
            // Results from a client whose running flag was cleared are dropped.
            if (running) {
                if (operation == 0) {
                    // An upload's reply replaces the whole list, its rows starting at index 0.
                    RankScreen.records.removeAllElements();
                }
                // A page's rows go to its place in the list, so querying a page again replaces it.
                int first = operation == 0 ? 0 : (RankScreen.page - 1) * RankScreen.itemCount;
                // Example: page 3 with itemCount 10 gives first 20; with 25 entries stored, rows 0
                // to 4 overwrite indices 20 to 24 and the rest are appended from 25 onward.
                for (int i = 0; i < rows.size(); i++) {
                    if (first + i < RankScreen.records.size()) {
                        RankScreen.records.setElementAt(rows.elementAt(i), first + i);
                    } else {
                        RankScreen.records.addElement(rows.elementAt(i));
                    }
                }
                RankScreen.totalCount = total;
            }
        } catch (UTFDataFormatException e) {
            // Bad UTF-8 is code 3, network errors code 1 and malformed text code 2.
            fail(3);
        } catch (IOException e) {
            fail(1);
        } catch (IllegalArgumentException e) {
            fail(2);
        } finally {
            // Closing errors are ignored so they cannot replace the error code already set.
            try {
                if (in != null) {
                    in.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (IOException e) {
            }
            // A released client leaves status alone: a newer one may be loading.
            if (running) {
                status = 4;
            }
        }
    }

    private void fail(int code) {
        if (running) {
            RankScreen.errorCode = (byte) code;
        }
    }

    /** Percent-encodes the UTF-8 bytes of text, keeping only letters, digits, '-', '_' and '.'. */
    private static String encode(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes bytes of 0x80 and above positive, so b >> 4 indexes the hex table from
            // 8 to F instead of going negative.
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.') {
                out.append((char) b);
            } else {
                // Example: a space, byte 0x20, becomes %20, and é, bytes C3 A9, becomes %C3%A9.
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** Decodes UTF-8, throwing on a bad lead byte, a missing continuation byte or a cut sequence. */
    private static String decode(byte[] data) throws UTFDataFormatException {
        StringBuffer out = new StringBuffer(data.length);
        for (int i = 0; i < data.length;) {
            int c = data[i++] & 0xff;
            // The number of continuation bytes follows from the lead byte; continuation bytes used
            // as leads, 0xC0, 0xC1 and 0xF5 and above give -1 and are rejected.
            int more = c < 0x80 ? 0 : c >= 0xc2 && c < 0xe0 ? 1 : c >= 0xe0 && c < 0xf0 ? 2 : c >= 0xf0 && c < 0xf5 ? 3 : -1;
            // i + more > length catches a sequence cut off by the end of the data.
            if (more < 0 || i + more > data.length) {
                throw new UTFDataFormatException();
            }
            // Keeps the payload bits of the lead byte: 0x1F for two bytes, 0x0F for three, 0x07
            // for four.
            c &= more == 0 ? 0x7f : 0x3f >> more;
            for (; more > 0; more--) {
                if ((data[i] & 0xc0) != 0x80) {
                    throw new UTFDataFormatException();
                }
                c = c << 6 | data[i++] & 0x3f;
            }
            // Code points above 0xFFFF become a surrogate pair: for 0x1F600, 0xD7C0 + 0x7D gives
            // 0xD83D and 0xDC00 + 0x200 gives 0xDE00.
            if (c > 0xffff) {
                out.append((char) (0xd7c0 + (c >> 10))).append((char) (0xdc00 + (c & 0x3ff)));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }
}
