import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine state and services shared by the actors and the loop: the actor pool, the loaded room
 * (tiles and records), camera, keys, events, scenes, items and drawing.
 */
final class GameUtil {
    // ---- actor pool: live slots form a list from headActor through nextLink, in slot order
    static int slotCount = 96;
    /**
     * A slot of -1 marks a free actor. Every slot holds an actor from the start, so this pool
     * never allocates later.
     */
    static Actor actors[] = new Actor[slotCount];
    static short nextLink[] = new short[slotCount];
    static int headActor = -1;

    // ---- the loaded room: records in the layout Actor.loadFromBytes reads, tiles, flags
    static byte actorData[];
    static int actorOffsets[];
    /**
     * Per record: 0x10 spawned this visit, 0x40 route interpolation, 0x80 blocks sideways, 1 << 10
     * taken or gone this visit. What lasts longer lives in pickupTable and clearedMasks.
     */
    static int actorFlags[];
    /**
     * Per record: trigger rect left, top, right, bottom in pixels.
     */
    static short spawnRects[];
    static byte tiles[];
    static int mapW;
    static int mapH;
    static int mapId = -1;
    static int roomId;
    static byte routeTable[][][];

    // ---- camera and screen
    static int camX;
    static int camY;
    static int screenW = 208;
    static int screenH = 208;

    // ---- keys: bits 1 up, 2 down, 4 left, 8 right, 32 up-left, 128 up-right, 1048576 fire,
    // 2048 / 16384 quick-use slots 0 / 1, 8192 / 32768 skill slots 2 / 3
    static int keysHeld;
    static int keysLatched;
    static int keysDown;
    static int keysHit;
    static int keysTwice;
    static int tapKeys;
    static int tapTick;

    static int globalTick;
    static Random rng = new Random();

    // ---- travel, events, scenes
    static int pendingLevel = -1;
    static int pendingSpawn = -1;
    static int pendingTimer;
    /**
     * Talk text shown until a key, -1 for none.
     */
    static int pendingEvent = -1;
    static int event;
    static boolean levelDone;
    static boolean reloadMap;
    static int clearedMasks[] = new int[12];
    static long unlockBits[] = new long[12];
    static int doneBits;
    static int seenBits;
    static int findTick;
    static int findBit;
    static int findId;
    static int menuCursor;
    static int lastTalk;
    static int chainState;
    static boolean soundOn;
    static int stageState;
    static boolean scripted;
    static boolean blocked;
    static int cueTick = 99;
    static int cueId;
    static int cueRate = 80;
    /**
     * Screen shake ticks.
     */
    static int shakeTicks;
    static int routeId;
    static int routeStep;
    static int routeTick;
    static int routeSpawn;
    static Actor sceneSwitch;
    static int bossRoom = -1;

    // ---- items: slots and inventory hold quantity << 8 | code
    static int itemSlots[] = new int[4];
    static int upgradeLevels[] = new int[9];
    static int inventory[] = new int[8];
    static int selectedSlot;
    static int purchaseStatus;
    static int purchaseResult;
    static int purchaseCode;
    static int purchaseTick = 99;

    // ---- drawing
    static SpriteData spriteSets[] = SpriteData.loadAll();
    static Image typeImages[] = new Image[48];
    static Graphics gfx;
    static final int eventIds[] = {6, 10, 12, 23, 24, 30, 64, 65};
    static final String eventTexts[] = {"Nothing more to find here.", "Game saved. Health restored.", "Back to town.",
        "It is locked.", "Nobody answers.", "The guardian falls!", "Level 15 is the top of this edition.", "Game over"};

