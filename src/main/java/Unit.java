/*
 * Simulates every moving or interactive world object, with the kind in attrs[0] selecting
 * behaviour in update, onMessage and move. Positions and speeds are fixed point with 8 fractional
 * bits, and each update adds 100 to the timers before stepping the kind's AI or physics. Moving
 * builds a hull in shared static scratch fields with computeCollisionBox, which must run before
 * moveWithCollision tests walls and tile objects and before collideWith walks other units along
 * nextUnit. Messages carry a code in the low byte and an argument in the next byte, and reach
 * onPedestrianCommand or onPlayerCommand according to kind. Static pools hold the smoke and
 * dust effects and the traffic-light phase.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Kinds this class handles: 3 is the vehicle GameEngine.player drives, 4 the player on foot, 5 a
 * vehicle left without a driver, 6 a vehicle under AI, 7 an exploding wreck, 8 a pedestrian, 9 a
 * dead pedestrian, 2 a collectible drop and 10 a trigger zone. update, onMessage and move all
 * switch on these values.
 */
final class Unit {
   /**
    * World position in fixed point with 8 fractional bits. spawn shifts pixel coordinates left by
    * 8, and drawing shifts them right by 8.
    */
   int posX;
   int posY;
   /**
    * Velocity per update in the same fixed point; advancePosition scales it by 100/256 and then by
    * 24/16. When a knock-back slide ends, kinds 4 and 8 set both axes to 1, and update reads a 1
    * on either axis as lying at rest.
    */
   int speedX;
   int speedY;
   /**
    * Bit field. The low two bits pick the body shape that updateFrame, turnLeft, turnRight and
    * computeCollisionBox switch on, with 3 meaning the three-box vehicle hull. The higher bits are
    * state marks that are set and cleared throughout this class.
    */
   int flags;
   /**
    * -1 when unset. For kind 10 the low byte selects a GameEngine.zoneData row and the next byte
    * an entry of six shorts. move clears the value once the tile under the unit no longer equals
    * the value shifted right by 16.
    */
   int spawnRef;
   int unitId;
   /**
    * Signed speed along the facing. updateVelocity converts it into speedX and speedY, and
    * negative values come from reverse gear.
    */
   int forwardSpeed;
   /**
    * Byte state slots. Index 0 is the kind, 1 the facing 0-15, 2 the script or route index (-1 for
    * none), 3 the weapon or turn sense, 4 and 5 the current node and tile, 6 and 7 the AI state
    * and the one before it, 8 a carried item, 9 and 10 the GameEngine slot and its kind, 11 an
    * effect slot, 12 the variant, 13 an overlay frame, 14 the skin, 15 the desired facing, 16 the
    * script cursor, 17 the gear and 18 a palette (-1 for none).
    */
   final byte[] attrs = new byte[19];
   /**
    * Short slots. 0 is health and 1 its maximum, 2 and 3 the offset from the top-left of the
    * bounds to the position, 4 and 5 the bounds size, 6 the acceleration step, 7 the top speed,
    * and 8 and 9 the hull length and width. For drops, slot 9 holds the item amount.
    */
   final short[] stats = new short[10];
   /**
    * Continuous heading in 0..65535. Its top byte is an angle in which 256 is a full turn, so each
    * of the 16 facings spans 16 angle units; setFacing writes (256 - 16*facing) << 8.
    */
   int heading;
   /**
    * Both timers gain 100 per update, so a threshold of 25000 means 250 updates. Routines reset
    * timer whenever they act, and reset idleTimer to pace turns and the death delay.
    */
   int timer;
   private int idleTimer;
   /**
    * Point the unit steers toward. Kind 9 reuses targetX as its lifetime, and script op 4 uses
    * targetX as the wait length and targetY as the time already waited.
    */
   private int targetX;
   private int targetY;
   /**
    * Turn or detour point while flag 0x100 is set or a turn is pending; -1 when unset.
    * updateCruise and updatePedestrianState also reuse waypointX as a pause length and waypointY
    * as the time paused, and kind 3 uses waypointY as the time since flag 0x2000 was last seen.
    */
   private int waypointX;
   private int waypointY;
   private Unit targetUnit;
   /**
    * Links in a chain of units. collideWith follows nextUnit when asked to test a whole list,
    * starting from a GameEngine.poolHeads head.
    */
   Unit prevUnit;
   Unit nextUnit;
   /**
    * Per-level speed limits indexed by gear plus one, so index 0 belongs to reverse (gear -1) and
    * index 1 is the speed at which neutral is reached. Index 2 also serves as the skid and spark
    * threshold, and row 0 index 6 scales collision damage.
    */
   static short[][] speedThresholds;
   /**
    * Per-level acceleration steps, indexed the same way as the limits. Index 2 also gives the
    * braking strength and, multiplied by four, the tyre grip in updatePhysics.
    */
   static short[][] accelTable;
   /**
    * Row used in both tables. onPlayerCommand sets it from the entered vehicle's skinTable value
    * minus 156.
    */
   static int level;
   int turnRate;
   /**
    * When set, adjustSpeed may shift up a gear, and updatePhysics skips automatic downshifts,
    * coasting drag and the stop at low speed.
    */
   static boolean boostHeld;
   /**
    * Limits the turn that updatePhysics applies in one update to 16 heading units either way.
    */
   static boolean limitSteer;
   /**
    * blocked and braking both suppress coasting drag for the driven vehicle. braking also stops it
    * from being brought to rest at low speed.
    */
   static boolean blocked;
   static boolean braking;
   /**
    * -1 when idle. A value of 0 or more makes updatePhysics push the driven vehicle along angle
    * 128 - 16*turnStep at twice its forward speed until it hits something, which sets the value
    * back to -1.
    */
   static byte turnStep = -1;
   private final SpriteAnimation animator = new SpriteAnimation();
   /**
    * Colours the frame counter cycles through for the rings drawn around trigger zones.
    */
   public static int[] zoneRingColors;
   /**
    * Rows of four quadrant offsets, one row per pattern 0-3. The route pickers try the offsets in
    * order until one leads to an open exit.
    */
   public static byte[] turnOffsets;
   /**
    * Vector pair for each of the 16 facings, with x at 2*facing and y at 2*facing+1.
    * updateVelocity and every step-back and detour use it.
    */
   public static short[] dirVectors;
   /**
    * A second per-facing vector table. fireWeapon and pushOut use its sign, negated, to find the
    * side a unit faces.
    */
   public static short[] dirVectorsBack;
   /**
    * Scratch hull from computeCollisionBox: the origins of up to three boxes, each sizeX by sizeY.
    * These are shared statics, so they describe only the unit that last computed them. They must
    * be refreshed after any position change and before moveWithCollision or collideWith runs.
    */
   private static final int[] hullX = new int[3];
   private static final int[] hullY = new int[3];
   /**
    * 3 for a vehicle hull, 1 for a walker box, 0 for no hull.
    */
   private static int hullBoxCount = 0;
   /**
    * Half sizes of each hull box. Vehicles start at half the width in stats[9] and lose one pixel
    * (256) on diagonal facings.
    */
   private static int halfWidth = 0;
   private static int halfHeight = 0;
   private static int sizeX = 0;
   private static int sizeY = 0;
   /**
    * Position at the start of the latest move call. Collision code restores it to undo a step, and
    * skid marks are drawn from it.
    */
   private static int lastX = 0;
   private static int lastY = 0;
   /**
    * Heading at the moment the hull was computed. It is restored when a collision is undone and
    * serves as the old angle of skid marks.
    */
   private static int savedHeading = 0;
   /**
    * Box origins of the other unit in collideWith, filled the same way as hullX and hullY.
    */
   private static final int[] otherHullX = new int[4];
   private static final int[] otherHullY = new int[4];
   /**
    * Last unit found overlapping. moveWithCollision sets it to the moving unit itself when a tile
    * object is hit, and to null after a wall hit; pushOut and the step-back code read it.
    */
   private static Unit collider;
   /**
    * Push depths for one wall test. Slots 0 and 1 hold X pushes and slots 2 and 3 hold Y pushes,
    * one per column or row of corners.
    */
   private static int[] pushTmp = new int[4];
   /**
    * Last collision-free pose of the player, plus a countdown of consecutive colliding moves
    * before the player is snapped back to it.
    */
   private static int savedX;
   private static int savedY;
   private static int savedAngle;
   private static int rewindTimer;
   /**
    * Traffic-light phase, flipped by tickPhase every 8000 timer units. Units facing along X may
    * move while phase is true, and those facing along Y while it is false.
    */
   static boolean phase;
   static int phaseTimer;
   /**
    * Effect animations. Slots 0-7 use sprite 20 and slots 8-31 use sprite 21; a slot is in use
    * while its bit in activeMask is set.
    */
   private static final SpriteAnimation[] effects = new SpriteAnimation[32];
   private static int activeMask;

   /**
    * reset gives every field its empty value, so a new unit starts in the same state as a disposed
    * one.
    */
   public Unit() {
      this.reset();
   }

   /**
    * Places a unit with health, script and speed limits. x and y are whole pixels, stored shifted
    * left by 8. health passes through a byte, so only values from -128 to 127 arrive unchanged.
    */
   public final void spawn(byte type, int x, int y, Sprite sprite, int variant, byte slotKind, int flags, int maxSpeed, int acceleration, int health, int script) {
      this.attrs[0] = type;
      this.stats[1] = (byte) health;
      this.posX = x << 8;
      this.posY = y << 8;
      this.flags = flags;
      // Current health starts at the maximum.
      this.stats[0] = this.stats[1];
      this.attrs[2] = (byte) script;
      // Shape-1 units start the script cursor at -1, so their first advanceScript call moves to
      // entry 0. Other scripted units start at entry 0 directly.
      if ((flags & 3) == 1) {
         this.attrs[16] = -1;
      } else if (this.attrs[2] >= 0) {
         this.attrs[16] = 0;
      }

      this.attrs[12] = (byte) variant;
      // setSprite also anchors the animator at the unit's position, so it has to come after the
      // posX and posY writes.
      this.setSprite(sprite);
      this.attrs[9] = GameEngine.allocSlot((byte) 1, this);
      this.attrs[10] = 1;
      // Vehicles take their hull from the sprite. The first sequence of the variant's 16-facing
      // block is measured; its bounds width becomes the hull length and 70% of its bounds height
      // becomes the hull width. attrs[13] at -1 means no overlay animation.
      if ((this.flags & 3) == 3) {
         this.animator.setSequence(this.attrs[12] << 4);
         this.measureBounds();
         this.stats[8] = this.stats[4];
         this.stats[9] = (short) (this.stats[5] * 7 / 10);
         this.attrs[13] = -1;
      }

      // Top speed and acceleration step, which accelerate uses as its cap and per-call limit.
      this.stats[7] = (short) maxSpeed;
      this.stats[6] = (short) acceleration;
      this.updateFrame();
      this.attrs[18] = -1;
   }

   /**
    * Places a unit without health, script or speed limits. It only gets a slot and a frame when a
    * sprite is given.
    */
   public final void spawnBasic(byte type, int x, int y, Sprite sprite, int variant, byte slotKind, int flags) {
      this.attrs[0] = type;
      this.stats[1] = -1;
      this.posX = x << 8;
      this.posY = y << 8;
      this.flags = flags;
      this.stats[0] = -1;
      this.attrs[2] = -1;
      this.attrs[12] = (byte) variant;
      this.setSprite(sprite);
      if (sprite != null) {
         this.attrs[9] = GameEngine.allocSlot(slotKind, this);
         this.attrs[10] = slotKind;
         this.updateFrame();
      }

      this.attrs[18] = -1;
   }

   /**
    * Copies motion, facing, flags and health to another unit. Entering and leaving vehicles and
    * item drops use it, and all of them overwrite some of these fields afterwards.
    */
   private void copyTo(Unit other) {
      other.posX = this.posX;
      other.posY = this.posY;
      other.speedX = this.speedX;
      other.speedY = this.speedY;
      other.attrs[1] = this.attrs[1];
      other.forwardSpeed = this.forwardSpeed;
      other.flags = this.flags;
      other.stats[0] = this.stats[0];
      other.stats[1] = this.stats[1];
      other.heading = this.heading;
   }

   /**
    * Releases any effect slot and GameEngine slot the unit still holds, restores every field to
    * its empty value, and detaches the unit from GameEngine. Sizes go to 1 rather than 0.
    */
   public final void reset() {
      if (this.attrs[11] >= 0) {
         releaseEffect(this.attrs[11]);
      }

      this.attrs[0] = 0;
      this.posX = 0;
      this.posY = 0;
      this.spawnRef = -1;
      this.unitId = -1;
      this.attrs[4] = -1;
      this.attrs[12] = 0;
      this.animator.setSprite(null);
      // attrs[9] above 0 means a slot is held. Freeing it needs the slot kind in attrs[10], so
      // this has to run before both are cleared.
      if (this.attrs[9] > 0) {
         GameEngine.freeSlot(this.attrs[10], this.attrs[9]);
      }

      this.attrs[9] = 0;
      this.attrs[10] = -1;
      this.stats[4] = 1;
      this.stats[5] = 1;
      this.stats[8] = 1;
      this.stats[9] = 1;
      this.flags = 0;
      this.stats[7] = 0;
      this.stats[6] = 0;
      this.attrs[2] = -1;
      this.attrs[16] = -1;
      this.prevUnit = null;
      this.nextUnit = null;
      this.speedX = 0;
      this.speedY = 0;
      this.attrs[1] = 0;
      this.forwardSpeed = 0;
      this.timer = 0;
      this.attrs[6] = 0;
      this.targetUnit = null;
      this.attrs[3] = -1;
      this.waypointX = -1;
      this.waypointY = -1;
      this.attrs[8] = -1;
      this.attrs[11] = -1;
      this.attrs[13] = -1;
      this.attrs[17] = 0;
      this.turnRate = 0;
      this.heading = 0;
      this.attrs[18] = -1;
      GameEngine.detach(this);
   }

   private void setSprite(Sprite sprite) {
      this.animator.setSprite(sprite);
      this.animator.originX = this.posX;
      this.animator.originY = this.posY;
   }

   /**
    * Chooses the palette that drawSprite swaps in; -1 keeps the sprite's own palette.
    */
   public final void setPalette(int paletteIndex) {
      this.attrs[18] = (byte) paletteIndex;
   }

   public final Sprite getSprite() {
      return this.animator.sprite;
   }

   /**
    * Moves forwardSpeed one notch in the given direction through a gearbox kept in attrs[17]: -1
    * is reverse, 0 neutral and 1..5 forward, with gear+1 indexing the per-level tables. From
    * neutral, the gear first becomes the direction. Pressing forward in reverse brakes by twice
    * the index-2 step until the neutral speed is reached. In a forward gear it accelerates
    * instead, and at the gear's limit it shifts up while boostHeld allows, or else clamps.
    * Pressing back in a forward gear brakes and shifts down at the lower gear's limit.
    */
   public final void adjustSpeed(int direction) {
      int gear = this.attrs[17] + 1;
      if (this.attrs[17] == 0) {
         this.attrs[17] = (byte) direction;
      }

      int oldSpeed = this.forwardSpeed;
      int accel = accelTable[level][gear] * 100 / GameEngine.unitScale;
      int brake = accelTable[level][2] * 100 / GameEngine.unitScale;
      if (direction > 0) {
         if (this.attrs[17] == -1) {
            this.forwardSpeed += brake * 2;
            if (this.forwardSpeed >= speedThresholds[level][gear + 1]) {
               this.forwardSpeed = speedThresholds[level][gear + 1];
               this.attrs[17] = 0;
            }
         } else {
            this.forwardSpeed += accel;
            // Example: gear index 2 with limit 3000 and speed 2950. Adding a step of 80 gives
            // 3030, which shifts up to the next gear while boostHeld is set and the gear is below
            // 5; otherwise the speed is clamped back to 3000.
            if (this.forwardSpeed >= speedThresholds[level][gear]) {
               if (this.attrs[17] < 5 && boostHeld) {
                  this.attrs[17]++;
               } else {
                  this.forwardSpeed = speedThresholds[level][gear];
               }
            }
         }
      } else if (direction < 0) {
         if (this.attrs[17] == -1) {
            this.forwardSpeed += accel;
            if (this.forwardSpeed <= speedThresholds[level][gear]) {
               this.forwardSpeed = speedThresholds[level][gear];
            }
         } else {
            this.forwardSpeed -= brake * 2;
            // The gear >= 1 test keeps the index gear-1 in range. At the lower limit the speed is
            // clamped and the gear drops by one.
            if (gear >= 1 && this.forwardSpeed <= speedThresholds[level][gear - 1]) {
               this.forwardSpeed = speedThresholds[level][gear - 1];
               this.attrs[17]--;
            }
         }
      }

      // Bit 2 of GameEngine.dirtyFlags is set throughout this class whenever the gear or the
      // driven speed changes.
      if (this.attrs[17] + 1 != gear || oldSpeed != this.forwardSpeed) {
         GameEngine.dirtyFlags |= 2;
      }
   }

   /**
    * Adds steering to turnRate in the sign of direction; a direction of 0 cancels steering. The
    * gain is 60% of forwardSpeed after a temporary boost: x1.7 in reverse, x1.5 below limit index
    * 2, x1.25 below index 3. turnRate only grows while its size is below two thirds of the boosted
    * speed. Example: speed 1000 below index 2 boosts to 1500 with a cap of 1000, so successive
    * calls give 900, then 1800, then nothing more. A negative speed gives negative gains, so
    * steering reverses when backing up.
    */
   public final void applyTurn(int direction) {
      if (direction == 0) {
         this.turnRate = 0;
         return;
      }

      int oldSpeed = this.forwardSpeed;
      if (this.forwardSpeed < 0) {
         this.forwardSpeed *= 17;
         this.forwardSpeed /= 10;
      } else if (this.forwardSpeed < speedThresholds[level][2]) {
         this.forwardSpeed *= 3;
         this.forwardSpeed /= 2;
      } else if (this.forwardSpeed < speedThresholds[level][3]) {
         this.forwardSpeed *= 5;
         this.forwardSpeed /= 4;
      }

      if (direction > 0) {
         if (Math.abs(this.turnRate) < Math.abs((this.forwardSpeed << 1) / 3)) {
            this.turnRate += this.forwardSpeed * 60 / 100;
         }
      } else if (Math.abs(this.turnRate) < Math.abs((this.forwardSpeed << 1) / 3)) {
         this.turnRate -= this.forwardSpeed * 60 / 100;
      }

      // The boost was only used to compute the gain, so the real speed is restored.
      this.forwardSpeed = oldSpeed;
   }

