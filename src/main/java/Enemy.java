/**
 * Runs a patrolling enemy of kind 12, 13 or 14 that walks back and forth along a camera path, or,
 * with lane -1, stays put and turns toward the player. spawn reads a spawn record, moves the enemy
 * to a path end, and sets its size, speed and contact damage. It also attaches an animation that
 * is loaded once per kind and shared; releaseAnimations drops these so the next spawn reloads
 * them. Each updateState call commits the pending state, acts on it, then advances the animation
 * frame.
 */
public final class Enemy extends Hero {
    private byte lane;
    byte kind2;
    private static Animation enemy01Anim;
    private static Animation enemy02Anim;
    private static Animation enemy03Anim;
    /**
     * Indexed by facing: facing 3 gives sequence 2 and facing 4 gives sequence 1 while hit in
     * state 27.
     */
    private static byte[] hitSequences = new byte[]{3, 0, 0, 2, 1};

    public static void releaseAnimations() {
        enemy01Anim = null;
        enemy02Anim = null;
        enemy03Anim = null;
    }

    public Enemy(GameScene scene) {
        super(scene, 30);
        // The first enemy built sets the static stage shared by every Hero-based class; later ones
        // leave it as it is.
        if (Hero.stage == null) {
            Hero.stage = scene;
        }

        this.pendingHit = true;
    }

    /**
     * data[0] and data[1] give the position, data[2] the kind and data[4] the path index or -1;
     * data[3] is not read, and kinds other than 12 to 14 pass a null animation to copyFrom.
     */
    public final void spawn(int[] data) {
        this.posX = (short) data[0];
        this.posY = (short) data[1];
        this.kind2 = (byte) data[2];
        this.lane = (byte) data[4];
        if (this.lane != -1) {
            // keep the path's left end first
            if (Hero.stage.camera.paths[this.lane][0][0] > Hero.stage.camera.paths[this.lane][1][0]) {
                short temp = Hero.stage.camera.paths[this.lane][0][0];
                Hero.stage.camera.paths[this.lane][0][0] = Hero.stage.camera.paths[this.lane][1][0];
                Hero.stage.camera.paths[this.lane][1][0] = temp;
            }

            // Moves to the nearer path end: with ends at 100 and 300 the midpoint is 200, so x 150
            // becomes 100 facing 4 (walking right) and x 250 becomes 300 facing 3.
            if (this.posX < Hero.stage.camera.paths[this.lane][0][0] + (Hero.stage.camera.paths[this.lane][1][0] - Hero.stage.camera.paths[this.lane][0][0]) / 2) {
                this.posX = Hero.stage.camera.paths[this.lane][0][0];
                this.facing = 4;
            } else {
                this.posX = Hero.stage.camera.paths[this.lane][1][0];
                this.facing = 3;
            }
        }

        Animation animation = null;
        this.setState((byte) 1);
        switch (this.kind2) {
            case 12:
                this.bodyWidth = 24;
                this.bodyHeight = 24;
                // The queued command carries the same id that was given to the Animation.
                if (enemy01Anim == null) {
                    (enemy01Anim = new Animation(true, 30, 60)).load("enemy01.ani");
                    GameScene.queueCommand(30);
                }

                animation = enemy01Anim;
                this.moveRange = 2;
                this.contactDamage = 20;
                break;
            case 13:
                this.bodyWidth = 24;
                this.bodyHeight = 24;
                if (enemy02Anim == null) {
                    (enemy02Anim = new Animation(true, 31, 60)).load("enemy02.ani");
                    GameScene.queueCommand(31);
                }

                animation = enemy02Anim;
                this.moveRange = 2;
                this.contactDamage = 30;
                break;
            case 14:
                this.bodyWidth = 85;
                this.bodyHeight = 32;
                if (enemy03Anim == null) {
                    (enemy03Anim = new Animation(true, 32, 60)).load("enemy03.ani");
                    GameScene.queueCommand(32);
                }

                animation = enemy03Anim;
                this.moveRange = 10;
                this.contactDamage = 50;
        }

        this.copyFrom(animation);
    }

