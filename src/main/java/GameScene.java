import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene{
  static byte sceneId = 0;
  static byte stageLevel = 0;
  private static final short SCREEN_W = 240;
  private static final short SCREEN_H = 320;
  // each entry: {x, y, effect type, mode, current frame}
  private static Vector flyEffects;
  private static Vector pendingCommands;
  private static byte phase;
  private static byte phaseTimer  = 0;
  private static boolean phaseDone;
  private GameCanvas host;
  Hero player;
  private Enemy enemies[];
  LevelMap camera;
  public static boolean cameraBusy;
  ObjectLayer stage;
  private static int checkpoints[][];
  private static int events[][];
  static int score= 0;
  private static short playerScreenX;
  private static short playerScreenY;
  private static byte shakeTimer = 0;
  boolean visitedRoads[];
  byte gaugeValue;
  static byte eventCount;
  static byte rescueCount;
 
  private static Animation effectAnim;
  private static Animation smogAnim;

 
  public GameScene(int screenW, int screenH){
    this.host = GameCanvas.instance;
    this.camera = new LevelMap(SCREEN_W, SCREEN_H, this);
    this.player = new Hero(this);
    this.stage = new ObjectLayer(this);
  }

  
  public final void render(Graphics g, boolean tickPlayer) {
    
    this.camera.paint(g);

    ObjectLayer objectLayer = this.stage;
    // Dead sprites are unlinked lazily: the head drops directly, any other node through its
    // predecessor, which also updates in the same pass.
    for(Creature ld = objectLayer.firstSprite; ld != null; ld = ld.next) {
      if(ld.dead && ld.equals(objectLayer.firstSprite)) {
        objectLayer.firstSprite = ld.next;
      }else {
        ld.update();
        if(ld.next != null && ld.next.dead) {
          ld.next = ld.next.next;
        }
      }
    }

    if(objectLayer.sprites != null) {
      for(int i = 0; i < objectLayer.sprites.length; i++) {
        objectLayer.sprites[i].update();
        if(objectLayer.sprites[i].kind == 9 &&
            objectLayer.sprites[i].isState((byte)38) &&
            objectLayer.sprites[i].attacking2) {
          for(int j = 0; j < objectLayer.sprites.length; j++) {
            if(i != j && objectLayer.sprites[j].kind == 5 &&
                objectLayer.sprites[i].subtype == objectLayer.sprites[j].subtype) {
              objectLayer.sprites[j].attacking2 = true;
              objectLayer.sprites[j].targetEffect = objectLayer.sprites[i];
            }
          }

        }

      }

    }

    if(objectLayer.items != null) {
      for(int i = 0; i < objectLayer.items.length; i++) {
        objectLayer.items[i].getAnimation().update();
      }

    }

    // Projectile list: each node ticks first. A dead or stopped head is popped, any other node
    // through its predecessor, and a stopped one moves to the sprite list in state 1.
    Creature ld1 = objectLayer.tail;
    while(ld1 != null) {
      ld1.tick();
      if((ld1.dead || ld1.stopped) && ld1.equals(objectLayer.tail)) {
        objectLayer.tail = ld1.next;
        if(ld1.stopped) {
          objectLayer.addSprite(ld1);
          ld1.setState((byte)1);
        }

        ld1 = objectLayer.tail;
        continue;
      }

      Creature ld2 = ld1.next;
      if(ld2 != null && (ld2.dead || ld2.stopped)) {
        ld1.next = ld2.next;
        if(ld2.stopped) {
          objectLayer.addSprite(ld2);
          ld2.setState((byte)1);
        }
      }

      ld1 = ld1.next;
    }
    // counters rows: [0],[1] spawn point, [2]..[4] passed to configure, [3] also the limit for
    // [6], [5] delay counter, [6] a count that is clamped to 0 if negative.
    if(ObjectLayer.counters != null) {
      for(int i = 0; i < ObjectLayer.counters.length; i++) {
        int j4 = ObjectLayer.counters[i][6];
        int l6 = ObjectLayer.counters[i][3];
        if(j4 < 0) {
          j4 = ObjectLayer.counters[i][6] = 0;
        }
        // Spawns a stone only when the count is under the limit, no sprite overlaps the 30x30
        // spawn box, the player is clear of the 32x32 box, and [5] has passed 20. Short-circuit
        // means [5] advances only while the other tests pass, so after a reset the 22nd such frame
        // spawns.
        if(j4 < l6 && objectLayer.host.checkSpriteCollision(null, ObjectLayer.counters[i][0] - 15,
            ObjectLayer.counters[i][1], 30, 30, false, false) &&
            !SpriteManager.rectOverlaps(ObjectLayer.counters[i][0] - 16, ObjectLayer.counters[i][1], 32, 32,
            objectLayer.host.player.posX - 15, objectLayer.host.player.posY, 30, 30) &&
            ObjectLayer.counters[i][5]++ > 20) {
          Creature ld8 = new Creature(objectLayer.host, 66);
          ld8.copyFrom(ObjectLayer.stoneAnim);
          ld8.setLayer(80);
          // The row index is passed so the stone is tied to its counters row.
          ld8.configure(ObjectLayer.counters[i][0], ObjectLayer.counters[i][1],
              ObjectLayer.counters[i][2], ObjectLayer.counters[i][3], ObjectLayer.counters[i][4], i);
          objectLayer.addSprite(ld8);
          ObjectLayer.counters[i][5] = 0;
        }
      }

    }
    if(this.enemies != null) {
      for(int k1 = 0; k1 < this.enemies.length; k1++) {
        if(this.enemies[k1] != null) {
          this.enemies[k1].tick();
        }
      }
    }
    if(tickPlayer) {
      this.player.tick();
    }
    int k = camera.scrollX + 3;
    int y = camera.scrollY + 3;
    int x = k;
    
    SpriteManager.addFrame(67, x, y, 20, 0, 2100);
    SpriteManager.drawNumber(62, Hero.lives, x + 30, y + 2, 4, 0, 11);
    SpriteManager.drawNumber(62, Hero.comboStep, x + 82, y + 2, 4, 0, 11);
    SpriteManager.drawNumber(62, Hero.totalHits, x + 131, y + 4, 4, 0, 11);
    // The gauge drains 2 per frame toward health but jumps up at once. Health 0 forces 0 because a
    // drain from 1 would reach -1.
    if(this.gaugeValue > this.player.health) {
      this.gaugeValue -= 2;
    } else if(this.gaugeValue < this.player.health) {
      this.gaugeValue = (byte)this.player.health;
    }
    if (this.player.health == 0) {
    	this.gaugeValue = 0;
    }
    if(this.gaugeValue != 0) {
      // Full gauge 100 is a 72 px bar; gauge 50 draws 36 px.
      SpriteManager.addRect(x + 23, y + 14, (72 * (short)this.gaugeValue) / 100, 1, true, 20, 0xfb5473, 2102);
    }
    if(Hero.disabled) {
      SpriteManager.addFrame(44, x + 2, y + 20, 20, 0, 2100);
    }

    // Walks backward so removeElementAt does not skip the next entry. An effect is removed one
    // frame before its sequence's last frame.
    for(int i3 = flyEffects.size() - 1; i3 >= 0; i3--) {
      int ai[] = (int[])flyEffects.elementAt(i3);
      switch(ai[2]) {
      case 0: {
        Animation bullet = ObjectLayer.gemAnim;
        bullet.setPosition(ai[0], ai[1]);
        bullet.setSequence(4);
        bullet.setFrame(ai[4]);
        bullet.setLayer(1000);
        bullet.update();
        ai[4]++;
        if(ai[4] >= bullet.frames[4].length - 1)
          flyEffects.removeElementAt(i3);
        break; }

      case 1: {
        Animation gem = ObjectLayer.gemAnim;
        gem.setPosition(ai[0], ai[1]);
        gem.setSequence(5);
        gem.setFrame(ai[4]);
        gem.setLayer(1000);
        gem.update();
        ai[4]++;
        if(ai[4] >= gem.frames[5].length - 1)
          flyEffects.removeElementAt(i3);
        break; }
      case 3: {
        byte byte0 = 0;
        // Smoke mode 4 plays sequence 0, every other mode sequence 1.
        if(ai[3] == 4)
          byte0 = 0;
        else
          byte0 = 1;
        Animation smog = smogAnim;
        smog.setPosition(ai[0], ai[1]);
        smog.setSequence(byte0);
        smog.setFrame(ai[4]);
        smog.setLayer(1000);
        smog.update();
        ai[4]++;
        if(ai[4] >= smog.frames[byte0].length - 1)
          flyEffects.removeElementAt(i3);
        break; }

     case 4: {
        // screen-relative effect, offset by the camera
        Animation burst = effectAnim;
        burst.setPosition(ai[0] + camera.scrollX, ai[1] + camera.scrollY);
        burst.setSequence(0);
        burst.setFrame(ai[4]);
        burst.setLayer(4000);
        burst.update();
        ai[4]++;
        if(ai[4] >= burst.frames[0].length - 1)
          flyEffects.removeElementAt(i3);
        break; }
      }
    }

  }

  public final void updateGame() {
    boolean atCheckpoint = false;
    // Only the last checkpoint ends the stage; after sortByX it is the rightmost. Touching it
    // holds the player in state 7 and skips the rest of the update.
    if(checkpoints != null) {
      int last = checkpoints.length - 1;
      atCheckpoint = SpriteManager.rectOverlaps(
          player.posX, player.posY, player.pauseTimer, player.bodyHeight,
          checkpoints[last][0], checkpoints[last][1], 30, 50);
    }
    if(atCheckpoint) {
      if (this.player.state != 7){
        this.player.setState((byte)7);
      }
      this.player.computeBounds();
      return;
    }
    this.player.computeBounds();

    if(this.enemies != null) {
      for(int i = 0; i < this.enemies.length; i++) {
        if(this.enemies[i] != null) {
          this.enemies[i].computeBounds();
        }
      }
    }
    ObjectLayer objectLayer = this.stage;
    for(Creature ld = objectLayer.firstSprite; ld != null; ld = ld.next) {
      ld.computeBounds();
    }
    if(objectLayer.sprites != null) {
      for(int i = 0; i < objectLayer.sprites.length; i++) {
        objectLayer.sprites[i].computeBounds();
      }
    }
    Creature ld1;
    for(ld1 = objectLayer.tail; ld1 != null; ld1 = ld1.next) {
      // Projectiles leaving the visible horizontal span are unregistered instead of updated.
      if(ld1.posX < objectLayer.host.camera.scrollX || ld1.posX > objectLayer.host.camera.scrollX + objectLayer.host.camera.screenWidth) {
        ld1.unregister();
      } else {
        ld1.computeBounds();
      }
    }
    if(objectLayer.items != null) {
      for(int i = 0; i < objectLayer.items.length; i++) {
        objectLayer.items[i].update();
      }
    }
    if(!phaseDone && phase == 1 && --phaseTimer <= 0) {
      phase = 2;
      phaseDone = true;
    }
    int l4;
    int focusY;
    // In moto form the player is kept 20 px left of centre, at x 100 of 240.
    if(Hero.isMotoForm) {
      l4 = SCREEN_W / 2 - 20;
      focusY = SCREEN_H / 2;
    } else {
      l4 = SCREEN_W / 2;
      focusY = SCREEN_H / 2;
    }
    playerScreenX = (short)player.posX;
    playerScreenY = (short)(player.posY - player.bodyHeight / 2);
    cameraBusy = true;
    if(this.followCamera(playerScreenX, playerScreenY, l4, focusY)) {
      cameraBusy = false;
    }
    GameScene scene = this;
    if(stage != null && scene.stage.items != null) {
      int k2 = scene.stage.items.length;
      for(int i = 0; i < k2; i++) {
        FallingItem item = scene.stage.items[i];
        int kind = item.getKind();
        // Pickups apply only while both the player and the item are looping and active.
        if(!scene.player.isLooping() || !scene.player.canMove || !item.getAnimation().isLooping() || !item.isActive()){
         } else if (item.getAnimation().getBounds().intersects(scene.player.getBounds())) {
            switch(kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            default:
              break;

            case 11:
              Hero.comboStep++;
              eventCount++;
              // Extra life threshold grows by 5 per level: 20 at level 0, 25 at level 1. Reaching
              // it raises the level and clears comboStep.
              if(Hero.comboStep == 20 + 5 * stageLevel) {
                stageLevel++;
                Hero.lives++;
                Hero.comboStep = 0;
                // Effect type 4 uses screen coordinates, so (36, 12) is fixed on the HUD.
                addEffect(36, 12, 4, 0);
              }
              addEffect(item.getAnimation().posX, item.getAnimation().posY, 0, 0);
              item.getAnimation().resetTimer(0);
              break;

            case 15:
              // Hazard kinds 15, 16 and 17 deal 30, 20 and 24. Moto form, state 9 and a nonzero
              // cooldown all ignore them.
              if(!Hero.isMotoForm) {
                if(!scene.player.isState((byte)9) && Hero.cooldown == 0) {
                	scene.player.takeDamage(30);
                }
              }
              break;

            case 16:
              if(!Hero.isMotoForm) {
                if(!scene.player.isState((byte)9) && Hero.cooldown == 0) {
                	scene.player.takeDamage(20);
                }
              }
              break;

            case 17:
              if(!Hero.isMotoForm) {
                if(!scene.player.isState((byte)9) && Hero.cooldown == 0) {
                	scene.player.takeDamage(24);
                }
              }
              break;

            case 18:
              if(!Hero.disabled) {
                Hero.disabled = true;
              }
              addEffect(item.getAnimation().posX, item.getAnimation().posY, 1, 0);
              item.getAnimation().resetTimer(0);
              break;
            }
         }
      }

    }
    updateItems();
    GameScene gamescene1 = this;
    if(this.enemies != null) {
      for(int i = 0; i < gamescene1.enemies.length; i++) {
        if(gamescene1.enemies[i] != null && gamescene1.enemies[i].canMove && gamescene1.enemies[i].isLooping()) {
          if(gamescene1.player.isLooping() && gamescene1.player.canMove && Hero.cooldown == 0 && !gamescene1.player.attacking && (gamescene1.enemies[i].getBounds().intersects(gamescene1.player.getBounds()))) {        
            // On foot, contact costs the enemy's damage. In moto form the enemy is knocked out
            // instead and kind2 12 or 13 scores 20 or 30.
            if(!Hero.isMotoForm) {
                gamescene1.player.takeDamage(gamescene1.enemies[i].altitude);
            } else {
              if(gamescene1.enemies[i].kind2 == 12) {
                Hero.totalHits += 20;
              } else if(gamescene1.enemies[i].kind2 == 13) {
                Hero.totalHits += 30;
              }
              gamescene1.enemies[i].facing = 4;
              gamescene1.enemies[i].setState((byte)9);
            }
          }
          // Kind2 14 ignores projectiles. Otherwise the first projectile hit stops and the enemy
          // is pushed 5 px away from it.
          if(gamescene1.enemies[i].kind2 != 14 && gamescene1.stage.tail != null) {
            Creature creature = gamescene1.stage.tail;
            for(; creature != null; creature = creature.next) {
              if(gamescene1.enemies[i].getBounds().intersects(creature.getBounds())) {
                creature.stopped = true;
                gamescene1.enemies[i].setState((byte)9);
                if(gamescene1.enemies[i].posX < creature.posX) {
                  gamescene1.enemies[i].facing = 4;
                  gamescene1.enemies[i].posX += 5;
                } else {
                  gamescene1.enemies[i].facing = 3;
                  gamescene1.enemies[i].posX -= 5;
                }
                if(gamescene1.enemies[i].kind2 == 12) {
                  Hero.totalHits += 20;
                } else if(gamescene1.enemies[i].kind2 == 13) {
                  Hero.totalHits += 30;
                }
                break;
              }
            }

          }
        }
      }

    }
    GameScene gamescene2 = this;
    if(events != null) {
      for(int i = 0; i < events.length; i++) {
        // events rows: {x, y, armed flag, hint id, message or -1}. Setting [2] to -1 fires each
        // event once until resetEvents re-arms it.
        if (!gamescene2.player.attacking && events[i][2] != -1){
          if(SpriteManager.rectOverlaps(gamescene2.player.posX - (gamescene2.player.pauseTimer / 2), gamescene2.player.posY, gamescene2.player.pauseTimer, gamescene2.player.bodyHeight,
              events[i][0] - 5, events[i][1], 10, 10)) {
            events[i][2] = -1;
            host.keyHintId = (byte)events[i][3];
            if(events[i][4] != -1) {
              GameCanvas.showMessage(events[i][4]);
            } else {
              host.showKeyHint = true;
            }
          }
        }
      }

    }
  }

  /**
   * Eases the camera toward putting world point (i, j) at screen offset (k, l). Returns true once
   * neither axis moved by 2 px or more, which is what ends the settling loop in setState step 20.
   */
  public final boolean followCamera(int i, int j, int k, int l) {
    int i1 = Hero.maxSpeed + 5;
    int l1 = Hero.maxSpeed + 5;
    int i2 = camera.scrollX;
    int j2 = camera.scrollY;
    // Closes a quarter of the X gap per call, capped at Hero.maxSpeed + 5. Example: gap 40 and
    // maxSpeed 6 gives min(11, 10) = 10. A gap of 2 px or less snaps exactly.
    int k2 = i - (camera.scrollX + k);
    if(Math.abs(k2) <= 2) {
      camera.scrollX = i - k;
    } else {
      if(k2 > 0) {
        camera.scrollX += Math.min(i1, Math.abs(k2 / 4));
      }
      if(k2 < 0) {
        camera.scrollX -= Math.min(i1, Math.abs(k2 / 4));
      }
    }
    // screen shake alternates the offset every frame
    if(shakeTimer > 0) {
      if(shakeTimer % 2 == 0) {
        camera.scrollX = (short)(camera.scrollX + 1);
      } else {
        camera.scrollX = (short)(camera.scrollX - 1);
      }
    }
    // Max is applied before min, so when the map is narrower than the screen the upper bound wins
    // and scrollX can go negative.
    camera.scrollX = (short)Math.max(camera.scrollX, 0);
    camera.scrollX = (short)Math.min(camera.scrollX, camera.mapWidth - camera.screenWidth);
    // Y closes a third of its gap, with the same cap, and snaps when under 2 px.
    k2 = j - l - camera.scrollY;
    if(Math.abs(k2) < 2) {
      camera.scrollY = j - l;
    } else {
      if(k2 > 0) {
        camera.scrollY += Math.min(l1, Math.abs(k2 / 3));
      }
      if(k2 < 0) {
        camera.scrollY -= Math.min(l1, Math.abs(k2 / 3));
      }
    }
    // shakeTimer is decremented only here, so the X shake above saw the same parity this frame.
    // The Y shake step of 2 alone fails the settle test, so while shaking the result can stay
    // false.
    if(shakeTimer > 0) {
      if(shakeTimer % 2 == 0) {
        camera.scrollY = (short)(camera.scrollY + 2);
      } else {
        camera.scrollY = (short)(camera.scrollY - 2);
      }
      shakeTimer--;
    }
    // Y may scroll up to a full screen height above the map top.
    camera.scrollY = (short)Math.max(camera.scrollY, -320);
    camera.scrollY = (short)Math.min(camera.scrollY, camera.mapHeight - 320);
    if(Math.abs(i2 - camera.scrollX) < 2 && Math.abs(j2 - camera.scrollY) < 2) {
      return true;
    }
    return false;
  }

  
  /**
   * Returns false when the box (i, j, k, l) is blocked by a sprite, true otherwise. On any
   * overlap, camera.unusedA..unusedD get the hit box's left, right, top and bottom; movePlayer
   * reads them after a false result. The box is anchored at its bottom edge, so top = posY -
   * height.
   */
  public final boolean checkSpriteCollision(Hero attacker, int i, int j, int k, int l, boolean flagA, boolean flagB) {
    // True only when the mover is the player, who gets the full sprite width. Other movers test
    // against a box 2 px narrower, shifted 1 px right.
    boolean isOther = attacker != null && attacker.equals(player);
    ObjectLayer objectLayer = this.stage;
    boolean flag2 = objectLayer.firstSprite != null;
    if(flag2) {
      for(Creature ld = this.stage.firstSprite; ld != null; ld = ld.next) {
        if(!ld.canMove) {
          continue;
        }
        int i1 = ld.pauseTimer + (isOther ? 0 : -2);
        short word1 = ld.bodyHeight;
        int j1 = ld.posX - i1 / 2 + (isOther ? 0 : 1);
        int k1 = ld.posY;
        if(attacker != null && attacker.pendingDash && attacker.posX == ld.posX && attacker.posY == ld.posY) {
          continue;
        }
        if(SpriteManager.rectOverlaps(i, j, k, l, j1, k1, i1, word1)) {
          this.camera.unusedA = (short)j1;
          this.camera.unusedB = (short)(j1 + i1);
          this.camera.unusedC = (short)(k1 - word1);
          this.camera.unusedD = (short)k1;
          if(isOther && flagA) {
            player.target = ld;
          }
          // With flagB false any overlap blocks. With flagB true a sprite blocks only while the
          // mover's feet are above its top + 4 (player) or + 1 (others). Sprites can therefore be
          // landed on from above and passed through from inside.
          if(!flagB) {
            return false;
          }
          if(isOther) {
            if(attacker.posY < this.camera.unusedC + 4) {
              return false;
            }
          } else if(attacker.posY < this.camera.unusedC + 1) {
            return false;
          }
        }
      }

    }
    boolean flag3 = objectLayer.sprites != null;
    if(flag3) {
      for(int l1 = 0; l1 < this.stage.sprites.length; l1++) {
        Player2 player2 = this.stage.sprites[l1];
        short word2 = player2.pauseTimer;
        int l2 = player2.bodyHeight - (attacker != null && attacker.invincible ? 1 : 0);
        int j2 = player2.posX - word2 / 2;
        int i3 = player2.posY;
        if(!player2.isLooping()) {
          continue;
        }
        // The player ignores kinds 4 and 5 in side checks and kind 9 always. Carried movers ignore
        // kind 9 and their own position twin.
        if(isOther && !flagB && (player2.kind == 4 || player2.kind == 5)) {
          continue;
        }
        if(attacker != null && attacker.invincible && attacker.posX == player2.posX && attacker.posY == player2.posY) {
          continue;
        }
        if(isOther && player2.kind == 9) {
          continue;
        }
        if(attacker != null && attacker.invincible && player2.kind == 9) {
          continue;
        }
        if(SpriteManager.rectOverlaps(i, j, k, l, j2, i3, word2, l2)) {
          this.camera.unusedA = (short)(j2 + (isOther ? -1 : 0));
          this.camera.unusedB = (short)(j2 + word2);
          this.camera.unusedC = (short)(i3 - l2);
          this.camera.unusedD = (short)i3;
          // An invincible mover touching a sprite in state 1 either triggers a kind 9 sprite or
          // grabs one whose tag matches its kind. A grab returns true (not blocked) and puts the
          // player into state 39.
          if(attacker != null && attacker.pendingDash) {
            if(player2.isState((byte)1)) {
              if(player2.kind == 9 && !player2.attacking2) {
                attacker.setState((byte)6);
                player2.attacking2 = true;
              } else if(player2.subtype == attacker.kind && attacker.isState((byte)1)) {
                attacker.setState((byte)2);
                this.player.setState((byte)39);
                attacker.targetEffect = this.stage.sprites[l1];
                return true;
              }
            }
            if(!flagB) {
              return false;
            }
            if(attacker.posY < this.camera.unusedC + 4) {
              return false;
            }
          }
          if(!flagB) {
            return false;
          }
          if(isOther) {
            if(attacker.posY < this.camera.unusedC + 4) {
              return false;
            }
          } else if(attacker.posY < this.camera.unusedC + 1) {
            return false;
          }
        }
      }

    }
    return true;
  }

  /**
   * A point in a type 16 or 192 cell blocks only within the top 8 px of that cell. Example:
   * cellHeight 16, j = 37 gives cell top 32, and 37 < 40 blocks. A deeper point passes.
   */
  private boolean canMoveTo(int i, int j) {
    if(!this.camera.hasCollisionType(i, j, 16) && !this.camera.hasCollisionType(i, j, 192)) {
      return true;
    }
    this.camera.unusedA = (short)(i / this.camera.cellWidth * this.camera.cellWidth);
    this.camera.unusedB = (short)(this.camera.unusedA + this.camera.cellWidth);
    this.camera.unusedC = (short)(j / this.camera.cellHeight * this.camera.cellHeight);
    this.camera.unusedD = (short)(this.camera.unusedC + this.camera.cellHeight);
    if(j < this.camera.unusedC + 8) {
      return false;
    }
    return true;
  }

  /**
   * Only type 16 blocks here, anywhere in the cell. On a block the cell edges go to
   * unusedA..unusedD for the caller to snap against.
   */
  public final boolean isPassable(int i, int j) {
    if(this.camera.hasCollisionType(i, j, 16)) {
      this.camera.unusedA = (short)(i / this.camera.cellWidth * this.camera.cellWidth);
      this.camera.unusedB = (short)(this.camera.unusedA + this.camera.cellWidth);
      this.camera.unusedC = (short)(j / this.camera.cellHeight * this.camera.cellHeight);
      this.camera.unusedD = (short)(this.camera.unusedC + this.camera.cellHeight);
      return false;
    }
    return true;
  }

  /**
   * Moves hero by (dx, dy) against tiles and sprites, snapping to the blocking edge. Returns true
   * if the position changed. flag true skips the final clamp to the map.
   */
  public final boolean movePlayer(Hero hero, int dx, int dy, boolean flag) {
    int oldX = hero.posX;
    int oldY = hero.posY;
    boolean isPlayer = false;
    boolean flag2 = false;
    int i1 = hero.posX;
    int j1 = hero.pauseTimer;
    if(hero.equals(player)) {
      isPlayer = true;
      if(Hero.isMotoForm) {
        j1 -= 20;
      }
    } else if(hero.pendingDash) {
      j1 -= 2;
    } else if(hero.pendingHit) {
      flag2 = true;
    }
    // l1 is the half width used for edge probes. The player loses 20 px of width in moto form and
    // invincible movers lose 2.
    int l1 = j1 / 2;
    // vertical movement is checked in two half steps
    if(dy > 0) {
      int k2 = 0;
      for(int l3 = 0; l3 < 2; l3++) {
        if(!canMoveTo(i1, hero.posY + dy / 2 + k2)) {
          // unusedC is the top of whatever blocked, so the feet land on it.
          hero.posY = this.camera.unusedC;
          hero.endAttack();
          break;
        }
        if(!canMoveTo(i1 - (j1 / 2) + (isPlayer ? (((hero.facing == 4) ? 8:0)):0 ), hero.posY + dy / 2 + k2)) {
          hero.posY = this.camera.unusedC;
          hero.endAttack();
          break;
        }
        if(!canMoveTo(i1 + (j1 / 2) + (isPlayer ? ((hero.facing != 3) ? -8 :0): 0), hero.posY + dy / 2 + k2)) {
          hero.posY = this.camera.unusedC;
          hero.endAttack();
          break;
        }
        if(!checkSpriteCollision(hero, hero.posX - l1 + (isPlayer ? (hero.facing == 4 ? 8:0):0), hero.posY + dy / 2 + k2,
            hero.pauseTimer + (isPlayer ? hero.facing == 4 ? -8 : -8 : 0), hero.bodyHeight, false, true)) {
          hero.posY = this.camera.unusedC;
          hero.endAttack();
          break;
        }
        k2 += dy / 2;
        if(l3 == 1) {
          hero.posY += k2;
          if(isPlayer) {
            player.requestGuard();
          }
          if(isPlayer) {
            // The player's camera follows the fall directly so followCamera does not lag behind
            // it.
            this.camera.scrollY += k2;
          }
        }
      }

    } else if(dy < 0) {
      if(!isPassable(i1, hero.posY + dy / 2 - hero.bodyHeight)) {
        // Upward moves check one point at head height and, when blocked, put the head at the
        // cell's bottom edge.
        hero.posY = this.camera.unusedD + hero.bodyHeight;
      } else {
        hero.posY += dy;
      }
    }
    if(dx != 0) {
      int l2 = 0;
      // Probes the leading edge at three heights (near the feet, mid-body, near the head), then
      // sprites. Odd dx loses 1 like dy.
      int l4 = dx <= 0 ? hero.posX - l1 : hero.posX + l1;
      for(int i5 = 0; i5 < 2; i5++) {
        if(!isPassable(l4 + l2, hero.posY - 2)) {
        	// The player and sliding movers are pushed out by overlap side; others by movement
        	// direction.
        	if (isPlayer || flag2) {
	            if (hero.posX + l1 > this.camera.unusedB) {
	              hero.posX = this.camera.unusedB + l1;
	            } else if (hero.posX - l1 < this.camera.unusedA) {
	              hero.posX = this.camera.unusedA - l1 - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.unusedB + l1;
                } else if (dx > 0) {
                    hero.posX = this.camera.unusedA - l1 - 1;
                }
        	}
	          if(isPlayer) {
	            hero.requestGuard();
	          }
	          hero.keepAnimating = false;
          break;
        }
        if(!isPassable(l4 + l2, hero.posY - hero.bodyHeight / 2)) {
        	if (isPlayer || flag2) {
	            if (hero.posX + l1 > this.camera.unusedB) {
	              hero.posX = this.camera.unusedB + l1;
	            } else if (hero.posX - l1 < this.camera.unusedA) {
	              hero.posX = this.camera.unusedA - l1 - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.unusedB + l1;
                } else if (dx > 0) {
                    hero.posX = this.camera.unusedA - l1 - 1;
                }
        	}
	          if(isPlayer) {
	            player.requestGuard();
	          }
	          hero.keepAnimating = false;
          break;
        }
        if(!isPassable(l4 + l2, hero.posY - hero.bodyHeight + 2)) {
        	if (isPlayer || flag2) {
	            if (hero.posX + l1 > this.camera.unusedB) {
	              hero.posX = this.camera.unusedB + l1;
	            } else if (hero.posX - l1 < this.camera.unusedA) {
	              hero.posX = this.camera.unusedA - l1 - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.unusedB + l1;
                } else if (dx > 0) {
                    hero.posX = this.camera.unusedA - l1 - 1;
                }
        	}
          if(isPlayer) {
            player.requestGuard();
          }
          hero.keepAnimating = false;
          break;
        }
        if(!checkSpriteCollision(hero, (hero.posX + (dx > 0 ? 3:0)) - l1 + l2 + (isPlayer ? (hero.facing == 4 ? 8:0):0), hero.posY - 2,
            hero.pauseTimer + (isPlayer ? hero.facing == 4 ? -8 : -8 : 0) - 3, hero.bodyHeight - 3, false, false)) {
        	if (isPlayer || flag2) {
	            if (hero.posX + l1 > this.camera.unusedB) {
	              hero.posX = this.camera.unusedB + l1;
	            } else if (hero.posX - l1 < this.camera.unusedA) {
	              hero.posX = this.camera.unusedA - l1 - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.unusedB + l1;
                } else if (dx > 0) {
                    hero.posX = this.camera.unusedA - l1 - 1;
                }
        	}
	          if(isPlayer) {
	            player.requestGuard();
	          }
	          hero.keepAnimating = false;
          break;
        }
        l2 += dx / 2;
        if(i5 == 1) {
          hero.posX += l2;
          hero.keepAnimating = true;
          if(isPlayer) {
            this.camera.scrollX += l2;
          }
        }
      }

    }
    // Keeps the hero's half width inside the map horizontally and lets it fall at most 100 px
    // below the map.
    if(!flag) {
      if(isPlayer && hero.posX < l1) {
        hero.keepAnimating = false;
      }
      hero.posX = (short)Math.max(l1, hero.posX);
      hero.posX = (short)Math.min(hero.posX, this.camera.mapWidth - l1);
      hero.posY = (short)Math.min(hero.posY, this.camera.mapHeight + 100);
    }
    return oldX != hero.posX || oldY != hero.posY;
  }

  public final void onKey(int i) {
    if(GameCanvas.scene == 10)
      player.onEvent(i);
  }

  /**
   * Each row is {x, y, type, a3, a4}. Every slot is filled, which hitsEnemy relies on since it
   * does not test for null.
   */
  private void loadEnemies(Vector vector) {
    this.enemies = null;
    int i = vector.size();
    if(this.enemies == null) {
      this.enemies = new Enemy[i];
    }
    for(int j = 0; j < i; j++) {
      int ai[] = (int[])vector.elementAt(j);
      int k = ai[0];
      int l = ai[1];
      int i1 = ai[2];
      int j1 = ai[3];
      int k1 = ai[4];
      this.enemies[j] = new Enemy(this);
      this.enemies[j].spawn(new int[] {
          k, l, i1, j1, k1
      });
    }

  }

  private void initObjects(String as[], int ai[][]) {
    System.out.println("物件初始化");
    Vector vector = new Vector();
    Vector vector1 = new Vector();
    Vector vector2 = new Vector();
    Vector vector3 = new Vector();
    Vector vector4 = new Vector();
    Vector vector5 = new Vector();
    for(int i = 0; i < ai.length; i++) {
      int j = ai[i][3];
      int k = ai[i][2];
      int l = ai[i][0];
      int i1 = ai[i][1];
      // The type code is characters 5 and 6 of each name. A shorter name or non-digits there
      // throws.
      int j1 = Integer.parseInt(as[i].substring(5, 7));
      int ai1[] = new int[5];
      ai1[0] = l;
      ai1[1] = i1;
      ai1[2] = j1;
      ai1[4] = j;
      ai1[3] = k;
      // Groups by code: 0-3 item data, 4-9 and 19 sprites, 11 and 15-18 falling items, 12-14
      // enemies, 20 checkpoints, 21 events. Other codes are dropped.
      if(j1 == 0 || j1 == 1 || j1 == 2 || j1 == 3) {
        vector.addElement(ai1);
      } else if(j1 == 6 || j1 == 7 || j1 == 5 || j1 == 9 || j1 == 4 ||
          j1 == 8 || j1 == 19) {
        vector1.addElement(ai1);
      } else if(j1 == 11 || j1 == 18 || j1 == 16 || j1 == 17 || j1 == 15) {
        vector2.addElement(ai1);
      } else if(j1 == 12 || j1 == 13 || j1 == 14) {
        vector3.addElement(ai1);
      } else if(j1 == 20) {
        vector4.addElement(ai1);
      } else if(j1 == 21) {
        vector5.addElement(ai1);
      }
    }

    stage.loadItemData(vector);
    stage.loadSprites(vector1);
    stage.loadItems(vector2, null);
    loadEnemies(vector3);
    checkpoints = toIntArray(vector4);
    if(checkpoints != null) {
      sortByX(checkpoints);
    }
    events = toIntArray(vector5);
    System.out.println("物件初始化...END");
  }

  /**
   * Kind 19 sprites use subtype as a message cooldown: it counts down each frame and resets to 0
   * once the player is over 40 px away.
   */
  private void updateItems() {
    if(this.stage.sprites != null) {
      for(int i = 0; i < this.stage.sprites.length; i++) {
        Player2 player2 = this.stage.sprites[i];
        int j = player2.pauseTimer + 4;
        short word0 = player2.bodyHeight;
        int i1 = player2.posX - j / 2 - 2;
        int k1 = player2.posY;
        if(player2.kind == 19) {
          if(player2.subtype > 0) {
            player2.subtype--;
          }
          if(Math.abs(this.player.posX - player2.posX) > 40) {
            player2.subtype = 0;
          }
        }
        if(SpriteManager.rectOverlaps(this.player.posX - (this.player.pauseTimer / 2), this.player.posY, this.player.pauseTimer,
            this.player.bodyHeight, i1, k1, j, word0)) {
          if(player2.kind == 9 && !player2.attacking2) {
            player2.attacking2 = true;
            // Triggering a kind 9 sprite ends the scan for this frame.
            break;
          }
          if(player2.isState((byte)1) && player2.kind == 19) {
            // While disabled, touching a kind 19 sprite rescues: it clears disabled, marks its
            // lane in visitedRoads and moves it to state 41.
            if(Hero.disabled) {
              Hero.disabled = false;
              rescueCount++;
              try {
                visitedRoads[player2.lane] = true;
              } catch(RuntimeException _ex) {
                System.out.println((new StringBuilder()).append("book[organTemp.roadID]~").append(player2.lane).toString());
                _ex.printStackTrace();
              }
              host.msgIndex = player2.lane;
              player2.setState((byte)41);
            } else if(player2.subtype == 0) {
              GameCanvas.showKeyHint = false;
              GameCanvas.showMessage(30);
              player2.subtype = 30;
            }
          }
        }
      }

    }
    Hero.inCombat = false;
    // Probes a 3 px strip on the facing side; flagA true records the touched sprite in
    // target.
    if(this.player.state != 33 && !checkSpriteCollision(this.player, this.player.posX +
        (this.player.facing != 4 ? -(this.player.pauseTimer / 2) - 3 : this.player.pauseTimer / 2), this.player.posY - 4, 3, this.player.bodyHeight - 4, true, false)) {
      if(this.player.target != null && this.player.target.isState((byte)1)) {
        Hero.inCombat = true;
        if(this.player.target.speed != -1 && this.player.target.kind != 0) {
          // Picks the attack command from which side the partner sprite (lane equal to the
          // target's speed) and the player lie on relative to the target.
          for(int j = 0; j < this.stage.sprites.length; j++) {
            if(this.player.target.speed != this.stage.sprites[j].lane) {
              continue;
            }
            if(this.player.target.posX < this.stage.sprites[j].posX) {
              if(this.player.posX < this.player.target.posX) {
                Hero.attackCmd = 0;
              } else {
                Hero.attackCmd = 3;
              }
            } else if(this.player.posX < this.player.target.posX) {
              Hero.attackCmd = 1;
            } else {
              Hero.attackCmd = 2;
            }
            break;
          }

        }
      }
      if(this.player.target != null && this.player.target.isState((byte)1) && this.player.target.kind == 0) {
        Hero.grabReady = true;
      }
    } else {
      Hero.grabReady = false;
      Hero.inCombat = false;
    }
    // States 32 and 33 end when the target reaches state 5 or either side stops animating. Ending
    // 33 also flips facing.
    if(this.player.state == 32) {
      if(this.player.target != null && (this.player.target.state == 5 || !this.player.target.keepAnimating ||
          !this.player.keepAnimating)) {
        this.player.setState((byte)1);
        this.player.target.setState((byte)1);
        this.player.target = null;
        Hero.inCombat = false;
      }
    } else if(this.player.state == 33 && this.player.target != null && (this.player.target.state == 5 ||
        !this.player.target.keepAnimating || !this.player.keepAnimating)) {
      this.player.setState((byte)1);
      this.player.target.setState((byte)1);
      this.player.target = null;
      Hero.inCombat = false;
      this.player.facing = (byte) (this.player.facing != 3 ? 3 : 4);
    }
  }

  /**
   * Any value but -1 re-arms an event.
   */
  public static void resetEvents() {
    if(events != null) {
      for(int i = 0; i < events.length; i++) {
        events[i][2] = 19;
      }

    }
  }

  public static void reset() {
    rescueCount = 0;
    score = 0;
    Hero.disabled = false;
    flyEffects.removeAllElements();
  }

  public static void queueCommand(int i) {
    pendingCommands.addElement(new Integer(i));
  }

  /**
   * Loads each queued image id in order, then empties the queue.
   */
  public static void flushCommands() {
    if(pendingCommands != null) {
      int i = pendingCommands.size();
      for(int j = 0; j < i; j++) {
        int k = ((Integer)pendingCommands.elementAt(j)).intValue();
        SpriteManager.getImage(k);
      }

      pendingCommands.removeAllElements();
    }
  }

  /**
   * Runs one loading step. Only step 20 returns true. sceneId 1, 5 and 8 select moto form.
   */
  public final boolean setState(int i) {
    int j = sceneId;
    if(sceneId == 1 || sceneId == 5 || j == 8) {
      Hero.isMotoForm = true;
    } else {
      Hero.isMotoForm = false;
    }
    this.host.gateOpened = false;
    this.host.paid = false;
    switch(i) {
    case 0:
    case 3:
    case 5:
    case 7:
    case 9:
    case 11:
    case 13:
    case 15:
    case 17:
    case 18:
    case 19:
    default:
      break;

    case 20:
      String s = TextResources.loadText("/script.txt", 1024, "script");
      TextResources.evict("/script.txt");
      Hero.maxSpeed = (byte)Integer.parseInt(TextResources.extractTag(s, "rolemove"));
      Hero.stepSpeed = (byte)Integer.parseInt(TextResources.extractTag(s, "jumpmove"));
      Player2.baseHeight = (byte)Integer.parseInt(TextResources.extractTag(s, "waittime"));
      Player2.moveStep = (byte)Integer.parseInt(TextResources.extractTag(s, "organspeed"));
      player.posX = (short)Integer.parseInt(TextResources.extractTag(s, "x"));
      player.posY = (short)Integer.parseInt(TextResources.extractTag(s, "y"));
      // A script x of 0 or less spawns at the first checkpoint, so the level needs at least one.
      if(player.posX <= 0) {
        player.posX = checkpoints[0][0];
        player.posY = checkpoints[0][1];
      }
      // move the camera until it has settled on the player
      for(; !followCamera(player.posX, player.posY - player.bodyHeight / 2, SCREEN_W / 2, SCREEN_H / 2););
      System.out.println(".......初始化完毕.......");
      return true;

    case 8:
      camera.setLevel(sceneId);
      break;

    case 16:
      try {
        flushCommands();
      }
      catch(Exception exception) {
        exception.printStackTrace();
      }
      break;

    case 2:
      camera.loadMap(sceneId);
      System.gc();
      break;

    case 6:
      this.camera.player = new Animation(true, 16, 5);
      this.camera.player.load("bird.ani");
      queueCommand(16);
      break;

    case 10:
      initObjects(this.camera.objectNames, this.camera.objects);
      this.camera.objectNames = null;
      this.camera.objects = null;
      queueCommand(62);
      queueCommand(4);
      queueCommand(5);
      queueCommand(67);
      queueCommand(37);
      break;

    case 4:
      effectAnim = new Animation(true, 26, 4000);
      effectAnim.load("effect3.ani");
      queueCommand(26);
      smogAnim = new Animation(true, 64, 50);
      smogAnim.load("smog.ani");
      queueCommand(64);
      this.host.keyAnim = new Animation(true, 43, 1000);
      this.host.keyAnim.load("key.ani");
      queueCommand(43);
      break;

    case 1: 
      // A fresh queue, so images queued by later steps are loaded at step 16.
      pendingCommands = new Vector();
      pendingCommands.removeAllElements();
      this.camera.release();
      this.player.dispose();
      this.stage.fall3Anim = this.stage.fall2Anim = this.stage.fall1Anim = this.stage.stoneAnim = this.stage.gemAnim = null;
      this.stage.tail = null;
      this.stage.items = this.stage.spareItems = null;
      this.stage.sprites = null;
      ObjectLayer.counters = null;
      this.stage.firstSprite = null;
      Enemy.releaseAnimations();
      this.host.releaseResources();
      // sceneId 0 starts a new game: level, roads, lives, combo and hits reset.
      if(sceneId == 0) {
        stageLevel = 0;
        visitedRoads = new boolean[8];
        for(int j2 = 0; j2 < visitedRoads.length; j2++)
          visitedRoads[j2] = false;

        Hero.lives = 3;
        Hero.comboStep = 0;
        Hero.totalHits = 0;
      }
      reset();
      eventCount = 0;
      rescueCount = 0;
      SpriteManager.clearImages();
      System.gc();
      break;

    case 12:
      this.player.initialize();
      this.gaugeValue = this.player.health;
      break;

    case 14:
      this.host.winAnim = new Animation(true, 68, 100);
      this.host.winAnim.load("win.ani");
      queueCommand(68);
      this.host.loseAnim = new Animation(true, 50, 100);
      this.host.loseAnim.load("lose.ani");
      queueCommand(50);
      this.host.loadBar = new Animation(true, 48, 3500);
      this.host.loadBar.load("load.ani");
      queueCommand(23);
      queueCommand(57);
      queueCommand(2);
      queueCommand(59);
      queueCommand(49);
      queueCommand(47);
      queueCommand(41);
      queueCommand(40);
      break;
    }
    return false;
  }
  
  /**
   * The enemy box is widened 3 px to the right.
   */
  public final boolean hitsEnemy(Creature flyWeapon) {
    if(this.enemies != null) {
      for(int i1 = 0; i1 < this.enemies.length; i1++) {
        if(this.enemies[i1].canMove && this.enemies[i1].isLooping() &&
            SpriteManager.rectOverlaps(flyWeapon.posX - flyWeapon.pauseTimer / 2, flyWeapon.posY, flyWeapon.pauseTimer,
            flyWeapon.bodyHeight, this.enemies[i1].posX - this.enemies[i1].pauseTimer / 2, this.enemies[i1].posY,
            this.enemies[i1].pauseTimer + 3, this.enemies[i1].bodyHeight)) {
          return true;
        }
      }

      return false;
    }
    return false;
  }
  
  static{
    byte[] levelTable = {2, 1, 0, 2, 2, 0, 3, 3, 3, 3, 3, 0, 4, 4, 4, 4, 0, 5, 5, 6};
    flyEffects = new Vector();
    pendingCommands = new Vector();
    cameraBusy = false;
  }
  public final void update(){
    this.player.checkAttackCancel();
  }

  /**
   * Entry layout {x, y, type, mode, frame}; playback starts at frame 0.
   */
  public static void addEffect(int x, int y, int type, int mode) {
    flyEffects.addElement(new int[] {x, y, type, mode, 0});
  }

  /**
   * The shot starts 10 px ahead in the facing direction and 4 px up, and is pushed at the head of
   * the projectile list.
   */
  public final void spawnShot(Hero actor) {
	    ObjectLayer objectLayer = this.stage;
	    int actorX = actor.posX;
	    int actorY = actor.posY - 4;
	    if (actor.facing == 4) {
	        actorX += 10;
	    } else if (actor.facing == 3) {
	        actorX -= 10;
	    }
	  
	    Creature ld = new Creature(objectLayer.host, 66);
	    ld.copyFrom(ObjectLayer.stoneAnim);
	    ld.useRelative = true;
	    ld.configure(actorX, actorY, 0, 0, 0, actor.grabbed);
	    ld.setState((byte)30);
	    ld.facing = actor.facing;
	    Creature ld1 = ld;
	    if(objectLayer.tail != null) {
	      ld1.next = objectLayer.tail;
	      objectLayer.tail = ld1;
	    } else {
	      objectLayer.tail = ld1;
	      ld1.next = null;
	    }
	  }

  /**
   * Null for a null or empty vector; rows are the vector's own arrays.
   */
  private static int[][] toIntArray(Vector vector) {
    int ai[][] = (int[][])null;
    if(vector == null || vector.size() == 0)
      return ai;
    ai = new int[vector.size()][];
    for(int i = 0; i < ai.length; i++)
      ai[i] = (int[])vector.elementAt(i);

    return ai;
  }

  /**
   * Exchange sort, ascending by x; findCheckpoint and the end test rely on this order.
   */
  private static void sortByX(int ai[][]) {
    for(int i = 0; i < ai.length; i++) {
      for(int j = i + 1; j < ai.length; j++)
        if(ai[i][0] > ai[j][0]) {
          int ai1[] = ai[i];
          ai[i] = ai[j];
          ai[j] = ai1;
        }

    }

  }

  /**
   * Returns the last checkpoint whose x is not above i. i must not lie left of the first
   * checkpoint, since index j - 1 would be -1. Past the last checkpoint the result stays {0, 0}.
   */
  public static int[] findCheckpoint(int i) {
    int ai[] = new int[2];
    for(int j = 0; j < checkpoints.length; j++) {
      if(i < checkpoints[j][0]) {
    	  int tempI = j - 1;
        ai[0] = checkpoints[tempI][0];
        ai[1] = checkpoints[tempI][1];
        break;
      }
    }
    return ai;
  }
}
