/*
 * Runs a new game in the first room through Play's helpers and checks walking, jumping, landing,
 * slopes, walls, the one-way platform, dashing, the camera and drawing. The asserted pixel values
 * come from that room's layout. The floor is at 191, a hill rises to 159, a pit drops to 223, and
 * a wall stops the player at 632. There is also a low ceiling near x 500 and a one-way platform
 * near x 300 whose top is at 157. setUp restarts the game before each test, so each one starts at
 * the spawn point x 40.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * A new game starts, the player moves through the first room, sprites are drawn
 * through the camera.
 */
public class FirstRoomTest {
    @Before
    public void setUp() {
        Play.start();
    }

    @Test
    public void newGameLoadsFirstRoomWithPlayerHelperAndItemActor() {
        assertEquals(0, GameUtil.roomId);
        assertEquals(0, Actor.player.spawnId);
        assertEquals(2, Actor.helper.type);
        assertEquals(4, Actor.projectile.type);
        assertEquals(Actor.maxHealth, Actor.player.health);
        assertTrue(Actor.maxHealth > 0 && Actor.player.stamina > 0);
        // 340 is 1 << 8 | 84, one of consumable 84, which heals 50 by its stat row. The exp still
        // needed starts at the full level requirement.
        assertEquals(340, GameUtil.itemSlots[0]);
        assertEquals(Actor.levelExp, Actor.expNeeded);
        assertTrue(Actor.expNeeded > 0);
        Play.run(5);
        assertEquals(191, Play.y());
        assertEquals(0, Actor.player.state);
    }

    @Test
    public void walksTurnsAndStops() {
        Play.hold(Play.RIGHT, 20);
        assertTrue(Play.x() > 60);
        assertFalse(Actor.player.facingLeft);
        // The run lets the player settle after the key is released. The following 5 ticks must
        // then show no movement and state 0.
        Play.run(10);
        int stopped = Play.x();
        Play.run(5);
        assertEquals(stopped, Play.x());
        assertEquals(0, Actor.player.state);
        Play.hold(Play.LEFT, 20);
        assertTrue(Actor.player.facingLeft);
        assertTrue(Play.x() < stopped - 20);
    }

    @Test
    public void jumpsStraightAndDiagonallyThenLands() {
        Play.hold(Play.UP, 6);
        assertTrue(Play.y() < 160);
        // A straight jump leaves x at the spawn point 40, and 20 ticks are enough to land.
        assertEquals(40, Play.x());
        Play.run(20);
        assertEquals(191, Play.y());
        Play.hold(Play.UP_RIGHT, 6);
        assertTrue(Play.y() < 160);
        Play.run(20);
        assertEquals(191, Play.y());
        assertTrue(Play.x() > 60);
        assertEquals(0, Actor.player.state);
    }

    @Test
    public void fallsIntoThePitAndLandsHard() {
        Play.at(370, 191);
        Play.hold(Play.RIGHT, 14);
        // The loop steps until collisionFlags bit 1 is set at the pit floor. The tick after that
        // shows frame 8 at y 223.
        while ((Actor.player.collisionFlags & 1) == 0) {
            Play.run(1);
        }
        Play.run(1);
        assertEquals(8, Actor.player.frame);
        assertEquals(223, Play.y());
    }

    @Test
    public void walksUpAndDownTheHillBothWays() {
        Play.at(130, 191);
        // Going 28 ticks right from 130 reaches the hilltop 32 above the floor. The left trips
        // retrace it the other way.
        Play.hold(Play.RIGHT, 28);
        assertEquals(159, Play.y());
        Play.hold(Play.RIGHT, 40);
        assertEquals(191, Play.y());
        Play.hold(Play.LEFT, 30);
        assertEquals(159, Play.y());
        Play.hold(Play.LEFT, 40);
        assertEquals(191, Play.y());
    }

    @Test
    public void wallsAndCeilingsStopThePlayer() {
        Play.at(620, 191);
        Play.hold(Play.RIGHT, 20);
        assertEquals(632, Play.x());
        // The 8 ticks cover the rise under the ceiling. With its bottom at 144 and the player 44
        // tall, 188 is the highest the feet can reach.
        Play.at(500, 191);
        int top = 191;
        GameUtil.press(Play.UP);
        for (int i = 0; i < 8; i++) {
            Play.run(1);
            top = Math.min(top, Play.y());
        }
        GameUtil.release(Play.UP);
        // the low ceiling's bottom is at 144 and the player is 44 tall
        assertTrue(top >= 188);
    }

