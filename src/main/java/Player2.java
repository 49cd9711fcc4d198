/**
 * Drives an actor that rides back and forth between the two points of a camera path and carries
 * the player standing on top of it, with sizes, sequences and start states chosen per kind. spawn
 * snaps the position to the 16-pixel grid and sets these. Each updateState call commits the
 * pending state, acts on it, then advances the animation. Kinds 6 to 8 cycle through idle (1),
 * rise (34), hold (35), move to the far end (2), wait (36), move back (37) and settle (28). Kind 5
 * goes from rise straight to moving, and kind 4 loops through 2, 36, 37 and 28 with a timed wait
 * in 28.
 */
public final class Player2 extends Hero {
    /**
     * Base sequence numbers for kinds 6, 7 and 8, read at kind - 6; the rise, move and settle
     * sequences sit 1, 2 and 3 above the base.
     */
    private static byte[] frameIndexes = {14, 10, 18};
    byte subtype;
    byte lane;
    boolean attacking2 = false;
    /**
     * Ticks that state 35 holds before moving; shared by all instances.
     */
    public static int holdTime = 30;
    /**
     * Pixels moved per tick along a path, also the probe distance for collision checks and the
     * offset used to find a carried player.
     */
    public static int moveStep = 4;

    public Player2(GameScene scene, int id) {
        super(scene, id);
        // Every kind starts invincible; spawn clears this for kind 19 only.
        this.invincible = true;
    }

    public final void spawn(int x, int y, int kind, int subtype, int lane) {
        // Position and path targets are both snapped with snapTo16, so exact equality with a
        // target can end each trip.
        this.setPosition(SpriteManager.snapTo16(x), SpriteManager.snapTo16(y));
        this.kind = (byte) kind;
        this.subtype = (byte) subtype;
        this.lane = (byte) lane;
        this.setState((byte) 1);
        this.attacking2 = false;
        this.canMove = true;
        this.subState = -1;

        switch (this.kind) {
            case 4:
                this.bodyHeight = 16;
                this.bodyWidth = 32;
                // Kind 4 starts moving along its path at once instead of idling.
                this.setState((byte) 2);
                break;
            case 5:
                this.bodyHeight = 16;
                this.bodyWidth = 64;
                break;
            case 6:
                this.bodyHeight = 48;
                this.bodyWidth = 32;
                this.subState = 1;
                break;
            case 7:
                this.bodyHeight = 48;
                this.bodyWidth = 32;
                this.subState = 2;
                break;
            case 8:
                this.bodyWidth = 32;
                this.bodyHeight = 32;
                this.subState = 3;
                break;
            case 9:
                this.bodyWidth = 16;
                this.bodyHeight = 16;
                break;
            case 19:
                this.bodyWidth = 32;
                this.bodyHeight = 22;
                this.invincible = false;
                this.subtype = 0;
        }

    }