    public final void updateState() {
        if (this.nextState != this.state) {
            this.stateTime = 0;
            this.prevState = this.state;
            this.state = this.nextState;
        }

        this.canMove = true;
        switch (this.state) {
            case 1:
                this.setSequence(this.facing == 3 ? 2 : 3);
                if (this.lane != -1) {
                    // The third value of the first path point is the idle time in ticks before
                    // walking again.
                    short waitTime = Hero.stage.camera.paths[this.lane][0][2];
                    if (this.stateTime > waitTime) {
                        this.setState((byte) 2);
                    }
                } else if (this.posX > Hero.stage.player.posX) {
                    this.facing = 3;
                } else {
                    this.facing = 4;
                }

                ++this.stateTime;
                break;
            case 2:
                this.setSequence(this.facing == 3 ? 0 : 1);
                // Only kind 14 uses these: with moveRange 10 its steps run 10, 10, 4, 4, 10, 10
                // pixels in either direction.
                int[] speedOffsets = new int[]{0, 0, -6, -6, 0, 0};
                // In this class state 2 is set only from state 1 with a lane, so lane indexes a
                // real path; edgeX is the end being walked toward.
                short edgeX = Hero.stage.camera.paths[this.lane][this.facing == 3 ? 0 : 1][0];
                if (this.facing == 4) {
                    // A false result means the step was blocked, so the enemy turns and idles;
                    // otherwise x is clamped to the path end, and arriving there also turns it.
                    if (Hero.stage.movePlayer(this, this.moveRange + (this.kind2 != 14 ? 0 : speedOffsets[this.stateTime]), 6, false)) {
                        this.posX = Math.min(this.posX, edgeX);
                        if (this.posX == edgeX) {
                            this.facing = 3;
                            this.setState((byte) 1);
                        }
                    } else {
                        this.facing = 3;
                        this.setState((byte) 1);
                    }
                } else if (Hero.stage.movePlayer(this, -this.moveRange - (this.kind2 != 14 ? 0 : speedOffsets[this.stateTime]), 6, false)) {
                    this.posX = Math.max(this.posX, edgeX);
                    if (this.posX == edgeX) {
                        this.facing = 4;
                        this.setState((byte) 1);
                    }
                } else {
                    this.facing = 4;
                    this.setState((byte) 1);
                }

                // The timer wraps to 0 and is then incremented, so after the first pass the index
                // cycles 1 to 5.
                if (this.stateTime >= speedOffsets.length - 1) {
                    this.stateTime = 0;
                }

                ++this.stateTime;
                break;
            case 6:
                this.canMove = false;
                break;
            case 9:
                // knocked away
                this.canMove = false;
                ++this.stateTime;
                this.setSequence(this.facing == 3 ? 4 : 5);
                if (this.facing == 4) {
                    // stateTime is already 1 on the first tick, so the enemy flies 16, 24 ... 56
                    // pixels sideways and 3, 6 ... 18 up, 216 by 63 in all, before state 6.
                    this.posX += 8 * (this.stateTime + 1);
                    this.posY -= this.stateTime * 3;
                } else {
                    this.posX -= 8 * (this.stateTime + 1);
                    this.posY -= this.stateTime * 3;
                }

                if (this.stateTime > 5) {
                    this.resetTimer(0);
                    this.setState((byte) 6);
                }
                break;
            case 27:
                this.canMove = false;
                this.setSequence(hitSequences[this.facing]);
                ++this.stateTime;
                // Shows the hit sequence for six ticks, then returns to idle.
                if (this.stateTime >= 6) {
                    this.setState((byte) 1);
                }
        }

        this.advanceFrame();
    }

    public final void tick() {
        this.update();
    }
}
