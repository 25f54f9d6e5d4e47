import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animation, motion and rect data of one actor type. Every animation n shows frame n, and shape n
 * gives its motion. The art is a blank placeholder: a frame is the type's image cut to the frame's
 * body rect.
 */
final class SpriteData {
    /**
     * Per type: bit 1 collides with tiles, bit 4 draws palette variants (hit flash). Summoned
     * flyers (26..28) and the blinking guardian (33) pass through walls.
     */
    static int typeBits[] = new int[48];
    /**
     * Rows of 6: type, body width, body height, animation count, color, type bits.
     */
    static final int types[] = {
        0, 14, 44, 54, 0x3060e0, 5, 1, 16, 16, 20, 0x20c040, 0, 2, 16, 16, 20, 0x20c040, 0,
        3, 16, 16, 20, 0x20c040, 0, 4, 8, 8, 20, 0xf0f040, 1, 5, 16, 16, 9, 0, 0,
        6, 16, 16, 10, 0, 0, 7, 48, 6, 1, 0x806040, 0, 8, 16, 40, 10, 0xe04040, 5,
        9, 16, 40, 10, 0xe06040, 5, 10, 16, 40, 10, 0xe08040, 5, 11, 16, 40, 10, 0xc04060, 5,
        12, 20, 44, 10, 0xe04080, 5, 13, 16, 40, 10, 0xc02020, 5, 14, 16, 28, 10, 0xa04040, 5,
        15, 16, 28, 10, 0xa06040, 5, 16, 16, 16, 8, 0xb05030, 5, 17, 16, 16, 8, 0xb07030, 5,
        18, 16, 40, 10, 0xe040c0, 5, 19, 16, 40, 10, 0xc040e0, 5, 20, 18, 40, 10, 0xa02080, 5,
        21, 18, 40, 10, 0x802080, 5, 22, 20, 20, 7, 0x909090, 5, 23, 20, 20, 7, 0x707070, 5,
        24, 20, 40, 4, 0xd0a020, 5, 25, 16, 28, 10, 0xd06020, 5, 26, 16, 12, 6, 0x604080, 4,
        27, 16, 16, 6, 0x8040a0, 4, 28, 32, 48, 11, 0xa020a0, 4, 29, 20, 40, 4, 0xd08020, 5,
        30, 20, 40, 4, 0xd06020, 5, 31, 20, 16, 10, 0xe02040, 5, 32, 24, 18, 10, 0xe02060, 5,
        33, 40, 56, 18, 0xff2020, 4, 37, 16, 16, 14, 0xffffff, 0, 39, 12, 12, 30, 0x40e0e0, 1,
        41, 12, 12, 40, 0x40e0a0, 1, 42, 12, 12, 28, 0x40a0e0, 1, 45, 14, 14, 21, 0xf0a0f0, 0,
        46, 24, 48, 1, 0x604020, 0, 47, 16, 8, 1, 0xc0c0c0, 0};
    /**
     * Rows of 13: type (100 + a family's first type for the whole family), animation (-1 for
     * all), duration (negative: the frame, then a blank frame held), vx, vy, ax, ay (8.8), body
     * width and height (-1 keeps the type's), attack rect left, top, right, bottom (0s for none).
     * Later rows win.
     */
    static final int anims[] = {
        0, 1, 8, 512, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 2, 4, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 3, 7, 0, -3584, 0, 512, -1, -1, 0, 0, 0, 0,
        0, 4, 7, 768, -3584, 0, 512, -1, -1, 0, 0, 0, 0,
        0, 5, 8, 0, 0, 0, 768, -1, -1, 0, 0, 0, 0,
        0, 7, 3, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 8, 4, 0, 0, 0, 0, -1, 36, 0, 0, 0, 0,
        0, 9, 7, 0, -3584, 0, 512, -1, -1, 0, 0, 0, 0,
        0, 10, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 11, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 12, 6, 0, 0, 0, 0, -1, 26, 0, 0, 0, 0,
        0, 13, 6, 0, 0, 0, 0, -1, 26, 0, 0, 0, 0,
        0, 14, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 15, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 16, 8, 0, 0, 0, 0, -1, 26, 0, 0, 0, 0,
        0, 17, 2, 0, 0, 0, 0, -1, 34, 0, 0, 0, 0,
        0, 18, 2, 0, 0, 0, 0, -1, 34, 0, 0, 0, 0,
        0, 19, 8, 1024, 0, 0, 0, -1, 26, 0, 0, 0, 0,
        0, 20, 8, 0, -1024, 0, 128, -1, -1, 0, 0, 0, 0,
        0, 21, 6, 2048, 0, 0, 0, -1, 30, 0, 0, 0, 0,
        0, 22, 5, -768, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 24, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 26, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 27, 4, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 42, 2, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 43, 2, 256, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 44, 4, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        0, 46, 4, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        // helper forms: a strike frame per level with its attack rect (one hit a strike), frame 0
        // hidden
        1, -1, 3, 0, 0, 0, 0, -1, -1, -14, -4, 14, 38,
        2, -1, 3, 0, 0, 0, 0, -1, -1, -14, -4, 14, 38,
        3, -1, 3, 0, 0, 0, 0, -1, -1, -14, -4, 14, 38,
        1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        2, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        3, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // shared item actor and its shots
        4, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        4, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        4, 2, 8, 1536, 0, 0, 0, 8, 6, -4, -6, 4, 0,
        4, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        4, 4, 10, 0, 0, 0, 0, 24, 24, -12, -24, 12, 0,
        4, 5, 4, 0, 0, 0, 0, 10, 10, 0, 0, 0, 0,
        4, 6, 8, 1280, 0, 0, 0, 10, 8, -5, -8, 5, 0,
        4, 7, 4, 0, 0, 0, 0, 12, 12, 0, 0, 0, 0,
        4, 8, 8, 0, 1536, 0, 0, 8, 12, -4, -12, 4, 0,
        4, 9, 8, 768, 1024, 0, 0, 8, 8, -4, -8, 4, 0,
        4, 10, 8, 0, 1280, 0, 0, 8, 8, -4, -8, 4, 0,
        4, 11, 8, -768, 1024, 0, 0, 8, 8, -4, -8, 4, 0,
        4, 12, 10, 0, 0, 0, 0, 96, 40, -100, -60, 100, 0,
        4, 13, 8, 0, 0, 0, 0, 20, 28, 0, 0, 0, 0,
        4, 14, 8, 0, 0, 0, 0, 20, 28, 0, 0, 0, 0,
        4, 15, 8, 0, 0, 0, 0, 20, 28, 0, 0, 0, 0,
        // enemy families: walk, strike, hop, death, charge, shots, bursts, bombs
        108, 1, 16, 384, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        108, 2, 10, 0, 0, 0, 0, -1, -1, 2, -30, 22, -4,
        108, 3, 8, 0, -1536, 0, 256, -1, -1, 0, 0, 0, 0,
        108, 4, -12, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        108, 5, 12, 1024, 0, 0, 0, -1, -1, -8, -40, 8, 0,
        108, 6, 8, 1280, 0, 0, 0, 6, 6, -3, -6, 3, 0,
        108, 7, 4, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0,
        108, 8, 4, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0,
        108, 9, 8, 512, 1024, 0, 0, 6, 6, -3, -6, 3, 0,
        18, 5, 12, 1024, 0, 0, 0, 8, 8, -4, -8, 4, 0,
        19, 5, 12, 1024, 0, 0, 0, 8, 8, -4, -8, 4, 0,
        31, 1, 16, 384, 0, 64, 64, -1, -1, 0, 0, 0, 0,
        32, 1, 16, 384, 0, 64, 64, -1, -1, 0, 0, 0, 0,
        116, 1, 16, 384, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        116, 2, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        116, 3, 4, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        116, 6, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        116, 7, 8, 0, 0, 0, 0, 16, 8, 0, 0, 0, 0,
        122, 2, 8, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        122, 3, 6, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        122, 4, -12, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        122, 5, 8, 1536, 0, 0, 0, 6, 6, -3, -6, 3, 0,
        122, 6, 4, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0,
        124, 1, 16, 768, 0, 0, 0, -1, -1, 0, -36, 18, 0,
        124, 2, 10, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        124, 3, -12, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        126, 1, 20, 1024, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        126, 2, 4, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        126, 4, 20, 1024, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        27, 1, 8, 0, 0, 64, 64, -1, -1, 0, 0, 0, 0,
        27, 4, 8, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        28, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // the blinking guardian: out of sight and reach while it blinks (1, 2), its shots (4, 5),
        // its two guards (6) and their dashes (7..10), fall (15) and return (17)
        33, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        33, 2, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        33, 3, 12, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
        33, 4, 6, 0, 0, 0, 0, 10, 10, 0, 0, 0, 0,
        33, 5, 8, 0, 0, 0, 0, 10, 10, -5, -10, 5, 0,
        33, 6, 8, 0, 0, 0, 0, 24, 24, 0, 0, 0, 0,
        33, 7, 12, -2048, 0, 0, 0, 24, 24, -12, -24, 12, 0,
        33, 8, 12, -1536, 0, 0, 0, 24, 24, -12, -24, 12, 0,
        33, 9, 12, -1024, 0, 0, 0, 24, 24, -12, -24, 12, 0,
        33, 10, 12, -512, 0, 0, 0, 24, 24, -12, -24, 12, 0,
        33, 15, 12, 0, 0, 0, 0, 24, 24, 0, 0, 0, 0,
        33, 17, 6, 0, 0, 0, 0, 24, 24, 0, 0, 0, 0,
        // one-way platform and hazard
        47, 0, 8, 0, 0, 0, 0, -1, -1, -8, -8, 8, 0};
    /**
     * Item and level stats, rows of 6: stats set (1, 2, 3: helper levels; 41: equipment; 42:
     * consumables; 39: shop pickups, skills 2..9 among them), index, then four stats. Index 0 of the helper sets is the
     * helper's resting frame, whose shape is its motion, so it holds no stats. Levels and equipment give
     * attack + 1000 * defense, attack base + 1000 * defense base, attack power + 1000 * drop luck,
     * and the helper's bonus. Consumables give kind (1 heal, 2 stamina percent, 3 and 4 raise the
     * maxima, 5 cure, 6 keep, 9 return to town), amount, 0, and their own code. A pickup's last
     * stat is the code it gives.
     */
    static final int stats[] = {
        3, 1, 2010, 0, 0, 1, 3, 2, 3012, 1000, 0, 2, 2, 1, 3016, 0, 1000, 3, 1, 1, 4020, 0, 2000, 4,
        41, 0, 1004, 0, 0, 101, 41, 1, 2006, 0, 0, 102, 41, 20, 3002, 0, 0, 130, 41, 21, 5003, 1000, 0, 131,
        42, 8, 6, 0, 0, 80, 42, 12, 1, 50, 0, 84, 42, 13, 2, 50, 0, 85, 42, 14, 3, 20, 0, 86,
        42, 15, 4, 20, 0, 87, 42, 16, 5, 1, 0, 88, 42, 17, 6, 0, 0, 89, 42, 18, 9, 0, 0, 90,
        42, 19, 5, 0, 0, 91, 42, 23, 1, 20, 0, 95, 42, 24, 2, 30, 0, 96, 42, 25, 1, 40, 0, 97,
        42, 26, 2, 60, 0, 98, 39, 0, 0, 0, 0, 102, 39, 1, 0, 0, 0, 131,
        39, 2, 0, 0, 0, 2, 39, 3, 0, 0, 0, 3, 39, 4, 0, 0, 0, 4, 39, 5, 0, 0, 0, 5, 39, 6, 0, 0, 0, 6,
        39, 7, 0, 0, 0, 7, 39, 8, 0, 0, 0, 8, 39, 9, 0, 0, 0, 9};
    /**
     * Steps per animation: 1, or 2 when a blank frame follows.
     */
    int animLengths[];
    /**
     * Per animation, pairs of frame id and ticks held.
     */
    byte animFrames[][];
    byte animShapes[];
    /**
     * Four ints per shape: vx, vy, ax, ay, unless a stats row overwrote them.
     */
    int shapeTable[];
    /**
     * Eight shorts per frame: body left, top, right and bottom around a bottom-center anchor, then
     * the attack rect. An all-zero rect is empty.
     */
    short frameRects[];
    Image image;
    int color;

