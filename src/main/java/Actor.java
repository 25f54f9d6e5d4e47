import javax.microedition.lcdui.Graphics;

/**
 * Implementing LookupTables lets the code name the shared tables skillRecords, unlockFrames,
 * unlockTargets and startUnlocks without qualifying them.
 */
public final class Actor implements LookupTables {
    /**
     * Pool index of this actor; release sets it to -1 and claimWith refuses any actor whose slot
     * is already 0 or more, so it doubles as the in-use marker.
     */
    int slot;
    /**
     * Index of this actor's record in the level data, used for GameUtil.actorOffsets, spawnRects
     * and actorFlags. Negative values mean the actor has no level record, and several routines
     * treat such actors as created at runtime (they are freed on warps, skip pickup bookkeeping
     * and use variant 0).
     */
    int spawnId;
    SpriteData animSet;
    /**
     * Animation index into animSet.animFrames; changeState and setFrame replace it, and many
     * routines branch on it as a sub-kind of the type.
     */
    int frame;
    int health;
    int stamina;
    int attack;
    int defense;
    int weakness;
    int resistance;
    int bonus;
    /**
     * Number drawn by the damage popup; takeDamage and applyHit set it to the damage actually
     * dealt, which is at least 1.
     */
    int damageShown;
    /**
     * Player damage not yet taken from health: applyHit stores the hit here and updatePlayerInput
     * drains it at 5 per tick, so a hit of 12 lands as 5, 5 and then 2 over three ticks.
     */
    int recoil;
    /**
     * Ticks since this actor was last hit. paint uses 0 and 1 for flash variants and shows the
     * popup below 12; the helper hit loop skips targets at 2 or less, so one target can take at
     * most one helper hit every three ticks.
     */
    int hitTicks = 12;
    int hitX;
    int hitY;
    /**
     * Draw variant handed to SpriteData.drawTo. On the player, values of 3 or more also count down
     * every other tick, and while the player's variant is non-zero update freezes every other
     * actor except type-37 effects.
     */
    int variant;
    /**
     * Current script state, copied from word 0 of the record chosen by changeState; the values 95
     * to 99 are shared by several types for their death, removal and attack phases.
     */
    int state;
    /**
     * Flat script table in groups of four ints: state, animation frame, follow-up state and flags,
     * indexed by the number given to changeState times four.
     */
    int[] scriptData;
    /**
     * Per-spawn shorts read from the level data; index meanings depend on type, for example 0
     * health, 3 attack, 4 defense, 5 attack cooldown, 8 and 9 the patrol half-widths for enemies.
     */
    short[] params;
    boolean flipY;
    boolean facingLeft;
    /**
     * Follow-up record index from word 2 of the current record; changeState uses it whenever it is
     * asked for 98 or 99, which is how animations chain.
     */
    int prevState;
    /**
     * Shared scratch rects. overlapsRect writes the caller's body rect into tmpRect, and
     * takeDamage and applyHit read tmpRect[1] for the popup height, so whichever overlap check ran
     * last decides where the number appears.
     */
    static short viewRect[] = new short[4];
    static short tmpRect[] = new short[4];
    static Actor player;
    /**
     * Equipment code for the helper; loadStats reads its stats and bands of 20 pick sprite set 3,
     * 2 or 1.
     */
    static int helperLevel;
    static Actor helper;
    /**
     * Two more equipment codes fed to loadStats by recalcStats and computeStats; resetGame starts
     * them at 101 and 130.
     */
    static int firstPiece;
    static int secondPiece;
    /**
     * Experience per level from the level table; levelUp adds it to expNeeded each time.
     */
    static int levelExp;
    /**
     * Shared skill actor driven by useItem and updateItemActor; it is not created here, so useItem
     * and takeDamage need it to be set before they run.
     */
    static Actor projectile;
    /**
     * Last type-37 effect spawned; each new effect overwrites it.
     */
    static Actor effect;
    /**
     * One guard post per direction, indexed by the post's state 0 to 3; warpToTarget moves the
     * player to the anchor matching the target's state.
     */
    static Actor anchors[] = new Actor[4];
    /**
     * Actor whose death plays the burst sequence, notifies GameUtil and may drop an unlock item;
     * enemies with params[7] > 0 and some bosses set it at init.
     */
    static Actor focus;
    /**
     * Position in 8.8 fixed point world pixels; 2560 is 10 pixels.
     */
    int posX;
    int posY;
    /**
     * Per-tick velocity and acceleration in the same units; loadMotion fills them from the frame's
     * shape record, and moveAndCollide adds the acceleration after moving.
     */
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Spawn x position; enemy patrol ranges and inZone are measured from it.
     */
    int originX;
    /**
     * Acceleration magnitudes captured by steerToward on its first call, while both are still 0,
     * and reused as the steering rate afterwards.
     */
    int maxAccelX;
    int maxAccelY;
    /**
     * Linked actor. A spawner or summoner stores its latest spawn here, and each spawned actor
     * points back to its parent through its own child field so that the parent's stamina, used as
     * a live count, can be decremented when the spawn dies.
     */
    Actor child;
    int subType;
    /**
     * Index into GameUtil.spriteSets, typeImages and SpriteData.typeBits; -1 after reset.
     */
    int type;
    /**
     * Flags word from the script record. Bit 1 excludes the actor from actor-to-actor checks, 2
     * chains to the follow-up state when the animation ends, 4 holds the last step instead of
     * looping, 8 and 16 keep the current x and y motion, 32 freezes position, 64 turns on tile
     * collision and 128 turns off gravity and tile collision.
     */
    int flags;
    /**
     * Sprite frame being drawn, loaded from the current animation step; it also indexes frameRects
     * for hit rects.
     */
    int frameId;
    /**
     * Ticks since the last state change; changeState, changeStateSilent and enterState clear it,
     * and most timed behaviour compares against it.
     */
    int ageTicks;
    /**
     * Enemy attack cooldown counter: update adds 1 each tick for enemies, hunters and guards,
     * state 99 clears it, and attacks wait until it exceeds params[5].
     */
    int idleTicks;
    /**
     * Ticks spent on the current animation step; a negative value stops advanceFrame from
     * counting.
     */
    int frameTick;
    int frameLength;
    /**
     * Step within the animation; each step is a pair of frame id and duration.
     */
    int frameStep;
    /**
     * Set once the animation wraps or reaches its last step; setFrame clears it, and the flags-2
     * chain and many removals wait for it.
     */
    boolean frameEnded;
    static int pendingEvents;
    static int tickCount;
    /**
     * Bit 2 lets moveAndCollide apply gravity; players and walking enemies set it at init.
     */
    public int statusFlags;
    /**
     * Global mode; update does nothing in modes 2 and 4, which updateGuardPost and applyHit set.
     */
    public static int gameMode;
    public static short pairTable2[][] = new short[2][6];
    /**
     * Result bits from the last moveAndCollide: 1 standing, 4 blocked moving right, 8 blocked
     * moving left, 16 floor contact, 32 ceiling contact and 128 standing on an actor platform.
     */
    public int collisionFlags;
    /**
     * Player script in groups of four ints (state, frame, follow-up state, flags); the numbers
     * passed to changeState by updatePlayerInput index these groups.
     */
    public static int scriptPlayer[] = {0, 0, 1, 0, 1, 1, 0, 0, 11, 16, 0, 0, 13, 0, 1284, 2, 14, 4, 7, 2, 14, 3, 7, 2, 14, 9, 7, 10, 14, 5, 2312, 12, 0, 7, 0, 2, 0, 8, 0, 2, 21, 17, 2, 2, 20, 18, 0, 2, 0, 2, 0, 2, 14, 20, 7, 4, 32, 21, 0, 2, 23, 10, 0, 2, 23, 11, 0, 2, 23, 11, 0, 2, 23, 14, 7, 34, 23, 15, 7, 34, 23, 15, 7, 34, 23, 12, 2, 2, 23, 13, 2, 2, 23, 13, 2, 2, 33, 22, 0, 20, 42, 53, 0, 128, 36, 28, 27, 2, 43, 30, 28, 0, 37, 30, 27, 0, 38, 32, 30, 2, 44, 33, 31, 0, 39, 34, 30, 0, 40, 35, 33, 2, 45, 36, 34, 0, 41, 37, 33, 0, 11, 19, 2, 2, 1, 42, 1, 2, 1, 43, 1, 2, 0, 42, 0, 2, 14, 5, 8, 12, 14, 5, 8, 4, 34, 24, 44, 2, 34, 26, 44, 26, 35, 27, 0, 2, 34, 25, 0, 28, 48, 44, 46, 2, 48, 45, 47, 0, 48, 46, 0, 2, 0, 47, 0, 2};
    /**
     * Player bit field. 1 and 2 mark an air action or an air item already used, 4 marks a hard
     * landing, 8 marks an early jump release, 16 doubles damage taken and holds the hurt lock, and
     * 32 drains one health per tick.
     */
    public static int playerFlags;
    /**
     * Ticks into the player's current animation; setFrame resets it, and the landing and jump
     * logic compare against it.
     */
    public static int playerTicks;
    /**
     * Ticks since the player was last hurt; it starts at 100 so a fresh game begins outside the
     * invulnerability window.
     */
    public static int hurtTicks = 100;
    /**
     * Base stats rebuilt by loadLevelConfig from the level table and then increased by recalcStats
     * with the helper and both equipment pieces.
     */
    public static int attackBase;
    public static int defenseBase;
    public static int attackPower;
    /**
     * Widens the drop windows in spawnDrop.
     */
    public static int dropLuck;
    public static int playerLevel;
    /**
     * Player maximum health; loadLevelConfig sets it from the table and callers then add
     * healthGain on top.
     */
    public static int maxHealth;
    public static int maxStamina;
    /**
     * Permanent bonuses from consumable kinds 3 and 4; they are added again after every
     * loadLevelConfig so they survive level-ups.
     */
    public static int healthGain;
    public static int staminaGain;
    /**
     * Running experience threshold for the next level; levelUp adds levelExp to it.
     */
    public static int expNeeded;
    /**
     * Ability bit mask; tryUseItem sets bit j when it collects unlock frame j, and player actions
     * test bits such as 2 for the ground dash and 0x20 for the air action.
     */
    public static int abilities;
    public static int selectedMode;
    /**
     * Player spawn selector; initPlayer runs resetGame when it is 0, and switch state 2 sets it
     * from params[6].
     */
    public static int selectedSlot;
    /**
     * Level spawn to place the player at when the level loads; it is stored as a byte, so negative
     * values are wrapped with +256.
     */
    public static int returnPortal;
    public static int levelUps;
    /**
     * Ticks before another item can be used; useItem refuses while it is above 0 and
     * updatePlayerInput counts it down.
     */
    public static int useCooldown;
    public static int cooldownMax;
    /**
     * Percentage from the skill records; applyHit reflects this percent of incoming damage while
     * the projectile shows frame 13, and player state 48 lasts until hitTicks exceeds it.
     */
    public static int weaponPower;
    public static int weaponTier;
    public static byte unlockMask;
    /**
     * Collected pickups, each stored as room << 12 | spawnId with room in 4 bits and spawnId in
     * 12; the table holds 260 entries.
     */
    public static short pickupCount;
    public static short[] pickupTable = new short[260];
    /**
     * Helper script: two records, state 0 and state 1.
     */
    public static final int scriptHelper[] = {0, 0, 0, 4, 1, 1, 0, 34};
    public static final int scriptItem[] = {0, 0, 0, 0, 1, 1, 0, 2, 1, 12, 0, 2, 3, 13, 0, 0, 3, 14, 0, 0, 3, 15, 0, 0, 1, 0, 0, 2, 1, 0, 0, 2, 1, 1, 0, 2, 1, 3, 0, 2, 2, 8, 0, 0, 2, 2, 0, 0, 2, 6, 0, 0, 6, 7, 0, 36, 6, 4, 0, 32, 6, 5, 0, 36, 2, 9, 0, 0, 2, 10, 0, 0, 2, 11, 0, 0, 1, 0, 0, 0, 1, 0, 0, 2};
    /**
     * Three (x, y) pixel offsets from the player for placing the helper or projectile: pair 0 for
     * player state 0, pair 1 for state 14 and pair 2 for state 11; x is mirrored when facing left
     * and y is subtracted.
     */
    public static final int spawnOffsets[] = {30, 38, 28, 40, 30, 25};
    public static final int scriptEnemy[] = {0, 0, 0, 0, 1, 5, 0, 2, 2, 1, 0, 0, 99, 2, 0, 2, 98, 3, 0, 2, 96, 4, 0, 4, 97, 6, 0, 64, 95, 7, 0, 4, 97, 6, 6, 2, 3, 5, 3, 2, 97, 9, 0, 64, 97, 5, 0, 0, 99, 3, 0, 2, 97, 6, 0, 0, 97, 3, 0, 0, 95, 6, 0, 4, 95, 8, 0, 4};
    public static final int scriptGuard[] = {0, 0, 0, 0, 2, 1, 0, 0, 3, 0, 0, 0, 99, 1, 0, 2, 98, 2, 1, 2, 96, 3, 0, 4, 2, 2, 7, 2, 2, 1, 6, 2};
    public static final int scriptSummoner[] = {0, 4, 1, 2, 1, 1, 0, 0, 5, 0, 0, 0, 2, 5, 0, 0, 98, 2, 1, 2, 96, 3, 0, 4, 1, 1, 7, 2, 1, 4, 6, 2, 6, 0, 0, 0, 7, 1, 0, 0, 44, 0, 0, 0};
    public static final int scriptSpawner[] = {0, 2, 1, 2, 1, 1, 0, 0, 2, 6, 0, 0, 5, 7, 0, 0, 98, 3, 1, 2, 96, 4, 0, 4};
    public static final int scriptHunter[] = {0, 1, 0, 0, 99, 2, 0, 2, 97, 5, 0, 0, 95, 6, 0, 4, 98, 3, 0, 2, 96, 4, 0, 4};
    public static final int scriptGuardPost[] = {0, 2, 0, 0, 2, 3, 0, 0, 1, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 5, 8, 0, 0};
    public static final int scriptLastGuardian[] = {0, 0, 0, 0, 1, 1, 2, 6, 2, 2, 0, 2, 3, 3, 1, 2, 4, 3, 1, 2, 5, 3, 14, 2, 7, 6, 0, 0, 10, 4, 8, 2, 97, 5, 0, 24, 97, 14, 0, 0, 8, 15, 0, 4, 7, 17, 6, 2, 9, 15, 0, 4, 2, 2, 5, 2, 6, 0, 0, 0, 11, 16, 8, 2, 12, 7, 6, 0, 12, 8, 6, 0, 12, 9, 6, 0, 12, 10, 6, 0, 44, 0, 0, 0};
    /**
     * Five (x, y) pixel spots relative to the camera where the last guardian can reappear; it
     * picks one with random(0, 4) * 2.
     */
    static final int blinkSpots[] = {25, 130, 50, 140, 120, 170, 170, 100, 195, 110};
    /**
     * Route index into GameUtil.routeTable[routeId]; -1 means the actor is not following a route.
     */
    int pathIndex = -1;
    /**
     * Current keyframe in the route; updateRoute walks it forward or back to match
     * GameUtil.routeStep.
     */
    int pathStep = 0;
    /**
     * Flags byte of the current route keyframe: 1 faces left, 2 makes helper attacks skip this
     * actor, 4 hides it in paint and 8 raises cueRate for type 6.
     */
    int routeFlags;

    private Actor spawnNear(int type, int subType, boolean facing, int offsetX, int offsetY) {
        // Mirrors only the x offset when facing left, so an offset of 2560 puts the new actor 10
        // pixels behind a left-facing parent and 10 pixels ahead of a right-facing one.
        return spawnActor(type, subType, posX + (facing ? -offsetX : offsetX), posY + offsetY, facing);
    }

    static Actor spawnActor(int type, int subType, int x, int y, boolean facing) {
        // The subType argument is used as the starting animation frame, not stored; the field is
        // set to 16, and initByType runs after the frame is set so that type setup can branch on
        // frame.
        Actor actor = GameUtil.allocActor(-1, true);
        actor.posX = x;
        actor.posY = y;
        actor.type = type;
        actor.animSet = GameUtil.spriteSets[type];
        actor.facingLeft = facing;
        actor.subType = 16;
        if (subType != -1) {
            actor.applyAnimation(subType);
        }
        actor.initByType();
        return actor;
    }

    private int advanceFrame() {
        // Counts this tick; once frameTick reaches frameLength, the next step is loaded and
        // frameTick goes back to 0. For example, a step of length 3 shows for 3 ticks before the
        // step changes.
        if (frameTick >= 0) {
            frameTick++;
        }
        if (this == player) {
            playerTicks++;
        }
        if (frameTick < frameLength) {
            return frameId;
        }
        frameStep++;
        // At the end of the animation, flags bit 4 holds the last step, while otherwise the
        // animation loops to step 0; in both cases frameEnded is raised for the state logic.
        if (frameStep >= animSet.animLengths[frame]) {
            if ((flags & 4) == 0) {
                frameStep = 0;
            } else {
                frameStep--;
            }
            frameEnded = true;
        }
        frameTick = 0;
        loadFrame();
        return frameId;
    }

    private void loadFrame() {
        // animFrames stores pairs per step, so step s uses entries 2s (frame id) and 2s+1
        // (duration). Bytes are signed, so an id read as -3 becomes 253.
        frameId = animSet.animFrames[frame][frameStep << 1];
        if (frameId < 0) {
            frameId += 256;
        }
        frameLength = animSet.animFrames[frame][(frameStep << 1) + 1];
    }

    private static int clearBits(int mask, int value) {
        // Masks the clear to the low 30 bits, so bits 30 and 31 of value are kept; clearBits(3,
        // 0x1F) gives 0x1C.
        return value & ~(mask & 0x3fffffff);
    }

    final boolean reset() {
        // On map 15 a guard post being removed hands its anchor slot to another live type-5 actor
        // with the same state, so warpToTarget keeps a destination for that direction.
        if (type == 5 && state >= 0 && state < 4 && GameUtil.mapId == 15 && anchors[state] == this) {
            anchors[state] = null;
            short next;
            for (int link = GameUtil.headActor; link >= 0; link = next) {
                next = GameUtil.nextLink[link];
                Actor candidate;
                if ((candidate = GameUtil.actors[link]) != this && candidate.type == 5 && candidate.state == state) {
                    anchors[state] = candidate;
                    break;
                }
            }
        }
        // Clears the per-life fields but leaves slot, spawnId, position and frame alone; claimWith
        // sets spawnId before calling this, and the caller frees the slot separately.
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        subType = -1;
        maxAccelX = 0;
        maxAccelY = 0;
        originX = 0;
        routeFlags = 0;
        flags = 0;
        statusFlags = 0;
        params = null;
        animSet = null;
        state = -1;
        scriptData = null;
        prevState = 0;
        child = null;
        collisionFlags = 0;
        health = 0;
        stamina = 0;
        attack = 0;
        defense = 0;
        ageTicks = 0;
        idleTicks = 0;
        // 99 is a sentinel that matches no helper bonus.
        weakness = 99;
        resistance = 99;
        bonus = 0;
        damageShown = 0;
        // 12 hides the damage popup, which paint only draws while hitTicks < 12.
        hitTicks = 12;
        pathIndex = -1;
        // type -1 makes initByType's variant step and other type checks treat the actor as empty.
        type = -1;
        variant = 0;
        return true;
    }

    private void applyAnimation(int anim) {
        setFrame(anim);
    }

    final void setFrame(int newFrame) {
        // Restarts the animation at step 0, clears frameEnded, and loads the motion for that shape
        // so that a state change also sets its speed.
        frameEnded = false;
        frame = newFrame;
        frameStep = 0;
        frameTick = 0;
        if (this == player) {
            playerTicks = 0;
        }
        loadFrame();
        // The helper and types 39, 41 and 42 skip loadMotion, so their velocity is kept across
        // frame changes rather than replaced from the shape table.
        if (this != helper && type != 39 && type != 41 && type != 42) {
            loadMotion();
        }
    }

