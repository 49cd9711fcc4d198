/**
 * Player character: an Animation driven by a state machine, with a normal form that also carries a
 * hand animation and a moto form loaded from its own resource. Input arrives through onEvent,
 * takeDamage, requestGuard and endAttack, which only call setState; the next updateState applies
 * the queued state, resets its timer and frame, runs that state's movement and sequence choice
 * through the shared GameScene, and advances the frame. tick handles drawing by calling update and
 * the hand animation. Many fields are static, so stage, speed, lives, cooldown and combat flags
 * are shared by every Hero.
 */
public class Hero extends Animation {
    public static byte maxSpeed = 8;				// 行动速度
    public static byte stepSpeed = 4;			// 脚步速度
    /**
     * Its entries start at zero; initialize reads it with facing 0.
     */
    private static byte[] animIndex = new byte[5];
    short spawnX;			// 出生X
    short spawnY;			// 出生Y
    byte state;				// 当前状态
    short bodyWidth;
    short bodyHeight;		// 身体高度
    short contactDamage;
    byte health;			// 血量
    byte stateTime;			// 某个状态持续计时器
    boolean canMove;		// 能移动
    byte moveRange;
    /**
     * Set in state 29 to the grabbed target's ownerIndex.
     */
    byte grabbed;
    boolean pendingHit = false;
    boolean pendingDash = false;
    boolean invincible = false;
    /**
     * Cleared at the start of each updateState and set again by states 3, 4, 5, 44 and 45, so
     * endAttack sees it only after updateState in the same frame.
     */
    boolean attacking = false;
    /**
     * State 39 keeps moving until this turns false; state 32 clears it on the target when the
     * stage reports a hit.
     */
    boolean keepAnimating = true;
    /**
     * State applied before the last setState; idle uses it for a landing effect and endAttack for
     * a cooldown after state 9.
     */
    byte prevState;
    /**
     * Pending state, applied at the start of updateState.
     */
    byte nextState;
    byte facing;						// 朝向，0未定，3左，4右
    Creature target = null;
    Player2 targetEffect = null;
    byte subState;
    static boolean isMotoForm;
    byte kind;
    public static GameScene stage;     	// 引用GameScene
    /**
     * Shared by every hero; walking raises it by one per call up to maxSpeed, and the moto states
     * use it as the horizontal step.
     */
    private static byte velocity;	// 记录当前的有效移动速度
    static boolean grabReady;
    private static boolean grabbing;
    static boolean inCombat;

    static byte attackCmd;
    /**
     * Game over comes when a death decrements it below zero: starting from 7, the eighth death
     * ends the game.
     */
    static byte lives = 7;			// 总命
    static int totalHits;
    static byte comboStep;
    /**
     * While nonzero the hero cannot move, and tick emits sprites only on even values, so on every
     * other tick.
     */
    static byte cooldown;
    static byte outcome;
    static boolean disabled;
    /**
     * Vertical step computed in moto state 45 and reused by state 44.
     */
    private static byte offset = 0;
	
	private Animation handAnim;

    public Hero(GameScene parent, int resId) {
        // Layer 30; resId becomes the sheet id.
        super(true, resId, 30);
        stage = parent;
    }

    public Hero(GameScene parent) {
        super(true, 39, 30);
        stage = parent;
    }

    public final void initialize() {
        if (isMotoForm) {
            load("moto.ani");
            // setState only queues the state; it takes effect on the first updateState.
            setState((byte) 42);
			sheetId = 61;
            GameScene.queueCommand(61);
        } else {
            // Layer 40, moved by tick to sit above the hero during combat.
            handAnim = new Animation(true, 38, 40);
            handAnim.load("hand.ani");
            load("hero.ani");
            setState((byte) 1);
            sheetId = 39;
            GameScene.queueCommand(39);
            GameScene.queueCommand(38);
        }
		grabbing = false;
        canMove = true;
		grabReady = false;
        inCombat = false;
        keepAnimating = true;
        disabled = false;
        // posX is overwritten with 30 below, so only spawnY survives from this call.
        setPosition(spawnX, spawnY);
        facing = 0;
        setSequence(animIndex[facing]);
        bodyWidth = 22;
		bodyHeight = 30;
		target = null;
		posX = 30;
		health = 100;
        offset = 0;
    }

