/*
 * Walks through the pause menu of a running game. Pausing freezes cameraX, and resuming moves it
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesOpensHelpAndSoundAndQuitsAfterConfirming() {
        SceneView game = Phone.newGame();
        GameCanvas canvas = Phone.midlet.canvas;
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        int cameraX = Phone.get(game, "cameraX");
        Phone.frames(5);
        assertEquals(cameraX, Phone.get(game, "cameraX"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 4 && Phone.get(game, "cameraX") > cameraX);

        // Showing a Form hides the canvas and must set suspended. When the canvas is shown again
        // it must come back on the pause menu with item 1 selected, and FIRE resumes the same
        // SceneView.
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("call"));
        Phone.waitUntil(2000, () -> canvas.suspended);
        display.setCurrent(canvas);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        assertEquals(1, canvas.menuSelection);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 4);
        assertTrue(canvas.game == game);

        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        // UP wraps from item 1 to item 4, and each '2' steps back one item, ending on item 2
        // (help).
        Phone.tap(Phone.UP);
        assertEquals(4, canvas.menuSelection);
        Phone.tap('2');
        Phone.tap('2');
        assertEquals(2, canvas.menuSelection);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 5);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        // DOWN moves from help to item 3, the sound screen (6), and FIRE there returns to the
        // menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 6);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);

        // On the quit screen (7), the right soft key and a plain FIRE both return to the menu and
        // keep gameStarted set. Only LEFT before FIRE ends the game, back on the menu with item 1
        // selected.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 7);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 7);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        assertTrue(GameCanvas.gameStarted);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 7);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3 && !GameCanvas.gameStarted);
        assertEquals(1, canvas.menuSelection);
    }
}