    private static int[] loadStats(int code) {
        int tableIndex;
        int shape;
        // Codes arrive as signed bytes, so -1 becomes 255.
        if (code < 0) {
            code += 256;
        }
        tableIndex = 2;
        int[] stats = new int[4];
        // Code 0 means an empty slot and yields four zeros.
        if (code == 0) {
            return stats;
        }
        // Code ranges map onto sprite sets: below 20 to set 3, 20 to 39 to set 2 (minus 20), 40 to
        // 59 to set 1 (minus 40), 60 to 74 to set 42 (minus 64), 75 to 99 to set 42 (minus 72),
        // 100 to 129 to set 41 (minus 101) and 130 to 149 to set 41 (minus 110). For example, 25
        // reads entry 5 of set 2 and 105 reads entry 4 of set 41.
        if (code < 20) {
            tableIndex = 3;
        } else if (code >= 20 && code < 40) {
            code -= 20;
            tableIndex = 2;
        } else if (code < 60) {
            code -= 40;
            tableIndex = 1;
        } else if (code < 75) {
            code -= 64;
            tableIndex = 42;
        } else if (code < 100) {
            code -= 72;
            tableIndex = 42;
        } else if (code < 130 && code >= 100) {
            code -= 101;
            tableIndex = 41;
        } else if (code < 150 && code >= 130) {
            code -= 110;
            tableIndex = 41;
        }

        // The stats are the four words of that entry's shape record, each shifted right 8, the
        // same record loadMotion reads as velocities.
        shape = GameUtil.spriteSets[tableIndex].animShapes[code];
        stats[1] = GameUtil.spriteSets[tableIndex].shapeTable[(shape << 2) + 1] >> 8;
        stats[3] = GameUtil.spriteSets[tableIndex].shapeTable[(shape << 2) + 3] >> 8;
        stats[0] = GameUtil.spriteSets[tableIndex].shapeTable[shape << 2] >> 8;
        stats[2] = GameUtil.spriteSets[tableIndex].shapeTable[(shape << 2) + 2] >> 8;
        return stats;
    }

    /**
     * Reads a 4-value record from skillRecords. Records are grouped 5 per skill and chosen by
     * the current upgrade level, which starts at 1. Example: skill 2 at upgrade 3 reads from
     * entry (1*20)+(2*4) = 28.
     */
    private void loadSkillStats(int skill) {
        int entry;
        // A negative upgrade level leaves the projectile's stats from the previous skill
        // untouched.
        if (GameUtil.upgradeLevels[skill - 1] >= 0) {
            // Skills 7 and up use a different record layout: attack is taken from +2 and stamina is
            // divided by 10. useCooldown is not touched.
            if (skill >= 7) {
                entry = ((skill - 1) * 4 * 5) + ((GameUtil.upgradeLevels[skill - 1] - 1) * 4);
                attack = skillRecords[entry + 2];
                stamina = skillRecords[entry + 1] / 10;
                weaponPower = skillRecords[entry + 3];
            } else {
                entry = ((skill - 1) * 4 * 5) + ((GameUtil.upgradeLevels[skill - 1] - 1) * 4);
                attack = skillRecords[entry];
                stamina = skillRecords[entry + 1];
                useCooldown = skillRecords[entry + 2];
                cooldownMax = useCooldown;
                weaponPower = skillRecords[entry + 3];
            }
        }
    }

    private int getFrameExtent(int index) {
        // Gives the high byte of shape word 3 as 0 to 255; rememberPickup uses it as the pickup's
        // code.
        byte shape = animSet.animShapes[index];
        return animSet.shapeTable[(shape << 2) + 3] >> 8 & 0xff;
    }

    private void loadMotion() {
        // Shape words 0 to 3 are velX, velY, accelX and accelY; the x pair is negated when facing
        // left so that the shape data is written for a right-facing actor.
        byte shape = animSet.animShapes[frame];
        // Flags 16 and 8 keep the current y and x motion, for example to keep a jump arc while the
        // frame changes.
        if ((flags & 16) == 0) {
            velY = animSet.shapeTable[(shape << 2) + 1];
            accelY = animSet.shapeTable[(shape << 2) + 3];
        }
        if ((flags & 8) == 0) {
            velX = animSet.shapeTable[shape << 2];
            if (facingLeft) {
                velX = -velX;
            }
            accelX = animSet.shapeTable[(shape << 2) + 2];
            if (facingLeft) {
                accelX = -accelX;
            }
        } else {
            accelX = 0;
        }
    }

    public final void initByType() {
        // A per-type image, when present, replaces the shared sprite set's image, so later actors
        // of other types that share the set draw with whichever image was installed last.
        if (GameUtil.typeImages[type] != null) {
            animSet.image = GameUtil.typeImages[type];
        }
        switch (type) {
            case 0:
                // Creating a type-0 actor makes it the player, so any later type-0 spawn replaces
                // the player reference.
                player = this;
                scriptData = scriptPlayer;
                initPlayer();
                break;

            case 1:
            case 2:
            case 3:
                scriptData = scriptHelper;
                changeState(0);
                break;

            case 4:
                scriptData = scriptItem;
                changeState(0);
                break;

            case 5:
                scriptData = scriptGuardPost;
                initGuardPost();
                break;

            case 6:
                initTrigger();
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 31:
            case 32:
                scriptData = scriptEnemy;
                initEnemy();
                // Level-placed enemies (spawnId above 0) get actorFlags bit 0x10, and one with
                // params[7] > 0 becomes the focus actor whose death runs the burst and unlock
                // sequence.
                if (spawnId > 0) {
                    GameUtil.actorFlags[spawnId] |= 0x10;
                    if (params[7] > 0) {
                        focus = this;
                        GameUtil.notifyFocus(-1);
                    }
                }
                break;

            case 16:
            case 17:
                scriptData = scriptSpawner;
                initSpawner();
                break;

            case 22:
            case 23:
                scriptData = scriptHunter;
                initHunter();
                if (spawnId > 0) {
                    GameUtil.actorFlags[spawnId] |= 0x10;
                }
                break;

            case 24:
            case 29:
            case 30:
                scriptData = scriptGuard;
                initGuard();
                if (spawnId > 0) {
                    GameUtil.actorFlags[spawnId] |= 0x10;
                }
                break;

            case 26:
            case 27:
            case 28:
                scriptData = scriptSummoner;
                initSummoner();
                if (spawnId > 0) {
                    GameUtil.actorFlags[spawnId] |= 0x10;
                    if (params[7] > 0) {
                        focus = this;
                        GameUtil.notifyFocus(-1);
                    }
                }
                break;

            case 33:
                scriptData = scriptLastGuardian;
                initLastGuardian();
                if (spawnId > 0) {
                    GameUtil.actorFlags[spawnId] |= 0x10;
                }
                break;

            case 39:
            case 41:
            case 42:
                // Pickup types remove themselves at once if this room's pickup table already lists
                // them.
                rememberPickup();
                break;

            case 46:
                checkTreasure();
                break;
        }
        // For sprite sets with type bit 4, map-placed actors take their palette or variant from
        // params[13] unless one is already set. Actors created at runtime always use variant 0.
        if (type != -1 && (SpriteData.typeBits[type] & 4) != 0) {
            if (variant == 0 && spawnId >= 0) {
                variant = params[13];
            } else if (spawnId < 0) {
                variant = 0;
            }
        }
    }

    final boolean claimWith(int slotIndex, int spawn) {
        // A slot of 0 or more means the actor is live, so claiming it again fails and the caller
        // must find another.
        if (slot >= 0) {
            return false;
        }
        spawnId = spawn;
        reset();
        if (spawn >= 0) {
            // map-placed actors read their setup from the level data
            loadFromBytes(GameUtil.actorData, GameUtil.actorOffsets[spawn]);
        }
        slot = slotIndex;
        return true;
    }

