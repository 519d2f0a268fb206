/*
 * Lets pickups reach the player in a new game. The kind 61 weapon sets fireInterval to 8, and
 * health drops to 13 and comes back to 14, with the kind 24 actor then in state 0. With the kind
 * 63 weapon, '5' puts out four kind 61 shots and one kind 63 shot, and lives later rises to 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupsTest {

    @Test
    public void pickupsChangeTheWeaponAddALifeAndHeal() {
        SceneView game = Phone.newGame();
        Actor player = Phone.player();
        Phone.waitUntil(10000, () -> player.weaponKind == 61);
        assertEquals(8, player.fireInterval);
        Phone.waitUntil(10000, () -> player.health == 13);
        Phone.waitUntil(10000, () -> player.health == 14);
        assertEquals(0, Phone.actor(24).state);
        Phone.waitUntil(10000, () -> player.weaponKind == 63);
        Phone.tap('5');
        Phone.waitUntil(2000, () -> Phone.active(61) == 4);
        assertEquals(1, Phone.active(63));
        Phone.waitUntil(10000, () -> game.lives == 4);
    }
}