    @Test
    public void landsOnTheOneWayPlatformFromBelowAndDropsThrough() {
        Play.at(300, 191);
        Play.hold(Play.UP, 8);
        Play.run(12);
        // The jump from 300 ends on the platform top at 157, with collision bit 0x80 set. The
        // first DOWN tap gives state 11, and the second drops the player through to the floor.
        assertEquals(157, Play.y());
        assertTrue((Actor.player.collisionFlags & 0x80) != 0);
        Play.hold(Play.DOWN, 1);
        Play.run(8);
        assertEquals(11, Actor.player.state);
        Play.hold(Play.DOWN, 1);
        Play.run(12);
        assertEquals(191, Play.y());
    }

    @Test
    public void dashesOnADoubleTapOnlyWithAbility2() {
        // Two RIGHT taps a tick apart only walk (state 1) without ability bit 2. With abilities
        // set to 2 they start dash state 32, which covers more than 30 pixels in 4 ticks.
        Play.hold(Play.RIGHT, 1);
        Play.run(1);
        Play.hold(Play.RIGHT, 1);
        assertEquals(1, Actor.player.state);
        Play.start();
        Actor.abilities = 2;
        Play.hold(Play.RIGHT, 1);
        Play.run(1);
        Play.hold(Play.RIGHT, 1);
        assertEquals(32, Actor.player.state);
        Play.run(4);
        assertTrue(Play.x() > 70);
    }

    @Test
    public void cameraFollowsAcrossTheRoom() {
        Play.at(600, 191);
        Play.run(30);
        // The camera centres the player horizontally, and near the left edge it clamps to 0.
        assertEquals(600 - GameUtil.screenW / 2, GameUtil.camX);
        Play.at(20, 191);
        Play.run(30);
        assertEquals(0, GameUtil.camX);
    }

    @Test
    public void drawsThroughTheCameraWithFlips() {
        Play.Screen screen = new Play.Screen();
        GameUtil.gfx = screen;
        Actor p = Actor.player;
        Play.run(2);
        p.animSet.image = new Play.Blank();
        GameUtil.camX = 10;
        GameUtil.camY = 20;
        // The body is 14 by 44, anchored bottom-centre at (40, 191). That gives left 40 - 7 - 10 =
        // 23 and top 191 - 44 - 20 = 127, with transform 0.
        p.paint(screen);
        assertEquals("region 23 127 14 44 0", screen.calls.elementAt(0));
        p.facingLeft = true;
        p.flipY = true;
        // Flipped both ways, left is 40 - 7 - 10 = 23 and top is 191 - 0 - 20 = 171. Transform 3
        // is Sprite.TRANS_ROT180.
        p.paint(screen);
        assertEquals("region 23 171 14 44 3", screen.calls.elementAt(1));
        p.animSet.image = null;
    }

    @Test
    public void drawsTheHitFlashARisingPopupAndBlinkingDrops() {
        Play.enter(1, 0);
        Actor enemy = Play.record(2);
        Play.Screen screen = new Play.Screen();
        GameUtil.gfx = screen;
        enemy.damageShown = 7;
        enemy.hitY = 150;
        // With hitTicks 0, the white flash is drawn first and the popup text "7" second.
        enemy.hitTicks = 0;
        enemy.paint(screen);
        assertTrue(((String) screen.calls.elementAt(0)).endsWith("ffffff"));
        assertTrue(((String) screen.calls.elementAt(1)).startsWith("text 7 "));
        int[] popup = new int[2];
        // Three ticks apart, the popup's y must be 6 smaller, that is 2 pixels a tick.
        for (int i = 0; i < 2; i++) {
            enemy.hitTicks = 5 + i * 3;
            screen.calls.removeAllElements();
            enemy.paint(screen);
            String text = (String) screen.calls.lastElement();
            popup[i] = Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
        }
        assertEquals(popup[0] - 6, popup[1]);
        Actor drop = Actor.spawnActor(42, 23, enemy.posX, enemy.posY, false);
        // At age 151 the drop must be drawn on exactly one of two consecutive ticks.
        drop.ageTicks = 151;
        int drawn = 0;
        for (int i = 0; i < 2; i++) {
            GameUtil.globalTick = i;
            screen.calls.removeAllElements();
            drop.paint(screen);
            drawn += screen.calls.size();
        }
        assertEquals(1, drawn);
    }
}
