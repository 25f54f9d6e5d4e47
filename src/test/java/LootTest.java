/*
 * Checks what a killed enemy in room 1 drops and what those drops feed. Touching drops lowers
 * Actor.expNeeded, and running it out raises Actor.playerLevel. Flag bits lift the level cap or
 * double the Projectile exp values, random item drops set GameUtil.purchaseCode, and computeStats
 * previews a single slot change.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/**
 * Loot, levels, and the stat preview.
 */
public class LootTest {
    @Before
    public void setUp() {
        Play.start();
        Play.enter(1, 0);
        Play.at(60, 191);
    }

    /**
     * A Projectile slot counts as a live drop when its age is zero or more.
     */
    private static int drops() {
        int n = 0;
        for (int i = 0; i < Projectile.age.length; i++) {
            n += Projectile.age[i] >= 0 ? 1 : 0;
        }
        return n;
    }

    private static void kill(Actor enemy) {
        enemy.health = 1;
        strike(enemy);
    }

    /**
     * Positions are kept in 1/256 pixel, so an enemy at posX 51200 (pixel 200) puts the player at
     * pixel 164, facing right, before FIRE is held for two ticks.
     */
    private static void strike(Actor enemy) {
        Play.at((enemy.posX >> 8) - 36, 191);
        Actor.player.facingLeft = false;
        Play.hold(Play.FIRE, 2);
    }

    @Test
    public void aKilledEnemyThrowsExpThatIsTakenByTouch() {
        Actor enemy = Play.record(2);
        int need = Actor.expNeeded;
        kill(enemy);
        // params[12] 11: one drop of kind 0 and one of kind 1
        assertEquals(2, drops());
        Play.run(20);
        // Moves the player onto each live drop in turn, one tick apiece, so every drop is taken by
        // touch.
        for (int i = 0; i < Projectile.age.length; i++) {
            if (Projectile.age[i] >= 0) {
                Actor.player.posX = Projectile.posX[i];
            }
            Play.run(1);
        }
        assertEquals(0, drops());
        assertEquals(need - Projectile.exp0 - Projectile.exp1, Actor.expNeeded);
    }

    @Test
    public void aDyingEnemyIsNotStruckAgainAndItsDropsStayInItsRoom() {
        Actor enemy = Play.record(2);
        // Health equal to attack minus defense, with weakness and resistance at -1, is what this
        // test expects one strike to take exactly to zero.
        enemy.health = Actor.player.attack - enemy.defense;
        enemy.weakness = enemy.resistance = -1;
        strike(enemy);
        assertEquals(0, enemy.health);
        // struck again while its death frame shows
        Play.run(8);
        Play.hold(Play.FIRE, 2);
        assertEquals(0, enemy.health);
        assertEquals(2, drops());
        Play.enter(0, 2);
        assertEquals(0, drops());
    }

    @Test
    public void runningOutOfExpRaisesTheLevelAndCarriesTheRest() {
        Actor p = Actor.player;
        int maxHealth = Actor.maxHealth;
        Actor.expNeeded = 3;
        p.health = 5;
        // Places a kind 2 drop 16 pixels (4096 / 256) above the player while expNeeded is 3, and
        // the 30 ticks let it fall and be taken.
        Projectile.create(p.posX, p.posY - 4096, 2, 1);
        Play.run(30);
        assertEquals(2, Actor.playerLevel);
        // The remainder, 3 minus exp2, is carried over by adding entry 2 of levelStats(2).
        assertEquals(3 - Projectile.exp2 + GameUtil.levelStats(2)[2], Actor.expNeeded);
        assertTrue(Actor.maxHealth > maxHealth);
        assertEquals(Actor.maxHealth, p.health);
    }

    @Test
    public void theFreeEditionStopsAtLevel15() {
        Actor.playerLevel = 15;
        // With flags 0, levelUp at level 15 keeps the level, sets event 64 and refills expNeeded
        // from levelExp; setting bit 0x400 lets it reach 16.
        Actor.player.levelUp();
        assertEquals(15, Actor.playerLevel);
        assertEquals(64, GameUtil.event);
        assertEquals(Actor.levelExp, Actor.expNeeded);
        GameConfig.flags = 0x400;
        Actor.player.levelUp();
        assertEquals(16, Actor.playerLevel);
    }

    @Test
    public void doubledExpOnlyWithItsSwitch() {
        assertEquals(1, Projectile.exp0);
        assertEquals(50, Projectile.exp3);
        GameConfig.flags = 0x20000;
        Actor.player.loadLevelConfig();
        assertEquals(2, Projectile.exp0);
        assertEquals(100, Projectile.exp3);
    }

    @Test
    public void randomItemDropsFallAndAreTaken() {
        // Random(7) makes the tries repeatable; each try restarts the game and kills record 3
        // until a type 42 actor appears, at most 40 times.
        GameUtil.rng = new Random(7);
        Actor drop = null;
        for (int tries = 0; tries < 40 && drop == null; tries++) {
            Play.start();
            Play.enter(1, 0);
            kill(Play.record(3));
            drop = Play.spawned(42);
        }
        assertTrue(drop.frame >= 23 && drop.frame <= 26);
        Play.run(30);
        assertEquals(191, drop.posY >> 8);
        int code = drop.health;
        Actor.player.posX = drop.posX;
        Play.run(2);
        assertEquals(code, GameUtil.purchaseCode);
    }

    @Test
    public void statPreviewReplacesOneSlot() {
        assertNull(Actor.player.computeStats(0, 1));
        int[] now = Actor.player.computeStats(Actor.firstPiece, 1);
        int[] better = Actor.player.computeStats(102, 1);
        assertEquals(now[0] + 2, better[0]);
        assertEquals(now[1] + 1, better[1]);
        int[] second = Actor.player.computeStats(131, 2);
        // Rearranged, piece 131 in slot 2 adds 2 to entry 1 once half of the change in entry 3 is
        // taken off.
        assertEquals(now[1] + 2, second[1] - second[3] / 2 + now[3] / 2);
        assertEquals(Actor.player.computeStats(Actor.helperLevel, 0)[6], Actor.helper.bonus);
    }
}