   /**
    * Advances a vehicle with drift physics. Velocity chases the vector along its facing, turnRate
    * turns the heading, sideways slip leaves skid marks and is bled off by grip, and the driven
    * vehicle shifts gears and coasts. Dead or sliding AI vehicles use it too.
    */
   private void updatePhysics() {
      // A maximum health of exactly 32000 refills current health to that value on every update.
      if (this.stats[1] == 32000) {
         this.stats[0] = 32000;
      }

      if (this.attrs[0] == 3 && turnStep >= 0) {
         // Velocity is set outright rather than blended, using the fixed angle from turnStep
         // instead of the facing. Flag 0x200000 is cleared first so that only this move's
         // collision result is read afterwards.
         this.speedX = (this.forwardSpeed << 1) * GameEngine.cos(128 - 16 * turnStep) / GameEngine.unitScale;
         this.speedY = (this.forwardSpeed << 1) * GameEngine.sin(128 - 16 * turnStep) / GameEngine.unitScale;
         this.flags &= ~0x200000;
         this.move();
         if ((this.flags & 0x200000) != 0) {
            this.forwardSpeed = 0;
            this.attrs[17] = 0;
            GameEngine.dirtyFlags |= 2;
            turnStep = -1;
            return;
         }
      } else {
         int targetSpeedX = 0;
         int targetSpeedY = 0;
         if (this.forwardSpeed != 0) {
            // Target velocity along the facing. The angle 256 - 16*facing matches the heading
            // convention setFacing uses.
            targetSpeedX = this.forwardSpeed * GameEngine.cos(256 - 16 * this.attrs[1]) / GameEngine.unitScale;
            targetSpeedY = this.forwardSpeed * GameEngine.sin(256 - 16 * this.attrs[1]) / GameEngine.unitScale;
            int pullX = targetSpeedX;
            int pullY = targetSpeedY;
            // While flag 0x400000 is set the pull toward the target is quartered, so the vehicle
            // slides for longer.
            if ((this.flags & 0x400000) != 0) {
               pullX = targetSpeedX >> 2;
               pullY = targetSpeedY >> 2;
            }

            // Each axis gains about 9.8% (100/1024) of the pull while its current speed points the
            // other way or is smaller. A zero current speed makes the product test true, so the
            // division never runs with a zero divisor.
            if (pullX != 0 && this.speedX != pullX && (pullX * this.speedX <= 0 || pullX / this.speedX > 0)) {
               this.speedX += pullX * 100 >> 10;
            }

            if (pullY != 0 && this.speedY != pullY && (pullY * this.speedY <= 0 || pullY / this.speedY > 0)) {
               this.speedY += pullY * 100 >> 10;
            }
         }

         // turn is added straight to heading, so it is measured in heading units, 65536 to a full
         // turn.
         int turn = this.turnRate * 100 / GameEngine.unitScale;
         if (limitSteer && Math.abs(turn) > 16) {
            turn = 16 * (turn >= 0 ? 1 : -1);
         }

         // Automatic downshift. When boost is off and the turn is small, the gear steps down until
         // the speed reaches the gear's limit or the gear hits 0, and adjustSpeed(1) then
         // reapplies the new gear. Example: in gear 4, with speed below limits 4 and 3 but not
         // below limit 2, the gear becomes 2.
         if (!boostHeld && turn < 1024 && this.attrs[0] == 3 && this.attrs[17] > 0) {
            byte gear;
            for (gear = this.attrs[17]; gear > 0 && this.forwardSpeed < speedThresholds[level][gear]; gear--) {
            }

            if (this.attrs[17] != gear) {
               this.attrs[17] = gear;
               this.adjustSpeed(1);
            }
         }

         if (this.speedX != 0 || this.speedY != 0) {
            this.move();
            // Below 512 on both axes the vehicle is brought to rest, unless it is the driven
            // vehicle with boost or brake held.
            if (Math.abs(this.speedX) < 512 && Math.abs(this.speedY) < 512 && (this.attrs[0] != 3 || !boostHeld && !braking)) {
               this.attrs[17] = 0;
               this.setForwardSpeed(0);
               GameEngine.dirtyFlags |= 2;
               return;
            }

            if (this.turnRate != 0) {
               byte oldFacing = this.attrs[1];
               // The driven vehicle loses speed in a turn by the cosine of the turn angle. This
               // applies only while it is faster than half the index-2 limit, and never takes it
               // below that value plus one.
               this.heading += turn;
               if (this.attrs[0] == 3) {
                  int turnedSpeed = this.forwardSpeed * GameEngine.cos(turn >> 8) >> 8;
                  int minSpeed = speedThresholds[level][2] / 2;
                  if (this.forwardSpeed > minSpeed) {
                     this.forwardSpeed = Math.max(turnedSpeed, minSpeed + 1);
                     GameEngine.dirtyFlags |= 2;
                  }
               }

               // Keeps heading inside 0..65535 after a turn in either direction.
               if (this.heading < 0) {
                  this.heading += 65536;
               } else if (this.heading >= 65536) {
                  this.heading -= 65536;
               }

               // Facing is re-derived from the new heading so the sprite turns with it;
               // updateFrame runs only when the facing changes.
               this.attrs[1] = (byte) ((256 - (this.heading >> 8) + 256 + 7) / 16 & 0xf);
               if (this.attrs[1] != oldFacing) {
                  this.updateFrame();
               }

               // turnRate decays each update by turn/16 while skidding and by turn/8 otherwise,
               // and is dropped once its size is 32 or less.
               if (Math.abs(this.turnRate) > 32) {
                  if ((this.flags & 0x400000) != 0) {
                     this.turnRate -= turn / 16;
                  } else {
                     this.turnRate -= turn * 2 / 16;
                  }
               } else {
                  this.turnRate = 0;
               }
            }

            // Drift is the part of the velocity that does not match the target. With no drift
            // left, the skid flag and the steering are cleared.
            int driftX = this.speedX - targetSpeedX;
            int driftY = this.speedY - targetSpeedY;
            int absDriftX = Math.abs(driftX);
            int absDriftY = Math.abs(driftY);
            if (driftX == 0 && driftY == 0) {
               this.turnRate = 0;
               this.flags &= ~0x400000;
            } else {
               // lateral is the sideways part of the velocity: the cross product of the velocity
               // in whole units with the facing vector, scaled back up by unitScale.
               int lateral = ((this.speedY >> 8) * GameEngine.cos(256 - (this.attrs[1] << 4)) - (this.speedX >> 8) * GameEngine.sin(256 - (this.attrs[1] << 4)) >> 8)
                     * GameEngine.unitScale;
               int ratio = 10;
               if (lateral != 0) {
                  // ratio compares forward speed with sideways speed. 10 means there is no
                  // sideways motion, and 0 means the sideways speed exceeds the forward speed.
                  ratio = Math.abs(this.forwardSpeed) / Math.abs(lateral);
               }

               // skid marks while sliding sideways
               if ((Math.abs(lateral) > speedThresholds[level][2] / 2 && ratio < 4 || ratio <= 1) && Math.abs(lateral) < speedThresholds[level][3]) {
                  // Old and new corner offsets of the hull: a third of the length and width,
                  // rotated by the previous heading (savedHeading, from computeCollisionBox) and
                  // by the current one. Each stripe joins lastX/lastY plus an old offset to the
                  // current position plus the matching new offset, so the marks follow the corners
                  // across this update.
                  int cosOld = GameEngine.cos(savedHeading >> 8);
                  int sinOld = GameEngine.sin(savedHeading >> 8);
                  int cosNew = GameEngine.cos(this.heading >> 8);
                  int sinNew = GameEngine.sin(this.heading >> 8);
                  int leftOldX = (this.stats[8] * cosOld - this.stats[9] * sinOld) / 3 >> 8;
                  int leftOldY = (this.stats[9] * cosOld + this.stats[8] * sinOld) / 3 >> 8;
                  int leftNewX = (this.stats[8] * cosNew - this.stats[9] * sinNew) / 3 >> 8;
                  int leftNewY = (this.stats[9] * cosNew + this.stats[8] * sinNew) / 3 >> 8;
                  int rightOldX = (this.stats[8] * cosOld + this.stats[9] * sinOld) / 3 >> 8;
                  int rightOldY = (-this.stats[9] * cosOld + this.stats[8] * sinOld) / 3 >> 8;
                  int rightNewX = (this.stats[8] * cosNew + this.stats[9] * sinNew) / 3 >> 8;
                  int rightNewY = (-this.stats[9] * cosNew + this.stats[8] * sinNew) / 3 >> 8;
                  // Shade grows with the square of the sideways speed. At half the index-3 limit
                  // it is 153/4 = 38, and it approaches 153 at the limit itself. Putting the same
                  // value in all three colour channels gives a grey.
                  int shade = Math.abs(lateral) * (Math.abs(lateral) * 153 / speedThresholds[level][3]) / speedThresholds[level][3];
                  int color = shade | shade << 8 | shade << 16;
                  // The first pair of stripes is drawn only when not turning or when ratio is 0.
                  // Each of the other two is drawn for one sign of turnRate only, and all four
                  // when ratio is 0.
                  if (this.turnRate == 0 || ratio == 0) {
                     GameEngine.drawStripe(lastX + leftOldX, lastY + leftOldY, this.posX + leftNewX, this.posY + leftNewY, 2, color);
                     GameEngine.drawStripe(lastX + rightOldX, lastY + rightOldY, this.posX + rightNewX, this.posY + rightNewY, 2, color);
                  }

                  if (this.turnRate <= 0 || ratio == 0) {
                     GameEngine.drawStripe(lastX - rightOldX, lastY - rightOldY, this.posX - rightNewX, this.posY - rightNewY, 3, color);
                  }

                  if (this.turnRate >= 0 || ratio == 0) {
                     GameEngine.drawStripe(lastX - leftOldX, lastY - leftOldY, this.posX - leftNewX, this.posY - leftNewY, 3, color);
                  }

                  // Only the driven vehicle also releases dust from the rear effect slots.
                  if (this.attrs[0] == 3) {
                     spawnEffect(this, true);
                  }
               }

               // Grip is four times the index-2 acceleration step, reduced to two thirds of that
               // while skidding.
               int grip = accelTable[level][2] << 2;
               if ((this.flags & 0x400000) != 0) {
                  grip = (grip << 1) / 3;
               }

               // Grip is split between the axes in proportion to each axis's share of the drift.
               // This branch only runs when some drift exists, so the divisor is never zero. An
               // axis within 1024 of its target snaps to it; otherwise it loses twice its share of
               // the grip.
               int frictionX = driftX * grip * 100 / (GameEngine.unitScale * (absDriftY + absDriftX));
               int frictionY = driftY * grip * 100 / (GameEngine.unitScale * (absDriftY + absDriftX));
               if (absDriftX < 1024) {
                  this.speedX = targetSpeedX;
               } else {
                  this.speedX -= frictionX * 2;
               }

               if (absDriftY < 1024) {
                  this.speedY = targetSpeedY;
               } else {
                  this.speedY -= frictionY * 2;
               }

               // Reversing while friction exceeds two thirds of grip turns on the skid flag, which
               // weakens pull and grip on later updates.
               if (this.forwardSpeed < 0 && (Math.abs(frictionX) + Math.abs(frictionY)) * 3 / 2 > grip) {
                  this.flags |= 0x400000;
               } else {
                  this.flags &= ~0x400000;
               }
            }
         } else {
            this.flags &= ~0x400000;
         }

         if (this.forwardSpeed != 0) {
            // Vehicles other than the driven one lose speed*200/(16*unitScale) per update and stop
            // once that rounds to zero. The driven vehicle only rolls down when it is under half
            // the index-2 limit and boost, block and brake are all off.
            if (this.attrs[0] != 3) {
               int drag;
               if ((drag = (this.forwardSpeed * 100 << 1) / (16 * GameEngine.unitScale)) == 0) {
                  this.forwardSpeed = 0;
               } else {
                  this.forwardSpeed -= drag;
               }
            } else if (Math.abs(this.forwardSpeed) < speedThresholds[level][2] / 2 && !boostHeld && !blocked && !braking) {
               this.forwardSpeed -= (this.forwardSpeed + 1) * 100 / (GameEngine.unitScale << 1);
               GameEngine.dirtyFlags |= 2;
            }
         }

         // Rounds the heading to the nearest of the 16 facings: angle 7 gives (256-7+7)>>4 = 16,
         // masked to 0, while angle 8 gives 15.
         int facing = 256 - (this.heading >> 8) + 7 >> 4 & 0xf;
         if (this.attrs[1] != facing) {
            this.attrs[1] = (byte) facing;
            this.updateFrame();
         }
      }
   }

   /**
    * Per-update step for every unit: advances the timers, then runs the behaviour for the unit's
    * kind. Several branches end the unit through GameEngine.disposeUnit or onMessage(7), and those
    * branches return at once so no later code touches the released unit.
    */
   public final void update() {
      this.timer += 100;
      this.idleTimer += 100;
      // tickCount, which the vehicle-entry and code-10 handling use as a stopwatch, only advances
      // with the player's update.
      if (this == GameEngine.player) {
         GameEngine.tickCount += 100;
      }

      switch (this.attrs[0]) {
      case 2:
         // A drop despawns after 25000 timer units (250 updates) unless flag 0x800 is set or it
         // still has a spawnRef.
         if ((this.flags & 0x800) == 0 && this.spawnRef == -1 && this.timer > 25000) {
            GameEngine.disposeUnit(0, this);
            return;
         }
         break;
      case 3:
         // Message 10 sets flag 0x2000 on each update it arrives. waypointY counts the time since
         // the last one, and flag 4 is cleared once more than 200 has passed, so flag 4 survives
         // only while the messages keep coming.
         if ((this.flags & 0x2000) == 0) {
            this.waypointY += 100;
            if (this.waypointY > 200) {
               this.flags &= ~4;
            }
         } else {
            this.waypointY = 0;
            this.flags &= ~0x2000;
         }

         // From gear 3 upward, flag 4 is dropped at once.
         if (this.attrs[17] >= 3 && (this.flags & 4) == 4) {
            this.flags &= ~4;
         }
         // falls through to the shared vehicle update
      case 5:
         // Vehicles without a driver share this path with the driven one.
         this.updatePhysics();
         if (this.attrs[11] >= 0) {
            updateEffect(this.attrs[11], this);
         }

         // A destroyed vehicle explodes once idleTimer passes 4000. takeDamage resets idleTimer to
         // 0 the first time health reaches zero and adds 50 per further damage point, so more hits
         // shorten the wait. The driven vehicle returns right afterwards, because onMessage(7) has
         // swapped the player.
         if (this.stats[0] <= 0 && this.idleTimer > 4000) {
            if (this.attrs[11] >= 0) {
               releaseEffect(this.attrs[11]);
            }

            this.attrs[11] = -1;
            this.attrs[13] = -1;
            this.onMessage(7, null);
            if (this.attrs[0] == 3) {
               GameEngine.dirtyFlags |= 2;
               return;
            }
         }
         break;
      case 4:
         // Flag 0x200 marks a vehicle entry in progress (set by onPlayerCommand code 1). During it
         // the unit neither steers nor moves.
         if ((this.flags & 0x200) != 512) {
            if (!GameEngine.inputLock) {
               // Flag 0x100 makes the unit walk straight on without collision tests; pushOut sets
               // it to walk past a vehicle.
               if ((this.flags & 0x100) == 256) {
                  this.advancePosition();
                  GameEngine.hpSnapshot = this.stats[0];
                  return;
               }

               // Flag 0x400 is a knock-back. The unit slides with collisions while friction
               // removes 28 times each axis's percentage share of the total speed. Example: speedX
               // 25600 with speedY 0 gives a total of 101 and a share of 99, so speedX drops by
               // 2772 to 22828.
               if ((this.flags & 0x400) == 1024) {
                  if (this.speedX != 1 && this.speedY != 1) {
                     this.advancePosition();
                     this.computeCollisionBox();
                     this.moveWithCollision(true);
                     this.collideWith(GameEngine.poolHeads[3], true, true);
                     int signX = this.speedX >= 0 ? 1 : -1;
                     int signY = this.speedY >= 0 ? 1 : -1;
                     int total = (signX * this.speedX + signY * this.speedY >> 8) + 1;
                     this.speedX -= 28 * ((this.speedX >> 8) * 100 / total);
                     this.speedY -= 28 * ((this.speedY >> 8) * 100 / total);
                     // An axis that would reverse direction stops instead.
                     if (signX * this.speedX < 0) {
                        this.speedX = 0;
                     }

                     if (signY * this.speedY < 0) {
                        this.speedY = 0;
                     }

                     // Below 256 on both axes the slide ends. The 1,1 pair marks the resting pose,
                     // and timer starts counting the time spent down.
                     if (Math.abs(this.speedX) < 256 && Math.abs(this.speedY) < 256) {
                        this.speedX = 1;
                        this.speedY = 1;
                        this.timer = 0;
                     }

                     GameEngine.hpSnapshot = this.stats[0];
                     return;
                  }

                  // After 1000 timer units down (10 updates) the unit gets up: the player's facing
                  // advances by one, the knock-back flag clears, and a dead unit is sent message
                  // 7. Input stays locked.
                  if (this.timer > 1000) {
                     this.speedX = 0;
                     this.speedY = 0;
                     GameEngine.player.attrs[1]++;
                     GameEngine.player.attrs[1] = (byte) (GameEngine.player.attrs[1] & 0xf);
                     this.flags &= ~0x400;
                     if (this.stats[0] <= 0) {
                        this.stats[0] = 0;
                        this.onMessage(7, null);
                     }

                     GameEngine.inputLock = true;
                     this.updateFrame();
                  }

                  GameEngine.hpSnapshot = this.stats[0];
                  return;
               }

               // Otherwise the unit walks toward targetUnit. Its facing is re-evaluated after 1000
               // of idleTimer, and it accelerates while farther than 25 squared pixels and brakes
               // once within that.
               this.updateTargetPoint();
               this.steerTowardTarget(1000);
               if (this.targetUnit != null && this.distSqTo(this.targetUnit) > 25) {
                  this.accelerate(GameEngine.unitScale);
               } else {
                  this.decelerate(GameEngine.unitScale * 3);
               }
            }

            this.move();
            // Staying in place despite a velocity, with no sidestep or walk-through flag (0x1c0)
            // set, means the unit is stuck. The approach is abandoned and input is locked.
            if (this.posX == lastX && this.posY == lastY && (this.speedX != 0 || this.speedY != 0) && (this.flags & 0x1c0) == 0) {
               GameEngine.inputLock = true;
               this.targetUnit = null;
               GameEngine.vehicleToEnter = null;
               this.timer = 0;
               this.flags &= ~0x200;
            }
         }

         // The player's health is copied into hpSnapshot on every update, and leaving a vehicle
         // restores it from there.
         GameEngine.hpSnapshot = this.stats[0];
         return;
      case 6:
         // A destroyed AI vehicle keeps sliding under physics and explodes after 4000 of
         // idleTimer.
         if (this.stats[0] <= 0) {
            this.updatePhysics();
            if (this.idleTimer > 4000) {
               if (this.attrs[11] >= 0) {
                  releaseEffect(this.attrs[11]);
               }

               this.attrs[11] = -1;
               this.attrs[13] = -1;
               this.onMessage(7, null);
            }
         } else if (this.attrs[6] != 0 && (this.attrs[6] == 8 || this.attrs[2] < 0)) {
            this.updateVehicleState();
         } else {
            // A vehicle with flag 0x20 starts chasing the player once wantedLevel reaches 3.
            if (GameEngine.wantedLevel >= 3 && (this.flags & 0x20) == 32) {
               this.setState((byte) 6, GameEngine.player);
               return;
            }

            // With no desired facing or no current node the vehicle is off the lane network, so
            // state 9 sends it back.
            if (this.attrs[15] == -1 || this.attrs[4] == -1) {
               this.setState((byte) 9, null);
               return;
            }

            this.updatePatrol();
         }

         if (this.attrs[11] >= 0) {
            updateEffect(this.attrs[11], this);
            return;
         }
         break;
      case 7:
         // A wreck is removed when its explosion animation finishes, or after 2000 of idleTimer
         // spent off screen, unless it is GameEngine.vehicleToEnter.
         if (GameEngine.vehicleToEnter != this && (this.animator.isFinished() || !GameEngine.isOnScreen(this) && this.idleTimer > 2000)) {
            GameEngine.reportEvent(this, 7);
            GameEngine.disposeUnit(3, this);
            return;
         }
         break;
      case 8:
         // The firing bits 0x18 last a single update; fireWeapon sets them again while shooting.
         this.flags &= ~0x18;
         if ((this.flags & 0x400) == 0) {
            if (this.attrs[2] >= 0) {
               this.runScript();
               return;
            }

            if (this.attrs[6] == 0) {
               if (GameEngine.wantedLevel > 0 && (this.flags & 0x20) != 0 && !GameEngine.autoMode) {
                  this.setState((byte) 6, GameEngine.player);
               }

               // Units with flag 0x20000 within 3037 squared pixels of the player register as
               // GameEngine.contactInReach.
               if ((this.flags & 0x20000) != 0 && this.distSqTo(GameEngine.player) < 3037) {
                  GameEngine.contactInReach = this;
               }

               this.updateCruise();
               return;
            }

            this.updatePedestrianState();
            return;
         }

         // Knock-back slide like the one for kind 4 but with factor 26, ending with the same rest
         // marker.
         if (this.speedX != 1 && this.speedY != 1) {
            this.move();
            int signX = this.speedX >= 0 ? 1 : -1;
            int signY = this.speedY >= 0 ? 1 : -1;
            int total = (signX * this.speedX + signY * this.speedY >> 8) + 1;
            this.speedX -= 26 * ((this.speedX >> 8) * 100 / total);
            this.speedY -= 26 * ((this.speedY >> 8) * 100 / total);
            if (signX * this.speedX < 0) {
               this.speedX = 0;
            }

            if (signY * this.speedY < 0) {
               this.speedY = 0;
            }

            // A dead pedestrian leaves two stripes along its slide while the speed total stays
            // below 6400.
            if (this.stats[0] <= 0 && total < 6400) {
               GameEngine.drawStripe(lastX, lastY, this.posX, this.posY, 1, 14483456);
               GameEngine.drawStripe(lastX + 768, lastY + 1024, this.posX + 1024, this.posY + 768, 1, 16711680);
            }

            if (Math.abs(this.speedX) < 256 && Math.abs(this.speedY) < 256) {
               this.speedX = 1;
               this.speedY = 1;
               this.timer = 0;
               return;
            }
            break;
         }

         // A living pedestrian stays down for 1000 of timer. A dead one goes on at once to message
         // 7, which turns it into a corpse.
         if (this.timer <= 1000 && this.stats[0] > 0) {
            break;
         }

         this.flags &= ~0x400;
         if (this.stats[0] <= 0) {
            this.onMessage(7, null);
         }

         this.updateFrame();
         return;
      case 9:
         // A corpse is removed when timer reaches the lifetime in targetX, which onPedestrianCommand
         // code 7 sets to 3000.
         if (this.timer >= this.targetX) {
            GameEngine.disposeUnit(0, this);
            return;
         }
         break;
      case 10:
         // Zone entry layout: short 3 is the type, short 4 packs a signed X offset in its low byte
         // and a Y offset in its high byte, and short 5 holds the width in its low byte and the
         // height in its high byte, all in pixels. A player touching the zone publishes the type's
         // low nibble as zoneAction and its high nibble as zoneArg. A negative type byte disables
         // the zone.
         if ((this.flags & 0x800) == 0 && this.spawnRef != -1 && GameEngine.playerActive) {
            short[] zone = GameEngine.zoneData[this.spawnRef & 0xff];
            int base = (this.spawnRef >> 8 & 0xff) * 6;
            short zoneType = zone[base + 3];
            int left = this.posX + ((byte) zone[base + 4] << 8);
            int top = this.posY + (zone[base + 4] >> 8 << 8);
            if ((byte) zoneType >= 0 && GameEngine.player.overlapsRect(left, top, left + ((zone[base + 5] & 0xff) << 8), top + ((zone[base + 5] >>> 8 & 0xff) << 8))) {
               GameEngine.zoneAction = zoneType & 0xf;
               GameEngine.zoneArg = zoneType >>> 4 & 0xf;
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Routes a message by the receiver's kind. The low byte is the message code, and bits 8-15
    * carry the amount for damage codes 6 and 9. Pedestrians are handled in onPedestrianCommand and
    * the player on foot in onPlayerCommand.
    */
   public final void onMessage(int message, Unit sender) {
      switch (this.attrs[0]) {
      case 3:
         switch (message & 0xff) {
         // Code 2 leaves the driven vehicle. The on-foot unit kept in onFootPlayer is placed
         // beside the vehicle and becomes the player again, while the vehicle becomes kind 5.
         case 2:
            this.flags &= ~8;
            this.flags &= ~4;
            if (GameEngine.onFootPlayer.placeBeside(this, true)) {
               // The exit point is saved because copyTo below overwrites the walker's position
               // with the vehicle's; it is written back after resetDrivingState.
               int exitX = GameEngine.onFootPlayer.posX;
               int exitY = GameEngine.onFootPlayer.posY;
               // Crash force grows with the square of the speed: forwardSpeed 2700 gives
               // 100*100/unitScale.
               int crashForce = GameEngine.player.forwardSpeed / 27 * (GameEngine.player.forwardSpeed / 27) / GameEngine.unitScale;
               GameEngine.reportEvent(this, 2);
               this.attrs[0] = 5;
               GameEngine.player = GameEngine.onFootPlayer;
               GameEngine.onFootPlayer = null;
               GameEngine.focus = GameEngine.player;
               this.copyTo(GameEngine.player);
               GameEngine.player.attrs[0] = 4;
               GameEngine.player.flags = 2;
               GameEngine.player.stats[0] = GameEngine.hpSnapshot;
               GameEngine.player.stats[1] = 100;
               GameEngine.player.forwardSpeed = 1;
               // The walker faces a quarter turn from the vehicle, rounded down to a multiple of
               // 4. Facing 13 gives 17 & 15 = 1, which becomes 0.
               GameEngine.player.attrs[1] = (byte) (GameEngine.player.attrs[1] + 4);
               GameEngine.player.attrs[1] = (byte) (GameEngine.player.attrs[1] & 0xf);
               GameEngine.player.attrs[1] &= ~3;
               // A force of 25 or more knocks the walker down, with damage (force-20)/5 sent in
               // the upper byte of command 9; a force of 45 gives 5.
               if (crashForce >= 25) {
                  GameEngine.player.flags |= 0x400;
                  GameEngine.inputLock = false;
                  GameEngine.player.onPlayerCommand(9 | (crashForce - 20) / 5 << 8, null);
                  GameEngine.addEffect(GameEngine.player.centerX(), GameEngine.player.centerY(), 1);
               } else {
                  GameEngine.player.updateVelocity();
               }

               GameEngine.player.updateFrame();
               GameEngine.resetDrivingState();
               GameEngine.player.posX = exitX;
               GameEngine.player.posY = exitY;
               // A fresh kind-1 slot is taken, because the walker's slot was freed on entry.
               GameEngine.player.attrs[9] = GameEngine.allocSlot((byte) 1, GameEngine.player);
               GameEngine.player.attrs[10] = 1;
               GameEngine.playerActive = true;
               GameEngine.dirtyFlags |= 6;

               // Every unit in the GameEngine.followers group goes back to following the player.
               for (int k = 0; k < GameEngine.followerCount; k++) {
                  GameEngine.followers[k].setState((byte) 2, GameEngine.player);
               }
               break;
            }
            // The walker could not be placed, so the player stays at the wheel.
            return;
         case 4:
            this.fireAt(sender);
            return;
         case 6:
            if (!GameEngine.hasFlag(1)) {
               this.takeDamage(message >> 8 & 0xff);
               return;
            }
            return;
         // Code 7 destroys the driven vehicle. Outside multi mode the driver is ejected first and
         // then dies through message 7 sent to the new player.
         case 7:
            if (!GameEngine.multiMode) {
               this.onMessage(2, this);
            } else {
               GameEngine.reportEvent(this, message);
            }

            this.kill();
            if (!GameEngine.multiMode) {
               GameEngine.player.onMessage(7, null);
               return;
            }
            return;
         case 8:
            // Code 8 stores the three variant bytes of the current sequence entry and the
            // vehicle's skin, health and palette, then switches GameEngine to mode 6.
            GameEngine.previousArea = GameEngine.areaToLoad;
            GameEngine.areaToLoad = (byte) GameEngine.entryPoints[GameEngine.mapIndex][GameEngine.exitEntry * 5 + 2];
            GameEngine.entryToLoad = (byte) (GameEngine.entryPoints[GameEngine.mapIndex][GameEngine.exitEntry * 5 + 2] >> 8);
            GameEngine.variantC = (byte) (GameEngine.entryPoints[GameEngine.mapIndex][GameEngine.exitEntry * 5 + 2] >> 16);
            GameEngine.savedSkin = this.attrs[14];
            GameEngine.savedHealth = this.stats[0];
            GameEngine.savedFlags = this.attrs[18];
            GameEngine.setMode(6);
            return;
         case 9:
            this.takeDamage(message >> 8 & 0xff);
            return;
         case 10:
            // Code 10 acts only in gears below 3. The first one sets flag 4 and restarts
            // tickCount; once 1500 has passed with flag 4 still set, the driver is pulled out and
            // the walker gets code 10.
            if (this.attrs[17] < 3) {
               if ((this.flags & 4) != 4) {
                  this.flags |= 4;
                  GameEngine.tickCount = 0;
               } else if (GameEngine.tickCount >= 1500) {
                  this.onMessage(2, sender);
                  GameEngine.player.onMessage(10, sender);
               }
            }

            this.flags |= 0x2000;
            return;
         default:
            break;
         }
         return;
      case 4:
         this.onPlayerCommand(message, sender);
         return;
      case 5:
      case 6:
         switch (message & 0xff) {
         case 2:
            // Code 2 ejects an AI driver as a new pedestrian beside the vehicle. If placement is
            // refused, the pedestrian is released and the vehicle keeps its state.
            if (this.attrs[0] != 5) {
               // In multi mode the vehicle is only marked as driverless.
               if (GameEngine.multiMode) {
                  this.attrs[0] = 5;
                  this.attrs[6] = 0;
                  return;
               }

               Unit driver = GameEngine.allocUnit(2);
               driver.attrs[0] = 8;
               driver.flags = 1;
               GameEngine.spawnPedestrian(driver, this.posX, this.posY, (this.flags & 0x20) == 32, -1);
               if (!driver.placeBeside(this, true)) {
                  GameEngine.disposeUnit(2, driver);
                  return;
               }

               this.attrs[0] = 5;
               // Drivers without flag 0x20 set off at top speed with idleTimer at -2000, which
               // delays their next facing change. Drivers with flag 0x20 stand still and chase the
               // sender once their weapon's wait time has passed.
               if ((this.flags & 0x20) == 0) {
                  if (this.attrs[6] == 6) {
                     driver.setState((byte) 6, sender);
                  } else {
                     driver.setState((byte) 4, sender);
                  }

                  driver.forwardSpeed = driver.stats[7];
                  driver.idleTimer = -2000;
               } else {
                  driver.setState((byte) 6, sender);
                  driver.forwardSpeed = 0;
                  driver.idleTimer = GameEngine.waitTimes[driver.attrs[3]];
               }

               this.attrs[6] = 0;
               driver.updateFrame();
               return;
            }
            return;
         // Code 3 means someone is taking the vehicle: the sender gets flag 0x100000 and the
         // vehicle enters state 7, where updateVehicleState brakes it.
         case 3:
            GameEngine.triggerEvent(7);
            if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
               GameEngine.triggerEvent(8);
            }

            sender.flags |= 0x100000;
            if (this.attrs[6] != 7) {
               this.setState((byte) 7, sender);
               break;
            }
            return;
         // Code 6 is weapon damage and raises hit and kill events; units with flag 0x800 also
         // report it.
         case 6:
            this.takeDamage(message >> 8 & 0xff);
            GameEngine.triggerEvent(1);
            if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
               GameEngine.triggerEvent(4);
            }

            if (this.stats[0] <= 0 && this.attrs[0] == 6) {
               GameEngine.triggerEvent(3);
               if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
                  GameEngine.triggerEvent(5);
               }
            }

            if ((this.flags & 0x800) != 0) {
               GameEngine.reportEvent(this, message);
               return;
            }
            return;
         case 7:
            if ((this.flags & 0x800) != 0) {
               GameEngine.reportEvent(this, message);
            }

            this.kill();
            return;
         case 9:
            this.takeDamage(message >> 8 & 0xff);
            return;
         default:
            break;
         }
         return;
      case 8:
         this.onPedestrianCommand(message, sender);
         break;
      default:
         break;
      }
   }

   /**
    * Turns the unit into an exploding wreck (kind 7) with the explosion sprite and shakes the
    * screen when the wreck is visible. It deals a blast of 35 with a reach of three times the hull
    * length, passing this unit to addBlast.
    */
   private void kill() {
      this.attrs[0] = 7;
      this.timer = 0;
      this.attrs[18] = -1;
      this.flags &= ~0x800;
      this.setSprite(GameEngine.sprites[20]);
      this.updateFrame();
      if (!GameEngine.autoMode && GameEngine.isOnScreen(this)) {
         GameEngine.shakeScreen();
      }

      if (!GameEngine.autoMode) {
         GameEngine.addSpriteEffect(GameEngine.sprites[20], 25, 0, this.posX, this.posY, 0);
      }

      this.forwardSpeed = 0;
      this.idleTimer = 0;
      GameEngine.addBlast(this.posX, this.posY, 35, this.stats[8] * 3, this);
   }

   /**
    * Pedestrian message handler. Codes match onMessage, with the amount in bits 8-15.
    */
   private void onPedestrianCommand(int command, Unit sender) {
      switch (command & 0xff) {
      case 1:
         // Code 1 puts the pedestrian into a vehicle: its slot is freed and state 1 keeps it at
         // the sender's position.
         GameEngine.freeSlot(this.attrs[10], this.attrs[9]);
         this.attrs[9] = 0;
         this.attrs[10] = -1;
         this.setState((byte) 1, sender);
         return;
      case 2:
         // Code 2 takes it out again, and only from states 1 and 3.
         if (this.attrs[6] != 1 && this.attrs[6] != 3) {
            return;
         }

         if (this.placeBeside(sender, false)) {
            this.attrs[10] = 1;
            this.attrs[9] = GameEngine.allocSlot(this.attrs[10], this);
            // Members of GameEngine.followers follow the player; other pedestrians take the state
            // given in bits 8-15.
            boolean inGroup = false;
            for (int k = 0; k < GameEngine.followerCount; k++) {
               if (this == GameEngine.followers[k]) {
                  this.setState((byte) 2, GameEngine.player);
                  this.waypointX = -1;
                  this.waypointY = -1;
                  inGroup = true;
                  break;
               }
            }

            if (!inGroup) {
               this.setState((byte) (command >> 8), sender);
               return;
            }
         }
         break;
      case 6:
         // Code 6: a hit stops the pedestrian and ends any script. A scripted unit picks a new
         // state only from state 0; an unscripted one picks unless it is in state 6. Armed units
         // with a variant below 2 pick state 5, the rest state 4.
         if (this.attrs[2] != -1 || this.attrs[4] != -1) {
            this.setForwardSpeed(0);
            byte nextState = this.attrs[6];
            if (this.attrs[2] >= 0) {
               this.attrs[2] = -1;
               if (this.attrs[6] == 0) {
                  nextState = this.attrs[3] != 0 && this.attrs[12] < 2 ? (byte) 5 : (byte) 4;
               }
            } else if (this.attrs[6] != 6) {
               nextState = this.attrs[3] != 0 && this.attrs[12] < 2 ? (byte) 5 : (byte) 4;
            }

            this.setState(nextState, sender);
         }

         // Health falls by the amount. At zero the unit is thrown away from the sender and knocked
         // down.
         if (this.stats[0] > 0) {
            this.stats[0] = (short) (this.stats[0] - (command >> 8 & 0xff));
            if (this.stats[0] <= 0) {
               this.stats[0] = 0;
               this.knockAwayFrom(sender, true);
               this.flags |= 0x400;
               this.updateFrame();
            }

            this.reactToHit(sender, command);
            return;
         }
         break;
      case 7:
         // Code 7: the pedestrian dies. Its item drops through code 12, and it becomes a corpse
         // (kind 9) in a kind-0 slot that lasts 3000 timer units, with its facing rounded to a
         // multiple of 4.
         GameEngine.recordKill(2, this, 0);
         if (!GameEngine.autoMode) {
            this.onMessage(12, null);
         }

         GameEngine.reportEvent(this, 7);
         GameEngine.freeSlot(this.attrs[10], this.attrs[9]);
         this.attrs[9] = GameEngine.allocSlot((byte) 0, this);
         this.attrs[10] = 0;
         this.attrs[0] = 9;
         this.timer = 0;
         this.targetX = 3000;
         this.flags = 1;
         this.stats[0] = 0;
         this.speedX = 0;
         this.speedY = 0;
         this.forwardSpeed = 0;
         this.attrs[1] = (byte) (this.attrs[1] & 0xfc);
         this.updateFrame();
         if (!GameEngine.autoMode) {
            GameEngine.addSpriteEffect(GameEngine.sprites[19], 0, 0, this.posX, this.posY + 2, 0);
         }

         if (this.attrs[12] >= 2) {
            GameEngine.playMusic(20);
            return;
         }

         GameEngine.playMusic(21);
         return;
      case 9:
         // Code 9 deals damage without the state reset. The hit position, the sender's or the
         // unit's own when there is no sender, becomes the point that state 4 flees from.
         this.stats[0] = (short) (this.stats[0] - (command >> 8 & 0xff));
         if (this.stats[0] <= 0) {
            this.stats[0] = 0;
         }

         this.reactToHit(sender, command);
         // Unarmed idle units start fleeing; in auto mode any idle unit does, without a target.
         if (GameEngine.autoMode && this.attrs[6] == 0) {
            this.setState((byte) 4, null);
         } else if ((this.flags & 0x20) == 0 && this.attrs[6] == 0 && this.attrs[3] == 0) {
            this.setState((byte) 4, sender);
         }

         if (sender == null) {
            this.targetX = this.posX;
            this.targetY = this.posY;
            return;
         }

         this.targetX = sender.posX;
         this.targetY = sender.posY;
         return;
      case 11:
         this.knockAwayFrom(sender, false);
         // Code 11, struck by a vehicle: the unit is thrown. A sender moving faster than
         // (1000/unitScale)<<8 over both axes takes all its health, and a slower one takes 10,
         // since 2569 encodes code 9 with 10 in the upper byte.
         if (Math.abs(sender.speedX) + Math.abs(sender.speedY) > 1000 / GameEngine.unitScale << 8) {
            this.onPedestrianCommand(9 | this.stats[0] << 8, sender);
         } else {
            this.onPedestrianCommand(2569, sender);
         }

         // A unit not already down shows an impact 8 pixels (2048) from its centre, on its side of
         // the sender. It loses its firing bits, is knocked down, and drops its script.
         if ((this.flags & 0x400) == 0) {
            int offsetX = (this.posX - sender.posX >= 0 ? 1 : -1) << 11;
            int signY = this.posY - sender.posY >= 0 ? 1 : -1;
            GameEngine.addEffect(this.centerX() + offsetX, this.centerY() + (signY << 11), 1);
            this.flags &= ~0x18;
            this.flags |= 0x400;
            if (this.attrs[2] >= 0) {
               this.attrs[2] = -1;
               if (this.attrs[6] == 0) {
                  this.setState((byte) (this.attrs[3] != 0 && this.attrs[12] < 2 ? 5 : 4), sender);
               }
            }
         }

         this.updateFrame();
         return;
      case 12:
         // Code 12 drops the carried item 515 units below the pedestrian. Item 0 becomes 6. Item 6
         // is worth randomRange(50, 500) and any other item randomRange(1, 5), stored in the
         // drop's stats[9].
         if (this.attrs[8] >= 0) {
            Unit drop = GameEngine.allocUnit(0);
            this.copyTo(drop);
            drop.posY += 515;
            drop.attrs[0] = 2;
            drop.flags = 0;
            drop.stats[9] = 1;
            if (this.attrs[8] == 0) {
               this.attrs[8] = 6;
            }

            if (this.attrs[8] == 6) {
               drop.stats[9] = (short) GameEngine.randomRange(50, 500);
            } else {
               drop.stats[9] = (short) GameEngine.randomRange(1, 5);
            }

            drop.speedX = 0;
            drop.speedY = 0;
            drop.forwardSpeed = 0;
            drop.attrs[1] = 0;
            drop.setSprite(GameEngine.sprites[14]);
            drop.attrs[12] = this.attrs[8];
            drop.updateFrame();
            drop.attrs[9] = GameEngine.allocSlot((byte) 0, drop);
            drop.attrs[10] = 0;
            this.attrs[8] = -1;
         }
         break;
      default:
         return;
      }
   }

   /**
    * Throws this unit away from other. The offset is padded by 24 pixels on each axis, so units on
    * top of each other still separate, and is then scaled to 32 per whole unit of its length.
    * Example: dx 0 and dy 10 pixels give an away vector of (6144, 8704) and a total of 59, so the
    * speed becomes (3328, 4704).
    */
   private void knockAwayFrom(Unit other, boolean fallen) {
      int dx = this.posX - other.posX;
      int dy = this.posY - other.posY;
      int awayX = dx + (24 * (dx >= 0 ? 1 : -1) << 8);
      int awayY = dy + (24 * (dy >= 0 ? 1 : -1) << 8);
      int total = (Math.abs(awayY) + Math.abs(awayX) >> 8) + 1;
      this.speedX = 32 * (awayX / total);
      this.speedY = 32 * (awayY / total);
      // When not already down, the unit also picks up other's crossing speed and faces the
      // direction it flies: 12 downward, 4 upward, otherwise 0 or 8. other slows to 80%, and the
      // unit moves at once.
      if (!fallen) {
         this.speedX += Math.abs(other.speedY) * ((awayX >> 8) + (awayX >= 0 ? 1 : -1)) / (total << 1);
         this.speedY += Math.abs(other.speedX) * ((awayY >> 8) + (awayY >= 0 ? 1 : -1)) / (total << 1);
         this.attrs[1] = 0;
         if (this.speedY > 0) {
            this.attrs[1] = -4;
         } else if (this.speedY < 0) {
            this.attrs[1] = 4;
         } else if (this.speedX > 0) {
            this.attrs[1] = (byte) (this.attrs[1] / 2);
         } else if (this.speedX < 0) {
            this.attrs[1] = (byte) (8 - this.attrs[1] / 2);
         }

         if (this.attrs[1] < 0) {
            this.attrs[1] = (byte) (this.attrs[1] + 16);
         }

         other.speedX = (other.speedX << 3) / 10;
         other.speedY = (other.speedY << 3) / 10;
         this.move();
      }
   }

   /**
    * Subtracts damage unless GameEngine.hasFlag(2) protects the driven vehicle. Health stops at 0.
    * The first time it gets there, attrs[13] starts its overlay and idleTimer restarts the death
    * clock; later hits add 50 per point to that clock, so 20 damage brings the explosion 1000
    * closer. A living unit at 13 health or less gets a front effect slot.
    */
   final void takeDamage(int amount) {
      if (!GameEngine.hasFlag(2) || this.attrs[0] != 3) {
         this.stats[0] = (short) (this.stats[0] - amount);
         if (this.stats[0] <= 0) {
            this.stats[0] = 0;
            if (this.attrs[13] < 0) {
               this.attrs[13] = 0;
               this.idleTimer = 0;
            } else {
               this.idleTimer += amount * 50;
            }
         } else if (this.attrs[11] < 0 && this.stats[0] <= 13) {
            this.attrs[11] = spawnEffect(this, false);
         }

         // A flag-0x800 unit in state 4 whose attrs[2] is not 0 and whose health is below 20 is
         // made kind 6 and has its driver ejected.
         if ((this.flags & 0x800) != 0 && this.attrs[2] != 0 && this.attrs[6] == 4 && this.stats[0] < 20) {
            for (int k = 0; k < 2; k++) {
               this.attrs[0] = 6;
               this.onMessage(2, null);
            }
         }
      }
   }

   /**
    * Raises hit and kill events only when the attacker is the player, on foot or driving.
    * Flag-0x20 units raise extra events, and flag-0x800 units report kills.
    */
   private void reactToHit(Unit attacker, int message) {
      if (attacker != null && (attacker.attrs[0] == 4 || attacker.attrs[0] == 3)) {
         GameEngine.triggerEvent(2);
         if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
            GameEngine.triggerEvent(4);
         }

         if (this.stats[0] <= 0) {
            GameEngine.triggerEvent(3);
            if ((this.flags & 0x20) != 0 && this.attrs[0] != 5) {
               GameEngine.triggerEvent(5);
            }

            if ((this.flags & 0x800) == 2048) {
               GameEngine.reportEvent(this, message);
            }
         }
      }
   }