    public final void updateState() {
        // Commits the state from setState and restarts both the timer and the animation frame.
        if (this.nextState != this.state) {
            this.stateTime = 0;
            this.resetFrame();
            this.state = this.nextState;
        }

        switch (this.state) {
            case 1:
                if (this.kind == 19) {
                    this.setSequence(2);
                } else if (this.kind == 4) {
                    this.setSequence(8);
                } else if (this.kind == 9) {
                    this.setSequence(23);
                } else if (this.kind == 5) {
                    this.setSequence(9);
                } else {
                    // Kinds 6 to 8 take their base sequence from frameIndexes.
                    this.setSequence(frameIndexes[this.kind - 6]);
                }

                Hero.stage.movePlayer(this, 0, 0, false);
                // Once the gate flag is set, kinds 6 to 8 rise on their own; other kinds rise only
                // when attacking2 is already true.
                if (GameCanvas.gateOpened && (this.kind == 8 || this.kind == 7 || this.kind == 6)) {
                    this.attacking2 = true;
                }

                if (this.attacking2) {
                    // Kind 9 goes to state 38, which only counts ticks; the others play their rise
                    // in state 34.
                    if (this.kind == 9) {
                        this.setState((byte) 38);
                    } else {
                        this.setState((byte) 34);
                    }
                }
                break;
            case 2: {
                // moving towards the end point of the path
                short pathX = Hero.stage.camera.paths[this.lane][1][0];
                int targetY = SpriteManager.snapTo16(Hero.stage.camera.paths[this.lane][1][1]);
                int targetX = SpriteManager.snapTo16(pathX);
                if (this.kind == 4) {
                    this.setSequence(8);
                } else if (this.kind == 5) {
                    this.setSequence(9);
                } else if (this.kind == 8) {
                    if (this.posX < targetX) {
                        this.setSequence(20);
                    } else if (this.posX > targetX) {
                        this.setSequence(21);
                    } else {
                        this.setSequence(28);
                    }
                } else {
                    this.setSequence(frameIndexes[this.kind - 6] + 2);
                }

                if (Hero.stage.camera.paths[this.lane][0][0] == Hero.stage.camera.paths[this.lane][1][0]) {
                    if (this.posY != targetY) {
                        if (this.posY < targetY) {
                            // The probe is the body moved one step down, inset one pixel on each
                            // side of posX; when it is clear, the move is clamped so it never
                            // passes targetY.
                            if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1, this.posY + moveStep, this.bodyWidth - 2, this.bodyHeight, false, true)) {
                                this.posY = Math.min(this.posY + moveStep, targetY);
                            } else {
                                // Blocked: kind 4 gives up the trip and waits in state 36, while
                                // other kinds try again next tick.
                                this.posY = LevelMap.hitTop;
                                if (this.kind == 4) {
                                    this.setState((byte) 36);
                                }
                            }

                            // carry the player standing on top
                            if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight - moveStep && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                                Hero.stage.movePlayer(Hero.stage.player, 0, moveStep, false);
                            }
                        } else {
                            // Moving up has no blocked branch: if the probe hits, the actor simply
                            // stays put this tick.
                            if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1, this.posY - moveStep, this.bodyWidth - 2, this.bodyHeight, false, false)) {
                                this.posY = Math.max(this.posY - moveStep, targetY);
                            }

                            // After moving up, a player on the old top is one step below the new
                            // top.
                            if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight + moveStep && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                                Hero.stage.movePlayer(Hero.stage.player, 0, -moveStep, false);
                            }
                        }
                    } else {
                        this.setState((byte) 36);
                    }
                } else if (this.posX != targetX) {
                    if (this.posX < targetX) {
                        if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1 + moveStep, this.posY, this.bodyWidth - 2, this.bodyHeight, false, true)) {
                            this.posX = Math.min(this.posX + moveStep, targetX);
                        } else {
                            this.posX = LevelMap.hitLeft;
                            if (this.kind == 4) {
                                this.setState((byte) 36);
                            }
                        }

                        // On a horizontal move y does not change, so the player must stand exactly
                        // at posY - bodyHeight to be carried.
                        if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                            Hero.stage.movePlayer(Hero.stage.player, moveStep, 0, false);
                        }
                    } else {
                        if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1 - moveStep, this.posY, this.bodyWidth - 2, this.bodyHeight, false, false)) {
                            this.posX = Math.max(this.posX - moveStep, targetX);
                        } else {
                            this.posX = LevelMap.hitRight;
                            if (this.kind == 4) {
                                this.setState((byte) 36);
                            }
                        }

                        if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                            Hero.stage.movePlayer(Hero.stage.player, -moveStep, 0, false);
                        }
                    }
                } else {
                    // Reaching the target on either axis starts the wait at the far end.
                    this.setState((byte) 36);
                }

                ++this.stateTime;
                break;
            }
            case 28:
                if (this.kind == 4) {
                    this.setSequence(8);
                } else if (this.kind == 5) {
                    this.setSequence(9);
                } else {
                    this.setSequence(frameIndexes[this.kind - 6] + 3);
                }

                if (this.kind == 4) {
                    byte waitTime = (byte) Hero.stage.camera.paths[this.lane][0][2];
                    // Post-increment means the test sees 0, 1, 2 ..., so with a wait of 3 the
                    // switch comes on the fifth call; the byte cast keeps only the low 8 bits of
                    // the path value.
                    if (this.stateTime++ > waitTime) {
                        this.setState((byte) 2);
                    }
                } else if (this.isLastFrame()) {
                    // Other kinds finish when the settle animation ends: the linked targetEffect,
                    // if any, and this actor drop attacking2 and go idle, so another rise needs
                    // the gate flag or attacking2 again.
                    if (this.targetEffect != null) {
                        this.targetEffect.setState((byte) 1);
                        this.targetEffect.attacking2 = false;
                    }

                    this.attacking2 = false;
                    this.setState((byte) 1);
                }
                break;
            case 34:
                if (this.kind == 5) {
                    this.setSequence(9);
                } else {
                    this.setSequence(frameIndexes[this.kind - 6] + 1);
                }

                if (this.isLastFrame()) {
                    // Kind 5 starts moving right after its rise; the others hold in state 35
                    // first.
                    if (this.kind == 5) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 35);
                    }
                }
                break;
            case 35:
                if (this.kind == 8) {
                    this.setSequence(28);
                } else {
                    this.setSequence(27);
                }

                // The shake fires once, ten ticks into the hold, and only for kinds 6 and 7 when
                // isOnScreen accepts the body box.
                if (this.stateTime == 10 && (this.kind == 7 || this.kind == 6) && SpriteManager.isOnScreen(this.posX, this.posY, this.bodyWidth, this.bodyHeight, 36)) {
                    GameCanvas.shake = 8;
                }

                // With holdTime 30 the timer runs from 0 to 30, and the 31st call moves on to
                // state 2.
                if (this.stateTime < holdTime) {
                    ++this.stateTime;
                } else {
                    this.setState((byte) 2);
                }
                break;
            case 36: {
                if (this.kind == 4) {
                    this.setSequence(8);
                } else if (this.kind == 5) {
                    this.setSequence(9);
                } else if (this.kind == 8) {
                    this.setSequence(28);
                } else {
                    this.setSequence(27);
                }

                // Same timed wait as kind 4 in state 28, with the same post-increment count, then
                // the trip back.
                byte waitTime = (byte) Hero.stage.camera.paths[this.lane][0][2];
                if (this.stateTime++ > waitTime) {
                    this.setState((byte) 37);
                }
                break;
            }
            case 37: {
                // moving back towards the start point of the path
                this.target = null;
                short pathX = Hero.stage.camera.paths[this.lane][0][0];
                int targetY = SpriteManager.snapTo16(Hero.stage.camera.paths[this.lane][0][1]);
                int targetX = SpriteManager.snapTo16(pathX);
                if (this.kind == 4) {
                    this.setSequence(8);
                } else if (this.kind == 5) {
                    this.setSequence(9);
                } else if (this.kind == 8) {
                    if (this.posX < targetX) {
                        this.setSequence(20);
                    } else if (this.posX > targetX) {
                        this.setSequence(21);
                    } else {
                        this.setSequence(28);
                    }
                } else {
                    this.setSequence(frameIndexes[this.kind - 6] + 2);
                }

                // The same movement as state 2, but toward the first path point.
                if (Hero.stage.camera.paths[this.lane][0][0] == Hero.stage.camera.paths[this.lane][1][0]) {
                    if (this.posY != targetY) {
                        if (this.posY < targetY) {
                            if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1, this.posY + moveStep, this.bodyWidth - 2, this.bodyHeight, false, true)) {
                                this.posY = Math.min(this.posY + moveStep, targetY);
                            } else {
                                this.posY = LevelMap.hitTop;
                                if (this.kind == 4) {
                                    // Blocked on a vertical return, kind 4 settles in state 28
                                    // where it stopped.
                                    this.setState((byte) 28);
                                }
                            }

                            if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight - moveStep && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                                Hero.stage.movePlayer(Hero.stage.player, 0, moveStep, false);
                            }
                        } else {
                            if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1, this.posY - moveStep, this.bodyWidth - 2, this.bodyHeight, false, false)) {
                                this.posY = Math.max(this.posY - moveStep, targetY);
                            }

                            if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight + moveStep && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                                Hero.stage.movePlayer(Hero.stage.player, 0, -moveStep, false);
                            }
                        }
                    } else {
                        // Arriving at the start of a vertical path shakes the screen for kinds 6
                        // and 7 on screen; a horizontal arrival settles with no shake.
                        if ((this.kind == 7 || this.kind == 6) && SpriteManager.isOnScreen(this.posX, this.posY, this.bodyWidth, this.bodyHeight, 36)) {
                            GameCanvas.shake = 8;
                        }

                        this.setState((byte) 28);
                    }
                } else if (this.posX != targetX) {
                    if (this.posX < targetX) {
                        if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1 + moveStep, this.posY, this.bodyWidth - 2, this.bodyHeight, false, true)) {
                            this.posX = Math.min(this.posX + moveStep, targetX);
                        } else {
                            this.posX = LevelMap.hitLeft;
                            if (this.kind == 4) {
                                // Blocked on a horizontal return, kind 4 goes back to the far-end
                                // wait, which after its delay starts this state again.
                                this.setState((byte) 36);
                            }
                        }

                        if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                            Hero.stage.movePlayer(Hero.stage.player, moveStep, 0, false);
                        }
                    } else {
                        if (Hero.stage.checkSpriteCollision(this, this.posX - this.bodyWidth / 2 + 1 - moveStep, this.posY, this.bodyWidth - 2, this.bodyHeight, false, false)) {
                            this.posX = Math.max(this.posX - moveStep, targetX);
                        } else {
                            this.posX = LevelMap.hitRight;
                            if (this.kind == 4) {
                                this.setState((byte) 36);
                            }
                        }

                        if (!this.attacking && Hero.stage.player.posY == this.posY - this.bodyHeight && Hero.stage.player.posX > this.posX - this.bodyWidth / 2 - 10 && Hero.stage.player.posX < this.posX + this.bodyWidth / 2 + 10) {
                            Hero.stage.movePlayer(Hero.stage.player, -moveStep, 0, false);
                        }
                    }
                } else {
                    this.setState((byte) 28);
                }
                break;
            }
            case 38:
                // This state only counts ticks and sets kind 9's sequence; nothing here leaves it.
                ++this.stateTime;
                if (this.kind == 9) {
                    this.setSequence(24);
                }
                break;
            case 41:
                // The timer stops at 20, so the hint is hidden and message 31 shown once, ten
                // ticks after the state starts.
                if (this.stateTime == 10) {
                    GameCanvas.showKeyHint = false;
                    GameCanvas.showMessage(31);
                }

                if (this.kind == 19) {
                    this.setSequence(3);
                }

                if (this.isLastFrame()) {
                    this.resetTimer(0);
                }

                if (this.stateTime < 20) {
                    ++this.stateTime;
                }
                break;
            default:
                break;
        }

        // Runs after the sequence for this tick has been chosen, so the new sequence's frame
        // advances at once.
        this.advanceFrame();
    }

    public final void tick() {
        this.update();
    }
}
