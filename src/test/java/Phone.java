import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's headless emulator, the way the emulator starts it, and
 * drives it with the key codes the device sends.
 */
public class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

    public static Main midlet;

    /** Starts the MIDlet; a second call starts it again in the same emulator, with its record stores. */
    public static GameCanvas start() {
        Main previous = midlet;
        if (previous == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitUntil(10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && MIDletBridge.getCurrentMIDlet() != previous
                && ((Main) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        return midlet.canvas;
    }

    /** The canvas's current screen: 0 splash, 1 loading, 3 title or pause menu, 4 game, 5 help, 6 sound, 7 quit, 8 exit. */
    public static int screen() {
        return get(midlet.canvas, "currentScreen");
    }

    /** Starts the MIDlet and waits for the title screen. */
    public static GameCanvas title() {
        GameCanvas canvas = start();
        tap(FIRE);
        waitUntil(5000, () -> screen() == 3);
        return canvas;
    }

    /** Starts a new game from the title and waits until level 1 plays. */
    public static SceneView newGame() {
        GameCanvas canvas = title();
        tap(FIRE);
        waitUntil(5000, () -> canvas.game != null && get(canvas.game, "lastState") == 41);
        return canvas.game;
    }

    public static Actor player() {
        SceneView game = midlet.canvas.game;
        return game.level.actors[game.level.playerIndex];
    }

    /** The player's x on the screen, from a cameraX and posX read within one frame. */
    public static int screenX() {
        SceneView game = midlet.canvas.game;
        while (true) {
            int cameraX = get(game, "cameraX");
            int x = player().posX;
            if (cameraX == get(game, "cameraX")) {
                return x - cameraX;
            }
        }
    }

    /** The first map actor of the kind. */
    public static Actor actor(int kind) {
        SceneLoader level = midlet.canvas.game.level;
        for (int i = 0; i < level.actorCount; i++) {
            if (level.actors[i].kind == kind) {
                return level.actors[i];
            }
        }
        return null;
    }

    /** Counts the active effects (kind 80) or shots of the kind. */
    public static int active(int kind) {
        SceneLoader level = midlet.canvas.game.level;
        int count = 0;
        for (int i = level.actorCount; i < level.actorCount + 40; i++) {
            if (level.actors[i].state > 0 && level.actors[i].kind == kind) {
                count++;
            }
        }
        return count;
    }

    /** Reads a private int field. */
    public static int get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(owner);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Holds a key down until the condition holds. */
    public static void holdUntil(int keyCode, long timeoutMs, BooleanSupplier condition) {
        display().keyPressed(keyCode);
        try {
            waitUntil(timeoutMs, condition);
        } finally {
            release(keyCode);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        frames(1);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
        frames(1);
    }

    /** Presses and releases a key. */
    public static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public static void frames(int n) {
        sleep(n * 100L);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    public static void waitUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(30);
        }
    }
}
