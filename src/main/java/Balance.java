/**
 * A guard's starting health by difficulty 0 to 2. A sword hit costs 40, and a guard at half its
 * starting health or less changes behaviour.
 */
interface Balance {
    int ENEMY_HEALTH[] = {
        80, 120, 160
    };
}
