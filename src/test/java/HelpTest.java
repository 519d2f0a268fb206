/*
 * Selects title item 2 to open help (screen 5) and pages through it. RIGHT steps through pages 1
 * to 5, and a further '6' wraps to page 0, so there are six pages. LEFT wraps back to page 5, and
 * the left soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpPagesWrapOverAllSixAndBackReturns() {
        GameCanvas canvas = Phone.title();
        Phone.tap(Phone.RIGHT);
        assertEquals(2, canvas.menuSelection);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 5);
        for (int page = 1; page <= 5; page++) {
            Phone.tap(Phone.RIGHT);
            assertEquals(page, canvas.helpPage);
        }
        Phone.tap('6');
        assertEquals(0, canvas.helpPage);
        Phone.tap(Phone.LEFT);
        assertEquals(5, canvas.helpPage);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
    }
}
