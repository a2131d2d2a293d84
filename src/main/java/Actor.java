/*
 * Models one map object or creature: loadState fills it from the GameEngine type tables, spawnAt
 * chains loadState, frame binding and initPosition, and each tick updateState then updatePhysics
 * move it. updateState picks the actor's collisionId, action and animation frame, calling
 * updateMovement for keyboard input or AI steering and transitionState for actions. updatePhysics
 * applies friction and the speed cap, snaps AI actors to the grid, keeps the box inside the layer,
 * resolves tile collisions, traces hits and tracks the current tile. Actors share state through
 * GameEngine statics (spriteObjects, saveData, flagsWord, pendingAction) and ScreenUtil. drawFlags
 * bit 0x100000 marks the keyboard-driven actor, and bits 0x200000 and 0x400000 make an actor copy
 * spriteObjects[0] or spriteObjects[1].
 */
import javax.microedition.lcdui.Graphics;

final class Actor
  extends Sprite {
  /**
   * Index into GameEngine.spriteFrames that spawnAt binds as this actor's frames.
   */
  int imageIndex;
  int typeIndex;
  int slotIndex;
  /**
   * Start of this actor's block in GameEngine.animRows; each row holds four entries, one per
   * facing, so row r for facing f is animRows[dataOffset + r * 4 + f].
   */
  int dataOffset;
  /**
   * Per-type behaviour bits, read from objectTypes column 0 for layer 1 and creatureTypes column 4
   * for layer 0.
   */
  int flags2;

  /**
   * Second set of per-type bits, read from objectTypes column 1 or creatureTypes column 3; it
   * chooses the starting facing, chase style, damage rules and more.
   */
  int propFlags;
  /**
   * Starting health for creatures, from creatureBytes column 2; onCollide ignores every hit while
   * it is negative.
   */
  int baseHealth;
  /**
   * Draw-order value: ScreenUtil.depthAt of the row under the actor, or a fixed value of 1024 or
   * more that spawnAt and updatePhysics set.
   */
  int depth;

  /**
   * Index into GameEngine.spriteObjects of the actor that choosePath chases; propFlags 0x40000
   * forces it to 0 and propFlags 0x200 resets it to -1 on spawn.
   */
  int linkedIndex;
  /**
   * Position the AI steers toward and updatePhysics stops at; followers use the leader's previous
   * tile instead.
   */
  int limitX;
  int limitY;
  /**
   * Cell-aligned position from ScreenUtil.cellX/cellY; updatePhysics moves the old value into
   * prevTileX/prevTileY whenever the cell changes.
   */
  int tileX;
  int tileY;
  int prevTileX;
  int prevTileY;
  /**
   * Remaining pushed steps of 1024 units each, set to 3 by moveDirection and consumed by
   * updatePhysics.
   */
  int stepsLeft;
  /**
   * Attack countdown in ticks, reloaded to 10 times creatureBytes column 3 of the type.
   */
  int cooldown;
  /**
   * Larger of |velocityX| and |velocityY| after the last physics step; updateState turns it into
   * the idle, walk or run collisionId.
   */
  int distance;

  /**
   * Row in GameEngine.statRows (five columns): column 0 is the slow acceleration step and speed
   * threshold, 1 the top speed, 2 the friction and 3 the fast acceleration step.
   */
  int statIndex;
  /**
   * Current action code; transitionState reads actionTable[state * 2] and [state * 2 + 1] for the
   * collisionId and frameDelay of that action.
   */
  int state;
  /**
   * Frame delay of the running action; resetAction and transitionState put it back to 8.
   */
  int frameDelay;

  // queued directions to try, one per byte
  int pathBits;
  /**
   * Number of bits queued in pathBits, a multiple of 8 from 0 to 32; the low byte of pathBits is
   * the direction tried first.
   */
  int pathBitCount;

  /**
   * Recoil timer: while positive the actor blinks and cannot steer, and each tick lowers it by
   * one; a negative value counts up toward 0.
   */
  int waitTimer;

  /**
   * Position across the matching door entry box, scaled to 0..255; takeHit sets both and
   * initPosition uses them to place the actor along the target entry.
   */
  int fracX;
  int fracY;


  /**
   * Object type the actor is paired with through assignTarget, or -1 for none; its objectTypes
   * flags change the action and mount frames.
   */
  int rideIndex;
  // first ride frame: 4 * (rideIndex + 4)
  int rideFrameBase;
  /**
   * Second sprite drawn with the actor while drawFlags bit 0x4000000 is set; assignTarget loads
   * its frame data.
   */
  Sprite mount;

  int lockIndex;
  /**
   * spriteObjects index of the object this actor holds after a state 11 interaction, or -1; while
   * set, updateState keeps that object at the frame offset.
   */
  int interactIndex;

  /**
   * priority is used throughout this class as the actor's own index in GameEngine.spriteObjects.
   */
  Actor(int priority) {
    this.priority = priority;
    mount = new Sprite();
  }

  /**
   * Releases the actor's frames and then the mount's, and nulls the mount so a second call skips
   * it.
   */
  public final void dispose() {
    release();
    if (mount != null) {
      mount.release();
      mount = null;
    }
  }

  /**
   * Resets the animation state of both the actor and its mount sprite.
   */
  public final void stopAll(boolean ignore) {
    resetAll();
    mount.resetAll();
  }

  /**
   * params holds x, y, layer, typeIndex and slotIndex in that order; layer 1 reads the 6-wide
   * objectBytes/objectTypes rows and layer 0 the 5-wide creatureTypes and 10-wide creatureBytes
   * rows.
   */
  public final void loadState(int[] params) {
    resetAll();
    posX = params[0];
    posY = params[1];
    layer = params[2];
    typeIndex = params[3];
    slotIndex = params[4];
    // Bit 0x8 lets paint proceed and bit 0x1 makes the sprite show.
    drawFlags = 9;
    // A slotIndex of -1 sets 0x100, which makes kill, leaveLevel and the dying state skip
    // groupWords and clearPresence, so groupId -1 is never used as an index.
    if (slotIndex == -1) {
      drawFlags = (drawFlags | 0x100);
      groupId = -1;
    }
    flags2 = 0;
    propFlags = 0;
    if (layer == 1) {
      imageIndex = (GameEngine.objectBytes[(typeIndex * 6 + 1)] & 0xFF);
      flags2 = GameEngine.objectTypes[(typeIndex * 6 + 0)];
      propFlags = GameEngine.objectTypes[(typeIndex * 6 + 1)];
      dataOffset = 4 * (GameEngine.objectBytes[(typeIndex * 6 + 2)] & 0xFF);
      setStateBits(this, 31, GameEngine.objectBytes[(typeIndex * 6 + 4)] & 0xFF);
    } else if (layer == 0) {
      flags2 = GameEngine.creatureTypes[(typeIndex * 5 + 4)];
      propFlags = GameEngine.creatureTypes[(typeIndex * 5 + 3)];
      statIndex = GameEngine.statRows[(25 + typeIndex * 1 + 0)];
      if ((propFlags & 0x10) != 0) {
        // propFlags 0x10 actors take their image from column 1 of the pathRows row picked by
        // saveData[4] - 4; those rows are 11 entries wide.
        imageIndex = GameEngine.pathRows[((GameEngine.saveData[4] - 4) * 11 + 1)];
      } else {
        imageIndex = (GameEngine.creatureBytes[(typeIndex * 10 + 1)]);
      }
      setStateBits(this, 31, GameEngine.creatureBytes[(typeIndex * 10 + 4)] & 0xFF);
      baseHealth = (1 * (GameEngine.creatureBytes[(typeIndex * 10 + 2)] & 0xFF));
      dataOffset = 4 * GameEngine.creatureTypes[(typeIndex * 5 + 0)];
    }
    health = baseHealth;
    // Facing comes from the first matching bit: 0x40 gives 0, 0x80 gives 3, 0x100 gives 1 and none
    // gives 2; updateMode then holds it as a one-hot bit, so facing 3 gives 8.
    if ((propFlags & 0x40) != 0) {
      facing = 0;
    } else if ((propFlags & 0x80) != 0) {
      facing = 3;
    } else if ((propFlags & 0x100) != 0) {
      facing = 1;
    } else {
      facing = 2;
    }
    updateMode = (1 << facing);
    // Only types with flags2 0x8 can shoot in tryAttack, so only they get an initial cooldown.
    if ((flags2 & 0x8) != 0) {
      cooldown = (10 * (GameEngine.creatureBytes[(typeIndex * 10 + 3)] & 0xFF));
    }
  }

  /**
   * Places the actor for a new screen in one of three ways: the keyboard actor at a door entry, a
   * follower on its leader, or any other actor with a random start pause. It then resets the
   * per-spawn fields and picks the first frame.
   */
  public final void initPosition() {
    // Bits 9 and 10 of selectedSlot give an entry kind from 0 to 3, which also becomes the
    // keyboard actor's facing.
    int mapidx = GameEngine.selectedSlot >> 9 & 0x3;
    byte levelByte = GameEngine.saveData[5];
    drawFlags &= 0xB3FEFDCF;
    if ((drawFlags & 0x100000) != 0) {
      drawFlags |= 9;
      pauseTimer = 0;
      swayX = 0;
      swayY = 0;
      drawShiftX = 0;
      drawShiftY = 0;
      collisionId = 0;
      swayX = 0;
      swayY = 0;
      int slidx = 0;
      int scnt = 0;
      int hit = -1;
      // Entries are five ints each: a packed word, then x0, y0, x1, y1 of a box. The first word
      // keeps flag bits in 0xE000 and an index in the low 13 bits; the loop keeps the first entry
      // with flags 0x4000, index bit 0x1000 and low nine bits equal to saveData[5] + 211.
      for (; scnt < ScreenUtil.entryCount; slidx += 5) {
        int idx = ScreenUtil.entries[slidx] & 0x1FFF;
        int fl = ScreenUtil.entries[slidx] & 0xE000;
        if (fl == 16384 && (
          idx & 0x1000) != 0 && (idx & 0x1FF) == levelByte + 211) {
          hit = scnt;
          break;
        }
        scnt++;
      }
      // With no matching entry posX and posY keep their loaded values and are only shifted below.
      if (hit != -1) {
        int k = hit * 5;
        int kindA = ScreenUtil.entries[(k++)] >> 9 & 0x3;
        int x0b = ScreenUtil.entries[(k++)];
        int y0b = ScreenUtil.entries[(k++)];
        int x1b = ScreenUtil.entries[(k++)];
        int y1b = ScreenUtil.entries[(k)];

        // An entry of another kind places the actor at the box centre (128 of 256). Kinds 1 and 3
        // keep the fracY share along y, kinds 0 and 2 the fracX share along x; with x0b 100, x1b
        // 140 and fracX 64 the actor lands at 100 + (40 * 64 >> 8) = 110.
        if (kindA != mapidx) {
          posX = (x0b + ((x1b - x0b) * 128 >> 8));
          posY = (y0b + ((y1b - y0b) * 128 >> 8));
        } else if ((mapidx != 0) && (mapidx != 2)) {
          posX = (x0b + ((x1b - x0b) * 128 >> 8));
          posY = (y0b + ((y1b - y0b) * fracY >> 8));
        } else {
          posX = (x0b + ((x1b - x0b) * fracX >> 8));
          posY = (y0b + ((y1b - y0b) * 128 >> 8));
        }
      }
      facing = mapidx;
      // The entry box is in pixels, so the result is shifted into the 8 fractional bits used by
      // posX and posY.
      posX <<= 8;
      posY <<= 8;
      int cellA = ScreenUtil.cellX(0, posX);
      // Setting tile, previous tile and limit to the same cell means the first physics step sees
      // no cell change and the AI has no target offset yet.
      limitX = (tileX = (prevTileX = cellA));
      int cellB = ScreenUtil.cellY(0, posY);

      limitY = (tileY = (prevTileY = cellB));
    } else if ((drawFlags & 0x200000) != 0) {
      // A follower of spriteObjects[0] starts on its leader with the same facing.
      facing = GameEngine.spriteObjects[0].facing;
      posX = GameEngine.spriteObjects[0].posX;
      posY = GameEngine.spriteObjects[0].posY;

      int cellA = ScreenUtil.cellX(0, posX);
      limitX = (tileX = (prevTileX = cellA));

      int cellB = ScreenUtil.cellY(0, posY);
      limitY = (tileY = (prevTileY = cellB));
    } else if ((drawFlags & 0x400000) != 0) {
      facing = GameEngine.spriteObjects[1].facing;
      posX = GameEngine.spriteObjects[1].posX;
      posY = GameEngine.spriteObjects[1].posY;

      int cellA = ScreenUtil.cellX(0, posX);
      limitX = (tileX = (prevTileX = cellA));

      int cellB = ScreenUtil.cellY(0, posY);
      limitY = (tileY = (prevTileY = cellB));
    } else {
      // Other actors wait a random time drawn between cooldown and cooldown + 16, and bit 0x800000
      // makes updateMovement call choosePath on their first move.
      pauseTimer = ScreenUtil.randomRange(cooldown, (cooldown + 16));
      drawFlags |= 0x800000;
      velocityY = 0;
      velocityX = 0;
      collisionId = 0;
      // flags2 bit 0x2000000 starts the actor with 0x40000, which makes paint skip it until a
      // holder clears the bit in updateState.
      if ((flags2 & 33554432) != 0) {
        drawFlags = (drawFlags | 0x40000);
      }
    }
    if ((propFlags & 0x200) != 0) {
      linkedIndex = -1;
    }
    frameDelay = 8;
    lockIndex = -1;
    interactIndex = -1;
    rideIndex = -1;
    rideFrameBase = -1;
    distance = 0;
    // Passing true lets updateState choose the first frame without running updateMovement.
    updateState(true);
    // Actors with stateFlags 0x10 mark their box in the active layer with value 1; moveDirection
    // and leaveLevel clear the mark again with 0.
    if ((stateFlags & 0x10) != 0) {
      // The mark is skipped while the actor is dying (0x10000) or when flagsWord 0x8000000 and the
      // flags2 sign bit are both set.
      if (((drawFlags & 0x10000) == 0) && ((GameEngine.flagsWord & 0x8000000) == 0 || (flags2 & Integer.MIN_VALUE) == 0)) {
        ScreenUtil.stampRect(ScreenUtil.activeLayer, posX + vertices[0], posY + vertices[1], posX + vertices[2], posY + vertices[3], (byte) 1);
      }
    }
  }

  /**
   * Sets velocity from the keys for the keyboard actor, points followers at the leader's previous
   * tile, and for AI actors may start a chase, re-picks the direction and moves limitX/limitY one
   * offset ahead.
   */
  public final void updateMovement() {
    if ((drawFlags & 0x100000) != 0) {
      // Bit 0x20000000 freezes the keyboard actor; updateState sets and clears it around scripted
      // paths and dying.
      if (((drawFlags & 0x20000000) != 0) || (GameEngine.inCutScene)) {
        return;
      }
      // Below the column 0 speed on an axis the step is column 0, otherwise column 3; with column
      // 0 at 64 and velocityX 30 the x step is 64.
      int a1 = GameEngine.statRows[(statIndex * 5 + 0)];
      int a2 = ((velocityX < a1) && (velocityX > -a1)) ? a1 : GameEngine.statRows[(statIndex * 5 + 3)];
      int a3 = ((velocityY < a1) && (velocityY > -a1)) ? a1 : GameEngine.statRows[(statIndex * 5 + 3)];
      // keyBits combinations pick one of eight headings; GameEngine.heading records it as a
      // bitmask.
      switch (ScreenUtil.keyBits) {
        default:
          break;
        // The heading bits are 1 for -Y, 2 for +X, 4 for +Y and 8 for -X, and each diagonal ORs
        // two of them; key combinations not listed leave velocity and heading unchanged.
        case 16:
        case 2576:
          GameEngine.heading = 2;
          velocityX += a2;
          break;
        case 20:
        case 2048:
        case 2052:
        case 2064:
        case 2068:
          GameEngine.heading = 6;
          velocityX += a2;
          velocityY += a3;
          break;
        case 18:
        case 512:
        case 514:
        case 528:
        case 530:
          GameEngine.heading = 3;
          velocityX += a2;
          velocityY += -a3;
          break;
        case 12:
        case 1024:
        case 1028:
        case 1032:
        case 1036:
          GameEngine.heading = 12;
          velocityX += -a2;
          velocityY += a3;
          break;
        case 8:
        case 1288:
          GameEngine.heading = 8;
          velocityX += -a2;
          break;
        case 10:
        case 256:
        case 258:
        case 264:
        case 266:
          GameEngine.heading = 9;
          velocityX += -a2;
          velocityY += -a3;
          break;
        case 4:
        case 3076:
          GameEngine.heading = 4;
          velocityY += a3;
          break;
        case 2:
        case 770:
          GameEngine.heading = 1;
          velocityY += -a3;
        }
    } else if ((drawFlags & 0x200000) != 0) {
      // Followers aim at the leader's previous tile, so they trail it by one cell.
      limitX = GameEngine.spriteObjects[0].prevTileX;
      limitY = GameEngine.spriteObjects[0].prevTileY;
    } else if ((drawFlags & 0x400000) != 0) {
      limitX = GameEngine.spriteObjects[1].prevTileX;
      limitY = GameEngine.spriteObjects[1].prevTileY;
    } else {
      // A propFlags 0x200 actor that is not yet chasing (0x20 clear) asks checkPath whether
      // spriteObjects[0] is in reach and, if so, starts the chase; the check is skipped while that
      // actor has 0x1000000 or flagsWord has 0x8000000.
      if ((propFlags & 0x200) != 0)
      {
        if ((drawFlags & 0x20) == 0) {
          Sprite nearby; if (
            ((nearby = GameEngine.spriteObjects[0]).drawFlags & 0x1000000) == 0)
            if ((GameEngine.flagsWord & 0x8000000) == 0)
              if (GameEngine.checkPath(this, 7, 10, this.facing, nearby.posX, nearby.posY))
                GameEngine.startChase(0);
        }
      } else if ((propFlags & 0x40000) != 0)
      {
        linkedIndex = 0;
      }
      // Walking types (flags2 0x2) re-pick their direction when asked through 0x800000 or when
      // their tile equals the previous tile; the request bit is cleared afterwards.
      if ((flags2 & 0x2) != 0) {
        if (((drawFlags & 0x800000) != 0) || ((tileX == prevTileX) && (tileY == prevTileY))) {
          choosePath();
          drawFlags &= -8388609;
        }
      }
      // The limit is moved 1536 units in the updateMode direction (1 is -Y, 2 +X, 4 +Y, 8 -X), the
      // same offset choosePath uses to test the next cell; other updateMode values leave it on the
      // tile.
      limitX = tileX;
      limitY = tileY;
      switch (updateMode) {
        default:
          break;
        case 1:
          limitY -= 1536;
          break;
        case 2:
          limitX += 1536;
          break;
        case 4:
          limitY += 1536;
          break;
        case 8:
          limitX -= 1536;
        }
    }
  }

  /**
   * Picks the next direction 0 to 3 (-Y, +X, +Y, -X) and stores it as the one-hot updateMode, or
   * sets a random pause when none is free. Wandering actors try turnOrder in sequence; chasing
   * actors steer toward linkedIndex through the pathBits queue.
   */
  public final void choosePath() {
    // toward is 1 when the actor is chasing (0x20) or always linked (propFlags 0x40000).
    int toward = (((drawFlags & 0x20) == 0) && ((propFlags & 0x40000) == 0)) ? 0 : 1;

    int cardinal2;
    // The lowest set bit of updateMode becomes an index 0 to 3, which picks a four-entry row of
    // turnOrder.
    if ((updateMode & 0x1) != 0) {
      cardinal2 = 0;
    } else
    if ((updateMode & 0x2) != 0) {
      cardinal2 = 1;
    } else
    if ((updateMode & 0x4) != 0) {
      cardinal2 = 2;
    } else {
      cardinal2 = 3;
    }
    int dirBase = cardinal2 * 4;

    int blocked;
    // cellMask returns a bit per blocked direction in bits 0 to 3, plus bit 0x10000 read below;
    // propFlags 0x2000 ignores the map and simply keeps the current facing.
    if ((propFlags & 0x2000) == 0)
    {
      blocked = ScreenUtil.cellMask(0, this.posX, this.posY, (toward != 0) && ((propFlags & 0x1) == 0));
    } else {
      blocked = 0;
    }
    int dir;
    if ((propFlags & 0x2000) != 0)
    {
      dir = facing;
    } else
    if (toward == 0)
    {
      // The first of the four turnOrder directions whose blocked bit is clear wins.
      int i = dirBase;
      byte b0 = GameEngine.turnOrder[(i++)];
      byte b1 = GameEngine.turnOrder[(i++)];
      byte b2 = GameEngine.turnOrder[(i++)];
      byte b3 = GameEngine.turnOrder[(i)];

      if ((blocked & 1 << b0) == 0)
      {
        dir = b0;
      } else if ((blocked & 1 << b1) == 0)
      {
        dir = b1;
      } else if ((blocked & 1 << b2) == 0)
      {
        dir = b2;
      } else if ((blocked & 1 << b3) == 0)
      {
        dir = b3;
      } else
      {
        // With every direction blocked and bit 0x10000 reported, the actor stops and sets
        // 0x40000000, which updateState checks to stop steering.
        dir = -1;
        if ((blocked & 0x10000) != 0)
        {
          drawFlags |= 0x40000000;
          distance = 0;
          velocityY = 0;
          velocityX = 0;
        }
      }
    } else
    {
      // Both positions are turned into cell coordinates by dropping the 8 fractional bits and
      // dividing by layerInfo[6] and [7], the tile size entries for layer 0.
      int lx = (GameEngine.spriteObjects[this.linkedIndex].tileX >> 8) / ScreenUtil.layerInfo[6];
      int ly = (GameEngine.spriteObjects[this.linkedIndex].tileY >> 8) / ScreenUtil.layerInfo[7];
      int cx = (this.posX >> 8) / ScreenUtil.layerInfo[6];
      int cy = (this.posY >> 8) / ScreenUtil.layerInfo[7];
      int dxs = MathUtil.sign(cx - lx);
      int dys = MathUtil.sign(cy - ly);

      // Inside the target's cell the actor just faces the target.
      if ((dxs == 0) && (dys == 0))
        dir = pickFacing(GameEngine.spriteObjects[this.linkedIndex].tileX, GameEngine.spriteObjects[this.linkedIndex].tileY);
      else {
        // With one queued entry, a vertical entry (0 or 2) is dropped once the rows match and a
        // horizontal one once the columns match, so a new entry is built below.
        if (this.pathBitCount == 8) {
          int low;
          if (((low = this.pathBits & 0xFF) == 2) || (low == 0)) {
            if (dys == 0) {
              this.pathBits >>= 8;
              this.pathBitCount -= 8;
            }
          } else if (dxs == 0) {
            this.pathBits >>= 8;
            this.pathBitCount -= 8;
          }

        }

        // A new entry follows the larger gap, vertical when the columns match or the row gap is at
        // least as large; from cell (5, 2) toward (8, 3) the gap is 3 across and 1 down, so it is
        // 1 (+X).
        if (this.pathBitCount <= 8) {
          if ((dxs == 0) || ((dys != 0) && (Math.abs(cy - ly) >= Math.abs(cx - lx))))
            this.pathBits = ((cy < ly ? 2 : 0));
          else {
            this.pathBits = ((cx < lx ? 1 : 3));
          }
          this.pathBitCount = 8;
        }

        // Each pass tries the queued head; a direction is accepted when it is not blocked and its
        // next cell is not the previous tile.
        int writeBit = 0;
        do
        {
          cardinal2 = this.pathBits & 0xFF;
          int destX2 = this.tileX;
          int destY2 = this.tileY;
          switch (cardinal2) {
          case 0:
            destY2 -= 1536; break;
          case 1:
            destX2 += 1536; break;
          case 2:
            destY2 += 1536; break;
          case 3:
            destX2 -= 1536; break;
          default:
            break;
          }
          if (((blocked & 1 << cardinal2) == 0) && ((destX2 != prevTileX) || (destY2 != prevTileY)))
          {
            // When a second entry is queued and its direction is free, it is taken instead and the
            // head is dropped.
            if (this.pathBitCount > 8) {
              int alt2 = this.pathBits >> 8 & 0xFF;
              if (((blocked & 1 << alt2) == 0) && ((destX2 != prevTileX) || (destY2 != prevTileY)))
              {
                cardinal2 = alt2;
                this.pathBits >>= 8;
                this.pathBitCount -= 8;
              }
              writeBit = 1;
            } else {
              writeBit = 1;
            }
          }
          else {
            // On failure the queue shifts left and a fallback goes into the low byte: after 8 bits
            // perpendicular toward the target, after 16 the reverse, after 24 perpendicular away.
            this.pathBits <<= (this.pathBitCount);
            switch (this.pathBitCount)
            {
            case 8:
              if ((cardinal2 != 0) && (cardinal2 != 2)) {
                if (ly - cy < 0) {
                  cardinal2 = 0;
                } else {
                  cardinal2 = 2;
                }
              }
              else if (lx - cx < 0) {
                cardinal2 = 3;
              } else {
                cardinal2 = 1;
              }
              break;
            case 16:
              switch (cardinal2) {
              default:
                break;
              case 0:
                cardinal2 = 2; break;
              case 1:
                cardinal2 = 3; break;
              case 2:
                cardinal2 = 0; break;
              case 3:
                cardinal2 = 1;
              }
              break;
            case 24:
              if ((cardinal2 != 0) && (cardinal2 != 2)) {
                if (ly - cy < 0)
                  cardinal2 = 2;
                else
                  cardinal2 = 0;
              }
              else if (lx - cx < 0) {
                cardinal2 = 1;
              } else {
                cardinal2 = 3;
              }
              break;
            // After four failures the previous tile is forgotten, the count returns to 0 after the
            // += 8 below, and the last direction tried is used anyway.
            case 32:
              this.prevTileX = this.tileX;
              this.prevTileY = this.tileY;

              this.pathBitCount = -8;
              writeBit = 1;
            }

            this.pathBitCount += 8;
            this.pathBits |= cardinal2;
          }
        }  while (writeBit == 0);
        dir = cardinal2;
      }
    }

    // No free direction: the actor waits a random time from randomRange(0, 16) and keeps its
    // updateMode.
    if (dir == -1) {
      this.pauseTimer = ScreenUtil.randomRange(0, 16);
      return;
    }

    // A wandering actor that turns to a new direction takes the per-type pause from creatureBytes
    // as its wait in pauseTimer, but only when no pause is already running.
    if (((byte)(1 << dir) != this.updateMode) && (toward == 0) && ((propFlags & 0x2000) == 0) && (this.pauseTimer <= 0)) {
      this.pauseTimer = GameEngine.creatureBytes[(typeIndex * 10 + 5)];
    }

    this.updateMode = ((byte)(1 << dir));
  }

  /**
   * Chooses an action for the facing: state 4 when the type can shoot (flags2 0x8), no shot
   * exists, 0x8000 is clear, the cooldown is over and animRows row 10 has a frame; else with
   * flags2 0x20 and a row 8 frame, state 9 or 13. Returns true when a state was set; state is
   * otherwise left at 0.
   */
  public final boolean tryAttack() {
    boolean go = false;
    state = 0;
    if (((flags2 & 0x8) != 0) && (GameEngine.countShots() < 1) && ((drawFlags & 0x8000) == 0) && (cooldown <= 0))
    {
      if (GameEngine.animRows[(dataOffset + 40 + facing)] != -1)
      {
        state = 4;
        go = true;
      }
    }
    else if (((flags2 & 0x20) != 0) && (GameEngine.animRows[(dataOffset + 32 + facing)] != -1))
    {
      // A propFlags 0x8000 actor uses state 9 unless its paired object has objectTypes flag
      // 0x80000, which gives state 13 as for other types.
      if (((propFlags & 0x8000) != 0) && ((rideIndex == -1) || ((GameEngine.objectTypes[(rideIndex * 6 + 0)] & 0x80000) == 0)))
        state = 9;
      else {
        state = 13;
      }
      go = true;
    }
    return go;
  }

  /**
   * The axis with the larger speed decides: -Y gives 0, +Y gives 2, -X gives 3, +X gives 1. Equal
   * magnitudes, including standing still, return target unchanged; velocity (-300, 100) gives 3.
   */
  public final int pickFacing(int target) {
    int result = target;

    boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
    boolean vertical = Math.abs(velocityX) < Math.abs(velocityY);
    if ((vertical) && (velocityY < 0))
      result = 0;
    else if ((vertical) && (velocityY > 0))
      result = 2;
    if ((horizontal) && (velocityX < 0))
      result = 3;
    else if ((horizontal) && (velocityX > 0)) {
      result = 1;
    }
    return result;
  }

  /**
   * Returns the direction from this actor toward (tx, ty), with ties between the axes going
   * horizontal; a target 512 units away on both axes toward -X gives 3.
   */
  public final int pickFacing(int tx, int ty)
  {
    int dx = this.posX - tx; int dy = this.posY - ty;
    if (Math.abs(dx) < Math.abs(dy))
    {
      if (dy > 0)
        return 0;
      return 2;
    }

    if (dx > 0)
      return 3;
    return 1;
  }

  /**
   * Runs once per tick: handles scripted path stepping, key actions, collisions, recoil and the
   * per-collisionId states, then movement, attack cooldown and action transitions. It finally sets
   * the frame and transform for the actor and its mount; initial skips updateMovement.
   */
  public final void updateState(boolean initial)
  {
    boolean keepGoing = true;

    // Clears bits 0x40 and 0x80 so each tick starts without a pending action request.
    this.drawFlags &= -193;

    state = 0;

    stateUpdate: {
      // propFlags 0x10 actors follow a scripted path: each time their animation ends on a sequence
      // not yet counted, the next step of their pathRows row is applied.
      if ((this.propFlags & 0x10) != 0)
      {
        if ((!Sprite.isStopped(this)) && ((GameEngine.flagsWord & 0x4000000) == 0))
        {
          if ((Sprite.isAtEnd(this)) && ((GameEngine.flagsWord & 0x80) == 0) && (
            (Sprite.getSequenceIndex(this)) != GameEngine.pathTarget))
          {
            GameEngine.pathTarget = Sprite.getSequenceIndex(this);
            int row = GameEngine.saveData[4] - 4;
            int step;
            // Step columns start at 2; a positive step moves pathX (the old value goes to pathY),
            // and while pathState is below 9 queues the row's column 0 as pendingAction with blink
            // bit 0x4.
            if ((step = GameEngine.pathRows[(row * 11 + 2 + GameEngine.pathState)]) > 0) {
              GameEngine.pathY = GameEngine.pathX;
              GameEngine.pathX += step;

              short act = GameEngine.pathRows[(row * 11 + 0)];

              if (GameEngine.pathState < 9) {
                GameEngine.pendingAction = act;
                drawFlags = (drawFlags | 0x4);
              }
              GameEngine.pathState += 1;
            }
          } else if ((GameEngine.flagsWord & 0x80) == 0) {
            drawFlags &= -5;
            GameEngine.spriteObjects[0].drawFlags |= 0x20000000;
          }
        } else {
          // When the animation stops or flagsWord 0x4000000 is set, that bit is cleared, event 11
          // is recorded for the screen and spriteObjects[0] is unfrozen; lastKey 524 also requests
          // nextState 4.
          GameEngine.flagsWord &= -67108865;

          GameEngine.recordEvent(11, 211 + (GameEngine.saveData[4] & 0xFF));

          GameEngine.spriteObjects[0].drawFlags &= -536870913;
          if (ScreenUtil.lastKey == 524) {
            GameEngine.nextState = 4;
          }
        }
      } else if ((GameEngine.flagsWord & 0x80) == 0) {
        // The keyboard actor, when free and no menu bit 0x1 is set, turns key bit 0x1 or a pending
        // flagsWord sign bit into an action request (0x80), consuming the sign bit; key bit 0x80
        // sets flagsWord 0x800000.
        if (((drawFlags & 0x100000) != 0) && ((drawFlags & 0x10000) == 0) && ((drawFlags & 0x20000000) == 0) && (!GameEngine.inCutScene) && ((GameEngine.menuFlags & 0x1) == 0)) {
          if (((ScreenUtil.keyBits & 0x1) != 0) || ((GameEngine.flagsWord & Integer.MIN_VALUE) != 0))
          {
            drawFlags |= 128;
            GameEngine.flagsWord &= Integer.MAX_VALUE;
          }
          else if ((ScreenUtil.keyBits & 0x80) != 0) {
            GameEngine.flagsWord |= 8388608;
          }

        }

        // A dying actor (0x10000, set by kill) is forced into collisionId 12; other non-object
        // actors resolve collisions over the box in vertices 4 to 7.
        if ((drawFlags & 0x10000) != 0)
        {
          collisionId = 12;
        } else if (layer != 1)
        {
          GameEngine.resolveCollisions(this.posX + this.vertices[4], this.posY + this.vertices[5], this.posX + this.vertices[6], this.posY + this.vertices[7], this.priority, 0);
        }
        // During recoil the actor blinks (held on by propFlags 0x100000), counts down, and in hit
        // state 11 also sways; outside recoil the blink is cleared and swayX reset.
        if ((this.waitTimer > 0) && (this.collisionId != 12))
        {
          if (this.waitTimer > 0) {
            toggleBlink((this.propFlags & 0x100000) != 0);
            this.waitTimer -= 1;
            if (this.collisionId == 11)
              toggleSway();
          }
        }
        else {
          Sprite.clearBlink(this);
          if (this.waitTimer == 0)
            this.swayX = 0;
        }
        if (this.waitTimer < 0) {
          this.waitTimer += 1;
        }
        switch (this.collisionId)
        {
        // collisionId 10 fires once its animation reaches the end; 4, 9 and 10 fall through to the
        // movement code below, while 6, 7, 11 and 12 end the state update early.
        case 4:
        case 9:
        case 10:
          if (this.collisionId == 10)
          {
            if (Sprite.isAtEnd(this))
            {
              fire();
            }
            break;
          }
          // The held object is kept at frame offset 0, whose packed value holds x in the high 16
          // bits and a signed y in the low 16, given depth 1024 and made visible by clearing
          // 0x40000.
          if ((this.collisionId == 4) && (this.interactIndex != -1)) {
            GameEngine.spriteObjects[this.interactIndex].depth = 1024;
            GameEngine.spriteObjects[this.interactIndex].posX = (this.posX + (getOffsetPacked(0) >> 16 << 8));
            GameEngine.spriteObjects[this.interactIndex].posY = (this.posY + ((short)getOffsetPacked(0) << 8));
            GameEngine.spriteObjects[this.interactIndex].screenX = ScreenUtil.toScreenX(0, GameEngine.spriteObjects[this.interactIndex].posX);
            GameEngine.spriteObjects[this.interactIndex].screenY = ScreenUtil.toScreenY(0, GameEngine.spriteObjects[this.interactIndex].posY);
            if ((GameEngine.spriteObjects[this.interactIndex].drawFlags & 0x40000) != 0) {
              GameEngine.spriteObjects[this.interactIndex].drawFlags &= -262145;
            }
          }
          break;
        case 6:
          // State 6 plays animation row 6 and returns to 0 once it stops.
          if (Sprite.getCurrentIndex(this) == GameEngine.animRows[(this.dataOffset + this.facing + 24)])
          {
            if (Sprite.isStopped(this)) {
              this.collisionId = 0;
            }
          }
          break stateUpdate;
        case 7:
          // State 7 plays row 7; for propFlags 0x20000 each stop adds one to mapCursorX, returning
          // to 0 below three and leaving the level at three.
          if (Sprite.getCurrentIndex(this) == GameEngine.animRows[(this.dataOffset + this.facing + 28)])
          {
            if (Sprite.isStopped(this))
            {
              if ((this.propFlags & 0x20000) != 0)
              {
                GameEngine.mapCursorX += 1;
                if (GameEngine.mapCursorX < 3) {
                  this.collisionId = 0;
                } else
                {
                  if ((this.propFlags & 0x20000) != 0)
                  {
                    GameEngine.mapCursorX = 0;
                  }
                  leaveLevel(false, false);
                }
                // The actor is then moved 10752 units along +Y, its screen position recomputed and
                // bit 0x10 cleared.
                this.posX += 0;
                this.posY += 10752;
                this.screenX = ScreenUtil.toScreenX(0, this.posX);
                this.screenY = ScreenUtil.toScreenY(0, this.posY);
                this.drawFlags &= -17;
              }
              else
              {
                this.collisionId = 0;
              }
            }
          }
          break stateUpdate;
        case 11:
          // Once recoil ends and the actor is not dying, an AI actor is asked to re-pick its
          // direction and the hit state is left.
          if ((this.waitTimer == 0) && ((this.drawFlags & 0x10000) == 0))
          {
            if ((this.drawFlags & 0x700000) == 0) {
              this.drawFlags |= 8388608;
            }
            this.collisionId = 0;
            this.drawFlags &= -17;
          }
          break stateUpdate;
        // Dying: pauseTimer, set to 20 or 40 by kill, counts down one per tick at the end of this
        // case.
        case 12:
          this.drawFlags |= 16;
          resetAction();

          if ((this.drawFlags & 0x100000) == 0)
          {
            if (this.pauseTimer <= 0) {
              // At expiry propFlags 0x80000 unfreezes spriteObjects[0]; propFlags 0x20000 clears
              // the dying bit and the group and flagsWord 0x10 bits and switches to state 7
              // instead of leaving.
              if ((this.propFlags & 0x80000) != 0)
                GameEngine.spriteObjects[0].drawFlags &= -536870913;
              if ((this.propFlags & 0x20000) != 0)
              {
                if ((this.drawFlags & 0x100) == 0)
                  GameEngine.groupWords[this.groupId] &= -17;
                resetAction();
                GameEngine.flagsWord &= -17;
                this.pauseTimer = 0;
                this.drawFlags &= -65537;
                this.collisionId = 7;
              } else {
                // Other actors leave the level and queue action 447; type 24 also shows message 14
                // about the first actor of type 23 and sets flagsWord 0x40000.
                leaveLevel(false, false);
                GameEngine.pendingAction = 447;

                if (this.typeIndex == 24) {
                  int slot = GameEngine.findSpriteSlot(23);
                  if (slot != -1) {
                    GameEngine.showMessage(14, 256, slot);
                  }
                  GameEngine.flagsWord |= 262144;
                }
              }
            }
            else if (((this.propFlags & 0x80000) != 0) && (this.pauseTimer % 3 == 0)) {
              int ox = this.minX - ScreenUtil.scrollX;
              int oy = this.minY - ScreenUtil.scrollY;
              GameEngine.addSpark(ScreenUtil.originX + ScreenUtil.layerInfo[10] + ScreenUtil.randomRange(ox, ox + this.maxX), ScreenUtil.originY + ScreenUtil.layerInfo[11] + ScreenUtil.randomRange(oy, oy + this.maxY), 1, 0, 0, 17, 0);
            }
          }
          else
          {
            // For the keyboard actor endPlayerDeath is called on every tick from expiry on, with
            // true only on the tick the timer is exactly 0.
            if ((GameEngine.flagsWord & 0x400000) == 0) {
              GameEngine.flagsWord |= 4194304;
            }
            if (this.pauseTimer <= 0) {
              GameEngine.endPlayerDeath(this.pauseTimer == 0);
            }
          }
          this.pauseTimer -= 1;
          break stateUpdate;
        default:
          break;
        }

        this.drawFlags &= -17;
        // Setting 0x20 switches the actor to state 6 once; 0x8000000 records that the switch has
        // been made.
        if (((this.drawFlags & 0x20) != 0) && ((this.drawFlags & 0x8000000) == 0))
        {
          this.collisionId = 6;
          this.drawFlags |= 134217728;
        } else {
          // Only creatures that are not being pushed (0x10000000) and not in an action (0x200)
          // move and turn.
          if ((this.layer == 0) && ((this.drawFlags & 0x10000000) == 0) && ((this.drawFlags & 0x200) == 0))
          {
            if (!initial) {
              updateMovement();
              if ((this.drawFlags & 0x100000) != 0) {
                // The heading angle runs 0..255; adding 32 and shifting by 6 rounds to the nearest
                // quarter, then the extra 1 with wrap at 4 maps it to facing.
                int ang = GameEngine.headingAngle + 32;
                // Example: headingAngle 200 gives 232, shifted gives 3, plus 1 gives 4, which
                // wraps to facing 0; headingAngle 0 gives facing 1.
                if (ang >= 256) {
                  ang -= 256;
                }
                this.facing = (ang >> 6);
                this.facing += 1;
                if (this.facing > 3)
                  this.facing = 0;
                if (GameEngine.headingAngle < 0)
                  this.facing = 1;
              } else if ((this.flags2 & 0x4000) == 0) {
                this.facing = pickFacing(this.facing);
              }
            }
            // AI cooldowns, pauses and steering run only while spriteObjects[0] is not frozen and
            // no cut scene plays.
            if (((this.drawFlags & 0x100000) == 0) && ((GameEngine.spriteObjects[0].drawFlags & 0x20000000) == 0) && (!GameEngine.inCutScene))
            {
              if (this.cooldown < 0) {
                this.cooldown = 0;
              }
              // With 0x40 set the attack cooldown counts down; a successful tryAttack requests the
              // action through 0x80 and reloads the cooldown.
              if ((this.drawFlags & 0x40) != 0)
              {
                this.cooldown -= 1;
                if ((this.cooldown <= 0) &&
                  (tryAttack()))
                {
                  this.drawFlags |= 128;

                  this.cooldown = (10 * GameEngine.creatureBytes[((this.typeIndex * 10) + 3)]);
                }

              }
              else if (this.waitTimer > 0) {
                // wait until the hit recoil is over
              }
              else if (this.pauseTimer > 0) {
                this.pauseTimer -= 1;
              }
              else if (((this.flags2 & 0x2) != 0) && ((this.drawFlags & 0x40000000) == 0)) {
                int spd = GameEngine.statRows[(this.statIndex * 5 + 0)];

                int sx = ((this.velocityX < spd) && (this.velocityX > -spd)) ? spd : GameEngine.statRows[(this.statIndex * 5 + 3)];
                int sy = ((this.velocityY < spd) && (this.velocityY > -spd)) ? spd : GameEngine.statRows[(this.statIndex * 5 + 3)];
                int lowX = this.posX - sx;
                int highX = this.posX + sx;

                if (this.posX > this.limitX)
                {
                  if (lowX > this.limitX)
                    this.velocityX += -sx;
                  else
                    this.velocityX = (this.limitX - this.posX);
                }
                else if (this.posX < this.limitX) {
                  if (highX < this.limitX)
                    this.velocityX += sx;
                  else
                    this.velocityX = (this.limitX - this.posX);
                }
                int lowY = this.posY - sy;
                int highY = this.posY + sy;
                if (this.posY > this.limitY) {
                  if (lowY > this.limitY)
                    this.velocityY += -sy;
                  else
                    this.velocityY = (this.limitY - this.posY);
                }
                else if (this.posY < this.limitY) {
                  if (highY < this.limitY)
                    this.velocityY += sy;
                  else
                    this.velocityY = (this.limitY - this.posY);
                }
              }
            }
          }
          // transitionState runs for creatures with an action requested (0x80) or in progress
          // (0x200); it returns false while the action continues.
          if (((this.drawFlags & 0x10000000) == 0) && (((this.drawFlags & 0x80) != 0) || ((this.drawFlags & 0x200) != 0)) && (this.layer == 0))
          {
            keepGoing = transitionState();
          }
          // With no action running, key bit 0x1 released clears 0x1000, and distance picks
          // collisionId: 0 when still (2 for priority 0 while flagsWord 0x8000000), 2 up to the
          // statRows column 0 speed, 3 above it.
          if (keepGoing) {
            if ((ScreenUtil.keyBits & 0x1) == 0)
              this.drawFlags &= -4097;
            if (this.distance == 0) {
              if (((GameEngine.flagsWord & 0x8000000) != 0) && (this.priority == 0)) {
                this.collisionId = 2;
              }
              else
                this.collisionId = 0;
            } else if (this.distance <= GameEngine.statRows[(this.statIndex * 5 + 0)]) {
              this.collisionId = 2;
            }
            else {
              this.collisionId = 3;
            }
          }
        }
      }
    }

    // The first four animRows entries serve as a per-facing transform table; type 6 facing 0 uses
    // transform 2 while cameraMoving is set.
    int f1 = currentFrame();
    this.transform = ((byte)GameEngine.animRows[(0 + this.facing)]);
    if ((this.typeIndex == 6) && (this.facing == 0) && (GameEngine.cameraMoving)) {
      this.transform = 2;
    }
    if (Sprite.isStopped(this))
    {
      this.drawFlags &= -2049;
    }
    // When the frame is negative or already shown, the method returns before touching the mount.
    if ((f1 < 0) || (Sprite.getCurrentIndex(this) == f1))
      return;
    setFrame(f1);

    // While the mount shows, its frame comes from the paired object's own frame set in state 13
    // when that object has 0x80000, and otherwise from rideFrameBase; both are offset by facing.
    if ((this.drawFlags & 0x4000000) != 0)
    {
      int slot = this.rideIndex;
      int frameIdx;
      if ((this.state == 13) && ((GameEngine.objectTypes[(slot * 6 + 0)] & 0x80000) != 0)) {
        frameIdx = 4 * GameEngine.objectBytes[(slot * 6 + 3)] + this.facing;
      } else {
        frameIdx = this.rideFrameBase + this.facing;
      }
      this.mount.transform = ((byte)GameEngine.animRows[(0 + this.facing)]);

      this.mount.setFrame(GameEngine.animRows[frameIdx]);
    }

  }

  /**
   * Returns the animRows entry for the current collisionId and facing; hit state 11 with propFlags
   * 0x100000, dying 12 with propFlags 0x200000 (which also sets blink 0x4) and type 9 in state 1
   * use row 0 instead.
   */
  public final int currentFrame()
  {
    int cf = this.collisionId;

    if ((((this.propFlags & 0x100000) != 0) && (cf == 11)) || (((this.propFlags & 0x200000) != 0) && (cf == 12)) || ((this.typeIndex == 9) && (cf == 1)))
    {
      if (cf == 12)
        this.drawFlags |= 4;
      cf = 0;
    }
    // Holding an object turns the idle row 0 into row 4; with dataOffset 40, facing 2 and row 3
    // the entry read is animRows[54].
    if ((this.interactIndex != -1) && (cf == 0))
      cf = 4;



    // animRows is laid out as four facings per animation row, starting at dataOffset.
    return GameEngine.animRows[(this.dataOffset + this.facing + cf * 4)];
  }

  /**
   * Called when a held-object action ends. Without a held object it clears menu flag 0 and returns
   * true so the action resets; otherwise it may show a message and returns false.
   */
  final boolean requestPath()
  {
    int act = -1; int arg = -1; int sel = -1;
    int hit;
    int trigger;
    if (this.interactIndex == -1)
    {
      GameEngine.setMenuFlag(false, 0);
      return true;
    }

    if ((GameEngine.menuFlags & 0x1) == 0)
    {
      hit = -1;
      int type = GameEngine.spriteObjects[this.interactIndex].typeIndex;
      // saveData[26..29] records held types: the type is stored in the first free (-1) slot, or
      // found already present; hit stays -1 when all four hold other types.
      for (int i = 26; i <= 29; i++) {
        if (GameEngine.saveData[i] == -1)
        {
          hit = 1;
          GameEngine.saveData[i] = ((byte)type);
          break;
        }
        if (GameEngine.saveData[i] == type)
        {
          hit = 1;
          break;
        }

      }

      // Message choice: the pickup text when pickupText returns one, message 5 when the slots are
      // full, message 4 when the actor has no pairing and is immune to the object's flags, else
      // message 1.
      if (((trigger = GameEngine.pickupText(type)) != -1))
      {
        sel = 0;
        arg = 256;
        act = trigger;
      } else if (hit == -1) {
        sel = 5;
        arg = 768;
        act = type;
      }
      else if ((this.rideIndex == -1) && (isImmuneTo(GameEngine.spriteObjects[this.interactIndex].flags2, false))) {
        if ((GameEngine.menuFlags & 0x1) == 0) {
          sel = 4;
          arg = 768;
          act = GameEngine.spriteObjects[this.interactIndex].typeIndex;
        }
      } else if ((GameEngine.menuFlags & 0x1) == 0) {
        sel = 1;
        arg = 256;
        act = GameEngine.spriteObjects[this.interactIndex].typeIndex;
      }
      if (sel != -1) {
        GameEngine.showMessage(sel, arg, act);
      }
      return false;
    }

    return false;
  }

  /**
   * Moves the actor one tick and always returns 0, except that corners 6, 9 and 15 return 0 at
   * once without moving or updating depth, hits or tiles.
   */
  public final int updatePhysics()
  {
    // With flagsWord 0x8000000 the keyboard actor skips tile collision and gets the fixed depth
    // 1025.
    int skipVertical = ((GameEngine.flagsWord & 0x8000000) != 0) && ((this.drawFlags & 0x100000) != 0) ? 1 : 0;
    // cp1 and triB are the box's left and right edges before the move; single-corner collisions
    // use them to choose the push axis.
    int cp1 = this.posX + this.vertices[0];
    int triB = this.posX + this.vertices[2];
    if ((this.drawFlags & 0x10000000) == 0)
    {
      // Friction moves each axis toward zero and stops it once it is within the friction amount;
      // with friction 32, velocity 100 becomes 68 and 20 becomes 0.
      int fric = GameEngine.statRows[(this.statIndex * 5 + 2)];
      if (this.velocityX - fric > 0) {
        this.velocityX -= fric;
      } else if (this.velocityX + fric < 0) {
        this.velocityX += fric;
      } else {
        this.velocityX = 0; }
      if (this.velocityY - fric > 0) {
        this.velocityY -= fric;
      } else if (this.velocityY + fric < 0) {
        this.velocityY += fric;
      } else {
        this.velocityY = 0;
      }
      int maxSpd = GameEngine.statRows[(this.statIndex * 5 + 1)];

      // Unchasing propFlags 0x200 actors move at half top speed.
      if (((this.drawFlags & 0x20) == 0) && ((this.propFlags & 0x200) != 0))
        maxSpd >>= 1;
      int cap;
      // During recoil the cap is 1536, so knockback up to 1536 survives; a velocity beyond the cap
      // is set to plus or minus maxSpd.
      if (this.waitTimer == 0)
        cap = maxSpd;
      else {
        cap = 1536;
      }
      if (this.velocityX > cap) {
        this.velocityX = maxSpd;
      } else if (this.velocityX < -cap) {
        this.velocityX = (-maxSpd);
      }
      if (this.velocityY > cap) {
        this.velocityY = maxSpd;
      } else if (this.velocityY < -cap) {
        this.velocityY = (-maxSpd);
      }
      int absX = Math.abs(this.velocityX);
      int absY = Math.abs(this.velocityY);
      this.distance = (absX > absY ? absX : absY);

      int sx = this.posX + this.velocityX; int sy = this.posY + this.velocityY;

      // Type 6 records its last horizontal direction in cameraMoving, which updateState reads for
      // its transform.
      if (this.typeIndex == 6) {
        if (this.velocityX < 0)
          GameEngine.cameraMoving = true;
        else if (this.velocityX > 0) {
          GameEngine.cameraMoving = false;
        }
      }

      // AI actors moving along one axis are nudged 128 units per tick on the other axis toward
      // their cell position, keeping them on the grid.
      if ((this.drawFlags & 0x100000) == 0)
      {
        if ((this.velocityX != 0) || (this.velocityY != 0))
        {
          int dx;
          int dy;
          if ((this.updateMode & 0x5) != 0) {
            if ((dx = this.posX - ScreenUtil.cellX(0, this.posX)) > 0)
              sx -= 128;
            else if (dx < 0) {
              sx += 128;
            }
          }
          if ((this.updateMode & 0xA) != 0) {
            if ((dy = this.posY - ScreenUtil.cellY(0, this.posY)) > 0)
              sy -= 128;
            else if (dy < 0)
              sy += 128;
          }
        }
        // Along the faster axis, or along y when speeds are equal, a step that reaches or crosses
        // the limit ends on it with that velocity zeroed.
        if (Math.abs(this.velocityX) > Math.abs(this.velocityY))
        {
          if ((this.posX <= this.limitX) && (sx >= this.limitX))
          {
            sx = this.limitX;
            this.velocityX = 0;
          }
          else if ((this.posX >= this.limitX) && (sx <= this.limitX))
          {
            sx = this.limitX;
            this.velocityX = 0;
          }
        }
        else if ((this.posY <= this.limitY) && (sy >= this.limitY))
        {
          sy = this.limitY;
          this.velocityY = 0;
        }
        else if ((this.posY >= this.limitY) && (sy <= this.limitY))
        {
          sy = this.limitY;
          this.velocityY = 0;
        }
      }

      int bx0 = sx + this.vertices[0];
      int by0 = sy + this.vertices[1];
      int bx1 = sx + this.vertices[2];
      int by1 = sy + this.vertices[3];
      // Layer info rows are 30 entries; columns 1 and 2 give the size in tiles and 6 and 7 the
      // tile size, so limW and limH are the layer size in position units.
      int lw = ScreenUtil.layerInfo[30 * ScreenUtil.activeLayer + 1];
      int lh = ScreenUtil.layerInfo[30 * ScreenUtil.activeLayer + 2];
      int tw = ScreenUtil.layerInfo[30 * ScreenUtil.activeLayer + 6];
      int th = ScreenUtil.layerInfo[30 * ScreenUtil.activeLayer + 7];
      int limW = lw * tw << 8;
      int limH = lh * th << 8;
      // The box is shifted back inside the layer; with bx1 at limW + 300 the shift is 301 and bx1
      // ends at limW - 1.
      if (bx0 < 0) {
        int sh = bx0 - 0;
        sx -= sh;
        bx0 -= sh;
        bx1 -= sh;
      } else if (bx1 >= limW) {
        int sh = bx1 - limW + 1;
        sx -= sh;
        bx0 -= sh;
        bx1 -= sh;
      }
      if (by0 < 0) {
        int sh = by0 - 0;
        sy -= sh;
        by0 -= sh;
        by1 -= sh;
      } else if (by1 >= limH) {
        int sh = by1 - limH + 1;
        sy -= sh;
        by0 -= sh;
        by1 -= sh;
      }

      if (((this.velocityX != 0) || (this.velocityY != 0)) && (skipVertical == 0))
      {
        // Each corner's cell counts as solid when its cellFlags low two bits are 1 or 2; bits 1,
        // 2, 4 and 8 stand for top-left, top-right, bottom-left and bottom-right.
        int cellX = bx0 >> 8; cellX /= tw;
        int cellY = by0 >> 8; cellY /= th;

        int cR = bx1 >> 8; cR /= tw;
        int cB = by1 >> 8; cB /= th;
        int mask = 0;
        int tt; int tu; int tv; int tw2;
        if (((tt = ScreenUtil.cellFlags[cellY * lw + cellX] & 0x3) == 1) || (tt == 2)) mask = 1;
        if (((tu = ScreenUtil.cellFlags[cellY * lw + cR] & 0x3) == 1) || (tu == 2)) mask |= 2;
        if (((tv = ScreenUtil.cellFlags[cB * lw + cellX] & 0x3) == 1) || (tv == 2)) mask |= 4;
        if (((tw2 = ScreenUtil.cellFlags[cB * lw + cR] & 0x3) == 1) || (tw2 == 2)) mask |= 8;
        int fixY = 0; int fixX = 0;
        if (mask != 0)
        {
          // A single corner pushes out along y or x depending on where the old left or right edge
          // lay against that tile column; two corners on one side push along one axis, three
          // corners along both.
          if (mask == 8)
          {
            if (triB > cR * tw << 8)
              fixY = by1 - ((cB * th - 1 << 8));
            else
              fixX = bx1 - ((cR * tw - 1 << 8));
          }
          else if (mask == 4)
          {
            if (cp1 < cellX * tw + tw - 1 << 8)
              fixY = by1 - ((cB * th - 1 << 8));
            else
              fixX = bx0 - ((cellX * tw + tw << 8));
          }
          else if (mask == 2)
          {
            if (triB > cR * tw << 8)
              fixY = by0 - ((cellY * th + th << 8));
            else
              fixX = bx1 - ((cR * tw - 1 << 8));
          }
          else if (mask == 1)
          {
            if (cp1 < cellX * tw + tw - 1 << 8)
              fixY = by0 - ((cellY * th + th << 8));
            else
              fixX = bx0 - ((cellX * tw + tw << 8));
          }
          else if (mask == 12)
          {
            // The push puts the edge just beside the solid row or column; with th 16, cB 3 and by1
            // at 50 << 8, fixY is 3 << 8, lifting the bottom edge to row 47.
            fixY = by1 - ((cB * th - 1 << 8));
          }
          else if (mask == 10)
          {
            fixX = bx1 - ((cR * tw - 1 << 8));
          }
          else if (mask == 5)
          {
            fixX = bx0 - ((cellX * tw + tw << 8));
          }
          else if (mask == 3)
          {
            fixY = by0 - ((cellY * th + th << 8));
          }
          else if (mask == 11)
          {
            fixY = by0 - ((cellY * th + th << 8));
            fixX = bx1 - ((cR * tw - 1 << 8));
          }
          else if (mask == 14)
          {
            fixY = by1 - ((cB * th - 1 << 8));
            fixX = bx1 - ((cR * tw - 1 << 8));
          }
          else if (mask == 13)
          {
            fixY = by1 - ((cB * th - 1 << 8));
            fixX = bx0 - ((cellX * tw + tw << 8));
          }
          else
          {
            if (mask != 7) {
              return 0;
            }
            fixY = by0 - ((cellY * th + th << 8));
            fixX = bx0 - ((cellX * tw + tw << 8));
          }
        }
        sy -= fixY;
        sx -= fixX;
      }

      this.posX = sx;
      this.posY = sy;
    } else if (this.stepsLeft > 0)
    {
      switch (this.updateMode) {
      default:
        break;
      case 1:
        this.posY -= 1024;
        break;
      case 2:
        this.posX += 1024;
        break;
      case 4:
        this.posY += 1024;
        break;
      case 8:
        this.posX -= 1024;
      }
      this.stepsLeft -= 1;
    } else
    {
      // When the push ends the pushed bit is cleared and the box is marked in the layer again.
      this.drawFlags &= -268435457;
      ScreenUtil.stampRect(ScreenUtil.activeLayer, this.posX + this.vertices[0], this.posY + this.vertices[1], this.posX + this.vertices[2], this.posY + this.vertices[3], (byte)1);
    }

    if (skipVertical == 0)
      this.depth = ScreenUtil.depthAt(0, this.posY >> 8);
    else {
      this.depth = 1025;
    }

    // The keyboard actor traces hits as a trigger source unless it is dying; others only collect
    // hit bits.
    if ((this.drawFlags & 0x100000) != 0)
      takeHit(this.posX, this.posY, this.posX, this.posY, (this.drawFlags & 0x10000) == 0);
    else {
      takeHit(this.posX, this.posY, this.posX, this.posY, false);
    }

    int cellXv = ScreenUtil.cellX(0, this.posX);
    int cellYv = ScreenUtil.cellY(0, this.posY);
    // On a cell change AI actors are asked to re-pick a direction; bit 0x2000000 from takeHit
    // starts a chase and a spark, with menuIndex as a 10-tick lockout that the keyboard actor
    // counts down.
    if ((cellXv != this.tileX) || (cellYv != this.tileY))
    {
      this.prevTileX = this.tileX;
      this.prevTileY = this.tileY;
      this.tileX = cellXv;
      this.tileY = cellYv;

      if ((this.drawFlags & 0x700000) == 0) {
        this.drawFlags |= 8388608;
      }
      if ((this.drawFlags & 0x2000000) != 0)
      {
        if (GameEngine.menuIndex <= 0)
        {
          GameEngine.menuIndex = 10;
          GameEngine.startChase(this.priority);
          GameEngine.addSpark(cellXv >> 8, cellYv >> 8, 1, 61, 0, 17, 0);
        }
      }
    }

    if ((this.drawFlags & 0x100000) != 0) {
      GameEngine.menuIndex -= 1;
    }
    return 0;
  }

  /**
   * Hides the actor from paint by clearing 0x8, resets its collisionId and clears the low five
   * stateFlags bits.
   */
  public final void die()
  {
    this.drawFlags &= -9;
    this.collisionId = 0;


    this.stateFlags &= -32;
  }

  /**
   * True for propFlags 0x1000 types or while chasing (0x20).
   */
  public final boolean isActive()
  {
    if (((this.propFlags & 0x1000) != 0) || ((this.drawFlags & 0x20) != 0)) return true;
    return false;
  }

  /**
   * Applies this actor's current action to other, but only when actionOn(this, other) agrees with
   * that state. Depending on the state it picks up, pushes, triggers, switches the other object's
   * frame set or queues its next scripted action.
   */
  public final void interactWith(Actor other)
  {
    boolean special = (other.flags2 & 0x100) != 0;

    boolean trigger = false;
    boolean fire = false;
    boolean stamp = false;
    int column = -1;

    if (this.state != GameEngine.actionOn(this, other)) {
      return;
    }
    // Pick-up: the object's save slot is cleared, the event recorded, the object held through
    // interactIndex, and saveData[30 + type] marked.
    if (this.state == 11)
    {
      if (other.slotIndex != -1) {
        ScreenUtil.fillRange(GameEngine.saveData, other.slotIndex, 0, 1, 54);
      }
      GameEngine.recordEvent(1, other.typeIndex);

      GameEngine.refreshTargets();

      this.interactIndex = other.priority;
      GameEngine.saveData[(30 + other.typeIndex)] = 1;
    } else if (this.state == 9)
    {
      // Push: the other object moves one cell along this actor's facing unless it is already
      // moving.
      if ((other.drawFlags & 0x10000000) == 0) {
        other.moveDirection((byte)(1 << this.facing));
      }
    } else if (this.state == 14)
    {
      if ((other.flags2 & 0x80000000) != 0) {
        this.state = 0;
        GameEngine.showMessage(11, 768, other.priority);
        return;
      }
    } else if (this.state == 8)
    {
        // A flags2 0x1000000 object becomes the focus, swaps to its objectBytes column 5 frame set
        // and starts a cut scene; any other object gets the frame switch and loses its layer mark
        // below.
        if ((other.flags2 & 0x1000000) != 0) {
          this.state = 0;
          GameEngine.focusSlot = other.priority;
          byte frameSet = GameEngine.objectBytes[(GameEngine.spriteObjects[GameEngine.focusSlot].typeIndex * 6 + 5)];
          GameEngine.spriteObjects[GameEngine.focusSlot].dataOffset = (frameSet * 4);
          GameEngine.spriteObjects[GameEngine.focusSlot].setFrame(GameEngine.animRows[GameEngine.spriteObjects[GameEngine.focusSlot].dataOffset]);
          GameEngine.flagsWord |= 0x2000000;
          GameEngine.nextState = GameEngine.startCutScene();
          return;
        }
        fire = true;
        stamp = true;
    } else if ((this.state != 10) && (this.state != 7))
    {
      if (this.state == 6)
      {
        column = 2;
        trigger = true;
      } else if ((this.state == 13) && ((other.flags2 & 0x10000) != 0))
      {
        if (other.slotIndex != -1)
        {
          ScreenUtil.fillRange(GameEngine.saveData, other.slotIndex, 0, 1, 54);
        }

        other.leaveLevel(true, false);
        column = 5;
        trigger = true;
      }
    } else
    {
      column = 5;
      trigger = true;

      if (this.state == 10) {
        int tgt;
        // State 10 also removes a linked object type (objectTypes column 3 with flag 0x10000000)
        // from saveData, from the held slots 26..29 and from any actor paired with it.
        if (((tgt = GameEngine.objectTypes[(other.typeIndex * 6 + 3)]) != -1) && ((GameEngine.objectTypes[(tgt * 6 + 0)] & 0x10000000) != 0))
        {
          GameEngine.saveData[(30 + tgt)] = 0;
          for (int i = 26; i < 30; i++)
            if (GameEngine.saveData[i] == tgt)
              GameEngine.saveData[i] = -1;
          for (int i = 0; i < GameEngine.activeSpriteCount; i++)
            if (GameEngine.spriteObjects[i].rideIndex == tgt) {
              GameEngine.spriteObjects[i].releaseTarget();
            }

        }

        fire = GameEngine.objectBytes[(other.typeIndex * 6 + 5)] != -1;
      }
    }

    if (fire)
    {
      // Special objects (flags2 0x100) read their column from objectTypes column 3; when that
      // saveData entry is 0 the pending action is cleared and no frame switch happens.
      if (special)
        column = GameEngine.objectTypes[(other.typeIndex * 6 + 3)];
      byte frameSet = GameEngine.objectBytes[(other.typeIndex * 6 + 5)];
      if ((!special) || (column != -1))
      {
        if (special && (GameEngine.saveData[column] == 0))
        {
          column &= 255;
          GameEngine.pendingAction = -1;
        } else if ((frameSet != -1) && ((Sprite.getCurrentIndex(other)) != (frameSet & 0xFF)))
        {
          other.dataOffset = (frameSet * 4);

          // The layer mark is cleared only when posY is at least 1536.
          if (stamp && (other.posY >= 1536)) {
            ScreenUtil.stampRect(ScreenUtil.activeLayer, other.posX + other.vertices[0], other.posY + other.vertices[1], other.posX + other.vertices[2], other.posY + other.vertices[3], (byte)0);
          }
        }
      }
    }
    // With nothing pending, the type's chosen objectTypes column is passed through findNextStage:
    // -1 queues the column value, -2 queues nothing, any other result is queued and, when it
    // differs, also clears pendingTarget.
    if (trigger && (GameEngine.pendingAction == -1)) {
      int slotVal = GameEngine.objectTypes[(other.typeIndex * 6 + column)];
      int next = GameEngine.findNextStage(2, slotVal);
      if (slotVal != next) {
        GameEngine.pendingTarget = -1;
      }
      if (next == -1) {
        GameEngine.pendingAction = slotVal;
        return;
      }
      if (next != -2) {
        GameEngine.pendingAction = next;
      }
    }
  }

  /**
   * Removes the actor: counts creatures without propFlags 0x8000 in saveData[7] when nextState is
   * 11, spawns effects when save is set, clears group presence and the layer mark, records event 9
   * or 10, refreshes targets and hides it.
   */
  public final void leaveLevel(boolean save, boolean abort)
  {
    if ((GameEngine.nextState == 11) && (this.layer == 0) && ((this.propFlags & 0x8000) == 0))
    {
      GameEngine.saveData[7] += 1;
    }
    if (save) {
      GameEngine.spawnEffects(this, 0, 1);
    }
    if ((this.drawFlags & 0x100) == 0) {
      GameEngine.clearPresence(this);
    }
    if ((this.stateFlags & 0x10) != 0)
      ScreenUtil.stampRect(ScreenUtil.activeLayer, this.posX + this.vertices[0], this.posY + this.vertices[1], this.posX + this.vertices[2], this.posY + this.vertices[3], (byte)0);
    GameEngine.recordEvent(this.layer == 1 ? 9 : 10, this.typeIndex);
    GameEngine.refreshTargets();
    die();
  }

  /**
   * The shared spawnParams array is filled in loadState's order, so extra, extra2 and extra3
   * become layer, typeIndex and slotIndex. depthArg of 1024 or more fixes the depth; smaller
   * values use depthAt of the active layer.
   */
  public final void spawnAt(int x, int y, int depthArg, int extra, int extra2, int extra3)
  {
    this.waitTimer = 0;
    GameEngine.spawnParams[0] = x;
    GameEngine.spawnParams[1] = y;
    GameEngine.spawnParams[2] = extra;
    GameEngine.spawnParams[3] = extra2;
    GameEngine.spawnParams[4] = extra3;
    loadState(GameEngine.spawnParams);
    GameEngine.bindFrames(this.priority, GameEngine.spriteFrames[this.imageIndex]);
    initPosition();
    if (depthArg >= 1024) {
      this.depth = depthArg;
    }
    else
      this.depth = ScreenUtil.depthAt(ScreenUtil.activeLayer, this.posY >> 8);
  }

  /**
   * Starts the dying state: collisionId 12 with the 0x10000 bit, a 40-tick timer for propFlags
   * 0x80000 and 20 otherwise, plus flagsWord bits 0x200000 and 0x10 and group bit 16 when the
   * actor has a group.
   */
  public final void kill() {
    GameEngine.clearColor = 16777215;
    GameEngine.flagsWord |= 2097152;

    if ((this.drawFlags & 0x100) == 0) {
      GameEngine.groupWords[this.groupId] |= 16;
    }
    this.state = 0;
    resetAction();
    GameEngine.flagsWord |= 16;

    if ((this.propFlags & 0x80000) != 0)
    {
      this.pauseTimer = 40; } else {
      this.pauseTimer = 20;
    }
    this.drawFlags |= 65536;
    this.collisionId = 12;
  }

  /**
   * Applies a hit of dx damage and returns true, or returns false without effect for negative
   * baseHealth, propFlags 0x400, followers, drawFlags 0x10000, 0x10 or 0x4, or a held-object state
   * 4.
   */
  public final boolean onCollide(int dx, boolean knockback, int extra, int dir, boolean showEffect)
  {
    if ((this.baseHealth < 0) || ((this.propFlags & 0x400) != 0) || ((this.drawFlags & 0x200000) != 0) || ((this.drawFlags & 0x400000) != 0))
    {
      return false;
    }

    if (((this.drawFlags & 0x10014) != 0) || (this.collisionId == 4)) return false;

    if ((this.drawFlags & 0x100000) != 0) {
      this.drawFlags |= 16;
    }
    this.velocityY = 0;
    this.velocityX = 0;
    GameEngine.shakeScreen(true, false, 1);

    this.collisionId = 11;

    // Recoil lasts 2 ticks for the keyboard actor, 20 for types 17 and 18 and 5 otherwise.
    if ((this.drawFlags & 0x100000) != 0)
    {
      this.waitTimer = 2;
    } else {
      if ((this.typeIndex == 17) || (this.typeIndex == 18))
        this.waitTimer = 20;
      else {
        this.waitTimer = 5;
      }
    }

    resetAction();



    if ((this.drawFlags & 0x600000) == 0)
    {
      // The keyboard actor loses health from saveData[2]; others lose health unless propFlags
      // 0x10000 protects them.
      if ((this.drawFlags & 0x100000) != 0)
      {
        GameEngine.saveData[2] -= (byte) dx;
      }
      else if ((this.propFlags & 0x10000) == 0) {
        this.health = (this.health - dx);
      }
    }
    if ((GameEngine.invincible) && (dx > 0))
    {
      if ((this.drawFlags & 0x100000) != 0) {
        GameEngine.saveData[2] = GameEngine.fullHealth();
      } else if (((this.propFlags & 0x10000) == 0) && (!GameEngine.invincible)) {
        this.health = 0;
      }
    }

    // On death a propFlags 0x80000 actor kills every creature from index 3 on (type 24 also clears
    // their presence) and freezes spriteObjects[0]; the knockback strength becomes 1536.
    if ((this.health <= 0) || (GameEngine.saveData[2] <= 0))
    {
      if ((this.propFlags & 0x80000) != 0) {
        GameEngine.spriteObjects[0].drawFlags |= 0x20000000;

        for (int i = 3; i < GameEngine.spriteObjects.length; i++)
        {
          Actor other;
          if ((other = GameEngine.spriteObjects[i]).layer == 0) {
            if (this.typeIndex == 24)
            {
              GameEngine.clearPresence(other);
            }
            other.kill();
          }
        }
      }
      else
      {
        kill();
      }
      extra = 1536;
    }

    if (showEffect)
    {
      // The effect variant is 4 for a dying creature, 2 for a creature not chasing and without
      // propFlags 0x10000, 0 for other creatures and 1 for objects.
      GameEngine.spawnEffects(this, dir, this.layer == 0 ? (((this.drawFlags & 0x10000) != 0) ? 4 : (((this.drawFlags & 0x20) == 0) && ((this.propFlags & 0x10000) == 0)) ? 2 : 0) : 1);

    }

    // Only flags2 0x4 types are knocked back, up to 1536, in direction dir (0 -Y, 1 +X, 2 +Y, 3
    // -X).
    if ((knockback) && ((this.flags2 & 0x4) != 0))
    {
      if (extra > 1536) {
        extra = 1536;
      }
      switch (dir) {
      default:
        break;
      case 0:
        this.velocityY -= extra;
        break;
      case 1:
        this.velocityX += extra;
        break;
      case 2:
        this.velocityY += extra;
        break;
      case 3:
        this.velocityX -= extra;
      }
    }

    return true;
  }

  /**
   * Tests the cell 3072 units away in the one-hot direction; a free cell (type 0) starts a
   * three-step push and clears the layer mark, otherwise action 442 is queued.
   */
  public final void moveDirection(int direction)
  {
    int dx = this.posX;
    int dy = this.posY;

    switch (direction) {
    default:
      break;
    case 1:
      dy -= 3072;
      break;
    case 2:
      dx += 3072;
      break;
    case 4:
      dy += 3072;
      break;
    case 8:
      dx -= 3072;
    }

    if (ScreenUtil.cellType(ScreenUtil.activeLayer, dx, dy) == 0) {
      this.updateMode = direction;
      this.stepsLeft = 3;
      this.drawFlags |= 268435456;

      ScreenUtil.stampRect(ScreenUtil.activeLayer, this.posX + this.vertices[0], this.posY + this.vertices[1], this.posX + this.vertices[2], this.posY + this.vertices[3], (byte)0);
    }
    else {
      GameEngine.pendingAction = 442;
    }
  }

  public final int getAxisPosition(boolean horizontal, int offset)
  {
      // A negative offset takes the anchor from the type table, mirrored when transform bit 2 is
      // set; otherwise a frame vertex is used. The result is clamped to the layer size.
      boolean usesIdx = offset < 0;

      int dimension;
      if (usesIdx) {
        // With transform bit 0x2 the creatureBytes column 8 anchor is negated; column 8 at 5 gives
        // -1280.
        dimension = GameEngine.creatureBytes[(this.typeIndex * 10 + (horizontal ? 8 : 9))];
      } else {
        dimension = horizontal ? Sprite.getVertexX(this, offset) : Sprite.getVertexY(this, offset);
      }
      dimension <<= 8;
      if ((horizontal) && (usesIdx) && ((this.transform & 0x2) != 0))
        dimension = -dimension;
      // Creatures with a non-empty box add the box midpoint on that axis to the type anchor.
      if ((this.layer == 0) && (this.vertices[0] != this.vertices[2]) && (usesIdx))
      {
        dimension += (this.vertices[(horizontal ? 0 : 1)] + this.vertices[(horizontal ? 2 : 3)] >> 1);
      }
      int pos = dimension + (horizontal ? this.posX : this.posY);
      // The clamp uses layer 0 size columns 4 and 5 and lets the result equal the limit.
      int limit = ScreenUtil.layerInfo[(0 + (horizontal ? 4 : 5))] << 8;
      if (pos < 0)
        pos = 0;
      else if (pos >= limit) {
        pos = limit;
      }
      return pos;
  }

  /**
   * Drops the pairing: clears its saveData[19 + typeIndex] record, the ride fields and mount data,
   * bit 0x400, and the current action.
   */
  public final void releaseTarget()
  {
    if (this.typeIndex != -1) {
      GameEngine.saveData[(19 + this.typeIndex)] = -1;
    }
    this.rideIndex = -1;
    this.rideFrameBase = -1;
    this.mount.data = null;
    this.drawFlags &= -1025;
    resetAction();
  }

  /**
   * Pairs actors 0 to 2 with object type target; actors 1 and 2 already paired with it are
   * released, and every saveData[19..24] entry naming it is cleared, so each target is recorded
   * once.
   */
  public final void assignTarget(int target)
  {
    if ((this.priority >= 3) || (this.typeIndex == -1)) {
      return;
    }

    if ((GameEngine.spriteObjects[1].rideIndex == target) && (GameEngine.spriteObjects[1].typeIndex != -1))
    {
      GameEngine.spriteObjects[1].releaseTarget();
    }
    if ((GameEngine.spriteObjects[2].rideIndex == target) && (GameEngine.spriteObjects[2].typeIndex != -1))
    {
      GameEngine.spriteObjects[2].releaseTarget();
    }

    for (int i = 19; i <= 24; i++) {
      if (GameEngine.saveData[i] == (byte)target)
      {
        GameEngine.saveData[i] = -1;
      }
    }
    GameEngine.saveData[(19 + this.typeIndex)] = ((byte)target);
    this.rideIndex = target;

    if (this.rideIndex != -1)
    {
      // For a real target the mount frames are rebuilt from the object's spriteTables pair and
      // decoded into mount.data; objectTypes bits may set cmdFlags 128 or drawFlags 0x400.
      this.rideFrameBase = ((this.rideIndex + 4) * 4);
      byte img = GameEngine.objectBytes[(this.rideIndex * 6 + 1)];
      int i2 = 2 * img;
      GameEngine.spriteFrames[img] = ScreenUtil.makeFrame(GameEngine.spriteTables[(i2 + 0)], GameEngine.spriteTables[(i2 + 1)], 3);
      this.mount.data = ((byte[])ScreenUtil.decodeFrame(GameEngine.spriteFrames[img]));

      this.mount.reset(-65536);
      int tmp;
      if (((tmp = GameEngine.objectTypes[(this.rideIndex * 6 + 0)]) & 0x4000000) != 0) {
        if ((GameEngine.cmdFlags & 0x2) != 0) {
          GameEngine.cmdFlags |= 128;
        }
      }
      if ((tmp & 0x40000000) != 0) {
        this.drawFlags |= 1024;
      }
    }
  }

  /**
   * Spawns one projectile at the type's anchor, passing creatureBytes column 7 of the type, only
   * while no shot exists.
   */
  public final void fire()
  {
    if (GameEngine.countShots() < 1) {
      GameEngine.spawnSprite(getAxisPosition(true, -1), getAxisPosition(false, -1), 0, -1, GameEngine.creatureBytes[(this.typeIndex * 10 + 7)], -1);
    }
  }

  /**
   * Alternates swayX by 512 units, which paint shifts down to a 2-pixel offset, while bit 0x4000
   * tracks the side.
   */
  public final void toggleSway()
  {
    this.drawFlags ^= 16384;
    if ((this.drawFlags & 0x4000) != 0) {
      this.swayX += 512;
    } else
      this.swayX -= 512;
  }

  /**
   * Returns true when the actor's flags2 0x40000 meets flags 0x80000 or flags2 0x100000 meets any
   * of flags 0xE00000; otherwise it shows message 6 when report is set.
   */
  public final boolean isImmuneTo(int flags, boolean report)
  {
    if (((this.flags2 & 0x40000) != 0) && ((flags & 0x80000) != 0)) {
      return true;
    }
    if (((this.flags2 & 0x100000) != 0) && ((flags & 0xE00000) != 0)) {
      return true;
    }
    if (report) {
      GameEngine.showMessage(6, 256, 0);
    }
    return false;
  }

  /**
   * Ends any action: frameDelay 8, state 0, and clears 0x4000000 (mount shown), 0x200 and 0x80.
   */
  public final void resetAction()
  {
    this.frameDelay = 8;
    this.state = 0;
    this.drawFlags &= 0xFBFFFD7F;
  }

  /**
   * Starts or finishes the action in state and returns true once the actor is back at rest.
   * Starting sets 0x1200 and reads collisionId and frameDelay from actionTable; finishing waits
   * for the 0x1000 animation to stop.
   */
  final boolean transitionState()
  {
    boolean go = false;
    int onRide;
    // onRide is 1 when the paired object has flag 0x80000; rideCheck adds that no action is
    // running, and then forces state 13.
    int rideCheck = (onRide=(this.rideIndex != -1) && ((GameEngine.objectTypes[(this.rideIndex * 6 + 0)] & 0x80000) != 0) ? 1 : 0) != 0 && ((this.drawFlags & 0x1200) == 0) ? 1 : 0;

    if (GameEngine.nextState == 9) return false;
    if ((this.drawFlags & 0x100000) != 0)
    {
      // The keyboard actor paired with object 8 turns an action request into 0x20000 and consumes
      // key bit 0x1.
      if (((this.drawFlags & 0x80) != 0) && ((this.drawFlags & 0x200) == 0) && (this.rideIndex == 8))
      {
        this.drawFlags |= 131072;
        ScreenUtil.keyBits &= -2;
        ScreenUtil.holdTimer = 0;
      }
    }

    if ((this.state == 0) && ((this.drawFlags & 0x20200) == 0) && ((rideCheck == 0) || (this.state != 0))) {
      go = true;
    }
    else {
      // A running action ends when its animation stops or finishes; a held-object action asks
      // requestPath first.
      if (((this.drawFlags & 0x1000) != 0) && ((Sprite.isStopped(this)) || (Sprite.isFinished(this))))
      {
        if (this.collisionId == 4) {
          go = requestPath();
        } else {
          go = true;
        }
      }
      if (((this.drawFlags & 0x1200) == 0) || ((this.drawFlags & 0x20000) != 0) || ((rideCheck != 0) && (this.state == 0)))
      {
        // A 0x20000 request becomes state 13 and hits every actor on screen.
        if ((this.drawFlags & 0x20000) != 0)
        {
          this.drawFlags &= -131073;
          if (this.state == 0) {
            this.state = 13;
            GameEngine.hitAllOnScreen();

            go = false;
          }
        }

        if ((rideCheck != 0) && (this.state == 0)) {
          this.state = 13;
        }
        if ((onRide != 0) && (this.state == 13)) {
          this.drawFlags |= 67108864;
        }
        // For example state 4 reads actionTable[8] as collisionId and actionTable[9] as
        // frameDelay.
        this.collisionId = GameEngine.actionTable[(this.state * 2 + 0)];

        this.drawFlags |= 4608;
        this.frameDelay = GameEngine.actionTable[(this.state * 2 + 1)];
      }
    }

    if (go)
    {
      this.frameDelay = 8;
      resetAction();
      this.collisionId = 0;

      this.state = 0;
    }

    return go;
  }

  /**
   * force keeps blink bit 0x4 set; otherwise the bit flips each call.
   */
  public final void toggleBlink(boolean force)
  {
    if (force)
      this.drawFlags |= 4;
    else
      this.drawFlags ^= 4; }

  /**
   * Traces a hit between two points and applies what it finds. man makes the actor a trigger
   * source: door codes in hitData enter doors or set fracX/fracY, and hitFlags may queue a
   * scripted action.
   */
  public final void takeHit(int x0, int y0, int x1, int y1, boolean man)
  {
    // Clears hit bits 0x1000000 and 0x2000000 before each trace.
    this.drawFlags &= -50331649;
    if (ScreenUtil.traceHit(x0, y0, x1, y1, man) == 0)
    {
      if (man) {
        GameEngine.pendingTarget = -1;
        if ((GameEngine.flagsWord & 0x8000000) != 0)
        {
          if (ScreenUtil.hitType != 3)
            GameEngine.flagsWord &= -268435457;
        }
      }
      this.drawFlags &= -50331649;
      return;
    }
    if (ScreenUtil.hitType != -1) {
      switch (ScreenUtil.hitType)
      {
      case 1:
      case 2:
      case 6:
        // Hit types 1 and 6 set 0x1000000 unless a trigger source runs with flagsWord 0x8000000;
        // types 2 and 6 on the keyboard actor set 0x2000000 for updatePhysics.
        if (((!man) || ((GameEngine.flagsWord & 0x8000000) == 0)) && (ScreenUtil.hitType != 2)) {
          this.drawFlags |= 16777216;
        }
        if ((ScreenUtil.hitType != 1) && ((this.drawFlags & 0x100000) != 0)) {
          this.drawFlags |= 33554432;
        }
        break;
      case 3:
        // Type 3 shows message 12 once, with flagsWord 0x10000000 recording that it was shown.
        if (man && ((GameEngine.flagsWord & 0x8000000) != 0) && ((GameEngine.flagsWord & 0x10000000) == 0)) {
          GameEngine.flagsWord |= 268435456;
          GameEngine.showMessage(12, 768, 0);
        }
        break;
      case 4:
        if ((GameEngine.flagsWord & 0x8000000) != 0) {
          man = false;
        }
        break;
      case 5:
        // Type 5 kills a propFlags 0x20000 actor that is in hit state 11 and not already dying.
        if ((this.propFlags & 0x20000) == 0) break;
        if ((this.collisionId != 11) || ((this.drawFlags & 0x10000) != 0)) break;
        kill();
        break;
      default:
        break;
      }
    }

    if (man) {
      if (ScreenUtil.hitFlags == -1)
      {
        GameEngine.pendingTarget = -1;
      } else {
        // hitFlags bit 0x1000 marks an action whose number is the low 12 bits plus 439; it is
        // dropped when findNextStage returns -2 or isBlocked reports it, and replaced by a
        // different next stage.
        if ((GameEngine.flagsWord & 0x80) == 0)
          if (((ScreenUtil.hitFlags & 0xFFFF) >> 0 & 0x1000) != 0)
          {
            GameEngine.actionDelay = 0;
            GameEngine.pendingAction = (((ScreenUtil.hitFlags & 0xFFFF) >> 0 & 0xFFF) + 439);

            int next;
            if (((next = GameEngine.findNextStage(2, GameEngine.pendingAction)) == -2) || (ScreenUtil.isBlocked(GameEngine.saveData, GameEngine.pendingAction - 439, 0, 1, GameEngine.saveOffset)))
            {
              GameEngine.pendingAction = -1;
            } else if ((next != -1) && (next != GameEngine.pendingAction))
            {
              GameEngine.pendingTarget = -1;
              GameEngine.pendingAction = next;
            }
          }
      }

      short code;

      if ((code = (short)(ScreenUtil.hitData >> 0 & 0xFFFF)) != -1)
      {
        if (GameEngine.enterDoor(code)) {
          return;
        }
        // The high 16 bits of hitData select a five-int entry; its box gives fracX from the
        // actor's pixel position, so x 110 in a box from 100 to 140 gives (10 << 8) / 40 = 64.
        int idx = 5 * (short)(ScreenUtil.hitData >> 16 & 0xFFFF);

        idx++; int bx0 = ScreenUtil.entries[(idx++)]; int by0 = ScreenUtil.entries[(idx++)]; int bx1 = ScreenUtil.entries[(idx++)]; int by1 = ScreenUtil.entries[(idx)];

        fracX = ((this.posX >> 8) - bx0 << 8) / (bx1 - bx0);
        fracY = ((this.posY >> 8) - by0 << 8) / (by1 - by0);

        if (fracY > 255)
          fracY = 255;
        else if (fracY < 0) {
          fracY = 0;
        }
        if (fracX > 255)
          fracX = 255;
        else
          if (fracX < 0)
            fracX = 0;
      }
    }
  }

  /**
   * Draws a visible actor (bit 0x8) unless 0x40000 hides it, first a marker image for flags2 0x400
   * actors with health, then the sprite and its mount.
   */
  public final void paint(Graphics g)
  {
    if ((this.drawFlags & 0x8) == 0)
    {
      return;
    }
    if ((this.drawFlags & 0x40000) != 0) return;
    boolean show;
    // flags2 0x20000000 actors show only while spriteObjects[0] has 0x400 or saveData[10] is
    // nonzero.
    if ((show = (this.drawFlags & 0x1) != 0) && ((this.flags2 & 0x20000000) != 0) && ((GameEngine.spriteObjects[0].drawFlags & 0x400) == 0) && (GameEngine.saveData[10] == 0)) {
      show = false;
    }

    int x1;
    int y1;

    // In nextState 9 followers and the keyboard actor are not drawn unless they follow a scripted
    // path.
    if ((GameEngine.nextState == 9) && ((this.drawFlags & 0x700000) != 0) && ((this.propFlags & 0x10) == 0)) return;

    if ((show) && ((this.flags2 & 0x400) != 0) && (this.health > 0)) {
      int imgIdx;
      int w; int h;
      // The marker is 32 by 14 with propFlags 0x400000 and 8 by 4 otherwise, centred on the box in
      // vertices 8 to 11; anchor 20 is Graphics.TOP | LEFT.
      if ((this.propFlags & 0x400000) != 0) {
        imgIdx = 2; w = 32; h = 14;
      } else {
        imgIdx = 0; w = 8; h = 4;
      }
      int ix = ScreenUtil.originX + ((this.vertices[8] + this.vertices[10] >> 1) + this.screenX >> 8) - (w >> 1);
      int iy = ScreenUtil.originY + ((this.vertices[9] + this.vertices[11] >> 1) + this.screenY >> 8) - (h >> 1);

      if (((this.propFlags & 0x20000) == 0) || ((this.collisionId != 7) && (this.collisionId != 12)))
      {
        g.drawImage(GameEngine.imageHolders[imgIdx].images[0], ix + GameEngine.paintOffsetX, iy + GameEngine.paintOffsetY, 20); }
    }

    if (show) {
      // Screen positions and sway carry 8 fractional bits, so they are shifted down before the
      // pixel offsets are added.
      draw(g, (this.screenX + this.swayX >> 8) + this.drawShiftX + GameEngine.paintOffsetX, (this.screenY + this.swayY >> 8) + this.drawShiftY + GameEngine.paintOffsetY);

      if (((this.drawFlags & 0x4000000) != 0) && ((this.mount.drawFlags & 0x1) != 0) && (this.rideIndex != -1))
      {
        x1 = (this.mount.screenX + this.mount.swayX >> 8) + this.mount.drawShiftX + ScreenUtil.spriteOffsetX;
        y1 = (this.mount.screenY + this.mount.swayY >> 8) + this.mount.drawShiftY + ScreenUtil.spriteOffsetY;



        this.mount.draw(g, x1, y1);
      }
    }
  }
}
