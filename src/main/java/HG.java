/*
 * Runs a puzzle game as a MIDlet with a frame loop that alternates between run() and paint().
 * run() waits until at least 100 ms have passed since the last frame, chooses a state value from
 * the loader, splash, pause, transition, overlay and control stack, and advances that state. It
 * then asks for a repaint. paint() draws according to the same state and schedules run() again
 * through callSerially. The canvas only records key bits and pointer coordinates through
 * setKeyState and setPointer; once per frame updateGestures turns them into calls to handleKey,
 * handlePointerPress and handlePointerDrag, which route by state and screen. Commands carry a
 * group in their high nibble and flow through handleCommand. Settings live in an 11-byte save
 * record that is loaded lazily and written by writeSave.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
    public static HG instance;
    /**
     * Game clock in milliseconds: run() adds 100 per unpaused frame whatever the real elapsed
     * time, and tap, double press and hint timing all compare against it.
     */
    public static int time;
    private static Canvas canvas;
    private static LoaderThread loader;
    private static boolean running;
    private static boolean paused;
    /**
     * Frame state chosen by run(); -1 means "choose again", and every stack or screen change sets
     * it so the next frame re-selects instead of keeping a stale value.
     */
    private static int state;
    /**
     * Current screen id; while the splash images run it also counts which /s<n>.png is showing.
     */
    private static int screen;
    private static Image splashImage;
    /**
     * Countdown in ms; it first times each splash image, and later, in state 0, it times the
     * delayed timedCommand.
     */
    private static int splashTimer;
    private static int timedCommand;
    /**
     * 1 while the curtain closes, -1 while it opens, 0 when no transition runs; transitionStep
     * moves by this value each frame.
     */
    private static byte transitionDirection;
    private static int transitionCommand;
    private static int transitionStep;
    private static int transitionLength;
    /**
     * Modal controls, with stackTop as the index of the top one (-1 when empty); the array grows
     * by one slot when full and is never shrunk.
     */
    private static Control[] stack;
    /**
     * Lowest stack index that paint() draws: the nearest opaque control at or below the top, or
     * index 0.
     */
    private static byte stackBase;
    private static byte stackTop;
    public static boolean ready;
    /**
     * Digits typed during one pause, four bits per digit, so the long keeps the last 16 digits.
     */
    private static long keySequence;
    private static int errorState;
    /**
     * Lazily loaded save bytes, created by getSaveByte on first access.
     */
    private static byte[] saveData;
    /**
     * Copy of saveData taken by backupSave, so command 4099 can undo changes and 4098 can keep
     * them.
     */
    private static byte[] saveBackup;
    private long lastFrameTime;
    private long frameTime;
    private static int[][] levelTemplates;
    private static int[] keyCodes;
    private static int[][] keyBindings;
    private static int[][] helpTextIds;
    /**
     * Bit masks indexed by the pair position that findKeyIndex returns; pressed and released bits
     * collect between frames and are folded into heldKeys by updateGestures.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * One bit per keyBindings row that was held in this frame; previousActions keeps the previous
     * frame's mask so held-over presses can be told from new ones.
     */
    private static int activeActions;
    private static int previousActions;
    /**
     * Pending pointer event set by setPointer: 2 records a press point, 1 a release and 3 a drag,
     * while 0 means nothing is pending.
     */
    private static int pointerEvent;
    private static int pointerX;
    private static int pointerY;
    private static int lastPointerEvent;
    private static int prevPointerX;
    private static int prevPointerY;
    /**
     * HG.time of the last tap; a release less than 500 ms later counts as a double tap.
     */
    private static int lastTapTime;
    private static int menuFrames;
    private static boolean boardTouched;
    /**
     * Pointer travel since the drag began, used to offset the tray drawing on screens 3 and 4.
     */
    private static int dragX;
    private static int dragY;
    /**
     * Horizontal travel not yet turned into whole cursor steps on screen 3; the remainder is kept
     * modulo the cell width.
     */
    private static int dragStepX;
    public static int dragSteps;
    /**
     * Values that dragMode may take besides 0 (no drag), fixed in the static initializer.
     */
    private static int dragModeScroll;
    public static int dragModePiece;
    private static int dragModeTap;
    public static int dragMode;
    public static int mainScreen = 2;
    public static int boardWidth;
    public static int boardHeight;
    public static int levelCount;
    public static int currentLevel = 0;
    public static boolean levelUnlocked = false;
    public static byte[][] levelEntries;
    public static byte[][] tileGrid;
    public static int unlockedLevels;
    private static int[] levelIds;
    public static boolean hintAvailable = false;
    private static int hintStartTime = 0;
    /**
     * Number of misplaced cells that the hint blink cycles through, counted by updateHints.
     */
    public static int hintCells = 0;
    private static int hintIndex = -1;
    private static int hintColumn = -1;
    private static int hintRow = -1;
    private static Image hintImage;
    public static boolean soundEnabled = true;
    /**
     * First colour-table entry of the board's set of 4, taken from save byte 1.
     */
    public static int colorScheme;
    public static int cursorStyle;
    public static int previousState;
    public static boolean levelRunning;
    public static boolean boardReady;
    /**
     * Index of the last picture, levelCount - 1.
     */
    public static int lastLevel;
    public static boolean hardMode;
    public static boolean timedMode;
    /**
     * Cached title text layout, built once the menu has shown for more than 10 frames and dropped
     * again while menuFrames is 10 or less.
     */
    private static int[] titleLayout;
    
    /**
     * Loads record 0 on first use. Its first byte gives the stored length, and that many bytes
     * follow it.
     */
    public static byte getSaveByte(final int index) {
        if (HG.saveData == null) {
            if (Render.recordExists(0)) {
                try {
                    final DataInputStream stream = Render.openRecordInput(0);
                    final byte firstByte = stream.readByte();
                    // The array is at least 11 bytes long; when the stored length is shorter, for
                    // example 8, bytes 8 to 10 stay zero.
                    HG.saveData = new byte[(firstByte < 11) ? 11 : firstByte];
                    stream.read(HG.saveData, 0, firstByte);
                }
                catch (Throwable exception) {
                    // Any read failure discards the partial data, so the defaults below are used
                    // instead.
                    HG.saveData = null;
                }
            }
            if (HG.saveData == null) {
                // Used when no record exists or it could not be read; later calls reuse this array
                // without touching the store again.
                HG.saveData = Control.defaultSave();
            }
        }
        return HG.saveData[index];
    }
    
    /**
     * Changes only the in-memory copy; writeSave must follow for the value to survive a restart.
     */
    public static void setSaveByte(final int index, final int value) {
        if (HG.saveData == null) {
            // Called only for its side effect of loading or defaulting saveData; the returned byte
            // is ignored.
            getSaveByte(index);
        }
        HG.saveData[index] = (byte)value;
    }
    
    /**
     * Writes the length byte 11 followed by the first 11 bytes of saveData. Any failure is
     * swallowed, so the record simply keeps its old contents.
     */
    public static void writeSave() {
        try {
            final DataOutputStream dout = Render.openRecordOutput(0);
            dout.write(11);
            dout.write(HG.saveData, 0, 11);
            Render.closeRecord();
        }
        catch (Throwable t) {}
    }
    
    /**
     * Takes a snapshot before settings are edited; the 4099 command copies it back and 4098
     * discards it. saveData must already be loaded.
     */
    public static void backupSave() {
        if (HG.saveBackup == null) {
            HG.saveBackup = new byte[11];
        }
        System.arraycopy(HG.saveData, 0, HG.saveBackup, 0, HG.saveData.length);
    }
    
    public HG() {
        super();
        this.lastFrameTime = System.currentTimeMillis();
        this.frameTime = System.currentTimeMillis();
        // Static code reaches the MIDlet through instance, for callSerially in paint and for
        // destroyApp on command 4100.
        HG.instance = this;
    }
    
    protected final void startApp() {
        // The guard keeps a resume after pauseApp from reinitialising the game; only the first
        // start resets the static fields.
        if (!HG.running) {
            HG.running = true;
            HG.ready = false;
            HG.time = 0;
            HG.canvas = null;
            HG.loader = null;
            HG.paused = false;
            HG.state = -1;
            HG.screen = -1;
            HG.splashImage = null;
            HG.splashTimer = 0;
            HG.timedCommand = -1;
            HG.transitionDirection = 0;
            HG.transitionCommand = -1;
            HG.transitionStep = 0;
            HG.transitionLength = 0;
            HG.stack = new Control[2];
            HG.stackBase = -1;
            HG.stackTop = -1;
            HG.keySequence = 0L;
            try {
                // The canvas class is loaded by name, so a missing class ends the application
                // through destroyApp before anything is loaded.
                HG.canvas = (Canvas)Class.forName("y").newInstance();
                Display.getDisplay(this).setCurrent(HG.canvas);
                Render.height = HG.canvas.getHeight();
                Render.width = HG.canvas.getWidth();
            }
            catch (Exception ex) {
                this.destroyApp(true);
            }
            // Loader action 0 shows the first splash image while the loader thread works; the
            // single call to run() then starts the loop that paint keeps going through
            // callSerially.
            startLoader(0, 0);
            this.run();
        }
    }
    
    protected final void destroyApp(final boolean unconditional) {
        HG.running = false;
        this.notifyDestroyed();
    }
    
    public final void pauseApp() {
        setPaused(true);
    }
    
    private static void setPaused(final boolean pause) {
        // Pause requests are ignored until ready is set, so a pause during loading has no effect.
        if (!HG.ready) {
            return;
        }
        if (HG.paused != pause) {
            if (HG.paused = pause) {
                HG.state = -1;
                Render.onPause();
                // A pause starts a fresh digit code, so the whole code must be typed within one
                // pause.
                HG.keySequence = 0L;
            }
            else {
                Render.onResume();
            }
        }
    }
    
    public static void setScreen(final int screen) {
        // The screen being left is cleaned up first: leaving screen 1 resets the viewport mode,
        // and leaving 7 drops the viewport tile arrays.
        final int previous = HG.screen;
        HG.screen = screen;
        switch (previous) {
            case 1: {
                Viewport.mode = 4;
                break;
            }
            case 7: {
                Viewport.placed = null;
                Viewport.tileTypes = null;
                Viewport.tileImages = null;
                break;
            }
        }
        switch (screen) {
            // Screens 6 and 1 are only passed through: each frees resources, loads a level and
            // calls setScreen again, so the screen that results is mainScreen or 3.
            case 6: {
                Render.freeResources(2);
                GameSession.finish();
                Viewport.loadLevel(false);
                setScreen(HG.mainScreen);
                break;
            }
            case 1: {
                Render.freeResources(2);
                Viewport.loadLevel(true);
                setScreen(3);
                break;
            }
            case 2: {
                Viewport.resetShuffle();
                // Centres the board; for example a 240-pixel-wide screen with a 200-pixel board
                // gives boardX = 20.
                Viewport.boardX = (Render.width - HG.boardWidth) / 2;
                Viewport.boardY = (Render.height - HG.boardHeight) / 2;
                Viewport.redrawNeeded = false;
                break;
            }
            case 7: {
                HG.menuFrames = 0;
                Viewport.boardX = (Render.width - HG.boardWidth) / 2;
                Viewport.boardY = (Render.height - HG.boardHeight) / 2;
                Viewport.redrawNeeded = false;
                Render.playSound(9);
                break;
            }
        }
        // A screen change always empties the control stack and forces run() to choose a new state.
        int i = HG.stack.length;
        while (--i >= 0) {
            HG.stack[i] = null;
        }
        HG.stackBase = -1;
        HG.stackTop = -1;
        HG.state = -1;
    }
    
    public static int getScreenId() {
        return HG.screen;
    }
    
    public static boolean isSuspended() {
        return HG.paused;
    }
    
    public static int randomInt(final int bound) {
        return Render.random(0, bound - 1);
    }
    
    /**
     * Sends the command to the top control when there is one; otherwise a new Control built from
     * the command becomes the first stack entry.
     */
    public static final void postCommand(final int cmd) {
        dispatchCommand(cmd, -1);
    }
    
    private static void dispatchCommand(final int cmd, final int arg) {
        if (HG.stackTop != -1) {
            HG.stack[HG.stackTop].command(cmd, arg, true);
            // Marks current keys released so the press that produced the command does not fire
            // again in the next frame.
            resetGesture();
        }
        else {
            pushState(new Control(cmd));
        }
    }
    
    /**
     * Pushes a control and makes it the active one. For example, with an opaque control at 0 and
     * non-opaque controls at 1 and 2, stackBase ends at 0, so paint draws all three over the
     * opaque background.
     */
    private static void pushState(final Control control) {
        if (HG.stackTop + 1 == HG.stack.length) {
            final Control[] next = new Control[HG.stack.length + 1];
            System.arraycopy(HG.stack, 0, next, 0, HG.stack.length);
            HG.stack = next;
        }
        HG.stack[++HG.stackTop] = control;
        HG.stackBase = HG.stackTop;
        // drawing starts from the topmost control that paints its own background
        while (!HG.stack[HG.stackBase].opaque && HG.stackBase > 0) {
            --HG.stackBase;
        }
        // onShow runs only after the control is on the stack and stackBase is set, so code it
        // calls sees the new top.
        control.onShow();
        resetGesture();
        HG.state = -1;
    }
    
    public static final boolean hasActiveState() {
        return HG.stackTop > -1;
    }
    
    public static final Control currentState() {
        return (HG.stackTop > -1) ? HG.stack[HG.stackTop] : null;
    }
    
    /**
     * Leaves stackBase as it is; the next pushState recomputes it, and paint reads it only while
     * stackTop is not -1.
     */
    public static final void clearStates() {
        HG.stackTop = -1;
        for (int i = 0; i < HG.stack.length; ++i) {
            HG.stack[i] = null;
        }
    }
    
    /**
     * Removes the top control, then recomputes the drawing base and tells the newly uncovered
     * control that it is on top again.
     */
    public static final void popState() {
        if (HG.stackTop > -1) {
            HG.stack[HG.stackTop] = null;
            --HG.stackTop;
        }
        HG.stackBase = HG.stackTop;
        while (HG.stackBase > 0 && !HG.stack[HG.stackBase].opaque) {
            --HG.stackBase;
        }
        if (HG.stackTop > -1) {
            HG.stack[HG.stackTop].onResume();
        }
        resetGesture();
        HG.state = -1;
    }
    
    /**
     * Action 0 first loads splash image /s0.png for 3 seconds. Every action stops sound and starts
     * a LoaderThread; run() stays in state 5 until that thread ends, then runs its result command.
     */
    private static void startLoader(final int action, final int param) {
        if (action == 0) {
            try {
                HG.splashImage = Image.createImage("/s0.png");
                HG.splashTimer = 3000;
                HG.screen = 0;
            }
            catch (Exception ex) {}
        }
        Render.stopSound();
        (HG.loader = new LoaderThread(action, param)).start();
        HG.state = -1;
    }
    
    /**
     * Called from the loader thread; yielding gives the UI thread a chance to paint the new
     * progress value.
     */
    public static void setLoadProgress(final int progress) {
        if (HG.loader != null) {
            HG.loader.progress = progress;
            Thread.yield();
        }
    }
    
    public static void handleCommand(final int cmd, final int arg) {
        if (cmd == -1) {
            return;
        }
        // the high nibble selects the command group, the rest is its argument
        final int group = cmd & 0xF000;
        // For example 12289 is group 12288 with value 1, which calls setScreen(1), and 6145 falls
        // into group 4096, whose inner switch matches the full value.
        final int value = cmd & 0xFFF;
        // Every exception is caught at the end, so a failing command stops partway without
        // reaching the caller.
        try {
            switch (group) {
                case 8192: {
                    startLoader(value, arg);
                    break;
                }
                case 12288: {
                    setScreen(value);
                    break;
                }
                case 16384: {
                    dispatchCommand(value, arg);
                    break;
                }
                case 20480: {
                    final Control control = new Control();
                    control.setup(value, arg);
                    pushState(control);
                    break;
                }
                case 24576: {
                    Control.runAction(value);
                    break;
                }
                case 4096: {
                    switch (cmd) {
                        case 4098: {
                            // Confirming settings drops the backup, applies and saves the edited
                            // bytes, then closes the settings control.
                            HG.saveBackup = null;
                            Render.applySettings();
                            Render.updateSound();
                            writeSave();
                            currentState().dismiss();
                            break;
                        }
                        case 4099: {
                            // Cancelling copies the backup over the edited bytes, so settings
                            // revert without being written; save byte 4 at or below zero also
                            // stops any playing sound.
                            System.arraycopy(HG.saveBackup, 0, HG.saveData, 0, HG.saveBackup.length);
                            HG.saveBackup = null;
                            Render.applySettings();
                            if (getSaveByte(4) <= 0) {
                                Render.stopSound();
                            }
                            Render.updateSound();
                            currentState().dismiss();
                            break;
                        }
                        case 4101: {
                            if (HG.stackTop != -1) {
                                HG.stack[HG.stackTop].dismiss();
                                break;
                            }
                            break;
                        }
                        case 4100: {
                            HG.instance.destroyApp(false);
                            break;
                        }
                        case 4103: {
                            break;
                        }
                        case 4104: {
                            break;
                        }
                        case 6145: {
                            HG.splashImage = null;
                            pushState(new Control(2));
                            break;
                        }
                    }
                    break;
                }
                default: {
                    // A control of type 3 is removed before the command is passed on to
                    // Control.notifyCommand.
                    if (hasActiveState()) {
                        if (currentState().type == 3) {
                            popState();
                        }
                        Control.notifyCommand(cmd, arg);
                    }
                    switch (cmd) {
                        case 2: {
                            // Starts a level: the chosen index and selection are stored, the timer
                            // is zeroed, and the curtain closes before screen 1 loads the level
                            // and moves to screen 3.
                            Viewport.levelIndex = arg;
                            Viewport.maxLevel = Control.getSelection();
                            TimeDisplay.setElapsed(0L);
                            startTransition(12289);
                            break;
                        }
                        case 3: {
                            startTransition(12294);
                            break;
                        }
                        case 5: {
                            // Command 5 abandons the session and then falls through to the same
                            // handling as command 4.
                            GameSession.abandon();
                        }
                        case 4: {
                            popState();
                            dispatchCommand(0, -1);
                            break;
                        }
                        case 15: {
                            setSaveByte(0, 0);
                            // When save bytes 4 and 5 are both zero, byte 4 is given 50, so this
                            // path never leaves both at zero.
                            if (getSaveByte(4) == 0 && getSaveByte(5) == 0) {
                                setSaveByte(4, 50);
                            }
                            currentState().refresh(0);
                            Render.stopSound();
                            Render.playSound(0);
                            break;
                        }
                        case 16: {
                            setSaveByte(4, 0);
                            setSaveByte(5, 0);
                            currentState().refresh(0);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Routes one action (column 0 of a keyBindings row) by frame state and returns whether it was
     * consumed; a true result makes updateGestures stop scanning and release all keys.
     */
    private static boolean handleKey(final int action, final boolean doublePress, final boolean repeat) {
        boolean consumed = false;
        HG.canvas.repaint();
        try {
            switch (HG.state) {
                case 10: {
                    consumed = Control.overlayKey(action);
                    break;
                }
                case 8: {
                    if (action == 0) {
                        HG.splashTimer = 0;
                    }
                    break;
                }
                case 1: {
                    // Action 1 pauses from a control or the plain game; in the paused state the
                    // same action resumes.
                    if (action == 1) {
                        setPaused(true);
                        consumed = true;
                        break;
                    }
                    consumed = HG.stack[HG.stackTop].keyEvent(action, repeat);
                    break;
                }
                case 3: {
                    // Action 0 skips the transition: while the curtain closes its command runs at
                    // once, and either way the curtain disappears.
                    if (action == 0 && !repeat) {
                        if (HG.transitionDirection == 1) {
                            handleCommand(HG.transitionCommand, 0);
                        }
                        HG.transitionDirection = 0;
                        consumed = true;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (action == 1) {
                        setPaused(false);
                        consumed = true;
                        break;
                    }
                    // digit keys entered while paused build a code that unlocks the last levels
                    if (action >= 9 && action <= 18 && (HG.keySequence = HG.keySequence << 4 | action - 9) == 1148754259L && HG.levelCount > 2) {
                        // Matching the fixed code with more than two levels sets save byte 9 and
                        // the current level to levelCount - 2; the byte is not written until the
                        // next writeSave.
                        setSaveByte(9, HG.levelCount - 2);
                        Viewport.currentLevel = HG.levelCount - 2;
                        break;
                    }
                    break;
                }
                case 0: {
                    if (action == 1) {
                        setPaused(true);
                        consumed = true;
                        break;
                    }
                    switch (HG.screen) {
                        case 0: {
                            if (action == 8) {
                                dispatchCommand(1, -1);
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            consumed = Viewport.handleInput(action, repeat);
                            break;
                        }
                        case 7: {
                            if (action == 7) {
                                // The flag is read before clearStates because the pushes below
                                // depend on it; the stack is rebuilt as Control(0), given command
                                // 18, and topped by Control(22) when a level was unlocked.
                                final boolean levelUnlocked = HG.levelUnlocked;
                                clearStates();
                                pushState(new Control(0));
                                dispatchCommand(18, -1);
                                if (levelUnlocked) {
                                    pushState(new Control(22));
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch (Throwable t) {}
        return consumed;
    }
    
    /**
     * Called when an action that was held is no longer held; in the plain game it clears the
     * viewport input cooldown and consumes the event.
     */
    private static boolean handleIdleKey(final int action) {
        boolean consumed = false;
        try {
            switch (HG.state) {
                case 0: {
                    Viewport.inputCooldown = 0L;
                    consumed = true;
                    break;
                }
                case 10: {
                    consumed = false;
                    break;
                }
            }
        }
        catch (Throwable t) {}
        return consumed;
    }
    
    /**
     * Handles a pointer press (released false) or a tap on release (released true, with doubleTap
     * true for a double tap) at (x, y); returns whether it was consumed.
     */
    private static boolean handlePointerPress(final int x, final int y, final boolean released, final boolean doubleTap) {
        boolean consumed = false;
        try {
            switch (HG.state) {
                case 4:
                case 6: {
                    // States 4 and 6 consume the tap and make run() choose a new state.
                    HG.state = -1;
                    consumed = true;
                    break;
                }
                case 8: {
                    HG.splashTimer = 0;
                    break;
                }
                case 9: {
                    break;
                }
                case 10: {
                    consumed = Control.overlayPointer(x, y);
                    break;
                }
                case 0: {
                    boolean handled = false;
                    // A double tap on the game screens acts on the right and centre soft key areas
                    // only while the bar is hidden, and is always reported as handled.
                    if (doubleTap) {
                        switch (HG.screen) {
                            case 4:
                            case 3: {
                                if (Layout.isHidden()) {
                                    if (Layout.isInRegion(Layout.regionRightKey, x, y)) {
                                        Viewport.handleKey(20);
                                    }
                                    if (Layout.isInRegion(Layout.regionCenterKey, x, y)) {
                                        handleKey(1, false, false);
                                    }
                                }
                                handled = true;
                                break;
                            }
                        }
                    }
                    if (!released) {
                        switch (HG.screen) {
                            case 4: {
                                // Pressing the top region on screen 4 moves the cursor to the last
                                // row and marks the gesture as a tap, so a release without
                                // dragging is treated as a tap rather than a drag.
                                if (Layout.isInRegion(Layout.regionTop, x, y)) {
                                    Viewport.cursorRow = Viewport.maxRow;
                                    Viewport.handleKey(5);
                                    HG.dragMode = HG.dragModeTap;
                                    HG.dragSteps = 0;
                                    HG.dragX = 0;
                                    HG.dragY = 0;
                                    break;
                                }
                                // boardTouched records whether the press began in the scroll
                                // region; the drag end in updateGestures commits a move only in
                                // that case.
                                if (!Layout.isInRegion(Layout.regionHeader, x, y) && !Layout.isInRegion(Layout.regionScroll, x, y)) {
                                    HG.boardTouched = false;
                                    break;
                                }
                                if (Layout.isInRegion(Layout.regionScroll, x, y)) {
                                    HG.boardTouched = true;
                                }
                                break;
                            }
                        }
                    }
                    if (released && !doubleTap) {
                        switch (HG.screen) {
                            case 3: {
                                if (Layout.isInRegion(Layout.regionTop, x, y)) {
                                    // On screen 3 a tap on the top region picks up a piece through
                                    // key 6 unless the press was already handled as a tap; in mode
                                    // 5 it drops back to mode 4.
                                    if (HG.dragMode != HG.dragModeTap) {
                                        if (Viewport.mode != 5) {
                                            handled = Viewport.handleKey(6);
                                            HG.dragMode = HG.dragModePiece;
                                            break;
                                        }
                                        Viewport.mode = 4;
                                        HG.dragMode = 0;
                                        break;
                                    }
                                    HG.dragMode = 0;
                                    break;
                                }
                                else if (Layout.isInRegion(Layout.regionScroll, x, y)) {
                                    // Converts the tap position into a board cursor and switches
                                    // to screen 4; outside mode 5 the tile is first removed
                                    // through Viewport.removeFromOrder.
                                    Layout.setScrollFromDrag(Viewport.boardX, x, Viewport.boardY, y, Viewport.tileWidth, Viewport.tileHeight);
                                    if (Viewport.mode == 5) {
                                        // the carried piece is put down, so the tray no longer holds still
                                        HG.dragMode = 0;
                                        Viewport.clampBoardPosition();
                                        setScreen(4);
                                        Render.playSound(4);
                                        Viewport.updateHighlight(true);
                                        Viewport.computeCursorState();
                                        Viewport.handleKey(6);
                                        handled = true;
                                        break;
                                    }
                                    Viewport.removeFromOrder();
                                    Viewport.clampBoardPosition();
                                    setScreen(4);
                                    Render.playSound(4);
                                    Viewport.updateHighlight(true);
                                    Viewport.handleKey(6);
                                    handled = true;
                                    break;
                                }
                                else if (Layout.isInRegion(Layout.regionRightTab, x, y)) {
                                    if (Viewport.mode != 5) {
                                        handled = Viewport.handleKey(4);
                                    }
                                    break;
                                }
                                else if (Layout.isInRegion(Layout.regionLeftTab, x, y)) {
                                    if (Viewport.mode != 5) {
                                        handled = Viewport.handleKey(3);
                                    }
                                    break;
                                }
                                else {
                                    if (!Layout.isHidden()) {
                                        if (Layout.isInRegion(Layout.regionRightKey, x, y)) {
                                            handled = Viewport.handleKey(20);
                                        }
                                        if (Layout.isInRegion(Layout.regionCenterKey, x, y)) {
                                            handleKey(1, false, false);
                                            handled = true;
                                        }
                                    }
                                    break;
                                }
                            }
                            case 4: {
                                // On screen 4 a tap in the board region moves the cursor to the
                                // tapped cell; key 6 is sent unless the viewport is in mode 2.
                                if (Layout.isInRegion(Layout.regionScroll, x, y)) {
                                    Layout.setScrollFromDrag(Viewport.boardX, x, Viewport.boardY, y, Viewport.tileWidth, Viewport.tileHeight);
                                    Viewport.clampBoardPosition();
                                    Render.playSound(4);
                                    Viewport.updateHighlight(true);
                                    Viewport.computeCursorState();
                                    if (Viewport.mode != 2) {
                                        Viewport.handleKey(6);
                                    }
                                    break;
                                }
                                else if (Layout.isInRegion(Layout.regionHeader, x, y)) {
                                    Viewport.cursorRow = Viewport.maxRow;
                                    handled = Viewport.handleKey(5);
                                    break;
                                }
                                else {
                                    if (!Layout.isHidden()) {
                                        if (Layout.isInRegion(Layout.regionRightKey, x, y)) {
                                            handled = Viewport.handleKey(20);
                                        }
                                        if (Layout.isInRegion(Layout.regionCenterKey, x, y)) {
                                            handleKey(1, false, false);
                                            handled = true;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // while the soft key bar is hidden, taps on its keys are not consumed here
                    if (Layout.isHidden()) {
                        // Returning false lets updateGestures treat the tap as a corner soft-key
                        // tap and send key -6 or -7 for it.
                        if (!doubleTap && (Layout.isInRegion(Layout.regionRightKey, x, y) || Layout.isInRegion(Layout.regionCenterKey, x, y))) {
                            consumed = false;
                        }
                        else if (Layout.isInRegion(Layout.regionLeftKey, x, y)) {
                            consumed = false;
                        }
                        else {
                            consumed = handled;
                        }
                    }
                    else {
                        consumed = handled;
                    }
                    break;
                }
                case 1: {
                    consumed = HG.stack[HG.stackTop].pointerEvent(x, y, released);
                    break;
                }
                case 2: {
                    if (released) {
                        setPaused(false);
                        consumed = true;
                        break;
                    }
                    break;
                }
                default: {
                    consumed = true;
                    break;
                }
            }
        }
        catch (Throwable t) {}
        return consumed;
    }
    
    /**
     * Handles pointer movement from (prevX, prevY) to (x, y), the previous frame's point. Only the
     * plain game state returns false, so updateGestures then keeps the new point as the start of
     * the next delta.
     */
    private static boolean handlePointerDrag(final int x, final int y, final int prevX, final int prevY) {
        boolean consumed = true;
        try {
            switch (HG.state) {
                case 10: {
                    consumed = false;
                    break;
                }
                case 1: {
                    consumed = HG.stack[HG.stackTop].dragEvent(x, y, prevX, prevY);
                    break;
                }
                case 0: {
                    final int cellWidth = Viewport.cellSpanX;
                    // Any movement after a tap-mode press turns the gesture into an ordinary drag.
                    if (HG.dragMode == HG.dragModeTap) {
                        HG.dragMode = 0;
                    }
                    if (HG.dragX == 0 && HG.dragY == 0) {
                        HG.dragStepX = 0;
                    }
                    switch (HG.screen) {
                        case 4: {
                            HG.dragX += x - prevX;
                            HG.dragY += y - prevY;
                            HG.dragStepX += x - prevX;
                            // On screen 4 a drag over the board moves the highlight unless a piece
                            // is being carried; a drag into the bottom strip, one cell span high,
                            // releases the tile and resets all drag counters.
                            if (!Layout.isInRegion(Layout.regionTop, x, y)) {
                                if (Layout.isInRegion(Layout.regionScroll, x, y)) {
                                    HG.boardTouched = true;
                                    if (HG.dragMode != HG.dragModePiece && Viewport.cursorRow <= Viewport.maxRow) {
                                        Viewport.clampBoardPosition();
                                        Layout.setScrollFromDrag(Viewport.boardX, x, Viewport.boardY, y, Viewport.tileWidth, Viewport.tileHeight);
                                        Viewport.updateHighlight(true);
                                    }
                                }
                                else if (HG.dragMode != HG.dragModePiece && y > Render.height - Viewport.cellSpanY) {
                                    Viewport.releaseTile();
                                    HG.dragSteps = 0;
                                    HG.dragX = 0;
                                    HG.dragY = 0;
                                    HG.dragMode = 0;
                                }
                            }
                            Viewport.computeCursorState();
                            break;
                        }
                        case 3: {
                            // scrolling the header moves twice as fast as the finger
                            if (HG.dragMode == HG.dragModeScroll && Layout.isInRegion(Layout.regionHeader, prevX, prevY)) {
                                HG.dragX += x - prevX << 1;
                                HG.dragY += y - prevY << 1;
                                HG.dragStepX += x - prevX << 1;
                            }
                            else if (HG.dragMode == HG.dragModePiece) {
                                HG.dragX += x - prevX;
                                HG.dragY += y - prevY;
                                HG.dragStepX += x - prevX;
                            }
                            if (HG.dragX == 0 && HG.dragY == 0 && Viewport.mode == 4) {
                                HG.dragMode = 0;
                            }
                            if (Viewport.mode != 5) {
                                // The first movement that starts in the bar decides the drag kind:
                                // a flick inside the top region lifts a piece and enters mode 5,
                                // anything else scrolls.
                                if (Layout.isInRegion(Layout.regionBar, prevX, prevY) && HG.dragMode == 0) {
                                    if (Layout.isInRegion(Layout.regionTop, prevX, prevY)) {
                                        if (Layout.isFlick(x, y, prevX, prevY)) {
                                            HG.dragMode = HG.dragModePiece;
                                            Viewport.mode = 5;
                                            Viewport.requestRedraw();
                                        }
                                        else {
                                            HG.dragMode = HG.dragModeScroll;
                                        }
                                    }
                                    else {
                                        HG.dragMode = HG.dragModeScroll;
                                    }
                                }
                                if (Layout.isInRegion(Layout.regionHeader, x, y) && HG.dragMode != HG.dragModePiece) {
                                    // Whole cells of horizontal travel become cursor steps. For
                                    // example, with a cell width of 20 and dragStepX = -45, steps
                                    // = -2, the remainder is -5 and the cursor moves 2 steps in
                                    // direction 4; +45 moves 2 steps in direction 3.
                                    if (HG.dragStepX / cellWidth <= -1) {
                                        final int steps = HG.dragStepX / cellWidth;
                                        HG.dragStepX %= cellWidth;
                                        HG.dragSteps += steps;
                                        Viewport.moveCursorSteps(4, Math.abs(steps));
                                    }
                                    else if (HG.dragStepX / cellWidth >= 1) {
                                        final int steps = HG.dragStepX / cellWidth;
                                        HG.dragStepX %= cellWidth;
                                        HG.dragSteps += steps;
                                        Viewport.moveCursorSteps(3, Math.abs(steps));
                                    }
                                }
                            }
                            else if (y < Viewport.boardY + HG.boardHeight) {
                                HG.boardTouched = true;
                                HG.dragMode = 0;
                                Viewport.cursorRow = Viewport.maxRow;
                                Viewport.clampBoardPosition();
                                setScreen(4);
                                Render.playSound(4);
                                Viewport.updateHighlight(true);
                            }
                            break;
                        }
                    }
                    consumed = false;
                    break;
                }
            }
        }
        catch (Throwable t) {}
        return consumed;
    }
    
    public static void setScreenSize(final int width, final int height) {
        Render.width = width;
        Render.height = height;
    }
    
    public static void sleepFor(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Closes the curtain over 20 frames before running cmd; run() then opens it again over about
     * 21 frames, and each frame takes at least 100 ms.
     */
    private static void startTransition(final int cmd) {
        HG.transitionCommand = cmd;
        HG.transitionDirection = 1;
        HG.transitionLength = 20;
        HG.transitionStep = 0;
        HG.state = -1;
    }
    
    public final void run() {
        try {
            this.frameTime = System.currentTimeMillis();
            // Paces frames to at least 100 ms: if 30 ms have passed since the last frame, the
            // thread sleeps 70 ms.
            long delay = this.frameTime - this.lastFrameTime;
            if (delay < 100L) {
                delay = 100L - delay;
                try {
                    Thread.sleep(delay);
                }
                catch (Exception ex) {}
            }
            this.lastFrameTime = System.currentTimeMillis();
            selectState: {
                // State priority: error, then the sticky states, loader, splash, pause,
                // transition, overlay, controls and finally the plain game.
                if (HG.errorState != -1) {
                    HG.state = 9;
                }
                else if (HG.state == 0 || HG.state == 6 || HG.state == 7) {
                    // these states stay until something resets the state
                }
                else if (HG.loader != null) {
                    HG.state = 5;
                }
                else if (HG.splashImage != null) {
                    // Each splash image shows for 3000 ms before /s<n+1>.png replaces it; the
                    // first missing image ends the splash and sends command 6145, which pushes
                    // Control(2).
                    HG.splashTimer -= 100;
                    if (HG.splashTimer <= 0) {
                        HG.splashTimer = 3000;
                        try {
                            HG.splashImage = Image.createImage(new StringBuffer().append("/s").append(++HG.screen).append(".png").toString());
                        }
                        catch (Exception ex2) {
                            HG.splashImage = null;
                            HG.screen = -1;
                            handleCommand(6145, 0);
                            // Leaves the state at the -1 set by the push, so the end of run()
                            // selects again at once.
                            break selectState;
                        }
                    }
                    HG.state = 8;
                }
                else if (HG.paused) {
                    HG.state = 2;
                }
                else if (HG.transitionDirection != 0) {
                    HG.state = 3;
                }
                else if (Control.isOverlayActive()) {
                    HG.state = 10;
                }
                else if (HG.stackTop != -1) {
                    HG.state = 1;
                }
                else {
                    HG.state = 0;
                }
            }
            if (!HG.paused) {
                HG.time += 100;
            }
            updateGestures();
            switch (HG.state) {
                case 0: {
                    // In the plain game splashTimer counts down the delayed timedCommand, which
                    // runs once when the count reaches zero.
                    if (HG.splashTimer != 0) {
                        HG.splashTimer -= 100;
                        if (HG.splashTimer <= 0) {
                            HG.splashTimer = 0;
                            handleCommand(HG.timedCommand, 0);
                        }
                    }
                    switch (HG.screen) {
                        case 3: {
                            // The level timer advances by the fixed frame step on screens 3 and 4,
                            // so it matches HG.time rather than wall-clock time.
                            TimeDisplay.elapsedMillis += 100L;
                            break;
                        }
                        case 4: {
                            Viewport.checkSolved();
                            TimeDisplay.elapsedMillis += 100L;
                            break;
                        }
                        case 2: {
                            // Screen 2 advances the shuffle once per frame and checks for a solved
                            // board only after the shuffle is done.
                            Viewport.shuffleStep();
                            if (Viewport.shuffleDone) {
                                Viewport.checkSolved();
                                break;
                            }
                            break;
                        }
                        case 7: {
                            ++HG.menuFrames;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (hasActiveState() && HG.stackTop != -1 && HG.stackTop < HG.stack.length) {
                        HG.stack[HG.stackTop].update();
                        break;
                    }
                    break;
                }
                case 3: {
                    // closes the curtain, runs the command, then opens it again
                    HG.transitionStep += HG.transitionDirection;
                    // Closing: past the last step the stored command runs, and the direction flips
                    // to opening from step 20. Opening: below step 0 the transition ends.
                    if (HG.transitionDirection == 1) {
                        if (HG.transitionStep > HG.transitionLength) {
                            handleCommand(HG.transitionCommand, 0);
                            HG.transitionCommand = -1;
                            HG.transitionDirection = -1;
                            HG.transitionLength = 20;
                            HG.transitionStep = 20;
                            break;
                        }
                        break;
                    }
                    else {
                        if (HG.transitionStep < 0) {
                            HG.transitionDirection = 0;
                            break;
                        }
                        break;
                    }
                }
                case 5: {
                    // Once the loader thread has ended, its result command runs with its parameter
                    // and the loader is cleared, so the next frame leaves state 5.
                    if (HG.loader != null && !HG.loader.isAlive()) {
                        handleCommand(HG.loader.result, HG.loader.param);
                        setPaused(false);
                        HG.loader = null;
                        break;
                    }
                    break;
                }
                case 10: {
                    Control.updateOverlay();
                    break;
                }
            }
            Thread.yield();
        }
        catch (Throwable t) {}
        // A valid state waits for paint to schedule the next frame; state -1 runs the loop again
        // at once, so the frame's state is chosen before anything is drawn.
        if (HG.running) {
            if (HG.state != -1) {
                HG.canvas.repaint();
            }
            else {
                run();
            }
        }
    }
    
    /**
     * Draws the frame for the state that run() chose, then queues run() through callSerially; this
     * pairing is what keeps the loop going.
     */
    public static void paint(final Graphics g) {
        try {
            switch (HG.state) {
                case 5: {
                    if (HG.loader != null) {
                        paintLoading(g, HG.loader.action, HG.loader.progress);
                    }
                    break;
                }
                case 0:
                case 1:
                case 3:
                case 7: {
                    // With controls on the stack, drawing starts at stackBase: an opaque base
                    // paints its own background, otherwise the screen is drawn underneath first.
                    if (HG.stackTop == -1) {
                        paintScreen(g);
                    }
                    else {
                        if (HG.stack[HG.stackBase].opaque) {
                            Control.paintBackground(g, HG.stack[HG.stackBase]);
                        }
                        else {
                            paintScreen(g);
                        }
                        int i = HG.stackBase;
                        while (i <= HG.stackTop) {
                            Control.paintControl(g, HG.stack[i]);
                            ++i;
                        }
                        Control.paintForeground(g, HG.stack[HG.stackTop]);
                    }
                    if (HG.transitionDirection != 0) {
                        g.setColor(0);
                        if (HG.transitionStep == HG.transitionLength) {
                            g.fillRect(0, 0, Render.width, Render.height);
                            break;
                        }
                        // Each bar covers half the screen at the full step count; for example a
                        // height of 320 at step 10 of 20 gives two bars of 80 pixels, at the top
                        // and at the bottom.
                        final int barHeight = (HG.transitionStep == 0) ? 0 : (Render.height * HG.transitionStep / HG.transitionLength / 2);
                        g.fillRect(0, 0, Render.width, barHeight);
                        g.fillRect(0, Render.height - barHeight, Render.width, barHeight);
                        break;
                    }
                    break;
                }
                case 9: {
                    Render.clearScreen(g, 0);
                    break;
                }
                case 8: {
                    // Splash background colour is chosen by the splash image index; anchor 3
                    // centres the image on both axes.
                    Render.clearScreen(g, Render.getColor(HG.screen));
                    g.drawImage(HG.splashImage, Render.width / 2, Render.height / 2, 3);
                    break;
                }
                case 2: {
                    g.setColor(Render.getColor(9));
                    g.fillRect(0, 0, Render.width, Render.height);
                    final String[] lines = Render.wrapText(new StringBuffer().append(Render.getText(90)).append('\n').append('\n').append(new StringBuffer().append(Render.getText(96)).append('\n').append('\n').toString()).toString(), Render.getFont(1), Render.width - 10);
                    final int iconHeight = Render.getImageHeight(11);
                    final int textHeight = Render.height - iconHeight;
                    final int lineHeight = Render.getLineHeight(1);
                    final int lineStep = Render.getLineHeight(1);
                    // Lines are drawn from last to first, moving up. For example, with a height of
                    // 320, image 11 at 40 pixels high and 3 lines of 20 pixels, the last line is
                    // at 200 and the others at 180 and 160.
                    int lineY = iconHeight + (textHeight + (lines.length - 1) * lineHeight) / 2;
                    int j = lines.length;
                    while (--j >= 0) {
                        Render.drawString(g, Render.width / 2, lineY, lines[j], 1, 3, 0, Render.getColor(12), Render.getColor(12));
                        lineY -= lineStep;
                    }
                    break;
                }
                case 10: {
                    Control.paintOverlayScreen(g);
                    break;
                }
            }
        }
        catch (Throwable t) {}
        Display.getDisplay(HG.instance).callSerially(HG.instance);
        HG.canvas.repaint();
    }
    
    /**
     * Expects the raw rows and must run once before updateGestures. For example row {2, 3, 0, -1,
     * 50} keeps its first three values, and its key codes map to pair positions 2 and 9, giving a
     * mask of 516.
     */
    public static void initFlagTable() {
        // turns each binding's key code list into a bit mask stored at index 3
        int i = HG.keyBindings.length;
        while (--i >= 0) {
            final int[] row = HG.keyBindings[i];
            HG.keyBindings[i] = new int[4];
            System.arraycopy(row, 0, HG.keyBindings[i], 0, 3);
            int j = row.length;
            while (--j >= 3) {
                HG.keyBindings[i][3] |= 1 << findKeyIndex(row[j]);
            }
        }
    }
    
    /**
     * Consumes the pointer event and key bits recorded since the last frame; the first handler
     * that consumes an event ends the processing for the frame.
     */
    private static void updateGestures() {
        boolean consumed = false;
        int cornerWidth = 32;
        int cornerHeight = 32;
        if (HG.ready) {
            // The corner tap areas are at least 32 pixels, or larger to match image 4.
            cornerWidth = Math.max(32, Render.getImageWidth(4));
            cornerHeight = Math.max(32, Render.getImageHeight(4));
        }
        switch (HG.pointerEvent) {
            case 0: {
                consumed = true;
                break;
            }
            case 3: {
                consumed = handlePointerDrag(HG.pointerX, HG.pointerY, HG.prevPointerX, HG.prevPointerY);
                break;
            }
            case 2: {
                if (HG.lastPointerEvent == 0) {
                    consumed = handlePointerPress(HG.pointerX, HG.pointerY, false, false);
                    break;
                }
                break;
            }
            case 1: {
                switch (HG.lastPointerEvent) {
                    default: {
                        break;
                    }
                    case 0:
                    case 2: {
                        // Releases that follow a press or an untouched state are taps; a double
                        // tap needs less than 500 ms of game time since the previous tap.
                        final boolean doubleTap = HG.time - HG.lastTapTime < 500;
                        consumed = handlePointerPress(HG.pointerX, HG.pointerY, true, doubleTap);
                        HG.lastTapTime = HG.time;
                        if (!consumed) {
                            // taps in the bottom left corner act as the left soft key
                            if (HG.pointerX > 0 && HG.pointerX < cornerWidth && HG.pointerY > Render.height - cornerHeight && HG.pointerY < Render.height) {
                                // An unconsumed tap in the bottom left corner becomes a press and
                                // release of key -6; on game screens 3 and 4 this happens only
                                // while a control is shown.
                                if (hasActiveState() || (HG.screen != 4 && HG.screen != 3)) {
                                    setKeyState(-6, true);
                                    setKeyState(-6, false);
                                    consumed = true;
                                    break;
                                }
                                break;
                            }
                            else if (Layout.isPointerInside(HG.pointerX, HG.pointerY, cornerWidth, cornerHeight, doubleTap)) {
                                setKeyState(-7, true);
                                setKeyState(-7, false);
                                consumed = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // A release after a drag ends it: screen 3 returns a carried piece to mode
                        // 4 when released below the board, and screen 4 commits the move only when
                        // the drag began on the board.
                        final int x = HG.pointerX;
                        final int y = HG.pointerY;
                        try {
                            switch (HG.state) {
                                case 0: {
                                    switch (HG.screen) {
                                        case 3: {
                                            if (Viewport.mode == 5 && y > Viewport.boardY + HG.boardHeight) {
                                                setScreen(3);
                                                Viewport.mode = 4;
                                            }
                                            HG.dragMode = 0;
                                            HG.dragSteps = 0;
                                            HG.dragX = 0;
                                            HG.dragY = 0;
                                            Viewport.computeCursorState();
                                            break;
                                        }
                                        case 4: {
                                            if (!Layout.isInRegion(Layout.regionHeader, x, y) && HG.boardTouched && Viewport.mode != 2) {
                                                if (Layout.isInRegion(Layout.regionScroll, x, y)) {
                                                    Layout.setScrollFromDrag(Viewport.boardX, x, Viewport.boardY, y, Viewport.tileWidth, Viewport.tileHeight);
                                                }
                                                Viewport.clampBoardPosition();
                                                Viewport.computeCursorState();
                                                Viewport.handleKey(6);
                                            }
                                            HG.dragMode = 0;
                                            HG.dragSteps = 0;
                                            HG.dragX = 0;
                                            HG.dragY = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        catch (Throwable t) {}
                        break;
                    }
                }
                HG.pointerEvent = 0;
                break;
            }
        }
        if (consumed) {
            HG.pointerEvent = 0;
            HG.lastPointerEvent = 0;
        }
        else {
            // An unconsumed pointer event is remembered with its position, so the next drag delta
            // is measured from this frame's point.
            HG.lastPointerEvent = HG.pointerEvent;
            HG.prevPointerX = HG.pointerX;
            HG.prevPointerY = HG.pointerY;
        }
        HG.previousActions = HG.activeActions;
        HG.activeActions = 0;
        // A key pressed and released within one frame stays held for exactly this frame: the
        // release bit survives, because the key was also pressed, and removes the key in the next
        // frame.
        HG.heldKeys |= HG.pressedKeys;
        if (HG.releasedKeys != 0) {
            final int released = (HG.releasedKeys &= HG.heldKeys) & ~HG.pressedKeys;
            HG.releasedKeys &= ~released;
            HG.heldKeys &= ~released;
        }
        HG.pressedKeys = 0;
        final int held = HG.heldKeys;
        int row = HG.keyBindings.length;
        // Rows are scanned from the highest index down, so a key bound in several rows, such as
        // code 53 in rows 0, 6 and 14, reaches row 14 first.
        while (--row >= 0) {
            boolean rowConsumed = false;
            // True when the row was active in the previous frame and its own bit index is clear in
            // releasedKeys, that is, a press that is being held over.
            final boolean heldOver = (HG.previousActions & 1 << row) != 0 && (HG.releasedKeys & 1 << row) == 0;
            final int[] binding = HG.keyBindings[row];
            final int flags = binding[1];
            final boolean down = (binding[3] & held) != 0;
            if (down) {
                HG.activeActions |= 1 << row;
                if (heldOver) {
                    // Flag bit 2 asks for repeated calls while held; bit 1 fires on a new press;
                    // bit 4 enables double press detection.
                    if ((flags & 2) != 0) {
                        rowConsumed = handleKey(binding[0], false, true);
                    }
                }
                else {
                    boolean doublePress = false;
                    final int now = HG.time;
                    // a second press within 500 ms counts as a double press unless another key came between
                    if ((flags & 4) != 0) {
                        final int lastPress = binding[2];
                        if (doublePress = now - lastPress <= 500) {
                            int i = HG.keyBindings.length;
                            while (--i >= 0) {
                                // For example, presses of rows A at 1000, B at 1200 and A at 1300:
                                // B's later press time and its disjoint keys cancel the double
                                // press.
                                if (HG.keyBindings[i][2] > lastPress && (HG.keyBindings[i][3] & binding[3]) == 0) {
                                    doublePress = false;
                                    break;
                                }
                            }
                        }
                    }
                    binding[2] = now;
                    if ((flags & 1) != 0 || doublePress) {
                        rowConsumed = handleKey(binding[0], doublePress, false);
                    }
                }
            }
            else if (heldOver) {
                rowConsumed = handleIdleKey(binding[0]);
            }
            // A consumed action marks all keys released and ends the frame's scan, so one frame
            // delivers at most one action.
            if (rowConsumed) {
                resetGesture();
                return;
            }
        }
    }
    
    /**
     * Compares only the even positions of keyCodes and returns the pair position, so code -1 at
     * position 4 gives index 2; the odd entries are not read here.
     */
    private static int findKeyIndex(final int keyCode) {
        int i = HG.keyCodes.length;
        while (true) {
            i -= 2;
            if (i < 0) {
                break;
            }
            if (HG.keyCodes[i] != keyCode) {
                continue;
            }
            return i >> 1;
        }
        return -1;
    }
    
    public static void setKeyState(final int keyCode, final boolean pressed) {
        final int keyIndex = findKeyIndex(keyCode);
        if (pressed) {
            // A new press first marks every held key released, so pressing a second key ends the
            // first one's hold in the next frame.
            resetGesture();
            HG.pressedKeys |= 1 << keyIndex;
        }
        else {
            HG.releasedKeys |= 1 << keyIndex;
        }
    }
    
    public static void setPointer(final int x, final int y, final int event) {
        switch (event) {
            case 1: {
                HG.pointerEvent = 1;
                HG.pointerX = x;
                HG.pointerY = y;
                break;
            }
            case 2: {
                HG.pointerEvent = 2;
                HG.prevPointerX = x;
                HG.pointerX = x;
                HG.prevPointerY = y;
                HG.pointerY = y;
                break;
            }
            case 3: {
                // Moves are taken only while a press is pending; a drag begins once the summed
                // absolute x and y offsets exceed 5. For example, from (10, 10) to (14, 7) the
                // sum is 7, so a drag starts.
                if (HG.lastPointerEvent != 0) {
                    if (HG.pointerEvent == 3) {
                        HG.pointerX = x;
                        HG.pointerY = y;
                    }
                    else if (Math.abs(HG.prevPointerX - x) + Math.abs(HG.prevPointerY - y) > 5) {
                        HG.pointerEvent = 3;
                        HG.pointerX = x;
                        HG.pointerY = y;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Releases every held or just pressed key and drops the pointer state, so input already acted
     * on is not delivered again.
     */
    private static void resetGesture() {
        HG.releasedKeys |= (HG.heldKeys | HG.pressedKeys);
        HG.lastPointerEvent = 0;
        HG.pointerEvent = 0;
    }
    
    /**
     * Joins the texts of helpTextIds[row] with ", ", adds ":" plus a line break and text textId
     * when it is not -1, and always ends with two line breaks; for example row 1 gives text 33,
     * text 43 and the break pair.
     */
    public static String buildHelpText(final int row, final int textId) {
        StringBuffer sb = new StringBuffer();
        final int[] ids = HG.helpTextIds[row];
        int i = 0;
        final int length = ids.length;
        while (i < length) {
            sb = sb.append(Render.getText(ids[i]));
            if (i + 1 < length) {
                sb = sb.append(',').append(' ');
            }
            ++i;
        }
        if (textId != -1) {
            sb = sb.append(':').append('\n').append(Render.getText(textId));
        }
        return sb.append('\n').append('\n').toString();
    }
    
    public static int loadGameData(final int action) {
        switch (action) {
            case 0: {
                Render.loadFont(1, true);
                Render.loadFont(2, true);
                Render.loadFont(4, true);
                final DataInputStream stream = new DataInputStream(Render.openResource("/zcf"));
                try {
                    // A wrong version byte or a short file is reported and ignored, so the fields
                    // read before the failure keep their new values and the rest keep their old
                    // ones.
                    if (stream.readByte() != 1) {
                        throw new IOException("Bad file version!");
                    }
                    HG.levelCount = stream.readByte();
                    HG.boardWidth = stream.readInt();
                    HG.boardHeight = stream.readInt();
                    HG.hardMode = (stream.readByte() != 0);
                    HG.timedMode = (stream.readByte() != 0);
                    // Entry layout: a short id followed by three bytes per entry, in the order
                    // levelIds then levelEntries.
                    final byte count = stream.readByte();
                    HG.levelIds = new int[count];
                    HG.levelEntries = new byte[count][3];
                    for (int i = 0; i < count; ++i) {
                        HG.levelIds[i] = stream.readShort();
                        HG.levelEntries[i][0] = stream.readByte();
                        HG.levelEntries[i][1] = stream.readByte();
                        HG.levelEntries[i][2] = stream.readByte();
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                finally {
                    try {
                        stream.close();
                    }
                    catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
                // Copies the 16 template rows of 10 values into bytes, with -1 entries kept as
                // padding.
                HG.tileGrid = new byte[16][10];
                for (int j = 0; j < HG.tileGrid.length; ++j) {
                    for (int k = 0; k < 10; ++k) {
                        HG.tileGrid[j][k] = (byte)HG.levelTemplates[j][k];
                    }
                }
                HG.unlockedLevels = getSaveByte(10);
                Viewport.currentLevel = getSaveByte(9);
                Layout.layoutRegions();
                break;
            }
            case 1: {
                Control.loadResources();
                break;
            }
        }
        // Always returns -1, whichever data set was loaded.
        return -1;
    }
    
    public static void resetLevel(final int action) {
        switch (action) {
            case 0: {
                Layout.updateVisibility();
                break;
            }
        }
    }
    
    private static void paintLoading(final Graphics graphics, final int action, final int progress) {
        // Bar width is two thirds of the screen width. For example, a width of 240 gives a
        // 160-pixel bar starting at x = 40, and 50% progress fills 80 pixels.
        final int barWidth = (Render.width << 1) / 3;
        final int barX = (Render.width - barWidth) / 2;
        final int filled = barWidth * progress / 100;
        switch (action) {
            default: {
                // Any action other than 0 and 1 draws text 81 centred and then falls through to
                // case 1's break.
                Render.clearScreen(graphics, Render.getColor(29));
                final int lineHeight = Render.getLineHeight(1);
                final int textY = (Render.height + lineHeight / 2) / 2;
                final String text = Render.getText(81);
                Render.drawString(graphics, Render.width / 2, textY, text, 1, 17, 0, Render.getColor(27), Render.getColor(28));
            }
            case 1: {
                break;
            }
            case 0: {
                final Image splash = HG.splashImage;
                Render.clearScreen(graphics, 16777215);
                graphics.drawImage(splash, Render.width / 2, Render.height / 2, 3);
                // Case 0 places the bar 10 pixels below the centred splash image, with the text 10
                // pixels below the bar's top.
                final int barY = (Render.height + splash.getHeight()) / 2 + 10;
                graphics.setColor(6916527);
                graphics.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                graphics.fillRect(barX, barY, filled, 5);
                try {
                    final String text = Render.getText(81);
                    Render.drawString(graphics, Render.width / 2, barY + 5 + 5, text, 1, 17, 0, 6916527, 6916527);
                }
                catch (Exception ex) {
                    break;
                }
                break;
            }
        }
    }
    
    public static int getLevelCount() {
        // Both getters return 0 until loadGameData has read the level list.
        return (HG.levelIds == null) ? 0 : HG.levelIds.length;
    }
    
    public static int getLevelId(final int index) {
        return (HG.levelIds == null) ? 0 : HG.levelIds[index];
    }
    
    public static void saveUnlockedLevels(final int level) {
        setSaveByte(9, level);
        writeSave();
        // levelUnlocked stays true while the stored value is below levelCount; screen 7 reads it
        // to push Control(22).
        HG.levelUnlocked = (level < HG.levelCount);
    }
    
    public static int loadUnlockedLevels() {
        return getSaveByte(9);
    }
    
    private static void paintScreen(final Graphics graphics) {
        switch (HG.screen) {
            case 0:
            case 1: {
                Render.clearScreen(graphics, Render.getColor(29));
                graphics.setClip(0, 0, Render.width, Render.height);
                break;
            }
            case 7: {
                Control.paintBackdrop(graphics);
                Control.setOffset(0);
                final int baseHeight = Control.getBaseHeight();
                // Half of the offset moves the board and the title down together.
                final int offset = Control.getBaseY(baseHeight) - baseHeight / 2;
                if (Control.layerOneVisible) {
                    Control.paintLayerOne(graphics);
                }
                if (Control.layerTwoVisible) {
                    Control.paintLayerTwo(graphics);
                }
                Control.paintScene(graphics, true, false);
                Viewport.paintBoardAt(graphics, 0, offset / 2);
                if (HG.mainScreen != 2) {
                    // the title appears once the menu has been shown for a moment
                    if (HG.menuFrames > 10) {
                        if (HG.titleLayout == null) {
                            final int gap = Render.height / 32;
                            // For example a height of 320, a 200-pixel board, 20-pixel lines, gap
                            // = 10 and offset = 0 give a title y of 30; a negative result is replaced by
                            // the board's top margin or 0.
                            int titleY = (Render.height - HG.boardHeight) / 2 - Render.getLineHeight(0) - gap + offset / 2;
                            if (titleY < 0) {
                                titleY = Math.max(0, (Render.height - HG.boardHeight) / 2);
                            }
                            HG.titleLayout = Render.layoutText(HG.titleLayout, Render.getText(99), 0, (Render.width - HG.boardWidth) / 2, titleY, HG.boardWidth, Render.getLineHeight(0) + gap, 3, 1, Render.getColor(10), Render.getColor(11));
                        }
                        Render.drawTextLayout(graphics, HG.titleLayout, Render.getText(99), 0);
                        Render.resetClip(graphics);
                    }
                    else {
                        HG.titleLayout = null;
                    }
                }
                paintOverlay(graphics);
                break;
            }
            case 2: {
                Control.paintBackdrop(graphics);
                Control.setOffset(0);
                final int baseHeight = Control.getBaseHeight();
                final int offset = Control.getBaseY(baseHeight) - baseHeight / 2;
                if (Control.layerOneVisible) {
                    Control.paintLayerOne(graphics);
                }
                if (Control.layerTwoVisible) {
                    Control.paintLayerTwo(graphics);
                }
                Control.paintScene(graphics, false, false);
                Viewport.paintBoardAt(graphics, 0, offset / 2);
                if (Viewport.redrawNeeded) {
                    Viewport.paintTray(graphics);
                    break;
                }
                break;
            }
            case 3: {
                Render.clearScreen(graphics, Render.getColor(29));
                if (Viewport.inputActive) {
                    Viewport.paintBoard(graphics);
                    Layout.drawIfVisible(graphics, 0, 0, 6, 0);
                    Layout.drawIfVisible(graphics, 0, Layout.tabBottomY, 6, 1);
                    paintOverlay(graphics);
                    Viewport.paintTrayAt(graphics, HG.dragX, HG.dragY);
                    TimeDisplay.drawTime(graphics);
                    break;
                }
                // Until the viewport accepts input, screens 3 and 4 show the loading text through
                // the default case of paintLoading.
                paintLoading(graphics, 2, 0);
                break;
            }
            case 4: {
                Render.clearScreen(graphics, Render.getColor(29));
                if (Viewport.inputActive) {
                    Viewport.paintBoard(graphics);
                    Layout.drawIfVisible(graphics, 0, 0, 6, 0);
                    Layout.drawIfVisible(graphics, 0, Layout.tabBottomY, 6, 1);
                    Viewport.paintCursor(graphics);
                    // blinks the misplaced tiles one after another
                    if (HG.hintAvailable && HG.hintCells > 0) {
                        // Blinking begins after 2 seconds and shows the hint on every even
                        // half-second. For example, with 3 misplaced cells, 3000 ms gives phase 6
                        // and cell 0, and 4000 ms gives phase 8 and cell 1.
                        final int phase = (HG.time - HG.hintStartTime) / 500;
                        if (phase > 3 && (phase & 1) == 0) {
                            final int cell = phase / 2 % HG.hintCells;
                            if (HG.hintIndex != cell || HG.hintImage == null) {
                                int count = 0;
                                int k = 0;
                                for (int i = 0; i < Viewport.rows; ++i) {
                                    for (int j = 0; j < Viewport.cols; ++j) {
                                        // A cell is misplaced when its value differs from row *
                                        // cols + col, the same test that updateHints uses to count
                                        // them.
                                        if (Viewport.placed[j][i] != k) {
                                            if (count == cell) {
                                                HG.hintIndex = cell;
                                                HG.hintColumn = j;
                                                HG.hintRow = i;
                                            }
                                            ++count;
                                        }
                                        ++k;
                                    }
                                }
                                final int tileX = Viewport.placed[HG.hintColumn][HG.hintRow] % Viewport.cols;
                                final int tileY = Viewport.placed[HG.hintColumn][HG.hintRow] / Viewport.cols;
                                Viewport.extractTile(Viewport.getTileType(tileX, tileY), tileX, tileY);
                                final int color = Render.getColor(34);
                                final byte[] pixels = Viewport.tilePixels;
                                final int width = Viewport.tileDrawW;
                                final int height = Viewport.tileDrawH;
                                // Builds a partly transparent mask in colour 34 over the tile's
                                // zero pixels and leaves its other pixels fully transparent; the
                                // image is rebuilt only when the blinking cell changes.
                                final int[] argb = new int[height * width];
                                int p = 0;
                                for (int y = 0; y < height; ++y) {
                                    for (int x = 0; x < width; ++x) {
                                        if (pixels[x + y * width] != 0) {
                                            argb[p] = 0;
                                        }
                                        else {
                                            argb[p] = (0x99000000 | color);
                                        }
                                        ++p;
                                    }
                                }
                                HG.hintImage = Image.createRGBImage(argb, Viewport.tileDrawW, Viewport.tileDrawH, true);
                            }
                            if (HG.hintImage != null) {
                                final byte tileType2 = Viewport.getTileType(Viewport.placed[HG.hintColumn][HG.hintRow] % Viewport.cols, Viewport.placed[HG.hintColumn][HG.hintRow] / Viewport.cols);
                                // The mask is shifted back by the tile type's border offsets so it
                                // lines up with the bordered tile; anchor 20 places its top left
                                // corner at the point.
                                final int drawX = Viewport.boardX + HG.hintColumn * Viewport.tileWidth - Viewport.getTileX(tileType2) * Viewport.borderSize;
                                final int drawY = Viewport.boardY + HG.hintRow * Viewport.tileHeight - Viewport.getTileY(tileType2) * Viewport.borderSize;
                                graphics.drawImage(HG.hintImage, drawX, drawY, 20);
                            }
                            else {
                                graphics.setColor(Render.getColor(34));
                                graphics.fillRect(Viewport.boardX + HG.hintColumn * Viewport.tileWidth, Viewport.boardY + HG.hintRow * Viewport.tileHeight, Viewport.tileWidth, Viewport.tileHeight);
                            }
                        }
                        else {
                            // Hidden phases drop the mask, so the next visible phase rebuilds it
                            // for the new cell.
                            HG.hintImage = null;
                            HG.hintIndex = -1;
                        }
                    }
                    paintOverlay(graphics);
                    if (Viewport.redrawNeeded) {
                        Viewport.paintTrayAt(graphics, HG.dragX, HG.dragY);
                    }
                    TimeDisplay.drawTime(graphics);
                    break;
                }
                paintLoading(graphics, 2, 0);
                break;
            }
        }
    }
    
    private static void paintOverlay(final Graphics graphics) {
        // Icons sit one third of image 5's width plus one pixel in from the edge: bottom left on
        // screen 7, and bottom right, raised by one cell span, on screens 3 and 4.
        final int inset = 1 + Render.getImageWidth(5) / 3;
        int leftIcon = -1;
        int rightIcon = -1;
        switch (HG.screen) {
            case 3:
            case 4: {
                rightIcon = 5;
                break;
            }
            case 7: {
                leftIcon = 0;
                break;
            }
        }
        if (leftIcon != -1) {
            Render.drawIcon(graphics, inset, Render.height - 1, 5, 0);
        }
        if (rightIcon != -1) {
            final int iconY = Render.height - 1 - Viewport.cellSpanY;
            Render.drawIcon(graphics, Render.width - Render.getImageWidth(5) - inset, iconY, 5, 5);
        }
    }
    
    public static void updateHints() {
        // Hints exist only when every tile is placed; the blink timer restarts and the misplaced
        // cells are counted again on each call.
        if (HG.hintAvailable = Viewport.allPlaced()) {
            HG.hintStartTime = HG.time;
            HG.hintCells = 0;
            int expected = 0;
            for (int i = 0; i < Viewport.rows; ++i) {
                for (int j = 0; j < Viewport.cols; ++j) {
                    if (Viewport.placed[j][i] != expected) {
                        ++HG.hintCells;
                    }
                    ++expected;
                }
            }
        }
        else {
            // Clearing the start time and mask stops any blink still running.
            HG.hintStartTime = 0;
            HG.hintImage = null;
            HG.hintIndex = -1;
        }
    }
    
    static {
        final int[] extraKeyCodes = { 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 };
        HG.titleLayout = null;
        HG.menuFrames = 0;
        HG.boardTouched = false;
        HG.dragX = 0;
        HG.dragY = 0;
        HG.dragStepX = 0;
        HG.dragSteps = 0;
        HG.dragModeScroll = 1;
        HG.dragModePiece = 2;
        HG.dragModeTap = 3;
        HG.dragMode = 0;
        HG.heldKeys = 0;
        HG.pressedKeys = 0;
        HG.releasedKeys = 0;
        HG.activeActions = 0;
        HG.previousActions = 0;
        HG.pointerEvent = 0;
        HG.pointerX = 0;
        HG.pointerY = 0;
        HG.lastPointerEvent = 0;
        HG.prevPointerX = 0;
        HG.prevPointerY = 0;
        HG.lastTapTime = 0;
        // Copied as bytes into tileGrid by loadGameData; -1 entries pad rows that are shorter than
        // 10.
        HG.levelTemplates = new int[][] { { 0, 0, 3, 3, 1, 2, 2, 3, -1, -1 }, { 0, 1, 3, 4, 2, 1, 0, 2, 3, -1 }, { 0, 0, 4, 3, 1, 4, 2, 6, -1, -1 }, { 0, 1, 4, 4, 2, 2, 0, 2, 6, -1 }, { 0, 0, 3, 4, 1, 2, 2, 0, 4, -1 }, { 0, 1, 3, 5, 2, 1, 0, 2, 0, 4 }, { 0, 0, 4, 4, 1, 4, 2, 0, 8, -1 }, { 0, 1, 4, 5, 2, 2, 0, 2, 0, 8 }, { 1, 0, 4, 3, 1, 5, 3, 7, -1, -1 }, { 1, 1, 4, 4, 2, 3, 1, 3, 7, -1 }, { 1, 0, 5, 3, 1, 2, 0, 3, -1, -1 }, { 1, 1, 5, 4, 2, 1, 0, 0, 3, -1 }, { 1, 0, 4, 4, 1, 5, 3, 1, 9, -1 }, { 1, 1, 4, 5, 2, 3, 1, 3, 1, 9 }, { 1, 0, 5, 4, 1, 2, 0, 0, 4, -1 }, { 1, 1, 5, 5, 2, 1, 0, 0, 0, 4 } };
        // pairs of key code and key index
        HG.keyCodes = new int[] { -6, 50, -7, 51, -1, 37, -3, 35, -4, 36, -2, 34, -5, 33, 48, 38, 49, 39, 50, 40, 51, 41, 52, 42, 53, 43, 54, 44, 55, 45, 56, 46, 57, 47, 42, 49, 35, 48 };
        // action, repeat flags, last press time, then the key codes bound to the action
        HG.keyBindings = new int[][] { { 0, 1, 0, -5, -7, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 }, { 1, 1, 0, 48 }, { 2, 3, 0, -1, 50 }, { 3, 3, 0, -3, 52 }, { 4, 3, 0, -4, 54 }, { 5, 3, 0, -2, 56 }, { 6, 1, 0, -5, 53 }, { 7, 1, 0, -6 }, { 8, 1, 0, -7 }, { 9, 1, 0, 48 }, { 10, 1, 0, 49 }, { 11, 1, 0, 50 }, { 12, 1, 0, 51 }, { 13, 1, 0, 52 }, { 14, 1, 0, 53 }, { 15, 1, 0, 54 }, { 16, 1, 0, 55 }, { 17, 1, 0, 56 }, { 18, 1, 0, 57 }, { 19, 1, 0, 42 }, { 20, 1, 0, 35 } };
        // Rows of text ids that buildHelpText joins into one help line.
        HG.helpTextIds = new int[][] { { 32, 40, 42, 44, 46 }, { 33, 43 }, { 51 }, { 38 }, { 48 }, { 49 }, { 50 }, { 35, 42 }, { 36, 44 } };
        HG.instance = null;
        HG.time = 0;
        HG.transitionDirection = 0;
        HG.transitionCommand = -1;
        HG.transitionStep = 0;
        HG.transitionLength = 0;
        HG.stack = new Control[2];
        HG.stackBase = -1;
        HG.stackTop = -1;
        HG.errorState = -1;
        HG.saveData = null;
        HG.saveBackup = null;
    }
}
