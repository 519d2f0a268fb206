/*
 * Plays one MIDI resource, /sound/<id>.mid, through a single Player and listens to its events to
 * restart it. At end of media it rewinds, and it plays again only when the last play call asked
 * for looping. On an error it rewinds and always plays again. The static isPlaying flag is shared
 * by every instance, so while any one is playing, play on another returns without starting.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

    Player player;
    InputStream midiStream;
    boolean looping;
    static boolean isPlaying = false;

    public MidiPlayer(int musicId) {

        midiStream = getClass().getResourceAsStream("/sound/" + musicId + ".mid");
        try {
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.addPlayerListener(this);
        } catch (Exception ex) {
        }
    }

    public void playerUpdate(Player newPlayer, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            rewind();
            if (looping) {
                play(looping);
            }
        }
        if (event == PlayerListener.ERROR) {
            rewind();
            play(looping);
        }
    }

    public void play(boolean continuous) {
        if (isPlaying) {
            return;
        }
        isPlaying = true;
        try {
            player.start();
            looping = continuous;
        } catch (Exception ex) {
            isPlaying = false;
        }
    }

    public void stopPlayback() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
        isPlaying = false;
    }

    public void rewind() {
        // Clearing the flag here, and again in stopPlayback, lets the play call that follows a
        // rewind start.
        isPlaying = false;
        try {
            stopPlayback();
            player.setMediaTime(0L);
        } catch (Exception ex) {
        }
    }
}
