/**
 * The world: every room's tiles and records, the scene routes and the texts.
 */
final class WorldData {
    /**
     * Per room, rows of tiles: '#' solid, '/' a slope rising to the right, '\' a slope falling to
     * the right, anything else empty. Tiles are 16 pixels.
     */
    static final String tiles[][] = {
        {
            "################################################",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#.............................######...........#",
            "#........./###\\.........................##.....#",
            "#......../#####\\........................##.....#",
            "########################...#####################",
            "########################...#####################",
            "################################################"}};
    /**
     * Per room, records: type, frame, flags (bit 0 facing left, bit 1 flipped), subType, x, y
     * (feet, in pixels), trigger rect left, top, right, bottom, then the params (missing ones are
     * 0). Record 0 is where the player enters.
     */
    static final int records[][][] = {
        {
            {0, 0, 0, 0, 40, 192, 0, 0, 0, 0},
            {7, 0, 0, 0, 312, 162, 0, 0, 0, 0}}};
    /**
     * Per route, paths of keyframes: step, frame, record moved, x, y, flags (bit 0 facing left, 8
     * slow cues).
     */
    static final int routes[][][] = {};
    /**
     * Talk and find texts.
     */
    static final String talks[] = {""};
}
