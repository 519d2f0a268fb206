/*
 * Moves the player through a new game and checks its limits. A second test checks that the sprite
 * window is empty once the camera is past every actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MovingTest {

    @Test
    public void playerMovesStaysOnScreenStopsAtWallsAndPlatformsAndJumpsOntoOne() {
        SceneView game = Phone.newGame();
        Actor player = Phone.player();
        // '8' moves down like DOWN, and three more frames must not take the player below y 170.
        Phone.holdUntil('8', 3000, () -> player.posY == 170);
        Phone.frames(3);
        assertEquals(170, player.posY);

        Actor crate = Phone.actor(50);
        Phone.waitUntil(15000, () -> crate.posX - player.posX <= 50);
        // STAR near the kind 50 actor starts a jump in which offsetY reaches 20 and returns to 0.
        Phone.tap(Phone.STAR);
        Phone.waitUntil(2000, () -> player.offsetY == 20);
        Phone.waitUntil(5000, () -> player.offsetY == 0);

        // With the player 32 pixels left of the kind 51 actor, holding UP stops at y 70.
        Phone.waitUntil(8000, () -> player.posX == Phone.actor(51).posX - 32);
        Phone.holdUntil(Phone.UP, 3000, () -> player.posY == 70);
        Phone.frames(3);
        assertEquals(70, player.posY);

        // Holding LEFT or '6' at the screen edges keeps the player's screen x between 8 and 174,
        // and none of this costs a life.
        Phone.holdUntil(Phone.LEFT, 5000, () -> Phone.screenX() <= 14);
        Phone.press(Phone.LEFT);
        Phone.frames(5);
        assertTrue(Phone.screenX() >= 8);
        Phone.release(Phone.LEFT);
        Phone.holdUntil('6', 5000, () -> Phone.screenX() >= 168);
        Phone.press('6');
        Phone.frames(5);
        assertTrue(Phone.screenX() <= 174);
        Phone.release('6');
        assertEquals(3, game.lives);
    }

    @Test
    public void onceTheCameraHasPassedEveryActorTheSpriteWindowStaysEmpty() throws Exception {
        SceneView game = Phone.newGame();
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        // cameraX is private, so it is set by reflection to sceneWidth * 8, past the end of the
        // scene. After two updateVisible calls, firstSprite must equal actorCount.
        Field cameraX = SceneView.class.getDeclaredField("cameraX");
        cameraX.setAccessible(true);
        cameraX.setInt(game, game.level.sceneWidth * 8);
        game.updateVisible();
        game.updateVisible();
        assertEquals(game.level.actorCount, Phone.get(game, "firstSprite"));
    }
}
