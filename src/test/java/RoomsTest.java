/*
 * Starts a new game before each case and drives room travel with key presses and ticks. It covers
 * doors and guard posts, the town save point and what a new game clears, and a save point outside
 * the town that flag bit 0x10000 governs. It also covers an inspect point and a treasure that
 * shows once its room's cleared bit is set.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Doors, guard posts, save points, inspect points and treasures.
 */
public class RoomsTest {
    @Before
    public void setUp() {
        Play.start();
    }

    @Test
    public void aDoorLeadsToAnotherRoomAndBack() {
        Play.at(284, 191);
        // FIRE at pixel 284 of room 0 queues the move, and the extra tick applies it, arriving at
        // pixel 24 of room 1.
        Play.hold(Play.FIRE, 1);
        Play.run(1);
        assertEquals(1, GameUtil.roomId);
        assertEquals(24, Play.x());
        assertEquals(0, GameUtil.camX);
        assertTrue(Play.find(8) != null);
        Play.run(3);
        Play.hold(Play.FIRE, 1);
        Play.run(1);
        assertEquals(0, GameUtil.roomId);
        assertEquals(280, Play.x());
        assertEquals(-1, GameUtil.pendingLevel);
    }

    @Test
    public void guardPostsWarpToTheirPair() {
        Play.enter(2, 1);
        Play.at(70, 191);
        // Twelve ticks left from pixel 70 end past pixel 900, so the post moved the player rather
        // than the walk.
        Play.hold(Play.LEFT, 12);
        Play.run(2);
        assertTrue(Play.x() > 900);
        assertFalse(GameUtil.levelDone);
        assertTrue(Actor.anchors[2] != null);
        Play.at(985, 191);
        Play.hold(Play.RIGHT, 8);
        Play.run(2);
        assertTrue(Play.x() < 100);
    }

    @Test
    public void theTownSavePointHealsAndANewGameReturnsThereWithoutTheLastGamesItems() {
        Play.at(100, 191);
        Actor.player.health = 10;
        Play.hold(Play.FIRE, 1);
        assertEquals(Actor.maxHealth, Actor.player.health);
        assertEquals(10, GameUtil.event);
        assertEquals(7, Actor.returnPortal);
        // with an aura on and items had, fall, read the game-over text, and start again at the
        // save point
        Play.at(600, 191);
        GameUtil.itemSlots[3] = 8;
        GameUtil.upgradeLevels[7] = 1;
        Play.hold(Play.SKILL3, 1);
        // 1 << 8 | 98 puts 354 in slot 1, which the new game must clear along with the other item
        // counters set here.
        GameUtil.inventory[1] = 1 << 8 | 98;
        Actor.pickupCount = 2;
        Actor.player.health = 0;
        Actor.player.recoil = 0;
        // Ending the level at zero health, then event 65 and a FIRE press, starts a new game at
        // the save point, pixel 100 of room 0.
        GameUtil.endLevel();
        GameUtil.setEvent(65);
        Play.hold(Play.FIRE, 1);
        Play.run(2);
        assertEquals(100, Play.x());
        assertEquals(0, GameUtil.roomId);
        assertEquals(0, Actor.projectile.state);
        assertEquals(0, Actor.pickupCount + GameUtil.itemSlots[3] + GameUtil.upgradeLevels[7] + GameUtil.inventory[1]);
    }

    @Test
    public void savingOutsideTheTownNeedsTheFullEdition() {
        Play.enter(2, 1);
        Play.at(860, 191);
        Play.hold(Play.FIRE, 1);
        assertEquals(2, Actor.gameMode);
        int x = Play.x();
        // With flags 0 the press only sets gameMode 2; while it holds, RIGHT does not move the
        // player, and the key returns gameMode to 0.
        Play.hold(Play.RIGHT, 5);
        assertEquals(x, Play.x());
        assertEquals(0, Actor.gameMode);
        GameConfig.flags = 0x10000;
        Actor.player.health = 10;
        Play.at(860, 191);
        Play.hold(Play.FIRE, 1);
        assertEquals(0, Actor.gameMode);
        assertEquals(Actor.maxHealth, Actor.player.health);
    }

    @Test
    public void anInspectPointShowsItsFindOnce() {
        Play.at(520, 191);
        // Standing on pixel 520 raises the find with no key pressed; a key sets bit 1 of doneBits,
        // and the next tick resets findId and findBit to -1.
        assertEquals(6, GameUtil.event);
        assertEquals(1, GameUtil.findId);
        Play.hold(Play.RIGHT, 1);
        assertEquals(2, GameUtil.doneBits & 2);
        Play.run(1);
        assertEquals(6, GameUtil.event);
        assertEquals(-1, GameUtil.findId);
        assertEquals(-1, GameUtil.findBit);
    }

    @Test
    public void aTreasureShowsOnlyOnceItsRoomIsCleared() {
        assertEquals(-1, GameUtil.findActor(9));
        // Bit 0 of clearedMasks[4] makes record 9 appear once room 0 is entered again, and FIRE
        // beside it at pixel 720 leads to room 4.
        GameUtil.clearedMasks[4] |= 1;
        Play.enter(1, 1);
        Play.enter(0, 2);
        assertTrue(GameUtil.findActor(9) >= 0);
        Play.at(720, 191);
        Play.hold(Play.FIRE, 1);
        Play.run(1);
        assertEquals(4, GameUtil.roomId);
    }
}
