/*
 * Starts each case in room 3 at spawn 1 and drives scripted content. This covers a switch whose
 * scene moves a platform between keyframes, talk and unlock bits, an unlock item that sets
 * Actor.abilities, and a travel point gated by that value. It also covers two guardians whose
 * defeat sets their room's bit in clearedMasks. Assertions read GameUtil and Actor statics
 * directly after each run of ticks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Switches and scripted scenes, unlock items and gated points, bosses.
 */
public class ScenesTest {
    @Before
    public void setUp() {
        Play.start();
        Play.enter(3, 1);
    }

    @Test
    public void aSwitchPlaysItsSceneOnceWithCuesAndASmoothRoute() {
        Actor platform = Play.record(3);
        // down in the pit until the scene
        assertEquals(228, platform.posY >> 8);
        // Reaching pixel 200 starts the scene at once: scripted is set and stageState is 5.
        Play.at(200, 191);
        assertTrue(GameUtil.scripted);
        assertEquals(5, GameUtil.stageState);
        int x = Play.x();
        Play.run(6);
        // halfway between keyframes (228 and 196 over 8 steps): smooth
        assertTrue(platform.posY >> 8 < 228 && platform.posY >> 8 > 196);
        // Input is ignored while scripted, so six ticks of RIGHT leave x unchanged.
        Play.hold(Play.RIGHT, 6);
        assertEquals(x, Play.x());
        Play.run(6);
        assertEquals(6, GameUtil.stageState);
        assertEquals(9, GameUtil.cueId);
        // Twenty more ticks end the scene with the platform at its last keyframe, 196.
        Play.run(20);
        assertFalse(GameUtil.scripted);
        assertEquals(196, platform.posY >> 8);
        // a bridge at floor level
        Play.hold(Play.RIGHT, 40);
        assertEquals(191, Play.y());
        assertEquals(2, GameUtil.clearedMasks[3] & 2);
        // Leaving the switch and stepping back onto it does not replay the scene.
        Play.at(180, 191);
        Play.at(200, 191);
        assertFalse(GameUtil.scripted);
    }

    @Test
    public void talkAndUnlockBitSwitches() {
        Play.at(80, 191);
        assertEquals(11, GameUtil.pendingEvent);
        // 1L << 2 | 1 is 5, so both bit 0 and bit 2 of unlockBits[3] must be set.
        assertEquals(1L << 2 | 1, GameUtil.unlockBits[3] & 5);
        assertEquals(0, Actor.selectedSlot);
        // the text stays up away from the switch until a key
        Play.at(130, 191);
        assertEquals(11, GameUtil.pendingEvent);
        Play.hold(Play.RIGHT, 1);
        assertEquals(-1, GameUtil.pendingEvent);
    }

    @Test
    public void anUnlockItemGrantsItsAbilityAndFiresItsTarget() {
        // Touching the item at pixel 340 sets abilities to 1, removes record 6 and starts a scene.
        Play.at(340, 191);
        assertEquals(1, Actor.abilities);
        assertEquals(0, GameUtil.selectedSlot);
        assertEquals(-1, GameUtil.findActor(6));
        assertTrue(GameUtil.scripted);
    }

    @Test
    public void aGatedPointOpensOnlyWithItsAbility() {
        Play.at(560, 191);
        Play.hold(Play.FIRE, 1);
        Play.run(20);
        assertEquals(3, GameUtil.roomId);
        Actor.abilities = 1;
        Play.hold(Play.FIRE, 1);
        // With the ability the press acts at once: stageState 4 and pendingLevel 4, while roomId
        // changes only after the ticks that follow.
        assertEquals(4, GameUtil.stageState);
        assertEquals(4, GameUtil.pendingLevel);
        // a second press during the fade changes nothing
        Play.run(2);
        Play.hold(Play.FIRE, 1);
        assertEquals(3, GameUtil.roomId);
        assertEquals(4, GameUtil.pendingLevel);
        Play.run(20);
        assertEquals(4, GameUtil.roomId);
        assertEquals(30, Play.x());
        // the way back arrives beside the gated point: the next fire stays in room 3
        Play.at(184, 223);
        Play.hold(Play.FIRE, 1);
        Play.run(1);
        assertEquals(3, GameUtil.roomId);
        assertEquals(600, Play.x());
        Play.hold(Play.FIRE, 1);
        Play.run(20);
        assertEquals(3, GameUtil.roomId);
    }

