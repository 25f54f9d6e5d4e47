/*
 * Checks equipped skills, quick-slot consumables and pickups against LookupTables.skillRecords and
 * the stat rows, reading stamina, cooldown, health, flags and slot contents after key presses.
 * setUp starts a new game at x 700 in the first room. equip writes an item into slot 2 and sets
 * its upgrade level. Quick-slot and inventory entries pack the count above bit 8 and the item code
 * in the low byte.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Equipped skills, consumables and pickups.
 */
public class ItemsTest {
    @Before
    public void setUp() {
        Play.start();
        Play.at(700, 191);
    }

    private static void equip(int item, int level) {
        GameUtil.itemSlots[2] = item;
        // Items are numbered 1..9, so their levels sit at item - 1.
        GameUtil.upgradeLevels[item - 1] = level;
    }

    @Test
    public void theSkillKeyFiresAShotThatHurtsAnEnemy() {
        Play.enter(1, 0);
        Play.at(100, 191);
        Actor enemy = Play.record(2);
        enemy.posX = 170 << 8;
        int stamina = Actor.player.stamina;
        Play.hold(Play.SKILL2, 1);
        // skillRecords[1] and [2] are the stamina cost and cooldown of item 1's first record,
        // which is what the new game's slot 2 is expected to use. The cooldown has already counted
        // down one tick when it is read.
        assertEquals(stamina - LookupTables.skillRecords[1], Actor.player.stamina);
        assertEquals(LookupTables.skillRecords[2], Actor.useCooldown + 1);
        Play.run(3);
        // After 3 ticks the item actor is in state 2, the shot row with vx 1536.
        assertEquals(2, Play.spawned(4).state);
        Play.run(15);
        assertTrue(enemy.health < 30);
    }

    @Test
    public void everySkillStartsItsItemState() {
        int[] states = {1, 1, 1, 1, 1, 1, 3, 3, 3};
        for (int item = 1; item <= 9; item++) {
            Play.start();
            Play.at(700, 191);
            Actor.player.health = 10;
            equip(item, 1);
            // Both slots hold the item, so either key fires it. Items 1..6 set the item actor to
            // state 1 and the auras 7..9 to state 3, with its health holding the item number.
            GameUtil.itemSlots[3] = item;
            Play.hold(item % 2 == 0 ? Play.SKILL3 : Play.SKILL2, 1);
            assertEquals("item " + item, states[item - 1], Actor.projectile.state);
            assertEquals(item, Actor.projectile.health);
        }
    }

    @Test
    public void skillsNeedStaminaAndWaitForTheirCooldown() {
        equip(1, 1);
        // With stamina one below the cost the press is ignored. A second use during the cooldown
        // leaves stamina unchanged.
        Actor.player.stamina = LookupTables.skillRecords[1] - 1;
        Play.hold(Play.SKILL2, 1);
        assertEquals(0, Actor.player.state);
        Actor.player.stamina = 100;
        Play.hold(Play.SKILL2, 1);
        assertEquals(23, Actor.player.state);
        // the summoned strike leaves the player standing while its cooldown runs
        Play.run(10);
        equip(2, 1);
        Play.hold(Play.SKILL2, 1);
        Play.run(10);
        assertEquals(0, Actor.player.state);
        assertTrue(Actor.useCooldown > 0);
        int stamina = Actor.player.stamina;
        Play.hold(Play.SKILL2, 1);
        assertEquals(stamina, Actor.player.stamina);
    }

    @Test
    public void aurasToggleDrainStaminaAndHealByLevel() {
        // Level 5 of aura 7 heals 13 over the 12 ticks plus the press's tick, so 10 becomes 23. A
        // second press turns the aura off. With stamina 1, the aura is off again within 6 ticks of
        // being turned on.
        equip(7, 5);
        Actor.player.health = 10;
        Play.hold(Play.SKILL2, 1);
        assertEquals(3, Actor.projectile.state);
        int stamina = Actor.player.stamina;
        Play.run(12);
        // level 5 heals one a tick, the press's tick included
        assertEquals(23, Actor.player.health);
        assertTrue(Actor.player.stamina < stamina);
        Play.run(10);
        Play.hold(Play.SKILL2, 1);
        assertEquals(0, Actor.projectile.state);
        Actor.player.stamina = 1;
        Play.run(10);
        Play.hold(Play.SKILL2, 1);
        Play.run(6);
        assertEquals(0, Actor.projectile.state);
    }

