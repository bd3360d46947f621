/**
 * The hero's starting health by difficulty 0 to 2. Each value is a multiple of 3, since the HUD
 * shows three segments of a third each; a hit costs 1 and a pickup gives 2.
 */
interface Tuning {
    byte PLAYER_HEALTH[] = {
        15, 12, 9
    };
}
