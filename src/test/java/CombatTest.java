/*
 * Drives the game tick by tick through Play's helpers and checks combat results in the static
 * state of Actor and GameUtil: helper strikes, damage against weakness and resistance, enemy
 * behaviour, death, and the player being hurt or killed. Each test places the player with Play.at,
 * picks enemies by spawn id with Play.record, then presses keys or runs ticks and compares states,
 * positions, health and the shown damage. Because all this state is static and shared, setUp
 * restarting the game and entering room 1 before each test is what keeps the tests independent.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The helper's attack, enemies of every family, the player hurt and killed.
 */
public class CombatTest {
    @Before
    public void setUp() {
        Play.start();
        Play.enter(1, 0);
    }

    /**
     * The enemy stands 36 pixels right of the player, so the strike placed 30 right and 38 up
     * overlaps it. One tick after the press is enough to land the hit. damageShown must equal the
     * health lost from the enemy's 30, and after 30 more ticks the helper is back in state 0.
     */
    @Test
    public void fireMakesTheHelperStrikeBesideThePlayerAndHurtAnEnemy() {
        Play.at(160, 191);
        Actor enemy = Play.record(2);
        enemy.posX = 196 << 8;
        Play.hold(Play.FIRE, 1);
        assertEquals(23, Actor.player.state);
        assertEquals(1, Actor.helper.state);
        assertEquals(160 + 30, Actor.helper.posX >> 8);
        assertEquals(191 - 38, Actor.helper.posY >> 8);
        Play.run(1);
        assertTrue(enemy.health < 30);
        assertEquals(30 - enemy.health, enemy.damageShown);
        Play.run(30);
        assertEquals(0, Actor.helper.state);
    }

    @Test
    public void theHelperTakesTheCrouchedAndAirborneStancesPlaces() {
        // Restarting discards the room 1 that setUp entered, so this test runs in the first room.
        // Crouched for 6 ticks, the strike sits 25 above the feet instead of 38. Airborne after 3
        // ticks of UP, it sits 40 above the current position and 28 ahead instead of 30.
        Play.start();
        Play.at(700, 191);
        Play.hold(Play.DOWN, 1);
        Play.run(6);
        Play.hold(Play.FIRE, 1);
        assertEquals(191 - 25, Actor.helper.posY >> 8);
        Play.at(700, 191);
        GameUtil.press(Play.UP);
        Play.run(3);
        Play.hold(Play.FIRE, 1);
        GameUtil.release(Play.UP);
        assertEquals(23, Actor.player.state);
        assertEquals((Actor.player.posY >> 8) - 40, Actor.helper.posY >> 8);
        assertEquals(700 + 28, Actor.helper.posX >> 8);
    }

    /**
     * A bonus equal to the weakness scales attack by 5/4, and one equal to the resistance scales
     * it by 3/4, before defense is subtracted. For example, attack 20 and defense 2 give 25 - 2 =
     * 23 or 15 - 2 = 13. Clearing the other field keeps each case to a single match.
     */
    @Test
    public void bonusMatchesDealFiveOrThreeQuarters() {
        Actor enemy = Play.record(3);
        int attack = Actor.player.attack;
        Actor.helper.bonus = enemy.weakness = 7;
        enemy.resistance = 0;
        strike(enemy);
        assertEquals(attack * 5 / 4 - enemy.defense, enemy.damageShown);
        enemy = Play.record(4);
        Actor.helper.bonus = enemy.resistance = 7;
        enemy.weakness = 0;
        strike(enemy);
        assertEquals(attack * 3 / 4 - enemy.defense, enemy.damageShown);
    }

    private static void strike(Actor enemy) {
        // This uses the same 36-pixel offset as the first test, facing right. The 20 ticks let the
        // strike land and finish before the next case.
        Play.at((enemy.posX >> 8) - 36, 191);
        Actor.player.facingLeft = false;
        Play.hold(Play.FIRE, 2);
        Play.run(20);
    }

    @Test
    public void enemiesOfEveryFamilyActAndHurtThePlayer() {
        // Each pair is a room and a spawn id, one per enemy under test.
        int[][] where = {{1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}, {1, 8}, {2, 2}, {2, 3}, {2, 5}, {2, 6}, {2, 15}, {2, 8}};
        for (int i = 0; i < where.length; i++) {
            Play.start();
            Play.enter(where[i][0], 0);
            Actor enemy = Play.record(where[i][1]);
            int x = enemy.posX >> 8;
            Play.at(x - 24, 191);
            int state = enemy.state;
            int start = enemy.posX;
            boolean acted = false;
            boolean hurt = false;
            // For 300 ticks, a change of state, child or position counts as acting. The player is
            // put back in reach and healed on every tick, so any hit shows as health below the
            // maximum and the player never dies.
            for (int t = 0; t < 300; t++) {
                Play.run(1);
                acted |= enemy.state != state || enemy.child != null || enemy.posX != start;
                hurt |= Actor.player.health < Actor.maxHealth;
                // stand in reach, never dying
                Actor.player.posX = (x - 24) << 8;
                Actor.player.health = Actor.maxHealth;
            }
            assertTrue("enemy " + enemy.type + " acts", acted);
            assertTrue("enemy " + enemy.type + " hurts", hurt);
        }
    }

