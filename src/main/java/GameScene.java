/*
 * Runs one playing level. A caller drives loadStep through numbered steps to build the map,
 * objects, enemies and images. After that, each frame updateGame advances state, collisions,
 * pickups and triggers, and render ticks every object list, the HUD and short-lived effects.
 * Movement goes through movePlayer, which probes tiles with canMoveTo and isPassable and sprites
 * with checkSpriteCollision. Each blocking probe writes the blocker's edges into
 * camera.hitLeft..hitBottom, and the caller reads them right after a false result. Static state
 * (checkpoints, events, the effect and image queues, score and rescue counters) is shared across
 * instances: loadStep step 1 and reset clear the counters and queues, and step 10 replaces
 * checkpoints and events.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene{
  /**
   * Level being loaded. loadStep reads it to pick the map and level and to set moto form (scenes
   * 1, 5 and 8). A value of 0 makes step 1 start a fresh game.
   */
  static byte sceneId = 0;
  /**
   * Number of combo thresholds passed. Each one raises the next threshold by 5, since a level up
   * needs 20 + 5 * stageLevel pickups of kind 11. Step 1 resets it only for sceneId 0.
   */
  static byte stageLevel = 0;
  private static final short SCREEN_W = 240;
  private static final short SCREEN_H = 320;
  // each entry: {x, y, effect type, mode, current frame}
  private static Vector flyEffects;
  /**
   * Image ids queued by load steps; flushCommands fetches them all in one pass.
   */
  private static Vector pendingCommands;
  /**
   * Only the countdown from phase 1 to phase 2 is handled here. updateGame decrements phaseTimer
   * while phase is 1 and phaseDone is false, then sets phase 2 once the timer reaches 0.
   */
  private static byte phase;
  private static byte phaseTimer  = 0;
  private static boolean phaseDone;
  private GameCanvas host;
  Hero player;
  /**
   * Filled by loadEnemies with one Enemy per record of codes 12 to 14. loadEnemies fills every
   * slot.
   */
  private Enemy enemies[];
  LevelMap camera;
  /**
   * updateGame sets it true each frame, then false once followCamera reports the camera settled.
   */
  public static boolean cameraBusy;
  ObjectLayer stage;
  /**
   * Rows of code 20 objects, sorted by x in initObjects. Overlapping the last row switches the
   * player to state 7 and cuts updateGame short. The first row is the start position when the
   * script gives none.
   */
  private static int checkpoints[][];
  /**
   * Rows {x, y, flag, hint id, message id} from code 21 objects. A flag of -1 marks a triggered
   * event, and resetEvents re-arms them all.
   */
  private static int events[][];
  static int score= 0;
  private static short playerScreenX;
  private static short playerScreenY;
  /**
   * Frames of screen shake left. followCamera jitters the scroll while it is positive and counts
   * it down once per call.
   */
  private static byte shakeTimer = 0;
  /**
   * Indexed by a kind 19 sprite's lane and set on a rescue. It is reallocated with 8 entries only
   * when step 1 loads sceneId 0.
   */
  boolean visitedRoads[];
  /**
   * Displayed health. render drains it toward player.health by 2 per frame.
   */
  byte gaugeValue;
  /**
   * Counts kind 11 pickups; step 1 clears it.
   */
  static byte eventCount;
  /**
   * Counts rescues made through kind 19 sprites; cleared by reset and step 1.
   */
  static byte rescueCount;
 
  private static Animation effectAnim;
  private static Animation smogAnim;

 
  public GameScene(int screenW, int screenH){
    this.host = GameCanvas.instance;
    this.camera = new LevelMap(SCREEN_W, SCREEN_H, this);
    this.player = new Hero(this);
    this.stage = new ObjectLayer(this);
  }

  
  /**
   * Ticks one frame in a fixed order: map, sprite list, sprite array, items, projectiles, counter
   * spawns, enemies, the player (only when tickPlayer is true), the HUD, then effects. g is handed
   * only to camera.paint; everything else goes through update, tick and SpriteManager calls.
   */
  public final void render(Graphics g, boolean tickPlayer) {
    
    this.camera.paint(g);

    ObjectLayer objectLayer = this.stage;
    // Each step removes at most the node right after the current one. A dead node directly behind
    // a removed one is therefore updated once more and only unlinked on a later frame.
    for(Creature creature = objectLayer.firstSprite; creature != null; creature = creature.next) {
      // A dead head is popped without being updated, and the loop continues with the new head.
      if(creature.dead && creature.equals(objectLayer.firstSprite)) {
        objectLayer.firstSprite = creature.next;
      }else {
        creature.update();
        if(creature.next != null && creature.next.dead) {
          creature.next = creature.next.next;
        }
      }
    }

    if(objectLayer.sprites != null) {
      for(int i = 0; i < objectLayer.sprites.length; i++) {
        objectLayer.sprites[i].update();
        // A kind 9 sprite in state 38 with attacking2 set passes that flag to every kind 5 sprite
        // with the same subtype. It also becomes their targetEffect, so subtype is what pairs
        // them.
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

    // Only each item's animation is advanced here. Item logic runs through items[i].update() in
    // updateGame.
    if(objectLayer.items != null) {
      for(int i = 0; i < objectLayer.items.length; i++) {
        objectLayer.items[i].getAnimation().update();
      }

    }

    // Projectile list: each node ticks first. A dead or stopped head is popped, any other node
    // through its predecessor, and a stopped one moves to the sprite list in state 1.
    Creature shot = objectLayer.tail;
    while(shot != null) {
      shot.tick();
      if((shot.dead || shot.stopped) && shot.equals(objectLayer.tail)) {
        objectLayer.tail = shot.next;
        if(shot.stopped) {
          objectLayer.addSprite(shot);
          shot.setState((byte)1);
        }

        shot = objectLayer.tail;
        continue;
      }

      Creature nextShot = shot.next;
      if(nextShot != null && (nextShot.dead || nextShot.stopped)) {
        shot.next = nextShot.next;
        if(nextShot.stopped) {
          objectLayer.addSprite(nextShot);
          nextShot.setState((byte)1);
        }
      }

      shot = shot.next;
    }
    // Each counters row holds the position in columns 0 and 1, the cap in 3, a frame timer in 5
    // and the live count in 6. A new stone spawns only when three things hold: the 30 x 30 spawn
    // box is free of sprites (the null mover makes any overlap block), the player is outside a 32
    // x 32 box there, and the timer has passed 20.
    if(ObjectLayer.counters != null) {
      for(int i = 0; i < ObjectLayer.counters.length; i++) {
        int liveCount = ObjectLayer.counters[i][6];
        int maxCount = ObjectLayer.counters[i][3];
        // A negative live count is written back as 0 before comparing.
        if(liveCount < 0) {
          liveCount = ObjectLayer.counters[i][6] = 0;
        }
        // The timer advances only while the earlier conditions hold, because && stops at the first
        // false one. Starting from 0, the checks see 0 to 20 and fail, so the 22nd qualifying
        // frame (seeing 21) spawns a stone and resets the timer to 0.
        if(liveCount < maxCount && objectLayer.host.checkSpriteCollision(null, ObjectLayer.counters[i][0] - 15,
            ObjectLayer.counters[i][1], 30, 30, false, false) &&
            !SpriteManager.rectOverlaps(ObjectLayer.counters[i][0] - 16, ObjectLayer.counters[i][1], 32, 32,
            objectLayer.host.player.posX - 15, objectLayer.host.player.posY, 30, 30) &&
            ObjectLayer.counters[i][5]++ > 20) {
          // Creature kind 66 copies the stone animation, receives the row's values and row index
          // i, and joins the sprite list.
          Creature stone = new Creature(objectLayer.host, 66);
          stone.copyFrom(ObjectLayer.stoneAnim);
          stone.setLayer(80);
          stone.configure(ObjectLayer.counters[i][0], ObjectLayer.counters[i][1],
              ObjectLayer.counters[i][2], ObjectLayer.counters[i][3], ObjectLayer.counters[i][4], i);
          objectLayer.addSprite(stone);
          ObjectLayer.counters[i][5] = 0;
        }
      }

    }
    if(this.enemies != null) {
      for(int i = 0; i < this.enemies.length; i++) {
        if(this.enemies[i] != null) {
          this.enemies[i].tick();
        }
      }
    }
    if(tickPlayer) {
      this.player.tick();
    }
    // The HUD is anchored 3 px inside the camera's top-left corner, in world coordinates, so it
    // follows the scroll.
    int k = camera.scrollX + 3;
    int y = camera.scrollY + 3;
    int x = k;
    
    SpriteManager.addFrame(67, x, y, 20, 0, 2100);
    SpriteManager.drawNumber(62, Hero.lives, x + 30, y + 2, 4, 0, 11);
    SpriteManager.drawNumber(62, Hero.comboStep, x + 82, y + 2, 4, 0, 11);
    SpriteManager.drawNumber(62, Hero.totalHits, x + 131, y + 4, 4, 0, 11);
    // The gauge falls 2 per frame toward health but jumps up at once. For example, a gauge of 51
    // with health 50 drops to 49, and the next frame raises it to 50.
    if(this.gaugeValue > this.player.health) {
      this.gaugeValue -= 2;
    } else if(this.gaugeValue < this.player.health) {
      this.gaugeValue = (byte)this.player.health;
    }
    // At 0 health the bar empties at once instead of draining.
    if (this.player.health == 0) {
    	this.gaugeValue = 0;
    }
    if(this.gaugeValue != 0) {
      // Width scales a gauge of 100 to 72 px, so a gauge of 50 draws 36 px.
      SpriteManager.addRect(x + 23, y + 14, (72 * this.gaugeValue) / 100, 1, true, 20, 0xfb5473, 2102);
    }
    if(Hero.disabled) {
      SpriteManager.addFrame(44, x + 2, y + 20, 20, 0, 2100);
    }

    // The loop walks backward so that removeElementAt(i) never shifts an unvisited entry into slot
    // i. Each entry draws its current frame and then advances. It is dropped once its frame
    // reaches the last index of its sequence, so that last frame is never drawn.
    for(int i = flyEffects.size() - 1; i >= 0; i--) {
      int effect[] = (int[])flyEffects.elementAt(i);
      // Types 2 and above 4 have no case here, so such entries are neither drawn nor removed.
      switch(effect[2]) {
      case 0: {
        Animation gem = ObjectLayer.gemAnim;
        gem.setPosition(effect[0], effect[1]);
        gem.setSequence(4);
        gem.setFrame(effect[4]);
        gem.setLayer(1000);
        gem.update();
        effect[4]++;
        if(effect[4] >= gem.frames[4].length - 1)
          flyEffects.removeElementAt(i);
        break; }

      case 1: {
        Animation gem = ObjectLayer.gemAnim;
        gem.setPosition(effect[0], effect[1]);
        gem.setSequence(5);
        gem.setFrame(effect[4]);
        gem.setLayer(1000);
        gem.update();
        effect[4]++;
        if(effect[4] >= gem.frames[5].length - 1)
          flyEffects.removeElementAt(i);
        break; }
      case 3: {
        // Mode 4 selects smog sequence 0; any other mode selects sequence 1.
        byte sequence = 0;
        if(effect[3] == 4)
          sequence = 0;
        else
          sequence = 1;
        Animation smog = smogAnim;
        smog.setPosition(effect[0], effect[1]);
        smog.setSequence(sequence);
        smog.setFrame(effect[4]);
        smog.setLayer(1000);
        smog.update();
        effect[4]++;
        if(effect[4] >= smog.frames[sequence].length - 1)
          flyEffects.removeElementAt(i);
        break; }

     case 4: {
        // screen-relative effect, offset by the camera
        Animation burst = effectAnim;
        burst.setPosition(effect[0] + camera.scrollX, effect[1] + camera.scrollY);
        burst.setSequence(0);
        burst.setFrame(effect[4]);
        burst.setLayer(4000);
        burst.update();
        effect[4]++;
        if(effect[4] >= burst.frames[0].length - 1)
          flyEffects.removeElementAt(i);
        break; }
      }
    }

  }

  /**
   * Advances one logic frame in this order: state updates for all lists, the camera, item pickups
   * and hazards, sprite contacts, enemy contacts and projectile hits, then event triggers.
   */
  public final void updateGame() {
    boolean atCheckpoint = false;
    // The end test uses a 30 x 50 box at the last checkpoint after sorting, which is the rightmost
    // one.
    if(checkpoints != null) {
      int last = checkpoints.length - 1;
      atCheckpoint = SpriteManager.rectOverlaps(
          player.posX, player.posY, player.bodyWidth, player.bodyHeight,
          checkpoints[last][0], checkpoints[last][1], 30, 50);
    }
    if(atCheckpoint) {
      // setState runs only on entry, so state 7 is not restarted every frame. Nothing besides the
      // player updates while the player stays there.
      if (this.player.state != 7){
        this.player.setState((byte)7);
      }
      this.player.updateState();
      return;
    }
    this.player.updateState();

    if(this.enemies != null) {
      for(int i = 0; i < this.enemies.length; i++) {
        if(this.enemies[i] != null) {
          this.enemies[i].updateState();
        }
      }
    }
    ObjectLayer objectLayer = this.stage;
    for(Creature ld = objectLayer.firstSprite; ld != null; ld = ld.next) {
      ld.updateState();
    }
    if(objectLayer.sprites != null) {
      for(int i = 0; i < objectLayer.sprites.length; i++) {
        objectLayer.sprites[i].updateState();
      }
    }
    Creature ld1;
    // A projectile whose x leaves the visible span from scrollX to scrollX + screenWidth is
    // unregistered instead of updated.
    for(ld1 = objectLayer.tail; ld1 != null; ld1 = ld1.next) {
      if(ld1.posX < objectLayer.host.camera.scrollX || ld1.posX > objectLayer.host.camera.scrollX + objectLayer.host.camera.screenWidth) {
        ld1.unregister();
      } else {
        ld1.updateState();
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
    int focusX;
    int focusY;
    // Moto form puts the focus at x 100 instead of 120, so the player sits 20 px left of center.
    if(Hero.isMotoForm) {
      focusX = SCREEN_W / 2 - 20;
      focusY = SCREEN_H / 2;
    } else {
      focusX = SCREEN_W / 2;
      focusY = SCREEN_H / 2;
    }
    playerScreenX = (short)player.posX;
    // The focus point is the middle of the body, half its height above the feet.
    playerScreenY = (short)(player.posY - player.bodyHeight / 2);
    cameraBusy = true;
    if(this.followCamera(playerScreenX, playerScreenY, focusX, focusY)) {
      cameraBusy = false;
    }
    GameScene scene = this;
    if(stage != null && scene.stage.items != null) {
      int itemCount = scene.stage.items.length;
      for(int i = 0; i < itemCount; i++) {
        FallingItem item = scene.stage.items[i];
        int kind = item.getKind();
        // A pickup or hazard needs the player looping and able to move, and the item looping and
        // active. Otherwise the empty branch skips the item.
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

            // A kind 11 pickup advances comboStep. Reaching 20 + 5 * stageLevel (20, then 25, then
            // 30) grants a life, resets comboStep and raises stageLevel, with a screen-relative
            // burst at (36, 12) near the HUD.
            case 11:
              Hero.comboStep++;
              eventCount++;
              if(Hero.comboStep == 20 + 5 * stageLevel) {
                stageLevel++;
                Hero.lives++;
                Hero.comboStep = 0;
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

            // Kind 18 sets Hero.disabled. That shows the HUD icon and makes the next kind 19
            // contact count as a rescue.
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
    checkSpriteContacts();
    GameScene gamescene1 = this;
    if(this.enemies != null) {
      for(int i = 0; i < gamescene1.enemies.length; i++) {
        if(gamescene1.enemies[i] != null && gamescene1.enemies[i].canMove && gamescene1.enemies[i].isLooping()) {
          // Contact damage needs the player looping and able to move, with no cooldown and not
          // attacking. In moto form the enemy is knocked back instead: kind2 12 scores 20, kind2
          // 13 scores 30, and the enemy goes to state 9 facing 4.
          if(gamescene1.player.isLooping() && gamescene1.player.canMove && Hero.cooldown == 0 && !gamescene1.player.attacking && (gamescene1.enemies[i].getBounds().intersects(gamescene1.player.getBounds()))) {        
            if(!Hero.isMotoForm) {
                gamescene1.player.takeDamage(gamescene1.enemies[i].contactDamage);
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
          // Enemies of kind2 14 ignore projectiles. For any other enemy, the first intersecting
          // projectile is marked stopped, so render moves it into the sprite list in state 1. The
          // enemy goes to state 9, is pushed 5 px and is turned according to which side of the
          // shot it stands on.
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
        // Events fire only while the player is not attacking, and only once until resetEvents. The
        // player box is centered on posX, and the trigger is a 10 x 10 box centered on the event's
        // x.
        if (!gamescene2.player.attacking && events[i][2] != -1){
          if(SpriteManager.rectOverlaps(gamescene2.player.posX - (gamescene2.player.bodyWidth / 2), gamescene2.player.posY, gamescene2.player.bodyWidth, gamescene2.player.bodyHeight,
              events[i][0] - 5, events[i][1], 10, 10)) {
            events[i][2] = -1;
            host.keyHintId = (byte)events[i][3];
            // A message id of -1 shows the key hint instead of a message. keyHintId is set in both
            // cases.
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
   * Eases the camera toward putting world point (worldX, worldY) at screen offset (offsetX, offsetY). Returns true once
   * neither axis moved by 2 px or more, which is what ends the settling loop in loadStep step 20.
   */
  public final boolean followCamera(int worldX, int worldY, int offsetX, int offsetY) {
    // On each call an axis may move at most maxSpeed + 5 px; with maxSpeed 6 that is 11.
    int maxStepX = Hero.maxSpeed + 5;
    int maxStepY = Hero.maxSpeed + 5;
    int oldScrollX = camera.scrollX;
    int oldScrollY = camera.scrollY;
    // X closes a quarter of the gap. A gap of 100 asks for 25 and is capped at 11, while a gap of
    // 20 moves 5. A gap of 3 gives 3 / 4 = 0, so the camera can rest 3 px off on X.
    int gap = worldX - (camera.scrollX + offsetX);
    if(Math.abs(gap) <= 2) {
      camera.scrollX = worldX - offsetX;
    } else {
      if(gap > 0) {
        camera.scrollX += Math.min(maxStepX, Math.abs(gap / 4));
      }
      if(gap < 0) {
        camera.scrollX -= Math.min(maxStepX, Math.abs(gap / 4));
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
    // The clamp runs after the shake, so the jitter never pushes the scroll past the map's left or
    // right limit.
    camera.scrollX = (short)Math.max(camera.scrollX, 0);
    camera.scrollX = (short)Math.min(camera.scrollX, camera.mapWidth - camera.screenWidth);
    // Y closes a third of the gap and snaps when the gap is under 2 px. A gap of exactly 2 gives 2
    // / 3 = 0, so the camera can rest 2 px off on Y.
    gap = worldY - offsetY - camera.scrollY;
    if(Math.abs(gap) < 2) {
      camera.scrollY = worldY - offsetY;
    } else {
      if(gap > 0) {
        camera.scrollY += Math.min(maxStepY, Math.abs(gap / 3));
      }
      if(gap < 0) {
        camera.scrollY -= Math.min(maxStepY, Math.abs(gap / 3));
      }
    }
    if(shakeTimer > 0) {
      if(shakeTimer % 2 == 0) {
        camera.scrollY = (short)(camera.scrollY + 2);
      } else {
        camera.scrollY = (short)(camera.scrollY - 2);
      }
      // This is the only place shakeTimer counts down, once per call.
      shakeTimer--;
    }
    // Y may go up to one screen height above the map top, but never below the map bottom minus the
    // screen height.
    camera.scrollY = (short)Math.max(camera.scrollY, -SCREEN_H);
    camera.scrollY = (short)Math.min(camera.scrollY, camera.mapHeight - SCREEN_H);
    // Settled means both axes moved less than 2 px in this call, with the shake included.
    if(Math.abs(oldScrollX - camera.scrollX) < 2 && Math.abs(oldScrollY - camera.scrollY) < 2) {
      return true;
    }
    return false;
  }

  
  /**
   * Returns false when the box (boxX, boxY, boxW, boxH) is blocked by a sprite, true otherwise. On any
   * overlap, camera.hitLeft..hitBottom get the hit box's left, right, top and bottom; movePlayer
   * reads them after a false result. The box is anchored at its bottom edge, so top = posY -
   * height.
   */
  public final boolean checkSpriteCollision(Hero mover, int boxX, int boxY, int boxW, int boxH, boolean recordTarget, boolean topOnly) {
    // isPlayer holds only for the scene's own player. Other movers, and the null mover used by the
    // counter spawn check, get the non-player rules.
    boolean isPlayer = mover != null && mover.equals(player);
    ObjectLayer objectLayer = this.stage;
    if(objectLayer.firstSprite != null) {
      for(Creature creature = this.stage.firstSprite; creature != null; creature = creature.next) {
        if(!creature.canMove) {
          continue;
        }
        // Non-player movers see list sprites 1 px in from each side.
        int width = creature.bodyWidth + (isPlayer ? 0 : -2);
        short height = creature.bodyHeight;
        int left = creature.posX - width / 2 + (isPlayer ? 0 : 1);
        int bottom = creature.posY;
        // A pendingDash mover skips any sprite standing exactly at its own position, so a sprite
        // there does not count against it.
        if(mover != null && mover.pendingDash && mover.posX == creature.posX && mover.posY == creature.posY) {
          continue;
        }
        if(SpriteManager.rectOverlaps(boxX, boxY, boxW, boxH, left, bottom, width, height)) {
          this.camera.hitLeft = (short)left;
          this.camera.hitRight = (short)(left + width);
          this.camera.hitTop = (short)(bottom - height);
          this.camera.hitBottom = (short)bottom;
          if(isPlayer && recordTarget) {
            // recordTarget lets checkSpriteContacts learn which sprite the player is facing.
            player.target = creature;
          }
          // With topOnly false any overlap blocks. With topOnly true a sprite blocks only while the
          // mover's feet are above its top + 4 (player) or + 1 (others). Sprites can therefore be
          // landed on from above and passed through from inside.
          if(!topOnly) {
            return false;
          }
          if(isPlayer) {
            if(mover.posY < this.camera.hitTop + 4) {
              return false;
            }
          } else if(mover.posY < this.camera.hitTop + 1) {
            return false;
          }
        }
      }

    }
    if(objectLayer.sprites != null) {
      for(int i = 0; i < this.stage.sprites.length; i++) {
        Player2 player2 = this.stage.sprites[i];
        short width = player2.bodyWidth;
        // Invincible movers see array sprites 1 px shorter.
        int height = player2.bodyHeight - (mover != null && mover.invincible ? 1 : 0);
        int left = player2.posX - width / 2;
        int bottom = player2.posY;
        if(!player2.isLooping()) {
          continue;
        }
        // The player passes through kinds 4 and 5 sideways (topOnly false) but can still land on
        // them. The player and invincible movers ignore kind 9 altogether.
        if(isPlayer && !topOnly && (player2.kind == 4 || player2.kind == 5)) {
          continue;
        }
        if(mover != null && mover.invincible && mover.posX == player2.posX && mover.posY == player2.posY) {
          continue;
        }
        if(isPlayer && player2.kind == 9) {
          continue;
        }
        if(mover != null && mover.invincible && player2.kind == 9) {
          continue;
        }
        if(SpriteManager.rectOverlaps(boxX, boxY, boxW, boxH, left, bottom, width, height)) {
          this.camera.hitLeft = (short)(left + (isPlayer ? -1 : 0));
          this.camera.hitRight = (short)(left + width);
          this.camera.hitTop = (short)(bottom - height);
          this.camera.hitBottom = (short)bottom;
          // This handles a pendingDash mover touching a sprite in state 1. An unset kind 9 sprite
          // switches the mover to state 6 and sets its attacking2. A sprite whose subtype equals
          // mover.kind, while the mover is in state 1, switches the mover to state 2 and the
          // player to state 39, records the sprite as targetEffect and lets the move through by
          // returning true.
          if(mover != null && mover.pendingDash) {
            if(player2.isState((byte)1)) {
              if(player2.kind == 9 && !player2.attacking2) {
                mover.setState((byte)6);
                player2.attacking2 = true;
              } else if(player2.subtype == mover.kind && mover.isState((byte)1)) {
                mover.setState((byte)2);
                this.player.setState((byte)39);
                mover.targetEffect = this.stage.sprites[i];
                return true;
              }
            }
            // This branch uses the +4 top margin even for non-player movers.
            if(!topOnly) {
              return false;
            }
            if(mover.posY < this.camera.hitTop + 4) {
              return false;
            }
          }
          if(!topOnly) {
            return false;
          }
          if(isPlayer) {
            if(mover.posY < this.camera.hitTop + 4) {
              return false;
            }
          } else if(mover.posY < this.camera.hitTop + 1) {
            return false;
          }
        }
      }

    }
    // Neither the sprite list nor the sprite array held a blocker.
    return true;
  }

  /**
   * A point in a type 16 or 192 cell blocks only within the top 8 px of that cell. Example:
   * cellHeight 16, y = 37 gives cell top 32, and 37 < 40 blocks. A deeper point passes.
   */
  private boolean canMoveTo(int x, int y) {
    if(!this.camera.hasCollisionType(x, y, 16) && !this.camera.hasCollisionType(x, y, 192)) {
      return true;
    }
    // The hit box is written for any type 16 or 192 cell, even when the point is deep enough to
    // pass.
    this.camera.hitLeft = (short)(x / this.camera.cellWidth * this.camera.cellWidth);
    this.camera.hitRight = (short)(this.camera.hitLeft + this.camera.cellWidth);
    this.camera.hitTop = (short)(y / this.camera.cellHeight * this.camera.cellHeight);
    this.camera.hitBottom = (short)(this.camera.hitTop + this.camera.cellHeight);
    if(y < this.camera.hitTop + 8) {
      return false;
    }
    return true;
  }

  /**
   * Only type 16 blocks here, anywhere in the cell. On a block the cell edges go to
   * hitLeft..hitBottom for the caller to snap against.
   */
  public final boolean isPassable(int x, int y) {
    if(this.camera.hasCollisionType(x, y, 16)) {
      // Cell edges come from integer division. For example, x 37 with cellWidth 16 gives hitLeft
      // 32 and hitRight 48.
      this.camera.hitLeft = (short)(x / this.camera.cellWidth * this.camera.cellWidth);
      this.camera.hitRight = (short)(this.camera.hitLeft + this.camera.cellWidth);
      this.camera.hitTop = (short)(y / this.camera.cellHeight * this.camera.cellHeight);
      this.camera.hitBottom = (short)(this.camera.hitTop + this.camera.cellHeight);
      return false;
    }
    return true;
  }

  /**
   * Moves hero by (dx, dy) against tiles and sprites, snapping to the blocking edge. Returns true
   * if the position changed. skipClamp true skips the final clamp to the map.
   */
  public final boolean movePlayer(Hero hero, int dx, int dy, boolean skipClamp) {
    // The starting position is kept so the return value can report any change, including a snap.
    int oldX = hero.posX;
    int oldY = hero.posY;
    boolean isPlayer = false;
    boolean isSliding = false;
    int probeX = hero.posX;
    int width = hero.bodyWidth;
    if(hero.equals(player)) {
      isPlayer = true;
      if(Hero.isMotoForm) {
        width -= 20;
      }
    } else if(hero.pendingDash) {
      width -= 2;
    } else if(hero.pendingHit) {
      isSliding = true;
    }
    // halfWidth is the half width used for edge probes. The player loses 20 px of width in moto form and
    // invincible movers lose 2.
    int halfWidth = width / 2;
    // vertical movement is checked in two half steps
    if(dy > 0) {
      // Each half step probes the feet at the center, left edge and right edge, then a sprite box
      // with topOnly true so sprites can be landed on. An odd dy loses a pixel: dy 5 moves in
      // halves of 2 and lands 4 px lower.
      int stepY = 0;
      for(int i = 0; i < 2; i++) {
        if(!canMoveTo(probeX, hero.posY + dy / 2 + stepY)) {
          // hitTop is the top of whatever blocked, so the feet land on it.
          hero.posY = this.camera.hitTop;
          hero.endAttack();
          break;
        }
        // For the player, the left probe moves 8 px inward when facing 4, and the right probe
        // moves 8 px inward unless facing 3. The sprite box below is 8 px narrower in either
        // facing and shifted right 8 px when facing 4.
        if(!canMoveTo(probeX - (width / 2) + (isPlayer ? (((hero.facing == 4) ? 8:0)):0 ), hero.posY + dy / 2 + stepY)) {
          hero.posY = this.camera.hitTop;
          hero.endAttack();
          break;
        }
        if(!canMoveTo(probeX + (width / 2) + (isPlayer ? ((hero.facing != 3) ? -8 :0): 0), hero.posY + dy / 2 + stepY)) {
          hero.posY = this.camera.hitTop;
          hero.endAttack();
          break;
        }
        if(!checkSpriteCollision(hero, hero.posX - halfWidth + (isPlayer ? (hero.facing == 4 ? 8:0):0), hero.posY + dy / 2 + stepY,
            hero.bodyWidth + (isPlayer ? hero.facing == 4 ? -8 : -8 : 0), hero.bodyHeight, false, true)) {
          hero.posY = this.camera.hitTop;
          hero.endAttack();
          break;
        }
        stepY += dy / 2;
        // Position, and the player's camera scrollY, change only after both halves pass. A block
        // in either half instead snaps the feet to hitTop and ends the attack.
        if(i == 1) {
          hero.posY += stepY;
          if(isPlayer) {
            player.requestGuard();
          }
          if(isPlayer) {
            this.camera.scrollY += stepY;
          }
        }
      }

    } else if(dy < 0) {
      // Upward movement uses one probe at the head's halfway point and checks only type 16 tiles.
      // A hit puts the top of the head at the cell's bottom.
      if(!isPassable(probeX, hero.posY + dy / 2 - hero.bodyHeight)) {
        hero.posY = this.camera.hitBottom + hero.bodyHeight;
      } else {
        hero.posY += dy;
      }
    }
    if(dx != 0) {
      int stepX = 0;
      // edgeX is the side of the body in the direction of travel.
      int edgeX = dx <= 0 ? hero.posX - halfWidth : hero.posX + halfWidth;
      for(int i = 0; i < 2; i++) {
        // Three heights are probed at the leading edge: 2 px above the feet, mid-body and 2 px
        // below the top of the head. A sprite box lifted 2 px and 3 px shorter and narrower is
        // checked after them.
        if(!isPassable(edgeX + stepX, hero.posY - 2)) {
        	// The player and sliding movers snap by which side sticks out of the blocker. A right
        	// edge past hitRight puts them just right of it, a left edge before hitLeft puts them
        	// just left of it, and if neither holds posX stays. Other movers snap against the side
        	// they were moving toward.
        	if (isPlayer || isSliding) {
	            if (hero.posX + halfWidth > this.camera.hitRight) {
	              hero.posX = this.camera.hitRight + halfWidth;
	            } else if (hero.posX - halfWidth < this.camera.hitLeft) {
	              hero.posX = this.camera.hitLeft - halfWidth - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.hitRight + halfWidth;
                } else if (dx > 0) {
                    hero.posX = this.camera.hitLeft - halfWidth - 1;
                }
        	}
	          if(isPlayer) {
	            hero.requestGuard();
	          }
	          // A blocked move clears keepAnimating; only a step that passes every probe sets it
	          // true.
	          hero.keepAnimating = false;
          break;
        }
        if(!isPassable(edgeX + stepX, hero.posY - hero.bodyHeight / 2)) {
        	if (isPlayer || isSliding) {
	            if (hero.posX + halfWidth > this.camera.hitRight) {
	              hero.posX = this.camera.hitRight + halfWidth;
	            } else if (hero.posX - halfWidth < this.camera.hitLeft) {
	              hero.posX = this.camera.hitLeft - halfWidth - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.hitRight + halfWidth;
                } else if (dx > 0) {
                    hero.posX = this.camera.hitLeft - halfWidth - 1;
                }
        	}
	          if(isPlayer) {
	            player.requestGuard();
	          }
	          hero.keepAnimating = false;
          break;
        }
        if(!isPassable(edgeX + stepX, hero.posY - hero.bodyHeight + 2)) {
        	if (isPlayer || isSliding) {
	            if (hero.posX + halfWidth > this.camera.hitRight) {
	              hero.posX = this.camera.hitRight + halfWidth;
	            } else if (hero.posX - halfWidth < this.camera.hitLeft) {
	              hero.posX = this.camera.hitLeft - halfWidth - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.hitRight + halfWidth;
                } else if (dx > 0) {
                    hero.posX = this.camera.hitLeft - halfWidth - 1;
                }
        	}
          if(isPlayer) {
            player.requestGuard();
          }
          hero.keepAnimating = false;
          break;
        }
        if(!checkSpriteCollision(hero, (hero.posX + (dx > 0 ? 3:0)) - halfWidth + stepX + (isPlayer ? (hero.facing == 4 ? 8:0):0), hero.posY - 2,
            hero.bodyWidth + (isPlayer ? hero.facing == 4 ? -8 : -8 : 0) - 3, hero.bodyHeight - 3, false, false)) {
        	if (isPlayer || isSliding) {
	            if (hero.posX + halfWidth > this.camera.hitRight) {
	              hero.posX = this.camera.hitRight + halfWidth;
	            } else if (hero.posX - halfWidth < this.camera.hitLeft) {
	              hero.posX = this.camera.hitLeft - halfWidth - 1;
	            }
        	}else {
        		if (dx < 0) {
                    hero.posX = this.camera.hitRight + halfWidth;
                } else if (dx > 0) {
                    hero.posX = this.camera.hitLeft - halfWidth - 1;
                }
        	}
	          if(isPlayer) {
	            player.requestGuard();
	          }
	          hero.keepAnimating = false;
          break;
        }
        stepX += dx / 2;
        if(i == 1) {
          // Both halves passed, so the whole step is applied and the player's camera scrolls with
          // it.
          hero.posX += stepX;
          hero.keepAnimating = true;
          if(isPlayer) {
            this.camera.scrollX += stepX;
          }
        }
      }

    }
    // Unless skipClamp is set, x stays at least halfWidth from both map edges and y at most 100 px
    // below the map bottom. A player pushed past the left edge also stops animating.
    if(!skipClamp) {
      if(isPlayer && hero.posX < halfWidth) {
        hero.keepAnimating = false;
      }
      hero.posX = (short)Math.max(halfWidth, hero.posX);
      hero.posX = (short)Math.min(hero.posX, this.camera.mapWidth - halfWidth);
      hero.posY = (short)Math.min(hero.posY, this.camera.mapHeight + 100);
    }
    return oldX != hero.posX || oldY != hero.posY;
  }

  public final void onKey(int key) {
    // Input reaches the hero only while the canvas is in scene 10.
    if(GameCanvas.scene == 10)
      player.onEvent(key);
  }

  private void loadEnemies(Vector vector) {
    this.enemies = null;
    int count = vector.size();
    if(this.enemies == null) {
      this.enemies = new Enemy[count];
    }
    // Each record {x, y, type, arg, lane} is passed to spawn as a fresh array. An empty vector
    // leaves a zero-length array, not null.
    for(int j = 0; j < count; j++) {
      int rec[] = (int[])vector.elementAt(j);
      int x = rec[0];
      int y = rec[1];
      int type = rec[2];
      int arg3 = rec[3];
      int lane = rec[4];
      this.enemies[j] = new Enemy(this);
      this.enemies[j].spawn(new int[] {
          x, y, type, arg3, lane
      });
    }

  }

  private void initObjects(String names[], int objects[][]) {
    System.out.println("物件初始化");
    Vector itemData = new Vector();
    Vector spriteData = new Vector();
    Vector fallingData = new Vector();
    Vector enemyData = new Vector();
    Vector checkpointData = new Vector();
    Vector eventData = new Vector();
    for(int i = 0; i < objects.length; i++) {
      int arg4 = objects[i][3];
      int arg3 = objects[i][2];
      int x = objects[i][0];
      int y = objects[i][1];
      // Characters 5 and 6 of each name must parse as an integer, and that two-digit code chooses
      // the bucket. A shorter name or non-numeric characters throw here.
      int code = Integer.parseInt(names[i].substring(5, 7));
      // The record layout is {x, y, code, objects[i][2], objects[i][3]}. For events the last two
      // are the hint id and the message id, and the code 21 in slot 2 serves as the armed flag.
      int rec[] = new int[5];
      rec[0] = x;
      rec[1] = y;
      rec[2] = code;
      rec[4] = arg4;
      rec[3] = arg3;
      // Codes 0 to 3 go to item data; 4 to 9 and 19 to sprites; 11 and 15 to 18 to falling items,
      // which are the kinds updateGame reacts to; 12 to 14 to enemies; 20 to checkpoints; and 21
      // to events. Code 10 and any other code are dropped.
      if(code == 0 || code == 1 || code == 2 || code == 3) {
        itemData.addElement(rec);
      } else if(code == 6 || code == 7 || code == 5 || code == 9 || code == 4 ||
          code == 8 || code == 19) {
        spriteData.addElement(rec);
      } else if(code == 11 || code == 18 || code == 16 || code == 17 || code == 15) {
        fallingData.addElement(rec);
      } else if(code == 12 || code == 13 || code == 14) {
        enemyData.addElement(rec);
      } else if(code == 20) {
        checkpointData.addElement(rec);
      } else if(code == 21) {
        eventData.addElement(rec);
      }
    }

    stage.loadItemData(itemData);
    stage.loadSprites(spriteData);
    stage.loadItems(fallingData, null);
    loadEnemies(enemyData);
    // An empty bucket yields null, so a level without code 20 or 21 objects leaves checkpoints or
    // events null, which the per-frame checks test for.
    checkpoints = toIntArray(checkpointData);
    if(checkpoints != null) {
      sortByX(checkpoints);
    }
    events = toIntArray(eventData);
    System.out.println("物件初始化...END");
  }

  private void checkSpriteContacts() {
    if(this.stage.sprites != null) {
      for(int i = 0; i < this.stage.sprites.length; i++) {
        Player2 player2 = this.stage.sprites[i];
        // The contact box extends 4 px further left than the body only. With bodyWidth 20 at posX
        // 100, the body spans 90 to 110 and the contact box spans 86 to 110.
        int width = player2.bodyWidth + 4;
        short height = player2.bodyHeight;
        int left = player2.posX - width / 2 - 2;
        int bottom = player2.posY;
        // For kind 19, subtype is a message cooldown. It drops by one each frame and is zeroed as
        // soon as the player is more than 40 px away.
        if(player2.kind == 19) {
          if(player2.subtype > 0) {
            player2.subtype--;
          }
          if(Math.abs(this.player.posX - player2.posX) > 40) {
            player2.subtype = 0;
          }
        }
        if(SpriteManager.rectOverlaps(this.player.posX - (this.player.bodyWidth / 2), this.player.posY, this.player.bodyWidth,
            this.player.bodyHeight, left, bottom, width, height)) {
          // Touching an unset kind 9 sprite sets its attacking2 and ends the scan. Later sprites
          // skip their cooldown and contact checks until the next frame.
          if(player2.kind == 9 && !player2.attacking2) {
            player2.attacking2 = true;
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
              } catch(RuntimeException e) {
                System.out.println((new StringBuilder()).append("book[organTemp.roadID]~").append(player2.lane).toString());
                e.printStackTrace();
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
    // Probes a 3 px strip on the facing side; recordTarget true records the touched sprite in
    // target.
    if(this.player.state != 33 && !checkSpriteCollision(this.player, this.player.posX +
        (this.player.facing != 4 ? -(this.player.bodyWidth / 2) - 3 : this.player.bodyWidth / 2), this.player.posY - 4, 3, this.player.bodyHeight - 4, true, false)) {
      if(this.player.target != null && this.player.target.isState((byte)1)) {
        Hero.inCombat = true;
        // With a partner (partnerLane not -1 and kind not 0), attackCmd records where the player
        // and the partner sprite stand relative to the target. With the partner to the right it is
        // 0 if the player is left and 3 otherwise. With the partner left or level it is 1 if the
        // player is left and 2 otherwise.
        if(this.player.target.partnerLane != -1 && this.player.target.kind != 0) {
          for(int j = 0; j < this.stage.sprites.length; j++) {
            if(this.player.target.partnerLane != this.stage.sprites[j].lane) {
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
      // A kind 0 target in state 1 can be grabbed.
      if(this.player.target != null && this.player.target.isState((byte)1) && this.player.target.kind == 0) {
        Hero.grabReady = true;
      }
    } else {
      Hero.grabReady = false;
      Hero.inCombat = false;
    }
    // States 32 and 33 end when the target reaches state 5 or either side stops animating. Both
    // then return to state 1 and the target is dropped. Leaving state 33 also flips facing: 3
    // becomes 4, and 4 or any other value becomes 3.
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

  public static void resetEvents() {
    if(events != null) {
      for(int i = 0; i < events.length; i++) {
        // Any value other than -1 re-arms an event; this method writes 19.
        events[i][2] = 19;
      }

    }
  }

  /**
   * Clears per-attempt state only. Lives, comboStep and stageLevel are not touched here.
   */
  public static void reset() {
    rescueCount = 0;
    score = 0;
    Hero.disabled = false;
    flyEffects.removeAllElements();
  }

  public static void queueCommand(int imageId) {
    pendingCommands.addElement(new Integer(imageId));
  }

  public static void flushCommands() {
    if(pendingCommands != null) {
      int count = pendingCommands.size();
      // Ids are fetched with SpriteManager.getImage in queue order, then the queue is emptied, so
      // a second flush does nothing. If a fetch throws, the remaining ids are skipped and the
      // queue is kept; step 16 catches and prints the exception.
      for(int j = 0; j < count; j++) {
        int imageId = ((Integer)pendingCommands.elementAt(j)).intValue();
        SpriteManager.getImage(imageId);
      }

      pendingCommands.removeAllElements();
    }
  }

  /**
   * Runs one numbered loading step and returns true only from step 20, after the camera has
   * settled. Steps with work: 1 clears the previous level, 2 loads the map, 4 and 14 load
   * animations, 6 the bird animation, 8 sets the level, 10 builds the objects, 12 initializes the
   * player, 16 fetches the queued images and 20 reads the script. Images queued by steps 4, 6, 10
   * and 14 are fetched only at step 16, and step 1 replaces the queue, so it must run before them.
   */
  public final boolean loadStep(int step) {
    // Moto form and the two canvas flags are reset on every call, whatever the step.
    if(sceneId == 1 || sceneId == 5 || sceneId == 8) {
      Hero.isMotoForm = true;
    } else {
      Hero.isMotoForm = false;
    }
    this.host.gateOpened = false;
    this.host.paid = false;
    switch(step) {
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
      // The tags rolemove, jumpmove, waittime, organspeed, x and y must each parse as an integer.
      // The values are narrowed to byte or short.
      String script = TextResources.loadText("/script.txt", 1024, "script");
      TextResources.evict("/script.txt");
      Hero.maxSpeed = (byte)Integer.parseInt(TextResources.extractTag(script, "rolemove"));
      Hero.stepSpeed = (byte)Integer.parseInt(TextResources.extractTag(script, "jumpmove"));
      Player2.holdTime = (byte)Integer.parseInt(TextResources.extractTag(script, "waittime"));
      Player2.moveStep = (byte)Integer.parseInt(TextResources.extractTag(script, "organspeed"));
      player.posX = (short)Integer.parseInt(TextResources.extractTag(script, "x"));
      player.posY = (short)Integer.parseInt(TextResources.extractTag(script, "y"));
      // An x of 0 or less falls back to the first checkpoint, which is the leftmost after sorting.
      // That needs step 10 to have found at least one code 20 object.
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
      // objectNames and objects are consumed and then nulled, so their data feeds initObjects once
      // per map load.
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
      // A fresh queue drops any ids queued before this step.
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
      // sceneId 0 starts a new game and resets the progression counters. Other scenes keep lives,
      // comboStep, totalHits, stageLevel and visitedRoads.
      if(sceneId == 0) {
        stageLevel = 0;
        visitedRoads = new boolean[8];
        for(int i = 0; i < visitedRoads.length; i++)
          visitedRoads[i] = false;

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
      // The gauge starts equal to the freshly initialized health, so render does not drain it from
      // a previous level's value.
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
   * Returns true on the first enemy that can move, is looping and overlaps the weapon. The enemy
   * box is widened 3 px on its right side. Every enemy slot is dereferenced, which holds for
   * arrays built by loadEnemies.
   */
  public final boolean hitsEnemy(Creature flyWeapon) {
    if(this.enemies != null) {
      for(int i = 0; i < this.enemies.length; i++) {
        if(this.enemies[i].canMove && this.enemies[i].isLooping() &&
            SpriteManager.rectOverlaps(flyWeapon.posX - flyWeapon.bodyWidth / 2, flyWeapon.posY, flyWeapon.bodyWidth,
            flyWeapon.bodyHeight, this.enemies[i].posX - this.enemies[i].bodyWidth / 2, this.enemies[i].posY,
            this.enemies[i].bodyWidth + 3, this.enemies[i].bodyHeight)) {
          return true;
        }
      }

      return false;
    }
    return false;
  }
  
  static{
    byte[] levelTable = {2, 1, 0, 2, 2, 0, 3, 3, 3, 3, 3, 0, 4, 4, 4, 4, 0, 5, 5, 6};
    // Both vectors are created at class load, so addEffect and queueCommand work before any load
    // step runs.
    flyEffects = new Vector();
    pendingCommands = new Vector();
    cameraBusy = false;
  }
  public final void update(){
    this.player.checkAttackCancel();
  }

  /**
   * type selects the drawing in render: 0 and 1 use gem sequences 4 and 5, 3 uses smog, and 4 is a
   * burst placed relative to the screen. The frame counter starts at 0.
   */
  public static void addEffect(int x, int y, int type, int mode) {
    flyEffects.addElement(new int[] {x, y, type, mode, 0});
  }

  /**
   * Starts a projectile 4 px above the actor's feet, 10 px ahead: facing 4 adds 10, facing 3
   * subtracts 10 and other facings add nothing. The shot starts in state 30, carries actor.grabbed
   * and is pushed onto the front of the projectile list that render and updateGame walk.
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
	  
	    Creature shot = new Creature(objectLayer.host, 66);
	    shot.copyFrom(ObjectLayer.stoneAnim);
	    shot.useRelative = true;
	    shot.configure(actorX, actorY, 0, 0, 0, actor.grabbed);
	    shot.setState((byte)30);
	    shot.facing = actor.facing;
	    Creature head = shot;
	    if(objectLayer.tail != null) {
	      head.next = objectLayer.tail;
	      objectLayer.tail = head;
	    } else {
	      objectLayer.tail = head;
	      head.next = null;
	    }
	  }

  /**
   * Rows are the vector's own arrays, not copies. Null or empty input gives null.
   */
  private static int[][] toIntArray(Vector vector) {
    int rows[][] = null;
    if(vector == null || vector.size() == 0)
      return rows;
    rows = new int[vector.size()][];
    for(int i = 0; i < rows.length; i++)
      rows[i] = (int[])vector.elementAt(i);

    return rows;
  }

  /**
   * Sorts ascending by x in place using pairwise swaps, which is quadratic in the number of rows.
   */
  private static void sortByX(int rows[][]) {
    for(int i = 0; i < rows.length; i++) {
      for(int j = i + 1; j < rows.length; j++)
        if(rows[i][0] > rows[j][0]) {
          int temp[] = rows[i];
          rows[i] = rows[j];
          rows[j] = temp;
        }

    }

  }

  /**
   * Returns the last checkpoint whose x is not above posX. posX must not lie left of the first
   * checkpoint, since index j - 1 would be -1. Past the last checkpoint the result stays {0, 0}.
   */
  public static int[] findCheckpoint(int posX) {
    int result[] = new int[2];
    // With checkpoints at x 0, 200 and 500, posX 250 stops at j = 2 and returns the row at x 200.
    for(int j = 0; j < checkpoints.length; j++) {
      if(posX < checkpoints[j][0]) {
    	  int prev = j - 1;
        result[0] = checkpoints[prev][0];
        result[1] = checkpoints[prev][1];
        break;
      }
    }
    return result;
  }
}