   // places this pedestrian beside the vehicle, trying each side until one is free
   private boolean placeBeside(Unit vehicle, boolean tryAllSides) {
      // Only walkers (kinds 8 and 4) can be placed. Sides 0 and 1 lie off the vehicle's flanks and
      // sides 2 and 3 off its ends, each a fraction of the hull plus the walker box (5376 by 3840,
      // the size computeCollisionBox gives walkers) away, and the walker's facing is set from the
      // vehicle's. Passing false for tryAllSides skips side 0.
      if (this.attrs[0] != 8 && this.attrs[0] != 4) {
         return false;
      }

      int angle = vehicle.attrs[1] << 4;
      for (int side = tryAllSides ? 0 : 1; side < 4; side++) {
         int offsetX;
         int offsetY;
         if (side == 0) {
            int baseX = vehicle.stats[8] * GameEngine.cos(angle) / 12 - vehicle.stats[9] * GameEngine.sin(angle) / 2 >> 8;
            int baseY = -vehicle.stats[9] * GameEngine.cos(angle) / 2 - vehicle.stats[8] * GameEngine.sin(angle) / 12 >> 8;
            offsetX = baseX - (5376 * GameEngine.sin(angle) >> 8);
            offsetY = baseY - (3840 * GameEngine.cos(angle) >> 8);
            this.attrs[1] = (byte) (vehicle.attrs[1] + 4 & 0xf);
         } else if (side == 1) {
            int baseX = vehicle.stats[8] * GameEngine.cos(angle) / 12 + vehicle.stats[9] * GameEngine.sin(angle) / 2 >> 8;
            int baseY = vehicle.stats[9] * GameEngine.cos(angle) / 2 - vehicle.stats[8] * GameEngine.sin(angle) / 12 >> 8;
            offsetX = baseX + (5376 * GameEngine.sin(angle) >> 8);
            offsetY = baseY + (3840 * GameEngine.cos(angle) >> 8);
            this.attrs[1] = (byte) (vehicle.attrs[1] + 12 & 0xf);
         } else if (side == 2) {
            int baseX = vehicle.stats[8] * GameEngine.cos(angle) / 2 - vehicle.stats[9] * GameEngine.sin(angle) / 12 >> 8;
            int baseY = -vehicle.stats[9] * GameEngine.cos(angle) / 12 - vehicle.stats[8] * GameEngine.sin(angle) / 2 >> 8;
            offsetX = baseX + (5376 * GameEngine.cos(angle) >> 8);
            offsetY = baseY - (3840 * GameEngine.sin(angle) >> 8);
            this.attrs[1] = (byte) (vehicle.attrs[1] & 0xf);
         } else {
            int baseX = -vehicle.stats[8] * GameEngine.cos(angle) / 2 - vehicle.stats[9] * GameEngine.sin(angle) / 12 >> 8;
            int baseY = -vehicle.stats[9] * GameEngine.cos(angle) / 12 + vehicle.stats[8] * GameEngine.sin(angle) / 2 >> 8;
            offsetX = baseX - (5376 * GameEngine.cos(angle) >> 8);
            offsetY = baseY + (3840 * GameEngine.sin(angle) >> 8);
            this.attrs[1] = (byte) (vehicle.attrs[1] + 8 & 0xf);
         }

         this.posX = vehicle.posX + offsetX;
         this.posY = vehicle.posY + offsetY;
         // The first side where the walker box is clear of walls, tile objects and poolHeads[1] is
         // taken.
         this.computeCollisionBox();
         if (!this.moveWithCollision(false)) {
            return true;
         }

         // After the last side fails, the walker is put at the vehicle's own position.
         if (side == 3) {
            this.posX = vehicle.posX;
            this.posY = vehicle.posY;
         }
      }

      return true;
   }

   /**
    * Player-on-foot handler. Code 1 is called repeatedly to enter the vehicle other: first
    * approach, then wait for its driver to be pulled out, then take over.
    */
   private void onPlayerCommand(int command, Unit other) {
      switch (command & 0xff) {
      case 1: {
         int dist;
         // Beyond 33750 squared pixels, or on a negative result, the attempt is cancelled. Within
         // 2646 the walker is close enough to act; otherwise it keeps heading for the vehicle.
         if ((dist = this.distSqTo(other)) >= 0 && dist <= 33750) {
            GameEngine.inputLock = false;
            this.targetUnit = other;
            if (dist > 2646) {
               this.flags &= ~0x200;
               return;
            }

            // A vehicle moving faster than 1366 cannot be entered. It is put into state 9 and the
            // attempt ends.
            if (other.forwardSpeed > 1366) {
               GameEngine.inputLock = true;
               this.targetUnit = null;
               GameEngine.vehicleToEnter = null;
               GameEngine.tickCount = 0;
               this.flags &= ~0x200;
               this.flags &= ~8;
               this.updateFrame();
               other.attrs[6] = 9;
               return;
            }

            // First contact: the vehicle gets code 3, flag 8 marks that it still has a driver, the
            // walker stops, and flag 0x200 freezes it while tickCount measures the wait.
            if ((this.flags & 0x200) == 0) {
               other.onMessage(3, this);
               if (other.attrs[0] != 5) {
                  this.flags |= 8;
               }

               this.forwardSpeed = 0;
               this.updateVelocity();
               this.updateFrame();
               this.flags |= 0x200;
               GameEngine.tickCount = 0;
               return;
            }

            // An occupied AI vehicle with flag 0x20 releases its driver after 375 of tickCount,
            // and the attempt ends with input locked. Other AI vehicles need 1500 before the
            // driver is pulled out and the player gets in, and driverless vehicles need 750.
            if (other.attrs[0] == 6) {
               if ((other.flags & 0x20) == 32 && GameEngine.tickCount > 375) {
                  other.onMessage(2, other);
                  GameEngine.triggerEvent(10);
                  GameEngine.inputLock = true;
                  this.flags = 2;
                  this.updateFrame();
                  return;
               }

               if (GameEngine.tickCount < 1500) {
                  return;
               }

               other.onMessage(2, other);
            } else if (GameEngine.tickCount < 750) {
               return;
            }

            if ((other.flags & 0x100000) == 0) {
               GameEngine.triggerEvent(6);
            }

            other.flags |= 0x100000;
            // The vehicle's carried item goes to the player: item 6 as randomRange(50, 500), any
            // other as randomRange(1, 5).
            if (other.attrs[8] >= 0) {
               if (other.attrs[8] == 6) {
                  GameEngine.giveItem(6, GameEngine.randomRange(50, 500));
               } else {
                  GameEngine.giveItem(other.attrs[8], GameEngine.randomRange(1, 5));
               }

               other.attrs[8] = -1;
            }

            // The walker is parked in onFootPlayer without a slot. The vehicle becomes the player
            // (kind 3), with its heading matched to its facing, neutral gear and no steering.
            GameEngine.onFootPlayer = this;
            GameEngine.freeSlot(this.attrs[10], this.attrs[9]);
            this.attrs[9] = 0;
            this.attrs[10] = -1;
            GameEngine.player = other;
            GameEngine.focus = other;
            other.attrs[0] = 3;
            other.heading = 256 - (other.attrs[1] << 4) << 8;
            other.attrs[17] = 0;
            other.turnRate = 0;
            other.spawnRef = -1;
            other.attrs[6] = 0;
            other.updateFrame();
            GameEngine.playerActive = false;
            GameEngine.inputLock = true;
            GameEngine.reportEvent(other, 1);
            GameEngine.showMessage(GameEngine.text(GameEngine.skinTable[0][other.attrs[14] * 3 + 2]), 0, true);
            if (GameEngine.hudTimer < 18) {
               GameEngine.hudTimer = 320;
               GameEngine.dirtyFlags |= 0x31;
            }

            // The physics row comes from the vehicle's skinTable value minus 156.
            level = GameEngine.skinTable[0][other.attrs[14] * 3 + 2] - 156;
            turnStep = -1;
            GameEngine.dirtyFlags |= 6;
            return;
         }

         GameEngine.inputLock = true;
         this.flags &= ~0x200;
         return;
      }
      case 4:
         // Code 4 fires. When the chosen weapon is empty (weapon 1 never is), the next weapon with
         // ammo is selected, cycling through six. If the search comes back to the start, a message
         // is shown and weapon 1 is taken. Example: with weapon 2 empty, 3 and 4 empty and 5
         // loaded, weapon 5 is selected and selectSpecialWeapon runs.
         this.fireAt(other);
         if (GameEngine.ammo[this.attrs[3]] <= 0 && this.attrs[3] != 1) {
            byte startWeapon = this.attrs[3];
            do {
               this.attrs[3]++;
               this.attrs[3] = (byte) (this.attrs[3] % 6);
            } while (GameEngine.ammo[this.attrs[3]] <= 0 && this.attrs[3] != startWeapon);

            if (this.attrs[3] == startWeapon) {
               GameEngine.showMessage(GameEngine.text(60), 0, true);
               this.attrs[3] = 1;
               return;
            }

            if (this.attrs[3] == 5) {
               GameEngine.selectSpecialWeapon();
            }

            GameEngine.dirtyFlags |= 4;
            return;
         }
         break;
      case 6:
         if (GameEngine.hasFlag(1)) {
            return;
         }

         // Code 6 damage costs 6 more while a focus unit is set and input is unlocked.
         this.stats[0] = (short) (this.stats[0] - (command >> 8 & 0xff));
         if (!GameEngine.inputLock && GameEngine.vehicleToEnter != null) {
            this.stats[0] = (short) (this.stats[0] - 6);
         }

         GameEngine.dirtyFlags |= 0x102;
         if (this.stats[0] <= 0) {
            this.stats[0] = 0;
            this.onMessage(7, other);
            return;
         }
         break;
      case 7:
         // Code 7 is the player's death: the walker stops, zero health is recorded, the outro
         // counters start, and the level finishes when levelState allows. The killer, if any, goes
         // into onFootPlayer.
         if (GameEngine.gameOver) {
            return;
         }

         this.forwardSpeed = 0;
         this.flags = 2;
         this.stats[0] = 0;
         GameEngine.hpSnapshot = 0;
         this.updateVelocity();
         this.updateFrame();
         if (!GameEngine.autoMode) {
            GameEngine.addSpriteEffect(GameEngine.sprites[19], 0, 0, this.posX, this.posY + 2, 0);
         }

         if (other != null) {
            GameEngine.onFootPlayer = other;
         }

         GameEngine.gameOver = true;
         GameEngine.outroTimer = 0;
         GameEngine.outroFrame = 0;
         GameEngine.outroStep = 0;
         if (GameEngine.levelState >= 0) {
            GameEngine.finishLevel();
            return;
         }
         break;
      case 8:
         // Code 8 switches mode like the driven vehicle's code 8, but stores no vehicle data.
         GameEngine.previousArea = GameEngine.areaToLoad;
         GameEngine.areaToLoad = (byte) GameEngine.entryPoints[GameEngine.mapIndex][GameEngine.exitEntry * 5 + 2];
         GameEngine.entryToLoad = (byte) (GameEngine.entryPoints[GameEngine.mapIndex][GameEngine.exitEntry * 5 + 2] >> 8);
         GameEngine.variantC = (byte) (GameEngine.entryPoints[GameEngine.mapIndex][GameEngine.exitEntry * 5 + 2] >> 16);
         GameEngine.setMode(6);
         return;
      case 9:
         if (GameEngine.hasFlag(1)) {
            return;
         }

         // Code 9 reads the amount with an unsigned shift; a nonzero amount also sets dirty bit
         // 0x100.
         this.stats[0] = (short) (this.stats[0] - (command >>> 8 & 0xff));
         GameEngine.dirtyFlags |= 2;
         if ((command >>> 8 & 0xff) > 0) {
            GameEngine.dirtyFlags |= 0x100;
         }

         if (this.stats[0] <= 0) {
            this.stats[0] = 0;
            this.onMessage(7, null);
            return;
         }
         break;
      case 10:
         // Code 10 freezes the walker and sets busted, the same end sequence as code 7 but
         // without a death.
         this.forwardSpeed = 0;
         this.flags = 2;
         this.flags |= 0x400;
         this.updateVelocity();
         this.updateFrame();
         GameEngine.busted = true;
         GameEngine.outroTimer = 0;
         GameEngine.outroFrame = 0;
         GameEngine.outroStep = 0;
         if (GameEngine.levelState >= 0) {
            GameEngine.finishLevel();
            return;
         }
         break;
      case 11:
         // Code 11, struck by a vehicle: the walker is thrown aside. If it was not already down
         // and the vehicle is fast, it takes 10 damage (2569) and an impact effect appears. It
         // ends up down with only flag 0x100 kept, and the focus and input lock are cleared.
         this.knockAwayFrom(other, false);
         if ((this.flags & 0x400) == 0 && Math.abs(other.speedX) + Math.abs(other.speedY) > 1000 / GameEngine.unitScale << 8) {
            this.onPlayerCommand(2569, other);
            int offsetX = (this.posX - other.posX >= 0 ? 1 : -1) << 11;
            int signY = this.posY - other.posY >= 0 ? 1 : -1;
            GameEngine.addEffect(this.centerX() + offsetX, this.centerY() + (signY << 11), 1);
         }

         this.forwardSpeed = 0;
         this.flags = 2 | this.flags & 0x100;
         this.flags |= 0x400;
         GameEngine.vehicleToEnter = null;
         GameEngine.targetCandidate = null;
         GameEngine.inputLock = false;
         this.updateFrame();
         break;
      default:
         return;
      }
   }

