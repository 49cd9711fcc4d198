import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frame's draw queue and the image store. Each add call queues one item at a layer, in world
 * coordinates; GameCanvas sorts drawOrder by layer, draws each item with drawItem and then empties
 * the queue by setting queueSize to 0. Images are loaded once from /<id>.png.
 */
public final class SpriteManager {

    /** An image or a region of it; a whole image is queued as the region that covers it. */
    private static final byte REGION = 0;
    private static final byte RECT = 1;
    private static final byte FILLED_RECT = 2;
    private static final byte LINE = 3;
    private static final byte TEXT = 4;

    /** Layer of the numbers drawNumber queues: above the HUD (2100 to 2102) and the tally box. */
    private static final int NUMBER_LAYER = 2103;

    /**
     * Game transforms 0 to 3 (none, left-right mirror, upside down, both) as MIDP Sprite
     * transforms.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    static int queueSize = 0;
    static int[] drawOrder = new int[512];
    static int[] layer = new int[512];
    private static byte[] kind = new byte[512];
    // Per item: image id or colour, then x, y, region x, y, width, height (or line end), anchor
    // and transform.
    private static int[][] values = new int[512][9];
    private static String[] texts = new String[512];

    private static Image[] images = new Image[72];
    private static Random random = new Random();

    public static void addFrame(int id, int x, int y, int anchor, int transform, int layer) {
        Image image = getImage(id);
        add(REGION, id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, null, layer);
    }

    public static void addRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int layer) {
        add(REGION, id, x, y, sx, sy, w, h, anchor, transform, null, layer);
    }

    public static void addByteSprite(int id, int x, int y, byte[] region, int anchor, byte transform, int layer) {
        add(REGION, id, x, y, region[0], region[1], region[2], region[3], anchor, transform, null, layer);
    }

    public static void addShortSprite(int id, int x, int y, short[] region, int anchor, byte transform, int layer) {
        add(REGION, id, x, y, region[0], region[1], region[2], region[3], anchor, transform, null, layer);
    }

    public static void addIntSprite(int id, int x, int y, int[] region, int anchor, byte transform, int layer) {
        add(REGION, id, x, y, region[0], region[1], region[2], region[3], anchor, transform, null, layer);
    }

    public static void addRect(int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        add(fill ? FILLED_RECT : RECT, color, x, y, 0, 0, w, h, anchor, 0, null, layer);
    }

    public static void addLine(int x1, int y1, int x2, int y2, int anchor, int color, int layer) {
        add(LINE, color, x1, y1, 0, 0, x2, y2, anchor, 0, null, layer);
    }

    public static void addText(String text, int x, int y, int anchor, int color, int layer) {
        add(TEXT, color, x, y, 0, 0, 0, 0, anchor, 0, text, layer);
    }

    private static void add(byte itemKind, int idOrColor, int x, int y, int sx, int sy, int w, int h,
            int anchor, int transform, String text, int itemLayer) {
        if (queueSize == kind.length) {
            int size = queueSize << 1;
            drawOrder = grow(drawOrder, size);
            layer = grow(layer, size);
            byte[] kinds = new byte[size];
            System.arraycopy(kind, 0, kinds, 0, queueSize);
            kind = kinds;
            int[][] rows = new int[size][];
            System.arraycopy(values, 0, rows, 0, queueSize);
            for (int i = queueSize; i < size; i++) {
                rows[i] = new int[9];
            }
            values = rows;
            String[] strings = new String[size];
            System.arraycopy(texts, 0, strings, 0, queueSize);
            texts = strings;
        }
        int[] v = values[queueSize];
        v[0] = idOrColor;
        v[1] = x;
        v[2] = y;
        v[3] = sx;
        v[4] = sy;
        v[5] = w;
        v[6] = h;
        v[7] = anchor;
        v[8] = transform;
        kind[queueSize] = itemKind;
        texts[queueSize] = text;
        layer[queueSize] = itemLayer;
        drawOrder[queueSize] = queueSize;
        queueSize++;
    }

    private static int[] grow(int[] array, int size) {
        int[] bigger = new int[size];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }

    /**
     * Draws queued item i, shifted by the camera so that world point (scrollX, scrollY) lands on
     * the screen's top left corner.
     */
    public static void drawItem(Graphics g, int i, int scrollX, int scrollY) {
        int[] v = values[i];
        int x = v[1] - scrollX;
        int y = v[2] - scrollY;
        switch (kind[i]) {
            case REGION:
                drawRegion(g, v[0], x, y, v[3], v[4], v[5], v[6], v[7], v[8]);
                break;
            case RECT:
                g.setColor(v[0]);
                g.drawRect(x, y, v[5], v[6]);
                break;
            case FILLED_RECT:
                g.setColor(v[0]);
                g.fillRect(x, y, v[5], v[6]);
                break;
            case LINE:
                g.setColor(v[0]);
                g.drawLine(x, y, v[5] - scrollX, v[6] - scrollY);
                break;
            case TEXT:
                g.setColor(v[0]);
                g.drawString(texts[i], x, y, v[7]);
                break;
        }
    }

    /**
     * Draws a region of image id at once, in screen coordinates.
     */
    public static void drawRegion(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        g.drawRegion(getImage(id), sx, sy, w, h, TRANSFORMS[transform], x, y, anchor);
    }

    /**
     * Queues value in the digits of image id's strip, each digit an 8x7 region at x = digit * 8
     * and the minus sign at x 80. Digits are advance pixels apart; anchor places the whole number
     * horizontally (LEFT or HCENTER) with its top at y.
     */
    public static void drawNumber(int id, int value, int x, int y, int anchor, int transform, int advance) {
        String digits = String.valueOf(value);
        int width = (digits.length() - 1) * advance + 8;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            int sx = c == '-' ? 80 : (c - '0') * 8;
            add(REGION, id, x + i * advance, y, sx, 0, 8, 7, Graphics.TOP | Graphics.LEFT, transform, null, NUMBER_LAYER);
        }
    }

    /**
     * Loads image id from /<id>.png on first use and keeps it until clearImages.
     */
    public static Image getImage(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("image " + id + ": " + e);
            }
        }
        return images[id];
    }

    public static Image getFrame(int id, int frame) {
        return getImage(id);
    }

    public static int getImageWidth(int id) {
        return getImage(id).getWidth();
    }

    public static int getImageHeight(int id) {
        return getImage(id).getHeight();
    }

    public static void clearImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Boxes anchored at their bottom edge: box 1 spans x1 to x1 + w1 and y1 - h1 to y1. Boxes that
     * only touch do not overlap.
     */
    public static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
    }

    /**
     * Whether a w x h box at (x, y), placed by a Graphics anchor, reaches into the camera's view.
     */
    public static boolean isOnScreen(int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        return x < LevelMap.scrollX + LevelMap.screenWidth && LevelMap.scrollX < x + w
                && y < LevelMap.scrollY + LevelMap.screenHeight && LevelMap.scrollY < y + h;
    }

    /** Rounds down to the 16-pixel grid: 37 gives 32, -1 gives -16. */
    public static int snapTo16(int value) {
        return value >> 4 << 4;
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /** A random whole number from low to high, both included. */
    public static int randomInt(int low, int high) {
        return low + Math.abs(random.nextInt() % (high - low + 1));
    }
}