    static {
        for (int i = 0; i < slotCount; i++) {
            actors[i] = new Actor();
            actors[i].slot = -1;
        }
        routeTable = new byte[WorldData.routes.length][][];
        for (int r = 0; r < routeTable.length; r++) {
            routeTable[r] = new byte[WorldData.routes[r].length][];
            for (int p = 0; p < routeTable[r].length; p++) {
                int[] keys = WorldData.routes[r][p];
                // keyframes of 6 ints (step, frame, record, x, y, flags) become 8 bytes
                byte[] route = routeTable[r][p] = new byte[keys.length / 6 * 8];
                for (int k = 0, o = 0; k < keys.length; k += 6, o += 8) {
                    route[o] = (byte) keys[k];
                    route[o + 1] = (byte) keys[k + 1];
                    route[o + 2] = (byte) keys[k + 2];
                    route[o + 3] = (byte) (keys[k + 3] >> 8);
                    route[o + 4] = (byte) keys[k + 3];
                    route[o + 5] = (byte) (keys[k + 4] >> 8);
                    route[o + 6] = (byte) keys[k + 4];
                    route[o + 7] = (byte) keys[k + 5];
                }
            }
        }
    }

    /**
     * Takes the lowest free slot for a runtime actor (spawnId < 0) or a room record, and runs the
     * record's initByType when init is set. Returns null when the pool is full.
     */
    static Actor allocActor(int spawnId, boolean init) {
        for (int i = 0; i < slotCount; i++) {
            if (actors[i].slot < 0) {
                int prev = -1;
                int k = headActor;
                // This finds the last live slot below i, so inserting keeps the list in slot
                // order.
                while (k >= 0 && k < i) {
                    prev = k;
                    k = nextLink[k];
                }
                nextLink[i] = (short) k;
                if (prev < 0) {
                    headActor = i;
                } else {
                    nextLink[prev] = (short) i;
                }
                actors[i].claimWith(i, spawnId);
                if (init && spawnId >= 0) {
                    actors[i].initByType();
                }
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Unlinks the slot and releases its actor. nextLink of the slot is kept, so a walk of the list
     * that stands on it goes on.
     */
    static void freeSlot(int slot) {
        // A negative or already freed slot is ignored, so freeing the same slot twice does no
        // harm.
        if (slot < 0 || actors[slot].slot != slot) {
            return;
        }
        if (headActor == slot) {
            headActor = nextLink[slot];
        } else {
            for (int k = headActor; k >= 0; k = nextLink[k]) {
                if (nextLink[k] == slot) {
                    nextLink[k] = nextLink[slot];
                    break;
                }
            }
        }
        actors[slot].release();
    }

    static int findActor(int spawnId) {
        for (int k = headActor; k >= 0; k = nextLink[k]) {
            if (actors[k].spawnId == spawnId) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Big-endian unsigned value of count bytes.
     */
    static int readUnsigned(byte[] data, int offset, int count) {
        // With count 4 the top byte can set the sign bit, so the result can be negative.
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    static short toCoord(byte high, byte low) {
        // The bytes are read unsigned but the result is cast to short: 0x80, 0x00 gives -32768.
        return (short) ((high & 0xff) << 8 | (low & 0xff));
    }

    /**
     * Tile attribute at tile column tx, row ty: 10 solid, 0 a slope falling to the right, 0x80 a
     * slope rising to the right, 1 empty. Outside the room is solid.
     */
    static int tileAt(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= mapW || ty >= mapH) {
            // Treating outside the room as solid keeps actors from leaving through the edges.
            return 10;
        }
        return tiles[ty * mapW + tx];
    }

    /**
     * Tile attribute under an 8.8 point.
     */
    static int cornerTile(int x, int y) {
        // Tiles are 16 px and positions are 8.8, so >> 12 is >> 8 then >> 4: x = 40 << 8 lands in
        // column 2.
        return tileAt(x >> 12, y >> 12);
    }

    static void offsetRect(short[] rect, int x, int y) {
        rect[0] += x;
        rect[1] += y;
        rect[2] += x;
        rect[3] += y;
    }

    /**
     * Loads a room's tiles and records with fresh flags. Every actor but the player, the helper
     * and the shared item actor is freed, so are the exp drops, and the room's records may spawn
     * again.
     */
    static void loadRoom(int room) {
        // Freeing while walking works because freeSlot keeps the freed slot's nextLink.
        for (int k = headActor; k >= 0; k = nextLink[k]) {
            Actor actor = actors[k];
            if (actor != Actor.player && actor != Actor.helper && actor != Actor.projectile) {
                freeSlot(k);
                actor.reset();
            }
        }
        for (int i = 0; i < Actor.anchors.length; i++) {
            Actor.anchors[i] = null;
        }
        for (int i = 0; i < Projectile.age.length; i++) {
            Projectile.age[i] = -1;
        }
        Actor.focus = null;
        sceneSwitch = null;
        roomId = room;
        mapId = room;
        String[] rows = WorldData.tiles[room];
        mapH = rows.length;
        // The width comes from row 0, so every row of a room must be that long.
        mapW = rows[0].length();
        tiles = new byte[mapW * mapH];
        for (int i = 0; i < tiles.length; i++) {
            char c = rows[i / mapW].charAt(i % mapW);
            // 0x80 is stored as the byte -128, which is why paint compares against (byte) 0x80.
            tiles[i] = (byte) (c == '#' ? 10 : c == '/' ? 0x80 : c == '\\' ? 0 : 1);
        }
        int[][] records = WorldData.records[room];
        int size = 0;
        // a beaten guardian (bit 0 of its room's cleared mask) and what rides with it (types 28
        // and 33) stay gone, unless the ability it drops (params[7]) is still to be had
        int gone = clearedMasks[room] & 1;
        for (int i = 0; i < records.length; i++) {
            // 22 bytes hold the header, x, y and rect, and params take 2 bytes each with at least
            // 14. A 20-int record has 10 params, padded to 14, so it takes 50 bytes.
            size += 22 + 2 * Math.max(14, records[i].length - 10);
            int drop = records[i].length > 17 ? records[i][17] : 0;
            if ((records[i][0] == 28 || records[i][0] == 33) && drop > 0 && (Actor.abilities & 1 << drop - 1) == 0) {
                gone = 0;
            }
        }
        actorData = new byte[size];
        actorOffsets = new int[records.length];
        spawnRects = new short[records.length * 4];
        // actorFlags has slotCount entries, so a room may hold at most slotCount records.
        actorFlags = new int[slotCount];
        // record: 2 bytes, type, frame, 4 flag bytes, subType, param bytes, x, y, rect, params
        for (int i = 0, o = 0; i < records.length; i++) {
            int[] r = records[i];
            int count = Math.max(14, r.length - 10);
            actorOffsets[i] = o;
            actorData[o + 2] = (byte) r[0];
            actorData[o + 3] = (byte) r[1];
            actorData[o + 7] = (byte) r[2];
            actorData[o + 8] = (byte) r[3];
            // Byte 9 holds the param byte count, so actors read the padded length.
            actorData[o + 9] = (byte) (count * 2);
            for (int k = 0; k < 6 + count; k++) {
                // x, y, the rect, then the params: 16 bits each
                int value = k < 6 ? r[4 + k] : k - 6 < r.length - 10 ? r[k + 4] : 0;
                actorData[o + 10 + 2 * k] = (byte) (value >> 8);
                actorData[o + 11 + 2 * k] = (byte) value;
                if (k >= 2 && k < 6) {
                    spawnRects[(i << 2) + k - 2] = (short) value;
                }
            }
            // a record's flag bits 0x40 (route interpolation) and 0x80 (blocks sideways) start
            // its actor flags
            actorFlags[i] = r[2] & 0xc0 | (r[0] == 28 || r[0] == 33 ? gone << 10 : 0);
            o += 22 + 2 * count;
        }
    }

    /**
     * Spawns the records of the loaded room that are neither live, spawned this visit nor gone.
     * The player record spawns only when there is no player.
     */
    static void spawnRoom() {
        for (int i = 0; i < actorOffsets.length; i++) {
            // 0x410 covers 0x10 (spawned this visit) and 0x400 (gone). Type byte 0 is the player
            // record.
            if ((actorFlags[i] & 0x410) == 0 && findActor(i) < 0 && (actorData[actorOffsets[i] + 2] != 0 || Actor.player == null)) {
                allocActor(i, true);
            }
        }
    }

    /**
     * A new game: room 0 loads, its player record spawns (which resets progression while
     * Actor.selectedSlot is 0, and creates the helper), and the shared item actor is created once.
     */
    static void newGame() {
        // The old player is freed, so room 0's player record spawns a fresh one.
        if (Actor.player != null) {
            freeSlot(Actor.player.slot);
            Actor.player.reset();
            Actor.player = null;
        }
        Actor.gameMode = 0;
        levelDone = false;
        reloadMap = false;
        scripted = false;
        blocked = false;
        pendingLevel = -1;
        pendingSpawn = -1;
        // When selectedSlot is not 0, levels, items and the shared item actor carry over.
        if (Actor.selectedSlot == 0) {
            // the player record's resetGame starts progression again; it refills the exp still
            // needed from levelExp, so that holds the first level's
            Actor.playerLevel = 1;
            Actor.levelExp = levelStats(1)[2];
            Actor.healthGain = 0;
            Actor.staminaGain = 0;
            // and what resetGame leaves of the last game's items starts afresh: the taken
            // pickups, the slots, skill levels and inventory, and the shared item actor (an aura)
            Actor.pickupCount = 0;
            itemSlots = new int[4];
            upgradeLevels = new int[9];
            inventory = new int[8];
            if (Actor.projectile != null) {
                Actor.projectile.changeState(0);
            }
        }
        loadRoom(0);
        spawnRoom();
        // The shared item actor is made only once; loadRoom never frees it.
        if (Actor.projectile == null) {
            Actor.projectile = Actor.spawnActor(4, 0, 0, 0, false);
        }
        resetCamera(false);
    }

    /**
     * Centers the camera on the player inside the room; smooth moves a quarter of the way, and the
     * last few pixels at once.
     */
    static void resetCamera(boolean smooth) {
        // 8.8 becomes pixels, and the player sits 8 px above center.
        int x = (Actor.player.posX >> 8) - screenW / 2;
        int y = (Actor.player.posY >> 8) - screenH / 2 - 8;
        // A room narrower than the screen gives a negative bound, which max turns into 0, so the
        // room sits on the left edge.
        x = Math.max(0, Math.min(x, mapW * 16 - screenW));
        // y may go 12 px above the room's top.
        y = Math.max(-12, Math.min(y, mapH * 16 - screenH));
        // A distance of 40 px moves 10 px. Integer division makes 5 px move 1 px, and a distance
        // of 3 px or less snaps at once.
        camX = smooth && Math.abs(x - camX) > 3 ? camX + (x - camX) / 4 : x;
        camY = smooth && Math.abs(y - camY) > 3 ? camY + (y - camY) / 4 : y;
    }

    // ---- keys

    static void press(int bits) {
        keysHeld |= bits;
        // Latching keeps a press that is released before the next tick.
        keysLatched |= bits;
    }

    static void release(int bits) {
        keysHeld &= ~bits;
    }

    /**
     * Held this tick, taps shorter than a tick included.
     */
    static boolean keyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /**
     * Pressed since the last tick.
     */
    static boolean keyPressed(int mask) {
        return (keysHit & mask) != 0;
    }

    /**
     * Pressed again within 8 ticks of the same key's last press: a double tap.
     */
    static boolean keyTwice(int mask) {
        return (keysTwice & mask) != 0;
    }

    /**
     * Drops this tick's presses, so an interaction's key does nothing else.
     */
    static void flushState() {
        keysHit = 0;
        keysTwice = 0;
    }

    static int random(int low, int high) {
        if (high <= low) {
            return low;
        }
        // Masking the sign bit keeps the modulo non-negative. Both ends are included: random(2, 5)
        // gives 2 to 5.
        return low + (rng.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    // ---- events

    static void setEvent(int n) {
        event = n;
    }

    /**
     * Closes a talk text, so an event shows instead.
     */
    static void clearDialog() {
        pendingEvent = -1;
    }

    static void endLevel() {
        levelDone = true;
        reloadMap = false;
    }

    /**
     * -1 and -2 announce the room's guardian; room + 1 marks that room's guardian beaten, which
     * sets bit 0 of its cleared mask.
     */
    static void notifyFocus(int n) {
        if (n < 0) {
            bossRoom = roomId;
        } else {
            // n is room + 1, so room 0 arrives as 1.
            clearedMasks[n - 1] |= 1;
            bossRoom = -1;
        }
    }

    /**
     * Index of an inspect point's find: room * 4 + kind, a bit of seenBits.
     */
    static int lookupIndex(int room, int id) {
        // & 31 keeps the index to a bit of an int, so higher rooms wrap: room 9, kind 2 gives 38 &
        // 31 = 6.
        return (room * 4 + id) & 31;
    }

    // ---- items

    /**
     * Level row: 2 exp to the next level, 3 health, 4 stamina, 7 attack base, 8 defense base
     * (halved), 9 attack power, 10 drop luck.
     */
    static int[] levelStats(int level) {
        // Level 1 gives 35 exp to the next level, 100 health, 100 stamina and 10 attack base.
        return new int[] {level, 0, 20 + level * 15, 90 + level * 10, 90 + level * 10, 0, 0, 8 + level * 2, level * 2, level, level / 3};
    }

    /**
     * Whether a code can be taken: skills (1..9) and equipment (101 and up) always; anything else
     * needs a place (see placeOf).
     */
    static boolean canAfford(int code) {
        // Codes 10 to 100 are the only ones that need a place.
        return code < 10 || code >= 101 || placeOf(code) != null;
    }

    /**
     * A quick slot holding the code, an empty quick slot (for usable items, not 80 or 89), the
     * inventory stack of the code, or an empty inventory place: {0 slots or 1 inventory, index}.
     * Stacks hold up to 99.
     */
    private static int[] placeOf(int code) {
        // Passes in order: a quick slot stack, an empty quick slot, an inventory stack, an empty
        // inventory place. Only quick slots 0 and 1 are searched.
        for (int pass = 0; pass < 4; pass++) {
            int[] list = pass < 2 ? itemSlots : inventory;
            for (int i = 0; i < (pass < 2 ? 2 : list.length); i++) {
                if (pass % 2 == 0 ? (list[i] & 0xff) == code && list[i] >> 8 < 99 : list[i] == 0 && (pass == 3 || code != 80 && code != 89)) {
                    return new int[] {pass / 2, i};
                }
            }
        }
        return null;
    }

    /**
     * Takes one of code. A skill rises a level (to 5) and fills skill slot 3 unless a skill slot
     * holds it, giving the level; equipment replaces the first (101..129) or second piece and the
     * stats are rebuilt, giving -1; anything else joins its place, giving the quantity now held.
     */
    static int costOf(int code) {
        purchaseCode = code;
        purchaseTick = 0;
        if (code < 10) {
            // Codes 1 to 9 index upgradeLevels 0 to 8.
            upgradeLevels[code - 1] = Math.min(5, upgradeLevels[code - 1] + 1);
            if (itemSlots[2] != code) {
                itemSlots[3] = code;
            }
            return upgradeLevels[code - 1];
        }
        if (code >= 101) {
            if (code < 130) {
                Actor.firstPiece = code;
            } else {
                Actor.secondPiece = code;
            }
            Actor.player.loadLevelConfig();
            Actor.maxHealth += Actor.healthGain;
            Actor.maxStamina += Actor.staminaGain;
            return -1;
        }
        // Callers must check canAfford first, because placeOf gives null when nothing fits.
        int[] place = placeOf(code);
        int[] list = place[0] == 0 ? itemSlots : inventory;
        // Adds 1 to the quantity and keeps the code: 3 << 8 | 80 (848) becomes 4 << 8 | 80 (1104).
        list[place[1]] = (((list[place[1]] >> 8) + 1) << 8) | code;
        return list[place[1]] >> 8;
    }

    /**
     * Uses one item 80 from the inventory to revive the player where it fell.
     */
    static void revive() {
        for (int i = 0; i < inventory.length; i++) {
            if ((inventory[i] & 0xff) == 80) {
                // Subtracting 256 removes one item; the last one empties the place.
                inventory[i] = (inventory[i] >> 8) > 1 ? inventory[i] - 256 : 0;
                break;
            }
        }
        Actor.player.health = Actor.maxHealth;
        Actor.player.recoil = 0;
        Actor.player.changeState(0);
        Actor.gameMode = 0;
        levelDone = false;
    }

    // ---- the loop

    /**
     * One game tick: keys, dialogs and modes, travel, the scene or every live actor's update, the
     * drops, then the camera.
     */
    static void tick() {
        globalTick++;
        // Presses latched since the last tick count as this tick's hits, and taps also count as
        // held.
        keysHit = keysLatched;
        keysLatched = 0;
        keysDown = keysHeld | keysHit;
        // At 60 ms a tick, 8 ticks is about 480 ms between the two presses.
        keysTwice = globalTick - tapTick <= 8 ? keysHit & tapKeys : 0;
        if (keysHit != 0) {
            tapKeys = keysHit;
            tapTick = globalTick;
        }
        cueTick++;
        purchaseTick++;
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        // a text stays until a key, which does nothing else; the game goes on meanwhile
        if ((event != 0 || pendingEvent >= 0) && keysHit != 0) {
            if (event == 6 && findId >= 0) {
                doneBits |= 1 << findId;
                seenBits |= findBit < 0 ? 0 : 1 << findBit;
            }
            event = 0;
            pendingEvent = -1;
            flushState();
        }
        // Mode 2, the save notice, freezes the game until a key is pressed.
        if (Actor.gameMode == 2) {
            if (keysHit != 0) {
                Actor.gameMode = 0;
            }
            return;
        }
        if (levelDone) {
            // reloadMap respawns the room without loading it again.
            if (reloadMap) {
                reloadMap = false;
                levelDone = false;
                spawnRoom();
            } else {
                if (Actor.gameMode == 4 && keyPressed(1048576)) {
                    revive();
                } else if (Actor.gameMode != 4 && event == 0) {
                    // the game-over text has been read
                    newGame();
                }
                return;
            }
        }
        // a return to town changes the room without loading it
        if (roomId != mapId && pendingLevel == -1) {
            pendingLevel = roomId;
            pendingSpawn = Actor.returnPortal;
        }
        if (pendingLevel != -1 && !scripted) {
            // With cueRate 80 and screenH 208, travel waits until cueTick reaches 13, when the
            // fade covers 104 px.
            if (stageState == 4 && cueTick * cueRate / 10 < screenH / 2) {
                // nothing moves while the screen fades out before travel
                return;
            }
            travel();
        }
        if (scripted) {
            runScene();
        } else {
            for (int k = headActor, next; k >= 0; k = next) {
                // next is read before update, so an actor that frees itself does not break the
                // walk.
                next = nextLink[k];
                if (actors[k].slot >= 0) {
                    actors[k].update();
                }
            }
            Projectile.update();
        }
        resetCamera(true);
    }

    /**
     * Loads pendingLevel and puts the player on record pendingSpawn (the room's player record
     * when there is none).
     */
    static void travel() {
        int spawn = pendingSpawn;
        loadRoom(pendingLevel);
        if (spawn < 0) {
            spawn = 0;
        }
        // Bytes 10 to 13 of the record are x and y in pixels; the shift makes them 8.8.
        Actor.player.posX = readUnsigned(actorData, actorOffsets[spawn] + 10, 2) << 8;
        Actor.player.posY = readUnsigned(actorData, actorOffsets[spawn] + 12, 2) << 8;
        Actor.player.changeState(0);
        pendingLevel = -1;
        pendingSpawn = -1;
        blocked = false;
        stageState = 0;
        spawnRoom();
        resetCamera(false);
    }

    /**
     * Runs the scripted route routeId: each path moves the record named in its keyframes, three
     * ticks a step. When the last keyframe has passed, control goes back to the player.
     */
    static void runScene() {
        byte[][] paths = routeTable[routeId];
        // A negative routeStep starts the scene: the route's actors are found or spawned and set
        // to step 0.
        if (routeStep < 0) {
            routeTick = 0;
            for (int p = 0; p < paths.length; p++) {
                int found = findActor(paths[p][2]);
                Actor actor = found < 0 ? allocActor(paths[p][2], true) : actors[found];
                actor.pathIndex = p;
                actor.pathStep = 0;
            }
        }
        // Three ticks make one step.
        routeStep = routeTick / 3;
        int last = 0;
        for (int p = 0; p < paths.length; p++) {
            // The last keyframe's step is its first byte, read unsigned.
            last = Math.max(last, paths[p][paths[p].length - 8] & 0xff);
        }
        for (int k = headActor, next; k >= 0; k = next) {
            next = nextLink[k];
            if (actors[k].slot >= 0 && actors[k].pathIndex >= 0) {
                actors[k].updateRoute();
            }
        }
        routeTick++;
        if (routeStep > last) {
            for (int k = headActor; k >= 0; k = nextLink[k]) {
                actors[k].pathIndex = -1;
            }
            scripted = false;
            blocked = false;
        }
    }

    // ---- drawing

    /**
     * Tiles, actors, drops, the status line, then any boss bar, talk, cue, notice or event text.
     */
    static void paint(Graphics g) {
        gfx = g;
        // The shake alternates between +2 and -2 px each tick. It is undone after the actors are
        // drawn, so the camera does not drift.
        int shake = shakeTicks > 0 ? (shakeTicks % 2) * 4 - 2 : 0;
        camX += shake;
        g.setColor(0x102040);
        g.fillRect(0, 0, screenW, screenH);
        for (int ty = Math.max(0, camY >> 4); ty <= (camY + screenH) >> 4 && ty < mapH; ty++) {
            for (int tx = Math.max(0, camX >> 4); tx <= (camX + screenW) >> 4 && tx < mapW; tx++) {
                int t = tiles[ty * mapW + tx];
                int x = (tx << 4) - camX;
                int y = (ty << 4) - camY;
                g.setColor(0x708090);
                if (t == 10) {
                    g.fillRect(x, y, 16, 16);
                } else if (t == 0) {
                    g.fillTriangle(x, y, x, y + 16, x + 16, y + 16);
                } else if (t == (byte) 0x80) {
                    g.fillTriangle(x + 16, y, x, y + 16, x + 16, y + 16);
                }
            }
        }
        for (int k = headActor; k >= 0; k = nextLink[k]) {
            if (actors[k].slot >= 0 && actors[k].type >= 0 && actors[k] != Actor.player) {
                actors[k].paint(g);
            }
        }
        // the player goes over everything else
        Actor.player.paint(g);
        Projectile.paint(g);
        camX -= shake;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenW, font.getHeight());
        g.setColor(0xffffff);
        Actor p = Actor.player;
        g.drawString("HP" + Math.max(0, p.health) + "/" + Actor.maxHealth + " SP" + p.stamina + "/" + Actor.maxStamina + " LV" + Actor.playerLevel + " EXP" + Actor.expNeeded,
                1, 0, Graphics.TOP | Graphics.LEFT);
        int line = screenH - font.getHeight();
        if (Actor.focus != null && bossRoom == roomId) {
            g.setColor(0xff4040);
            // The bar's width is health over params[0], clamped to the screen; max(1) keeps a zero
            // divisor out.
            g.fillRect(4, line - 6, Math.max(0, Math.min(screenW - 8, Actor.focus.health * (screenW - 8) / Math.max(1, Actor.focus.params[0]))), 4);
        }
        if (purchaseTick < 30) {
            text(g, purchaseStatus == 100 ? "Equipped " + purchaseCode : purchaseCode < 10 ? "Skill " + purchaseCode + " level " + purchaseResult
                    : "Got item " + purchaseCode + " x" + purchaseResult, line);
        }
        // a talk goes under the texts that may come after it: scene texts, notices and events
        if (pendingEvent >= 0 && pendingEvent < WorldData.talks.length) {
            box(g, WorldData.talks[pendingEvent]);
        }
        // cues: 1 a white flash, 2 and 4 a fade to black, 3 a fade from black, 5..7 letterbox
        // bars, 6 with the text of cue cueId; 1 and 4 end by themselves, the rest with the scene
        int fade = Math.min(screenH / 2, cueTick * cueRate / 10);
        if (stageState == 1 || stageState == 4 || scripted && stageState > 1) {
            g.setColor(stageState == 1 ? 0xffffff : 0);
            // Cues 1 and 3 shrink from half the screen, 2 and 4 grow, and 5 and up hold fixed bars
            // screenH / 8 high.
            int h = stageState == 1 || stageState == 3 ? screenH / 2 - fade : stageState < 5 ? fade : screenH / 8;
            g.fillRect(0, 0, screenW, h);
            g.fillRect(0, screenH - h, screenW, h);
            if (stageState == 6 && cueId < WorldData.talks.length) {
                box(g, WorldData.talks[cueId]);
            }
        }
        if (Actor.gameMode == 2) {
            box(g, "Saving here needs the full edition.");
        } else if (Actor.gameMode == 4) {
            box(g, "Fallen! Fire: revive with item 80.");
        }
        for (int i = 0; i < eventIds.length; i++) {
            if (event == eventIds[i]) {
                // an inspect point with a find shows the find's text
                box(g, event == 6 && findId >= 0 ? WorldData.talks[findId] : eventTexts[i]);
            }
        }
    }

    private static void text(Graphics g, String s, int y) {
        g.setColor(0xffff80);
        g.drawString(s, screenW / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private static void box(Graphics g, String s) {
        int h = g.getFont().getHeight() + 8;
        g.setColor(0);
        g.fillRect(4, screenH / 2 - h, screenW - 8, h);
        g.setColor(0xffffff);
        g.drawRect(4, screenH / 2 - h, screenW - 9, h - 1);
        text(g, s, screenH / 2 - h + 4);
    }

    /**
     * A number over an actor: style 3 and 4 the player's damage, 5 and 6 an enemy's.
     */
    static void drawPopup(int value, int style, int x, int y, int anchor) {
        gfx.setColor(style == 3 ? 0xff4040 : style == 4 ? 0xc02020 : style == 5 ? 0xffffff : 0xffff40);
        gfx.drawString(String.valueOf(value), x, y, anchor | Graphics.BOTTOM);
    }

    /**
     * Blank placeholder art: each type's image is its color, with a darker 2-pixel front edge so
     * facing shows. Frames are cut from its bottom right.
     */
    static void loadArt() {
        for (int t = 0; t < spriteSets.length; t++) {
            SpriteData set = spriteSets[t];
            if (set == null) {
                continue;
            }
            int w = 1;
            int h = 1;
            for (int i = 0; i < set.frameRects.length; i += 8) {
                // Rects are 8 values apiece, with left, top, right and bottom first; the image
                // fits the largest frame.
                w = Math.max(w, set.frameRects[i + 2] - set.frameRects[i]);
                h = Math.max(h, set.frameRects[i + 3] - set.frameRects[i + 1]);
            }
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            g.setColor(set.color);
            g.fillRect(0, 0, w, h);
            // Halving each channel and masking with 0x7f7f7f keeps bits from crossing channels:
            // 0xff8040 becomes 0x7f4020.
            g.setColor((set.color >> 1) & 0x7f7f7f);
            g.fillRect(w - 2, 0, 2, h);
            typeImages[t] = set.image = image;
        }
    }
}
