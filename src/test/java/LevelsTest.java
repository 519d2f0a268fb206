/*
 * Lets a new game play through by following the private lastState. For each of the first two
 * levels, lastState 40 comes while levelIndex is unchanged, and the next level then starts at 41.
 * After the third level, 44 leads back to the title with gameStarted cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelsTest {

    @Test
    public void labelOneHundredAndTwoEndsEachLevelAndTheTitleFollowsTheLast() {
        SceneView game = Phone.newGame();
        for (int level = 1; level <= 2; level++) {
            Phone.waitUntil(30000, () -> Phone.get(game, "lastState") == 40);
            assertEquals(level - 1, game.levelIndex);
            int next = level;
            Phone.waitUntil(10000, () -> game.levelIndex == next && Phone.get(game, "lastState") == 41);
        }
        Phone.waitUntil(30000, () -> Phone.get(game, "lastState") == 44);
        Phone.waitUntil(6000, () -> Phone.screen() == 3);
        assertFalse(GameCanvas.gameStarted);
    }
}