   /**
    * Fires the current weapon at target, or along the facing when target is null. Vehicles always
    * use weapon 3. A shot needs timer past the weapon's cooldown, and every weapon except 1 uses
    * up one unit of GameEngine.ammo.
    */
   private void fireAt(Unit target) {
      this.targetUnit = target;
      byte weapon = this.attrs[3];
      if (this.attrs[0] == 3) {
         weapon = 3;
      }

      if (!GameEngine.ammoExhausted && this.timer > GameEngine.cooldowns[weapon]) {
         int ammoLeft = GameEngine.ammo[weapon];
         this.timer = 0;
         if (weapon != 1) {
            if (ammoLeft <= 0) {
               return;
            }

            ammoLeft--;
            if (ammoLeft < 0) {
               return;
            }

            GameEngine.ammo[weapon] = ammoLeft;
            GameEngine.dirtyFlags |= 4;
            if ((ammoLeft & 0xffff) == 0 && (ammoLeft & ~0xffff) != 0) {
               GameEngine.ammoExhausted = true;
            }
         }

         // Flags 0x18 mark the firing pose; updateFrame runs only when they were not already both
         // set.
         if ((this.flags & 0x18) != 24) {
            this.flags |= 0x18;
            this.updateFrame();
         }

         GameEngine.lastShotFrame = GameEngine.frameCounter;
         GameEngine.reportEvent(GameEngine.player, 4);
         GameEngine.shotFired = true;
         GameEngine.triggerEvent(0);
         if (target != null) {
            int dist = this.distSqTo(target);
            // Beyond 1350 squared pixels a shot misses when randomRange(0, 100) falls below the
            // weapon's chance. Weapon 5 never misses, and misses by weapons above 1 show an impact
            // near the target.
            if (weapon != 5 && dist > 1350 && GameEngine.randomRange(0, 100) < GameEngine.chances[weapon]) {
               if (weapon > 1) {
                  GameEngine.addEffect(target.centerX() + (GameEngine.randomRange(-32, 33) << 8), target.centerY() + (GameEngine.randomRange(-32, 33) << 8), 0);
               }
               return;
            }

            int dx = this.posX - target.posX;
            int dy = this.posY - target.posY;
            int damage = GameEngine.damageTable[weapon];
            // Pedestrians and vehicles show a hit effect 8 pixels from the target's centre along
            // the dominant axis. Pedestrians within 1350 take 15 extra damage.
            if (target.attrs[0] == 8) {
               int hitX = 0;
               int hitY = 0;
               if (Math.abs(dx) > Math.abs(dy)) {
                  hitX = -(dx >= 0 ? 1 : -1) << 11;
               } else {
                  hitY = -(dy >= 0 ? 1 : -1) << 11;
               }

               GameEngine.addEffect(target.centerX() + hitX, target.centerY() + hitY, 1);
               if (dist < 1350) {
                  damage += 15;
               }
            } else if (target.attrs[0] == 6 || target.attrs[0] == 5) {
               int hitX = 0;
               int hitY = 0;
               if (Math.abs(dx) > Math.abs(dy)) {
                  hitX = -(dx >= 0 ? 1 : -1) << 11;
               } else {
                  hitY = -(dy >= 0 ? 1 : -1) << 11;
               }

               GameEngine.addEffect(target.centerX() + hitX, target.centerY() + hitY, 0);
            }

            // Weapon 5 explodes: a blast with reach 33750 at a random offset on the shooter's side
            // of the target, plus screen shake and an explosion sprite.
            if (weapon == 5) {
               GameEngine.addEffect(target.centerX(), target.centerY(), 3);
               GameEngine.addBlast(target.posX + (dx >= 0 ? 1 : -1) * (GameEngine.randomRange(1, 4) * GameEngine.randomRange(1, 4) << 8),
                     target.posY + (dy >= 0 ? 1 : -1) * (GameEngine.randomRange(1, 4) * GameEngine.randomRange(1, 4) << 8), damage, 33750, this);
               GameEngine.shakeScreen();
               GameEngine.addSpriteEffect(GameEngine.sprites[20], 25, 0, target.posX, target.posY, 0);
               return;
            }

            if (weapon > 1) {
               GameEngine.addEffect(target.centerX() + (dx >= 0 ? 1 : -1) * (GameEngine.randomRange(10, 24) << 8),
                     target.centerY() + (dy >= 0 ? 1 : -1) * (GameEngine.randomRange(10, 24) << 8), 0);
            }

            // Other weapons deliver damage through code 6, with the damage-table value in bits
            // 8-15.
            target.onMessage(6 | (damage & 0xff) << 8, this);
            return;
         }

         // Without a target, weapons from 1 upward hit a point on the edge of the area that starts
         // at viewX/viewY, on the side getDirection points to, in the unit's own row or
         // column.
         if (weapon >= 1) {
            int impactX = -1;
            int impactY = -1;
            switch (this.getDirection()) {
            case 0:
               impactX = GameEngine.viewX + 61440 - 2560;
               impactY = this.posY;
               break;
            case 1:
               impactX = this.posX;
               impactY = GameEngine.viewY + 2560;
               break;
            case 2:
               impactX = GameEngine.viewX + 2560;
               impactY = this.posY;
               break;
            case 3:
               impactX = this.posX;
               impactY = GameEngine.viewY + 70656 - 2560;
               break;
            default:
               break;
            }

            if (weapon == 5) {
               GameEngine.addBlast(impactX, impactY, GameEngine.damageTable[5], 33750, this);
               GameEngine.addEffect(impactX, impactY, 3);
               GameEngine.shakeScreen();
               GameEngine.addSpriteEffect(GameEngine.sprites[20], 25, 0, impactX, impactY, 0);
               return;
            }

            GameEngine.addEffect(impactX, impactY, 0);
         }
      }
   }

   /**
    * Reduces the 16 facings to four directions 0-3 (facing / 4). Facings with bit 1 set snap
    * horizontally: 2 and 14 give 0, and the rest give 2. Example: facing 5 gives 1 and facing 6
    * gives 2.
    */
   public final int getDirection() {
      if ((this.attrs[1] & 2) != 0) {
         if (this.attrs[1] != 2 && this.attrs[1] != 14) {
            return 2;
         }
         return 0;
      }
      return this.attrs[1] >> 2;
   }

   /**
    * Chooses the animation sequence from the shape (flags & 3), kind, facing, speed and state,
    * then refreshes the bounds through measureBounds.
    */
   public final void updateFrame() {
      int sequence = -1;
      switch (this.flags & 3) {
      case 0:
         // Shape 0: zones pick from the pedestrian art by variant, with a separate image once
         // health is gone. Other shape-0 units use their variant as the sequence.
         if (this.attrs[0] == 10) {
            if (this.attrs[12] >= 2) {
               int frame = 15;
               if (this.stats[0] <= 0) {
                  frame += 4;
               }

               frame += 208;
               sequence = frame + (this.attrs[12] - 2) * 20;
               break;
            }

            int frame = 33;
            if (this.stats[0] <= 0) {
               frame += 10;
            }

            sequence = frame + (120 + this.attrs[12] * 44);
            break;
         }

         sequence = this.attrs[12];
         break;
      case 1: {
         // Shape 1 with variant 2 or more uses blocks of 5 sequences per direction starting at
         // 208, 20 per variant: standing, slow, fast, and +4 when down. Example: variant 3, facing
         // 8, moving at 2000 gives 2*5 + 2 + 208 + 20 = 240.
         if (this.attrs[12] >= 2) {
            int frame = (this.attrs[1] >> 2) * 5;
            if (this.stats[0] > 0 && (this.flags & 0x400) != 1024) {
               if (this.forwardSpeed > 0) {
                  if (this.forwardSpeed < 1280) {
                     frame++;
                  } else {
                     frame += 2;
                  }
               }
            } else {
               frame += 4;
            }

            frame += 208;
            sequence = frame + (this.attrs[12] - 2) * 20;
            break;
         }

         // Other shape-1 units use 11 sequences per direction starting at 120 + 44*variant: +1
         // under 1280, +2 at 1280 or more, +10 when down, and the aiming frames when standing with
         // flag 8.
         int frame = (this.attrs[1] >> 2) * 11;
         if (this.stats[0] > 0 && (this.flags & 0x400) != 1024) {
            if (this.forwardSpeed == 0) {
               if ((this.flags & 8) == 8) {
                  frame = this.aimFrame();
               }
            } else if (this.forwardSpeed < 1280) {
               frame++;
            } else {
               frame += 2;
            }
         } else {
            frame += 10;
         }

         sequence = frame + (120 + this.attrs[12] * 44);
         break;
      }
      case 2:
         // Shape 2 uses 30 sequences per direction, chosen by getDirection: +27 while walking
         // through (flag 0x100), +2 while moving, +29 when down, or the attack frames when standing
         // with flag 8.
         sequence = this.getDirection() * 30;
         if (this.stats[0] > 0 && (this.flags & 0x400) != 1024) {
            if ((this.flags & 0x100) == 256) {
               sequence += 27;
               break;
            }

            if (this.forwardSpeed == 0) {
               if ((this.flags & 8) == 8) {
                  sequence = this.attackFrame();
               }
               break;
            }

            sequence += 2;
            break;
         }

         sequence += 29;
         break;
      case 3:
         // Shape 3 vehicles use 16 facings per variant. Wrecks use one of 8 sequences from 16
         // upward, chosen by half the facing.
         if (this.attrs[0] == 7) {
            sequence = (this.attrs[1] >> 1) + 16;
            break;
         }

         sequence = this.attrs[1] + (this.attrs[12] << 4);
         break;
      default:
         break;
      }

      this.animator.setSequence(sequence);
      this.measureBounds();
   }

   /**
    * Picks a directional frame toward target. The value of directionSector mod 3 selects the
    * straight column (3), the diagonal one or the side one, and (direction+1)%12/3 selects the
    * quadrant, multiplied by stride. Without a target the base moves on by 3. With turnToTarget
    * set, the facing follows the chosen quadrant.
    */
   private int pickFrame(int base, Unit target, int frontFrame, int diagonalFrame, int sideFrame, int stride, boolean turnToTarget) {
      if (target == null) {
         base += 3;
      } else {
         int direction;
         int column;
         if ((direction = GameEngine.directionSector(target.posX - this.posX, target.posY - this.posY)) % 3 == 0) {
            column = 3;
         } else if (direction % 3 == 1) {
            column = diagonalFrame;
         } else {
            column = sideFrame;
         }

         base = column + stride * ((direction + 1) % 12 / 3);
         if (turnToTarget) {
            this.attrs[1] = (byte) (base / stride << 2);
         }
      }

      return base;
   }

   private int aimFrame() {
      // Pedestrian aiming frame toward targetUnit, moved one further while the firing bits are
      // set.
      int frame = this.pickFrame((this.attrs[1] >> 2) * 11, this.targetUnit, 3, 7, 5, 11, false);
      if (this.targetUnit != null && (this.flags & 0x18) == 24) {
         frame++;
      }

      return frame;
   }

   private int attackFrame() {
      int base = this.getDirection() * 30;
      // Weapons 1 and 3 share offset 0, weapon 2 gives 1, weapon 4 gives 2 and weapon 5 gives 3.
      // Each weapon has a pair of frames, and the second is used while firing.
      int weaponOffset = this.attrs[3] - 1;
      if (this.attrs[3] > 3) {
         weaponOffset--;
      } else if (this.attrs[3] == 3) {
         weaponOffset = 0;
      }

      int frame = this.pickFrame(base, GameEngine.targetCandidate, 3, 19, 11, 30, true) + (weaponOffset << 1);
      if ((this.flags & 0x18) == 24) {
         frame++;
      }

      return frame;
   }

   /**
    * Measures the current frame, sequence or module at the unit's position. stats[2..3] become the
    * offset from the top-left of the bounds to posX/posY and stats[4..5] the bounds size, which
    * centerX, centerY and the collision boxes all read.
    */
   private void measureBounds() {
      this.animator.originX = this.posX;
      this.animator.originY = this.posY;
      SpriteAnimation anim = this.animator;
      if (anim.sprite != null) {
         if (anim.tick >= 0) {
            anim.sprite.getSequenceBounds(anim.bounds, anim.sequence, anim.frame, anim.originX, anim.originY, 0, 0, 0);
         } else if (anim.sequence >= 0) {
            anim.sprite.getFrameBounds(anim.bounds, anim.sequence, anim.originX, anim.originY);
         } else if (anim.frame >= 0) {
            anim.sprite.getAnchorBounds(anim.bounds, anim.frame, anim.originX, anim.originY, 0, 0, 0);
         }
      }

      int[] bounds = anim.bounds;
      this.stats[2] = (short) (this.posX - bounds[0]);
      this.stats[3] = (short) (this.posY - bounds[1]);
      this.stats[4] = (short) (bounds[2] - bounds[0]);
      this.stats[5] = (short) (bounds[3] - bounds[1]);
   }

   /**
    * Draws the unit if it is on screen, converting world to screen as posX >> 8 plus the camera
    * offset. Shadows, markers, overlays and icons depend on kind, and the animation is advanced
    * last.
    */
   public final void draw() {
      Graphics graphics = GameEngine.screen;
      if (GameEngine.isOnScreen(this)) {
         int screenX = (this.posX >> 8) + GameEngine.camX;
         int screenY = (this.posY >> 8) + GameEngine.camY;
         // bob is a vertical wobble of up to 3 pixels. Its phase mixes the frame counter with the
         // screen position, so objects in different places wobble out of step.
         int bob = GameEngine.cos((((int) GameEngine.frameCounter + screenX - GameEngine.camX + screenY - GameEngine.camY & 0xff) << 8) / 16 & 0xff) * 3 >> 8;
         // Active zones draw a ring two pixels thick from the entry's offset and size, with an
         // icon floating above it; type 2 with an unset slot flag uses frame 5. A zone with a
         // nonzero type draws nothing else.
         if (this.attrs[0] == 10 && (this.flags & 0x800) == 0 && this.spawnRef != -1) {
            short[] zone = GameEngine.zoneData[this.spawnRef & 0xff];
            int base = (this.spawnRef >> 8 & 0xff) * 6;
            byte zoneType = (byte) zone[base + 3];
            int colorIndex = ((int) GameEngine.frameCounter >> 2) % zoneRingColors.length;
            graphics.setColor(zoneRingColors[colorIndex]);
            graphics.drawArc(screenX + (byte) zone[base + 4], screenY + (zone[base + 4] >> 8), zone[base + 5] & 0xff, zone[base + 5] >>> 8, 0, 360);
            graphics.drawArc(screenX + (byte) zone[base + 4] - 1, screenY + (zone[base + 4] >> 8) - 1, (zone[base + 5] & 0xff) + 2,
                  (zone[base + 5] >>> 8) + 2, 0, 360);
            if ((zoneType & 0xf) == 2 && GameEngine.missionData[(zoneType >>> 4 & 0xf) * 10 + 5] == -1) {
               GameEngine.sprites[1].drawSequenceElement(graphics, 5, 0, screenX + (byte) zone[base + 4] + (zone[base + 5] & 0xff) / 2, screenY + (zone[base + 4] >> 8) - bob,
                     0, 0, 0);
            } else if ((zoneType & 0xf) != 0) {
               GameEngine.sprites[1].drawSequenceElement(graphics, GameEngine.iconFrames[((zoneType & 0xf) << 3) + 7], 0, screenX + (byte) zone[base + 4] + (zone[base + 5] & 0xff) / 2,
                     screenY + (zone[base + 4] >> 8) - bob, 0, 0, 0);
            }

            if (zoneType != 0) {
               return;
            }
         }

         // Walkers get an ellipse under their feet in one colour while firing, another for
         // pedestrians in states 2 or 3 or with flag 0x800000, and another for flag 0x1000 in auto
         // mode. Otherwise they get a plain shadow part when the HUD is off.
         if (this.attrs[0] != 8 && this.attrs[0] != 4) {
            // In auto mode, corpses are also drawn into GameEngine.backgroundGraphics.
            if (GameEngine.autoMode && this.attrs[0] == 9) {
               GameEngine.sprites[19].drawAnchor(GameEngine.backgroundGraphics, 0, (this.posX >> 8) - GameEngine.scrollX - GameEngine.offsetX,
                     (this.posY >> 8) - GameEngine.scrollY - GameEngine.offsetY + 5, 0, 0, 0);
            }
         } else if ((this.flags & 0x18) == 24) {
            graphics.setColor(16777215);
            graphics.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
         } else if (this.attrs[0] == 8 && (this.attrs[6] == 2 || this.attrs[6] == 3 || (this.flags & 0x800000) != 0)) {
            graphics.setColor(65280);
            graphics.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
         } else if (GameEngine.autoMode && (this.flags & 0x1000) != 0) {
            graphics.setColor(16441133);
            graphics.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
         } else if (!GameEngine.nightMode) {
            GameEngine.sprites[25].drawFrame(graphics, 6, screenX - 8, screenY - 2, 0);
         }

         // Drops float above the ground by the bob plus 4 pixels.
         if (this.attrs[0] == 2) {
            screenY -= bob + 4;
         }

         this.drawSprite(screenX, screenY);
         // The muzzle flash is drawn while lastShotFrame equals the current frame counter or the
         // next one, at a point taken from the module of the current sequence's first frame.
         if (this.attrs[0] == 3 && (this.flags & 0x18) == 24 && (GameEngine.lastShotFrame == GameEngine.frameCounter || GameEngine.lastShotFrame == GameEngine.frameCounter + 1L)) {
            Sprite sprite = this.animator.sprite;
            int frameIndex = sprite.sequenceData[sprite.sequenceStarts[this.animator.sequence] * 5] & 0xff;
            int flashX = screenX + sprite.cellData[(sprite.cellStarts[frameIndex] << 2) + 1];
            int flashY = screenY + sprite.cellData[(sprite.cellStarts[frameIndex] << 2) + 2];
            GameEngine.sprites[2].drawAnchor(GameEngine.screen, 382 + this.attrs[1] / 2, flashX, flashY, 0, 0, 0);
         }

         if (this.attrs[0] == 5 || this.attrs[0] == 6 || this.attrs[0] == 3) {
            short vehicleType;
            // Vehicle types 156 and 163 draw an extra layer from sprite 23: animated in state 6,
            // fixed at facing+16 otherwise.
            if ((vehicleType = GameEngine.skinTable[0][this.attrs[14] * 3 + 2]) == 156 || vehicleType == 163) {
               if (this.attrs[6] == 6) {
                  int lightFrame = (int) GameEngine.frameCounter % GameEngine.sprites[23].getSequenceLength(this.attrs[1]);
                  GameEngine.sprites[23].drawSequenceElement(GameEngine.screen, this.attrs[1], lightFrame, screenX, screenY - (this.animator.frame & 1), 0, 0, 0);
               } else {
                  GameEngine.sprites[23].drawSequenceElement(GameEngine.screen, this.attrs[1] + 16, 0, screenX, screenY - (this.animator.frame & 1), 0, 0, 0);
               }
            }

            // The attrs[13] overlay advances on every other frame (the frame counter's low bit)
            // and wraps at the facing's frame count. Destroyed vehicles use the explosion sprite
            // for it.
            if (this.attrs[13] >= 0) {
               byte facing = this.attrs[1];
               Sprite smoke;
               if (this.stats[0] <= 0) {
                  smoke = GameEngine.sprites[20];
               } else {
                  smoke = GameEngine.sprites[23];
               }

               if (smoke != null) {
                  if (this.attrs[13] >= smoke.getSequenceLength(facing)) {
                     this.attrs[13] = 0;
                  }

                  smoke.drawSequenceElement(GameEngine.screen, facing, this.attrs[13], screenX, screenY, 0, 0, 0);
                  this.attrs[13] = (byte) (this.attrs[13] + (GameEngine.frameCounter & 1L));
               }
            }

            // In multi mode, scripted units show a badge for slots 0-2, found by searching
            // GameEngine.racers.
            if (GameEngine.multiMode && this.attrs[2] >= 0) {
               byte slot;
               for (slot = 0; GameEngine.racers[slot] != this; slot++) {
               }

               if (slot < 3) {
                  GameEngine.sprites[24].drawAnchor(graphics, slot + 1, screenX, screenY - 10, 0, 0, 0);
               }
            }
         }

         // Icon index is the sequence's facing (sequence % 16), plus 16 for skins 7-8 or 32 for
         // skins 4-5.
         if ((this.attrs[0] == 6 || this.attrs[0] == 3) && (GameEngine.nightMode || GameEngine.showDebug)) {
            int frameOffset = this.animator.sequence % 16;
            int iconBase = 0;
            if (this.attrs[14] == 7 || this.attrs[14] == 8) {
               iconBase = 16;
            }

            if (this.attrs[14] == 4 || this.attrs[14] == 5) {
               iconBase = 32;
            }

            if (GameEngine.autoMode) {
               GameEngine.sprites[25].drawAnchor(graphics, iconBase + frameOffset, screenX, screenY, 0, 0, 0);
            } else {
               GameEngine.drawIconAt(iconBase + frameOffset, screenX, screenY - (this.animator.frame & 1));
            }
         }

         if ((this.flags & 0x20000) != 0) {
            this.drawIcon();
         }

         // Vehicles animate only at a speed of 1000 or more; other non-walkers always animate.
         if (this.attrs[0] != 4 && this.attrs[0] != 8) {
            if (this.attrs[0] != 5 && this.attrs[0] != 3 && this.attrs[0] != 6 || Math.abs(this.forwardSpeed) >= 1000) {
               this.animator.advance();
               return;
            }
         } else {
            // A walker in its firing pose steps its animation by hand so that, when the firing
            // sequence ends, it switches to the pose for its facing instead of looping.
            if ((this.flags & 0x18) != 0) {
               int nextSequence;
               if ((this.flags & 2) == 2) {
                  nextSequence = this.getDirection() * 30;
               } else {
                  nextSequence = (this.attrs[1] >> 2) * 11;
               }

               if ((this.flags & 8) == 8) {
                  nextSequence = this.attrs[0] == 4 ? this.attackFrame() : this.aimFrame();
               }

               if (this.attrs[0] == 8) {
                  nextSequence += 120 + this.attrs[12] * 44;
               }

               SpriteAnimation anim = this.animator;
               int duration;
               if (anim.sprite != null && anim.tick >= 0 && (duration = anim.sprite.getElementDuration(anim.sequence, anim.frame)) != 0) {
                  anim.tick++;
                  if (duration <= anim.tick) {
                     anim.tick = 0;
                     anim.frame++;
                     if (anim.frame >= anim.sprite.getSequenceLength(anim.sequence)) {
                        anim.frame = 0;
                        anim.setSequence(nextSequence);
                     }
                  }
               }
               return;
            }

            this.animator.advance();
         }
      }
   }