    /**
     * Builds every type's set from the tables: one step of 8 ticks per animation, the type's body
     * rect on every frame, then the rows of anims and GameUtil's stat rows over that.
     */
    static SpriteData[] loadAll() {
        // Indexed by type. Types absent from the types table stay null.
        SpriteData[] sets = new SpriteData[48];
        for (int i = 0; i < types.length; i += 6) {
            SpriteData set = new SpriteData();
            int count = types[i + 3];
            set.animLengths = new int[count];
            set.animFrames = new byte[count][];
            set.animShapes = new byte[count];
            set.shapeTable = new int[count * 4];
            // one frame more than animations: the last is the blank frame
            set.frameRects = new short[(count + 1) * 8];
            for (int n = 0; n < count; n++) {
                set.animLengths[n] = 1;
                // Frame n held 8 ticks.
                set.animFrames[n] = new byte[] {(byte) n, 8};
                set.animShapes[n] = (byte) n;
                setBody(set.frameRects, n, types[i + 1], types[i + 2]);
            }
            set.color = types[i + 4];
            // typeBits is shared and static, so loadAll overwrites it each time it runs.
            typeBits[types[i]] = types[i + 5];
            sets[types[i]] = set;
        }
        // Rows apply in table order, so a later row for the same animation replaces an earlier
        // one.
        for (int i = 0; i < anims.length; i += 13) {
            for (int t = 0; t < 48; t++) {
                // family(0) is -1, giving 99, so type-0 rows match type 0 by number only.
                if (sets[t] != null && (t == anims[i] || family(t) + 100 == anims[i])) {
                    for (int n = 0; n < sets[t].animLengths.length; n++) {
                        // Animations past the type's count are skipped without error.
                        if (n == anims[i + 1] || anims[i + 1] == -1) {
                            apply(sets[t], i, n);
                        }
                    }
                }
            }
        }
        // Stats go last, so they replace the motion the anims rows gave the same shape. The set
        // and the index must exist or this throws.
        for (int i = 0; i < stats.length; i += 6) {
            SpriteData set = sets[stats[i]];
            for (int k = 0; k < 4; k++) {
                // Scaled by 256 so a stat reads like an 8.8 motion value. 3012 is stored as
                // 771072.
                set.shapeTable[(stats[i + 1] << 2) + k] = stats[i + 2 + k] << 8;
            }
        }
        return sets;
    }

