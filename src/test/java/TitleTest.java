/*
 * Checks the title menu, where selection starts at 1. RIGHT or '6' moves up and LEFT or '4' moves
 * down, wrapping between items 1 and 4, and UP leaves item 3 unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {

    @Test
    public void leftAndRightCycleTheFourItemsAndSelectOpensOne() {
        GameCanvas canvas = Phone.title();
        assertEquals(1, canvas.menuSelection);
        int[] keys = {Phone.RIGHT, '6', Phone.RIGHT, '6', Phone.LEFT, '4'};
        int[] expected = {2, 3, 4, 1, 4, 3};
        for (int i = 0; i < keys.length; i++) {
            Phone.tap(keys[i]);
            assertEquals(expected[i], canvas.menuSelection);
        }
        Phone.tap(Phone.UP);
        assertEquals(3, canvas.menuSelection);
        // The left soft key opens the sound screen directly. Back on the menu, two '4' presses
        // take item 3 to item 1, and FIRE there starts the game (screen 4).
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 6);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        Phone.tap('4');
        Phone.tap('4');
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 4);
    }
}