   /**
    * Draws three arrowheads (left, right and top) around the unit at radius 16 when zoom is above
    * 12, otherwise at 400/(2*(zoom+1)): zoom 0 gives 200 and zoom 4 gives 40. With no colour given
    * it shows health: black when dead, red shading toward yellow below half, then yellow shading
    * toward green. At health 25 of 100 the colour is (255, 63, 0).
    */
   public final void drawMarker(int color, int distance, int zoom) {
      int x = (this.centerX() >> 8) + GameEngine.camX;
      int y = (this.centerY() >> 8) + GameEngine.camY;
      Graphics graphics = GameEngine.screen;
      if (color >= 0) {
         graphics.setColor(color);
      } else if (this.stats[0] <= 0) {
         graphics.setColor(0);
      } else if (this.stats[0] < this.stats[1] / 2) {
         graphics.setColor(255, this.stats[0] * 255 / this.stats[1], 0);
      } else {
         graphics.setColor(255 - (this.stats[0] - this.stats[1] / 2) * 255 / this.stats[1], 255, 0);
      }

      int radius = zoom > 12 ? 16 : 400 / (zoom + 1 << 1);
      graphics.drawLine(x - radius, y - 3, x - radius, y + 3);
      graphics.drawLine(x - radius + 1, y - 2, x - radius + 1, y + 2);
      graphics.drawLine(x - radius + 2, y - 1, x - radius + 2, y + 1);
      graphics.drawLine(x - radius + 3, y, x - radius + 3, y);
      graphics.drawLine(x + radius, y - 3, x + radius, y + 3);
      graphics.drawLine(x + radius - 1, y - 2, x + radius - 1, y + 2);
      graphics.drawLine(x + radius - 2, y - 1, x + radius - 2, y + 1);
      graphics.drawLine(x + radius - 3, y, x + radius - 3, y);
      graphics.drawLine(x - 3, y - radius, x + 3, y - radius);
      graphics.drawLine(x - 2, y - radius + 1, x + 2, y - radius + 1);
      graphics.drawLine(x - 1, y - radius + 2, x + 1, y - radius + 2);
      graphics.drawLine(x, y - radius + 3, x, y - radius + 3);
   }

   /**
    * Draws four corner brackets 48 pixels apart around the unit's centre, green with the red and
    * blue channels pulsing at pulse * 10 modulo 256.
    */
   public final void drawCorners(int unused, int pulse) {
      int x = (this.centerX() >> 8) + GameEngine.camX;
      int y = (this.centerY() >> 8) + GameEngine.camY;
      Graphics graphics = GameEngine.screen;
      graphics.setColor(pulse * 10 & 0xff, 255, pulse * 10 & 0xff);
      graphics.drawLine(x - 24, y - 24, x - 12, y - 24);
      graphics.drawLine(x - 24, y - 24, x - 24, y - 12);
      graphics.drawLine(x - 24, y + 24, x - 12, y + 24);
      graphics.drawLine(x - 24, y + 24, x - 24, y + 12);
      graphics.drawLine(x + 24, y - 24, x + 12, y - 24);
      graphics.drawLine(x + 24, y - 24, x + 24, y - 12);
      graphics.drawLine(x + 24, y + 24, x + 12, y + 24);
      graphics.drawLine(x + 24, y + 24, x + 24, y + 12);
   }

   /**
    * Draws a bobbing icon 1.25 body heights above a flag-0x20000 unit, otherwise an animated icon
    * at its position.
    */
   public final void drawIcon() {
      this.animator.originX = this.posX;
      this.animator.originY = this.posY;
      int x;
      int y;
      if ((this.flags & 0x20000) != 0) {
         x = this.posX >> 8;
         y = this.posY - this.stats[3] * 5 / 4 >> 8;
      } else {
         x = this.posX >> 8;
         y = this.posY >> 8;
      }

      int screenX = x + GameEngine.camX;
      int screenY = y + GameEngine.camY;
      if ((this.flags & 0x20000) != 0) {
         int bob = GameEngine.cos((((int) GameEngine.frameCounter & 0xff) << 8) / 16 & 0xff) * 3 >> 8;
         GameEngine.sprites[1].drawSequenceElement(GameEngine.screen, 5, 0, screenX, screenY - bob, 0, 0, 0);
         return;
      }

      GameEngine.sprites[1].drawSequenceElement(GameEngine.screen, 0, ((int) GameEngine.frameCounter & 0xff) % GameEngine.sprites[1].sequenceLengths[0], screenX, screenY, 0, 0, 0);
   }

   /**
    * Draws at the given screen point, swapping in the palette from attrs[18] for this draw only
    * and restoring the sprite's own palette afterwards.
    */
   public final void drawSprite(int x, int y) {
      this.animator.originX = x;
      this.animator.originY = y;
      int savedPalette = 0;
      if (this.attrs[18] != -1) {
         savedPalette = this.animator.sprite.getCurrentPalette();
         this.animator.setPalette(this.attrs[18]);
      }

      this.animator.draw(GameEngine.screen);
      if (this.attrs[18] != -1) {
         this.animator.setPalette(savedPalette);
      }
   }

   /**
    * Enters an AI state, remembering the old one in attrs[7]; target and timers reset only when
    * the state actually changes. State 0 finds the nearest road point for non-vehicles. State 9
    * needs a lane node, first one ahead and then any; if both searches fail, the driver is ejected
    * and the vehicle parked.
    */
   public final void setState(byte state, Unit target) {
      if (this.attrs[6] != state) {
         this.attrs[7] = this.attrs[6];
         this.attrs[6] = state;
         this.targetUnit = target;
         this.timer = 0;
         this.idleTimer = 0;
      }

      if (this.attrs[6] == 0 && (this.flags & 3) != 3) {
         this.findNearestNode();
      }

      if (this.attrs[6] == 9 && !this.findPathNode(true) && !this.findPathNode(false)) {
         this.onMessage(2, null);
         this.attrs[0] = 5;
      }
   }

   /**
    * Pixel position rounded down to a multiple of gridStep, returned in fixed point: pixel 100
    * with a step of 24 gives 96 << 8.
    */
   private int gridBaseX() {
      return (this.posX >> 8) / GameEngine.gridStep * GameEngine.gridStep << 8;
   }

   private int gridBaseY() {
      return (this.posY >> 8) / GameEngine.gridStep * GameEngine.gridStep << 8;
   }

   /**
    * Road points use five shorts per node: X, Y, two shorts of neighbour links with one byte per
    * direction, and an exit mask.
    */
   public static final int getPointX(int tileType, int node) {
      return GameEngine.pointData[tileType][node * 5] << 8;
   }

   public static final int getPointY(int tileType, int node) {
      return GameEngine.pointData[tileType][node * 5 + 1] << 8;
   }

   /**
    * Directions 0 and 1 read the low and high byte of short 2, and directions 2 and 3 those of
    * short 3. A value of -1 means no link.
    */
   private static byte getPointLink(int tileType, int node, int direction) {
      if (direction < 2) {
         return (byte) (GameEngine.pointData[tileType][node * 5 + 2] >>> (direction << 3));
      }
      return (byte) (GameEngine.pointData[tileType][node * 5 + 3] >>> (direction - 2 << 3));
   }

   /**
    * Targets a road point in the unit's current grid cell and records the node and tile type in
    * attrs[4] and attrs[5].
    */
   public final void setTarget(int tileType, int node) {
      this.targetX = getPointX(tileType, node) + this.gridBaseX();
      this.targetY = getPointY(tileType, node) + this.gridBaseY();
      this.attrs[4] = (byte) node;
      this.attrs[5] = (byte) tileType;
   }

   private void findNearestNode() {
      int localX = this.posX - this.gridBaseX() >> 8;
      int localY = this.posY - this.gridBaseY() >> 8;
      // Picks the nearest point by Manhattan distance in pixels within the cell. If the tile type
      // has no points, the first neighbour (right, up, left, down) whose type has points is used
      // instead; horizontal neighbours must be in the same row, so the search does not wrap across
      // map edges.
      if (GameEngine.tileIndexAt(this.posX, this.posY) >= 0 && GameEngine.tileIndexAt(this.posX, this.posY) < GameEngine.tileMap.length) {
         int tileType = GameEngine.tileOf(this.posX, this.posY);
         int tile = GameEngine.tileIndexAt(this.posX, this.posY);
         int bestNode = -1;
         int bestDist = 268435455;
         if (GameEngine.pointData[tileType] == null) {
            int[] offsets = {1, -GameEngine.mapWidth, -1, GameEngine.mapWidth};
            for (int k = 0; k < 4; k++) {
               int neighbour = tile + offsets[k];
               int neighbourType;
               if (((k & 1) == 1 || tile / GameEngine.mapWidth == neighbour / GameEngine.mapWidth) && neighbour >= 0 && neighbour < GameEngine.mapSize
                     && GameEngine.pointData[neighbourType = GameEngine.tileMap[neighbour] & 0x1f] != null) {
                  tileType = neighbourType;
                  break;
               }
            }

            if (GameEngine.pointData[tileType] == null) {
               return;
            }
         }

         short[] points = GameEngine.pointData[tileType];
         for (int k = 0; k < points.length / 5; k++) {
            int dx = points[k * 5] - localX;
            int dy = points[k * 5 + 1] - localY;
            int dist;
            if ((dist = Math.abs(dx) + Math.abs(dy)) < bestDist) {
               bestDist = dist;
               bestNode = k;
            }
         }

         this.setTarget(tileType, bestNode);
      }
   }

   /**
    * Lane nodes use seven ints: X, Y, an exit mask with one bit per direction at bit 2*direction,
    * two ints of lane-offset bytes, and two ints of links.
    */
   public static final int getGridX(int tile, int node) {
      return GameEngine.gridData[tile][node * 7] << 8;
   }

   public static final int getGridY(int tile, int node) {
      return GameEngine.gridData[tile][node * 7 + 1] << 8;
   }

   /**
    * Link for a direction: a short with the next tile in its high byte and the node in its low
    * byte. updatePatrol reads a tile of -1 as no link.
    */
   public static final short getGridLink(int tile, int node, int direction) {
      int value = 0;
      switch (direction) {
      case 0:
         value = GameEngine.gridData[tile][node * 7 + 5] >> 16;
         break;
      case 1:
         value = (short) GameEngine.gridData[tile][node * 7 + 5];
         break;
      case 2:
         value = GameEngine.gridData[tile][node * 7 + 6] >> 16;
         break;
      case 3:
         value = (short) GameEngine.gridData[tile][node * 7 + 6];
         break;
      default:
         break;
      }

      return (short) value;
   }

   /**
    * Lane X for a direction: one byte of int 3 or 4, biased by 128 and scaled by 24 pixels, plus
    * or minus half the width on directions 0 and 2. A byte of 130 gives +48 pixels.
    */
   public static final int getGridOffsetX(int tile, int node, int direction, int width) {
      int x = getGridX(tile, node);
      switch (direction) {
      case 0:
         x = x + (((GameEngine.gridData[tile][node * 7 + 3] >>> 24) - 128) * 24 << 8) + (width >> 1 << 8);
         break;
      case 1:
         x += ((GameEngine.gridData[tile][node * 7 + 4] >>> 24) - 128) * 24 << 8;
         break;
      case 2:
         x = x + (((GameEngine.gridData[tile][node * 7 + 3] >>> 8 & 0xff) - 128) * 24 << 8) - (width >> 1 << 8);
         break;
      case 3:
         x += ((GameEngine.gridData[tile][node * 7 + 4] >>> 8 & 0xff) - 128) * 24 << 8;
         break;
      default:
         break;
      }

      return x;
   }

   /**
    * The same for Y, using half the height on directions 1 and 3.
    */
   public static final int getGridOffsetY(int tile, int node, int direction, int height) {
      int y = getGridY(tile, node);
      switch (direction) {
      case 0:
         y += ((GameEngine.gridData[tile][node * 7 + 3] >>> 16 & 0xff) - 128) * 24 << 8;
         break;
      case 1:
         y = y + (((GameEngine.gridData[tile][node * 7 + 4] >>> 16 & 0xff) - 128) * 24 << 8) - (height >> 1 << 8);
         break;
      case 2:
         y += ((GameEngine.gridData[tile][node * 7 + 3] & 0xff) - 128) * 24 << 8;
         break;
      case 3:
         y = y + (((GameEngine.gridData[tile][node * 7 + 4] & 0xff) - 128) * 24 << 8) + (height >> 1 << 8);
         break;
      default:
         break;
      }

      return y;
   }

   /**
    * Places the unit on a lane, passing its bounds size in whole pixels.
    */
   public final void setPosFromGrid(int tile, int node, int direction) {
      this.posX = getGridOffsetX(tile, node, direction, this.stats[4] >> 8);
      this.posY = getGridOffsetY(tile, node, direction, this.stats[5] >> 8);
   }

   /**
    * Negated tile and node values are passed to mapX and mapY as a map position.
    */
   public final void setPosNegated(int tile, int node) {
      this.posX = GameEngine.mapX(-tile, -node);
      this.posY = GameEngine.mapY(-tile, -node);
   }

   /**
    * Aims at a lane node. When the current facing differs from the desired one in attrs[15], a
    * turn point is placed before the node. For one pairing of facings it is 90% of the bounds size
    * away and attrs[3] becomes -1 (turn left); otherwise it is 25% away and attrs[3] becomes 1
    * (turn right). A negative tile and node give a map-position target.
    */
   public final void setTargetGrid(int tile, int node, int direction) {
      if (this.attrs[1] == this.attrs[15]) {
         this.waypointX = -1;
         this.waypointY = -1;
         this.attrs[3] = 0;
      } else {
         int nodeX;
         int nodeY;
         if (tile < 0) {
            nodeX = GameEngine.mapX(-tile, -node);
            nodeY = GameEngine.mapY(-tile, -node);
         } else {
            nodeX = getGridX(tile, node);
            nodeY = getGridY(tile, node);
         }

         int wideX = this.stats[4] * 9 / 10;
         int narrowX = this.stats[4] / 4;
         int wideY = this.stats[5] * 9 / 10;
         int narrowY = this.stats[5] / 4;
         // Scripted units in multi mode always use the 90% distance.
         if (GameEngine.multiMode && this.attrs[2] >= 0) {
            narrowX = wideX;
            narrowY = wideY;
         }

         // The turn point sits short of the node along the current direction of travel, on the
         // node's own line.
         switch (this.attrs[1]) {
         case 0:
            if (this.attrs[15] == 12) {
               this.waypointX = nodeX - wideX;
               this.attrs[3] = -1;
            } else {
               this.waypointX = nodeX - narrowX;
               this.attrs[3] = 1;
            }

            this.waypointY = nodeY;
            break;
         case 4:
            this.waypointX = nodeX;
            if (this.attrs[15] == 0) {
               this.waypointY = nodeY + wideY;
               this.attrs[3] = -1;
               break;
            }

            this.waypointY = nodeY + narrowY;
            this.attrs[3] = 1;
            break;
         case 8:
            if (this.attrs[15] == 4) {
               this.waypointX = nodeX + wideX;
               this.attrs[3] = -1;
            } else {
               this.waypointX = nodeX + narrowX;
               this.attrs[3] = 1;
            }

            this.waypointY = nodeY;
            break;
         case 12:
            this.waypointX = nodeX;
            if (this.attrs[15] == 8) {
               this.waypointY = nodeY - wideY;
               this.attrs[3] = -1;
               break;
            }

            this.waypointY = nodeY - narrowY;
            this.attrs[3] = 1;
            break;
         default:
            break;
         }
      }

      if (tile < 0) {
         this.targetX = GameEngine.mapX(-tile, -node);
         this.targetY = GameEngine.mapY(-tile, -node);
         return;
      }

      // Lane target for the entry direction, recorded in attrs[4] and attrs[5].
      this.targetX = getGridOffsetX(tile, node, direction, this.stats[4] >> 8);
      this.targetY = getGridOffsetY(tile, node, direction, this.stats[5] >> 8);
      this.attrs[4] = (byte) node;
      this.attrs[5] = (byte) tile;
   }

   /**
    * Finds a lane node within a Manhattan distance of 300 pixels, in the unit's tile or its four
    * neighbours, optionally only ahead, and aims at it.
    */
   private boolean findPathNode(boolean aheadOnly) {
      int px = this.posX >> 8;
      int py = this.posY >> 8;
      int tile = GameEngine.tileIndexAt(this.posX, this.posY);
      int bestNode = -1;
      int bestTile = -1;
      int bestDist = 268435455;
      int current = tile;
      int[] offsets = {1, -GameEngine.mapWidth, -1, GameEngine.mapWidth};
      for (int step = 0; step < 5; step++) {
         // Steps 1 and 3 test the horizontal neighbours, which must lie in the same row.
         if (((step & 1) == 0 || tile / GameEngine.mapWidth == current / GameEngine.mapWidth) && current >= 0 && current < GameEngine.mapSize && GameEngine.gridData[current] != null) {
            int[] nodes = GameEngine.gridData[current];
            int node = 0;
            for (int k = 0; k < nodes.length; k += 7) {
               int dx = nodes[k] - px;
               int dy = nodes[k + 1] - py;
               int dist;
               if ((!aheadOnly || (dx >= 0 ? 1 : -1) == (dirVectors[this.attrs[1] << 1] >= 0 ? 1 : -1)
                     && (dy >= 0 ? 1 : -1) == (dirVectors[(this.attrs[1] << 1) + 1] >= 0 ? 1 : -1))
                     && (dist = Math.abs(dx) + Math.abs(dy)) < bestDist) {
                  bestDist = dist;
                  bestNode = node;
                  bestTile = current;
               }
               node++;
            }
         }

         if (step < 4) {
            current = tile + offsets[step];
         }
      }

      if (bestDist <= 300 && bestNode != -1) {
         this.targetX = getGridX(bestTile, bestNode);
         this.targetY = getGridY(bestTile, bestNode);
         this.attrs[4] = (byte) bestNode;
         this.attrs[5] = (byte) bestTile;
         int dx = this.targetX - this.posX;
         int dy = this.targetY - this.posY;
         // The desired facing follows the main axis toward the node.
         if (Math.abs(dx) > Math.abs(dy)) {
            this.attrs[15] = (byte) (dx > 0 ? 0 : 8);
         } else {
            this.attrs[15] = (byte) (dy >= 0 ? 12 : 4);
         }

         // The facing is set to the desired one only while setTargetGrid runs, so that it places
         // no turn point, and is restored afterwards.
         byte oldFacing = this.attrs[1];
         this.attrs[1] = this.attrs[15];
         if ((this.attrs[15] & 3) > 2) {
            // Entry direction is 3 - facing/4: facing 0 gives 3 and facing 12 gives 0.
            this.setTargetGrid(bestTile, bestNode, 3 - ((this.attrs[15] & ~3) + 4 >> 2));
         } else {
            this.setTargetGrid(bestTile, bestNode, 3 - ((this.attrs[15] & ~3) >> 2));
         }

         this.attrs[1] = oldFacing;
         return true;
      }

      return false;
   }

