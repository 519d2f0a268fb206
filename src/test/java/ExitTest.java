/*
 * Moves the title selection from item 1 back to item 4 and confirms it, which opens the exit
 * screen (8). The MIDlet must stay current for at least 1.5 seconds, and the canvas's running flag
 * must be false once the MIDlet is gone.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitThanksForAboutTwoSecondsThenDestroysTheMidlet() {
        GameCanvas canvas = Phone.title();
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 8);
        long shown = System.currentTimeMillis();
        Phone.waitUntil(4000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertTrue(System.currentTimeMillis() - shown >= 1500);
        assertFalse(canvas.running);
    }
}
