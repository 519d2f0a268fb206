/*
 * Runs a J2ME game as a state machine of numbered screens: splash, loading, title or pause menu,
 * game, help, sound settings, quit confirmation and exit. When executed on a thread, run paces
 * frames at about 100 ms; each frame first applies any requested screen change through
 * enterPendingScreen and then calls tick. tick dispatches to the current screen's update, and
 * paint and the two key callbacks dispatch to that screen's draw and key handlers. Handlers
 * request a new screen through pendingScreen, and it takes effect at the start of the next frame.
 * The frame loop and the platform callbacks share the key fields, frameCounter and timer, and the
 * painting flag makes tick wait while a paint is in progress.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every dispatch switch selects its branch by currentScreen, so a screen code with no case, such
 * as 2, would silently run nothing in update, draw or key handling.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Used only by updateExit, which calls destroyApp on it at the end of the exit countdown.
     */
    private Main midlet;
    Display display;

    /**
     * Created anew by startGame for each new game, so it stays null until the first game starts.
     */
    public static Random rand;

    /**
     * Loop condition of run; stop clears it, which ends the loop once the current frame finishes.
     */
    public boolean running;
    /**
     * Set by hideNotify and cleared by showNotify and start; while it is set, run keeps looping
     * but does no frame work.
     */
    public boolean suspended;

    /**
     * Counts frames from 0 to 2520 and then wraps to 0, and is reset on every screen change;
     * drawArrow derives its pulse from the low three bits.
     */
    public static int frameCounter;
    /**
     * Per-screen countdown: the splash starts it at 41, the exit screen at 20, and
     * enterPendingScreen resets it to 0 on each screen change.
     */
    public static int timer;

    /**
     * Screen code requested by key handlers or by an update's return value; it is applied only
     * when enterPendingScreen runs at the start of the next frame.
     */
    private int pendingScreen;
    /**
     * Starts at -1 so that the first enterPendingScreen sees a difference from pendingScreen 0 and
     * runs initSplash.
     */
    private int currentScreen;

    public static byte stateCode;

    /**
     * One-based menu row, from 1 to 4, on the title or pause menu; the key handlers wrap it at
     * both ends.
     */
    public byte menuSelection;
    public byte menuSelection2;
    /**
     * keyDown marks a press that is still held; keyHoldFrames counts ticks toward the next repeat.
     */
    public boolean keyDown;
    public int keyHoldFrames;
    /**
     * Translated code of the last key event, read by the screen key handlers and cleared on
     * release.
     */
    public static int keyValue;
    /**
     * Receives keyValue for a single tick after a key has been held more than five ticks, because
     * tick clears it at the end of every frame.
     */
    public static int keyRepeat;
    /**
     * Screen that the quit confirmation returns to when it is cancelled or answered no.
     */
    public int returnScreen;
    private boolean yesSelected;

    /**
     * Holds the splash logo and then the title image; it is set to null while loading and when a
     * game starts.
     */
    public Image background;
    public Image uiImage;
    public Image etcImage;
    public Image menuImage;
    public Image wordImage;
    /**
     * menuItemHeight is one fifth of the menu image height, because the image stacks five equal
     * rows that are shown one at a time through a clip.
     */
    public int menuWidth;
    public int menuItemHeight;
    /**
     * Help page index, kept within 0 to 5 by handleHelpKey.
     */
    public int helpPage;

    public RspImageLoader imageLoader;
    /**
     * Single slot that is filled in loadResources; all sound calls go through index 0.
     */
    public MidiPlayer[] soundPlayers;
    /**
     * Scene for the game in progress; it is released before it is replaced or dropped.
     */
    public SceneView game;

    /**
     * Record 1 holds the sound setting in its first byte: 1 means on and any other value means
     * off.
     */
    public static SettingsStore settingsStore;

    /**
     * loadProgress is the filled width of the loading bar in pixels, loadedCount * 148 /
     * loadTotal.
     */
    public int loadTotal;
    public int loadedCount;
    public int loadProgress;

    /**
     * True only while paint is running; tick spins on it so that updates do not change state in
     * the middle of drawing.
     */
    public boolean painting;
    /**
     * soundOpt is the choice being edited on the sound screen and is copied to soundOn only on
     * confirm. soundState is set to 2 when playback is stopped and to 0 when the setting changes.
     */
    public boolean soundOn;
    public byte soundState;
    public boolean soundOpt;

    /**
     * Separates the title menu (false) from the pause menu (true). Several screens choose their
     * layout and keys by it.
     */
    public static boolean gameStarted;

    private static long frameStartTime;

    public long lastCheck;
    public Runtime runtime;
    public long lastGcTime;

    /**
     * Puts the canvas in its initial state with the splash screen pending. start only sets flags,
     * so the frame loop begins only when run is executed on a thread.
     */
    public GameCanvas(Main main, Display d) {
        this.display = d;
        this.midlet = main;
        currentScreen = -1;
        pendingScreen = 0;
        keyDown = false;
        keyHoldFrames = 0;
        keyValue = 0;
        keyRepeat = 0;
        imageLoader = new RspImageLoader();
        settingsStore = new SettingsStore("Game");
        gameStarted = false;
        soundPlayers = new MidiPlayer[1];
        soundState = 0;
        painting = false;
        runtime = Runtime.getRuntime();
        start();
    }

    /**
     * Called from updateExit just before stop. It drops the images and the image loader, leaving
     * imageLoader null, so no screen that loads images can run afterwards.
     */
    public void releaseResources() {
        if (!gameStarted && game != null) {
            game.release();
            game = null;
        }
        background = null;
        uiImage = null;
        etcImage = null;
        menuImage = null;
        wordImage = null;
        imageLoader.reset();
        imageLoader = null;
    }

    public void start() {
        running = true;
        suspended = false;
    }

    public void stop() {
        running = false;
    }

    /**
     * Called by the platform when the canvas leaves the display. Setting suspended stops frame
     * work until showNotify.
     */
    protected void hideNotify() {
        suspended = true;
        if (soundOn) {
            soundPlayers[0].stopPlayback();
            soundState = 2;
        }
        // Leaving the display during a game forces the pause menu with its first item selected.
        // Clearing keyFlags keeps a button held at that moment from staying pressed after
        // return.
        if (gameStarted) {
            game.keyFlags = 0;
            menuSelection = 1;
            pendingScreen = 3;
        }
    }

    /**
     * Resumes frame work; any screen that hideNotify requested is entered on the next frame.
     */
    protected void showNotify() {
        suspended = false;
    }

    /**
     * Each frame takes at least 100 ms, measured from frameStartTime, which is about ten frames a
     * second; a slower frame is followed at once by the next.
     */
    public void run() {
        while (running) {
            if (!suspended) {
                frameStartTime = System.currentTimeMillis();
                enterPendingScreen();
                tick();
                // Yields instead of sleeping until the 100 ms have passed since the frame began.
                while (System.currentTimeMillis() - frameStartTime < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * While in the game screen, the scene's changeState runs every frame before the transition
     * check, so it also runs on the frame in which the game screen is left.
     */
    public void enterPendingScreen() {
        if (currentScreen == 4 && game != null) {
            game.changeState();
        }
        if (pendingScreen == currentScreen) {
            return;
        }
        // Clearing the counters and key codes keeps a key pressed on the old screen from acting on
        // the new one.
        frameCounter = 0;
        timer = 0;
        keyValue = 0;
        keyRepeat = 0;
        switch (pendingScreen) {
            case 0:
                initSplash();
                break;
            case 1:
                initLoading();
                break;
            case 3:
                initTitle();
                break;
            case 4:
                startGame();
                break;
            case 5:
                openHelp();
                break;
            case 6:
                openSoundSettings();
                break;
            case 7:
                openConfirm();
                break;
            case 8:
                initExit();
        }
        // Recorded only after the init method has run, so the next tick already dispatches to the
        // new screen.
        currentScreen = pendingScreen;
    }

    /**
     * Advances one frame: it counts frames, produces key repeats, runs the current screen's update
     * and requests a repaint.
     */
    public void tick() {
        // wait until the current paint pass has finished
        while (painting) {
        }
        int next = -1;
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // While a key is held, one repeat is produced every sixth tick. For example, ticks 1 to 5
        // only count, and tick 6 copies keyValue into keyRepeat and restarts the count.
        if (keyDown) {
            keyHoldFrames++;
            if (keyHoldFrames > 5) {
                keyRepeat = keyValue;
                keyHoldFrames = 0;
            }
        }
        switch (currentScreen) {
            case 0:
                next = updateSplash();
                break;
            case 1:
                next = updateLoading();
                break;
            case 3:
                next = updateTitle();
                break;
            case 4:
                next = updateGame();
                break;
            case 5:
                next = updateHelp();
                break;
            case 6:
                next = updateSoundSettings();
                break;
            case 7:
                next = updateConfirm();
                break;
            case 8:
                next = updateExit();
        }
        // An update returns -1 to stay on the current screen and any other value to request that
        // screen.
        if (next != -1) {
            pendingScreen = next;
        }
        keyRepeat = 0;
        repaint();
    }

    /**
     * Holds painting true for the whole draw so that tick waits until the frame is complete.
     */
    protected void paint(Graphics g) {
        painting = true;
        switch (currentScreen) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawLoading(g);
                break;
            case 3:
                drawTitle(g);
                break;
            case 4:
                drawGame(g);
                break;
            case 5:
                drawHelp(g);
                break;
            case 6:
                drawSoundSettings(g);
                break;
            case 7:
                drawConfirm(g);
                break;
            case 8:
                drawExit(g);
        }
        painting = false;
    }

    /**
     * Records hold state only for the first key of a press; a second key pressed while one is held
     * still replaces keyValue but does not restart the repeat count.
     */
    public void KEYPRESSED(int keyCode) {
        if (!keyDown) {
            keyHoldFrames = 0;
            keyDown = true;
            keyValue = keyCode;
            keyRepeat = 0;
        }
        // Keypad digits map to their own value and '*' maps to 12. The negative codes map onto the
        // same values as 2, 4, 6 and 8. -6 and -7 map to 10 and 3, and -5 maps to 5 in the game but
        // 10 on every other screen.
        switch (keyCode) {
            // KEY_NUM1, KEY_NUM3, KEY_NUM9 and KEY_POUND have no case, so on a first press
            // keyValue keeps the raw key code.
            case -7:
                keyValue = 3;
                break;
            case -6:
                keyValue = 10;
                break;
            case -5:
                if (currentScreen == 4) {
                    keyValue = 5;
                    break;
                }
                keyValue = 10;
                break;
            case -4:
            case KEY_NUM6:
                keyValue = 6;
                break;
            case -3:
            case KEY_NUM4:
                keyValue = 4;
                break;
            case -2:
            case KEY_NUM8:
                keyValue = 8;
                break;
            case -1:
            case KEY_NUM2:
                keyValue = 2;
                break;
            case KEY_STAR:
                keyValue = 12;
                break;
            case KEY_NUM0:
                keyValue = 0;
                break;
            case KEY_NUM5:
                keyValue = 5;
                break;
            case KEY_NUM7:
                keyValue = 7;
        }
        // Handlers run after translation, so they see the mapped value and not the raw key code.
        switch (currentScreen) {
            case 0:
                onSplashKeyPressed();
                break;
            case 1:
                onLoadingKeyPressed();
                break;
            case 3:
                handleTitleKey();
                break;
            case 4:
                gameKeyPressed();
                break;
            case 5:
                handleHelpKey();
                break;
            case 6:
                handleSoundKey();
                break;
            case 7:
                handleConfirmKey();
                break;
            case 8:
                onExitKeyPressed();
        }
    }

    /**
     * Translates the code in the same way as KEYPRESSED so that release handlers see the same
     * value, and clears the held-key state only after they have run.
     */
    public void KEYRELEASED(int keyCode) {
        switch (keyCode) {
            case -7:
                keyValue = 3;
                break;
            case -6:
                keyValue = 10;
                break;
            case -5:
                if (currentScreen == 4) {
                    keyValue = 5;
                    break;
                }
                keyValue = 10;
                break;
            case -4:
            case KEY_NUM6:
                keyValue = 6;
                break;
            case -3:
            case KEY_NUM4:
                keyValue = 4;
                break;
            case -2:
            case KEY_NUM8:
                keyValue = 8;
                break;
            case -1:
            case KEY_NUM2:
                keyValue = 2;
                break;
            case KEY_STAR:
                keyValue = 12;
                break;
            case KEY_NUM0:
                keyValue = 0;
                break;
            case KEY_NUM5:
                keyValue = 5;
                break;
            case KEY_NUM7:
                keyValue = 7;
        }
        switch (currentScreen) {
            case 0:
                onSplashKeyReleased();
                break;
            case 1:
                onLoadingKeyReleased();
                break;
            case 3:
                onTitleKeyReleased();
                break;
            case 4:
                gameKeyReleased();
                break;
            case 5:
                onHelpKeyReleased();
                break;
            case 6:
                onSoundKeyReleased();
                break;
            case 7:
                onConfirmKeyReleased();
                break;
            case 8:
                onExitKeyReleased();
        }
        if (keyDown) {
            keyHoldFrames = 0;
            keyDown = false;
            keyValue = 0;
            keyRepeat = 0;
        }
    }

    /**
     * Runs the splash for 40 updates, about four seconds. For example, 41 falls to 40 and loads
     * LOGO_IMAGES[1], 20 loads LOGO_IMAGES[0], and the screen changes at 1.
     */
    private void initSplash() {
        timer = 41;
    }

    private int updateSplash() {
        if (timer > 1) {
            timer--;
            if (timer % 20 == 0) {
                // Index timer / 20 - 1 gives 1 at timer 40 and 0 at timer 20, so at least two logo
                // entries are needed.
                background = imageLoader.loadImage(GameConstants.LOGO_IMAGES[timer / 20 - 1]);
            }
            return -1;
        }
        // Screen 1 is loading.
        return 1;
    }

    private void drawSplash(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(16777215);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        // Without a loaded image, the entry name is drawn as text. (timer - 1) / 20 picks the same
        // entry that the update loads: 39 / 20 = 1 and 19 / 20 = 0.
        if (background == null) {
            g.drawString(GameConstants.LOGO_IMAGES[(timer - 1) / 20], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            // The shift binds looser than the subtraction, so this centres the image on both axes.
            g.drawImage(background, GameConstants.SCREEN_WIDTH - background.getWidth() >> 1, GameConstants.SCREEN_HEIGHT - background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void onSplashKeyPressed() {
        if (keyValue != -1) {
            // Setting the timer to 2 ends the splash within two updates. Updates run on the game
            // thread, and a 1 set between an update's timer > 1 test and its decrement would reach
            // 0 and index LOGO_IMAGES[-1].
            timer = 2;
        }
    }

    private void onSplashKeyReleased() {
    }

    /**
     * Six steps match the progress calls in loadResources: five fixed calls plus one for each
     * sound player.
     */
    private void initLoading() {
        background = null;
        loadTotal = 6;
        loadedCount = 0;
        loadProgress = 0;
    }

    /**
     * Loads every resource inside a single update and then goes to the title with its first row
     * selected.
     */
    private int updateLoading() {
        loadResources();
        menuSelection = 1;
        return 3;
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        g.setColor(12303291);
        g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(16777215);
        g.drawRect(12, 106, 152, 12);
        // Column shade is 64 + |32 - (i & 63)| * 4, which ranges from 64 to 192 and repeats every
        // 64 px. For example, i = 0 gives 192 and i = 32 gives 64.
        for (int i = 0; i < loadProgress; i++) {
            int c = 64 + (Math.abs(32 - (i & 63)) << 2);
            g.setColor(c, c, c);
            g.fillRect(14 + i, 108, 1, 9);
        }
    }

    private void onLoadingKeyPressed() {
    }

    private void onLoadingKeyReleased() {
    }

    /**
     * Integer progress: after step 1 the bar is 1 * 148 / 6 = 24 px wide, and after step 6 it is
     * the full 148 px.
     */
    public void updateLoadProgress() {
        loadedCount++;
        loadProgress = loadedCount * 148 / loadTotal;
        repaint();
    }

    public void loadResources() {
        updateLoadProgress();
        uiImage = imageLoader.loadImage("UI");
        updateLoadProgress();
        etcImage = imageLoader.loadImage("etc");
        updateLoadProgress();
        menuImage = imageLoader.loadImage("menu");
        updateLoadProgress();
        wordImage = imageLoader.loadImage("word");
        // Needs menuImage to be loaded first; the division assumes five stacked rows.
        menuWidth = menuImage.getWidth();
        menuItemHeight = menuImage.getHeight() / 5;
        updateLoadProgress();
        // When the record is missing, a two-byte record with 1 in its first byte is written, so
        // sound defaults to on.
        byte[] saved = settingsStore.readRecord(1);
        if (saved == null) {
            byte[] data = new byte[2];
            soundOn = true;
            data[0] = 1;
            settingsStore.writeRecord(1, data);
        } else if (saved[0] == 1) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        // Runs once because soundPlayers has a single slot; this supplies the sixth progress step.
        for (int i = 0; i < 1; i++) {
            updateLoadProgress();
            soundPlayers[i] = new MidiPlayer(i);
        }
    }

    /**
     * The title needs its background image, while the pause menu draws over the scene and only
     * clears the scene's key flags so that a held key does not act on resume.
     */
    private void initTitle() {
        if (!gameStarted) {
            background = imageLoader.loadImage("Title");
        } else {
            game.keyFlags = 0;
        }
    }

    private int updateTitle() {
        // Stops playback on this screen only while soundState is 1, and not when another screen
        // has already been requested.
        if (soundOn && soundState == 1 && pendingScreen == 3) {
            soundPlayers[0].stopPlayback();
            soundState = 2;
        }
        return -1;
    }

    /**
     * Before a game, one row of the menu strip is shown at y 164, selected by offsetting the
     * strip. For example, menuSelection 3 draws it at 164 - 2 * menuItemHeight. During a game,
     * four rows 20 px apart are drawn over the scene.
     */
    private void drawTitle(Graphics g) {
        if (!gameStarted) {
            if (background == null) {
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.setColor(16777215);
                g.drawString("Title", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                g.drawImage(background, GameConstants.SCREEN_WIDTH - background.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Because binary minus binds tighter than >>, this means (SCREEN_WIDTH - menuWidth) >> 1,
            // which centres the menu on the 176 px wide screen.
            g.setClip(GameConstants.SCREEN_WIDTH - menuWidth >> 1, 164, menuWidth, menuItemHeight);
            g.drawImage(menuImage, GameConstants.SCREEN_WIDTH - menuWidth >> 1, 164 - ((menuSelection - 1) * menuItemHeight), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
            g.setColor(16777215);
            drawArrow(g, ((GameConstants.SCREEN_WIDTH - menuWidth) >> 1) - 15, 166, 0);
            drawArrow(g, ((GameConstants.SCREEN_WIDTH + menuWidth) >> 1) + 5, 166, 1);
            return;
        }
        game.drawScene(g);
        g.setClip(GameConstants.SCREEN_WIDTH - menuWidth >> 1, 64 + (20 - menuItemHeight >> 1), menuWidth, menuItemHeight);
        // The first pause row shows the strip's fifth row by shifting it up 4 * menuItemHeight.
        // Each later row i is drawn at base + i * (20 - menuItemHeight) under a clip at base + i *
        // 20, which exposes strip row i.
        g.drawImage(menuImage, GameConstants.SCREEN_WIDTH - menuWidth >> 1, (64 + (20 - menuItemHeight >> 1)) - (menuItemHeight << 2), Graphics.TOP | Graphics.LEFT);
        for (int i = 1; i < 4; i++) {
            g.setClip(GameConstants.SCREEN_WIDTH - menuWidth >> 1, (64 + (20 - menuItemHeight >> 1)) + (i * 20), menuWidth, menuItemHeight);
            g.drawImage(menuImage, GameConstants.SCREEN_WIDTH - menuWidth >> 1, (64 + (20 - menuItemHeight >> 1)) + (i * (20 - menuItemHeight)), Graphics.TOP | Graphics.LEFT);
        }
        // Arrows sit beside the row at base + (menuSelection - 1) * 20, one pixel lower.
        drawArrow(g, ((GameConstants.SCREEN_WIDTH - menuWidth) >> 1) - 15, ((64 + (20 - menuItemHeight >> 1)) + ((menuSelection - 1) * 20)) + 1, 0);
        drawArrow(g, ((GameConstants.SCREEN_WIDTH + menuWidth) >> 1) + 5, ((64 + (20 - menuItemHeight >> 1)) + ((menuSelection - 1) * 20)) + 1, 1);
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(16777215);
        g.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u041d\u0430\u0437\u0430\u0434", 141, GameConstants.SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * The title menu moves with keys 4 and 6 and the pause menu with keys 2 and 8, both wrapping
     * between 1 and 4. Key 10 opens the chosen screen. Key 3 resumes a paused game.
     */
    private void handleTitleKey() {
        switch (keyValue) {
            case 2:
                if (!gameStarted) {
                    return;
                }
                if (menuSelection > 1) {
                    menuSelection--;
                    return;
                } else {
                    menuSelection = 4;
                    return;
                }
            case 3:
                timer = -4;
                if (gameStarted) {
                    pendingScreen = 4;
                    return;
                }
                return;
            case 4:
                if (gameStarted) {
                    return;
                }
                if (menuSelection > 1) {
                    menuSelection--;
                    return;
                } else {
                    menuSelection = 4;
                    return;
                }
            case 6:
                if (gameStarted) {
                    return;
                }
                if (menuSelection < 4) {
                    menuSelection++;
                    return;
                } else {
                    menuSelection = 1;
                    return;
                }
            case 8:
                if (!gameStarted) {
                    return;
                }
                if (menuSelection < 4) {
                    menuSelection++;
                    return;
                } else {
                    menuSelection = 1;
                    return;
                }
            case 10:
                switch (menuSelection) {
                    case 1:
                        pendingScreen = 4;
                        return;
                    case 2:
                        pendingScreen = 5;
                        return;
                    case 3:
                        pendingScreen = 6;
                        return;
                    case 4:
                        // A game in progress must be confirmed before quitting, and the title is
                        // remembered as the screen to return to.
                        if (gameStarted) {
                            returnScreen = currentScreen;
                            pendingScreen = 7;
                            return;
                        }
                        pendingScreen = 8;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void onTitleKeyReleased() {
    }

    /**
     * On resume from the pause menu gameStarted is already true, so the existing scene is kept.
     * Only a new game replaces the scene and its random source.
     */
    private void startGame() {
        if (!gameStarted) {
            rand = new Random();
            background = null;
            if (game != null) {
                game.release();
                game = null;
            }
            game = new SceneView(this);
            game.changeState();
            gameStarted = true;
        }
    }

    /**
     * The scene's tick returns the next screen code, or -1 to stay.
     */
    private int updateGame() {
        return game.tick();
    }

    private void drawGame(Graphics g) {
        game.paint(g);
    }

    private void gameKeyPressed() {
        game.handleKeys();
    }

    private void gameKeyReleased() {
        game.handleKeyRelease();
    }

    private void openHelp() {
        helpPage = 0;
    }

    private int updateHelp() {
        return -1;
    }

    private void drawHelp(Graphics g) {
        drawFrame(g, 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawString(GameConstants.HELP_TEXT[helpPage], 88, 29, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u041d\u0430\u0437\u0430\u0434", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
        switch (helpPage) {
            case 0:
                for (int i = 0; i < 7; i++) {
                    g.drawString(GameConstants.STORY_TEXT[i], 24, 47 + (i * 18), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
                for (int i = 7; i < 14; i++) {
                    g.drawString(GameConstants.STORY_TEXT[i], 24, 47 + ((i - 7) * 18), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                for (int i = 14; i < 21; i++) {
                    g.drawString(GameConstants.STORY_TEXT[i], 24, 47 + ((i - 14) * 18), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                for (int i = 21; i < 28; i++) {
                    g.drawString(GameConstants.STORY_TEXT[i], 24, 47 + ((i - 21) * 18), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                for (int i = 28; i < 35; i++) {
                    g.drawString(GameConstants.STORY_TEXT[i], 24, 47 + ((i - 28) * 18), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                for (int i = 35; i < 42; i++) {
                    g.drawString(GameConstants.STORY_TEXT[i], 24, 47 + ((i - 35) * 18), Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
        drawArrow(g, 10, 32, 0);
        drawArrow(g, 154, 32, 1);
    }

    private void handleHelpKey() {
        switch (keyValue) {
            case 4:
                // Adding 5 modulo 6 steps back without going negative, so helpPage stays within
                // 0..5. Example: 0 becomes 5.
                helpPage = (helpPage + 5) % 6;
                return;
            case 6:
                helpPage = (helpPage + 1) % 6;
                return;
            // Returns to screen 3, which is the title or the pause menu depending on gameStarted.
            case 10:
                pendingScreen = 3;
                return;
            default:
                return;
        }
    }

    private void onHelpKeyReleased() {
    }

    /**
     * Starts the choice from the current setting, so confirming without a change writes nothing.
     */
    private void openSoundSettings() {
        soundOpt = soundOn;
    }

    private int updateSoundSettings() {
        return -1;
    }

    private void drawSoundSettings(Graphics g) {
        drawFrame(g, 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(11570518);
        // The highlight bar sits behind the chosen row: y 92 for the first row, y 112 for the
        // second.
        if (soundOpt) {
            g.fillRect(24, 92, 126, 20);
        } else {
            g.fillRect(24, 112, 126, 20);
        }
        g.setColor(16777215);
        g.drawString("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438", 88, 46, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a", 88, 94, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a", 88, 114, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Keys 2 and 8 toggle the choice. Key 10 saves it only if it differs from soundOn, as a
     * one-byte record whose first byte is 1 or 0, and then always returns to screen 3; no key
     * leaves without saving.
     */
    private void handleSoundKey() {
        switch (keyValue) {
            case 2:
            case 8:
                if (soundOpt) {
                    soundOpt = false;
                    return;
                } else {
                    soundOpt = true;
                    return;
                }
            case 10:
                if (soundOpt != soundOn) {
                    byte[] data = new byte[1];
                    // Turning sound off stops playback at once. Turning it on starts nothing here
                    // and resets soundState only during a game.
                    if (!soundOpt) {
                        soundOn = false;
                        soundPlayers[0].stopPlayback();
                        soundState = 0;
                        data[0] = 0;
                    } else {
                        soundOn = true;
                        if (gameStarted) {
                            soundState = 0;
                        }
                        data[0] = 1;
                    }
                    settingsStore.writeRecord(1, data);
                }
                pendingScreen = 3;
                return;
            default:
                return;
        }
    }

    private void onSoundKeyReleased() {
    }

    /**
     * Each time the confirmation opens, the second choice is highlighted.
     */
    private void openConfirm() {
        yesSelected = false;
    }

    private int updateConfirm() {
        return -1;
    }

    private void drawConfirm(Graphics g) {
        drawFrame(g, 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(11570518);
        if (yesSelected) {
            g.fillRect(42, 129, 32, 20);
        } else {
            g.fillRect(101, 129, 32, 20);
        }
        g.setColor(15920323);
        g.drawString(GameConstants.QUIT_PROMPT[0], 88, 61, Graphics.HCENTER | Graphics.TOP);
        g.drawString(GameConstants.QUIT_PROMPT[1], 88, 73, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0414\u0430", 58, 130, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u041d\u0435\u0442", 117, 130, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 2, 206, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Key 3 cancels and keys 4 and 6 toggle the choice. Key 10 on the first choice ends the game
     * and goes to the title at its first row. Because gameStarted is then false, initTitle reloads
     * the title image.
     */
    private void handleConfirmKey() {
        switch (keyValue) {
            case 3:
                pendingScreen = returnScreen;
                return;
            case 4:
            case 6:
                if (yesSelected) {
                    yesSelected = false;
                    return;
                } else {
                    yesSelected = true;
                    return;
                }
            case 10:
                if (yesSelected) {
                    game.release();
                    game = null;
                    soundPlayers[0].rewind();
                    gameStarted = false;
                    menuSelection = 1;
                    pendingScreen = 3;
                    return;
                }
                pendingScreen = returnScreen;
                return;
            default:
                return;
        }
    }

    private void onConfirmKeyReleased() {
    }

    /**
     * 20 frames is about two seconds at 100 ms per frame before the application is destroyed.
     */
    private void initExit() {
        timer = 20;
    }

    private int updateExit() {
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                // Runs on the frame thread. stop ends run after this frame, though tick still
                // requests one more repaint.
                releaseResources();
                stop();
                midlet.destroyApp(true);
                return -1;
            }
        }
        return -1;
    }

    private void drawExit(Graphics g) {
        drawFrame(g, 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(15920323);
        g.drawString("\u0421\u043f\u0430\u0441\u0438\u0431\u043e!", 88, 96, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void onExitKeyPressed() {
    }

    private void onExitKeyReleased() {
    }

    private void drawArrow(Graphics g, int x, int y, int dir) {
        // Resets the clip first, so the arrows draw even when a menu clip is still set.
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        int c = 255 - (Math.abs(4 - (frameCounter & 7)) << 4);
        g.setColor(c, c, c);
        switch (dir) {
            case 0:
                for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
                    g.drawLine(x, y + 4, x + 10, y + i);
                }
                return;
            case 1:
                for (int j = Math.abs(4 - (frameCounter & 7)); j < 9 - Math.abs(4 - (frameCounter & 7)); j++) {
                    g.drawLine(x, y + j, x + 10, y + 4);
                }
                return;
            default:
                return;
        }
    }

    // Tiles a bordered panel from the 16x16 corner, edge and centre pieces of the UI image.
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        int tileH = 16;
        int tileW = 16;
        // Both sides must be at least 32 px, so that there is room for two corner pieces.
        if (w < tileW << 1 || h < tileH << 1) {
            System.out.println("UI error: size error!");
            return;
        }
        // Without the UI image, the whole screen is filled black instead of the frame.
        if (uiImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
            return;
        }
        // Each 16 px cell shows the image's left, middle or right column and top, middle or bottom
        // row, chosen by offsetting the image by 0, 16 or 32 px. Last cells are pinned to the far
        // edge. For example, w = 40 places the right piece at x + 24, overlapping the middle one.
        for (int i = 0; i < w; i += tileW) {
            for (int j = 0; j < h; j += tileH) {
                if (i == 0) {
                    if (j == 0) {
                        g.setClip(x + i, y + j, tileW, tileH);
                        g.drawImage(uiImage, x + i, y + j, Graphics.TOP | Graphics.LEFT);
                    } else if (h - j <= tileH) {
                        g.setClip(x + i, (y + h) - tileH, tileW, tileH);
                        g.drawImage(uiImage, x + i, ((y + h) - tileH) - (tileH << 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(x + i, y + j, tileW, tileH);
                        g.drawImage(uiImage, x + i, (y + j) - tileH, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (w - i <= tileW) {
                    if (j == 0) {
                        g.setClip((x + w) - tileW, y + j, tileW, tileH);
                        g.drawImage(uiImage, ((x + w) - tileW) - (tileW << 1), y + j, Graphics.TOP | Graphics.LEFT);
                    } else if (h - j <= tileH) {
                        g.setClip((x + w) - tileW, (y + h) - tileH, tileW, tileH);
                        g.drawImage(uiImage, ((x + w) - tileW) - (tileW << 1), ((y + h) - tileH) - (tileH << 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip((x + w) - tileW, y + j, tileW, tileH);
                        g.drawImage(uiImage, ((x + w) - tileW) - (tileW << 1), (y + j) - tileH, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (j == 0) {
                    g.setClip(x + i, y + j, tileW, tileH);
                    g.drawImage(uiImage, (x + i) - tileW, y + j, Graphics.TOP | Graphics.LEFT);
                } else if (h - j <= tileH) {
                    g.setClip(x + i, (y + h) - tileH, tileW, tileH);
                    g.drawImage(uiImage, (x + i) - tileW, ((y + h) - tileH) - (tileH << 1), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(x + i, y + j, tileW, tileH);
                    g.drawImage(uiImage, (x + i) - tileW, (y + j) - tileH, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full-screen clip for the drawing that follows.
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }
}
