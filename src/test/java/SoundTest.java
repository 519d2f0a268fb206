/*
 * Turns sound off on the sound screen (6), opened from title item 3. soundOpt follows DOWN and UP,
 * and confirming with FIRE sets soundOn to false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundChoiceIsSavedInRecordOneAndReadBackOnTheNextStart() throws Exception {
        GameCanvas canvas = Phone.title();
        assertTrue(canvas.soundOn);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 6);
        Phone.tap(Phone.DOWN);
        assertFalse(canvas.soundOpt);
        Phone.tap(Phone.UP);
        assertTrue(canvas.soundOpt);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(2000, () -> Phone.screen() == 3);
        assertFalse(canvas.soundOn);
        // The choice is saved as a first byte of 0 in record 1 of the RMS store "Game".
        RecordStore store = RecordStore.openRecordStore("Game", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        // Item 4 exits, and the MIDlet restarted in the same emulator must read sound-off back
        // from that record.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitUntil(5000, () -> !canvas.running);
        assertFalse(Phone.title().soundOn);
    }
}
