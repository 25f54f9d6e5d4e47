import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game as the canvas does: key bits in, ticks through GameUtil.tick. start() begins a
 * new game from a clean slate.
 */
final class Play {
    /**
     * Single key bits, ORed together for several keys. UP_LEFT and UP_RIGHT are bits of their own,
     * not UP|LEFT or UP|RIGHT.
     */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, UP_LEFT = 32, UP_RIGHT = 128, FIRE = 1048576;
    static final int QUICK0 = 2048, QUICK1 = 16384, SKILL2 = 8192, SKILL3 = 32768;

    /**
     * Static state outlives a test, so every field a test may touch is reset. clearedMasks gets a
     * fresh array before newGame, and useCooldown is set after newGame so that value wins.
     */
    static void start() {
        GameConfig.flags = 0;
        Actor.abilities = 0;
        Actor.returnPortal = 0;
        Actor.gameMode = 0;
        Actor.focus = null;
        GameUtil.event = 0;
        GameUtil.pendingEvent = -1;
        GameUtil.keysHeld = 0;
        GameUtil.keysLatched = 0;
        GameUtil.shakeTicks = 0;
        GameUtil.stageState = 0;
        GameUtil.doneBits = 0;
        GameUtil.seenBits = 0;
        GameUtil.clearedMasks = new int[12];
        GameUtil.newGame();
        Actor.useCooldown = 0;
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameUtil.tick();
        }
    }

    /**
     * Holds keys for some ticks, then lets go.
     */
    static void hold(int bits, int ticks) {
        // The release comes after the ticks, so the keys are down for exactly that many ticks.
        GameUtil.press(bits);
        run(ticks);
        GameUtil.release(bits);
    }

    /**
     * Puts the player's feet at a pixel position, standing.
     */
    static void at(int x, int y) {
        // 8 fraction bits: pixel 60 is stored as 15360.
        Actor.player.posX = x << 8;
        Actor.player.posY = y << 8;
        Actor.player.changeState(0);
        // Two ticks pass, so anything the new spot triggers has happened before returning.
        run(2);
    }

    static int x() {
        return Actor.player.posX >> 8;
    }

    static int y() {
        return Actor.player.posY >> 8;
    }

    /**
     * The live actor placed as record spawnId.
     */
    static Actor record(int spawnId) {
        // findActor gives -1 for a record that is not present, so the array index throws.
        return GameUtil.actors[GameUtil.findActor(spawnId)];
    }

    /**
     * The first live actor of a type, or null.
     */
    static Actor find(int type) {
        // Live actors form a list from headActor through nextLink; a negative link ends it.
        for (int k = GameUtil.headActor; k >= 0; k = GameUtil.nextLink[k]) {
            if (GameUtil.actors[k].type == type) {
                return GameUtil.actors[k];
            }
        }
        return null;
    }

    /**
     * The newest live runtime actor of a type (no record), the shared item actor aside, or null.
     */
    static Actor spawned(int type) {
        // Every match overwrites found, so the last one in list order is returned.
        Actor found = null;
        for (int k = GameUtil.headActor; k >= 0; k = GameUtil.nextLink[k]) {
            Actor actor = GameUtil.actors[k];
            if (actor.type == type && actor.spawnId < 0 && actor != Actor.projectile) {
                found = actor;
            }
        }
        return found;
    }

    static int count(int type) {
        int n = 0;
        for (int k = GameUtil.headActor; k >= 0; k = GameUtil.nextLink[k]) {
            n += GameUtil.actors[k].type == type ? 1 : 0;
        }
        return n;
    }

    /**
     * Travels to a room's record as a door does.
     */
    static void enter(int room, int spawn) {
        // The move happens on the next tick, which also clears pendingLevel to -1.
        GameUtil.pendingLevel = room;
        GameUtil.pendingSpawn = spawn;
        run(1);
    }

    /**
     * A Graphics that writes down what is drawn: "rect x y w h", "region x y w h transform",
     * "text s x y".
     */
    static final class Screen extends Graphics {
        Vector calls = new Vector();
        int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public void fillRect(int x, int y, int w, int h) {
            // The color goes in as unpadded hex after the size.
            calls.addElement("rect " + x + " " + y + " " + w + " " + h + " " + Integer.toHexString(color));
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            calls.addElement("region " + x + " " + y + " " + w + " " + h + " " + transform);
        }

        public void drawString(String s, int x, int y, int anchor) {
            calls.addElement("text " + s + " " + x + " " + y);
        }
    }

    /**
     * A placeholder image of a size, for drawing without a device.
     */
    static final class Blank extends Image {
        public int getWidth() {
            return 64;
        }

        public int getHeight() {
            return 64;
        }
    }
}
