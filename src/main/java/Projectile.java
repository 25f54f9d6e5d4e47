import javax.microedition.lcdui.Graphics;

/**
 * Exp drops thrown by killed enemies. They fly up, fall and land on solid tiles, blink before they
 * expire, and the player takes them by touch: each counts down the exp the player still needs.
 */
final class Projectile {
    /**
     * Exp value of kinds 0..3, set by Actor.loadLevelConfig.
     */
    static int exp0;
    static int exp1;
    static int exp2;
    static int exp3;
    /**
     * Parallel arrays of 32 drop entries, one index per drop. Positions and speeds are 8.8 fixed
     * point: >> 8 gives pixels and >> 12 gives 16-pixel tiles.
     */
    static int posX[] = new int[32];
    static int posY[] = new int[32];
    static int velX[] = new int[32];
    static int velY[] = new int[32];
    static int kind[] = new int[32];
    /**
     * Ticks alive, -1 for a free entry. Drops blink after 180 and expire at 240.
     */
    static int age[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static short rect[] = new short[4];

    /**
     * Throws a drop of the kind up from (x, y). Variant 0..3 spreads drops from left to right.
     * Nothing is thrown when all 32 entries are taken.
     */
    static void create(int x, int y, int type, int variant) {
        for (int i = 0; i < age.length; i++) {
            if (age[i] < 0) {
                posX[i] = x;
                posY[i] = y;
                // Variants 0..3 give -384, -128, 128 and 384, that is -1.5, -0.5, 0.5 and 1.5
                // pixels a tick.
                velX[i] = (variant * 2 - 3) * 128;
                // Thrown up at 6 pixels a tick.
                velY[i] = -1536;
                kind[i] = type;
                age[i] = 0;
                return;
            }
        }
    }

    static void update() {
        for (int i = 0; i < age.length; i++) {
            if (age[i] < 0) {
                continue;
            }
            // The age is raised before the test, so a drop lives 239 updates.
            if (++age[i] >= 240) {
                age[i] = -1;
                continue;
            }
            // Gravity adds half a pixel a tick, up to a fall speed of 8 pixels a tick.
            if (velY[i] < 2048) {
                velY[i] += 128;
            }
            // lands on the top of a solid tile, stops at walls
            if (velY[i] > 0 && (GameUtil.cornerTile(posX[i], posY[i] + velY[i]) & 0xf) == 10) {
                // Snaps to the top of the tile row reached, less one pixel. A target of 0x13480
                // (pixel 308.5) rests at 0x12F00 (pixel 303).
                posY[i] = ((posY[i] + velY[i]) >> 12 << 12) - 256;
                velY[i] = 0;
                velX[i] = 0;
            } else {
                posY[i] += velY[i];
            }
            // The wall test uses the already updated posY.
            if ((GameUtil.cornerTile(posX[i] + velX[i], posY[i]) & 0xf) == 10) {
                velX[i] = 0;
            }
            posX[i] += velX[i];
            Actor.player.getHitRect(0, rect);
            // The pickup box is the player's hit rect in pixels, widened by 2 at the sides and the
            // bottom.
            if (posX[i] >> 8 >= rect[0] - 2 && posX[i] >> 8 <= rect[2] + 2 && posY[i] >> 8 >= rect[1] && posY[i] >> 8 <= rect[3] + 2) {
                age[i] = -1;
                // Every kind above 2 gives exp3.
                Actor.expNeeded -= kind[i] == 0 ? exp0 : kind[i] == 1 ? exp1 : kind[i] == 2 ? exp2 : exp3;
                // the exp still needed runs out: level up, carrying the rest over
                while (Actor.expNeeded <= 0) {
                    // Ends only once levelUp has raised expNeeded above 0, so one large drop can
                    // give several levels.
                    Actor.player.levelUp();
                }
            }
        }
    }

    static void paint(Graphics g) {
        for (int i = 0; i < age.length; i++) {
            // After 180 ticks a drop is drawn on even ticks only.
            if (age[i] >= 0 && (age[i] < 180 || GameUtil.globalTick % 2 == 0)) {
                g.setColor(kind[i] == 0 ? 0x80ff80 : kind[i] == 1 ? 0x40c0ff : kind[i] == 2 ? 0xffc040 : 0xff60ff);
                // The square is 4 + kind pixels wide with its bottom at the drop's y. Kind 3 is 7
                // by 7, from x - 3.
                g.fillRect((posX[i] >> 8) - GameUtil.camX - 2 - kind[i] / 2, (posY[i] >> 8) - GameUtil.camY - 4 - kind[i], 4 + kind[i], 4 + kind[i]);
            }
        }
    }
}