    /**
     * Decrements cooldown first, so with cooldown 10 the hero is drawn at 8, 6, 4, 2 and 0, then
     * on every tick.
     */
    public void tick() {
        if (cooldown > 0) {
            cooldown = (byte) (cooldown - 1);
        }
        if (cooldown % 2 == 0) {
            update();
        }
        // target must be non-null whenever inCombat is set; handAnim exists only after a non-moto
        // initialize.
        if (inCombat && target.partnerLane != -1 && isState((byte) 1) && target.kind != 0) {
            handAnim.setSequence(attackCmd);
            // The hand is placed 33 above the hero's position.
            handAnim.setPosition(posX, posY - 33);
            handAnim.advanceFrame();
            handAnim.update();
        }
    }

    /**
     * Runs once per frame: applies the pending state, forces idle or death where needed, runs the
     * current state's case, then advances the frame. States queued inside the switch take effect
     * on the next call.
     */
    public void updateState() {
        if (isMotoForm) {
            bodyWidth = 60;
        }
        attacking = false;
        canMove = true;
        // Changing state restarts its timer and the sequence's frame.
        if (nextState != state) {
            stateTime = 0;
			resetFrame();
			state = nextState;
        }
        if (cooldown != 0) {
            canMove = false;
        }
        if (GameCanvas.scene == 10 && !GameCanvas.keyActive && (state == 2 || state == 31)) {
			setState((byte) 1);
        }
		// Dropping more than 10 below the map bottom, measured at the top of the body, kills the
		// hero; the guard keeps death from restarting every frame.
		if (posY - bodyHeight > stage.camera.mapHeight + 10 && !isState((byte) 6)) {
            health = 0;
            resetFrame();
            setState((byte) 6);
        }
        switch (state) {
            case 1:
				// On the first idle call after state 4 or 5, an effect is spawned 5 below the
				// position.
				if (stateTime == 0 && (prevState == 4 || prevState == 5)) {
                    GameScene.addEffect(posX, posY + 5, 3, facing);
                }
                // Sequences come in pairs; adding 1 picks the left-facing one when facing is 3.
                setSequence(16 + (facing == 3 ? 1 : 0));
				stage.movePlayer(this, 0, 4, false);
                stateTime = (byte) (stateTime + 1);
                break;
            case 31:
                target = null;
                setSequence(2 + (facing == 3 ? 1 : 0));
                // Moves at twice the velocity: velocity 4 gives 8 per call, or -8 when facing
                // left.
                stage.movePlayer(this, facing == 3 ? (-velocity) << 1 : velocity << 1, 8, false);
                if (velocity == 0) {
                    setState((byte) 1);
                }
                break;
            case 2:
                target = null;
                setSequence(0 + (facing == 3 ? 1 : 0));
                if (velocity > 0) {
					// Example: starting at 4, velocity goes 5, 6, 7, 8 and then stays at maxSpeed.
					velocity = (byte) Math.min(velocity + 1, maxSpeed);
				} else {
					velocity = (byte) Math.max(velocity - 1, maxSpeed);
				}
                stage.movePlayer(this, facing == 3 ? -velocity : velocity, 8, false);
                if (velocity == 0) {
                    setState((byte) 1);
                }
                break;
            case 3: {
                target = null;
				attacking = true;
                setSequence(6 + (facing == 3 ? 1 : 0));
                // Indexed by stateTime before the increment; the switch to state 4 comes at index
                // length minus 2 of frames[6], so that sequence may have at most six frames to
                // stay within these five entries.
                int[] jumpForces = {-10, -9, -8, -7, -6};
                stage.movePlayer(this, facing == 3 ? -stepSpeed : stepSpeed, jumpForces[stateTime], false);
                byte prevTime = stateTime;
                stateTime = (byte) (stateTime + 1);
				if (prevTime > frames[6].length - 3) {
                    setState((byte) 4);
                    break;
                }
                break;
            }
            case 4: {
                target = null;
                attacking = true;
                setSequence(8 + (facing == 3 ? 1 : 0));
                // stateTime is incremented first, so the step is 5 for times 1 to 3, 4 for 4 to 7
                // and 2 after that.
                int step = 0;
                stateTime = (byte) (stateTime + 1);
                if (stateTime < 4) {
                    step = 5;
                } else if (stateTime < 8) {
                    step = 4;
                } else {
                    step = 2;
                }
                stage.movePlayer(this, facing == 3 ? -step : step, 8, false);
                break;
            }
            case 5: {
				attacking = true;
                setSequence(18 + (facing == 3 ? 1 : 0));
                // Compared before the increment: 2 at times 0 and 1, 1 at 2 and 3, 0 at 4 and 5,
                // then back to the initial 2 from 6 on.
                int step = 2;
                if (stateTime < 2) {
                    step = 2;
                } else if (stateTime < 4) {
                    step = 1;
                } else if (stateTime < 6) {
                    step = 0;
                }
                stage.movePlayer(this, facing == 3 ? -step : step, 8, false);
                stateTime = (byte) (stateTime + 1);
                break;
            }
			case 6: {
				canMove = false;
                int deathSeq;
                if (isMotoForm) {
                    deathSeq = 5;
				} else {
	                deathSeq = 22 + (facing == 3 ? 1 : 0);
				}
				setSequence(deathSeq);
                // Respawn or game over happens only once the death sequence reaches its last
                // frame.
                if (isLastFrame()) {
                    // Returning here skips advanceFrame for this call.
                    if (--lives < 0) {
						GameCanvas.setScene((byte) 19, false);
						return;
                    }
                    if (isMotoForm) {
						setSequence(5);
                    } else {
                    	setSequence(16 + (facing == 3 ? 1 : 0));
					}
                    health = 100;
                    stage.gaugeValue = 100;
                    Hero.cooldown = (byte) 10;
                    GameScene.resetEvents();
                    if (!isState((byte) 27)) {
                        posX = GameScene.findCheckpoint(posX)[0];
                        posY = GameScene.findCheckpoint(posX)[1];
                        facing = (byte) 4;
                        setState((byte) 27);
                        // Spins within this call until followCamera returns true, centring on the
                        // middle of the body.
                        while (!stage.followCamera(posX, posY - (bodyHeight / 2), 120, 160)) {
                        }
                    }
                    // Kind 5 sprites go back to the start of the path indexed by their lane;
                    // kind 9 sprites are only restarted.
                    ObjectLayer objectLayer = stage.stage;
                    short spawnedX;
					short spawnedY;
					if (objectLayer.sprites != null) {
                        for (int i = 0; i < objectLayer.sprites.length; i++) {
                            if (objectLayer.sprites[i].kind == 5) {
                                objectLayer.sprites[i].setState((byte) 1);
                                spawnedX = objectLayer.host.camera.paths[objectLayer.sprites[i].lane][0][0];
                                spawnedY = objectLayer.host.camera.paths[objectLayer.sprites[i].lane][0][1];
                                objectLayer.sprites[i].posX = spawnedX;
                                objectLayer.sprites[i].posY = spawnedY;
                                objectLayer.sprites[i].attacking2 = false;
                            }
                            if (objectLayer.sprites[i].kind == 9) {
                                objectLayer.sprites[i].setState((byte) 1);
                                objectLayer.sprites[i].attacking2 = false;
                            }
                        }
                    }
                }
                break;
            }
            case 7:
                // Post-increment: scene 15 follows on the third call in this state.
                if (stateTime++ > 1) {
					GameCanvas.setScene((byte) 15, false);
                    break;
                }
                break;
            case 9:
                canMove = false;
                if (isMotoForm) {
                    setSequence(5);
                } else {
					setSequence(4 + (facing == 3 ? 1 : 0));
                }
                // Knocked back against facing: 4 when facing left, -4 otherwise.
                stage.movePlayer(this, facing == 3 ? 4 : -4, 6, false);
                stateTime = (byte) (stateTime + 1);
				// Ends after twice the hurt sequence's frame count if still alive; with three
				// frames that is when stateTime reaches 7, then a 10-tick cooldown applies.
				if (stateTime > frames[4 + (facing == 3 ? 1 : 0)].length << 1 && health > 0) {
                    cooldown = (byte) 10;
					setState((byte) 1);
                }
                break;
			case 12:
				grabbing = false;
				canMove = false;
				setSequence(0);
				if (stateTime++ > 1) {
					GameCanvas.setScene((byte) 19, false);
				}
				break;
			case 27:
                canMove = false;
				if (isMotoForm) {
                    setSequence(2);
                } else {
                	setSequence(16 + (facing == 3 ? 1 : 0));
                }
				if (GameScene.cameraBusy) {
                    break;
                }
                if (isMotoForm) {
					setState((byte) 42);
                    break;
                }
				setState((byte) 1);
                break;
            case 28:
                canMove = false;
				// Moves on to state 27 on the fourth call.
				if (stateTime++ > 2) {
					setState((byte) 27);
                }
                break;
            case 29: {
                setSequence(12 + (facing == 3 ? 1 : 0));
				// On the second call the target is marked dead and its ownerIndex kept in grabbed.
				if (stateTime == 1 && target != null) {
                    target.dead = true;
                    grabbed = target.ownerIndex;
                }
				stateTime = (byte) (stateTime + 1);
				// Returns to idle once stateTime passes the last frame index of sequence 12; with
				// four frames, after the fourth call.
				if (stateTime > frames[12].length - 1) {
					setState((byte) 1);
                }
                break;
            }
            case 30: {
                if (stateTime < 3) {
                    canMove = false;
                }
                setSequence(14 + (facing == 3 ? 1 : 0));
				stateTime = (byte) (stateTime + 1);
				// The shot spawns once, on the second call; movement is blocked for the first
				// three calls.
				if (stateTime == 2) {
                    stage.spawnShot(this);
                }
				if (stateTime > frames[14].length - 1) {
					setState((byte) 1);
                }
                break;
            }
            case 32:
                setSequence(10 + (facing == 3 ? 1 : 0));
				// If the stage reports a hit the target stops, otherwise both move 4 in the facing
				// direction.
				if (stage.hitsEnemy(target)) {
                    target.keepAnimating = false;
                } else {
                    stage.movePlayer(target, facing == 3 ? -4 : 4, 6, false);
                    stage.movePlayer(this, facing == 3 ? -4 : 4, 6, false);
                }
				stateTime = (byte) (stateTime + 1);
				if (stateTime < 4 || target == null) {
                    break;
                }
				// Holding any key restarts the four-call count; releasing ends state 32 and the
				// combat.
				if (GameCanvas.keysHeld != 0) {
					stateTime = (byte) 0;
				} else {
					setState((byte) 1);
					target = null;
					inCombat = false;
				}
				break;
			case 33:
				// The pairing is reversed here: facing 3 uses sequence 20 and facing 4 uses 21.
				setSequence(20 + (facing == 3 ? 0 : 1));
				stage.movePlayer(this, facing == 3 ? -4 : 4, 6, false);
				
				stateTime = (byte) (stateTime + 1);
				if (stateTime < 4 || target == null) {
					break;
				} else {
					if (GameCanvas.keysHeld != 0) {
						stateTime = (byte) 0;
					} else {
						setState((byte) 1);
						target = null;
						inCombat = false;
						// Facing flips on release, as in checkAttackCancel.
						facing = (byte) (facing == 3 ? 4 : 3);
					}
				}
				break;
			case 39:
				setSequence(10 + (facing == 3 ? 1 : 0));
				stage.movePlayer(this, facing == 3 ? -4 : 4, 6, false);
				
				// Leaves only once keepAnimating has been cleared.
				if (!keepAnimating) {
					setState((byte) 1);
					break;
				}
				break;
			case 42:
				setSequence(4);
				stage.movePlayer(this, 0, 4, false);
				break;
			case 43:
				if (GameCanvas.keysHeld != 0) {
					// Accelerates by one per call while any key is held, capped at 17.
					velocity = (byte) Math.min(velocity + 1, 17);
				}
				setSequence(0);
				stage.movePlayer(this, velocity, 4, false);
				break;
			case 44:
				GameCanvas.showKeyHint = false;
				stateTime = (byte) (stateTime + 1);
				attacking = true;
				// Vertical step is stateTime minus the last offset from state 45; with offset -4
				// the steps are 5, 6, 7 and so on.
				stage.movePlayer(this, velocity, stateTime - offset, false);
				setSequence(5);
				break;
			case 45: {
				GameCanvas.showKeyHint = false;
				attacking = true;
				// Example: velocity 12 gives offsets -6, -5, -4 on successive calls as stateTime
				// rises.
				offset = (byte) (stateTime - (velocity / 2));
				stage.movePlayer(this, velocity, offset, false);

				setSequence(2);
                stateTime = (byte) (stateTime + 1);
                if (isLastFrame()) {
                    setSequence(5);
                    setState((byte) 44);
                    break;
                }
                break;
            }
            case 46:
                setSequence(3);
                // Decelerates by 2 at times 0, 3, 6 and so on, never below 0; velocity 9 becomes
                // 7, then 5.
                if (stateTime % 3 == 0) {
                    velocity = (byte) (velocity - 2);
                    velocity = (byte) Math.max(0, velocity);
                }
                stage.movePlayer(this, velocity, 0, false);
                if (isLastFrame()) {
                    // A still-moving moto resumes at speed 8 in state 43; a stopped one stays at
                    // 0.
                    if (velocity != 0) {
						velocity = (byte) 8;
                    }
                    setSequence(4);
                    setState((byte) 43);
                }
                stateTime = (byte) (stateTime + 1);
                break;
            case 47:
                if (GameCanvas.keysHeld == 0) {
                    setState((byte) 42);
                }
                setSequence(0);
                stage.movePlayer(this, -3, 4, false);
                break;
            default:
                break;
        }
        // Runs for every state except the game-over return above.
        advanceFrame();
    }