    private static void setBody(short[] frameRects, int frameId, int w, int h) {
        // An odd width puts the extra pixel on the right. w = 15 gives -7..8.
        frameRects[frameId << 3] = (short) -(w >> 1);
        frameRects[(frameId << 3) + 1] = (short) -h;
        frameRects[(frameId << 3) + 2] = (short) (w - (w >> 1));
        frameRects[(frameId << 3) + 3] = 0;
    }

    private static void apply(SpriteData set, int i, int n) {
        if (anims[i + 2] < 0) {
            // Frame n for -duration ticks, then the blank frame, whose index equals the animation
            // count. Frame ids and durations must fit in a byte.
            set.animFrames[n] = new byte[] {(byte) n, (byte) -anims[i + 2], (byte) set.animLengths.length, 1};
            set.animLengths[n] = 2;
        } else {
            set.animFrames[n] = new byte[] {(byte) n, (byte) anims[i + 2]};
            set.animLengths[n] = 1;
        }
        for (int k = 0; k < 4; k++) {
            set.shapeTable[(n << 2) + k] = anims[i + 3 + k];
        }
        // -1 keeps the width the frame has now, which is the type's width or an earlier row's. A
        // row of 0 and 0 hides the frame, since drawTo skips an empty rect.
        int w = anims[i + 7] < 0 ? set.frameRects[(n << 3) + 2] - set.frameRects[n << 3] : anims[i + 7];
        int h = anims[i + 8] < 0 ? -set.frameRects[(n << 3) + 1] : anims[i + 8];
        setBody(set.frameRects, n, w, h);
        for (int k = 0; k < 4; k++) {
            // Copied as is: no flip, no scaling.
            set.frameRects[(n << 3) + 4 + k] = (short) anims[i + 9 + k];
        }
    }

