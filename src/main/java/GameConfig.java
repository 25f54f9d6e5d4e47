/**
 * Edition switches. The bits are the paid edition's: 0x400 lifts the level-15 cap, 0x10000 allows
 * saving outside room 0 and 0x20000 doubles exp values. This edition leaves them all 0.
 */
final class GameConfig {
    /**
     * A bit set, read as listed above. 0 keeps every switch off.
     */
    static int flags;
}