    /**
     * Turns an input code into a queued state; codes other than 4, 16, 32 and 64 do nothing.
     */
    public final void onEvent(int code) {
        switch (code) {
            case 4:
                if (isMotoForm) {
                    if (state == 43) {
                        setState((byte) 45);
                    }
                } else if (state == 1 || state == 2) {
					setState((byte) 3);
                }
                break;
            case 16:
                if (isMotoForm) {
                    if (isState((byte) 42) || isState((byte) 43)) {
                        setState((byte) 47);
                    }
                } else if (state == 1) {
                    facing = (byte) 3;
                    // In combat with a target on the left this queues 32, with one on the right
                    // 33, and otherwise a walk at velocity 4; an idle target joins the same state
                    // with the hero's facing.
                    if (target == null || !inCombat || target.posX >= posX) {
                        if (target == null || !inCombat || target.posX <= posX) {
                            setState((byte) 2);
                            velocity = (byte) 4;
                        } else {
                            setState((byte) 33);
                            if (target.state == 1) {
                                target.setState((byte) 33);
                                target.facing = facing;
                            }
                        }
                    } else {
                        setState((byte) 32);
                        if (target.state == 1) {
                            target.setState((byte) 32);
                            target.facing = facing;
                        }
                    }
                } else if (state == 2 && facing == 4) {
					facing = (byte) 3;
					velocity = (byte) 4;
                }
                break;
            case 32:
                if (state == 1) {
                    // target must be set whenever grabReady is true.
                    if (grabReady && target.kind == 0) {
                        setState((byte) 29);
                        grabbing = true;
						grabReady = false;
                    } else if (grabbing && stage.isPassable(posX + (facing == 3 ? -24 : 24), posY - 5) && stage.checkSpriteCollision(null, posX + (facing == 3 ? -15 : 5), posY - 5, 24, 24, false, false)) {
                        setState((byte) 30);
                        grabbing = false;
                    }
                }
                break;
            case 64:
                if (isMotoForm) {
                    if (state == 42) {
                        facing = (byte) 4;
                        setState((byte) 43);
                        velocity = (byte) 4;
                    }
                } else if (state == 1) {
                    facing = (byte) 4;
                    // Mirror of code 16: a target on the right queues 32, one on the left 33.
                    if (target == null || !inCombat || target.posX <= posX) {
                        if (target == null || !inCombat || target.posX >= posX) {
							setState((byte) 2);
                            velocity = (byte) 4;
                        } else {
                            setState((byte) 33);
                            if (target.state == 1) {
                                target.setState((byte) 33);
								target.facing = facing;
                            }
                        }
                    } else {
                        setState((byte) 32);
                        if (target.state == 1) {
                            target.setState((byte) 32);
                            target.facing = facing;
                        }
                    }
                } else if (state == 2 && facing == 3) {
                    facing = (byte) 4;
                    velocity = (byte) 4;
                }
                break;
            case 256:
                break;
            default:
                break;
        }
    }