    @Test
    public void quickSlotsUseTheirItemAndEmpty() {
        Actor.player.health = 10;
        // Item 84 heals 50, so 10 becomes 60, and a slot holding only one empties to 0.
        Play.hold(Play.QUICK0, 1);
        assertEquals(60, Actor.player.health);
        assertEquals(0, GameUtil.itemSlots[0]);
        GameUtil.itemSlots[1] = 2 << 8 | 87;
        int max = Actor.maxStamina;
        Play.run(3);
        // Item 87 raises max stamina by 20 and drops the count from 2 to 1. Item 89 (kind 6) keeps
        // its count of 1.
        Play.hold(Play.QUICK1, 1);
        assertEquals(max + 20, Actor.maxStamina);
        assertEquals(1 << 8 | 87, GameUtil.itemSlots[1]);
        GameUtil.itemSlots[1] = 1 << 8 | 89;
        Play.run(3);
        Play.hold(Play.QUICK1, 1);
        assertEquals(1 << 8 | 89, GameUtil.itemSlots[1]);
    }

    @Test
    public void cureAndReturnToTown() {
        Actor.playerFlags |= 16;
        GameUtil.itemSlots[0] = 1 << 8 | 88;
        // Item 88 clears bit 16 of playerFlags. Item 90 sets event 12, and 2 ticks later the
        // player is on map 0 at x 40.
        Play.hold(Play.QUICK0, 1);
        assertEquals(0, Actor.playerFlags & 16);
        Play.enter(2, 0);
        GameUtil.itemSlots[1] = 1 << 8 | 90;
        Play.run(3);
        Play.hold(Play.QUICK1, 1);
        assertEquals(12, GameUtil.event);
        Play.run(2);
        assertEquals(0, GameUtil.mapId);
        assertEquals(40, Play.x());
    }

    @Test
    public void pickupsAreTakenShownAndStayGone() {
        int attack = Actor.player.attack;
        Play.at(150, 191);
        // Walking right from 150 takes equipment 102 (attack up), skill 2 into slot 3 at level 1,
        // and consumable 85 into slot 1. Pickups taken stay gone when their rooms are entered
        // again.
        Play.hold(Play.RIGHT, 60);
        assertEquals(102, Actor.firstPiece);
        assertTrue(Actor.player.attack > attack);
        assertEquals(2, GameUtil.itemSlots[3]);
        assertEquals(1, GameUtil.upgradeLevels[1]);
        assertEquals(1 << 8 | 85, GameUtil.itemSlots[1]);
        assertEquals(0, Play.count(39) + Play.count(41) + Play.count(42));
        Play.enter(1, 1);
        Play.enter(0, 2);
        assertEquals(0, Play.count(39) + Play.count(41) + Play.count(42));
    }

    @Test
    public void aFullInventoryRefusesAPickup() {
        // With slot 1 at 99 of item 85 and every inventory entry full, spawn 5's pickup stays in
        // state 0 with its slot kept. Freeing inventory[3] lets it be taken into that entry,
        // leaving purchaseStatus 0 and purchaseResult 1.
        GameUtil.itemSlots[1] = 99 << 8 | 85;
        for (int i = 0; i < GameUtil.inventory.length; i++) {
            GameUtil.inventory[i] = 1 << 8 | 60 + i;
        }
        Actor stamina = Play.record(5);
        Play.at(212, 160);
        Play.run(5);
        assertEquals(0, stamina.state);
        assertTrue(stamina.slot >= 0);
        GameUtil.inventory[3] = 0;
        Play.run(2);
        assertEquals(1 << 8 | 85, GameUtil.inventory[3]);
        assertEquals(0, GameUtil.purchaseStatus);
        assertEquals(1, GameUtil.purchaseResult);
    }
}
