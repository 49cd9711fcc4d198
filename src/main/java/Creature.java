/**
 * A Hero subclass for spawned creatures, driven one tick at a time by updateState. Each tick
 * applies any pending state change, runs the branch for the current numeric state and then
 * advances the animation frame. configure places a creature and starts its entry animation in
 * state 27, which hands over to state 1, moving down. Other states slide it toward a target, dash
 * sideways or follow the player's states 32 and 33. Each creature belongs to one row of
 * ObjectLayer.counters and decrements column 6 of that row when it unregisters.
 */
public final class Creature extends Hero {

    /**
     * Per kind, sequence moveSequences[kind] - 1 is the entry animation and moveSequences[kind] the moving
     * one, e.g. kind 2 uses 4 and 5.
     */
    private static byte[] moveSequences = {1, 3, 5, 7};
    byte ownerIndex;
    boolean dead;
    boolean stopped;
    byte partnerLane;
    /**
     * Link to the next creature in ObjectLayer's list, set by addSprite when this one is pushed at
     * the head.
     */
    Creature next = null;
    boolean useRelative;

    public Creature(GameScene scene, int resId) {
        super(scene, 66);
        pendingDash = true;
        this.useRelative = false;
    }

    /**
     * kind must be 0 to 3 to index moveSequences. Position snaps to the 16-pixel grid unless
     * useRelative is set, while the spawn point always snaps. Starts in state 27.
     */
    public final void configure(int startX, int startY, int type, int maxCount, int partnerLane, int counterRow) {
        if (this.useRelative) {
            setPosition(startX, startY);
        } else {
            setPosition(SpriteManager.snapTo16(startX), SpriteManager.snapTo16(startY));
        }
        kind = (byte) type;
        this.partnerLane = (byte) partnerLane;
        setState((byte) 27);
        spawnX = (short) SpriteManager.snapTo16(startX);
        spawnY = (short) SpriteManager.snapTo16(startY);
        canMove = true;
        ownerIndex = (byte) counterRow;
        dead = false;
        stopped = false;
        // Collision box per kind: 16x16 for kind 0, 32x32 for kinds 1 and 2, and 32 wide by 16
        // high for kind 3; other kinds leave the size untouched here.
        switch (kind) {
            case 0:
                bodyHeight = 16;
                bodyWidth = 16;
                break;
            case 1:
                bodyHeight = 32;
                bodyWidth = 32;
                break;
            case 2:
                bodyHeight = 32;
                bodyWidth = 32;
                break;
            case 3:
                bodyHeight = 16;
                bodyWidth = 32;
                break;
        }
    }

    @Override
    public final void updateState() {

        byte dx;
        // A pending nextState takes effect at the start of the next tick, so the branch below runs
        // for the new state with stateTime and the frame back at zero.
        if (nextState != state) {
            stateTime = 0;
            resetFrame();
            state = nextState;
        }
        switch (state) {

            case 1:
                targetEffect = null;
                setSequence(moveSequences[kind]);
                attacking = false;
                facing = 4;
                stage.movePlayer(this, 0, 6, false);
                if (posY > stage.camera.mapHeight) {
                    unregister();
                }
                break;

            case 2:
                attacking = false;
                if (targetEffect != null) {
                    // Slides 4 pixels per tick toward the target's x without overshooting; e.g.
                    // from 10 toward 17 it goes to 14, then 17, and the following tick flags the
                    // target and switches to state 28.
                    if (posX != targetEffect.posX) {
                        if (posX < targetEffect.posX) {
                            posX = Math.min(posX + 4, targetEffect.posX);
                        } else {
                            posX = Math.max(posX - 4, targetEffect.posX);
                        }
                    } else {
                        targetEffect.attacking2 = true;
                        setState((byte) 28);
                    }
                }
                break;

            case 28:
                canMove = false;
                resetTimer(0);
                // stateTime counts 0 to 10 here, so unregister happens once, on the eleventh tick
                // in this state.
                if (stateTime == 10) {
                    unregister();
                }
                stateTime++;
                break;
            case 5:
                attacking = true;
                stage.movePlayer(this, 0, 8, false);
                break;

            case 6:
                posY += 12;
                setSequence(1);
                if (posY > LevelMap.scrollY + LevelMap.screenHeight) {
                    unregister();
                }
                break;

            case 27:
                setSequence(moveSequences[kind] - 1);
                stage.movePlayer(this, 0, 0, false);
                // Post-increment means the switch to state 1 comes on the tick where stateTime
                // already exceeds length minus 3; with a 6-frame entry sequence that is the fifth
                // tick.
                if (stateTime++ > frames[moveSequences[kind] - 1].length - 3) {
                    setState((byte) 1);
                }
                break;

            case 30:
                setSequence(moveSequences[kind]);
                if (!stage.movePlayer(this, (facing == 3 ? -14 : 14), 0, true)) {
                    stopped = true;
                }
                break;

            case 32:
                attacking = false;
                if (stage.player.state == 32 && state != 5) {
                    break;
                }
                setState((byte) 1);
                break;

            case 33:
                attacking = false;
                if (!(stage.player.state == 33 && stage.player.keepAnimating)
                        || state == 5) {
                    setState((byte) 1);
                } else {
                    dx = (byte) (facing == 3 ? -4 : 4);
                    stage.movePlayer(this, dx, 6, false);
                }
                break;
        }
        advanceFrame();
    }

    public final void tick() {
        update();
    }

    public final void unregister() {
        // Undoes the increment made by ObjectLayer.addSprite; it does not unlink the creature from
        // the list, only marks it dead.
        ObjectLayer.counters[ownerIndex][6]--;
        dead = true;
    }

}
