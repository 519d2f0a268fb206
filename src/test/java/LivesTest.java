/*
 * Holds the player at the bottom (y 170) until a life is lost, once for each life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest {

    @Test
    public void beingPushedOffTheLeftEdgeCostsLivesUntilGameOverThenANewGameStartsClean() {
        SceneView game = Phone.newGame();
        for (int lives = 2; lives >= 0; lives--) {
            // The loop runs for lives 2, 1 and 0. Each loss puts the player in state 4, then back
            // in state 1 with full health of 14 and invincibility.
            Phone.holdUntil(Phone.DOWN, 3000, () -> Phone.player().posY == 170);
            int left = lives;
            Phone.waitUntil(15000, () -> game.lives == left);
            assertEquals(4, Phone.player().state);
            Phone.waitUntil(3000, () -> Phone.player().state == 1);
            assertEquals(14, Phone.player().health);
            assertTrue(Phone.player().invincible);
        }
        Phone.holdUntil(Phone.DOWN, 3000, () -> Phone.player().posY == 170);
        // Losing a life with none left gives lastState 43 and a return to the title.
        Phone.waitUntil(15000, () -> Phone.get(game, "lastState") == 43);
        Phone.waitUntil(6000, () -> Phone.screen() == 3);
        assertFalse(GameCanvas.gameStarted);

        // FIRE on the title must build a new SceneView, not reuse the old one. It starts with 3
        // lives, level 0 and the player at y 120.
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(5000, () -> Phone.midlet.canvas.game != game && Phone.screen() == 4);
        SceneView next = Phone.midlet.canvas.game;
        Phone.waitUntil(5000, () -> Phone.get(next, "lastState") == 41);
        assertEquals(3, next.lives);
        assertEquals(0, next.levelIndex);
        assertEquals(120, Phone.player().posY);
    }
}
