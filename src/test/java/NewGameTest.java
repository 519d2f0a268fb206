/*
 * Starts a new game at level 1. The camera must move at least 30 pixels in ten frames, the player
 * starts with 14 health, 10 energy and 3 lives, and etcImage is 176 pixels wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameFadesInLevelOneWhichScrollsWithAFullHud() {
        SceneView game = Phone.newGame();
        assertEquals(0, game.levelIndex);
        int cameraX = Phone.get(game, "cameraX");
        Phone.frames(10);
        assertTrue(Phone.get(game, "cameraX") >= cameraX + 30);
        assertEquals(14, Phone.player().health);
        assertEquals(10, game.energy);
        assertEquals(3, game.lives);
        assertEquals(176, Phone.midlet.canvas.etcImage.getWidth());
    }

    @Test
    public void aSceneWithOnlyThePlayerLoadsWithTheShotAndEffectTypes() {
        // A scene holding only the player puts it at index 0. The slot 20 past the map actors
        // still holds a kind 60 shot type with a width above zero.
        Phone.start();
        SceneLoader scene = new SceneLoader("player");
        assertEquals(0, scene.playerIndex);
        assertEquals(60, scene.actors[scene.actorCount + 20].kind);
        assertTrue(scene.actors[scene.actorCount + 20].getWidth() > 0);
    }
}
