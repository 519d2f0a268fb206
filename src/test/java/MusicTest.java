/*
 * Checks that MidiPlayer plays during a game with soundState 1, stops when the pause menu opens
 * and plays again on resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MusicTest {

    @Test
    public void musicPlaysDuringPlayStopsInMenusAndSoundOffSilencesIt() {
        Phone.newGame();
        GameCanvas canvas = Phone.midlet.canvas;
        Phone.waitUntil(2000, () -> MidiPlayer.isPlaying);
        assertEquals(1, canvas.soundState);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> !MidiPlayer.isPlaying);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil(2000, () -> MidiPlayer.isPlaying);

        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        // Two DOWN presses from pause item 1 reach the sound screen (6). DOWN then FIRE turns
        // sound off, and after resuming the music must stay stopped.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 6);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        assertFalse(canvas.soundOn);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitUntil(2000, () -> Phone.screen() == 4);
        Phone.frames(5);
        assertFalse(MidiPlayer.isPlaying);
    }
}
