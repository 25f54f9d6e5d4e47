/**
 * Constant tables shared by every Actor.
 */
interface LookupTables {
    /**
     * Four ints per upgrade level, five levels per item 1..9. Items 1..6: attack, stamina cost,
     * cooldown ticks, power (guard ticks for 3 and 6). Items 7..9 (auras): unused, stamina drained
     * per 6 ticks times 10, attack percent, reflect percent.
     */
    int skillRecords[] = {
        20, 10, 8, 0, 26, 10, 7, 0, 32, 9, 6, 0, 40, 9, 5, 0, 50, 8, 4, 0,
        40, 30, 24, 0, 50, 30, 22, 0, 60, 28, 20, 0, 70, 28, 18, 0, 80, 26, 16, 0,
        12, 20, 20, 30, 15, 20, 20, 34, 18, 18, 18, 38, 21, 18, 16, 42, 24, 16, 14, 46,
        24, 12, 10, 0, 30, 12, 9, 0, 36, 11, 8, 0, 42, 11, 7, 0, 50, 10, 6, 0,
        30, 16, 14, 0, 36, 16, 13, 0, 42, 15, 12, 0, 50, 15, 11, 0, 60, 14, 10, 0,
        14, 24, 24, 30, 17, 24, 22, 34, 20, 22, 20, 38, 23, 22, 18, 42, 26, 20, 16, 46,
        0, 20, 0, 0, 0, 20, 0, 0, 0, 18, 0, 0, 0, 18, 0, 0, 0, 16, 0, 0,
        0, 30, 150, 0, 0, 30, 160, 0, 0, 28, 170, 0, 0, 28, 180, 0, 0, 26, 200, 0,
        0, 30, 50, 100, 0, 30, 45, 110, 0, 28, 40, 120, 0, 28, 35, 130, 0, 26, 30, 150};
    /**
     * Type-45 unlock frames. The unlock at index j sets bit j of the unlock mask, which is the
     * ability it grants.
     */
    int unlockFrames[] = {6, 7, 8, 9, 10, 11};
    /**
     * Spawn id, in the unlock item's room, of the record each unlock fires.
     */
    int unlockTargets[] = {2, 2, 2, 2, 2, 2};
    /**
     * Per room, the unlock bit a new game starts with.
     */
    short startUnlocks[][] = {{0}, {0}, {0}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
}