    private void loadFromBytes(byte[] data, int offset) {
        // Record layout: 2 skipped bytes, type, frame, 4 flag bytes (bit 1 facing left, bit 2
        // vertical flip), subType, a byte count halved to a number of params, x and y in pixels, 8
        // skipped bytes, then the params as 2-byte values. A count byte of 28 gives 14 params.
        offset += 2;
        type = data[offset++];
        animSet = GameUtil.spriteSets[type];
        frame = data[offset++];
        int flagBits = GameUtil.readUnsigned(data, offset, 4);
        offset += 4;
        facingLeft = (flagBits & 1) != 0;
        flipY = (flagBits & 2) != 0;
        subType = data[offset++];
        int count = data[offset++] >> 1;
        params = new short[count];
        // Pixels are shifted into 8.8, so a stored x of 100 becomes 25600, and originX keeps that
        // spawn x for patrol ranges.
        posX = GameUtil.readUnsigned(data, offset, 2) << 8;
        originX = posX;
        offset += 2;
        posY = GameUtil.readUnsigned(data, offset, 2) << 8;
        offset += 2;
        offset += 8;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                params[i] = (short) GameUtil.readUnsigned(data, offset, 2);
                offset += 2;
            }
        }
        // setFrame runs last so that loadMotion can use facingLeft, which was set above, to mirror
        // the shape's velocities.
        setFrame(frame);
    }

    /**
     * kind 0 gives the body rect and kind 1 the attack rect, both from the frame's 8 shorts in
     * frameRects, mirrored to match flips and shifted to world pixels. kind 2 gives the
     * level-placed trigger rect for spawnId. The rect is filled in place and returned.
     */
    final short[] getHitRect(int kind, short[] rect) {
        // frameRects holds 8 shorts per frame: the body rect first and then the attack rect.
        int i = frameId << 3;
        try {
            if (kind != 2) {
                try {
                    if (animSet == null) {
                        return null;
                    }
                    // A bad index is caught here and the flips and offset are applied to whatever
                    // the rect already held.
                    System.arraycopy(animSet.frameRects, i + (kind == 0 ? 0 : 4), rect, 0, 4);
                } catch (Exception e) {
                }
                // Mirroring swaps and negates the edges: a rect from -4 to 6 becomes -6 to 4,
                // keeping left below right.
                if (facingLeft) {
                    short swap = rect[0];
                    rect[0] = (short) -rect[2];
                    rect[2] = (short) -swap;
                }
                if (flipY) {
                    short swap = rect[1];
                    rect[1] = (short) -rect[3];
                    rect[3] = (short) -swap;
                }
                // Adds the actor's pixel position, so the rect is in world pixels.
                GameUtil.offsetRect(rect, posX >> 8, posY >> 8);
                return rect;
            }
            // Trigger rects are stored already in world pixels, four shorts per spawnId.
            System.arraycopy(GameUtil.spawnRects, spawnId << 2, rect, 0, 4);
            return rect;
        } catch (Exception e) {
            return rect;
        }
    }

    private boolean overlapsRect(short[] rect) {
        // A zero-size rect never overlaps anything; many callers rely on this to treat frames
        // without a hit box as inactive.
        if (rect[0] == rect[2] && rect[1] == rect[3]) {
            return false;
        }
        // Leaves this actor's body rect in tmpRect; callers read it afterwards, for example for
        // the top of a platform or the popup height.
        getHitRect(0, tmpRect);
        // Strict comparisons mean rects that only touch at an edge do not overlap.
        if (tmpRect[0] < rect[2] && tmpRect[1] < rect[3] && tmpRect[2] > rect[0] && tmpRect[3] > rect[1]) {
            return true;
        }
        return false;
    }

    final boolean release() {
        // Returns false when the slot was already free, leaving the actor unchanged apart from
        // dropping animSet.
        if (animSet != null) {
            animSet = null;
        }
        if (slot < 0) {
            return false;
        }
        slot = -1;
        return true;
    }

    /**
     * One logic tick. Nothing runs after level end or in modes 2 and 4. While the player is
     * flashing (variant != 0), only the player and type-37 effects update.
     */
    public final void update() {
        if (GameUtil.levelDone || gameMode == 4 || gameMode == 2 || (player.variant != 0 && this != player && type != 37)) {
            return;
        }
        // The animation advances before the type logic, so frameEnded seen by the update routine
        // refers to this tick.
        advanceFrame();
        switch (type) {
            case 0:
                updatePlayerInput();
                break;

            case 2:
                updateHelper();
                break;

            case 4:
                updateItemActor();
                break;

            case 5:
                updateGuardPost();
                break;

            case 6:
                updateSwitchState();
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 31:
            case 32:
                updateEnemy();
                // The cooldown counter rises after the state logic, so an enemy whose state 99
                // cleared it starts the next tick at 1.
                idleTicks++;
                break;

            case 16:
            case 17:
                updateSpawner();
                break;

            case 22:
            case 23:
                updateHunter();
                idleTicks++;
                break;

            case 24:
            case 29:
            case 30:
                updateGuard();
                idleTicks++;
                break;

            case 26:
            case 27:
            case 28:
                updateSummoner();
                break;

            case 33:
                updateLastGuardian();
                break;

            case 37:
                updateFollower();
                break;

            case 39:
            case 41:
            case 42:
                updatePickup();
                break;

            case 45:
                if (frame >= 3 && frame <= 20) {
                    tryUseItem();
                }
                break;

            case 46:
                updateDoor();
                break;

            case 47:
                moveAndCollide();
                break;
        }
        // Both counters rise even on ticks where the state changed, so a fresh state reads
        // ageTicks 1 on its first full update.
        ageTicks++;
        hitTicks++;
    }

    public final void paint(Graphics g) {
        // The first tick of player frame 47 starts a 6-tick screen shake, on the draw side.
        if (this == player && variant == 0 && frame == 47 && playerTicks == 0) {
            GameUtil.shakeTicks = 6;
        }
        if (type != 5 && type != 6 && (routeFlags & 4) == 0) {
            // For sprite types with bit 4, variants 1 and 2 are drawn for the first two ticks
            // after a hit to make a flash, then the actor's own variant returns.
            if ((SpriteData.typeBits[type] & 4) != 0) {
                if (hitTicks < 2) {
                    if (hitTicks == 0) {
                        animSet.drawTo(1, frameId, (posX >> 8) - GameUtil.camX, (posY >> 8) - GameUtil.camY, facingLeft, flipY, g);
                    } else if (hitTicks == 1) {
                        animSet.drawTo(2, frameId, (posX >> 8) - GameUtil.camX, (posY >> 8) - GameUtil.camY, facingLeft, flipY, g);
                    }
                } else {
                    animSet.drawTo(variant, frameId, (posX >> 8) - GameUtil.camX, (posY >> 8) - GameUtil.camY, facingLeft, flipY, g);
                }
            } else if ((type != 42 || spawnId >= 0 || ageTicks <= 150 || GameUtil.globalTick % 2 != 0) && (type != 4 || state != 3 || player.state == 0)) {
                animSet.drawTo(variant, frameId, (posX >> 8) - GameUtil.camX, (posY >> 8) - GameUtil.camY, facingLeft, flipY, g);
            }
        }
        // Other actors' numbers rise 2 pixels per tick after tick 4, so at hitTicks 8 the popup is
        // 8 pixels above hitY; the player's number uses style 3 or 4 and stays in place.
        if (hitTicks < 12) {
            getHitRect(0, viewRect);
            if (this != player) {
                if (hitTicks > 3) {
                    GameUtil.drawPopup(damageShown, 5, hitX - GameUtil.camX, hitY - GameUtil.camY - ((hitTicks - 4) * 2), 1);
                } else {
                    GameUtil.drawPopup(damageShown, 6, hitX - GameUtil.camX, hitY - GameUtil.camY - 1, 1);
                }
            } else {
                if (hitTicks == 1 || hitTicks > 4) {
                    GameUtil.drawPopup(damageShown, 3, hitX - GameUtil.camX, hitY - GameUtil.camY, 1);
                } else {
                    GameUtil.drawPopup(damageShown, 4, hitX - GameUtil.camX, (hitY + 1) - GameUtil.camY, 1);
                }
            }
        }
        // In mode 0 on maps 15 and 30, each paint call also advances the animation one extra step
        // while the player is not flashing.
        if (gameMode == 0 && (GameUtil.mapId == 15 || GameUtil.mapId == 30) && player.variant == 0) {
            advanceFrame();
        }
    }

    private void moveAndCollide() {
        // Reads the body rect in pixels; a zero-size rect turns off gravity, tile sweeps and
        // ground snapping below.
        getHitRect(0, viewRect);
        // Gravity adds 768 per tick while velY is below 1792 and nothing else drives y; for
        // example, 1536 becomes 2304, after which no more gravity is added.
        if (!GameUtil.scripted && (flags & 128) == 0 && (collisionFlags & 1) == 0 && (statusFlags & 2) != 0 && viewRect[0] != viewRect[2] && viewRect[1] != viewRect[3] && accelY == 0 && velY < 1792) {
            velY += 768;
        }
        // dirX and dirY pick the leading rect edge: index 2 (right) or 0 (left), and 3 (bottom) or
        // 1 (top).
        int dirX = velX >= 0 ? 2 : 0;
        int dirY = velY >= 0 ? 3 : 1;
        int dx = 0;
        int dy = 0;
        byte[] tiles = new byte[4];
        collisionFlags = 0;
        // The sub-pixel fraction moves into dx or dy and the position is cut to a whole pixel, so
        // fractions carry. For example, posX 0x1280 with velX 0x100 gives dx 0x180 and posX
        // 0x1200.
        if (velX != 0) {
            dx = (posX & 0xff) + velX;
            posX &= ~0xff;
        }
        if (velY != 0) {
            dy = (posY & 0xff) + velY;
            posY &= ~0xff;
        }
        // posY is briefly pinned to the rect bottom for the slope probes and restored from savedY
        // before dy is added.
        int savedY = posY;
        if (viewRect[3] != posY >> 8 && type != 4) {
            posY = viewRect[3] << 8;
        }
        short[] rectNew = new short[4];
        // Projected rect in pixels after the raw move, used as the target of the tile sweep.
        rectNew[0] = (short) (viewRect[0] + (dx >> 8));
        rectNew[1] = (short) (viewRect[1] + (dy >> 8));
        rectNew[2] = (short) (viewRect[2] + (dx >> 8));
        rectNew[3] = (short) (viewRect[3] + (dy >> 8));
        // The tile sweep runs only for moving actors whose type has typeBits bit 1 or flags bit
        // 64, with a non-empty rect and flags 32 and 128 clear.
        if ((velY != 0 || velX != 0) && ((SpriteData.typeBits[type] & 1) != 0 || (flags & 64) != 0) && (flags & 32) == 0 && viewRect[0] != viewRect[2] && viewRect[1] != viewRect[3] && (flags & 128) == 0) {
            // edgeX0 and edgeY0 are the leading pixel column and row, and edgeX1 and edgeY1 the
            // trailing ones; for example, moving right with a rect from 10 to 20 gives 19 as
            // leading and 10 as trailing. Shifting by 4 turns pixels into 16-pixel tile indices.
            int halfX = dirX >> 1;
            int halfY = dirY >> 1;
            int edgeX0 = viewRect[dirX] - halfX;
            int edgeY0 = viewRect[dirY] - halfY;
            int edgeX1 = viewRect[2 - dirX] - 1 + halfX;
            int edgeY1 = viewRect[4 - dirY] - 1 + halfY;
            short rectX = rectNew[dirX];
            short rectY = rectNew[dirY];
            int tileX0 = edgeX0 >> 4;
            int tileX1 = edgeX1 >> 4;
            int tileRectX = rectX >> 4;
            int tileY0 = edgeY0 >> 4;
            int tileY1 = edgeY1 >> 4;
            int tileRectY = rectY >> 4;
            int stepX = dirX - 1;
            int stepY = dirY - 2;
            int hitTileX = 0;
            int hitTileY = 0;
            // If the move stays in the same tile row, the sweep starts from the leading column,
            // otherwise from the trailing one; the same holds for rows.
            int sameRow = (tileY0 == tileRectY ? 1 : 0);
            int sameCol = (tileX0 == tileRectX ? 1 : 0);
            int endX = tileRectX + stepX;
            int endY = tileRectY + stepY;
            int flagCornerHit = 0;
            // scan the swept tiles for the first solid one
            for (int tx = sameRow != 0 ? tileX0 : tileX1; tx != endX; tx += stepX) {
                for (int ty = sameCol != 0 ? tileY0 : tileY1; ty != endY; ty += stepY) {
                    tiles[0] = (byte) GameUtil.tileAt(tx, ty);
                    if ((tiles[0] & 0xf) == 10) {
                        hitTileX = tx;
                        hitTileY = ty;
                        tx = endX - stepX;
                        // A hit on the far row of the leading edge is marked as a corner hit,
                        // which later resolves as a wall rather than a floor.
                        if (ty == (sameRow != 0 ? tileY1 : tileY0)) {
                            flagCornerHit = 1;
                        }
                        break;
                    }
                }
            }
            if ((tiles[0] & 0xf) == 10) {
                // Pure horizontal move: if the tile edge is farther than one step away the full
                // step is taken, otherwise the actor stops one pixel short. For example, a leading
                // edge at pixel 47 against a solid tile starting at 48 gives dx 0 and sets flag 4.
                if (velY == 0 && velX != 0) {
                    int edgeXPos;
                    if (velX > 0) {
                        edgeXPos = hitTileX << 12;
                    } else {
                        edgeXPos = hitTileX + 1 << 12;
                    }
                    if (Math.abs(edgeXPos - (viewRect[dirX] << 8)) > Math.abs(velX)) {
                        dx = velX;
                    } else {
                        dx = edgeXPos - (viewRect[dirX] + stepX << 8);
                        if (velX >= 0) {
                            collisionFlags |= 4;
                        } else {
                            collisionFlags |= 8;
                        }
                    }
                } else if (velX == 0 && velY != 0) {
                    // Pure vertical move, resolved the same way against the tile's top or bottom,
                    // setting the floor (16) or ceiling (32) flag.
                    int edgeYPos;
                    if (velY > 0) {
                        edgeYPos = hitTileY << 12;
                    } else {
                        edgeYPos = hitTileY + 1 << 12;
                    }
                    if (Math.abs(edgeYPos - (viewRect[dirY] << 8)) > Math.abs(velY)) {
                        dy = velY;
                    } else {
                        dy = edgeYPos - (viewRect[dirY] + stepY << 8);
                        if (velY >= 0) {
                            collisionFlags |= 16;
                        } else {
                            collisionFlags |= 32;
                        }
                    }
                } else {
                    // Diagonal move: dx and dy first become the distances to the hit tile's near
                    // edges, and the cases below decide which axis the tile blocks.
                    int edgeXPos;
                    if (velX > 0) {
                        edgeXPos = hitTileX * 16 << 8;
                    } else {
                        edgeXPos = (hitTileX + 1) * 16 << 8;
                    }
                    int edgeYPos;
                    if (velY > 0) {
                        edgeYPos = hitTileY * 16 << 8;
                    } else {
                        edgeYPos = (hitTileY + 1) * 16 << 8;
                    }
                    dx = edgeXPos - (viewRect[dirX] + stepX << 8);
                    dy = edgeYPos - (viewRect[dirY] + stepY << 8);
                    // Both distances cover the full step, so the hit tile lies past this tick's
                    // move and nothing is clipped.
                    if (Math.abs(dx) >= Math.abs(velX) && Math.abs(dy) >= Math.abs(velY)) {
                        dx = velX;
                        dy = velY;
                    } else if (Math.abs(dx) >= Math.abs(velX) && ((dx > 0 && velX > 0) || (dx < 0 && velX < 0))) {
                        tiles[0] = (byte) GameUtil.tileAt(hitTileX + stepX, hitTileY);
                        if ((tiles[0] & 0xf) == 10) {
                            if ((dx >= 0 && velX < 0) || (dx <= 0 && velX > 0)) {
                                if (velY > 0) {
                                    tiles[0] = (byte) GameUtil.tileAt(rectNew[dirX] >> 4, hitTileY - 3);
                                    tiles[1] = (byte) GameUtil.tileAt(rectNew[dirX] >> 4, hitTileY - 2);
                                } else {
                                    tiles[0] = (byte) GameUtil.tileAt(rectNew[dirX] >> 4, hitTileY + 3);
                                    tiles[1] = (byte) GameUtil.tileAt(rectNew[dirX] >> 4, hitTileY + 2);
                                }
                                if ((tiles[0] & 0xf) == 10 || (tiles[1] & 0xf) == 10) {
                                    dx = (((rectNew[dirX] / 16) + (velX < 0 ? 1 : 0)) * 16 << 8) - (viewRect[dirX] + stepX << 8);
                                } else {
                                    // Keeps the original slope of the motion: dy 512 with velX 256
                                    // and velY 1024 gives dx 128.
                                    dx = (dy * velX << 8) / velY >> 8;
                                }
                            } else {
                                dx = (dy * velX << 8) / velY >> 8;
                            }
                        } else {
                            dx = velX;
                        }
                        if (velY >= 0) {
                            collisionFlags |= 16;
                        } else {
                            collisionFlags |= 32;
                        }
                    } else if (Math.abs(dy) >= Math.abs(velY) && ((dy > 0 && velY > 0) || (dy < 0 && velY < 0))) {
                        dy = velY;
                        if (velX >= 0) {
                            collisionFlags |= 4;
                        } else {
                            collisionFlags |= 8;
                        }
                    } else if (flagCornerHit != 0) {
                        dy = velY;
                        if (velX >= 0) {
                            collisionFlags |= 4;
                        } else {
                            collisionFlags |= 8;
                        }
                    } else if (((velX > 0 && dx > 0) || (velX < 0 && dx < 0)) && ((velY > 0 && dy > 0) || (velY < 0 && dy < 0))) {
                        if (Math.abs((edgeXPos - posX) / velX) >= Math.abs((edgeYPos - posY) / velY)) {
                            dx = (dy * velX << 8) / velY >> 8;
                            if (velY >= 0) {
                                collisionFlags |= 16;
                            } else {
                                collisionFlags |= 32;
                            }
                        } else {
                            dy = velY;
                            if (velX >= 0) {
                                collisionFlags |= 4;
                            } else {
                                collisionFlags |= 8;
                            }
                        }
                    } else if (((velX < 0 && dx > 0) || (velX > 0 && dx < 0)) && Math.abs(dx) > Math.abs(velX)) {
                        tiles[0] = (byte) GameUtil.cornerTile((viewRect[dirX] << 8) + velX, (viewRect[dirY] + stepY << 8) + dy);
                        if ((tiles[0] & 0xf) == 10) {
                            dx = (dx >> 8) % 16;
                            if (velX >= 0) {
                                collisionFlags |= 4;
                            } else {
                                collisionFlags |= 8;
                            }
                            if (dy < velY && velY > 0) {
                                collisionFlags |= 16;
                            } else if (dy > velY && velY < 0) {
                                collisionFlags |= 32;
                            }
                        } else if (velY > 0) {
                            dx = (dy * velX << 5) / velY >> 5;
                            collisionFlags |= 16;
                        } else {
                            dx = velX;
                            collisionFlags |= 32;
                        }
                    } else if ((velY < 0 && dy > 0) || (velY > 0 && dy < 0)) {
                        if (velY < 0) {
                            tiles[0] = (byte) GameUtil.cornerTile(posX, posY);
                            if ((tiles[0] & 0xf) == 0) {
                                dy = velY;
                                dx = velX;
                                collisionFlags = clearBits(44, collisionFlags);
                            } else {
                                dy = velY;
                                collisionFlags = clearBits(32, collisionFlags);
                            }
                        } else {
                            tiles[0] = (byte) GameUtil.cornerTile(posX, posY + velY);
                            if ((tiles[0] & 0xf) == 10) {
                                collisionFlags |= 16;
                            } else {
                                dy = velY;
                                if (velX >= 0) {
                                    collisionFlags |= 4;
                                } else {
                                    collisionFlags |= 8;
                                }
                            }
                        }
                    } else {
                        if (velY >= 0) {
                            dx = (dy * velX << 8) / velY >> 8;
                        }
                        if (velY > 0) {
                            collisionFlags |= 16;
                        } else {
                            collisionFlags |= 32;
                        }
                    }
                }
                // A floor contact is dropped when neither bottom corner lands on solid tiles after
                // the slide, so the actor can walk off ledges.
                if ((collisionFlags & 16) != 0 && velX != 0) {
                    int checkY = (viewRect[3] << 8) + velY;
                    tiles[0] = (byte) GameUtil.cornerTile((viewRect[2] << 8) + dx, checkY);
                    tiles[1] = (byte) GameUtil.cornerTile((viewRect[0] << 8) + dx, checkY);
                    if ((tiles[0] & 0xf) != 10 && (tiles[1] & 0xf) != 10) {
                        dy = velY;
                        collisionFlags = clearBits(16, collisionFlags);
                    }
                }
                // A ceiling hit while moving sideways checks for a wall 8 pixels below the top
                // edge; with none there, x moves freely and the side flags are cleared.
                if ((collisionFlags & 32) != 0 && velX != 0) {
                    int checkX;
                    if (velX > 0) {
                        checkX = (viewRect[2] << 8) + velX;
                    } else {
                        checkX = (viewRect[0] << 8) + velX;
                    }
                    tiles[0] = (byte) GameUtil.cornerTile(checkX, (viewRect[1] << 8) + dy + 2048);
                    if ((tiles[0] & 0xf) == 10) {
                        if (velX > 0) {
                            collisionFlags |= 4;
                        } else {
                            collisionFlags |= 8;
                        }
                    } else {
                        dx = velX;
                        collisionFlags = clearBits(12, collisionFlags);
                    }
                }
            }
            // Tiles whose low five bits are 0 are slopes, with bit 0x80 giving the direction; the
            // current tile and those 8 pixels above and below the next x are probed.
            tiles[0] = (byte) GameUtil.cornerTile(posX, posY);
            tiles[1] = (byte) GameUtil.cornerTile(posX + velX, posY - 2048);
            tiles[2] = (byte) GameUtil.cornerTile(posX + velX, posY + 2048);
            // slope handling
            if (state != 97 && type != 4 && velY >= 0 && ((tiles[0] & 0x1f) == 0 || (tiles[1] & 0x1f) == 0 || (tiles[2] & 0x1f) == 0)) {
                collisionFlags = clearBits(12, collisionFlags);
                // While walking on the ground, y follows x on 45-degree slopes: dy is plus or
                // minus velX, so velX 512 climbs or drops 2 pixels per tick.
                if (velY == 0 && accelY == 0) {
                    collisionFlags |= 16;
                    int baseY = posY;
                    int nextX;
                    // The next x enters a new tile column, so the slope at the next column decides
                    // whether the actor keeps climbing, steps onto a solid top or lands on a flat
                    // tile one pixel above its edge.
                    if ((nextX = velX + posX) >> 12 != posX >> 12) {
                        tiles[0] = (byte) GameUtil.cornerTile(posX, posY);
                        int upFlag = (tiles[0] & 0x80) != 0 ? 1 : 0;
                        if ((tiles[0] & 0x1f) == 0) {
                            if (upFlag == 0) {
                                tiles[1] = (byte) GameUtil.cornerTile(nextX, baseY - 256 + ((dirX - 1) * 17 << 8));
                            } else {
                                tiles[1] = (byte) GameUtil.cornerTile(nextX, baseY - 256 - ((dirX - 1) * 17 << 8));
                            }
                            if ((tiles[1] & 0x1f) == 0) {
                                if (upFlag != 0) {
                                    dx = velX;
                                    dy = -velX;
                                } else {
                                    dx = velX;
                                    dy = velX;
                                }
                            } else if ((tiles[1] & 0x1f) == 10) {
                                if (upFlag != 0) {
                                    dx = velX;
                                    dy = ((posY >> 12) + 1 - (dirX >> 1) << 12) - 256 - posY;
                                } else {
                                    dx = velX;
                                    dy = ((posY >> 12) + (dirX >> 1) << 12) - 256 - posY;
                                }
                            } else {
                                if (upFlag != 0) {
                                    dx = velX;
                                    dy = (posY >> 12 << 12) - 256 - posY;
                                } else {
                                    dx = velX;
                                    dy = (posY >> 12 << 12) - 256 - posY;
                                }
                            }
                        } else {
                            // On flat ground heading into a slope above or below, dy moves the
                            // actor onto the slope surface at the next x using the offset within
                            // the tile.
                            tiles[0] = (byte) GameUtil.cornerTile(nextX, posY - 2048);
                            tiles[1] = (byte) GameUtil.cornerTile(nextX, posY + 2048);
                            if ((tiles[0] & 0x1f) == 0) {
                                int downFlag;
                                if ((downFlag = (tiles[0] & 0x80) != 0 ? 1 : 0) != 0) {
                                    dx = velX;
                                    if (velX < 0) {
                                        dy = -(velX + ((posX >> 8) % 16 << 8));
                                    } else {
                                        dy = -(velX - (16 - (posX >> 8) % 16 << 8));
                                    }
                                } else {
                                    dx = velX;
                                    if (velX > 0) {
                                        dy = velX - (16 - (posX >> 8) % 16 << 8);
                                    } else {
                                        dy = velX + ((posX >> 8) % 16 << 8);
                                    }
                                }
                            } else if ((tiles[1] & 0x1f) == 0) {
                                int downFlag = (tiles[1] & 0x80) != 0 ? 1 : 0;
                                if (accelY > 0) {
                                    int belowY = posY + 2048;
                                    dx = velX;
                                    if (downFlag == 0) {
                                        dy = (belowY >> 12 << 12) + ((nextX >> 8) % 16 << 8) - posY;
                                    } else {
                                        dy = (belowY >> 12 << 12) + (16 - (nextX >> 8) % 16 << 8) - posY;
                                    }
                                } else if (downFlag != 0) {
                                    dx = velX;
                                    dy = -(velX + ((posX >> 8) % 16 << 8));
                                } else {
                                    dx = velX;
                                    dy = velX - (16 - (posX >> 8) % 16 << 8);
                                }
                            } else {
                                dx = velX;
                            }
                        }
                    } else {
                        // Staying inside one tile column: a slope here or just below keeps the
                        // 45-degree motion.
                        tiles[0] = (byte) GameUtil.cornerTile(nextX, posY - 2048);
                        int upFlag = (tiles[0] & 0x80) != 0 ? 1 : 0;
                        tiles[1] = (byte) GameUtil.cornerTile(posX, posY + 2048);
                        if ((tiles[0] & 0x1f) == 0 || (tiles[1] & 0x1f) == 0) {
                            if ((tiles[1] & 0x1f) == 0) {
                                upFlag = (tiles[1] & 0x80) != 0 ? 1 : 0;
                            }
                            if (upFlag != 0) {
                                dx = velX;
                                dy = -velX;
                            } else {
                                dx = velX;
                                dy = velX;
                            }
                        }
                    }
                } else if (velY > 0) {
                    // While falling, a slope 8 pixels below lands the actor on the slope surface
                    // at the next x and marks a floor contact.
                    int nextX = posX + velX;
                    int nextY = posY + 2048;
                    tiles[0] = (byte) GameUtil.cornerTile(nextX, nextY);
                    int upFlag = (tiles[0] & 0x80) != 0 ? 1 : 0;
                    if ((tiles[0] & 0x1f) == 0) {
                        dx = velX;
                        if (upFlag == 0) {
                            dy = (nextY >> 12 << 12) + ((nextX >> 8) % 16 << 8) - posY;
                        } else {
                            dy = (nextY >> 12 << 12) + (16 - (nextX >> 8) % 16 << 8) - posY;
                        }
                        collisionFlags |= 16;
                    }
                }
                // The resolved landing spot sets the floor flag if it is a slope or a solid tile.
                tiles[0] = (byte) GameUtil.cornerTile(posX + dx, posY + dy);
                if ((tiles[0] & 0x1f) == 0) {
                    collisionFlags |= 16;
                } else if ((tiles[0] & 0x1f) == 10) {
                    collisionFlags |= 16;
                }
                // A vertical correction of more than 8 pixels in either direction also counts as
                // floor contact.
                if (0 < dy && dy > 2048) {
                    collisionFlags |= 16;
                } else if (dy < 0 && dy < -2048) {
                    collisionFlags |= 16;
                }
            }
        }
        // Recomputes the rect with the resolved move for the actor-to-actor checks.
        rectNew[0] = (short) (viewRect[0] + (dx >> 8));
        rectNew[1] = (short) (viewRect[1] + (dy >> 8));
        rectNew[2] = (short) (viewRect[2] + (dx >> 8));
        rectNew[3] = (short) (viewRect[3] + (dy >> 8));
        // Only actors with tile collision and a body rect, and without flags bit 1, take part in
        // platforms and blocking.
        if (viewRect[0] != viewRect[2] && viewRect[1] != viewRect[3] && (flags & 1) == 0 && (SpriteData.typeBits[type] & 1) != 0) {
            int link = GameUtil.headActor;
            while (link >= 0) {
                short next = GameUtil.nextLink[link];
                Actor other;
                if ((other = GameUtil.actors[link]) != this && (other.flags & 1) == 0) {
                    // Type-7 actors, and hunters against other hunters, act as platforms: a
                    // falling actor is placed one pixel into the other's top and gets flags 1, 16
                    // and 128, with x scaled to keep the motion's ratio.
                    if ((other.type == 7 || (type == 22 || type == 23) && (other.type == 22 || other.type == 23)) && other.overlapsRect(rectNew) && velY >= 0
                            && posY <= tmpRect[1] + 1 << 8) {
                        dy = (tmpRect[1] + 1 << 8) - posY;
                        if (velY == 0) {
                            if ((viewRect[2] << 8) + dx >= tmpRect[0] << 8 && (viewRect[0] << 8) + dx <= tmpRect[2] << 8) {
                                collisionFlags |= 0x91;
                            }
                        } else {
                            if ((collisionFlags & 0xc) == 0) {
                                dx = velX * dy / velY;
                            } else if (Math.abs(dx) > Math.abs(velX * dy / velY)) {
                                dx = velX * dy / velY;
                            }
                            collisionFlags |= 0x91;
                        }
                    }
                    // Level actors with actorFlags 0x80 act as walls; the player in frame 37
                    // passes through them. The step is cut so that the edge stops one pixel inside
                    // and the side flag is set.
                    if (other.spawnId >= 0 && (GameUtil.actorFlags[other.spawnId] & 0x80) != 0 && (this != player || player.frame != 37) && other.overlapsRect(rectNew)) {
                        if (viewRect[2] <= tmpRect[0] + 1 && velX > 0) {
                            if ((dx = tmpRect[0] + 1 - viewRect[2] << 8) > velX) {
                                dx = velX;
                            } else {
                                collisionFlags |= 4;
                            }
                        } else if (viewRect[0] >= tmpRect[2] - 1 && velX < 0) {
                            if ((dx = tmpRect[2] - 1 - viewRect[0] << 8) < velX) {
                                dx = velX;
                            } else {
                                collisionFlags |= 8;
                            }
                        }
                    }
                }
                link = next;
            }
        }
        // Type 47 damages the player by a third of the player's max health on attack-rect contact,
        // so maxHealth 90 gives a hit of 30.
        if (type == 47 && !GameUtil.scripted) {
            getHitRect(1, viewRect);
            if (player.overlapsRect(viewRect)) {
                player.applyHit(maxHealth / 3, 0, this);
            }
        } else if (type >= 8 && type <= 33 && state != 96 && player.state != 33 && player.state != 42) {
            getHitRect(0, viewRect);
            if (player.overlapsRect(viewRect)) {
                // hurtTicks <= 13 is the player's invulnerability window after a hit.
                if (hurtTicks > 13) {
                    if (posX > player.posX && player.state != 34) {
                        player.facingLeft = false;
                    } else if (player.state != 34) {
                        player.facingLeft = true;
                    }
                    if (type == 26) {
                        player.applyHit(attack, 1, this);
                    } else {
                        player.applyHit(attack, 0, this);
                    }
                }
                // An enemy in state 97 that touches the player switches to its recovery record: 16
                // for type 32, 15 for types 20 and 21, 7 for other types, and state 3 for hunters.
                if (97 == state && type != 18 && type != 19 && type != 33) {
                    if (type != 22 && type != 23) {
                        if (type != 21 && type != 20) {
                            if (type == 32) {
                                changeStateSilent(16);
                                return;
                            }
                            changeStateSilent(7);
                            return;
                        }
                        changeStateSilent(15);
                        return;
                    }
                    changeState(3);
                    return;
                }
            }
            // The attack rect of an enemy in state 95, 97 or 99 hurts the player too, with the
            // same facing and recovery rules.
            if ((state == 97 || state == 99 || state == 95) && player.state != 33 && player.state != 42) {
                getHitRect(1, viewRect);
                if (player.overlapsRect(viewRect)) {
                    if (hurtTicks > 13) {
                        if (posX > player.posX) {
                            player.facingLeft = false;
                        } else {
                            player.facingLeft = true;
                        }
                        player.applyHit(attack, 0, this);
                    }
                    if (97 == state && type != 18 && type != 19 && type != 33) {
                        if (type != 22 && type != 23) {
                            changeState(7);
                            return;
                        }
                        changeState(3);
                        return;
                    }
                }
            }
        } else if ((this == helper && state == 1) || (type == 4 && (state == 1 || state == 2 || state == 6))) {
            getHitRect(1, viewRect);
            if (viewRect[0] != viewRect[2]) {
                int link = GameUtil.headActor;
                while (link >= 0) {
                    short next = GameUtil.nextLink[link];
                    Actor other = GameUtil.actors[link];
                    link = next;
                    // Targets are skipped when routeFlags has bit 2, when they are not types 8 to
                    // 33, when they are in states 97 or 98, when they have no health, when they
                    // were hit 2 ticks ago or less, or when they have no body rect.
                    if ((other.routeFlags & 2) != 0 || other.type < 8 || other.type > 33 || other.state == 98 || other.state == 97 || other.health <= 0 || other.hitTicks <= 2
                            || !other.overlapsRect(viewRect) || tmpRect[0] == tmpRect[2]) {
                        continue;
                    }
                    if (this == helper) {
                        // The helper's bonus matched against an enemy's weakness or resistance
                        // gives 5/4 or 3/4 damage. Example: attack 40 gives 50 or 30.
                        if (bonus == other.weakness && bonus != 0) {
                            other.takeDamage((player.attack * 5) / 4, 0);
                            continue;
                        }
                        if (bonus == other.resistance && bonus != 0) {
                            other.takeDamage((player.attack * 3) / 4, 0);
                            continue;
                        }
                        try {
                            other.takeDamage(player.attack, 0);
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    // Item shots deal attackPower plus the shot's own attack; a frame-2 shot moves
                    // to state 15 after a hit, and a frame-6 shot to state 13 unless
                    // upgradeLevels[6] is 4 or more, in which case it passes through.
                    other.takeDamage(attackPower + attack, 1);
                    if (frame == 2) {
                        changeState(15);
                        continue;
                    }
                    if (frame == 6 && GameUtil.upgradeLevels[6] < 4) {
                        changeState(13);
                    }
                }
            }
        }
        // Flags bit 32 freezes the actor: no movement and no acceleration.
        if ((flags & 32) == 0) {
            posX += dx;
            // posY goes back to its value before the rect-bottom pin, and then the resolved dy is
            // added.
            posY = savedY;
            posY += dy;
            velX += accelX;
            velY += accelY;
            // Fall speed is capped at 4096, 16 pixels per tick; a player reaching it is marked for
            // a hard landing.
            if (velY > 4096) {
                velY = 4096;
                if (this == player) {
                    playerFlags |= 4;
                }
            }
        }
        getHitRect(0, viewRect);
        // After the move, a non-item actor that is not moving vertically is snapped onto the
        // ground below.
        if (type != 4 && velY == 0 && viewRect[0] != viewRect[2] && viewRect[1] != viewRect[3] && (flags & 128) == 0 && (collisionFlags & 1) == 0 && ((SpriteData.typeBits[type] & 1) != 0 || (flags & 64) != 0)) {
            tiles[0] = (byte) GameUtil.cornerTile(posX, posY);
            if ((collisionFlags & 16) == 0 && (tiles[0] & 0x1f) == 0) {
                int belowFlag;
                if ((belowFlag = (tiles[0] & 0x80) != 0 ? 1 : 0) != 0) {
                    // On a slope the y becomes the tile's bottom minus the x offset within the
                    // tile: posY pixel 37 and posX pixel 21 give 48 - 5 = 43 for one direction and
                    // 48 - 11 = 37 for the other.
                    posY = ((((posY >> 8) / 16) + 1) * 16 << 8) - (((posX >> 8) % 16) << 8);
                } else {
                    posY = ((((posY >> 8) / 16) + 1) * 16 << 8) - ((16 - (posX >> 8) % 16) << 8);
                }
                collisionFlags |= 16;
            } else {
                // A solid tile 2 pixels below either bottom corner snaps the actor one pixel above
                // that tile's top, or above the next tile down when the corner is already inside
                // solid.
                tiles[0] = (byte) GameUtil.cornerTile(viewRect[0] << 8, posY + 512);
                tiles[1] = (byte) GameUtil.cornerTile(viewRect[2] << 8, posY + 512);
                if ((collisionFlags & 16) == 0 && ((tiles[0] & 0xf) == 10 || (tiles[1] & 0xf) == 10)) {
                    collisionFlags |= 16;
                    tiles[0] = (byte) GameUtil.cornerTile(viewRect[2] << 8, posY);
                    tiles[1] = (byte) GameUtil.cornerTile(viewRect[0] << 8, posY);
                    if ((tiles[0] & 0xf) == 10 || (tiles[1] & 0xf) == 10) {
                        posY = ((posY >> 12 << 12) - 256);
                    } else {
                        posY = (((posY >> 12) + 1 << 12) - 256);
                    }
                }
            }
        }
        // For the player in state 11, a solid tile 8 pixels above either side of the head sets the
        // ceiling flag, which blocks the repeat of state 11 in updatePlayerInput.
        if (this == player && state == 11 && (collisionFlags & 32) == 0) {
            tiles[0] = (byte) GameUtil.cornerTile(posX + ((viewRect[2] - viewRect[0]) << 7), posY - (((viewRect[3] - viewRect[1]) << 8)) - 2048);
            tiles[1] = (byte) GameUtil.cornerTile(posX - ((viewRect[2] - viewRect[0]) << 7), posY - (((viewRect[3] - viewRect[1]) << 8)) - 2048);
            if ((tiles[0] & 0xf) == 10 || (tiles[1] & 0xf) == 10) {
                collisionFlags |= 32;
            }
        }
        if ((collisionFlags & 16) != 0) {
            // Floor contact while not rising means standing: velY is cleared and bit 1 set.
            if (velY >= 0) {
                collisionFlags |= 1;
                velY = 0;
            }
        }
    }

    public final void changeState(int newState) {
        // 98 and 99 mean "go to the follow-up record", which is how script chains advance.
        if (newState == 99 || newState == 98) {
            newState = prevState;
        }
        // flags is set before setFrame because loadMotion tests flag bits 8 and 16 to decide
        // whether to keep the current motion.
        state = scriptData[newState * 4];
        flags = scriptData[(newState * 4) + 3];
        setFrame(scriptData[(newState * 4) + 1]);
        prevState = scriptData[(newState * 4) + 2];
        ageTicks = 0;
    }

    private void changeStateSilent(int newState) {
        // Unlike changeState, 98 and 99 are not redirected, so callers use this to jump straight
        // to a record by index.
        state = scriptData[newState * 4];
        flags = scriptData[(newState * 4) + 3];
        prevState = scriptData[(newState * 4) + 2];
        setFrame(scriptData[(newState * 4) + 1]);
        ageTicks = 0;
    }

    /**
     * Helper variant. State 1 picks the sprite set from helperLevel in bands of 20: below 20 uses
     * set 3, 20..39 set 2, 40 and up set 1. Example: helperLevel 25 uses set 2, frame 5.
     */
    public final void enterState(int newState) {
        // 99 goes to the follow-up record; 98 is not redirected here, unlike changeState.
        if (newState == 99) {
            newState = prevState;
        }
        state = scriptData[newState * 4];
        flags = scriptData[(newState * 4) + 3];
        prevState = scriptData[(newState * 4) + 2];
        try {
            if (newState == 1) {
                if (helperLevel < 20) {
                    animSet = GameUtil.spriteSets[3];
                    animSet.image = GameUtil.typeImages[3];
                    setFrame(helperLevel);
                } else if (helperLevel >= 20 && helperLevel < 40) {
                    animSet = GameUtil.spriteSets[2];
                    animSet.image = GameUtil.typeImages[2];
                    setFrame(helperLevel - 20);
                } else {
                    animSet = GameUtil.spriteSets[1];
                    animSet.image = GameUtil.typeImages[1];
                    setFrame(helperLevel - 40);
                }
            } else {
                setFrame(newState);
            }
            ageTicks = 0;
        } catch (Exception e) {
            setFrame(0);
        }
    }

    public static void resetGame() {
        // Starting values for a new game; initPlayer calls this before loadLevelConfig so the new
        // equipment codes feed the stat rebuild.
        helperLevel = 1;
        firstPiece = 101;
        secondPiece = 130;
        GameUtil.soundOn = false;
        expNeeded = levelExp;
        // itemSlots packs a count in bits 8 to 15 over an item id in the low byte;
        // updatePlayerInput reduces the count as items are used.
        GameUtil.itemSlots[0] = 340;
        GameUtil.upgradeLevels[0] = 1;
        GameUtil.itemSlots[2] = 1;
        GameUtil.chainState = 1;
        for (int i = 0; i < 12; i++) {
            // Sets one unlock bit per room from each startUnlocks entry; masking with 0x3f keeps
            // the shift inside a 64-bit long.
            GameUtil.unlockBits[i] |= 1L << (startUnlocks[i][0] & 0x3f);
        }
        GameUtil.doneBits = 1;
        GameUtil.inventory[0] = 857;
    }

    private void initPlayer() {
        // Gravity on and standing from the start, so the first tick does not count as falling.
        statusFlags |= 2;
        collisionFlags |= 1;
        playerFlags = 0;
        changeState(0);
        if (selectedSlot == 0) {
            resetGame();
        }
        // The helper is created before loadLevelConfig because that method calls
        // helper.recalcStats.
        if (helper == null) {
            helper = spawnActor(2, 0, 0, 0, false);
            helper.subType = 20;
        }
        loadLevelConfig();
        // Adds the saved permanent bonus to the table value and fills health, and stamina
        // likewise.
        health = maxHealth += healthGain;
        stamina = maxStamina += staminaGain;
        GameUtil.resetCamera(false);
        if (returnPortal < 0) {
            returnPortal = 256 + returnPortal;
        }
        // A stored spawn moves the player to that actor and reloads the map.
        if (returnPortal > 0) {
            enterPortal(returnPortal);
        }
    }

    private void updatePlayerInput() {
        int newState;
        int left;
        // Drains pending damage 5 per tick; a remainder below 5 is taken all at once.
        if (recoil >= 5) {
            recoil -= 5;
            health -= 5;
        } else {
            health -= recoil;
            recoil = 0;
        }
        // Values 1 and 2 end at once, while 3 and up count down every other tick and skip all
        // player logic until they fall below 3.
        if (variant < 3) {
            variant = 0;
        } else {
            if (GameUtil.globalTick % 2 == 0) {
                variant--;
            }
            if (variant < 3) {
                variant = 0;
            }
            return;
        }
        newState = 99;
        // Key masks 36 and 136 turn the player left or right, except in states 0, 23, 33, 34, 42
        // and 48; turning flips velX so the motion follows the new facing.
        if (!GameUtil.keyDown(36) || state == 23 || state == 34 || state == 42 || state == 33 || state == 0 || state == 48) {
            if (GameUtil.keyDown(136) && state != 23 && state != 34 && state != 42 && state != 33 && state != 0 && state != 48) {
                if (facingLeft) {
                    velX = -velX;
                }
                facingLeft = false;
            }
        } else {
            if (!facingLeft) {
                velX = -velX;
            }
            facingLeft = true;
        }
        switch (state) {
            case 0:
                // Standing state: with no ground the player falls (40), and otherwise inputs are
                // tried in priority order, so the first matching key decides the new state.
                if ((collisionFlags & 1) == 0) {
                    newState = 40;
                } else if (GameUtil.keyTwice(12) && (abilities & 2) != 0) {
                    if (GameUtil.keyPressed(4)) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                    newState = 14;
                } else if (GameUtil.keyDown(4)) {
                    if (facingLeft) {
                        newState = 37;
                    } else {
                        newState = 36;
                        facingLeft = true;
                    }
                } else if (GameUtil.keyDown(8)) {
                    if (facingLeft) {
                        newState = 36;
                        facingLeft = false;
                    } else {
                        newState = 37;
                    }
                } else if (GameUtil.keyPressed(32)) {
                    newState = 4;
                    facingLeft = true;
                } else if (GameUtil.keyPressed(128)) {
                    newState = 4;
                    facingLeft = false;
                } else if (GameUtil.keyPressed(1)) {
                    newState = 5;
                } else if (GameUtil.keyPressed(2)) {
                    newState = 10;
                } else if (GameUtil.keyPressed(1048576) && GameUtil.pendingLevel == -1) {
                    newState = spawnHelperAttack(helperLevel);
                } else if (GameUtil.keyPressed(8192)) {
                    newState = useItem(GameUtil.itemSlots[2]);
                } else if (GameUtil.keyPressed(32768)) {
                    newState = useItem(GameUtil.itemSlots[3]);
                } else if (GameUtil.keyPressed(2048)) {
                    if (useConsumable(GameUtil.itemSlots[0])) {
                        // Using a consumable takes one from the count in bits 8 to 15; at the last
                        // one the slot is emptied. For example, a count of 3 becomes 2 with the
                        // same item id.
                        if ((left = (GameUtil.itemSlots[0] >> 8 & 0xff) - 1) > 0) {
                            GameUtil.itemSlots[0] = (GameUtil.itemSlots[0] & 0xff) | (left << 8);
                        } else {
                            GameUtil.itemSlots[0] = 0;
                        }
                    }
                } else if (GameUtil.keyPressed(16384)) {
                    if (useConsumable(GameUtil.itemSlots[1])) {
                        if ((left = (GameUtil.itemSlots[1] >> 8 & 0xff) - 1) > 0) {
                            GameUtil.itemSlots[1] = (GameUtil.itemSlots[1] & 0xff) | (left << 8);
                        } else {
                            GameUtil.itemSlots[1] = 0;
                        }
                    }
                }

                // Stamina refills every 12 ticks by 1% of max, at least 1: max 250 gives 2 every
                // 12 ticks and max 80 gives 1.
                if (stamina <= maxStamina - 1) {
                    if (ageTicks % 12 == 0) {
                        stamina += ((maxStamina / 100) == 0 ? 1 : maxStamina / 100);
                    }
                }
                break;

            case 1:
                // In this state, losing the ground halves the horizontal speed as the fall starts.
                if ((collisionFlags & 1) == 0) {
                    changeState(39);
                    velX /= 2;
                } else if (GameUtil.keyDown(12)) {
                } else if (frame == 42 && !frameEnded) {
                    prevState = 0;
                    state = 0;
                    velY = 0;
                    velX = 0;
                } else if (frame == 42 && frameEnded) {
                    newState = 0;
                } else if (ageTicks >= 5) {
                    newState = 12;
                    effect = spawnActor(37, 1, player.posX, player.posY, false);
                    effect.facingLeft = facingLeft;
                    effect.setFrame(1);
                } else {
                    newState = 0;
                }
                break;

            case 11:
                // In state 11, losing the ground falls to 7; frame 19 disables the other inputs.
                if ((collisionFlags & 1) == 0) {
                    newState = 7;
                }
                if (frame != 19) {
                    if ((collisionFlags & 0x20) == 0 && GameUtil.keyPressed(1)) {
                        newState = 11;
                    }
                    if (GameUtil.keyPressed(4)) {
                        facingLeft = true;
                        // The side move with the effect needs ability bit 0x10.
                        if ((abilities & 0x10) != 0) {
                            newState = 35;
                            effect = spawnActor(37, 4, player.posX, player.posY, false);
                            effect.facingLeft = player.facingLeft;
                            effect.setFrame(4);
                        }
                    } else if (GameUtil.keyPressed(8)) {
                        facingLeft = false;
                        if ((abilities & 0x10) != 0) {
                            newState = 35;
                            effect = spawnActor(37, 4, player.posX, player.posY, false);
                            effect.facingLeft = player.facingLeft;
                            effect.setFrame(4);
                        }
                    }
                    if (GameUtil.keyPressed(1048576)) {
                        newState = spawnHelperAttack(helperLevel);
                    } else if (GameUtil.keyPressed(8192)) {
                        newState = useItem(GameUtil.itemSlots[2]);
                    } else if (GameUtil.keyPressed(32768)) {
                        newState = useItem(GameUtil.itemSlots[3]);
                    }
                    // With an actor platform underneath, key 2 drops through it by moving one
                    // pixel down.
                    if ((collisionFlags & 128) != 0 && GameUtil.keyPressed(2)) {
                        newState = 7;
                        posY += 256;
                    }

                    if (stamina <= maxStamina - 1) {
                        if (ageTicks % 12 == 0) {
                            stamina += ((maxStamina / 100) == 0 ? 1 : maxStamina / 100);
                        }
                    }
                }
                break;

            case 14:
                // Landing from the air: a fall of more than 6 ticks or a capped fall speed gives
                // the hard landing (9), and otherwise the normal one (8), each with its own
                // effect.
                if ((collisionFlags & 1) != 0) {
                    playerFlags = clearBits(3, playerFlags);
                    if (playerTicks > 6) {
                        playerFlags |= 4;
                    }
                    if ((playerFlags & 4) != 0) {
                        newState = 9;
                        playerFlags = clearBits(4, playerFlags);
                        effect = spawnActor(37, 3, player.posX, player.posY, false);
                        effect.facingLeft = player.facingLeft;
                        effect.setFrame(3);
                    } else {
                        newState = 8;
                        effect = spawnActor(37, 2, player.posX, player.posY, false);
                        effect.facingLeft = player.facingLeft;
                        effect.setFrame(2);
                    }
                } else if ((collisionFlags & 0x20) != 0) {
                    newState = 7;
                } else if ((playerFlags & 8) != 0 && playerTicks == 4 && (frame == 4 || frame == 3)) {
                    newState = 7;
                    playerFlags = clearBits(8, playerFlags);
                } else if (GameUtil.keyPressed(12) && velX == 0) {
                    if (facingLeft) {
                        velX = -2048;
                    } else {
                        velX = 2048;
                    }
                } else if (GameUtil.keyPressed(1 | 32 | 128) && (playerFlags & 1) == 0 && (abilities & 0x20) != 0) {
                    newState = 6;
                    playerFlags = clearBits(2, playerFlags);
                    playerFlags |= 1;
                } else if (GameUtil.keyDown(1 | 32 | 128) && frameEnded && (frame == 4 || frame == 3 || frame == 9) && (abilities & 0x40) != 0) {
                    newState = 13;
                } else if (frame == 20 && !GameUtil.keyDown(1 | 32 | 128)) {
                    newState = 7;
                } else if ((frame == 4 || frame == 3) && !GameUtil.keyDown(1 | 32 | 128) && playerTicks == 1) {
                    playerFlags |= 8;
                } else if (GameUtil.keyPressed(1048576) && (playerFlags & 2) == 0) {
                    playerFlags |= 2;
                    newState = spawnHelperAttack(helperLevel);
                } else if (GameUtil.keyPressed(8192) && (playerFlags & 2) == 0) {
                    playerFlags |= 2;
                    newState = useItem(GameUtil.itemSlots[2]);
                } else if (GameUtil.keyPressed(32768) && (playerFlags & 2) == 0) {
                    playerFlags |= 2;
                    newState = useItem(GameUtil.itemSlots[3]);
                }
                break;

            case 33:
                if (frameEnded && (collisionFlags & 1) != 0) {
                    newState = 98;
                }
                break;

            case 34:
                if ((collisionFlags & 1) != 0 && frame != 24) {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                }
                // Any key press after the animation ends enters 42 and counts presses; three
                // presses, or bit 16 being cleared, leave through 43.
                if (GameUtil.keyPressed(15) && frameEnded) {
                    newState = 42;
                    idleTicks++;
                }
                if (idleTicks > 3 && frameEnded || (playerFlags & 16) == 0) {
                    newState = 43;
                    idleTicks = 0;
                    playerFlags = clearBits(16, playerFlags);
                }
                break;

            case 42:
                // On the 10th tick the player stops and stage cue 35 starts.
                if (ageTicks == 10) {
                    velX = 0;
                    velY = 0;
                    GameUtil.stageState = 1;
                    GameUtil.cueTick = 0;
                    GameUtil.cueId = 35;
                    statusFlags = 0;
                }
                break;

            case 48:
                // The skill stance lasts until hitTicks passes weaponPower, then the player
                // returns and the projectile goes back to state 0.
                if (frame == 45 && hitTicks > weaponPower) {
                    changeState(prevState);
                    projectile.changeState(0);
                }
                break;
        }

        // 99 in the low byte means no input change, but a finished animation with flags bit 2
        // still moves to the follow-up record.
        if ((newState & 0xff) != 99 || (frameEnded && (flags & 2) != 0)) {
            changeState(newState);
        }
        moveAndCollide();
        // The hurt timer rises each player tick, ending the 13-tick invulnerability.
        hurtTicks++;
        if ((playerFlags & 32) != 0) {
            health--;
        }
        if (useCooldown > 0) {
            useCooldown--;
        }
    }

    public static boolean useConsumable(int item) {
        int itemType;
        // Items 80 and 89 cannot be used from a slot; the kind of every other item comes from
        // stats[0] of loadStats.
        if ((itemType = item & 0xff) == 80 || itemType == 89) {
            return false;
        }
        int[] stats;
        // Kind 1 heals by stats[1] up to max health; kind 2 restores stats[1] percent of max
        // stamina, so max 200 with 25 gives 50.
        if ((stats = loadStats(itemType))[0] == 1) {
            player.health += stats[1];
            if (player.health > maxHealth) {
                player.health = maxHealth;
            }
            spawnActor(37, 11, player.posX, player.posY, false);
            return true;
        } else if (stats[0] == 2) {
            player.stamina += ((maxStamina * stats[1]) / 100);
            if (player.stamina > maxStamina) {
                player.stamina = maxStamina;
            }
            spawnActor(37, 12, player.posX, player.posY, false);
            return true;
        } else if (stats[0] == 3) {
            // Kinds 3 and 4 raise the maximum permanently; the gain is also stored so that
            // loadLevelConfig keeps it.
            healthGain += stats[1];
            maxHealth += stats[1];
            return true;
        } else if (stats[0] == 4) {
            staminaGain += stats[1];
            maxStamina += stats[1];
            return true;
        } else if (stats[0] == 5) {
            // Kind 5 clears the health drain (stats[1] 0) or the hurt lock and double damage
            // (stats[1] 1).
            if (stats[1] == 0) {
                playerFlags = clearBits(32, playerFlags);
            } else if (stats[1] == 1) {
                playerFlags = clearBits(16, playerFlags);
            }
            return true;
        } else if (stats[0] == 6) {
            // Kind 6 and unknown kinds report the item as not used, so the caller keeps it.
            return false;
        } else if (stats[0] == 9) {
            GameUtil.roomId = 0;
            GameUtil.setEvent(12);
            GameUtil.lastTalk = 0;
            return true;
        } else {
            return false;
        }
    }

    private void updateFollower() {
        // These effect frames follow the player each tick; the effect frees itself when its
        // animation ends.
        if (frame == 2 || frame == 11 || frame == 12) {
            posX = player.posX;
            posY = player.posY;
        }
        if (frameEnded && slot != -1) {
            GameUtil.freeSlot(slot);
            reset();
            return;
        }
        moveAndCollide();
    }

    private void tryUseItem() {
        int found;
        Actor target;
        // The frame is the item kind: 6 to 20 are unlocks collected on touch, and 3 to 5 are gates
        // that need the action key.
        state = frame;
        if (state >= 6 && state <= 20) {
            getHitRect(0, viewRect);
            if (player.overlapsRect(viewRect)) {
                int index = 0;
                // Finds the frame in unlockFrames. Frames not listed use index 0.
                for (int i = 0; i < unlockFrames.length; i++) {
                    if (frame == unlockFrames[i]) {
                        index = i;
                        break;
                    }
                }
                // The unlock's target actor is found, or allocated if not yet live; a target whose
                // params[1] is 5 gets health -1, which marks it for removal or triggering.
                if ((found = GameUtil.findActor(unlockTargets[index])) == -1) {
                    target = GameUtil.allocActor(unlockTargets[index], true);
                } else {
                    target = GameUtil.actors[found];
                }
                if (target.params[1] == 5) {
                    target.health = -1;
                    GameUtil.pendingLevel = -1;
                }
                // Only the first six entries of unlockFrames give ability bits, so a frame at
                // index 2 sets bit 4.
                for (int j = 0; j < 6; j++) {
                    if (unlockFrames[j] == frame) {
                        GameUtil.selectedSlot = j;
                        abilities |= 1 << j;
                        break;
                    }
                }
                GameUtil.freeSlot(this.slot);
                reset();
                return;
            }
        } else {
            getHitRect(0, viewRect);
            if (player.overlapsRect(viewRect)) {
                GameUtil.pendingTimer = 0;
                if (GameUtil.keyPressed(1048576)) {
                    player.enterState(0);
                    GameUtil.flushState();
                    // Gate kinds 3, 4 and 5 need ability bits 1, 4 and 8; without them the key
                    // does nothing apart from resetting the helper.
                    switch (state) {
                        case 3:
                            if ((abilities & 1) == 0) {
                                return;
                            }
                            break;

                        case 4:
                            if ((abilities & 4) == 0) {
                                return;
                            }
                            break;

                        case 5:
                            if ((abilities & 8) == 0) {
                                return;
                            }
                            break;
                    }
                    if (params[0] != -1) {
                        if ((found = GameUtil.findActor(params[0])) == -1) {
                            target = GameUtil.allocActor(params[0], true);
                        } else {
                            target = GameUtil.actors[found];
                        }
                        target.health = -1;
                        GameUtil.pendingLevel = -1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the helper's stats from helperLevel and both equipment pieces. Each stat word packs
     * two values as high*1000 + low. Example: 3012 gives 12 low and 3 high. Sums are added onto the
     * player's statics, so loadLevelConfig must reset them first.
     */
    private void recalcStats() {
        // The sprite set band must match the one enterState picks, so helper frames index the
        // right image.
        if (helperLevel < 20) {
            animSet = GameUtil.spriteSets[3];
            animSet.image = GameUtil.typeImages[3];
        } else if (helperLevel >= 20 && helperLevel < 40) {
            animSet = GameUtil.spriteSets[2];
            animSet.image = GameUtil.typeImages[2];
        } else {
            animSet = GameUtil.spriteSets[1];
            animSet.image = GameUtil.typeImages[1];
        }
        int[] stats = loadStats(helperLevel);
        // The helper's own attack and defense are replaced each time, while the player statics are
        // added to.
        attack = stats[0] % 1000;
        defense = stats[0] / 1000;
        attackBase += stats[1] % 1000;
        defenseBase += stats[1] / 1000;
        attackPower += stats[2] % 1000;
        dropLuck += stats[2] / 1000;
        bonus = stats[3];
        int[] equipStats = loadStats(firstPiece);
        attack += equipStats[0] % 1000;
        defense += equipStats[0] / 1000;
        attackBase += equipStats[1] % 1000;
        defenseBase += equipStats[1] / 1000;
        attackPower += equipStats[2] % 1000;
        dropLuck += equipStats[2] / 1000;
        int[] equipStats2 = loadStats(secondPiece);
        attack += equipStats2[0] % 1000;
        defense += equipStats2[0] / 1000;
        attackBase += equipStats2[1] % 1000;
        defenseBase += equipStats2[1] / 1000;
        attackPower += equipStats2[2] % 1000;
        dropLuck += equipStats2[2] / 1000;
        enterState(0);
    }

    private void updateHelper() {
        switch (state) {
            case 1:
                // In state 1 the helper stays pinned beside the player, using the spawnOffsets
                // pair for the player's stance.
                if (player.state == 0) {
                    helper.posY = player.posY - (spawnOffsets[1] << 8);
                    if (!facingLeft) {
                        helper.posX = player.posX + (spawnOffsets[0] << 8);
                    } else {
                        helper.posX = player.posX - (spawnOffsets[0] << 8);
                    }
                } else if (player.state == 14) {
                    helper.posY = player.posY - (spawnOffsets[3] << 8);
                    if (!facingLeft) {
                        helper.posX = player.posX + (spawnOffsets[2] << 8);
                    } else {
                        helper.posX = player.posX - (spawnOffsets[2] << 8);
                    }
                } else if (player.state == 11) {
                    helper.posY = player.posY - (spawnOffsets[5] << 8);
                    if (!facingLeft) {
                        helper.posX = player.posX + (spawnOffsets[4] << 8);
                    } else {
                        helper.posX = player.posX - (spawnOffsets[4] << 8);
                    }
                }
                break;
        }
        // Chained helper records use enterState so that the helper keeps its level-based sprite
        // set.
        if (frameEnded && (flags & 2) != 0) {
            enterState(99);
        }
        moveAndCollide();
    }

    private int useItem(int item) {
        // Returns the player's next state, or 99 when the item cannot be used; projectile must
        // already be set.
        projectile.facingLeft = facingLeft;
        if (useCooldown <= 0 && item != 0) {
            // Items 3 and 6 need the player standing in frame 0; items 7 to 9 toggle off when the
            // projectile is already in state 3.
            if (item == 6 || item == 3) {
                if (player.state != 0 || player.frame != 0) {
                    return 99;
                }
            } else if (item == 7 || item == 8 || item == 9) {
                if (projectile.state == 3) {
                    projectile.changeState(0);
                    return 99;
                }
                if (player.state != 0 || player.frame != 0) {
                    return 99;
                }
            }
            // Loads the skill's cost and power into the projectile before checking the cost.
            projectile.loadSkillStats(item);
            // Items below 7 cost their stamina up front and fail without enough; items 7 to 9 are
            // not charged here and clear the cooldown instead.
            if (player.stamina >= projectile.stamina && item != 7 && item != 8 && item != 9) {
                player.stamina -= projectile.stamina;
            } else if (item >= 7) {
                useCooldown = 0;
                cooldownMax = 0;
            } else {
                useCooldown = 0;
                cooldownMax = 0;
                return 99;
            }

            if (item == 0) {
                return 99;
            }
            int newState = 0;
            // Items 1, 4 and 5 launch from the offset for the player's stance with player states
            // 15, 18 or 21; 2 and 7 to 9 sit on the player in state 48; 3 and 6 enter 45 and
            // restart hitTicks for that stance.
            switch (item) {
                case 1:
                case 4:
                case 5:
                    if (state == 0) {
                        newState = 15;
                        projectile.posY = player.posY - (spawnOffsets[1] << 8);
                        if (!facingLeft) {
                            projectile.posX = player.posX + (spawnOffsets[0] << 8);
                        } else {
                            projectile.posX = player.posX - (spawnOffsets[0] << 8);
                        }
                    } else if (state == 14) {
                        newState = 18;
                        projectile.posY = player.posY - (spawnOffsets[3] << 8);
                        if (!facingLeft) {
                            projectile.posX = player.posX + (spawnOffsets[2] << 8);
                        } else {
                            projectile.posX = player.posX - (spawnOffsets[2] << 8);
                        }
                    } else if (state == 11) {
                        newState = 21;
                        projectile.posY = player.posY - (spawnOffsets[5] << 8);
                        if (!facingLeft) {
                            projectile.posX = player.posX + (spawnOffsets[4] << 8);
                        } else {
                            projectile.posX = player.posX - (spawnOffsets[4] << 8);
                        }
                    }
                    break;
                case 2:
                case 7:
                case 8:
                case 9:
                    projectile.posX = player.posX;
                    projectile.posY = player.posY;
                    newState = 48;
                    break;
                case 3:
                case 6:
                    newState = 45;
                    hitTicks = 0;
                    break;
            }
            switch (item) {
                case 1:
                    projectile.changeState(1);
                    break;
                case 2:
                    projectile.changeState(2);
                    break;
                case 3:
                case 6:
                    projectile.changeState(19);
                    break;
                case 4:
                    projectile.changeState(9);
                    break;
                case 5:
                    projectile.changeState(9);
                    break;
                case 7:
                    projectile.changeState(4);
                    break;
                case 8:
                    projectile.changeState(5);
                    break;
                case 9:
                    projectile.changeState(3);
                    break;
            }
            // health stores the item number, which updateItemActor reads to pick variants such as
            // 5 and 6.
            projectile.health = item;
            return newState;
        }
        return 99;
    }

    private void updateItemActor() {
        switch (state) {
            case 1:
                // On the second tick of frame 1 or 3 the cast spawns the actual shot, which
                // inherits the caster's attack.
                if (frame == 1 && ageTicks == 2) {
                    Actor shot = spawnActor(4, 2, posX, posY, facingLeft);
                    shot.changeState(11);
                    shot.attack = attack;
                } else if (frame == 3 && ageTicks == 2) {
                    Actor shot = spawnActor(4, 6, posX, posY, facingLeft);
                    if (health == 5) {
                        shot.changeState(14);
                    } else {
                        shot.changeState(12);
                    }
                    shot.attack = attack;
                } else if (frame == 0) {
                    int randomValue = GameUtil.random(0, 208);
                    Actor strike = null;
                    // The rain effect stops when a scene is scripted or blocked, or when the
                    // player leaves frames 44 and 45.
                    if (GameUtil.scripted || GameUtil.blocked || (player.frame != 44 && player.frame != 45)) {
                        projectile.changeState(0);
                        return;
                    }
                    // Item 6 spawns a strike every tick with one of three records, and others
                    // spawn one every 4 ticks; strikes start at the top of the view, 52 plus a
                    // random 0 to 208 pixels from the camera's left edge or mirrored from 156.
                    if (health == 6) {
                        if (ageTicks % 1 == 0) {
                            strike = spawnActor(4, 4, posX, posY, facingLeft);
                            if (randomValue % 3 == 0) {
                                strike.changeState(16);
                            } else if (randomValue % 3 == 1) {
                                strike.changeState(17);
                            } else {
                                strike.changeState(18);
                            }
                        }
                    } else if (ageTicks % 4 == 0) {
                        strike = spawnActor(4, 4, posX, posY, facingLeft);
                        strike.changeState(10);
                    }
                    if (strike != null) {
                        strike.attack = attack;
                        if (!strike.facingLeft) {
                            strike.posX = ((GameUtil.camX + 52 + randomValue) << 8);
                        } else {
                            strike.posX = ((GameUtil.camX + 156 - randomValue) << 8);
                        }
                        strike.posY = (GameUtil.camY << 8);
                    }
                }
                break;
            case 2:
                if (frame == 2 || frame == 6) {
                    // Shots in frames 2 and 6 stop on any wall, floor or ceiling contact (bits 4
                    // to 32); other frames are freed more than 250 pixels from the player.
                    if ((collisionFlags & 0x3c) != 0) {
                        if (frame == 2) {
                            changeState(15);
                        } else {
                            changeState(13);
                        }
                    }
                } else if (outOfRange(250, 250, 0)) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 3:
                // Auras ride on the player and take their stamina cost every 6 ticks, ending when
                // stamina runs out.
                posX = player.posX;
                posY = player.posY;
                if (ageTicks % 6 == 0) {
                    player.stamina -= stamina;
                }
                if (player.stamina <= 0) {
                    changeState(0);
                }
                if (frame == 14) {
                    // The heal rate depends on upgradeLevels[6]: level 1 gives 1 per 4 ticks, 2
                    // gives 2 per 5, 3 gives 1 per 2, 4 gives 2 per 3 and 5 gives 1 per tick; at
                    // full health the aura ends.
                    switch (GameUtil.upgradeLevels[6]) {
                        case 1:
                            if (ageTicks % 4 == 0) {
                                player.health++;
                            }
                            break;
                        case 2:
                            if (ageTicks % 5 == 0) {
                                player.health += 2;
                            }
                            break;
                        case 3:
                            if (ageTicks % 2 == 0) {
                                player.health++;
                            }
                            break;
                        case 4:
                            if (ageTicks % 3 == 0) {
                                player.health += 2;
                            }
                            break;
                        case 5:
                            player.health++;
                            break;
                    }
                    if (player.health >= maxHealth) {
                        player.health = maxHealth;
                        changeState(0);
                    }
                }
                break;
            case 6:
                if (frameEnded) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
        }
        if (frameEnded && (flags & 2) != 0) {
            changeState(99);
        }
        if (state != 0) {
            moveAndCollide();
        }
    }

    private int spawnHelperAttack(int index) {
        int result = 0;
        // Places the helper like useItem does and returns the player's state: 15, 18 or 21 by
        // stance, plus 1 or 2 for helper code bands 20 and 40. Standing with level 45 gives 17.
        helper.facingLeft = facingLeft;
        if (state == 0) {
            result = 15;
            helper.posY = player.posY - (spawnOffsets[1] << 8);
            if (!facingLeft) {
                helper.posX = player.posX + (spawnOffsets[0] << 8);
            } else {
                helper.posX = player.posX - (spawnOffsets[0] << 8);
            }
        } else if (state == 14) {
            result = 18;
            helper.posY = player.posY - (spawnOffsets[3] << 8);
            if (!facingLeft) {
                helper.posX = player.posX + (spawnOffsets[2] << 8);
            } else {
                helper.posX = player.posX - (spawnOffsets[2] << 8);
            }
        } else if (state == 11) {
            result = 21;
            helper.posY = player.posY - (spawnOffsets[5] << 8);
            if (!facingLeft) {
                helper.posX = player.posX + (spawnOffsets[4] << 8);
            } else {
                helper.posX = player.posX - (spawnOffsets[4] << 8);
            }
        }
        if (index < 20) {
            result += 0;
        } else if (index >= 20 && index < 40) {
            result++;
        } else {
            result += 2;
        }
        helper.enterState(1);
        return result;
    }

    private void initEnemy() {
        // Frames 5 and up are projectile or child records, which are set up by their spawner
        // through changeStateSilent and loadParamStats.
        if (frame >= 5) {
            return;
        }
        loadParamStats();
        changeState(0);
        // Types 31 and 32 stay without gravity and fly.
        if (type != 31) {
            if (type == 32) {
                return;
            }
            statusFlags |= 2;
        }
    }

    private void updateEnemy() {
        int nextState = 99;
        // Walking types patrol between originX - params[8] and originX + params[9] pixels, turning
        // at the edges or walls, and face the player when the player is in that zone or within
        // params[2] pixels.
        if (type != 31 && type != 32 || !frameEnded) {
            if (spawnId >= 0 && frameEnded) {
                if (!inZone(params[8], params[9], 70) && !nearPlayer(params[2], 70)) {
                    if (posX <= originX + (params[9] << 8) && (collisionFlags & 4) == 0) {
                        if ((posX < originX - (params[8] << 8) || (collisionFlags & 8) != 0) && facingLeft) {
                            facingLeft = false;
                            velX = -velX;
                        }
                    } else if (!facingLeft) {
                        velX = -velX;
                        facingLeft = true;
                    }
                } else {
                    faceTarget(false);
                }
            }
        } else if (spawnId >= 0 && nearPlayer(params[1], 150)) {
            faceTarget(false);
        }
        switch (state) {
            case 0:
                if (type != 31 && type != 32) {
                    if (nearPlayer(params[2], 70)) {
                        // Types 8, 12, 20 and 21 close to the player walk (state 1) unless they
                        // are outside their range, in which case they attack once the cooldown has
                        // passed.
                        if (nearPlayer(70, 70) && (type == 8 || type == 12 || type == 21 || type == 20)) {
                            if (posX > originX + (params[9] << 8)) {
                                if (idleTicks > params[5]) {
                                    nextState = 3;
                                    if (frame == 2) {
                                        faceTarget(false);
                                        break;
                                    }
                                    faceTarget(true);
                                }
                                break;
                            }
                            if (posX < originX - (params[8] << 8)) {
                                if (idleTicks > params[5]) {
                                    nextState = 3;
                                    if (frame == 2) {
                                        faceTarget(false);
                                        break;
                                    }
                                    faceTarget(true);
                                }
                                break;
                            }
                            nextState = 1;
                            break;
                        }
                        if (idleTicks > params[5]) {
                            nextState = 3;
                            // Types 18 and 19 switch to record 12 when the player is not in states
                            // 11 or 23, for type 18 only within 32 pixels vertically.
                            if ((type == 18 && Math.abs(posY - player.posY) < 8192 || type == 19) && player.state != 11 && player.state != 23) {
                                nextState = 12;
                            }
                            faceTarget(true);
                        }
                        break;
                    }
                    nextState = 2;
                    break;
                }
                if (nearPlayer(params[1], 150)) {
                    // Flying types attack when the player is at a set offset: for type 31, 20
                    // pixels ahead and 15 below, within 20 by 70 pixels.
                    if (type == 31 && inRange((facingLeft ? -1 : 1) * 5120, 3840, 20, 70)
                            || type == 32 && inRange((facingLeft ? -1 : 1) * 17920, 6400, 20, 70)) {
                        if (idleTicks > params[5]) {
                            if (type == 32) {
                                nextState = 9;
                                break;
                            }
                            nextState = 3;
                        }
                        break;
                    }
                    nextState = 2;
                }
                break;

            case 1:
                if ((collisionFlags & 12) != 0 && idleTicks > params[5]) {
                    nextState = 3;
                    break;
                }
                if (idleTicks > params[5]) {
                    nextState = 3;
                }
                break;

            case 2:
                if (type != 31 && type != 32) {
                    if (nearPlayer(params[2], 70)) {
                        if (idleTicks > params[5]) {
                            nextState = 3;
                            if ((type == 18 && Math.abs(posY - player.posY) < 8192 || type == 19) && player.state != 11 && player.state != 23) {
                                nextState = 12;
                            }
                            faceTarget(false);
                            break;
                        }
                        nextState = 0;
                    }
                    break;
                }
                // Flying types approach a point beside and above the player, 20 by 30 pixels for
                // type 31 and 70 by 50 for type 32, at up to 5 pixels per tick.
                if (posX > player.posX) {
                    if (type == 31) {
                        steerToward(player.posX + 5120, player.posY - 7680, 1280);
                    } else {
                        steerToward(player.posX + 17920, player.posY - 12800, 1280);
                    }
                } else if (posX < player.posX) {
                    if (type == 31) {
                        steerToward(player.posX - 5120, player.posY - 7680, 1280);
                    } else {
                        steerToward(player.posX - 17920, player.posY - 12800, 1280);
                    }
                }
                if ((type == 31 && inRange((facingLeft ? -1 : 1) * 5120, 3840, 20, 70) || type == 32 && inRange((facingLeft ? -1 : 1) * 17920, 6400, 20, 70))
                        && idleTicks > params[5]) {
                    if (type == 32) {
                        nextState = 9;
                        break;
                    }
                    nextState = 3;
                }
                break;

            case 95:
                if (frameEnded) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;

            case 96:
                // The focus enemy's death runs 37 ticks of bursts with a shake, then notifies the
                // next room, drops the unlock for params[7] if that ability is not owned, and
                // removes itself.
                if (this == focus) {
                    if (ageTicks == 1) {
                        GameUtil.shakeTicks = 37;
                    }
                    spawnBurst();
                    if (ageTicks > 37) {
                        focus = null;
                        GameUtil.notifyFocus(GameUtil.roomId + 1);
                        if ((abilities & (1 << params[7] - 1)) == 0) {
                            spawnNear(45, unlockFrames[params[7] - 1], false, 0, -6400);
                        }
                        GameUtil.actorFlags[spawnId] |= 0x400;
                        GameUtil.freeSlot(slot);
                        reset();
                        return;
                    }
                }
                break;

            case 97:
                // Thrown types 18 and 19 are freed 500 pixels from the player, while others end
                // their dash on any contact.
                if (type == 18 || type == 19) {
                    if (outOfRange(500, 500, 0)) {
                        GameUtil.freeSlot(slot);
                        reset();
                        return;
                    }
                } else if ((collisionFlags & 60) != 0) {
                    if (type == 20 || type == 21) {
                        changeStateSilent(15);
                    } else if (type == 32) {
                        changeStateSilent(16);
                    } else {
                        changeStateSilent(7);
                    }
                }
                break;

            case 99:
                // Attacks release their projectile on a set tick of state 99, at an offset from
                // the shooter; 2560 and -8704 are 10 pixels forward and 34 up. Children share the
                // parent's params array.
                if (type == 8 && ageTicks == 5) {
                    child = spawnNear(type, 6, facingLeft, 2560, -8704);
                    child.changeStateSilent(6);
                    child.params = this.params;
                    child.loadParamStats();
                } else if (type == 12 && ageTicks == 2) {
                    child = spawnNear(type, 6, facingLeft, 256, -10240);
                    child.changeStateSilent(6);
                    child.params = this.params;
                    child.loadParamStats();
                } else if (type == 32) {
                    if (ageTicks == 1) {
                        child = spawnNear(type, 6, facingLeft, 4608, -4864);
                        child.changeStateSilent(6);
                        child.params = this.params;
                        child.loadParamStats();
                    } else if (ageTicks == 4) {
                        child = spawnNear(type, 9, facingLeft, 2048, -3840);
                        child.changeStateSilent(10);
                        child.params = this.params;
                        child.loadParamStats();
                    }
                } else if (((type == 21 || type == 20) && ageTicks == 5)) {
                    child = spawnNear(type, 6, facingLeft, 6400, -9216);
                    child.changeStateSilent(14);
                    child.params = this.params;
                    child.loadParamStats();
                } else if ((type == 18 || type == 19) && ageTicks == 5) {
                    child = spawnNear(type, 5, facingLeft, 6400, -9216);
                    if (frame == 3) {
                        child.changeStateSilent(13);
                    } else {
                        child.changeStateSilent(11);
                        // Against a player in state 11 or 23 close in height, the shot switches to
                        // record 13 and starts 20 pixels lower.
                        if ((player.state == 11 || player.state == 23) && Math.abs(posY - player.posY) < 8192) {
                            child.changeStateSilent(13);
                            child.posY += 5120;
                        }
                    }
                    child.params = this.params;
                    child.loadParamStats();
                }
                idleTicks = 0;
                break;
        }

        if ((nextState & 0xff) != 99 || (frameEnded && (flags & 2) != 0)) {
            changeState(nextState);
        }
        moveAndCollide();
    }

    private void initGuard() {
        if (type == 24 || type == 29 || type == 30) {
            changeState(0);
            loadParamStats();
            if (type == 24) {
                // Type 24 dies to any single hit and takes no defense.
                health = 1;
                defense = 0;
            }
            GameUtil.actorFlags[spawnId] |= (1 << 4);
        }
    }

    private void updateGuard() {
        int nextState = 99;
        switch (state) {
            case 0:
                // Guards wake within params[1] pixels in both axes: types 29 and 30 attack after
                // the cooldown, while others turn to the player and move to state 6 or 1.
                if (nearPlayer(params[1], params[1])) {
                    if (type == 29 || type == 30) {
                        if (idleTicks > params[5]) {
                            nextState = 3;
                        }
                    } else {
                        if (posX > player.posX) {
                            facingLeft = true;
                        } else {
                            facingLeft = false;
                        }
                        if (type == 24) {
                            nextState = 6;
                        } else {
                            nextState = 1;
                        }
                    }
                }
                break;
            case 98:
                if (frameEnded && (type == 29 || type == 30)) {
                    nextState = 0;
                }
                break;
            case 99:
                idleTicks = 0;
                break;
        }

        if ((nextState & 0xff) != 99 || (frameEnded && (flags & 2) != 0)) {
            changeState(nextState);
        }
        moveAndCollide();
    }

    private void initSummoner() {
        // Type 28 frame 0 is the boss and becomes the focus; frame 1 starts on the focus's
        // position.
        if (type == 28) {
            if (frame == 0) {
                changeStateSilent(8);
                loadParamStats();
                focus = this;
                GameUtil.notifyFocus(-1);
            } else if (frame == 1) {
                changeStateSilent(9);
                if (focus != null) {
                    posX = focus.posX;
                    posY = focus.posY;
                }
            }
        } else {
            if (frame == 0) {
                changeState(2);
            } else if (frame == 4) {
                changeState(0);
            } else if (type == 26) {
                if (frame == 1) {
                    changeState(6);
                } else if (frame == 4) {
                    changeState(7);
                }
            } else {
                changeState(1);
            }
        }
    }

    private void updateSummoner() {
        int x;
        int y;
        int side;
        if (type == 27) {
            // Type 27 turns toward the player every tick.
            faceTarget(true);
        }

        switch (state) {
            case 0:
                if (frameEnded) {
                    changeState(1);
                }
                break;
            case 1:
                if (type == 27) {
                    player.getHitRect(0, viewRect);
                    // Type 27 homes toward a point 10 pixels below the player's body top at up to
                    // 1.5 pixels per tick and is freed beyond 500 pixels.
                    steerToward(player.posX, (viewRect[1] + 10) << 8, 384);
                }
                if ((type == 26 || type == 27) && outOfRange(500, 500, 0)) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 5:
                if (type == 27) {
                    // stamina counts live spawns: type 27 adds one every 30 ticks while the player
                    // is in its trigger rect, up to 3, and type 26 adds one every 20 ticks, up to
                    // 6, at a random screen side.
                    if (stamina < 3 && ageTicks % 30 == 0) {
                        getHitRect(2, viewRect);
                        if (player.overlapsRect(viewRect)) {
                            x = posX + (GameUtil.random(-params[1], params[1]) << 8);
                            y = posY + (GameUtil.random(-params[1], params[1]) << 8);
                            child = spawnActor(type, 4, x, y, !player.facingLeft);
                            child.params = this.params;
                            child.loadParamStats();
                            child.child = this;
                            stamina++;
                        }
                    }
                } else if (type == 26 && stamina < 6 && ageTicks % 20 == 0) {
                    getHitRect(2, viewRect);
                    side = GameUtil.random(0, 1);
                    y = (GameUtil.random(viewRect[1], viewRect[3])) << 8;
                    child = spawnActor(type, (ageTicks % 2 == 0 ? 1 : 4), (GameUtil.camX + (side * 208)) << 8, y, side == 1);
                    child.params = this.params;
                    child.loadParamStats();
                    child.child = this;
                    stamina++;
                }
                break;
            case 6:
                steerToward(player.posX, player.posY, 128);
                break;
            case 7:
                // Rides the focus and slides toward the player faster when far: more than 80
                // pixels gives 4 pixels per tick and a rise, while within 20 it only sinks. While
                // the focus lives it spawns up to 5 minions, every 15 ticks below 30% health and
                // every 30 otherwise.
                if (focus != null && focus.health > 0) {
                    posX = focus.posX;
                    posY = focus.posY;
                    int dir = posX >= player.posX ? -1 : 1;
                    if (Math.abs((posX - player.posX) >> 8) > 80) {
                        posX += ((dir * 4) << 8);
                        posY -= 512;
                    } else if (Math.abs((posX - player.posX) >> 8) > 60) {
                        posX += ((dir * 3) << 8);
                        posY -= 256;
                    } else if (Math.abs((posX - player.posX) >> 8) > 40) {
                        posX += ((dir * 2) << 8);
                    } else if (Math.abs((posX - player.posX) >> 8) > 20) {
                        posX += ((dir * 1) << 8);
                        posY += 256;
                    } else {
                        posY += 256;
                    }
                    if (stamina < 5 && (focus.ageTicks % 30 == 0 || (focus.ageTicks % 15 == 0 && focus.health < (focus.params[0] * 30) / 100)) && nearPlayer(focus.params[1], focus.params[1])) {
                        x = posX + (GameUtil.random(-60, 60) << 8);
                        y = posY + (GameUtil.random(-60, 60) << 8);
                        child = spawnActor(27, 4, x, y, !player.facingLeft);
                        child.params = this.params;
                        child.loadParamStats();
                        child.child = this;
                        stamina++;
                    }
                } else {
                    GameUtil.actorFlags[spawnId] |= (1 << 10);
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 44:
                if (this == focus) {
                    // The shake starts only on tick 1, while bursts spawn every tick until 37.
                    spawnBurst();
                    if (ageTicks == 1) {
                        GameUtil.shakeTicks = 37;
                    }
                    if (ageTicks > 37) {
                        GameUtil.actorFlags[spawnId] |= (1 << 10);
                        focus = null;
                        GameUtil.notifyFocus(GameUtil.roomId + 1);
                        if ((abilities & (1 << params[7] - 1)) == 0) {
                            spawnNear(45, unlockFrames[params[7] - 1], false, 0, -6400);
                        }
                        GameUtil.freeSlot(slot);
                        reset();
                        return;
                    }
                }
                break;
            case 96:
                if (frameEnded) {
                    // Dying spawns give their parent's count back so that it can spawn again.
                    if (child != null && (child.type == 26 || child.type == 27 || child.type == 28)) {
                        child.stamina--;
                    }
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 98:
                if (frameEnded && type == 26) {
                    changeStateSilent(6);
                }
                break;
        }
        if (frameEnded && (flags & 2) != 0) {
            changeState(99);
        }
        moveAndCollide();
    }

    private void initSpawner() {
        // Frame 7 is a spawned child that starts at its record 3.
        if (frame == 7) {
            changeState(3);
            return;
        }
        changeState(0);
        statusFlags |= (1 << 1);
    }

    private void updateSpawner() {
        int i;
        int nextState;
        nextState = 99;
        switch (state) {
            case 1:
                // A spawn roams for params[1] ticks inside its parent's trigger rect, turning at
                // its edges, then ends; it also ends when no level-placed parent is linked.
                if (ageTicks > params[1]) {
                    nextState = 2;
                } else if (child != null && child.spawnId >= 0) {
                    child.getHitRect(2, viewRect);
                    if (posX > viewRect[2] << 8) {
                        if (!facingLeft) {
                            velX = -velX;
                            facingLeft = true;
                        }
                    } else if (posX < viewRect[0] << 8 && facingLeft) {
                        facingLeft = false;
                        velX = -velX;
                    }
                } else {
                    nextState = 2;
                }
                break;
            case 2:
                if (frameEnded) {
                    if (child != null && (child.type == 16 || child.type == 17)) {
                        child.stamina--;
                    }
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 5:
                // Every 30 ticks, up to 3 children at a random x inside the trigger rect.
                if (stamina < 3 && ageTicks % 30 == 0) {
                    getHitRect(2, viewRect);
                    i = (GameUtil.random(viewRect[0], viewRect[2])) << 8;
                    child = spawnActor(type, 2, i, posY, !player.facingLeft);
                    child.params = this.params;
                    child.loadParamStats();
                    child.child = this;
                    stamina++;
                }
                break;
            case 96:
                if (frameEnded) {
                    if (child != null && (child.type == 16 || child.type == 17)) {
                        child.stamina--;
                    }
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
        }
        if ((nextState & 0xff) != 99 || (frameEnded && (flags & 2) != 0)) {
            changeState(nextState);
        }
        moveAndCollide();
    }

    private void initHunter() {
        // Frame 5 is the hunter's shot, which starts at record 2 without stats.
        if (frame != 5) {
            loadParamStats();
            changeState(0);
            statusFlags |= (1 << 1);
        } else changeState(2);
    }

    private void updateHunter() {
        int nextState = 99;
        switch (state) {
            case 0:
                // A hunter attacks only a player in front of it within params[2] pixels on both
                // axes, after the cooldown.
                if ((posX <= player.posX || facingLeft) && (posX >= player.posX || !facingLeft) && nearPlayer(params[2], params[2])) {
                    if (idleTicks > params[5]) {
                        nextState = 1;
                    }
                }
                break;
            case 95:
                if (frameEnded) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 97:
                if ((collisionFlags & 60) != 0) {
                    nextState = 3;
                }
                break;
            case 99:
                idleTicks = 0;
                // The shot is released on the first tick of the frame-2 attack, 10 pixels forward
                // and 12 up.
                if (ageTicks == 1 && frame == 2) {
                    child = spawnNear(type, 5, facingLeft, 2560, -3072);
                    child.changeStateSilent(2);
                    child.params = this.params;
                    child.loadParamStats();
                }
                break;
        }
        if ((nextState & 0xff) != 99 || (frameEnded && (flags & 2) != 0)) {
            changeState(nextState);
        }
        moveAndCollide();
    }

    /**
     * Stats come from level params: 0 health, 3 attack, 4 defense, 10/11 the helper bonuses it is
     * weak to and resists.
     */
    private void loadParamStats() {
        health = params[0];
        attack = params[3];
        defense = params[4];
        weakness = params[10];
        resistance = params[11];
    }

    private void initTrigger() {
        // Trigger frames 0 to 3 become states 1, 0, 2 and 3 for updateSwitchState; the first two
        // also mark the spawn with 0x10.
        if (frame == 0) {
            state = 1;
            GameUtil.actorFlags[spawnId] |= 0x10;
            return;
        }
        if (frame == 1) {
            state = 0;
            GameUtil.actorFlags[spawnId] |= 0x10;
            return;
        }
        if (frame == 2) {
            state = 2;
            return;
        }
        if (frame == 3) {
            state = 3;
        }
    }

    private int takeDamage(int amount, int mode) {
        int dealt;

        // Runtime copies of types 8, 12, 22 and 23 take no damage.
        if (spawnId < 0) {
            if (type == 22 || type == 23 || type == 12 || type == 8) {
                return 0;
            }
        }

        // While the projectile shows frame 15, damage is scaled by the projectile's attack
        // percent.
        if (projectile.frame == 15) {
            amount = (amount * projectile.attack) / 100;
        }
        // Damage below or equal to defense still deals 1: 30 against 8 gives 22, and against 40
        // gives 1.
        if ((dealt = amount - defense) <= 0) {
            dealt = 1;
        }
        health -= dealt;
        hitTicks = 0;
        damageShown = dealt;
        hitX = posX >> 8;
        // The popup height comes from tmpRect, which the overlap check that led here filled with
        // this actor's body rect.
        hitY = tmpRect[1] - 15;
        // Ordinary types stagger via record 4 unless in state 99, or die via record 5 with loot
        // and a drop; the listed bosses and shooters skip the stagger.
        if (type != 18 && type != 19 && type != 20 && type != 21 && type != 33 && type != 28 && type != 32 && type != 31) {
            if (health > 0 && state != 99) {
                changeStateSilent(4);
            } else if (health <= 0) {
                changeStateSilent(5);
                dropLoot();
                spawnDrop(type);
            }
        } else if (health <= 0) {
            if (type == 33) {
                // For type 33, only actors with stamina 1 or 2 (those created by initLastGuardian)
                // go to record 12, and frames 0 and 3 die via record 20 and mark the spawn
                // cleared.
                if (frame != 0 && frame != 3) {
                    if (stamina == 1 || stamina == 2) {
                        changeStateSilent(12);
                    }
                } else {
                    changeStateSilent(20);
                    GameUtil.actorFlags[spawnId] |= (1 << 10);
                }
            } else if (type == 28) {
                changeStateSilent(10);
                GameUtil.actorFlags[spawnId] |= (1 << 10);
            } else {
                changeStateSilent(5);
                dropLoot();
                spawnDrop(type);
            }
        }
        // Hits while the player is in state 23 spawn extra effects at the helper's height, with a
        // second effect for the listed types that survive.
        if (player.state == 23 && mode == 0) {
            effect = spawnActor(37, 9, posX, helper.posY, false);
            effect.facingLeft = !player.facingLeft;
            effect.setFrame(9);
            if (health > 0) {
                if (type == 18 || type == 20 || type == 21 || type == 19) {
                    effect = spawnActor(37, 8, posX, helper.posY, false);
                    effect.facingLeft = player.facingLeft;
                    effect.setFrame(8);
                } else if (type == 31 || type == 32 || type == 25 || type == 15 || type == 14) {
                    effect = spawnActor(37, 7, posX, helper.posY, false);
                    effect.facingLeft = player.facingLeft;
                    effect.setFrame(7);
                }
            }
        }
        return dealt;
    }

    /**
     * Random drop on a 0..1000 roll, with windows widened by dropLuck. Example: dropLuck 10
     * makes 101..129 give drop 0. Types 16/17 shift the drop down by one, to at least 1.
     */
    private void spawnDrop(int type) {
        int roll = GameUtil.random(0, 1000);
        int dropIndex = -1;
        if (roll > 100 && roll < 120 + dropLuck) {
            dropIndex = 0;
        } else if (roll > 200 && roll < 240 + dropLuck) {
            dropIndex = 3;
        } else if (roll > 350 && roll < 430 + dropLuck) {
            dropIndex = 2;
        } else if (roll > 700) {
            dropIndex = 1;
        }
        if (dropIndex >= 0) {
            if (type == 16 || type == 17) {
                if (--dropIndex < 1) {
                    dropIndex = 1;
                }
            }
            // Drop frames are 23 plus the index, placed 30 pixels up and launched upward at 10
            // pixels per tick with gravity 3.
            Actor actor = spawnNear(42, dropIndex + 23, false, 0, -7680);
            actor.velY = -2560;
            actor.accelY = 768;
        }
    }

    private void spawnBurst() {
        // Bursts spread over the focus's body rect, or within 11 pixels sideways and up to 50 up
        // when it has none.
        focus.getHitRect(0, viewRect);

        int spreadX;
        int spreadY;

        if (viewRect[0] == viewRect[2]) {
            spreadX = GameUtil.random(-11, 11) << 8;
            spreadY = GameUtil.random(0, 50) << 8;
        } else {
            spreadX = GameUtil.random(viewRect[0], viewRect[2]) << 8;
            spreadY = GameUtil.random(viewRect[1], viewRect[3]) << 8;
        }

        // The spawn point is chosen once before the loop, so the six effects of one call start at
        // the same spot.
        for (int i = 0; i < 6; i++) {
            if (viewRect[0] == viewRect[2]) {
                spawnNear(37, 10, false, spreadX, -spreadY);
            } else {
                spawnActor(37, 10, spreadX, spreadY, false);
            }
        }
    }

    private void dropLoot() {
        int count;

        // Loot counts are the decimal digits of params[12]: ones for kind 0, tens for 1, hundreds
        // for 2, thousands for 3. Each drop starts 22.5 pixels above the actor.
        getHitRect(0, viewRect);
        // A digit of 1 gives one random variant, 2 one from 0 to 1 plus one from 2 to 3, 3
        // variants 0 to 2, and larger digits that many items cycling variants 0 to 3. For example,
        // 1203 gives three kind-0, two kind-2 and one kind-3 drops.
        if ((count = params[12] % 10) == 1) {
            Projectile.create(posX, posY - 5760, 0, GameUtil.random(0, 3));
        } else if (count == 2) {
            Projectile.create(posX, posY - 5760, 0, GameUtil.random(0, 1));
            Projectile.create(posX, posY - 5760, 0, GameUtil.random(2, 3));
        } else if (count == 3) {
            Projectile.create(posX, posY - 5760, 0, 0);
            Projectile.create(posX, posY - 5760, 0, 1);
            Projectile.create(posX, posY - 5760, 0, 2);
        } else if (count > 0) {
            for (int i = 0; i < count; i++) {
                Projectile.create(posX, posY - 5760, 0, i % 4);
            }
        }

        if ((count = (params[12] % 100) / 10) == 1) {
            Projectile.create(posX, posY - 5760, 1, GameUtil.random(0, 3));
        } else if (count == 2) {
            Projectile.create(posX, posY - 5760, 1, GameUtil.random(0, 1));
            Projectile.create(posX, posY - 5760, 1, GameUtil.random(2, 3));
        } else if (count == 3) {
            Projectile.create(posX, posY - 5760, 1, 0);
            Projectile.create(posX, posY - 5760, 1, 1);
            Projectile.create(posX, posY - 5760, 1, 2);
        } else if (count > 0) {
            for (int i = 0; i < count; i++) {
                Projectile.create(posX, posY - 5760, 1, i % 4);
            }
        }

        if ((count = (params[12] % 1000) / 100) == 1) {
            Projectile.create(posX, posY - 5760, 2, GameUtil.random(0, 3));
        } else if (count == 2) {
            Projectile.create(posX, posY - 5760, 2, GameUtil.random(0, 1));
            Projectile.create(posX, posY - 5760, 2, GameUtil.random(2, 3));
        } else if (count == 3) {
            Projectile.create(posX, posY - 5760, 2, 0);
            Projectile.create(posX, posY - 5760, 2, 1);
            Projectile.create(posX, posY - 5760, 2, 2);
        } else if (count > 0) {
            for (int i = 0; i < count; i++) {
                Projectile.create(posX, posY - 5760, 2, i % 4);
            }
        }

        if ((count = (params[12] % 10000) / 1000) == 1) {
            Projectile.create(posX, posY - 5760, 3, GameUtil.random(0, 3));
        } else if (count == 2) {
            Projectile.create(posX, posY - 5760, 3, GameUtil.random(0, 1));
            Projectile.create(posX, posY - 5760, 3, GameUtil.random(2, 3));
        } else if (count == 3) {
            Projectile.create(posX, posY - 5760, 3, 0);
            Projectile.create(posX, posY - 5760, 3, 1);
            Projectile.create(posX, posY - 5760, 3, 2);
        } else if (count > 0) {
            for (int i = 0; i < count; i++) {
                Projectile.create(posX, posY - 5760, 3, i % 4);
            }
        }
    }

    /**
     * Advances playerLevel and refills stats. Without config flag 0x400, level 15 raises event 64
     * instead.
     */
    public final void levelUp() {
        // At level 15 without the flag the threshold gains one more level's worth of experience
        // and no level is added.
        if ((GameConfig.flags & 0x400) == 0 && playerLevel == 15) {
            expNeeded = levelExp;
            GameUtil.setEvent(64);
        } else {
            playerLevel++;
            // loadLevelConfig resets the maxima to table values, so the permanent gains are added
            // back before refilling.
            loadLevelConfig();
            maxHealth += healthGain;
            maxStamina += staminaGain;
            health = maxHealth;
            stamina = maxStamina;
            expNeeded += levelExp;
            effect = spawnActor(37, 6, player.posX, player.posY, false);
            effect.facingLeft = player.facingLeft;
            effect.setFrame(6);
            // The second effect appears 48 pixels above the player.
            effect = spawnActor(37, 13, player.posX, player.posY - 12288, false);
            effect.setFrame(13);
            levelUps++;
        }
    }

    /**
     * Sets base stats from the level table and recalculates the helper. Exceptions are swallowed,
     * so a bad index leaves earlier values in place.
     */
    public final void loadLevelConfig() {
        int[] stats;
        try {
            // levelStats rows use index 2 for experience, 3 and 4 for the maxima, and 7 to 10 for
            // the base stats.
            maxHealth = (stats = GameUtil.levelStats(playerLevel))[3];
            maxStamina = stats[4];
            attackBase = stats[7];
            defenseBase = stats[8];
            attackPower = stats[9];
            dropLuck = stats[10];
            // recalcStats must run after the base stats are reset because it adds onto them.
            helper.recalcStats();
            // Player attack is the total base plus the helper's, while defense is half the base
            // plus the helper's; computeStats mirrors this order.
            defense = (defenseBase / 2) + helper.defense;
            attack = attackBase + helper.attack;
            levelExp = stats[2];

            // Config flag 0x20000 doubles the experience values handed to Projectile.
            if ((GameConfig.flags & 0x20000) != 0) {
                Projectile.exp0 = 2;
                Projectile.exp1 = 10;
                Projectile.exp2 = 40;
                Projectile.exp3 = 100;
            } else {
                Projectile.exp0 = 1;
                Projectile.exp1 = 5;
                Projectile.exp2 = 20;
                Projectile.exp3 = 50;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Previews stats with one slot replaced (mode 0 the helper level, 1 first equipment, 2 second).
     * Results 0/1 are attack and defense, 2..5 as in loadLevelConfig, 6 the bonus. Returns null for
     * code 0 or any failure.
     */
    public final int[] computeStats(int code, int mode) {
        try {
            // Codes arrive as signed bytes, so -1 becomes 255.
            if (code < 0) {
                code += 256;
            }
            int[] result;
            if (code == 0) {
                return null;
            }

            result = new int[7];
            int[] baseStats;
            result[2] = (baseStats = GameUtil.levelStats(playerLevel))[7];
            result[3] = baseStats[8];
            result[4] = baseStats[9];
            result[5] = baseStats[10];

            int[] levels = new int[3];
            levels[0] = helperLevel;
            levels[1] = firstPiece;
            levels[2] = secondPiece;

            // Only the chosen slot is replaced; other mode values keep all three current codes.
            if (mode == 0) {
                levels[0] = code;
            } else if (mode == 1) {
                levels[1] = code;
            } else if (mode == 2) {
                levels[2] = code;
            }

            for (int i = 0; i < 3; i++) {
                int[] part;
                int lo = (part = loadStats(levels[i]))[0] % 1000;
                int hi = part[0] / 1000;
                result[2] += part[1] % 1000;
                result[3] += part[1] / 1000;
                result[4] += part[2] % 1000;
                result[5] += part[2] / 1000;
                // Attack and defense parts are summed first, and after the last part the base
                // attack and half the base defense are added, matching loadLevelConfig. A base of
                // 30 with parts summing to 12 gives 42.
                if (i < 2) {
                    result[0] += lo;
                    result[1] += hi;
                } else if (i == 2) {
                    result[0] += (result[2] + lo);
                    result[1] += (result[3] / 2 + hi);
                }
                // The bonus comes from the helper slot only.
                if (i == 0) {
                    result[6] = part[3];
                }
            }
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Player taking a hit: apply weapon reflect, double damage while flag 16 is set, then either
     * stagger or die. Death ends the level with mode 4 if the inventory holds item 80, and
     * otherwise with event 65.
     */
    private int applyHit(int damage, int kind, Actor target) {
        if (GameUtil.scripted || GameUtil.blocked) {
            return 0;
        }

        // While the projectile shows frame 13, the attacker takes weaponPower percent of the hit
        // and the player's share is scaled by the projectile's attack percent; 40 damage with
        // weaponPower 50 sends 20 back.
        if (projectile.frame == 13) {
            target.health -= ((damage * weaponPower) / 100);
            target.hitTicks = 0;
            target.damageShown = ((damage * weaponPower) / 100);
            target.hitX = target.posX >> 8;
            target.hitY = viewRect[1] - 15;
            damage = (damage * projectile.attack) / 100;
            if (target.health < 0) {
                target.changeStateSilent(5);
                target.dropLoot();
            }
        }
        // The invulnerability window and player frame 45 block the hit after any reflect has
        // applied.
        if (hurtTicks <= 13 || player.frame == 45) {
            return 0;
        }

        if ((playerFlags & 16) != 0) {
            damage *= 2;
        }

        // The player takes at least 1.
        if (damage - defense > 0) {
            damageShown = damage - defense;
        } else {
            damageShown = 1;
        }

        // Any undrained recoil from an earlier hit lands at once before the new hit is queued.
        if (recoil > 0) {
            health -= recoil;
        }
        playerFlags = clearBits(3, playerFlags);
        recoil = damageShown;
        hitTicks = 0;
        hitX = posX >> 8;
        hitY = tmpRect[1];
        // The check counts the queued recoil, so the hit that would take health to 0 or below
        // kills at once instead of being drained.
        if (health - recoil > 0) {
            // Kind 1 hits lock the player in state 41 and set the double-damage bit, once; other
            // hits stagger with record 24. Both cancel the helper and start the invulnerability
            // timer.
            if (kind == 1) {
                if ((playerFlags & 16) == 0) {
                    changeState(41);
                    playerFlags |= 16;
                }
            } else {
                changeState(24);
            }
            helper.enterState(0);
            hurtTicks = 0;
            return 0;
        }
        health -= recoil;
        recoil = 0;
        helper.enterState(0);
        // On death the player is knocked back 3 pixels per tick away from the facing direction and
        // upward.
        if (!facingLeft) {
            player.velX = -768;
        } else {
            player.velX = 768;
        }

        player.velY = -768;

        for (int i = 0; i < GameUtil.inventory.length; i++) {
            if ((GameUtil.inventory[i] & 0xff) == 80) {
                gameMode = 4;
                hurtTicks = 0;
                GameUtil.endLevel();
                return 0;
            }
        }

        GameUtil.setEvent(65);
        GameUtil.endLevel();
        return 0;
    }

    private boolean inRange(int dx, int dy, int rangeX, int rangeY) {
        // Offsets and ranges are in fixed point and pixels: the offset shifts the checked point,
        // and both distances must be strictly below the range.
        if (Math.abs(player.posX - (posX + dx)) < (rangeX << 8) && Math.abs(player.posY - (posY + dy)) < (rangeY << 8)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean nearPlayer(int rangeX, int rangeY) {
        // Strict box test in pixels around this actor; nearPlayer(20, 20) is true only within 19.x
        // pixels on each axis.
        if (Math.abs(player.posX - posX) < (rangeX << 8) && Math.abs(player.posY - posY) < (rangeY << 8)) {
            return true;
        } else {
            return false;
        }
    }

    private void faceTarget(boolean force) {
        // Actors in state 97 keep their heading; otherwise the turn happens at animation ends
        // unless forced.
        if (state == 97) {
            return;
        }

        if (!frameEnded && !force) {
            return;
        }

        if (player.posX > posX) {
            if (facingLeft) {
                // velX is negated on a turn so that the current speed follows the new direction.
                velX = -velX;
            }
            facingLeft = false;
        } else {
            if (!facingLeft) {
                velX = -velX;
            }
            facingLeft = true;
        }
    }

    private boolean inZone(int left, int right, int range) {
        // The x range is measured from the spawn x, while y is measured from the current position.
        if (player.posX > originX - (left << 8) && player.posX < originX + (right << 8) && Math.abs(player.posY - posY) <= (range << 8)) {
            return true;
        } else {
            return false;
        }
    }

    private void checkTreasure() {
        int room;
        int bit;
        state = frame;
        if (params[0] > 0) {
            // params[0] packs room * 100 + bit, so 1205 is room 12, bit 5.
            room = (params[0] / 100) % 100;
            bit = params[0] % 100;

            // Mode 3 removes the actor once the bit is set; other modes remove it until the bit is
            // set.
            if (params[3] != 3) {
                if ((GameUtil.clearedMasks[room] & (1 << bit)) == 0) {
                    GameUtil.actorFlags[spawnId] |= (1 << 10);
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
            } else {
                if ((GameUtil.clearedMasks[room] & (1 << bit)) != 0) {
                    GameUtil.actorFlags[spawnId] |= (1 << 10);
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
            }
        }
    }

    private void updateDoor() {
        // Within 20 pixels, the action key stands the player up and opens by params[3]: 1 and 2
        // raise events 23 and 24, and 0 loads level params[1] at spawn params[2].
        if (nearPlayer(20, 20)) {
            GameUtil.pendingTimer = 0;
            // No door acts while another level load is pending.
            if (GameUtil.keyPressed(1048576) && GameUtil.pendingLevel == -1) {
                player.changeState(0);
                GameUtil.flushState();
                if (params[3] == 1) {
                    GameUtil.setEvent(23);
                    GameUtil.clearDialog();
                } else if (params[3] == 0) {
                    GameUtil.pendingLevel = params[1];
                    GameUtil.pendingSpawn = (params[2]);
                } else if (params[3] == 2) {
                    GameUtil.setEvent(24);
                    GameUtil.clearDialog();
                }
            }
        }
    }

    /**
     * Removes pickups already collected in this room, recorded as room<<12 | spawnId. health holds
     * the code the pickup gives, from its frame's extent.
     */
    private void rememberPickup() {
        state = 0;
        // Only level-placed pickups with spawnId above 0 are recorded, so runtime drops are never
        // listed.
        if (spawnId > 0) {
            for (int i = 0; i < pickupCount; i++) {
                if (GameUtil.roomId == ((pickupTable[i] >> 12) & 0xf) && (pickupTable[i] & 0xfff) == spawnId) {
                    GameUtil.actorFlags[spawnId] |= (1 << 10);
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
            }
        }
        health = getFrameExtent(frame);
    }

    private void updatePickup() {
        switch (state) {
            case 0:
                // A health of 0 means the pickup gives nothing and cannot be collected.
                if (health > 0) {
                    if (spawnId >= 0) {
                        // Level pickups use their placed trigger rect, while drops use their body
                        // rect.
                        getHitRect(2, viewRect);
                    } else {
                        getHitRect(0, viewRect);
                    }

                    if (player.overlapsRect(viewRect)) {
                        // A pickup is collected only when affordable; costOf gives -1 for a status
                        // of 100, and state 1 plays the collect animation before the actor is
                        // freed.
                        if (GameUtil.canAfford(health)) {
                            GameUtil.purchaseStatus = 0;
                            GameUtil.purchaseResult = GameUtil.costOf(health);
                            if (GameUtil.purchaseResult == -1) {
                                GameUtil.purchaseStatus = 100;
                            }
                            state = 1;
                            // Level pickups are recorded so rememberPickup drops them on the next
                            // visit.
                            if (spawnId > 0) {
                                pickupCount++;
                                pickupTable[pickupCount - 1] = (short) ((GameUtil.roomId << 12) | (spawnId & 0xfff));
                                GameUtil.actorFlags[spawnId] |= (1 << 10);
                            }
                        }
                    } else if (ageTicks > 200 && spawnId < 0) {
                        GameUtil.freeSlot(slot);
                        reset();
                        return;
                    }
                }
                break;

            case 1:
                if (frameEnded) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
        }
        moveAndCollide();
    }

    private void initGuardPost() {
        // Frames 2 to 5 are directional posts kept only if on the correct side of the player
        // (left, right, above or below); others are freed.
        if (frame == 2) {
            changeState(0);
            if (player != null && posX <= player.posX) {
                anchors[state] = this;
                return;
            }
            GameUtil.freeSlot(slot);
            reset();
            return;
        }

        if (frame == 3) {
            changeState(1);
            if (player != null && posX >= player.posX) {
                anchors[state] = this;
                return;
            }
            GameUtil.freeSlot(slot);
            reset();
            return;
        }

        if (frame == 4) {
            changeState(2);
            if (player != null && posY <= player.posY) {
                anchors[state] = this;
                return;
            }
            GameUtil.freeSlot(slot);
            reset();
            return;
        }

        if (frame == 5) {
            changeState(3);
            if (player != null && posY >= player.posY) {
                anchors[state] = this;
                return;
            }
            GameUtil.freeSlot(slot);
            reset();
            return;
        }

        // Frame 0 is a find spot (state 4) and frame 8 a save point (state 5).
        if (frame == 0) {
            changeState(4);
            return;
        }
        if (frame == 8) {
            changeState(5);
        }
    }

    private void updateGuardPost() {
        if (GameUtil.levelDone) {
            return;
        }

        switch (state) {
            case 0:
                // A post in state 0 warps when the player is left of it and within 128 pixels
                // vertically; state 1 warps for a player above it, 2 for one to the right and 3
                // for one below.
                if (player.posX < posX && Math.abs(player.posY - posY) < 32768) {
                    warpToTarget();
                    return;
                }
                // An unclaimed direction takes this post as its anchor.
                if (anchors[0] == null) {
                    anchors[0] = this;
                    return;
                }
                break;
            case 1:
                if (player.posY < posY && Math.abs(player.posX - posX) < 32768) {
                    warpToTarget();
                    return;
                }
                if (anchors[1] == null) {
                    anchors[1] = this;
                    return;
                }
                break;
            case 2:
                if (player.posX > posX && Math.abs(player.posY - posY) < 32768) {
                    warpToTarget();
                    return;
                }
                if (anchors[2] == null) {
                    anchors[2] = this;
                    return;
                }
                break;
            case 3:
                if (player.posY > posY && Math.abs(player.posX - posX) < 32768) {
                    warpToTarget();
                    return;
                }
                if (anchors[3] == null) {
                    anchors[3] = this;
                    return;
                }
                break;
            case 4:
                getHitRect(0, viewRect);
                // Touching the spot raises event 6 and records its find bit and id, each set to -1
                // when already seen or done.
                if (player.overlapsRect(viewRect)) {
                    GameUtil.setEvent(6);
                    GameUtil.findTick = 0;
                    GameUtil.findBit = GameUtil.lookupIndex(GameUtil.roomId, params[1]);
                    if ((GameUtil.seenBits & (1 << GameUtil.findBit)) != 0) {
                        GameUtil.findBit = -1;
                    }
                    GameUtil.findId = params[1];
                    if ((GameUtil.doneBits & (1 << GameUtil.findId)) != 0) {
                        GameUtil.findId = -1;
                        return;
                    }
                }
                break;

            case 5:
                getHitRect(2, viewRect);
                if (player.overlapsRect(viewRect)) {
                    GameUtil.pendingTimer = 0;
                    // In modes without config flag 0x10000, a save point outside room 0 switches
                    // to mode 2 instead of healing.
                    if (GameUtil.keyPressed(1048576)) {
                        if ((GameConfig.flags & 0x10000) == 0 && GameUtil.roomId != 0) {
                            gameMode = 2;
                            returnPortal = spawnId;
                            GameUtil.flushState();
                            return;
                        }
                        // Saving fully restores the player, remembers this spawn for the next load
                        // and raises event 10.
                        player.health = maxHealth;
                        player.stamina = maxStamina;
                        returnPortal = spawnId;
                        player.changeState(0);
                        GameUtil.flushState();
                        GameUtil.setEvent(10);
                    }
                }
                break;
        }
    }

    private void updateSwitchState() {
        getHitRect(2, viewRect);
        switch (state) {
            // State 0 starts a scripted scene once, guarded by bit params[5] of this room's
            // cleared mask.
            case 0:
                // Kind 4 also needs the player inside and bit params[2] % 100 of room params[2] /
                // 100 already cleared.
                if (params[1] == 4) {
                    if ((GameUtil.clearedMasks[GameUtil.roomId] & (1 << params[5])) != 0) {
                        return;
                    }
                    if (!player.overlapsRect(viewRect) || (GameUtil.clearedMasks[params[2] / 100] & (1 << (params[2] % 100))) == 0) {
                        return;
                    }
                    health = -1;
                } else if (params[1] == 2 && (GameUtil.clearedMasks[GameUtil.roomId] & (1 << params[5])) == 0) {
                    if (health != -2) {
                        int found;
                        if ((found = GameUtil.findActor(params[7])) == -1) {
                            return;
                        }
                        if (GameUtil.actors[found].health > 0) {
                            return;
                        }
                        health = -2;
                        GameUtil.stageState = 0;
                        return;
                    }
                    GameUtil.stageState++;
                    if (GameUtil.stageState <= 20) {
                        return;
                    }
                    int link = GameUtil.headActor;
                    while (link >= 0) {
                        Actor actor = GameUtil.actors[link];
                        link = GameUtil.nextLink[link];
                        if (actor.spawnId < 0 && actor != helper && actor != projectile && actor.type != 17 && actor.type != 16) {
                            GameUtil.freeSlot(actor.slot);
                            actor.reset();
                        }
                    }
                    health = -1;
                }
                // A previous scene switch still live is taken off its route and freed, then this
                // one starts route params[4] and locks the game into scripted mode.
                if (health == -1 && GameUtil.pendingLevel == -1 && !GameUtil.scripted || player.overlapsRect(viewRect) && (GameUtil.clearedMasks[GameUtil.roomId] & (1 << params[5])) == 0) {
                    if (GameUtil.sceneSwitch != null && GameUtil.sceneSwitch != this && GameUtil.sceneSwitch.slot != -1) {
                        GameUtil.sceneSwitch.pathIndex = -1;
                        GameUtil.freeSlot(GameUtil.sceneSwitch.slot);
                    }
                    GameUtil.routeId = params[4];
                    GameUtil.routeSpawn = spawnId;
                    GameUtil.sceneSwitch = this;
                    GameUtil.routeStep = -1;
                    GameUtil.scripted = true;
                    // params[0] names an actor to mark with health -1, and blocked stays set until
                    // the scene ends.
                    if (params[0] != -1) {
                        int found;
                        Actor target;
                        if ((found = GameUtil.findActor(params[0])) == -1) {
                            target = GameUtil.allocActor(params[0], true);
                        } else {
                            target = GameUtil.actors[found];
                        }
                        target.health = -1;
                        GameUtil.pendingLevel = -1;
                        GameUtil.blocked = true;
                        if (GameUtil.roomId == 11 && params[5] == 5) {
                            GameUtil.clearDialog();
                        }
                    }
                    if (params[5] >= 0) {
                        GameUtil.clearedMasks[GameUtil.roomId] |= (1 << params[5]);
                    }
                    health = 0;
                    return;
                }
                break;

            case 1:
                if (GameUtil.scripted) {
                    break;
                }

                // State 1 loads level params[2] at spawn params[3] when touched or marked, once
                // per cleared bit, after any running scene.
                if ((player.overlapsRect(viewRect) || health == -1) && (GameUtil.clearedMasks[GameUtil.roomId] & (1 << params[5])) == 0 && GameUtil.pendingLevel == -1 && GameUtil.pendingSpawn == -1) {
                    GameUtil.pendingLevel = params[2];
                    GameUtil.pendingSpawn = params[3];
                    // Kind 1 also starts stage cue 1.
                    if (params[1] == 1) {
                        GameUtil.cueTick = 0;
                        GameUtil.stageState = 4;
                        GameUtil.cueId = 1;
                    }

                    if (GameUtil.sceneSwitch != null && GameUtil.sceneSwitch != this && GameUtil.sceneSwitch.slot != -1) {
                        GameUtil.sceneSwitch.pathIndex = -1;

                        if (GameUtil.sceneSwitch.slot == -1) {
                            GameUtil.sceneSwitch = null;
                        } else {
                            GameUtil.freeSlot(GameUtil.sceneSwitch.slot);
                        }
                    }
                    GameUtil.blocked = true;
                    GameUtil.sceneSwitch = this;
                    if (params[0] != -1) {
                        int found;
                        Actor target;
                        if ((found = GameUtil.findActor(params[0])) == -1) {
                            target = GameUtil.allocActor(params[0], true);
                        } else {
                            target = GameUtil.actors[found];
                        }
                        target.health = -1;
                    }
                    if (params[5] > 0) {
                        GameUtil.clearedMasks[GameUtil.roomId] |= (1 << params[5]);
                        return;
                    }
                }
                break;

            case 2:
                // State 2 unlocks bit params[6] of this room at once, each tick.
                selectedSlot = (params[6]);
                GameUtil.unlockBits[GameUtil.roomId] |= 1L << (selectedSlot & 0x3f);
                return;

            case 3:
                getHitRect(2, viewRect);
                if (player.overlapsRect(viewRect)) {
                    if (params[1] == 0) {
                        GameUtil.menuCursor = 0;
                        // Event number is params[2] - 8 (0x163 - 0x15b), so params[2] 0x170 gives
                        // 0x168; kind 1 runs once per cleared bit and kind 0 every tick.
                        GameUtil.pendingEvent = params[2] - 0x163 + 0x15b;
                        return;
                    }
                    if (params[1] == 1 && (GameUtil.clearedMasks[GameUtil.roomId] & (1 << params[5])) == 0) {
                        GameUtil.menuCursor = 0;
                        GameUtil.pendingEvent = params[2] - 0x163 + 0x15b;
                        GameUtil.clearedMasks[GameUtil.roomId] |= (1 << params[5]);
                    }
                }
                break;
        }
    }

    private void initLastGuardian() {
        if (type == 33) {
            // Frame 0 with params[1] set is the boss: it becomes focus and creates two companions
            // 20 pixels to each side and 20 up, with 1000 health, no defense and two thirds of the
            // boss's attack.
            if (frame == 0 && params[1] != 0) {
                changeStateSilent(0);
                loadParamStats();
                focus = this;
                GameUtil.notifyFocus(-2);
                Actor actor = spawnNear(33, 6, false, -5120, -5120);
                actor.params = this.params;
                actor.loadParamStats();
                actor.attack = (actor.attack * 2) / 3;
                actor.health = 1000;
                actor.defense = 0;
                actor.child = this;
                // Companion stamina 1 and 2 marks the side, and the boss's stamina 2 counts them.
                actor.stamina = 1;
                actor = spawnNear(33, 6, false, 5120, -5120);
                actor.params = this.params;
                actor.loadParamStats();
                actor.attack = (actor.attack * 2) / 3;
                actor.health = 1000;
                actor.defense = 0;
                actor.child = this;
                actor.stamina = 2;
                stamina = 2;
            } else if (frame == 4) {
                changeStateSilent(7);
            } else if (frame == 16) {
                changeStateSilent(15);
            } else if (frame == 5) {
                changeStateSilent(8);
                steerToward(player.posX, player.posY, 2048);
            } else if (frame == 6) {
                changeStateSilent(6);
            }
        }
    }

    private void updateLastGuardian() {
        // Nothing runs while the game is blocked or for placements with params[1] of 0.
        if (GameUtil.blocked || params[1] == 0) {
            return;
        }

        if (state == 2 || state == 6 || state == 7) {
            // In states 2, 6 and 7 the boss turns only when the player is more than 10 pixels
            // away.
            if (posX > player.posX && Math.abs(posX - player.posX) > 2560) {
                facingLeft = false;
            } else if (posX < player.posX && Math.abs(posX - player.posX) > 2560) {
                facingLeft = true;
            }
        }

        switch (state) {
            case 0:
                // After params[5] ticks of waiting, a coin flip picks record 3 or 4.
                if (ageTicks > params[5]) {
                    if (GameUtil.random(0, 1) == 0) {
                        changeState(3);
                    } else {
                        changeState(4);
                    }
                }
                break;
            case 1:
                if (frameEnded) {
                    // Above 30% of params[0] it teleports and fights on; below, it rages from the
                    // center.
                    if (health > (params[0] * 30) / 100 && stamina != 0) {
                        // Each pair of blinkSpots is camera-relative, so pick 2 reads entries 4
                        // and 5.
                        int pick = GameUtil.random(0, 4);
                        posX = (blinkSpots[pick * 2] + GameUtil.camX) << 8;
                        posY = (blinkSpots[pick * 2 + 1] + GameUtil.camY) << 8;
                        changeState(2);
                    } else {
                        posX = (blinkSpots[4] + GameUtil.camX) << 8;
                        posY = (blinkSpots[5] + GameUtil.camY) << 8;
                        changeState(13);
                    }
                }
                break;
            case 3:
                Actor finalShot;
                // Record 3 fires five shots on ticks 1, 3, 5, 7 and 9, at 40 to 70 pixels above
                // the boss.
                if (ageTicks == 1) {
                    finalShot = spawnNear(33, 4, false, 10240, -15360);
                    finalShot.params = this.params;
                    finalShot.loadParamStats();
                } else if (ageTicks == 3) {
                    finalShot = spawnNear(33, 4, false, 0, -17920);
                    finalShot.params = this.params;
                    finalShot.loadParamStats();
                } else if (ageTicks == 5) {
                    finalShot = spawnNear(33, 4, false, -10240, -15360);
                    finalShot.params = this.params;
                    finalShot.loadParamStats();
                } else if (ageTicks == 7) {
                    finalShot = spawnNear(33, 4, false, -10240, -12800);
                    finalShot.params = this.params;
                    finalShot.loadParamStats();
                } else if (ageTicks == 9) {
                    finalShot = spawnNear(33, 4, false, 10240, -12800);
                    finalShot.params = this.params;
                    finalShot.loadParamStats();
                }
                break;
            case 5: {
                // Lower health fires faster: every 8 ticks, then 6 at 20% or less, 4 at 10% and 2
                // at 5%. params[0] 1000 with health 90 gives every 4 ticks.
                int interval = 8;
                if (health <= (params[0] * 5) / 100) {
                    interval = 2;
                } else if (health <= (params[0] * 10) / 100) {
                    interval = 4;
                } else if (health <= (params[0] * 20) / 100) {
                    interval = 6;
                }

                if (ageTicks % interval == 0) {
                    int pick;
                    Actor shot;
                    if ((pick = GameUtil.random(0, 4)) == 0) {
                        shot = spawnNear(33, 4, false, 10240, -15360);
                        shot.params = this.params;
                        shot.loadParamStats();
                    } else if (pick == 1) {
                        shot = spawnNear(33, 4, false, 0, -17920);
                        shot.params = this.params;
                        shot.loadParamStats();
                    } else if (pick == 2) {
                        shot = spawnNear(33, 4, false, -10240, -15360);
                        shot.params = this.params;
                        shot.loadParamStats();
                    } else if (pick == 3) {
                        shot = spawnNear(33, 4, false, -10240, -12800);
                        shot.params = this.params;
                        shot.loadParamStats();
                    } else if (pick == 4) {
                        shot = spawnNear(33, 4, false, 10240, -12800);
                        shot.params = this.params;
                        shot.loadParamStats();
                    }
                }
                break;
            }
            case 6:
                if (ageTicks > params[5]) {
                    changeStateSilent(5);
                }
                break;
            case 7:
                // Companions wait for the boss: its record 1 sends them to 10, and its record 4
                // makes companion 1 dash on its tick 1 and companion 2 on tick 4.
                if (child != null && child.state == 1) {
                    changeStateSilent(10);
                } else if (child != null && child.state == 4) {
                    if (child.ageTicks == 1 && stamina == 1) {
                        chooseDash();
                    } else if (child.ageTicks == 4 && stamina == 2) {
                        chooseDash();
                    }
                }
                break;
            case 8:
                // When the boss reaches state 2, each companion takes its place 20 pixels to its
                // side and 20 up.
                if (child != null && child.state == 2) {
                    changeStateSilent(11);
                    if (stamina == 1) {
                        posX = child.posX - 5120;
                    } else if (stamina == 2) {
                        posX = child.posX + 5120;
                    }
                    posY = child.posY - 5120;
                }
                break;
            case 9:
                if (frameEnded) {
                    // A removed companion lowers the boss's count, which is part of the condition
                    // for the teleport in state 1.
                    child.stamina--;
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 10:
                if (frameEnded) {
                    steerToward(player.posX, player.posY, 2048);
                }
                break;
            case 12:
                if (ageTicks > 10) {
                    changeState(6);
                }
                break;
            case 44:
                // The boss's death runs the 37-tick burst, then raises event 30 and stage cue 35;
                // a companion in this state is freed at once.
                if (this == focus) {
                    spawnBurst();
                    if (ageTicks == 1) {
                        GameUtil.shakeTicks = 37;
                    }
                    if (ageTicks > 37) {
                        GameUtil.actorFlags[spawnId] |= (1 << 10);
                        GameUtil.freeSlot(slot);
                        reset();
                        focus = null;
                        GameUtil.setEvent(30);
                        GameUtil.stageState = 1;
                        GameUtil.cueTick = 0;
                        GameUtil.cueId = 35;
                        return;
                    }
                } else {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
            case 97:
                if (outOfRange(500, 500, 0)) {
                    GameUtil.freeSlot(slot);
                    reset();
                    return;
                }
                break;
        }

        if (frameEnded && (flags & 2) != 0) {
            changeState(99);
        }
        moveAndCollide();
    }

    private void chooseDash() {
        // Dashes pick a record by distance: more than 80 pixels gives 16, more than 50 gives 17,
        // more than 30 gives 18, and otherwise 19.
        if (posX > player.posX) {
            facingLeft = false;
        } else {
            facingLeft = true;
        }
        if (Math.abs(posX - player.posX) > 20480) {
            changeStateSilent(16);
            return;
        }
        if (Math.abs(posX - player.posX) > 12800) {
            changeStateSilent(17);
            return;
        }
        if (Math.abs(posX - player.posX) > 7680) {
            changeStateSilent(18);
            return;
        }
        changeStateSilent(19);
    }

    private boolean outOfRange(int rangeX, int rangeY, int rangeZ) {
        // Inside the box, true is returned only when rangeZ is non-zero and the age has passed it;
        // outside, true is returned and the linked parent's count is lowered.
        if (posY <= player.posY + (rangeY << 8) && posY >= player.posY - (rangeY << 8) && posX <= player.posX + (rangeX << 8) && posX >= player.posX - (rangeX << 8)) {
            if (ageTicks > rangeZ && rangeZ != 0) {
                return true;
            }
            return false;
        }

        if (child != null) {
            child.stamina--;
        }
        return true;
    }

    private void warpToTarget() {
        int i;
        Actor target;
        // The destination is the actor for params[0]; a live one re-registers as the anchor for
        // its direction.
        if ((i = GameUtil.findActor(params[0])) == -1) {
            target = GameUtil.allocActor(params[0], true);
        } else {
            target = GameUtil.actors[i];
            anchors[target.state] = target;
        }

        // A destination without a state uses its own position, shifted 8 pixels by frame 2 or 3;
        // otherwise the player lands on that direction's anchor, 8 pixels in.
        if (target.state == -1) {
            player.posX = target.posX;
            if (target.frame == 2) {
                player.posX = player.posX + 2048;
            } else if (target.frame == 3) {
                player.posX = player.posX - 2048;
            }
            player.posY = target.posY;
        } else {
            player.posX = anchors[target.state].posX;
            player.posY = anchors[target.state].posY;
            if (target.state == 0) {
                player.posX = player.posX + 2048;
            } else if (target.state == 2) {
                player.posX = player.posX - 2048;
            }
        }

        // Runtime actors except the helper, projectile and spawner types are freed; the next link
        // is read before freeing.
        for (int k = GameUtil.headActor; k >= 0; ) {
            Actor actor = GameUtil.actors[k];
            k = GameUtil.nextLink[k];
            if (actor.spawnId < 0 && actor != helper && actor != projectile && actor.type != 17 && actor.type != 16) {
                GameUtil.freeSlot(actor.slot);
                actor.reset();
            } else if (actor.type == 5 && frame >= 2 && frame <= 5 && target != actor) {
                GameUtil.freeSlot(actor.slot);
                actor.reset();
            }
        }

        // Clears the placed-enemy mark (bit 0x10) on every spawn from 1 upward so the reloaded map
        // can respawn them.
        for (int l = 1; l < GameUtil.slotCount; l++) {
            GameUtil.actorFlags[l] = clearBits(16, GameUtil.actorFlags[l]);
        }
        // The map reloads at the end of this frame; the other anchors are cleared for the new
        // layout.
        GameUtil.reloadMap = true;
        GameUtil.levelDone = true;
        for (i = 0; i < anchors.length; i++) {
            if (i != target.state) {
                anchors[i] = null;
            }
        }

        GameUtil.resetCamera(false);

        for (i = 0; i < 2; i++) {
            pairTable2[i][0] = 0;
        }
    }

    private static void enterPortal(int code) {
        // Portal codes arrive as signed bytes, so -1 becomes 255.
        if (code < 0) {
            code += 256;
        }

        int i;
        Actor target;
        if ((i = GameUtil.findActor(code)) == -1) {
            target = GameUtil.allocActor(code, true);
        } else {
            target = GameUtil.actors[i];
        }

        player.posX = target.posX;
        player.posY = target.posY;

        GameUtil.reloadMap = true;
        GameUtil.levelDone = true;
        GameUtil.resetCamera(false);
        for (i = 0; i < 2; i++) {
            pairTable2[i][0] = 0;
        }
    }

    private void steerToward(int targetX, int targetY, int speed) {
        // The first call saves the current acceleration as the steering rate, so callers must have
        // it loaded from the frame beforehand.
        if (maxAccelX == 0 && maxAccelY == 0) {
            maxAccelX = accelX;
            maxAccelY = accelY;
        }
        int speedX = 0;
        int speedY = 0;
        int axis;
        int alongX;
        // The larger gap sets the main axis at full speed and the other axis is scaled to match.
        // Target 100 pixels right and 50 up at speed 1280 gives speedX 1280 and speedY 640.
        if (Math.abs(targetX - posX) > Math.abs(targetY - posY)) {
            axis = posX - targetX;
            alongX = 1;
        } else {
            axis = targetY - posY;
            alongX = 0;
        }

        if (alongX != 0) {
            speedX = Math.abs(speed);
        } else {
            speedY = Math.abs(speed);
        }

        // Division by a zero speed is caught, leaving the scaled axis at 0.
        try {
            if (alongX != 0) {
                if ((targetY - posY) == 0) {
                    speedY = 0;
                } else if (axis / speedX != 0) {
                    speedY = Math.abs(((targetY - posY) << 8) / ((axis << 8) / speedX));
                } else {
                    speedY = Math.abs(targetY - posY);
                }
            } else if ((targetX - posX) == 0) {
                velX = 0;
            } else if (axis / speedY != 0) {
                speedX = Math.abs(((targetX - posX) << 8) / ((axis << 8) / speedY));
            } else {
                speedX = Math.abs(targetX - posX);
            }
        } catch (Exception e) {
        }

        if (posX > targetX) {
            speedX = -speedX;
        }

        if (posY > targetY) {
            speedY = -speedY;
        }

        // Types 33 and 28 take the target velocity directly, while others ease toward it by the
        // saved acceleration and are then clamped to the speed.
        if (type != 33 && type != 28) {
            if (velX > speedX) {
                accelX = -Math.abs(maxAccelX);
                if (velX + accelX < speedX) {
                    velX = speedX;
                    accelX = 0;
                }
            } else if (velX < speedX) {
                accelX = Math.abs(maxAccelX);
                if (velX + accelX > speedX) {
                    velX = speedX;
                    accelX = 0;
                }
            }

            if (velY > speedY) {
                accelY = -Math.abs(maxAccelY);
                if (velY + accelY < speedY) {
                    velY = speedY;
                    accelY = 0;
                }
            } else if (velY < speedY) {
                accelY = Math.abs(maxAccelY);
                if (velY + accelY > speedY) {
                    velY = speedY;
                    accelY = 0;
                }
            } else {
                accelY = 0;
            }

            if (Math.abs(velX) > speed) {
                if (velX > 0) {
                    velX = speed;
                } else {
                    velX = -speed;
                }
            }

            if (Math.abs(velY) > speed) {
                if (velY > 0) {
                    velY = speed;
                    return;
                }
                velY = -speed;
            }
            return;
        }
        velX = speedX;
        velY = speedY;
    }

    final void updateRoute() {
        byte[] route;
        // Keyframes are 8 bytes: step, frame, 2 bytes of x, 2 bytes of y and flags; the next
        // record's step byte marks the end of this one.
        int count = (route = GameUtil.routeTable[GameUtil.routeId][pathIndex]).length / 8;

        int offset;
        while (true) {
            offset = pathStep * 8;
            routeFlags = route[offset + 7];
            // On its own step the keyframe is applied every third routeTick: position, facing,
            // frame and, for the scene switch, a stage state and cue chosen by frame.
            if (GameUtil.routeStep == (route[offset] & 0xff)) {
                if (GameUtil.routeTick % 3 == 0) {
                    short px = GameUtil.toCoord(route[offset + 3], route[offset + 3 + 1]);
                    short py = GameUtil.toCoord(route[offset + 5], route[offset + 5 + 1]);

                    posX = (px << 8);
                    posY = (py << 8);

                    int frameIndex = route[offset + 1] & 0xff;
                    facingLeft = (routeFlags & 1) != 0;

                    if (type == 6 && (routeFlags & 8) != 0) {
                        GameUtil.cueRate = 320;
                    } else if (type == 6) {
                        GameUtil.cueRate = 80;
                    }

                    setFrame(frameIndex);

                    if (this == GameUtil.sceneSwitch) {
                        if (frame == 5) {
                            GameUtil.stageState = 2;
                            GameUtil.cueTick = 0;
                            GameUtil.cueId = (route[offset + 8] & 0xff);
                        } else if (frame == 4) {
                            GameUtil.stageState = 1;
                            GameUtil.cueTick = 0;
                            GameUtil.cueId = (route[offset + 8] & 0xff);
                        } else if (frame == 6) {
                            GameUtil.stageState = 3;
                            GameUtil.cueTick = 0;
                            GameUtil.cueId = (route[offset + 8] & 0xff);
                        } else if (frame == 7) {
                            GameUtil.stageState = 7;
                            GameUtil.cueTick = 0;
                            GameUtil.cueId = (route[offset + 8] & 0xff);
                        } else if (frame == 9) {
                            GameUtil.stageState = 6;
                            GameUtil.cueTick = 0;
                            GameUtil.cueId = (route[offset + 8] & 0xff);
                        } else if (frame == 8) {
                            GameUtil.stageState = 5;
                            GameUtil.cueTick = 0;
                            GameUtil.cueId = (route[offset + 8] & 0xff);
                        }
                    }
                }
                break;
            }

            // Between keyframes, or past the last one, the current step is kept; otherwise
            // pathStep walks back or forward to the keyframe whose range holds routeStep.
            if (GameUtil.routeStep > (route[route.length - 8] & 0xff) || GameUtil.routeStep > (route[offset] & 0xff) && GameUtil.routeStep < (route[offset + 8] & 0xff)) {
                break;
            }

            if (GameUtil.routeStep < (route[offset] & 0xff)) {
                pathStep--;
                if (pathStep < 0) {
                    pathStep = 0;
                    return;
                }
                continue;
            }
            if (GameUtil.routeStep >= (route[offset + 8] & 0xff)) {
                pathStep++;
            }
        }

        // interpolate between the current keyframe and the next one
        if ((GameUtil.actorFlags[spawnId] & 0x40) != 0 && pathStep < count - 1) {
            short ax = GameUtil.toCoord(route[offset + 3], route[offset + 3 + 1]);
            short ay = GameUtil.toCoord(route[offset + 5], route[offset + 5 + 1]);
            short bx = GameUtil.toCoord(route[offset + 3 + 8], route[offset + 3 + 8 + 1]);
            short by = GameUtil.toCoord(route[offset + 5 + 8], route[offset + 5 + 8 + 1]);

            int span = ((route[offset + 8] & 0xff) - (route[offset] & 0xff)) * 3;
            int elapsed = GameUtil.routeTick - ((route[offset] & 0xff) * 3);

            posX = (ax + ((bx - ax) * elapsed / span)) << 8;
            posY = (ay + ((by - ay) * elapsed / span)) << 8;
        }

        // Route actors still run the full collision and contact logic at their placed position.
        moveAndCollide();
    }
}
