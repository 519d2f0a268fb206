/*
 * Checks the fire keys in a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FiringTest {

    @Test
    public void continuousFireSingleVolleysKillsEnergyAndTheSpecialAttack() {
        SceneView game = Phone.newGame();
        // '0' starts an attack that spends all energy, and the attack ends by itself.
        Phone.tap('0');
        assertTrue(game.attacking);
        assertEquals(0, game.energy);
        Phone.waitUntil(2000, () -> !game.attacking);

        // '7' switches fireMode to 1 so kind 60 shots keep coming, and a second '7' switches it
        // back to 0.
        Phone.tap('7');
        assertEquals(1, game.fireMode);
        Phone.waitUntil(2000, () -> Phone.active(60) >= 2);
        Phone.tap('7');
        assertEquals(0, game.fireMode);
        Phone.waitUntil(3000, () -> Phone.active(60) == 0);
        // In fireMode 0, FIRE puts out exactly one kind 60 shot and leaves the mode at 0.
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(1000, () -> game.fireMode == 0);
        assertEquals(1, Phone.active(60));
        Phone.frames(5);
        assertEquals(0, game.fireMode);

        // With the kind 61 weapon and the player at y 70, continuous fire kills the worm, leaves a
        // kind 80 effect, and energy later refills to 1.
        Phone.waitUntil(5000, () -> Phone.player().weaponKind == 61);
        Phone.holdUntil(Phone.UP, 3000, () -> Phone.player().posY == 70);
        Actor worm = Phone.actor(1);
        Phone.tap('7');
        Phone.waitUntil(10000, () -> worm.state == 0);
        assertTrue(Phone.active(80) > 0);
        Phone.waitUntil(5000, () -> game.energy == 1);
    }
}