    /**
     * Ends state 32 or 33 early; leaving 33 also turns the hero round.
     */
    public final void checkAttackCancel() {
        if (isState((byte) 32)) {
			setState((byte) 1);
		} else if (isState((byte) 33)) {
			setState((byte) 1);
			facing = (byte) (facing == 3 ? 4 : 3);
		}
    }

	public final void takeDamage(int damage) {
		// Clamped at zero: health 30 taking 50 becomes 0 and queues death; a smaller hit queues
		// state 9.
		health = (byte) Math.max(health - damage, 0);
		if (health <= 0) {
			setState((byte) 6);
		} else {
			setState((byte) 9);
		}
	}

    public final boolean isState(byte s) {
        // Sees only the applied state; a state queued by setState is not visible until the next
        // updateState.
        return state == s;
    }

    public final void setState(byte newState) {
        // stateTime resets at once, but the state itself changes only in updateState; if called
        // twice before then, the last request wins and prevState is the applied state both times.
        stateTime = 0;
        prevState = state;
        nextState = newState;
    }

    public final void endAttack() {
        // Acts only while attacking was set by this frame's updateState.
        if (attacking) {
            if (isMotoForm) {
				setState((byte) 46);
            } else {
	            if (prevState == 9) {
	                // Adds a 10-tick cooldown when the state before was state 9.
	                cooldown = (byte) 10;
		        }
				setState((byte) 1);
            }
			attacking = false;
        }
    }

    public final void requestGuard() {
        // The moto form queues 44 unless already there; the normal form queues 5 except from
        // states 3, 4 or 5, with a 15-tick cooldown when coming from state 9.
        if (isMotoForm && !isState((byte) 44)) {
            setState((byte) 44);
        } else if (!isMotoForm && !isState((byte) 5) && !isState((byte) 4) && !isState((byte) 3)) {
            if (isState((byte) 9)) {
                cooldown = (byte) 15;
            }
            setState((byte) 5);
        }
    }

	public final void dispose() {
		// Drops the hand animation before releasing this animation's tables.
		handAnim = null;
		release();
	}
}
