/**
 * Holds one placed item with its own Animation. For kinds 16, 17 and 15 it cycles the item through
 * four timed phases: still on sequence 0, sequence 1 played once, sequence 2 held, sequence 3
 * played once, then back to still. setup must run before update, which is called once per tick and
 * always advances the frame; other kinds only animate the sequence setup chose. Kinds 11, 15, 16
 * and 17 also queue a resource command in setup.
 */
public final class FallingItem {

    /** 当前状态内的帧计数 */
    private byte frameCounter;
    /** 落石状态 */
    private byte state;
    private byte kind;
    private Animation animation;
    /** 静止状态持续的帧数 */
    private byte frameDelay;
    private boolean active;

    /**
     * Kinds 16, 17 and 15 snap to the 16-pixel grid, and in scene 5 kind 16 is nudged 2 right and
     * 5 down. frameDelay is a byte, so stillFrames must be 0 to 126 for state 0 to end.
     */
    public final void setup(int startX, int startY, int type, Animation animation, int stillFrames, int frameCount) {
        this.kind = (byte) type;
        this.animation = animation;
        this.frameDelay = (byte) stillFrames;
        if (this.kind == 11) {
            GameScene.queueCommand(36);
            this.animation.setSequence(0);
        } else if (this.kind == 18) {
            this.animation.setSequence(1);
        } else {
            this.animation.setSequence(0);
        }
        // Every kind is first placed at the raw start; kinds 16, 17 and 15 are then moved to the
        // snapped position.
        this.animation.setPosition(startX, startY);
        if (this.kind == 16) {
            GameScene.queueCommand(33);
            if (GameScene.sceneId == 5) {
                this.animation.setPosition(SpriteManager.snapTo16(startX) + 2, SpriteManager.snapTo16(startY) + 5);
            } else {
                this.animation.setPosition(SpriteManager.snapTo16(startX), SpriteManager.snapTo16(startY));
            }
        }
        if (this.kind == 17) {
            GameScene.queueCommand(34);
            this.animation.setPosition(SpriteManager.snapTo16(startX), SpriteManager.snapTo16(startY));
        }
        if (this.kind == 15) {
            GameScene.queueCommand(35);
            this.animation.setPosition(SpriteManager.snapTo16(startX), SpriteManager.snapTo16(startY));
        }
        this.state = 0;
        this.frameCounter = 0;
        this.active = true;
    }

    public final Animation getAnimation() {
        return this.animation;
    }

    public final int getKind() {
        return this.kind;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void update() {

        if (this.kind == 16 || this.kind == 17 || this.kind == 15) {
            // A counter of 0 marks the first tick of a phase, so each phase starts from its first
            // frame.
            if (this.frameCounter == 0) {
                this.animation.resetFrame();
            }
            switch (this.state) {

                // The still phase lasts frameDelay + 2 ticks: with frameDelay 3 the checks see 0,
                // 1, 2, 3 and then 4 > 3.
                case 0:
                    this.animation.setSequence(0);
                    // 指定图片显示时间
                    if (this.frameCounter++ > this.frameDelay) {
                        this.state = 1;
                        this.frameCounter = 0;
                    }
                    break;
                case 1:
                    this.animation.setSequence(1);
                    // Pre-increment makes this phase last exactly as many ticks as sequence 1 has
                    // frames.
                    if (++this.frameCounter > this.animation.frames[1].length - 1) {
                        this.state = 2;
                        this.frameCounter = 0;
                        this.animation.setSequence(2);
                    }
                    break;
                case 2:
                    this.animation.setSequence(2);
                    // Lasts half of frameDelay, rounded down, plus 2 ticks; frameDelay 7 gives 5.
                    if (this.frameCounter++ > this.frameDelay / 2) {
                        this.state = 3;
                        this.frameCounter = 0;
                        this.animation.setSequence(3);
                    }
                    break;
                case 3:
                    this.animation.setSequence(3);
                    if (++this.frameCounter > this.animation.frames[3].length - 1) {
                        this.state = 0;
                        this.frameCounter = 0;
                        this.animation.setSequence(0);
                    }
                    break;

            }
            // Scene 5 shows kind 16 with sequences 4 to 7; the offset is reapplied every tick
            // because each phase sets its base sequence again.
            if (this.kind == 16 && GameScene.sceneId == 5) {
                this.animation.setSequence(this.animation.getSequence() + 4);
            }
        }
        this.animation.advanceFrame();
    }
}
