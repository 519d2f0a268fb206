/*
 * Plays level 1 of a new game without input and checks enemies and damage. The first hit leaves
 * the player at 13 of 14 health with invincibility that wears off within two seconds. The worm
 * walks left, and the beetle moves up once its movementType has gone from 2 back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {

    @Test
    public void enemiesWalkPatrolFollowAndShootAndHitsCostHealthWithInvincibility() {
        SceneView game = Phone.newGame();
        Actor player = Phone.player();

        Phone.waitUntil(15000, () -> player.health < 14);
        assertEquals(13, player.health);
        assertTrue(player.invincible);
        Phone.waitUntil(2000, () -> !player.invincible);

        Actor worm = Phone.actor(1);
        int wormX = worm.posX;
        Phone.frames(3);
        assertTrue(worm.posX < wormX);

        Actor beetle = Phone.actor(2);
        Phone.waitUntil(10000, () -> beetle.movementType == 2);
        Phone.waitUntil(10000, () -> beetle.movementType == 0);
        int beetleY = beetle.posY;
        Phone.frames(2);
        assertTrue(beetle.posY < beetleY);

        // Once kind 73 shots are active, the loss is measured until actor 40 reaches state 0, and
        // it must be at least 3 health.
        Phone.waitUntil(10000, () -> Phone.active(73) > 0);
        int health = player.health;
        Phone.waitUntil(15000, () -> Phone.actor(40).state == 0);
        assertTrue(player.health <= health - 3);

        Actor bee = Phone.actor(3);
        Phone.waitUntil(10000, () -> Phone.active(70) > 0);
        // The bee is watched until it lines up with the player or reaches state 0, and either way
        // it must end below y 76.
        Phone.waitUntil(10000, () -> bee.posY == player.posY || bee.state == 0);
        assertTrue(bee.posY > 76);
    }
}