    @Test
    public void enemiesDieDropAndVanish() {
        Actor enemy = Play.record(2);
        enemy.health = 1;
        Play.at(160, 191);
        enemy.posX = 196 << 8;
        Play.hold(Play.FIRE, 1);
        Play.run(1);
        // A killing blow at health 1 puts the enemy in state 96. After 20 ticks its frame id
        // equals its animation count, which is the blank frame SpriteData adds after the
        // animations. Standing on it for 5 ticks then costs no health.
        assertEquals(96, enemy.state);
        Play.run(20);
        assertEquals(0, enemy.frameId - enemy.animSet.animLengths.length);
        int before = Actor.player.health;
        Actor.player.posX = enemy.posX;
        Play.run(5);
        assertEquals(before, Actor.player.health);
    }

    @Test
    public void defenseCurseRecoilAndTheInvulnerabilityWindow() {
        Actor enemy = Play.record(2);
        Actor p = Actor.player;
        Play.at(600, 191);
        int health = p.health;
        Actor.hurtTicks = 100;
        // With attack set to defense + 12, the touch deals 12, shows it at once and puts the
        // player in state 33. Health then falls by 5, 5 and 2 over the following ticks.
        enemy.attack = p.defense + 12;
        touch(enemy);
        assertEquals(12, p.damageShown);
        assertEquals(33, p.state);
        // recoil drains 5 a tick, and touches inside the window do nothing
        touch(enemy);
        assertEquals(health - 5, p.health);
        touch(enemy);
        touch(enemy);
        assertEquals(health - 12, p.health);
        enemy.posX = 100 << 8;
        Play.run(20);
        // Bit 16 of playerFlags is the one the cure item clears. With it set, the enemy's attack
        // is doubled before defense: defense 3 gives 2 * 15 - 3 = 27. Eight ticks are enough to
        // drain all of it.
        Actor.playerFlags |= 16;
        health = p.health;
        touch(enemy);
        assertEquals(2 * (p.defense + 12) - p.defense, p.damageShown);
        Play.run(8);
        assertEquals(health - p.damageShown, p.health);
    }

    /**
     * The last hit point lost to an enemy's touch.
     */
    private static void fall() {
        Play.at(600, 191);
        Actor.player.health = 1;
        Actor.hurtTicks = 100;
        touch(Play.record(2));
    }

    private static void touch(Actor enemy) {
        // Moving the enemy onto the player's position overlaps their rects for the single tick
        // that is run.
        enemy.posX = Actor.player.posX;
        enemy.posY = Actor.player.posY;
        Play.run(1);
    }

    @Test
    public void deathEndsInGameOverAndANewGame() {
        // Death sets event 65 and levelDone. FIRE then starts a new game in room 0 with full
        // health.
        fall();
        assertEquals(65, GameUtil.event);
        assertTrue(GameUtil.levelDone);
        Play.hold(Play.FIRE, 1);
        Play.run(1);
        assertEquals(0, GameUtil.roomId);
        assertEquals(Actor.maxHealth, Actor.player.health);
        assertFalse(GameUtil.levelDone);
    }

    @Test
    public void item80RevivesInsteadOfGameOver() {
        // Inventory entries pack the count in bits 8 and up and the item code in the low byte, so
        // 2 << 8 | 80 is two of item 80. Dying with it spends one, enters mode 4 instead of event
        // 65, and keeps the player in room 1. FIRE returns to mode 0 with full health.
        GameUtil.inventory[1] = 2 << 8 | 80;
        fall();
        assertEquals(4, Actor.gameMode);
        assertEquals(0, GameUtil.event);
        Play.run(5);
        assertEquals(1, GameUtil.roomId);
        Play.hold(Play.FIRE, 1);
        assertEquals(0, Actor.gameMode);
        assertEquals(Actor.maxHealth, Actor.player.health);
        assertEquals(1 << 8 | 80, GameUtil.inventory[1]);
        assertEquals(1, GameUtil.roomId);
    }
}