    @Test
    public void theGuardianIsAnnouncedDiesInABurstAndStaysBeatenOnceItsDropIsHeld() {
        Actor boss = Play.record(9);
        assertEquals(boss, Actor.focus);
        assertEquals(3, GameUtil.bossRoom);
        boss.health = 1;
        Play.at((boss.posX >> 8) - 36, 191);
        Actor.player.facingLeft = false;
        // Lifting the boss to the player's height lets the strike from 36 pixels to its left reach
        // it.
        boss.posY = Actor.player.posY;
        Play.hold(Play.FIRE, 2);
        assertEquals(44, boss.state);
        Play.run(3);
        // Three ticks after the kill, the burst shakes the screen and has spawned type 37 actors.
        // Forty more ticks clear focus, set bit 0 of clearedMasks[3], and leave a type 45 drop
        // showing unlockFrames[1].
        assertTrue(GameUtil.shakeTicks > 0);
        assertTrue(Play.count(37) > 0);
        Play.run(40);
        assertNull(Actor.focus);
        assertEquals(1, GameUtil.clearedMasks[3] & 1);
        assertEquals(LookupTables.unlockFrames[1], Play.spawned(45).frame);
        // left before its drop is taken, it comes back; once the dash is held, it and its rider
        // stay gone
        Play.enter(2, 14);
        Play.enter(3, 1);
        assertTrue(GameUtil.findActor(9) >= 0);
        // With value 2 added to abilities, the next round trip leaves no type 28 actor in the
        // room.
        Actor.abilities |= 2;
        Play.enter(2, 14);
        Play.enter(3, 1);
        assertEquals(0, Play.count(28));
    }

    @Test
    public void theGuardiansRiderKeepsAtMostFiveYoung() {
        Play.at(400, 191);
        // Health is reset to 100 each round so the player survives 240 ticks near the rider, after
        // which the count of type 27 stands at 5.
        for (int i = 0; i < 12; i++) {
            Actor.player.health = 100;
            Play.run(20);
        }
        assertEquals(5, Play.count(27));
    }

    @Test
    public void theBlinkingGuardianRagesBelowThirtyPercent() {
        Play.enter(4, 0);
        Actor boss = Play.record(2);
        boss.changeState(1);
        Play.run(10);
        assertEquals(0, boss.prevState);
        // Health becomes params[0] * 30 / 100, e.g. 60 for 200. The next state 1 run then leaves
        // prevState 5 instead of 0, with the boss at camX plus 120 pixels.
        boss.health = boss.params[0] * 30 / 100;
        boss.changeState(1);
        Play.run(10);
        assertEquals(5, boss.prevState);
        assertEquals(120 + GameUtil.camX, boss.posX >> 8);
    }

    @Test
    public void theBlinkingGuardianCannotBeHitWhileItBlinks() {
        Play.enter(4, 0);
        Actor boss = Play.record(2);
        Play.at(100, 223);
        // The boss is 36 pixels right at the player's height, in state 1 with health 1, and the
        // two-tick strike must leave that health unchanged.
        boss.posX = Actor.player.posX + (36 << 8);
        boss.posY = Actor.player.posY;
        boss.changeState(1);
        boss.health = 1;
        Actor.player.facingLeft = false;
        Play.hold(Play.FIRE, 2);
        assertEquals(1, boss.health);
    }

    @Test
    public void theBlinkingGuardiansFallClearsItsRoomThroughAScene() {
        Play.enter(4, 0);
        Actor boss = Play.record(2);
        boss.health = 1;
        Play.at(100, 223);
        boss.posX = Actor.player.posX + (36 << 8);
        boss.posY = Actor.player.posY;
        Actor.player.facingLeft = false;
        GameUtil.blocked = false;
        Play.hold(Play.FIRE, 2);
        assertEquals(44, boss.state);
        // the switch's scene (route 1) clears the room while the burst is still on
        Play.run(30);
        assertTrue(GameUtil.scripted);
        assertEquals(1, GameUtil.clearedMasks[4] & 1);
        Play.run(60);
        assertEquals(30, GameUtil.event);
        assertNull(Actor.focus);
        // it and its guards are gone on the next visit
        Play.enter(3, 1);
        Play.enter(4, 0);
        assertEquals(0, Play.count(33));
    }
}
