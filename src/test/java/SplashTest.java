/*
 * Checks that the splash screen (0) is still up after five frames, gets its background image
 * within three seconds, and that FIRE moves past it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashTest {

    @Test
    public void splashComesUpLoadsALogoAndAKeySkipsToLoading() {
        GameCanvas canvas = Phone.start();
        Phone.frames(5);
        assertEquals(0, Phone.screen());
        Phone.waitUntil(3000, () -> canvas.background != null);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(3000, () -> Phone.screen() != 0);
    }
}