   /**
    * Arrival test with a margin that grows with speed: 200 * max(2, 2*speed/unitScale) * 1.5,
    * which is 600 at rest. States 2 and 3 only require reaching the target along the direction of
    * travel; other states need to be inside a box around it.
    */
   private boolean isNearTarget() {
      int margin = 200 * Math.max(2, (this.forwardSpeed << 1) / GameEngine.unitScale) * 24 / 16;
      if (this.attrs[6] != 2 && this.attrs[6] != 3) {
         if (this.posX > this.targetX - margin && this.posX < this.targetX + margin && this.posY > this.targetY - margin && this.posY < this.targetY + margin) {
            return true;
         }
      } else {
         // (facing + 1) & 12 rounds the facing to its nearest axis, so 15 becomes 0 and 11 becomes
         // 12.
         switch (this.attrs[1] + 1 & 0xf & ~3) {
         case 0:
            if (this.posX > this.targetX - margin) {
               return true;
            }
            break;
         case 4:
            if (this.posY < this.targetY + margin) {
               return true;
            }
            break;
         case 8:
            if (this.posX < this.targetX + margin) {
               return true;
            }
            break;
         case 12:
            if (this.posY > this.targetY - margin) {
               return true;
            }
            break;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * In multi mode this is true while the unit overlaps a 96-pixel square centred on the next
    * route node, or once the route is finished. Otherwise it is true once the unit has reached
    * targetX/targetY along the desired facing, within 400/unitScale*1.5.
    */
   private boolean hasReachedNode() {
      if (GameEngine.multiMode) {
         if (this.attrs[16] < GameEngine.routeTable[this.attrs[2]].length) {
            byte node = GameEngine.routeTable[this.attrs[2]][this.attrs[16] + 1];
            byte tile = GameEngine.routeTable[this.attrs[2]][this.attrs[16] + 2];
            int left = getGridX(tile, node) - 12288;
            int top = getGridY(tile, node) - 12288;
            return this.overlapsRect(left, top, left + 24576, top + 24576);
         }
         return true;
      }

      int margin = 400 / GameEngine.unitScale * 24 / 16;
      switch (this.attrs[15] + 1 & 0xf & ~3) {
      case 0:
         if (this.posX > this.targetX - margin) {
            return true;
         }
         break;
      case 4:
         if (this.posY < this.targetY + margin) {
            return true;
         }
         break;
      case 8:
         if (this.posX < this.targetX + margin) {
            return true;
         }
         break;
      case 12:
         if (this.posY > this.targetY - margin) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Runs the pedestrian's script one step per 200 of timer, moving in between steps. Each entry
    * is a length byte, an opcode and its arguments. A unit in state 4 with the player closer than
    * 9600 squared pixels, or in state 5 closer than 15000, drops its script instead.
    */
   private void runScript() {
      if (this.timer < 200) {
         this.move();
         return;
      }

      int dist;
      if (this.attrs[6] != 4 && this.attrs[6] != 5
            || ((dist = this.distSqTo(GameEngine.player)) <= 0 || this.attrs[6] != 4 || dist >= 9600) && (this.attrs[6] != 5 || dist >= 15000)) {
         if (this.attrs[16] < GameEngine.scriptTable[this.attrs[2]].length) {
            byte[] script = GameEngine.scriptTable[this.attrs[2]];
            byte arg = script[this.attrs[16] + 2];
            switch (script[this.attrs[16] + 1]) {
            // Op 0 sets the variant and sprite; variant 1 gains flag 0x20.
            case 0:
               this.attrs[12] = arg;
               this.setSprite(GameEngine.sprites[2]);
               if (this.attrs[12] >= 1 && this.attrs[12] < 2) {
                  this.flags |= 0x20;
               }

               this.advanceScript();
               break;
            // Op 1 moves the unit onto road point arg of the map tile in the next byte, facing 12
            // and at rest.
            case 1: {
               byte tile = script[this.attrs[16] + 2 + 1];
               int tileType = GameEngine.tileMap[tile] & 0x1f;
               this.posX = getPointX(tileType, arg) + (GameEngine.tileOffsetX(tile) << 8);
               this.posY = getPointY(tileType, arg) + (GameEngine.tileOffsetY(tile) << 8);
               this.setFacing(12);
               this.setForwardSpeed(0);
               this.advanceScript();
               break;
            }
            case 2:
               this.setFacing(arg);
               this.advanceScript();
               break;
            // Op 3 walks at top speed toward the target that advanceScript prepared until
            // isNearTarget is true, adjusting facing every 500 of idleTimer.
            case 3:
               this.setForwardSpeed(this.stats[7]);
               this.move();
               this.updateFrame();
               if (this.isNearTarget()) {
                  this.advanceScript();
                  break;
               }

               this.steerTowardTarget(500);
               break;
            // Op 4 waits. targetY accumulates the 200 or so that elapse per step, against targetX
            // = arg * 1000, so arg 2 lasts ten steps.
            case 4:
               this.targetY += this.timer;
               if (this.targetY >= this.targetX) {
                  this.advanceScript();
                  return;
               }
               break;
            case 5:
               // wait for the traffic light on this axis
               if (phase != ((this.attrs[1] & 4) == 0)) {
                  if (this.forwardSpeed != 0) {
                     this.setForwardSpeed(0);
                     this.updateFrame();
                  }
                  return;
               }

               this.advanceScript();
               break;
            // Op 6 is a jump: the cursor restarts at entry 0 and skips arg entries.
            case 6:
               this.attrs[16] = 0;
               for (int k = 0; k < arg; k++) {
                  this.advanceScript();
               }
               break;
            // Op 7 ends the unit: in auto mode a flag-0x800 unit finishes the level, otherwise the
            // unit is disposed.
            case 7:
               if (GameEngine.autoMode && (this.flags & 0x800) != 0) {
                  GameEngine.finishLevel();
                  return;
               }

               GameEngine.disposeUnit(2, this);
               return;
            // Op 8 shoots; fireWeapon advances the script itself once the shot has been taken.
            case 8:
               this.fireWeapon(true);
               break;
            case 9:
               this.flags &= ~0x400;
               this.stats[0] = 0;
               this.onMessage(7, null);
               this.updateFrame();
               break;
            default:
               break;
            }
         } else if (this.attrs[6] == 0) {
            this.attrs[2] = -1;
            this.setState((byte) 0, null);
         }

         this.timer = 0;
         return;
      }

      this.attrs[2] = -1;
   }

   /**
    * Moves the cursor to the next entry (from -1 to 0) and prepares that entry's data: op 3 gets
    * its road-point target, op 4 its wait length, and op 8 a target from GameEngine.findUnit with
    * arg, trying 2 and then 3 as the first argument.
    */
   final void advanceScript() {
      if (this.attrs[16] == -1) {
         this.attrs[16] = 0;
      } else {
         // The entry's length byte plus one skips the entry: length 3 at cursor 5 moves the cursor
         // to 9.
         this.attrs[16] = (byte) (this.attrs[16] + GameEngine.scriptTable[this.attrs[2]][this.attrs[16]] + 1);
      }

      this.targetX = -1;
      this.targetY = -1;
      if (this.attrs[16] < GameEngine.scriptTable[this.attrs[2]].length) {
         byte[] script = GameEngine.scriptTable[this.attrs[2]];
         byte arg = script[this.attrs[16] + 2];
         switch (script[this.attrs[16] + 1]) {
         case 3: {
            byte tile = script[this.attrs[16] + 2 + 1];
            int tileType = GameEngine.tileMap[tile] & 0x1f;
            this.targetX = getPointX(tileType, arg) + (GameEngine.tileOffsetX(tile) << 8);
            this.targetY = getPointY(tileType, arg) + (GameEngine.tileOffsetY(tile) << 8);
            this.attrs[4] = arg;
            this.attrs[5] = (byte) tileType;
            return;
         }
         case 4:
            this.targetX = arg * 1000;
            this.targetY = 0;
            this.timer = 0;
            this.setForwardSpeed(0);
            this.updateFrame();
            return;
         case 8:
            this.targetUnit = GameEngine.findUnit(2, -1, arg);
            if (this.targetUnit == null) {
               this.targetUnit = GameEngine.findUnit(3, -1, arg);
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * A wandering pedestrian on the road points. It moves every update and decides every 200 of
    * timer: recovering from bumps, detouring, pausing, keeping to its lane, and choosing the next
    * point on each arrival.
    */
   private void updateCruise() {
      this.move();
      if (this.timer >= 200) {
         this.flags &= ~0x40;
         // After a bump the unit steps back 8 facing vectors if a unit or object was hit, turns,
         // and waits 400 before deciding again (timer -200). The first bump sets a detour 48
         // vectors ahead. A second bump while already detouring follows the road link in the new
         // direction, or detours again if there is none.
         if ((this.flags & 0x200000) != 0) {
            if (collider != null) {
               this.posX -= dirVectors[this.attrs[1] << 1] << 3;
               this.posY -= dirVectors[(this.attrs[1] << 1) + 1] << 3;
            }

            this.turnLeft(true);
            this.flags &= ~0x200000;
            this.timer = -200;
            if ((this.flags & 0x100) == 0) {
               this.waypointX = this.posX + (dirVectors[this.attrs[1] << 1] * 24 << 1);
               this.waypointY = this.posY + (dirVectors[(this.attrs[1] << 1) + 1] * 24 << 1);
               this.flags |= 0x100;
               return;
            }

            byte link;
            if ((link = getPointLink(this.attrs[5], this.attrs[4], this.attrs[1] >> 2)) == -1) {
               this.waypointX = this.posX + (dirVectors[this.attrs[1] << 1] * 24 << 1);
               this.waypointY = this.posY + (dirVectors[(this.attrs[1] << 1) + 1] * 24 << 1);
               return;
            }

            this.setTarget(this.attrs[5], link);
            return;
         }

         // During a detour the waypoint takes the target's place only for the arrival test.
         if ((this.flags & 0x100) != 0) {
            int savedTargetX = this.targetX;
            int savedTargetY = this.targetY;
            this.targetX = this.waypointX;
            this.targetY = this.waypointY;
            if (this.isNearTarget()) {
               this.flags &= ~0x100;
               this.waypointX = -1;
               this.waypointY = -1;
            }

            this.targetX = savedTargetX;
            this.targetY = savedTargetY;
            this.accelerate(this.stats[7] - this.forwardSpeed);
            this.timer = 0;
            return;
         }

         // A pause: waypointX holds its length, and the unit brakes until timer reaches it.
         if (this.waypointX > 0) {
            this.decelerate(this.stats[6]);
            if (this.timer < this.waypointX) {
               return;
            }

            this.waypointX = 0;
            this.timer = 0;
            this.flags &= ~0x200;
            this.updateFrame();
         }

         if (this.idleTimer > 20000 && GameEngine.randomRange(0, 100) < 15) {
            this.waypointX = GameEngine.randomRange(2, 30) * 100;
            this.idleTimer = 0;
         }

         int keepSpeedX = 0;
         int keepSpeedY = 0;
         if ((this.attrs[1] & 4) == 0) {
            int dy;
            if (Math.abs(dy = this.targetY - this.posY) <= 768) {
               this.speedY = 0;
            } else {
               this.speedY = (GameEngine.cruiseSpeed * (dy >= 0 ? 1 : -1) << 4) / 24;
               keepSpeedY = this.speedY;
            }
         } else {
            int dx;
            if (Math.abs(dx = this.targetX - this.posX) <= 768) {
               this.speedX = 0;
            } else {
               this.speedX = (GameEngine.cruiseSpeed * (dx >= 0 ? 1 : -1) << 4) / 24;
               keepSpeedX = this.speedX;
            }
         }

         if (this.isNearTarget()) {
            int tileType = this.attrs[5];
            int exits = GameEngine.pointData[tileType][this.attrs[4] * 5 + 4] & 0xff;
            int pattern = 0;
            if (GameEngine.randomRange(0, 100) < 30) {
               pattern = 2;
            }

            if (GameEngine.randomRange(0, 100) > 50) {
               pattern++;
            }

            int tries = 0;
            int direction;
            do {
               if ((direction = this.attrs[1] / 4 + turnOffsets[(pattern << 2) + tries++]) < 0) {
                  direction += 4;
               } else {
                  direction &= 3;
               }
            } while ((exits & 1 << direction) == 0 && tries < 4);

            byte nextNode = getPointLink(tileType, this.attrs[4], direction);
            byte nextTile = -1;
            if (nextNode == -1 || tries == 4) {
               // look for a matching node in the neighbouring tile ahead
               byte node = this.attrs[4];
               int side = this.attrs[1] / 4;
               int[] offsets = {1, -GameEngine.mapWidth, -1, GameEngine.mapWidth};
               short nodeX = GameEngine.pointData[tileType][node * 5];
               short nodeY = GameEngine.pointData[tileType][node * 5 + 1];
               int tile;
               int neighbour = (tile = GameEngine.tileIndexAt(this.posX, this.posY)) + offsets[side];
               int stepX = (dirVectors[side << 2 << 1] > 0 ? 1 : dirVectors[side << 2 << 1] == 0 ? 0 : -1) * GameEngine.gridStep;
               int stepY = (dirVectors[(side << 2 << 1) + 1] > 0 ? 1 : dirVectors[(side << 2 << 1) + 1] == 0 ? 0 : -1) * GameEngine.gridStepY;
               short found;
               if (((side & 1) == 1 || tile / GameEngine.mapWidth == neighbour / GameEngine.mapWidth) && neighbour >= 0 && neighbour < GameEngine.mapSize) {
                  int neighbourType = GameEngine.tileMap[neighbour] & 0x1f;
                  if (GameEngine.pointData[neighbourType] != null) {
                     int bestIndex = -1;
                     int bestDist = 75;
                     for (int k = 0; k < GameEngine.pointData[neighbourType].length; k += 5) {
                        int dx = GameEngine.pointData[neighbourType][k] - (nodeX - stepX);
                        int dy = GameEngine.pointData[neighbourType][k + 1] - (nodeY - stepY);
                        int dist;
                        if ((dx > 0 ? 1 : dx == 0 ? 0 : -1)
                              == (dirVectors[side << 2 << 1] > 0 ? 1 : dirVectors[side << 2 << 1] == 0 ? 0 : -1) && (dy > 0 ? 1 : dy == 0 ? 0 : -1)
                              == (dirVectors[(side << 2 << 1) + 1] > 0 ? 1 : dirVectors[(side << 2 << 1) + 1] == 0 ? 0 : -1)
                              && (dist = Math.abs(dx) + Math.abs(dy)) < bestDist) {
                           bestDist = dist;
                           bestIndex = k;
                        }
                     }

                     if (bestIndex >= 0) {
                        found = (short) (bestIndex / 5 & 0xff | neighbour << 8);
                     } else {
                        found = -1;
                     }
                  } else {
                     found = -1;
                  }
               } else {
                  found = -1;
               }

               if (found != -1) {
                  nextTile = (byte) (found >>> 8);
                  nextNode = (byte) found;
                  tileType = GameEngine.tileMap[nextTile] & 0x1f;
               } else if (nextNode == -1) {
                  return;
               }
            }

            if (nextTile == -1) {
               this.setTarget(tileType, nextNode);
            } else {
               this.targetX = getPointX(tileType, nextNode) + (GameEngine.tileOffsetX(nextTile) << 8);
               this.targetY = getPointY(tileType, nextNode) + (GameEngine.tileOffsetY(nextTile) << 8);
               this.attrs[4] = nextNode;
               this.attrs[5] = (byte) tileType;
            }

            if (tries == 4 && nextTile == -1) {
               this.waypointX = GameEngine.randomRange(1, 30) * 500;
               this.timer = 0;
            }
         }

         this.accelerate(this.stats[7] - this.forwardSpeed);
         if (keepSpeedX != 0 && this.speedX == 0) {
            this.speedX = keepSpeedX;
         }

         if (keepSpeedY != 0 && this.speedY == 0) {
            this.speedY = keepSpeedY;
         }

         this.steerTowardTarget(1000);
         this.timer = 0;
      }
   }

   private void updatePedestrianState() {
      if (this.targetUnit == null && this.attrs[6] != 4 || this.targetUnit == GameEngine.player && (GameEngine.gameOver || GameEngine.busted)) {
         this.setState((byte) 0, null);
         this.flags &= ~0x800000;
         GameEngine.detach(this);
         return;
      }

      if (this.forwardSpeed != 0) {
         this.move();
      }

      if (this.timer < 200) {
         this.flags &= ~0x18;
         return;
      }

      if (this.targetUnit != null) {
         if (this.targetUnit == GameEngine.onFootPlayer) {
            this.targetUnit = GameEngine.player;
         } else if (this.targetUnit.attrs[0] == 5 && GameEngine.playerActive) {
            this.targetUnit = GameEngine.player;
         }

         this.updateTargetPoint();
      }

      if ((this.flags & 0x200000) != 0) {
         if (collider != null) {
            this.posX -= dirVectors[this.attrs[1] << 1] << 3;
            this.posY -= dirVectors[(this.attrs[1] << 1) + 1] << 3;
         }

         int dx = this.targetX - this.posX;
         int dy = this.targetY - this.posY;
         if (this.attrs[6] == 4) {
            dx = -dx;
            dy = -dy;
         }

         if ((this.attrs[1] & 4) == 0) {
            this.setFacing(dy >= 0 ? 12 : 4);
         } else {
            this.setFacing(dx > 0 ? 0 : 8);
         }

         this.flags &= ~0x200000;
         if ((this.flags & 0x100) == 0) {
            this.waypointX = this.posX + dirVectors[this.attrs[1] << 1] * 12;
            this.waypointY = this.posY + dirVectors[(this.attrs[1] << 1) + 1] * 12;
            this.flags |= 0x100;
            return;
         }

         this.findNearestNode();
         return;
      }

      if ((this.flags & 0x100) != 0) {
         int savedTargetX = this.targetX;
         int savedTargetY = this.targetY;
         this.targetX = this.waypointX;
         this.targetY = this.waypointY;
         if (this.isNearTarget()) {
            this.flags &= ~0x100;
            this.waypointX = -1;
            this.waypointY = -1;
         }

         this.targetX = savedTargetX;
         this.targetY = savedTargetY;
         if (this.forwardSpeed != 1280) {
            this.forwardSpeed = 1280;
            this.updateVelocity();
            this.updateFrame();
         }

         this.timer = 0;
         return;
      }

      this.waypointY += this.timer;
      if (this.waypointX > 0) {
         this.decelerate(this.stats[6]);
         if (this.waypointY < this.waypointX) {
            return;
         }

         this.waypointX = 0;
         this.waypointY = 0;
         this.flags &= ~0x200;
         this.updateFrame();
      }

      switch (this.attrs[6]) {
      case 1:
         if (this.targetUnit.attrs[0] != 6 && this.targetUnit.attrs[0] != 3) {
            this.onMessage(2, null);
            this.setState((byte) 0, null);
            break;
         }

         this.posX = this.targetUnit.posX;
         this.posY = this.targetUnit.posY;
         break;
      case 2: {
         if (GameEngine.targetCandidate != null) {
            this.setState((byte) 3, GameEngine.targetCandidate);
            break;
         }

         this.targetUnit = GameEngine.player;
         this.steerTowardTarget(1000);
         int dist;
         if ((dist = this.distSqTo(this.targetUnit)) > 0 && dist < 1536) {
            if (this.forwardSpeed >= 0) {
               this.decelerate(this.forwardSpeed);
               this.updateFrame();
            }
            break;
         }

         if (this.forwardSpeed <= 1280) {
            this.accelerate(this.stats[6]);
            this.updateFrame();
         }
         break;
      }
      case 3:
         this.targetUnit = GameEngine.targetCandidate;
         if (this.targetUnit == null) {
            this.setState((byte) 2, GameEngine.player);
            return;
         }

         this.decelerate(this.stats[6]);
         this.steerTowardTarget(1000);
         this.fireWeapon(false);
         break;
      case 4: {
         if (this.distSqToPoint(this.targetX, this.targetY) > 60000) {
            this.setState((byte) 0, null);
            this.forwardSpeed = 512;
            this.updateVelocity();
            this.updateFrame();
            return;
         }

         // flee: face away from the target point
         if (this.idleTimer > 1000 || this.forwardSpeed == 0) {
            int dx = this.targetX - this.posX;
            int dy = this.targetY - this.posY;
            byte oldFacing = this.attrs[1];
            if (Math.abs(dx) > Math.abs(dy)) {
               this.setFacing(dx < 0 ? 0 : 8);
            } else {
               this.setFacing(dy < 0 ? 12 : 4);
            }

            if (oldFacing != this.attrs[1]) {
               this.idleTimer = 0;
            }
         }

         if (this.forwardSpeed != 1280) {
            this.forwardSpeed = 1280;
            this.updateVelocity();
            this.updateFrame();
         }
         break;
      }
      case 5:
         if (this.attrs[3] <= 0) {
            this.setState((byte) 4, this.targetUnit);
            return;
         }

         this.steerTowardTarget(1000);
         if (!GameEngine.holdFire && this.distSqTo(this.targetUnit) <= 15000) {
            this.fireWeapon(false);
            break;
         }

         if ((this.flags & 0x800) == 0) {
            this.setState((byte) 0, null);
            return;
         }
         break;
      case 6:
         if (this.targetUnit.stats[0] > 0 && ((this.flags & 0x20) == 0 || GameEngine.wantedLevel != 0 && !GameEngine.autoMode)) {
            int dist = this.distSqTo(this.targetUnit);
            if ((this.targetUnit.flags & 3) == 3 && dist <= 2500 && this.targetUnit.stats[0] > 0) {
               this.decelerate(this.stats[6]);
               if (!GameEngine.holdFire && (this.flags & 0x20) != 0) {
                  this.targetUnit.onMessage(10, this);
               }
               return;
            }

            this.steerTowardTarget(1000);
            if (!GameEngine.holdFire && ((this.targetUnit.flags & 3) < 3 || (this.flags & 0x20) == 0 || GameEngine.wantedLevel > 2) && dist <= 5400) {
               this.decelerate(this.stats[6]);
               this.fireWeapon(false);
               return;
            }

            if (dist > 9600) {
               if (this.forwardSpeed != 1280) {
                  this.forwardSpeed = 1280;
                  this.updateVelocity();
                  this.updateFrame();
               }
               break;
            }

            this.accelerate(GameEngine.unitScale);
            break;
         }

         this.setState((byte) 0, null);
         return;
      default:
         break;
      }

      this.timer = 0;
   }

   private void fireWeapon(boolean scripted) {
      if (this.forwardSpeed <= 0) {
         if (!scripted && (this.flags & 8) == 0) {
            this.flags |= 8;
            this.updateFrame();
         }

         if (this.idleTimer >= GameEngine.waitTimes[this.attrs[3]]) {
            this.idleTimer = 0;
            if (GameEngine.isOnScreen(this)) {
               int centerX = this.posX - this.stats[2] + this.stats[4] / 2;
               int centerY = this.posY - this.stats[3] + this.stats[5] / 2;
               int muzzleX = centerX + -(dirVectorsBack[this.attrs[1] << 1] > 0 ? 1 : dirVectorsBack[this.attrs[1] << 1] == 0 ? 0 : -1) * (this.stats[4] / 2);
               int muzzleY = centerY + -(dirVectorsBack[(this.attrs[1] << 1) + 1] > 0 ? 1 : dirVectorsBack[(this.attrs[1] << 1) + 1] == 0 ? 0 : -1)
                     * (this.stats[5] / 2);
               this.flags |= 0x18;
               if (this.attrs[3] != 0) {
                  int aimX;
                  int aimY;
                  if (this.targetUnit == null) {
                     aimX = muzzleX - dirVectorsBack[this.attrs[1] << 1] * 120;
                     aimY = muzzleY - dirVectorsBack[(this.attrs[1] << 1) + 1] * 138;
                  } else {
                     aimX = this.targetUnit.centerX();
                     aimY = this.targetUnit.centerY();
                  }

                  int dx = aimX - muzzleX;
                  int dy = aimY - muzzleY;
                  short shotSpeed;
                  if (this == GameEngine.player) {
                     shotSpeed = GameEngine.playerShotSpeeds[this.attrs[3]];
                  } else {
                     shotSpeed = GameEngine.shotSpeeds[this.attrs[3]];
                  }

                  int length;
                  if ((length = GameEngine.isqrt(dx * dx + dy * dy)) > 0) {
                     int velocityX = dx * shotSpeed / length;
                     int velocityY = dy * shotSpeed / length;
                     GameEngine.fireProjectile(muzzleX, muzzleY, velocityX, velocityY, this);
                     if (this.attrs[3] == 3 || this.attrs[3] == 4) {
                        GameEngine.fireProjectile(muzzleX, muzzleY, velocityX / 2, velocityY / 2, this);
                     }
                  }
               }
            }

            this.updateFrame();
            if (scripted) {
               this.advanceScript();
            }
         }
      }
   }

   private void updatePatrol() {
      if (this.forwardSpeed != 0) {
         this.move();
      }

      if (GameEngine.multiMode && this.hasReachedNode() || this.timer >= 200) {
         if (GameEngine.multiMode && this.attrs[2] != -1) {
            GameEngine.trackProgress(this);
         }

         if (this.hasReachedNode()) {
            byte tile = this.attrs[5];
            if (GameEngine.trafficLights != 0 && (this.attrs[2] < 0 || this.attrs[6] != 10 && this.attrs[6] != 4 && this.attrs[6] != 6)
                  && (phase != ((this.attrs[1] & 4) == 0) || phaseTimer > 7200)) {
               this.forwardSpeed = 0;
               this.updateVelocity();
               return;
            }

            if (this.attrs[2] != -1) {
               if (this.attrs[16] < GameEngine.routeTable[this.attrs[2]].length) {
                  this.attrs[16] = (byte) (this.attrs[16] + GameEngine.routeTable[this.attrs[2]][this.attrs[16]] + 1);
               }

               if (GameEngine.multiMode) {
                  int slot;
                  for (slot = 0; GameEngine.racers[slot] != this; slot++) {
                  }
                  GameEngine.racerProgress[slot] = this.attrs[16];
               }

               if (this.attrs[16] >= GameEngine.routeTable[this.attrs[2]].length) {
                  this.decelerate(this.forwardSpeed);
                  return;
               }

               short node = GameEngine.routeTable[this.attrs[2]][this.attrs[16] + 1];
               byte nodeTile = GameEngine.routeTable[this.attrs[2]][this.attrs[16] + 2];
               int dx;
               int dy;
               if (node >= 0 && nodeTile >= 0) {
                  dx = getGridX(nodeTile, node) - this.posX;
                  dy = getGridY(nodeTile, node) - this.posY;
               } else {
                  dx = GameEngine.mapX(-nodeTile, -node) - this.posX;
                  dy = GameEngine.mapY(-nodeTile, -node) - this.posY;
               }

               if (Math.abs(dx) > Math.abs(dy)) {
                  this.attrs[15] = (byte) (dx > 0 ? 0 : 8);
               } else {
                  this.attrs[15] = (byte) (dy > 0 ? 12 : 4);
               }

               this.setTargetGrid(nodeTile, node, this.attrs[15] >> 2 ^ 2);
               this.timer = 133;
               return;
            }

            int exits = GameEngine.gridData[tile][this.attrs[4] * 7 + 2];
            int pattern = 0;
            if (GameEngine.randomRange(0, 100) < 25) {
               pattern = 2;
            }

            if (GameEngine.randomRange(0, 100) > 50) {
               pattern++;
            }

            int tries = 0;
            int direction;
            do {
               if ((direction = this.attrs[1] / 4 + turnOffsets[(pattern << 2) + tries++]) < 0) {
                  direction += 4;
               } else {
                  direction &= 3;
               }
            } while ((exits & 1 << (direction << 1)) == 0 && tries < 4);

            short link;
            byte nextTile = (byte) ((link = getGridLink(tile, this.attrs[4], direction)) >>> 8);
            short nextNode = (short) (link & 0xff);
            if (nextTile == -1) {
               return;
            }

            this.attrs[15] = (byte) (direction << 2);
            this.setTargetGrid(nextTile, nextNode, direction ^ 2);
         } else if (this.attrs[1] == this.attrs[15]) {
            short cruise = 2050;
            if (GameEngine.multiMode && this.attrs[2] >= 0) {
               cruise = this.stats[7];
            }

            if (this.forwardSpeed < cruise) {
               this.accelerate(cruise - this.forwardSpeed);
            }

            this.alignToLane();
         } else {
            int maxSpeed = 1000;
            int minSpeed = 800;
            if (GameEngine.multiMode && this.attrs[2] >= 0) {
               maxSpeed = 1800;
               minSpeed = 1000;
            }

            if (this.forwardSpeed > maxSpeed) {
               this.decelerate(this.forwardSpeed - maxSpeed);
            } else if (this.forwardSpeed < minSpeed) {
               this.accelerate(maxSpeed - this.forwardSpeed);
            }

            if (this.waypointX == -1) {
               if (this.attrs[3] > 0) {
                  this.turnRight(false);
               } else {
                  this.turnLeft(false);
               }

               this.timer = 66;
               return;
            }

            switch (this.attrs[1]) {
            case 0:
               if (this.posX >= this.waypointX) {
                  this.waypointX = -1;
               }
               break;
            case 4:
               if (this.posY <= this.waypointY) {
                  this.waypointX = -1;
               }
               break;
            case 8:
               if (this.posX <= this.waypointX) {
                  this.waypointX = -1;
               }
               break;
            case 12:
               if (this.posY >= this.waypointY) {
                  this.waypointX = -1;
               }
               break;
            default:
               break;
            }
         }

         this.timer = 0;
      }
   }

   private void updateVehicleState() {
      if (this.attrs[6] == 8) {
         this.updatePhysics();
      } else if (this.forwardSpeed != 0) {
         this.move();
      }

      if (this.timer >= 100) {
         if ((GameEngine.gameOver || GameEngine.busted) && this.targetUnit == GameEngine.player) {
            this.setState((byte) 0, null);
            return;
         }

         switch (this.attrs[6]) {
         case 6:
            if (this.targetUnit == null) {
               this.attrs[13] = -1;
               this.setState((byte) 0, null);
               return;
            }

            if (this.attrs[13] < 0) {
               this.attrs[13] = 0;
            }

            if (this.targetUnit == GameEngine.onFootPlayer) {
               this.targetUnit = GameEngine.player;
            } else if (this.targetUnit.attrs[0] == 5 && GameEngine.playerActive) {
               this.targetUnit = GameEngine.player;
            }

            this.updateTargetPoint();
            this.computeDesiredFacing();
            if (this.attrs[15] == this.attrs[1]) {
               this.alignToLane();
            } else if (this.idleTimer > 500) {
               if (this.attrs[3] > 0) {
                  this.turnRight(false);
               } else {
                  this.turnLeft(false);
               }

               this.idleTimer = 0;
            }

            if ((this.targetUnit.flags & 3) < 3 && this.distSqTo(this.targetUnit) < 9600) {
               if (this.forwardSpeed > 500) {
                  this.decelerate(this.forwardSpeed - 500);
                  return;
               }

               this.onMessage(2, null);
               return;
            }

            if ((this.flags & 0x200000) == 0) {
               this.matchSpeed(false);
               return;
            }

            this.accelerate(2050 - this.forwardSpeed);
            return;
         case 7:
            if ((this.flags & 0x800) == 0 && this.idleTimer >= 500 && this.idleTimer - 100 < 500 && GameEngine.randomRange(0, 100) >= 95) {
               this.forwardSpeed = 2050;
               this.updateVelocity();
               this.attrs[6] = 9;
               this.timer = 0;
               this.idleTimer = 0;
               return;
            }

            this.decelerate(this.forwardSpeed);
            return;
         case 8:
            if (Math.abs(this.speedX) <= 512 && Math.abs(this.speedY) <= 512) {
               if (this.attrs[2] == -1) {
                  this.setState((byte) 9, null);
                  return;
               }

               this.setState(this.attrs[7], null);
               if (this.attrs[7] != 6 && this.attrs[7] != 4) {
                  break;
               }

               this.onMessage(2, this.targetUnit);
               return;
            }
            break;
         case 9:
            if ((this.flags & 0x200000) != 0) {
               this.decelerate(256);
               this.flags &= ~0x200000;
               return;
            }

            if (this.idleTimer > 250) {
               this.computeDesiredFacing();
               if (this.attrs[15] != this.attrs[1]) {
                  if (this.attrs[3] > 0) {
                     this.turnRight(false);
                  } else {
                     this.turnLeft(false);
                  }

                  this.matchSpeed(true);
               } else {
                  this.matchSpeed(false);
                  this.alignToLane();
               }

               this.idleTimer = 0;
            }

            if (this.distSqToPoint(this.targetX, this.targetY) < (this.stats[8] >> 8) * (this.stats[8] >> 8) && (this.attrs[1] & 3) == 0) {
               this.setState((byte) 0, null);
               return;
            }
            break;
         default:
            break;
         }
      }
   }

   private void matchSpeed(boolean turning) {
      if (turning) {
         if (this.forwardSpeed > 1000) {
            this.decelerate(this.forwardSpeed - 1000);
            return;
         }

         if (this.forwardSpeed < 1000) {
            this.accelerate(1000 - this.forwardSpeed);
            return;
         }
      } else if (this.forwardSpeed < 2050) {
         this.accelerate(2050 - this.forwardSpeed);
      }
   }

   private void alignToLane() {
      if ((this.attrs[1] & 3) == 0) {
         if ((this.attrs[1] & 4) == 0) {
            int dy;
            if (Math.abs(dy = this.targetY - this.posY) <= 512) {
               this.speedY = 0;
               return;
            }

            this.speedY = GameEngine.slideSpeed * (dy >= 0 ? 1 : -1);
            return;
         }

         int dx;
         if (Math.abs(dx = this.targetX - this.posX) <= 512) {
            this.speedX = 0;
            return;
         }

         this.speedX = GameEngine.slideSpeed * (dx >= 0 ? 1 : -1);
      }
   }

   public final int centerX() {
      return this.posX - this.stats[2] + this.stats[4] / 2;
   }

   public final int centerY() {
      return this.posY - this.stats[3] + this.stats[5] / 2;
   }

   public final void setTargetPoint(int x, int y) {
      this.targetX = x;
      this.targetY = y;
   }

   public final void setTargetUnit(Unit target) {
      this.targetUnit = target;
      this.updateTargetPoint();
   }

   public final void updateTargetPoint() {
      if (this.targetUnit != null) {
         this.targetX = this.targetUnit.centerX();
         this.targetY = this.targetUnit.centerY();
         if (this.attrs[0] == 4 && (this.targetUnit.attrs[0] == 5 || this.targetUnit.attrs[0] == 6)) {
            this.targetX += (this.targetUnit.stats[4] / 2 >> 8) * GameEngine.sin(this.targetUnit.heading >> 8);
            this.targetY -= (this.targetUnit.stats[5] / 2 >> 8) * GameEngine.cos(this.targetUnit.heading >> 8);
         }
      }
   }

   public final void steerTowardTarget(int delay) {
      int dx = this.targetX - this.posX;
      int dy = this.targetY - this.posY;
      if (this.idleTimer > delay || this.forwardSpeed == 0) {
         byte oldFacing = this.attrs[1];
         if (Math.abs(dx) > Math.abs(dy)) {
            this.setFacing(dx > 0 ? 0 : 8);
         } else {
            this.setFacing(dy >= 0 ? 12 : 4);
         }

         if ((this.attrs[1] & 4) == 0) {
            if (Math.abs(dy) * 3 > Math.abs(dx) << 1) {
               this.setFacing(dy >= 0 ? 12 : 4);
            }
         } else if (Math.abs(dx) * 3 > Math.abs(dy) << 1) {
            this.setFacing(dx > 0 ? 0 : 8);
         }

         if (oldFacing != this.attrs[1]) {
            this.idleTimer = 0;
         }
      }
   }

   private void computeDesiredFacing() {
      int dx = this.targetX - this.posX;
      int dy;
      if ((dy = this.targetY - this.posY) == 0) {
         this.attrs[15] = (byte) (dx > 0 ? 0 : 8);
         return;
      }

      int slope;
      byte facing;
      if ((slope = Math.abs((dx << 8) / dy)) < 128) {
         facing = 3;
      } else if (slope < 256) {
         facing = 2;
      } else if (slope < 384) {
         facing = 1;
      } else {
         facing = 0;
      }

      if (dx > 0) {
         if (dy > 0) {
            facing = (byte) (16 - facing);
         }
      } else if (dy > 0) {
         facing += 8;
      } else {
         facing = (byte) (8 - facing);
      }

      this.attrs[15] = (byte) (facing & 0xf);
      this.attrs[3] = (byte) (facing - this.attrs[1] > 0 ? 1 : facing - this.attrs[1] == 0 ? 0 : -1);
      if (Math.abs(facing - this.attrs[1]) > Math.abs(facing + 16 - this.attrs[1])) {
         this.attrs[3] = (byte) -this.attrs[3];
      }
   }

   public final int distSqTo(Unit other) {
      int dx = other.posX - this.posX >> 8;
      int dy = other.posY - this.posY >> 8;
      return dx * dx + dy * dy;
   }

   public final int distSqToPoint(int x, int y) {
      int dx = x - this.posX >> 8;
      int dy = y - this.posY >> 8;
      return dx * dx + dy * dy;
   }

   public final void setForwardSpeed(int speed) {
      this.forwardSpeed = speed;
      this.turnRate = 0;
      this.updateVelocity();
   }

   public final int getForwardSpeed() {
      return this.forwardSpeed;
   }

   public final void accelerate(int amount) {
      int oldSpeed = this.forwardSpeed;
      if (this.attrs[0] == 4) {
         if (this.forwardSpeed == 1792 && this.timer < 1200) {
            return;
         }

         this.forwardSpeed += amount > this.stats[6] ? this.stats[6] : amount;
         if (oldSpeed < 1792 && this.forwardSpeed >= 1792) {
            this.forwardSpeed = 1792;
            this.timer = 0;
         } else if (this.forwardSpeed > this.stats[7]) {
            this.forwardSpeed = this.stats[7];
         }
      } else {
         this.forwardSpeed += amount > this.stats[6] ? this.stats[6] : amount;
         if (this.forwardSpeed > this.stats[7]) {
            this.forwardSpeed = this.stats[7];
         }
      }

      if (this.forwardSpeed != oldSpeed) {
         if ((this.flags & 0x18) != 0) {
            this.flags &= ~0x18;
            this.updateFrame();
         } else if (oldSpeed == 0 && this.forwardSpeed > 0) {
            this.updateFrame();
         }

         this.updateVelocity();
      }
   }

   private void decelerate(int amount) {
      if (this.forwardSpeed > 0) {
         this.forwardSpeed -= amount > 700 ? 700 : amount;
         if (this.forwardSpeed <= 0) {
            this.forwardSpeed = 0;
            this.updateFrame();
         }

         this.updateVelocity();
      }
   }

   private void updateVelocity() {
      this.speedX = dirVectors[this.attrs[1] << 1] * (this.forwardSpeed / GameEngine.unitScale);
      this.speedY = dirVectors[(this.attrs[1] << 1) + 1] * (this.forwardSpeed / GameEngine.unitScale);
   }

   private void advancePosition() {
      this.posX += (this.speedX * 100 >> 8) * 24 / 16;
      this.posY += (this.speedY * 100 >> 8) * 24 / 16;
   }

   private void move() {
      lastX = this.posX;
      lastY = this.posY;
      byte oldFacing = this.attrs[1];
      if (this.forwardSpeed == 0 && this.speedX == 0 && this.speedY == 0 && this.turnRate == 0) {
         if ((this.flags & 3) == 3) {
            this.moveWithCollision(true);
         }

         this.flags &= ~0x40;
         return;
      }

      if ((this.flags & 0x800) == 0 && this.spawnRef != -1) {
         int tile = GameEngine.tileIndexAt(this.posX, this.posY);
         if (this.spawnRef >> 16 != tile) {
            this.spawnRef = -1;
         }
      }

      switch (this.attrs[0]) {
      case 1:
         return;
      case 3:
      case 5:
         this.advancePosition();
         this.computeCollisionBox();
         if (this.attrs[0] == 3 && GameEngine.hasFlag(9)) {
            return;
         }

         this.moveWithCollision(true);
         this.collideWith(GameEngine.poolHeads[2], true, true);
         this.collideWith(GameEngine.poolHeads[3], true, true);
         return;
      case 4:
         if (GameEngine.hasFlag(9)) {
            this.advancePosition();
            return;
         }

         if (!GameEngine.inputLock && (this.flags & 0x400) == 0) {
            this.advancePosition();
            this.computeCollisionBox();
            if (!this.moveWithCollision(false) && !this.collideWith(GameEngine.poolHeads[3], true, true) || collider != null && collider == GameEngine.vehicleToEnter) {
               break;
            }

            this.posX = lastX;
            this.posY = lastY;
            return;
         }

         this.pushOut();
         return;
      case 6: {
         if (this.attrs[6] != 0) {
            this.advancePosition();
            this.computeCollisionBox();
            this.moveWithCollision(true);
            if (GameEngine.playerActive) {
               this.collideWith(GameEngine.player, false, true);
            }

            this.collideWith(GameEngine.poolHeads[2], true, true);
            this.collideWith(GameEngine.poolHeads[3], true, true);
            return;
         }

         if (this.attrs[1] != this.attrs[15] && this.waypointX == -1 && this.forwardSpeed >= 800 && this.forwardSpeed <= 1000) {
            this.advancePosition();
         } else {
            // probe a short step ahead before committing to the move
            int stepX = this.stats[8] * this.speedX / (Math.abs(this.speedX) + Math.abs(this.speedY) + 1);
            int stepY = this.stats[8] * this.speedY / (Math.abs(this.speedX) + Math.abs(this.speedY) + 1);
            int aheadX = (this.stats[8] * GameEngine.cos(256 - (this.attrs[1] << 4)) >> 8) / 4;
            int aheadY = (this.stats[8] * GameEngine.sin(256 - (this.attrs[1] << 4)) >> 8) / 4;
            if (Math.abs(aheadX) + Math.abs(aheadY) > Math.abs(stepX) + Math.abs(stepY)) {
               stepX = aheadX;
               stepY = aheadY;
            }

            this.posX += stepX;
            this.posY += stepY;
         }

         this.computeCollisionBox();
         if (this.collideWith(GameEngine.player, false, false) || this.collideWith(GameEngine.poolHeads[3], true, false)) {
            if (collider.distSqToPoint(lastX, lastY) > (this.stats[8] >> 8) * (this.stats[8] >> 8) * 3 / 2) {
               this.forwardSpeed -= this.stats[7] * 100 / 1000;
            } else {
               this.forwardSpeed -= 2 * this.stats[7] * 100 / 1000;
            }

            if (this.forwardSpeed < 400) {
               this.forwardSpeed = 0;
            }

            this.updateVelocity();
            if (this.attrs[1] != this.attrs[15]) {
               this.posX = lastX;
               this.posY = lastY;
               this.attrs[1] = oldFacing;
               this.heading = 256 - (this.attrs[1] << 4) << 8;
               this.updateVelocity();
               this.updateFrame();
               return;
            }
         }

         this.posX = lastX;
         this.posY = lastY;
         if (this.forwardSpeed == 0 && this.speedX == 0 && this.speedY == 0) {
            break;
         }

         this.advancePosition();
         this.computeCollisionBox();
         this.collideWith(GameEngine.player, false, true);
         this.collideWith(GameEngine.poolHeads[3], true, true);
         this.collideWith(GameEngine.poolHeads[2], true, true);
         return;
      }
      case 8:
         this.advancePosition();
         this.computeCollisionBox();
         if (!this.moveWithCollision(false) && !this.collideWith(GameEngine.poolHeads[3], true, true)) {
            break;
         }

         this.timer = 0;
         this.idleTimer = 0;
         this.posX = lastX;
         this.posY = lastY;
         this.speedX = 0;
         this.speedY = 0;
         this.forwardSpeed = 0;
         return;
      default:
         this.advancePosition();
         return;
      }
   }

   private void pushOut() {
      this.advancePosition();
      this.computeCollisionBox();
      boolean hitWall;
      if (!(hitWall = this.moveWithCollision(false)) && !this.collideWith(GameEngine.poolHeads[3], true, false) && !this.collideWith(GameEngine.poolHeads[2], true, false)) {
         this.flags &= ~0xc0;
         return;
      }

      this.posX = lastX;
      this.posY = lastY;
      if (hitWall) {
         this.forwardSpeed--;
         if ((this.flags & 0x40) == 0 || (this.flags & 0x80) != 0) {
            this.flags &= ~0xc0;
            int turned;
            if ((this.attrs[1] & 2) == 0) {
               turned = this.attrs[1] + 12;
            } else {
               turned = this.attrs[1] + 14;
            }

            int direction = turned % 16;
            if ((this.attrs[1] & 2) != 0 && (direction & 4) == 0) {
               this.speedX = dirVectors[direction << 1] * (this.forwardSpeed / GameEngine.unitScale);
               this.speedY = 0;
            } else {
               this.speedX = dirVectors[direction << 1] * (512 / GameEngine.unitScale);
               this.speedY = dirVectors[(direction << 1) + 1] * (512 / GameEngine.unitScale);
            }

            this.advancePosition();
            this.computeCollisionBox();
            if (!this.moveWithCollision(false) && !this.collideWith(GameEngine.poolHeads[3], true, false)) {
               this.flags |= 0xc0;
               return;
            }

            this.posX = lastX;
            this.posY = lastY;
         }

         if ((this.flags & 0x40) == 0 || (this.flags & 0x80) == 0) {
            this.flags &= ~0xc0;
            int turned;
            if ((this.attrs[1] & 2) != 0) {
               turned = this.attrs[1] + 2;
            } else {
               turned = this.attrs[1] + 4;
            }

            int direction = turned % 16;
            if ((this.attrs[1] & 2) != 0 && (direction & 4) == 0) {
               this.speedX = dirVectors[direction << 1] * (this.forwardSpeed / GameEngine.unitScale);
               this.speedY = 0;
            } else {
               this.speedX = dirVectors[direction << 1] * (512 / GameEngine.unitScale);
               this.speedY = dirVectors[(direction << 1) + 1] * (512 / GameEngine.unitScale);
            }

            this.advancePosition();
            this.computeCollisionBox();
            if (!this.moveWithCollision(true) && !this.collideWith(GameEngine.poolHeads[3], true, true)) {
               this.flags |= 0x40;
               return;
            }

            this.posX = lastX;
            this.posY = lastY;
         }

         this.forwardSpeed = 0;
         this.speedX = 0;
         this.speedY = 0;
         return;
      }

      Unit obstacle;
      if ((obstacle = collider) == this) {
         this.speedX = 0;
         this.speedY = 0;
         this.forwardSpeed = 0;
         return;
      }

      switch (obstacle.attrs[0]) {
      case 5:
      case 6: {
         int left = obstacle.posX - obstacle.stats[2];
         int top = obstacle.posY - obstacle.stats[3];
         byte side = this.attrs[1];
         if ((this.attrs[1] & 2) != 0) {
            if (this.attrs[1] != 2 && this.attrs[1] != 14) {
               side = 8;
            } else {
               side = 0;
            }
         }

         if ((side & 4) == 0) {
            this.targetX = left;
            this.targetY = this.posY;
            if (side == 0) {
               this.targetX += obstacle.stats[4];
               this.targetX += 1024;
               this.targetX += 2689;
            } else {
               this.targetX -= 1024;
               this.targetX -= 2689;
            }
         } else {
            this.targetX = this.posX;
            this.targetY = top;
            if (side == 12) {
               this.targetY += obstacle.stats[5];
               this.targetY += 1921;
               this.targetY += 1024;
            } else {
               this.targetY -= 1921;
               this.targetY -= 1024;
            }
         }

         this.posX = this.targetX;
         this.posY = this.targetY;
         this.computeCollisionBox();
         this.posX = lastX;
         this.posY = lastY;
         if (!this.moveWithCollision(false) && !this.collideWith(GameEngine.poolHeads[3], true, false)) {
            if ((this.flags & 0x40) == 0) {
               this.idleTimer = 0;
               this.flags |= 0x40;
            } else if (this.idleTimer > 200) {
               GameEngine.inputLock = false;
               GameEngine.vehicleToEnter = null;
               GameEngine.targetCandidate = null;
               this.attrs[1] = side;
               this.forwardSpeed = 1792;
               this.updateVelocity();
               this.flags &= ~0x40;
               this.flags |= 0x100;
            }
         } else {
            this.flags &= ~0x100;
         }

         this.updateFrame();
         return;
      }
      case 8:
         this.advancePosition();
         if (obstacle.speedX != 0 || obstacle.speedY != 0) {
            int turn;
            if (dirVectorsBack[this.attrs[1] << 1] == 0) {
               turn = (this.posX - obstacle.posX >= 0 ? 1 : -1) * (dirVectorsBack[(this.attrs[1] << 1) + 1] >= 0 ? 1 : -1);
            } else {
               turn = (this.posY - obstacle.posY >= 0 ? 1 : -1) * -(dirVectorsBack[this.attrs[1] << 1] >= 0 ? 1 : -1);
            }

            int direction;
            if ((direction = this.attrs[1] + turn * 3) < 0) {
               direction += 16;
            } else {
               direction %= 16;
            }

            obstacle.forwardSpeed = 0;
            obstacle.speedX = dirVectors[direction << 1] * (512 / GameEngine.unitScale);
            obstacle.speedY = dirVectors[(direction << 1) + 1] * (512 / GameEngine.unitScale);
            obstacle.flags |= 0x40;
            obstacle.timer = 0;
         }
         return;
      default:
         this.speedX = 0;
         this.speedY = 0;
         this.forwardSpeed = 0;
         return;
      }
   }

   public final boolean isPastTarget() {
      switch (this.attrs[1] & ~3) {
      case 0:
         if (this.posX > this.targetX) {
            return true;
         }
         break;
      case 4:
         if (this.posY < this.targetY) {
            return true;
         }
         break;
      case 8:
         if (this.posX < this.targetX) {
            return true;
         }
         break;
      case 12:
         if (this.posY > this.targetY) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   private void turnLeft(boolean force) {
      if (force || this.forwardSpeed != 0) {
         switch (this.flags & 3) {
         case 1:
            this.attrs[1] = (byte) (this.attrs[1] + 12);
            break;
         case 2:
            this.attrs[1] = (byte) (this.attrs[1] + 14);
            break;
         case 3:
            this.attrs[1] = (byte) (this.attrs[1] + 15);
            break;
         default:
            break;
         }

         this.attrs[1] = (byte) (this.attrs[1] & 0xf);
         this.heading = 256 - (this.attrs[1] << 4) << 8;
         this.updateVelocity();
         this.updateFrame();
      }
   }

   public final void turnRight(boolean force) {
      if (!force && this.forwardSpeed == 0) {
         if (this == GameEngine.player) {
            turnStep = -1;
         }

         this.attrs[17] = 0;
         return;
      }

      switch (this.flags & 3) {
      case 1:
         this.attrs[1] = (byte) (this.attrs[1] + 4);
         break;
      case 2:
         this.attrs[1] = (byte) (this.attrs[1] + 2);
         break;
      case 3:
         this.attrs[1]++;
         break;
      default:
         break;
      }

      this.attrs[1] = (byte) (this.attrs[1] & 0xf);
      this.heading = 256 - (this.attrs[1] << 4) << 8;
      this.updateVelocity();
      this.updateFrame();
   }

   public final void setFacing(int facing) {
      if (this.attrs[1] != facing) {
         this.attrs[1] = (byte) facing;
         this.heading = 256 - (this.attrs[1] << 4) << 8;
         if (this.forwardSpeed > 0) {
            this.updateVelocity();
         }

         this.updateFrame();
      }
   }

   final void computeCollisionBox() {
      savedHeading = this.heading;
      halfWidth = halfHeight = this.stats[9] / 2;
      this.flags &= ~0xc0000;
      if ((this.flags & 3) != 3) {
         if (this.attrs[0] != 4 && this.attrs[0] != 8) {
            hullBoxCount = 0;
            halfWidth = 0;
            halfHeight = 0;
            sizeX = 0;
            sizeY = 0;
            return;
         }

         sizeX = 5376;
         sizeY = 3840;
         hullBoxCount = 1;
         hullX[0] = this.posX - sizeX / 2;
         hullY[0] = this.posY - sizeY / 2;
         return;
      }

      hullBoxCount = 3;
      int axisX = this.stats[8] * GameEngine.cos(256 - (this.attrs[1] << 4)) / 3 >> 8;
      int axisY = this.stats[8] * GameEngine.sin(256 - (this.attrs[1] << 4)) / 3 >> 8;
      int diagonal;
      if ((diagonal = this.attrs[1] % 8) != 2 && diagonal != 6) {
         if (diagonal != 1 && diagonal != 7) {
            if (diagonal != 3 && diagonal != 5) {
               if (diagonal == 4) {
                  axisY = axisY * 80 / 100;
               }
            } else {
               axisY = axisY * 85 / 100;
               halfWidth -= 256;
            }
         } else {
            axisY = axisY * 95 / 100;
            halfHeight -= 256;
         }
      } else {
         axisY = axisY * 90 / 100;
         halfHeight -= 256;
         halfWidth -= 256;
      }

      sizeX = halfWidth << 1;
      sizeY = halfHeight << 1;
      hullX[0] = this.posX - halfWidth;
      hullY[0] = this.posY - halfHeight;
      hullX[1] = this.posX + (this.attrs[17] >= 0 ? 1 : -1) * axisX - halfWidth;
      hullY[1] = this.posY + (this.attrs[17] >= 0 ? 1 : -1) * axisY - halfHeight;
      hullX[2] = this.posX - (this.attrs[17] >= 0 ? 1 : -1) * axisX - halfWidth;
      hullY[2] = this.posY - (this.attrs[17] >= 0 ? 1 : -1) * axisY - halfHeight;
   }

   final boolean moveWithCollision(boolean undo) {
      int spin = 0;
      boolean hit = false;
      int pushX = 0;
      int pushY = 0;
      int absPushX = 0;
      int absPushY = 0;
      boolean objectHit;
      if (hullBoxCount != 3) {
         int[] box = new int[4];
         objectHit = false;
         search: for (int k = 0; k < 4; k++) {
            boolean seen = false;
            for (int prev = 0; prev < k; prev++) {
               if (GameEngine.nearTiles[prev] == GameEngine.nearTiles[k]) {
                  seen = true;
                  break;
               }
            }

            if (!seen) {
               int tile = GameEngine.nearTiles[k];
               int tileX = GameEngine.tileOffsetX(tile);
               int tileY = GameEngine.tileOffsetY(tile);
               int tileType = GameEngine.nearTileTypes[k];
               if (GameEngine.tileObjects != null && GameEngine.tileObjects[tileType] != null) {
                  short[] objects = GameEngine.tileObjects[tileType];
                  for (int n = 0; n < objects.length; n += 5) {
                     if (objects[n + 4] == 1 && ((objects[n + 3] >> 3 & 0xff) == 0 || (objects[n + 3] >> 3 & 0xff) == tile + 1)) {
                        short frame = objects[n + 2];
                        GameEngine.sprites[13].getSequenceBounds(box, frame, 0, objects[n] + tileX << 8, objects[n + 1] + tileY << 8, 0, 0, 0);
                        if (box[0] <= hullX[0] + sizeX && box[2] >= hullX[0] && box[1] <= hullY[0] + sizeY && box[3] >= hullY[0]) {
                           collider = this;
                           objectHit = true;
                           break search;
                        }
                     }
                  }
               }
            }
         }
      } else {
         objectHit = false;
      }

      boolean collided;
      done: {
         if (objectHit) {
            this.flags |= 0x200000;
            if (!undo) {
               collider = null;
               collided = true;
            } else {
               this.posX = lastX;
               this.posY = lastY;
               this.takeDamage((Math.abs(this.speedY) + Math.abs(this.speedX) >> 8) * GameEngine.unitScale * 5 / speedThresholds[0][6]);
               this.speedX = 0;
               this.speedY = 0;
               this.forwardSpeed = 0;
               this.heading = savedHeading;
               collided = true;
            }
         } else if (!this.collideWith(GameEngine.poolHeads[1], true, false)) {
            int boxIndex = 0;
            while (boxIndex < hullBoxCount) {
               for (int k = 0; k < 4; k++) {
                  pushTmp[k] = 0;
               }

               int offsetX = hullX[boxIndex] - hullX[0];
               int offsetY = hullY[boxIndex] - hullY[0];
               for (int k = 0; k < 4; k++) {
                  int cornerX = hullX[boxIndex] + k % 2 * sizeX;
                  int cornerY = hullY[boxIndex] + k / 2 * sizeY;
                  if (GameEngine.collisionAt(cornerX, cornerY) == 2) {
                     this.flags |= 0x200000;
                     if (!undo) {
                        collider = null;
                        collided = true;
                        break done;
                     }

                     if (cornerX < 0) {
                        cornerX += 6144;
                     }

                     if (cornerY < 0) {
                        cornerY += 6144;
                     }

                     int depthY = -((cornerY >> 8) % 24) + 24 * (1 - k / 2) - 1;
                     int depthX = -((cornerX >> 8) % 24) + 24 * (1 - k % 2) - 1;
                     if (pushTmp[2 + k % 2] != 0) {
                        pushTmp[2 + k % 2] = 0;
                     } else {
                        pushTmp[2 + k % 2] = depthY;
                     }

                     if (pushTmp[k / 2] != 0) {
                        pushTmp[k / 2] = 0;
                     } else {
                        pushTmp[k / 2] = depthX;
                     }

                     hit = true;
                     int direction = this.forwardSpeed >= 0 ? 1 : -1;
                     int partial;
                     if (k / 2 == 0) {
                        partial = spin + offsetX * direction / 2;
                     } else {
                        partial = spin - offsetX * direction / 2;
                     }

                     if (k % 2 == 0) {
                        spin = partial - offsetY * direction / 2;
                     } else {
                        spin = partial + offsetY * direction / 2;
                     }
                  }
               }

               if (!hit) {
                  boxIndex++;
                  continue;
               }

               pushX = Math.abs(pushTmp[0]) > Math.abs(pushTmp[1]) ? pushTmp[0] : pushTmp[1];
               pushY = Math.abs(pushTmp[2]) > Math.abs(pushTmp[3]) ? pushTmp[2] : pushTmp[3];
               absPushX = Math.abs(pushX);
               absPushY = Math.abs(pushY);
               break;
            }

            if (!hit) {
               this.flags &= ~0x200000;
               collided = false;
            } else {
               if (pushX != 0 || pushY != 0) {
                  if (pushX != 0) {
                     this.flags |= 0x40000;
                  }

                  if (pushY != 0) {
                     this.flags |= 0x80000;
                  }

                  if (pushX != 0 && absPushX <= absPushY || pushY == 0) {
                     this.posX += pushX << 8;
                     this.posY += (absPushX << 8) * (pushY > 0 ? 1 : pushY == 0 ? 0 : -1);
                     if (hullBoxCount == 3) {
                        this.takeDamage((Math.abs(this.speedX) >> 8) * GameEngine.unitScale * 5 / speedThresholds[0][6]);
                     }

                     this.speedX = 0;
                  } else {
                     this.posY += pushY << 8;
                     this.posX += (absPushY << 8) * (pushX > 0 ? 1 : pushX == 0 ? 0 : -1);
                     if (hullBoxCount == 3) {
                        this.takeDamage((Math.abs(this.speedY) >> 8) * GameEngine.unitScale * 5 / speedThresholds[0][6]);
                     }

                     this.speedY = 0;
                  }
               }

               this.heading = savedHeading;
               if (spin != 0) {
                  this.turnRate = this.forwardSpeed * (spin >= 0 ? 1 : -1);
                  this.heading += this.turnRate;
                  this.updateFrame();
                  this.turnRate /= 5;
               }

               if (hullBoxCount == 3) {
                  if (this.forwardSpeed > speedThresholds[level][2]) {
                     GameEngine.addEffect(hullX[boxIndex] + sizeX / 2, hullY[boxIndex] + sizeY / 2, 2);
                  }

                  this.forwardSpeed = (this.speedY * GameEngine.sin(256 - (this.attrs[1] << 4)) + this.speedX * GameEngine.cos(256 - (this.attrs[1] << 4)) >> 8)
                        * GameEngine.unitScale >> 8;
               }

               if (this.attrs[0] == 3) {
                  if (this.attrs[17] > 0) {
                     while (this.attrs[17] > 0 && speedThresholds[level][this.attrs[17]] > this.forwardSpeed) {
                        this.attrs[17]--;
                     }
                  } else if (this.attrs[17] < 0) {
                     this.attrs[17] = 0;
                  }

                  GameEngine.dirtyFlags |= 2;
               }

               this.flags |= 0x200000;
               collider = null;
               collided = true;
            }
         } else {
            this.flags |= 0x200000;
            if (!undo) {
               collider = null;
               collided = true;
            } else {
               this.posX = lastX;
               this.posY = lastY;
               this.takeDamage((Math.abs(this.speedY) + Math.abs(this.speedX) >> 8) * GameEngine.unitScale * 5 / speedThresholds[0][6]);
               this.speedX = 0;
               this.speedY = 0;
               this.forwardSpeed = 0;
               this.heading = savedHeading;
               collided = true;
            }
         }
      }

      // the player is rewound to the last free position if stuck for a while
      if (this == GameEngine.player) {
         if (collided) {
            this.speedX >>= 1;
            this.speedY >>= 1;
            this.forwardSpeed >>= 1;
            if (rewindTimer <= 0) {
               this.posX = savedX;
               this.posY = savedY;
               this.heading = savedAngle;
               rewindTimer = 12;
            }

            rewindTimer--;
         } else {
            savedX = this.posX;
            savedY = this.posY;
            savedAngle = this.heading;
            rewindTimer = 12;
         }
      }

      return collided;
   }

   final boolean collideWith(Unit other, boolean wholeList, boolean react) {
      if (other == null) {
         return false;
      }

      if (hullBoxCount == 3 && this.forwardSpeed == 0 && this.speedX == 0 && this.speedY == 0 && this.turnRate == 0) {
         return false;
      }

      boolean hitVehicle = false;
      while (other != null) {
         skip: {
            if (other != this && other.attrs[0] != 10) {
               int reachX = (Math.max(this.stats[8], this.stats[4]) + Math.max(other.stats[8], other.stats[4])) / 2;
               int reachY = (Math.max(this.stats[8], this.stats[5]) + Math.max(other.stats[8], other.stats[5])) / 2;
               if (Math.abs(this.posX - other.posX) <= reachX && Math.abs(this.posY - other.posY) <= reachY) {
                  int boxCount;
                  int boxHeight;
                  int boxWidth;
                  if ((other.flags & 3) == 3) {
                     boxCount = 3;
                     short length = other.stats[8];
                     int axisX = length * GameEngine.cos(256 - (other.attrs[1] << 4)) / 3 >> 8;
                     int axisY = length * GameEngine.sin(256 - (other.attrs[1] << 4)) / 3 >> 8;
                     int halfH;
                     int halfW = halfH = other.stats[9] / 2;
                     int diagonal;
                     if ((diagonal = other.attrs[1] % 8) != 2 && diagonal != 6) {
                        if (diagonal != 1 && diagonal != 7) {
                           if (diagonal == 3 || diagonal == 5) {
                              halfW--;
                           }
                        } else {
                           halfH--;
                        }
                     } else {
                        halfH--;
                        halfW--;
                     }

                     boxHeight = halfH << 1;
                     boxWidth = halfW << 1;
                     otherHullX[0] = other.posX - halfW;
                     otherHullY[0] = other.posY - halfH;
                     otherHullX[1] = other.posX + axisX - halfW;
                     otherHullY[1] = other.posY + axisY - halfH;
                     otherHullX[2] = other.posX - axisX - halfW;
                     otherHullY[2] = other.posY - axisY - halfH;
                  } else {
                     if ((this.flags & 3) == 3 && other.attrs[6] == 1 && other.targetUnit == this
                           || other.attrs[0] == 1 && (other.flags & 8) == 0) {
                        if (!wholeList) {
                           other = null;
                           continue;
                        }
                        break skip;
                     }

                     otherHullY[0] = other.posY - other.stats[3];
                     boxHeight = other.stats[5];
                     otherHullX[0] = other.posX - other.stats[2];
                     boxWidth = other.stats[4];
                     if (other.attrs[0] == 8 || other.attrs[0] == 4 || other.attrs[0] == 1) {
                        otherHullY[0] += other.stats[5] * 3 / 4;
                        boxHeight /= 4;
                        otherHullX[0] += other.stats[4] / 4;
                        boxWidth /= 2;
                     }

                     boxCount = 1;
                  }

                  for (int mine = hullBoxCount - 1; mine >= 0; mine--) {
                     int left = hullX[mine];
                     int top = hullY[mine];
                     int right = left + sizeX;
                     int bottom = top + sizeY;
                     for (int theirs = boxCount - 1; theirs >= 0; theirs--) {
                        if (otherHullX[theirs] <= right && otherHullX[theirs] + boxWidth >= left && otherHullY[theirs] <= bottom && otherHullY[theirs] + boxHeight >= top) {
                           if (react && hullBoxCount == 3 && other.attrs[0] == 6) {
                              other.setState((byte) 8, this);
                           }

                           collider = other;
                           if (hullBoxCount == 3 && other.attrs[0] != 1) {
                              hitVehicle = true;
                           }

                           if (this.attrs[0] != 4 && this.attrs[0] != 3 || other.attrs[0] != 2) {
                              if (hullBoxCount == 1 && boxCount == 3) {
                                 this.flags |= 0x200000;
                                 collider = other;
                                 return true;
                              }

                              if (!react && (hullBoxCount != 3 || other.attrs[0] != 1)) {
                                 collider = other;
                                 return true;
                              }

                              if (this.forwardSpeed >= other.forwardSpeed) {
                                 this.flags |= 0x200000;
                              } else {
                                 other.flags |= 0x200000;
                              }

                              if (boxCount == 3) {
                                 // vehicle against vehicle: exchange momentum and spin
                                 if (this.forwardSpeed > speedThresholds[level][2] || other.forwardSpeed > speedThresholds[level][2]) {
                                    GameEngine.addEffect((left + otherHullX[theirs] + boxWidth) / 2, (top + otherHullY[theirs] + boxHeight) / 2, 2);
                                 }

                                 int leverX = hullX[mine] - otherHullX[0];
                                 int leverY = otherHullY[0] - hullY[mine];
                                 if ((otherHullX[theirs] - hullX[mine]) * this.speedX < 0) {
                                    leverX /= 4;
                                 }

                                 if ((otherHullY[theirs] - hullY[mine]) * this.speedY < 0) {
                                    leverY /= 4;
                                 }

                                 int averageLength = (other.stats[8] + this.stats[8]) / 2;
                                 int impact;
                                 int impactPlusOne = (impact = Math.abs(this.speedX) + Math.abs(this.speedY)) + 1;
                                 if (this.attrs[0] == 3) {
                                    impact <<= 1;
                                 }

                                 int torque = (this.speedY * leverX + this.speedX * leverY) / averageLength;
                                 if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                    other.takeDamage(Math.abs((torque - other.turnRate) * 5 / speedThresholds[0][6]));
                                    other.turnRate = torque;
                                    if ((other.flags & 4) != 0) {
                                       other.turnRate /= 4;
                                    }
                                 }

                                 int otherImpact = Math.abs(other.speedX) + Math.abs(other.speedY) + 1;
                                 int myMass = impactPlusOne >> 8 >> 8;
                                 int otherMass = otherImpact >> 8 >> 8;
                                 if (this.attrs[0] == 3) {
                                    myMass <<= 1;
                                 } else if (other.attrs[0] == 3) {
                                    otherMass <<= 1;
                                 }

                                 if ((this.flags & 0x10000) != 0) {
                                    myMass = (myMass << 2) / 2;
                                 }

                                 if ((other.flags & 4) != 0) {
                                    myMass /= 1000;
                                    otherMass += 300;
                                 }

                                 if (myMass == 0) {
                                    myMass = 1;
                                 }

                                 if (otherMass == 0) {
                                    otherMass = 1;
                                 }

                                 int otherShare = otherMass * 100 / myMass;
                                 int myShare = myMass * 100 / otherMass;
                                 if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                    if ((otherHullX[0] - hullX[0]) * this.speedX > 0) {
                                       int shared = (this.speedX * Math.abs(torque) + (other.speedX * otherShare + this.speedX * myShare)
                                             / (otherShare + myShare) * (impact + 1 - Math.abs(torque))) / (impact + 1);
                                       other.speedX = shared;
                                       this.speedX = shared;
                                    }
                                 } else {
                                    this.speedX = 0;
                                    other.speedX = 0;
                                 }

                                 if ((other.flags & 0x80000) == 0 && (this.flags & 0x80000) == 0) {
                                    if ((otherHullY[0] - hullY[0]) * this.speedY > 0) {
                                       int shared = (this.speedY * Math.abs(torque) + (other.speedY * otherShare + this.speedY * myShare)
                                             / (otherShare + myShare) * (impact + 1 - Math.abs(torque))) / (impact + 1);
                                       other.speedY = shared;
                                       this.speedY = shared;
                                    }
                                 } else {
                                    this.speedY = 0;
                                    other.speedY = 0;
                                 }

                                 int oldOtherSpeed = other.forwardSpeed;
                                 other.forwardSpeed = (other.speedY * GameEngine.sin(256 - (other.attrs[1] << 4))
                                       + other.speedX * GameEngine.cos(256 - (other.attrs[1] << 4)) >> 8 >> 8) * GameEngine.unitScale;
                                 if ((other.flags & 3) == 3) {
                                    other.takeDamage(Math.abs((other.forwardSpeed - oldOtherSpeed) * 5 / speedThresholds[0][6]));
                                 }

                                 int oldSpeed = this.forwardSpeed;
                                 this.forwardSpeed = (this.speedY * GameEngine.sin(256 - (this.attrs[1] << 4)) + this.speedX * GameEngine.cos(256 - (this.attrs[1] << 4))
                                       >> 8 >> 8) * GameEngine.unitScale;
                                 if ((this.flags & 3) == 3) {
                                    this.takeDamage(Math.abs((this.forwardSpeed - oldSpeed) * 5 / speedThresholds[0][6]));
                                 }

                                 if (this.attrs[0] == 3) {
                                    if ((other.flags & 0x20) != 0 && other.attrs[0] != 5) {
                                       GameEngine.collisionHit = true;
                                       GameEngine.triggerEvent(11);
                                    }

                                    if (this.attrs[17] > 0) {
                                       while (this.attrs[17] > 0 && speedThresholds[level][this.attrs[17]] > this.forwardSpeed) {
                                          this.attrs[17]--;
                                       }
                                    } else if (this.attrs[17] < 0) {
                                       this.attrs[17] = 0;
                                    }

                                    GameEngine.dirtyFlags |= 2;
                                 } else if (other.attrs[0] == 3 && (this.flags & 0x20) != 0 && this.attrs[0] != 5) {
                                    GameEngine.collisionHit = true;
                                    GameEngine.triggerEvent(11);
                                 }

                                 int overlapX;
                                 if (otherHullX[theirs] >= left) {
                                    overlapX = -(otherHullX[theirs] - right);
                                 } else {
                                    overlapX = -(otherHullX[theirs] + boxWidth - left);
                                 }

                                 int overlapY;
                                 if (otherHullY[theirs] >= top) {
                                    overlapY = -(otherHullY[theirs] - bottom);
                                 } else {
                                    overlapY = -(otherHullY[theirs] + boxHeight - top);
                                 }

                                 int absOverlapX = Math.abs(overlapX);
                                 int absOverlapY = Math.abs(overlapY);
                                 if (absOverlapX <= absOverlapY) {
                                    this.separateFrom(other, overlapX, absOverlapX * (overlapY >= 0 ? 1 : -1), otherShare, myShare);
                                 } else {
                                    this.separateFrom(other, absOverlapY * (overlapX >= 0 ? 1 : -1), overlapY, otherShare, myShare);
                                 }

                                 if (!wholeList) {
                                    return true;
                                 }
                              } else if (hullBoxCount == 3 && (other.attrs[0] == 8 || other.attrs[0] == 4)) {
                                 if ((other.flags & 0x400) == 0 && ((other.flags & 0x100) == 0 || other.attrs[0] == 8)) {
                                    other.onMessage(11, this);
                                 }

                                 if (!wholeList) {
                                    return hitVehicle;
                                 }
                              }

                              mine = -1;
                              theirs = -1;
                           } else if ((GameEngine.playerActive || other.attrs[12] == 8) && (other.attrs[12] != 8 || GameEngine.wantedLevel != 0)
                                 && (other.attrs[12] != 9 || GameEngine.hpSnapshot != 100)) {
                              GameEngine.giveItem(other.attrs[12], other.stats[9]);
                              GameEngine.disposeUnit(0, other);
                              return true;
                           }
                        }
                     }
                  }
               }

               if (!wholeList) {
                  other = null;
                  continue;
               }
            } else if (!wholeList) {
               return false;
            }
         }

         other = other.nextUnit;
      }

      return hitVehicle;
   }

   public final boolean overlaps(Unit other) {
      int left = this.posX - this.stats[2];
      int top = this.posY - this.stats[3];
      int right = left + this.stats[4];
      int bottom = top + this.stats[5];
      int otherLeft = other.posX - other.stats[2];
      int otherTop = other.posY - other.stats[3];
      int otherRight = otherLeft + other.stats[4];
      int otherBottom = otherTop + other.stats[5];
      if (left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop) {
         return true;
      }
      return false;
   }

   public final boolean overlapsRect(int left, int top, int right, int bottom) {
      int myLeft = this.posX - this.stats[2];
      int myTop = this.posY - this.stats[3];
      int myRight = myLeft + this.stats[4];
      int myBottom = myTop + this.stats[5];
      if (myLeft < right && myRight > left && myTop < bottom && myBottom > top) {
         return true;
      }
      return false;
   }

   private void separateFrom(Unit other, int overlapX, int overlapY, int otherShare, int myShare) {
      if ((other.flags & 0xc0000) != 0) {
         if ((other.flags & 0x40000) != 0) {
            this.posX -= overlapX;
            this.flags |= 0x40000;
         }

         if ((other.flags & 0x80000) != 0) {
            this.posY -= overlapY;
            this.flags |= 0x80000;
            return;
         }
      } else if ((this.flags & 0xc0000) != 0) {
         if ((this.flags & 0x40000) != 0) {
            other.posX += overlapX;
         }

         if ((this.flags & 0x80000) != 0) {
            other.posY += overlapY;
            return;
         }
      } else {
         other.posX += overlapX * otherShare / (otherShare + myShare);
         other.posY += overlapY * otherShare / (otherShare + myShare);
         this.posX -= overlapX * myShare / (otherShare + myShare);
         this.posY -= overlapY * myShare / (otherShare + myShare);
      }
   }

   public static final void tickPhase() {
      if ((phaseTimer += 100) >= 8000) {
         phase = !phase;
         phaseTimer -= 8000;
      }
   }

   static final void initEffects() {
      for (int k = 0; k < 32; k++) {
         effects[k] = new SpriteAnimation();
         if (k < 8) {
            effects[k].setSprite(GameEngine.sprites[20]);
         } else {
            effects[k].setSprite(GameEngine.sprites[21]);
         }

         effects[k].setSequence(k < 8 ? 24 : 0);
      }

      activeMask = 0;
   }

   static final void freeEffects() {
      for (int k = 0; k < 32; k++) {
         effects[k] = null;
      }

      activeMask = 0;
      System.gc();
   }

   static final void drawEffects() {
      GameEngine.sprites[20].setCurrentPalette(0);
      for (int k = 0; k < 32; k++) {
         if (k == 8) {
            GameEngine.sprites[20].setCurrentPalette(1);
         }

         if ((activeMask & 1 << k) != 0) {
            int worldX = effects[k].originX;
            int worldY = effects[k].originY;
            effects[k].originX = (worldX >> 8) + GameEngine.camX;
            effects[k].originY = (worldY >> 8) + GameEngine.camY;
            effects[k].draw(GameEngine.screen);
            effects[k].originX = worldX;
            effects[k].originY = worldY;
            effects[k].advance();
            if (k >= 8 && effects[k].isFinished()) {
               activeMask &= ~(1 << k);
            }
         }
      }

      GameEngine.sprites[20].setCurrentPalette(0);
   }

   private static void updateEffect(int slot, Unit owner) {
      if (effects[slot].isFinished()) {
         effects[slot].originX = owner.centerX() + (owner.stats[8] / 3 >> 8) * GameEngine.cos(owner.heading >> 8);
         effects[slot].originY = owner.centerY() + (owner.stats[8] / 3 >> 8) * GameEngine.sin(owner.heading >> 8);
      }
   }

   // slots 0-7 hold smoke at the front, 8-31 hold dust behind the vehicle
   private static byte spawnEffect(Unit owner, boolean behind) {
      if (behind) {
         for (byte slot = 8; slot < 32; slot++) {
            if ((activeMask & 1 << slot) == 0) {
               effects[slot].originX = owner.centerX() - (owner.stats[8] / 3 >> 8) * GameEngine.cos(owner.heading >> 8);
               effects[slot].originY = owner.centerY() - (owner.stats[8] / 3 >> 8) * GameEngine.sin(owner.heading >> 8);
               activeMask |= 1 << slot;
               return slot;
            }
         }
         return -1;
      }

      for (byte slot = 0; slot < 8; slot++) {
         if ((activeMask & 1 << slot) == 0) {
            effects[slot].originX = owner.centerX() + (owner.stats[8] / 3 >> 8) * GameEngine.cos(owner.heading >> 8);
            effects[slot].originY = owner.centerY() + (owner.stats[8] / 3 >> 8) * GameEngine.sin(owner.heading >> 8);
            activeMask |= 1 << slot;
            return slot;
         }
      }
      return -1;
   }

   private static void releaseEffect(int slot) {
      activeMask &= ~(1 << slot);
   }
}
