/*
 * Starts the MIDlet and presses nothing. The splash must last at least 3.5 seconds before the menu
 * appears, and by then loadProgress is 148, uiImage is loaded and each menu item is a fifth of the
 * menu image's height.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void withoutKeysTheSplashLastsAboutFourSecondsThenLoadingFillsTheBar() {
        GameCanvas canvas = Phone.start();
        long started = System.currentTimeMillis();
        Phone.waitUntil(8000, () -> Phone.screen() == 3);
        assertTrue(System.currentTimeMillis() - started >= 3500);
        assertEquals(148, canvas.loadProgress);
        assertNotNull(canvas.uiImage);
        assertEquals(canvas.menuImage.getHeight() / 5, canvas.menuItemHeight);
    }

    @Test
    public void anImageLoaderThatWasResetLoadsTheNextImage() {
        Phone.start();
        RspImageLoader loader = new RspImageLoader();
        loader.loadImage("UI");
        // After reset, the same loader must load the next image again; the UI image is 48 pixels
        // wide.
        loader.reset();
        assertEquals(48, loader.loadImage("UI").getWidth());
    }
}