    /**
     * The first type of the behaviour family t belongs to, or -1.
     */
    static int family(int t) {
        if (t >= 8 && t <= 15 || t >= 18 && t <= 21 || t == 25 || t == 31 || t == 32) {
            return 8;
        }
        if (t == 16 || t == 17) {
            return 16;
        }
        if (t == 22 || t == 23) {
            return 22;
        }
        if (t == 24 || t == 29 || t == 30) {
            return 24;
        }
        if (t >= 26 && t <= 28) {
            return 26;
        }
        return -1;
    }

    /**
     * Draws frameId with its bottom-center anchor at (x, y). Variant 0 draws the image; variants 1
     * and up are the hit flash, drawn plain.
     */
    void drawTo(int variant, int frameId, int x, int y, boolean flipX, boolean flipY, Graphics g) {
        int i = frameId << 3;
        // The blank frame's rect is all zeros, so it draws nothing.
        int w = frameRects[i + 2] - frameRects[i];
        int h = frameRects[i + 3] - frameRects[i + 1];
        if (w <= 0 || h <= 0) {
            return;
        }
        // Flipping mirrors the rect about the anchor: left becomes x - right and top becomes y -
        // bottom.
        int left = x + (flipX ? -frameRects[i + 2] : frameRects[i]);
        int top = y + (flipY ? -frameRects[i + 3] : frameRects[i + 1]);
        // An image smaller than the frame falls back to a plain fill.
        if (variant == 0 && image != null && w <= image.getWidth() && h <= image.getHeight()) {
            // Both flips together make a 180° turn. A vertical flip alone is a mirror turned 180°.
            int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            // Always takes the image's bottom-right w by h corner.
            g.drawRegion(image, image.getWidth() - w, image.getHeight() - h, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            // Variant 1 is white, 2 is yellow, and 3 and up use the type's color.
            g.setColor(variant == 1 ? 0xffffff : variant == 2 ? 0xffff00 : color);
            g.fillRect(left, top, w, h);
        }
    }
}
