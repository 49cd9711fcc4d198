/*
 * Builds a level's objects from vectors of int records: Player2 sprites, Creature instances and
 * FallingItem items. Each look comes from one static Animation template, loaded on first need and
 * queued as a resource command, which instances then copy. loadItemData writes one counters row
 * per record and links each new Creature into a list headed by firstSprite through addSprite.
 * addSprite increments column 6 of the creature's row and Creature.unregister decrements it, so
 * that column tracks live creatures per record. loadItemData must run before any other addSprite
 * call, since addSprite indexes counters.
 */
import java.util.Vector;

public final class ObjectLayer {

    GameScene host;
    Player2[] sprites;
    /**
     * One row per record from loadItemData: x, y, type, max count and partner lane in columns 0 to
     * 4, and the live creature count in column 6.
     */
    static int[][] counters;
    FallingItem[] items;
    FallingItem[] spareItems;
    Creature firstSprite;
    Creature tail;

    static Animation gemAnim;
    static Animation stoneAnim;
    static Animation fall1Anim;
    static Animation fall2Anim;
    static Animation fall3Anim;

    public ObjectLayer(GameScene scene) {
        host = scene;
    }

    /**
     * Records need at least five ints: x, y, type and two more values passed to spawn. Type 19
     * copies the gem template, every other type the stone one.
     */
    public final void loadSprites(Vector triggers) {
        // Cleared first, so a null vector leaves no sprites from the previous load.
        sprites = null;
        if (stoneAnim == null) {
            stoneAnim = new Animation(true, 66, 70);
            stoneAnim.load("stone.ani");
            GameScene.queueCommand(66);
        }
        if (triggers != null) {
            int objCount = triggers.size();
            sprites = new Player2[objCount];
            for (int i = 0; i < objCount; i++) {
                int[] rec;
                rec = (int[]) triggers.elementAt(i);
                int objType = rec[2];
                if (objType == 19) {
                    // gem
                    if (gemAnim == null) {
                        gemAnim = new Animation(true, 36, 100);
                        gemAnim.load("gem.ani");
                        GameScene.queueCommand(36);
                    }
                    sprites[i] = new Player2(host, 36);
                    sprites[i].copyFrom(gemAnim);
                } else {
                    sprites[i] = new Player2(host, 66);
                    sprites[i].copyFrom(stoneAnim);
                }
                sprites[i].spawn(rec[0], rec[1], rec[2], rec[3], rec[4]);
            }
        }
    }

    public final void loadItemData(Vector triggers) {
        if (stoneAnim == null) {
            stoneAnim = new Animation(true, 66, 70);
            stoneAnim.load("stone.ani");
            GameScene.queueCommand(66);
        }
        if (triggers != null) {
            int objCount = triggers.size();
            // Replaces the table wholesale, so counts from a previous load are lost; each creature
            // is given its row index i.
            counters = new int[objCount][7];
            for (int i = 0; i < objCount; i++) {
                int[] rec;
                rec = (int[]) triggers.elementAt(i);
                int x = rec[0];
                int y = rec[1];
                int type = rec[2];
                int maxCount = rec[3];
                int partnerLane = rec[4];
                counters[i][0] = x;
                counters[i][1] = y;
                counters[i][2] = type;
                counters[i][3] = maxCount;
                counters[i][4] = partnerLane;
                Creature creature = new Creature(host, 66);
                creature.copyFrom(stoneAnim);
                creature.setLayer(80);
                creature.configure(x, y, type, maxCount, partnerLane, i);
                addSprite(creature);
            }
        }
    }

    /**
     * Types 16, 17 and 15 pick their falling template and any other type the gem one. Each item
     * gets a fresh Animation built from the template, which its FallingItem then positions and
     * animates; rec[3] becomes the item's still-phase length.
     */
    public final void loadItems(Vector itemData, Vector offData) {
        if (itemData != null) {
            items = new FallingItem[itemData.size()];
            for (int i = 0; i < items.length; i++) {
                int[] rec;
                rec = (int[]) itemData.elementAt(i);
                int startX = rec[0];
                int startY = rec[1];
                int type = rec[2];
                int stillFrames = rec[3];
                Animation shared;
                if (type == 16) {
                    // fall type 1
                    if (fall1Anim == null) {
                        fall1Anim = new Animation(true, 33, 100);
                        fall1Anim.load("fall01.ani");
                        GameScene.queueCommand(33);
                    }
                    shared = fall1Anim;
                } else if (type == 17) {
                    // fall type 2
                    if (fall2Anim == null) {
                        fall2Anim = new Animation(true, 34, 100);
                        fall2Anim.load("fall02.ani");
                        GameScene.queueCommand(34);
                    }
                    shared = fall2Anim;
                } else if (type == 15) {
                    // fall type 3
                    if (fall3Anim == null) {
                        fall3Anim = new Animation(true, 35, 100);
                        fall3Anim.load("fall03.ani");
                        GameScene.queueCommand(35);
                    }
                    shared = fall3Anim;
                } else {
                    // gem
                    if (gemAnim == null) {
                        gemAnim = new Animation(true, 36, 100);
                        gemAnim.load("gem.ani");
                        GameScene.queueCommand(36);
                    }
                    shared = gemAnim;
                }
                Animation itemAnim;
                itemAnim = new Animation(true, 0, 20);
                itemAnim.copyFrom(shared);
                items[i] = new FallingItem();
                items[i].setup(startX, startY, type, itemAnim, stillFrames, 0);
            }
        }
    }

    public final void addSprite(Creature creature) {
        // Pushes the creature at the head of the list, so iteration from firstSprite visits the
        // newest first; both branches also count it in its counters row.
        if (firstSprite != null) {
            creature.next = firstSprite;
            firstSprite = creature;
            counters[firstSprite.ownerIndex][6]++;
        } else {
            firstSprite = creature;
            firstSprite.next = null;
            counters[firstSprite.ownerIndex][6]++;
        }
    }

}
