/*
 * Loads a level map from a binary resource and paints it each frame as queued SpriteManager
 * drawing. loadMap reads the header, tile layers, collision grid, trigger objects and path points
 * from one stream, in that fixed order. setLevel then queues the level's image resources and
 * builds the tile source offsets; these depend on the tile size loadMap read, so setLevel must
 * follow loadMap. paint layers two colour bands, a ground image, a half-speed strip and the
 * visible tiles, then moves a walking Animation and, on maps 0 and 9, a drifting image. Scroll
 * position and screen size are static and shared; hasCollisionType queries the collision grid and
 * paintParticles draws falling streaks or sprites.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    private static byte[] speeds
            = {
                30, 30, 30,
                40, 40, 40,
                60, 60, 60, 60, 60, 60,
                80, 80, 80, 80, 80,
                90, 90, 90, 90
            };
    private byte[][][] tileData = null;
    private int[] tileSetIndex = null;
    public int mapWidth = 0;
    public int mapHeight = 0;
    private int tileWidth = 0;
    private int tileHeight = 0;
    private int rowCount = 0;
    private int colCount = 0;
    private byte[][] collision = null;
    private byte[] headerBytes = null;
    public int cellWidth = 0;
    public int cellHeight = 0;
    private int collisionRows = 0;
    private int collisionCols = 0;
    short[][][] paths;
    public int[][] objects = null;
    public String[] objectNames = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private int viewWidth = 240;
    private int viewHeight = 320;
    private int drawFlags = 5;

    /**
     * Drops the loaded map data and the particle state; the particle arrays are static, so the
     * next paintParticles rebuilds them from scratch.
     */
    public final void release() {
        tileOffsetY = null;
        tileOffsetX = null;
        tileData = null;
        tileSetIndex = null;
        collision = null;
        headerBytes = null;
        paths = null;
        objects = null;
        System.gc();

        particlePos = null;
        particleKind = null;
        particleColors = null;
    }
    private static GameScene host;
    static int screenWidth;
    static int screenHeight;
    static short hitLeft;
    static short hitRight;
    static short hitTop;
    static short hitBottom;
    private byte mapIndex;
    private byte tileType;

    /**
     * Stores the screen size and scene in statics shared by every LevelMap; the scene's class is
     * later used to open map resources.
     */
    public LevelMap(int width, int height, GameScene scene) {
        new Hashtable();
        screenWidth = width;
        screenHeight = height;
        host = scene;
    }
    boolean special = false;
    byte modeIndex = -1;

    /**
     * Levels 1, 4, 5, 7 and 8 set special; modeIndex is only assigned for those and otherwise
     * keeps its last value. An unlisted level keeps the previous tileType.
     */
    public final void setLevel(int level) {
        special = false;
        switch (level) {
            case 0:
            case 9:
                tileType = 51;
                GameScene.queueCommand(11);
                GameScene.queueCommand(6);
                GameScene.queueCommand(24);
                break;

            case 1:
                special = true;
                modeIndex = 0;
                tileType = 52;
                GameScene.queueCommand(15);
                GameScene.queueCommand(7);
                break;

            case 2:
                GameScene.queueCommand(12);
                GameScene.queueCommand(8);
                tileType = 53;
                break;

            case 3:
                GameScene.queueCommand(14);
                GameScene.queueCommand(9);
                tileType = 54;
                break;

            case 4:
            case 5:
                special = true;
                modeIndex = 0;
                tileType = 54;
                GameScene.queueCommand(14);
                GameScene.queueCommand(9);
                break;

            case 6:
                GameScene.queueCommand(13);
                GameScene.queueCommand(10);
                tileType = 55;
                break;

            case 7:
            case 8:
                GameScene.queueCommand(13);
                GameScene.queueCommand(10);
                special = true;
                modeIndex = 1;
                tileType = 55;
                break;

            default:
                break;

        }

        // tileType is both queued for loading here and used as the image id when paint draws
        // tiles.
        GameScene.queueCommand(tileType);

        // Only set 0 exists, since readTiles allocates one slot. Tile i sits in a 5-column sheet
        // at column i % 5 and row i / 5, so with 16-pixel tiles tile 7 is read from (32, 16); tile
        // values must be 0 to 19.
        tileOffsetX[0] = new int[20];
        tileOffsetY[0] = new int[20];
        for (int i = 0; i < 20; i++) {
            tileOffsetX[0][i] = i % 5 * tileWidth;
            tileOffsetY[0][i] = i / 5 * tileHeight;
        }
    }

    public final void loadMap(int mapId) {
        boolean isLoaded;
        mapIndex = (byte) mapId;
        try {

            // Every section after the header starts with a byte and an int that are skipped; any
            // exception is printed and leaves the fields holding whatever was read so far.
            String fileName = "/map" + mapIndex + ".jmp";

            DataInputStream fis = new DataInputStream(host.getClass().getResourceAsStream(fileName));
            if (!this.readHeader(fis)) {
                isLoaded = false;
            } else {
                readTiles(fis);
                readCollision(fis);
                readTriggers(fis);
                readEvents(fis);
                fis.close();
                isLoaded = true;
            }
            if (isLoaded) {
                System.out.println("加载地图数据...第" + mapIndex + "关...成功");
            } else {
                System.out.println("加载地图数据失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private int[][] tileOffsetX;
    private int[][] tileOffsetY;

    public final void paint(Graphics g) {

        int bgColor1;
        int bgColor2;
        int bgId;
        int tileFile;
        bgId = bgColor1 = bgColor2 = tileFile = 0;
        switch (mapIndex) {

            case 0:
            case 9:
                // Maps 0 and 9 move image 24 one pixel left per paint, starting just beyond the
                // right edge plus a small random offset, and restart it once it has fully left on
                // the left.
                if (titleTicks == 0) {
                    titlePosX = scrollX + screenWidth + 50 + SpriteManager.randomInt(0, 10);
                } else {
                    titlePosX--;
                }
                titleTicks++;
                titlePosY = 220;
                SpriteManager.addFrame(24, titlePosX, titlePosY, 20, 0, 6);
                if (titlePosX < scrollX - SpriteManager.getImageWidth(24) - 5) {
                    titleTicks = 0;
                }

                bgColor1 = 0x9fbcdc;
                bgColor2 = 0xdadedc;
                tileFile = 11;
                bgId = 6;
                break;

            case 1:
                bgColor1 = 0x825b48;
                bgColor2 = 0xa57f68;
                tileFile = 15;
                bgId = 7;
                break;

            case 2:
                bgColor1 = 0xbbb2bb;
                bgColor2 = 0xfceeb5;
                tileFile = 12;
                bgId = 8;
                break;
            case 3:
            case 4:
            case 5:
                bgColor1 = 0x7e5c5e;
                bgColor2 = 0xccae75;
                tileFile = 14;
                bgId = 9;
                break;
            case 6:
            case 7:
            case 8:
                bgColor1 = 0x7e9de1;
                bgColor2 = 0xe8edfb;
                tileFile = 13;
                bgId = 10;
                break;
        }
        // Two 200-pixel-high bands of the map's colours fill the view, the second starting 200
        // pixels down.
        SpriteManager.addRect(scrollX, scrollY, 240, 200, true, 20, bgColor1, 0);
        SpriteManager.addRect(scrollX, scrollY + 160 + 40, 240, 200, true, 20, bgColor2, 0);
        SpriteManager.addFrame(tileFile, scrollX, 0, 20, 0, 0);

        // strip below the ground image, repeated horizontally and scrolled at half speed
        int posY = SpriteManager.getImageHeight(tileFile);
        Image frame = SpriteManager.getFrame(bgId, 0);
        int w = frame.getWidth(),
                h = frame.getHeight(),
                stripLayer = 0,
                spacing = 0;

        // The first strip starts at or left of scrollX so the row has no gap; e.g. scrollX 300 and
        // w 64 give (300 - 150) % 64 = 22, so strips start at 278 and repeat every 64 pixels.
        int posX = scrollX - (scrollX - scrollX / 2) % (w + spacing);

        while (posX < scrollX + screenWidth) {
            if (SpriteManager.isOnScreen(posX, posY, w, h, 20)) {
                if (stripLayer == -1) {
                    SpriteManager.drawRegion(g, bgId, posX, posY, 0, 0, w, h, 20, 0);
                } else {
                    SpriteManager.addRegion(bgId, posX, posY, 0, 0, w, h, 20, 0, stripLayer);
                }
            }
            posX += w + spacing;
        }

        if (tileData != null) {
            // Bit 0 of drawFlags gates tile drawing.
            if ((drawFlags & 1) != 0) {
                for (int layer = 0; layer < tileData.length; layer++) {
                    // Visible rows and columns come from the scroll position and the 240x320 view,
                    // with one extra to cover a partly shown tile, then are clamped to the map;
                    // scrollX 100 with 16-pixel tiles gives columns 6 up to 22.
                    int startRow = scrollY / tileHeight,
                            endRow = (scrollY + viewHeight) / tileHeight + 1,
                            startCol = scrollX / tileWidth,
                            endCol = (scrollX + viewWidth) / tileWidth + 1,
                            setIndex = tileSetIndex[layer],
                            tileX, tileY,
                            tileW = tileWidth,
                            tileH = tileHeight;

                    if (startRow < 0) {
                        startRow = 0;
                    }
                    if (endRow > rowCount) {
                        endRow = rowCount;
                    }
                    if (startCol < 0) {
                        startCol = 0;
                    }
                    if (endCol > colCount) {
                        endCol = colCount;
                    }
                    // tileSetIndex of every layer must be 0, the only offset set setLevel fills.
                    int[] xOffsets = tileOffsetX[setIndex];
                    int[] yOffsets = tileOffsetY[setIndex];
                    byte[][] t = tileData[layer];
                    tileY = startRow * tileH;

                    for (int row = startRow; row < endRow; row++) {
                        tileX = startCol * tileW;
                        for (int col = startCol; col < endCol; col++) {
                            byte tile = t[row][col];
                            // Negative tile bytes mean an empty cell and draw nothing.
                            if (tile >= 0) {
                                SpriteManager.addRegion(
                                        tileType, tileX, tileY, xOffsets[tile],
                                        yOffsets[tile], tileW, tileH, 20, 0, 10);
                            }
                            tileX += tileW;
                        }
                        tileY += tileH;
                    }
                }
            }
        }

        // player must be assigned before paint runs. It walks 2 pixels left per paint at y 147,
        // starting 150 pixels past the right edge, and restarts once it is 200 pixels left of the
        // view.
        if (playerTicks == 0) {
            playerX = scrollX + screenWidth + 150;
        } else {
            playerX -= 2;
        }
        playerY = 147;
        player.setPosition(playerX, playerY);
        player.setSequence(0);
        player.advanceFrame();
        player.update();
        playerTicks++;
        if (playerX < scrollX - 200) {
            playerTicks = 0;
        }
    }
    Animation player;
    private int playerTicks = 0;

    /** 读取地图文件头 */
    private boolean readHeader(DataInputStream fis) throws IOException {
        // The first 8 bytes must hold the 5-byte magic followed by the 3-byte version; on any
        // mismatch the stream is closed and loadMap reports failure.
        byte[] magic = new byte[]{'J', 'C', 'M', 'A', 'P'};
        byte[] version = new byte[]{'0', '9', '2'};
        byte[] header = new byte[8];
        fis.read(header);

        for (int i = 0; i < magic.length; i++) {
            if (magic[i] == header[i]) {
                continue;
            }
            fis.close();
            return false;
        }
        for (int i = 0; i < version.length; i++) {
            if (version[i] == header[i + 5]) {
                continue;
            }
            fis.close();
            return false;
        }
        fis.readInt();
        mapWidth = fis.readShort();
        mapHeight = fis.readShort();

        System.out.println("MAP_H=" + mapHeight + " MAP_W=" + mapWidth);
        return true;
    }

    /** 读取地图Tile 数据 (包括ImageSet 地图数据) */
    private void readTiles(DataInputStream fis) throws IOException {
        // Tile width and height are single signed bytes and the grid is colCount by rowCount. The
        // layer count byte then sizes tileData; each layer is stored as its set index, a skipped
        // byte and rowCount rows of colCount tile bytes.
        fis.readByte();
        fis.readInt();
        tileWidth = fis.readByte(); // Tile 宽度
        tileHeight = fis.readByte();    // Tile 高度
        colCount = fis.readShort();       // 列
        rowCount = fis.readShort();       // 行
        fis.readByte();
        fis.readByte();
        // Resets the offset tables to a single empty slot, which setLevel fills afterwards.
        tileOffsetX = new int[1][];
        tileOffsetY = new int[1][];
        fis.readUTF();
        tileData = new byte[fis.readByte()][rowCount][colCount];
        tileSetIndex = new int[tileData.length];
        for (int i = 0; i < tileData.length; i++) {
            tileSetIndex[i] = fis.readByte(); // 读取图片集
            fis.readByte();
            for (int y = 0; y < rowCount; y++) {
                fis.read(tileData[i][y]);
            }

        }
    }

    /** 读取碰撞区数据 */
    private void readCollision(DataInputStream fis) throws IOException {
        // Columns are read before rows, and the grid is then read row by row.
        fis.readByte();
        fis.readInt();
        headerBytes = new byte[fis.readByte()];
        fis.read(headerBytes);
        cellWidth = fis.readByte();
        cellHeight = fis.readByte();
        collisionCols = fis.readShort();
        collisionRows = fis.readShort();
        collision = new byte[collisionRows][collisionCols];
        for (int y = 0; y < collision.length; y++) {
            fis.read(collision[y]);
        }
    }

    /** 读取触发事件数据 */
    private void readTriggers(DataInputStream fis) throws IOException {
        fis.readByte();
        fis.readInt();
        int count = fis.readByte();
        // The count byte is read signed, so adding 256 turns e.g. -56 into 200, allowing up to 255
        // objects. With a count of 0, objects and objectNames keep their previous values.
        if (count < 0) {
            count += 256;
        }
        if (count > 0) {
            objects = new int[count][4];
            objectNames = new String[count];
        }
        for (int i = 0; i < count; i++) {
            // Record layout: a type byte into slot 2, a name, x and y shorts into slots 0 and 1,
            // then a byte into slot 3.
            objects[i][2] = fis.readByte();
            String name = fis.readUTF();
            objectNames[i] = name;
            objects[i][0] = fis.readShort();
            objects[i][1] = fis.readShort();
            objects[i][3] = fis.readByte();
        }
    }

    private void readEvents(DataInputStream fis) throws IOException {
        fis.readByte();
        fis.readInt();
        // Each path is a point count byte followed by that many points of three shorts each.
        paths = new short[fis.readByte()][][];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new short[fis.readByte()][3];
            for (int j = 0; j < paths[i].length; j++) {
                paths[i][j][0] = fis.readShort();
                paths[i][j][1] = fis.readShort();
                paths[i][j][2] = fis.readShort();
            }
        }
    }

    public final boolean hasCollisionType(int x, int y, int type) {
        // Pixel coordinates map to cells by integer division, so the cell size must be loaded and
        // nonzero; cells outside the grid report false.
        int row = y / cellHeight;
        int col = x / cellWidth;
        if (row < 0 || row > collision.length - 1
                || col < 0 || col > collision[row].length - 1) {
            return false;
        } else {
            // Only the high nibble of the cell is compared, so type must be given in that
            // position: a cell 0x23 matches type 0x20, not 0x2 or 0x23.
            return ((collision[row][col] & 0x0f0) == type);
        }
    }

    private int playerX;
    private int playerY;
    private int titleTicks = 0;
    private int titlePosX;
    private int titlePosY;
    private static int particleCount;
    private static short[][] particlePos;
    private static byte[] particleKind;
    private int[] particleColors;
    private static int particleSpeed = 15;

    public final void paintParticles(Graphics g, int type) {
        int maxKind;
        // Particles are created only when none exist, so the count, the kinds and, for type 0, the
        // colour table stay fixed until release clears them; the type passed must stay the same
        // until then.
        if (particlePos == null) {
            if (type == 1) {
                maxKind = 3;
                particleCount = 35;
            } else {
                maxKind = 5;
                particleCount = 50;
                this.particleColors
                        = new int[]{0xb69485, 0xa18173, 0xa37a68, 0x926a58, 0x8a5f4c, 0x8a5f4c};
            }
            particlePos
                    = new short[particleCount][2];
            particleKind
                    = new byte[particleCount];
            for (int i = 0; i < particleCount; i++) {
                particlePos[i][0] = (short) SpriteManager.randomInt(10, screenWidth + screenHeight / 2);
                particlePos[i][1] = (short) (-SpriteManager.randomInt(0, 20));
                particleKind[i] = (byte) SpriteManager.randomInt(0, maxKind);
            }
        }
        for (int i = 0; i < particleCount; i++) {
            switch (type) {
                case 0:
                    // The streak step is 15 - 2 * kind, so kind 2 moves 11 left and 22 down per
                    // call; streaks that fall below the screen respawn near the top.
                    int streakStep = particleKind[i] + particleSpeed - 3 * particleKind[i];
                    particlePos[i][0] -= streakStep;
                    particlePos[i][1] += streakStep << 1;
                    if (particlePos[i][1] > screenHeight) {
                        particlePos[i][0] = (short) SpriteManager.randomInt(10, screenWidth + screenHeight / 2);
                        particlePos[i][1] = (short) (-SpriteManager.randomInt(0, 20));
                    }
                    break;
                case 1:
                    int extraStep = (particleKind[i] == 3) ? -2 : 0;
                    // The step is 4 * kind - 7, with 2 less for kind 3, so kind 3 moves 3 left and
                    // 6 down per call; particles respawn above the screen once they are 30 pixels
                    // below it.
                    int spriteStep = particleKind[i] - particleSpeed / 2 + 3 * particleKind[i] + extraStep;
                    particlePos[i][0] -= spriteStep;
                    particlePos[i][1] += spriteStep << 1;
                    if (particlePos[i][1] > screenHeight + 30) {
                        particlePos[i][0] = (short) SpriteManager.randomInt(screenHeight / 2, screenWidth + screenHeight / 2);
                        particlePos[i][1] = (short) (-SpriteManager.randomInt(0, screenHeight));
                    }
                    break;
            }
        }
        int[][] particleAnimLoc = null;
        if (type == 1) {
            // Source rectangles (x, y, width, height) in image 65 per sprite kind; kind 3 uses a
            // 4x4 cell.
            particleAnimLoc = new int[][]{
                {0, 0, 3, 3},
                {3, 0, 3, 3},
                {0, 3, 3, 3},
                {3, 3, 4, 4}
            };
        }

        for (int i = 0; i < particleCount; i++) {
            switch (type) {
                case 0:
                    byte streakKind = particleKind[i];
                    int x = particlePos[i][0], y = particlePos[i][1];
                    g.setColor(particleColors[streakKind]);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Each streak is a line from the particle up and to the right, kind 2 ending
                    // 17 right and 36 up; the clip is reset to the full screen first.
                    g.drawLine(x, y, x + particleKind[i] + particleSpeed, y - (particleKind[i] << 1) - (particleSpeed << 1) - (particleKind[i]));
                    break;
                case 1:
                    byte spriteKind = particleKind[i];
                    int x2 = particlePos[i][0], y2 = particlePos[i][1];
                    if (SpriteManager.rectOverlaps(x2, y2, 4, 4, 0, screenHeight, screenWidth, screenHeight)) {
                        SpriteManager.drawRegion(g, 65, x2, y2,
                                particleAnimLoc[spriteKind][0], particleAnimLoc[spriteKind][1],
                                particleAnimLoc[spriteKind][2], particleAnimLoc[spriteKind][3], 20, 0);
                    }
                    break;
            }
        }
    }

}
