package com.galsario.streamer.vdevice;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import compat.input.ActionButtonCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes remote touch, mouse and key input to per-type injectors and applies the display scale to
 * coordinates. None of this state is guarded by a lock.
 */
public final class InputDispatcher {
    private static final Logger logger = LoggerFactory.getLogger("ST-Input");

    /**
     * Shared by all instances. It is used only to turn Unicode code points into key event
     * sequences.
     */
    private static final KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    /**
     * One modifier and repeat state is shared by the key and mouse injectors, so mouse events
     * carry the keyboard's current meta state.
     */
    private final KeyState keyState = new KeyState();

    /**
     * Indexed by pointer type: 1 touch, 2 key, 3 mouse, 4 key again. Slot 0 stays null, so type 0
     * and any value outside 0..4 are rejected with a log.
     */
    private final InjectorBase[] injectors = new InjectorBase[5];

    public InputDispatcher() {
        injectors[1] = new TouchInjector(logger);
        injectors[3] = new MouseInjector(keyState);
        injectors[2] = new KeyInjector(logger, keyState);
        // Type 4 uses the very same KeyInjector, so both types share one modifier and repeat
        // state.
        injectors[4] = injectors[2];
        // Defaults are installed after every slot is filled. This gives each injector a non-null
        // sink and the key injector a non-null reboot handler.
        setEventSink(null);
        setRebootHandler(null);
    }

    /**
     * Logs and returns null for an out-of-range or empty slot. Callers then drop the event.
     */
    private InjectorBase injectorFor(final int pointerType) {
        if (pointerType < 0 || pointerType >= injectors.length || injectors[pointerType] == null) {
            logger.error("unsupported pointer type: " + pointerType);
            return null;
        }
        return injectors[pointerType];
    }

    void injectTouch(final int pointerType, final int action, final long downTime, final int x, final int y, final int id) {
        final InjectorBase injector = injectorFor(pointerType);
        if (injector == null) {
            return;
        }
        // The scale is port/land from setDisplayConfig. For example, 1080/1920 = 0.5625 turns x =
        // 1000 into 563 (562.5 rounded half up).
        final int px = Math.round(this.scaleX * x);
        final int py = Math.round(this.scaleY * y);
        injector.injectPointer(action, downTime, px, py, id);
    }

    void injectKey(final int pointerType, final int action, final long eventTime, final int scanCode) {
        final InjectorBase injector = injectorFor(pointerType);
        if (injector == null) {
            return;
        }
        injector.injectKey(action, eventTime, scanCode);
    }

    void injectRelative(final int pointerType, final int action, final long eventTime, final int dx, final int dy) {
        final InjectorBase injector = injectorFor(pointerType);
        if (injector == null) {
            return;
        }
        // Deltas are scaled like absolute positions, so a relative move covers the same fraction
        // of the screen.
        final int px = Math.round(this.scaleX * dx);
        final int py = Math.round(this.scaleY * dy);
        injector.injectRelative(action, eventTime, px, py);
    }

    /**
     * landWidth and landHeight must be nonzero. Float division by zero gives an infinite or NaN
     * scale, which Math.round maps to an extreme int or 0. displayId is not used. Both scales are
     * 1 until the first call.
     */
    public void setDisplayConfig(final int portWidth, final int portHeight,
                                 final int landWidth, final int landHeight, final int displayId) {
        this.scaleX = (float) portWidth / landWidth;
        this.scaleY = (float) portHeight / landHeight;
        logger.info("input display config: {}x{} -> {}x{} scale: {}x{}",
                landWidth, landHeight, portWidth, portHeight, this.scaleX, this.scaleY);
    }

    /**
     * Null restores the default sink, which recycles motion events and drops key events. Slot 4
     * aliases slot 2, so that injector is simply set twice.
     */
    public void setEventSink(final EventSink eventSink) {
        EventSink real_sink = eventSink != null ? eventSink : defaultSink;

        for (InjectorBase injector: this.injectors) {
            if (injector != null) {
                injector.setSink(real_sink);
            }
        }
        logger.info("input event sink update: scale=({},{}) ", this.scaleX, this.scaleY);
    }

    /**
     * Null restores a handler whose reboot does nothing. The cast holds because slot 2 is always
     * the KeyInjector made in the constructor.
     */
    public void setRebootHandler(final RebootHandler handler) {
        RebootHandler safeHandler = handler != null ? handler : defaultRebootHandler;
        ((KeyInjector) injectors[2]).setRebootHandler(safeHandler);
    }

    /**
     * Static fields are initialized when the class loads, before any constructor runs. So the
     * defaults already exist when the constructor calls the setters.
     */
    private static final EventSink defaultSink = new EventSink() { };
    private static final RebootHandler defaultRebootHandler = new RebootHandler() { };

    /**
     * Mutable keyboard state. lastKeyCode drives repeat counting, flags holds KeyEvent meta bits,
     * and repeatCount belongs to the key currently held.
     */
    private static final class KeyState {
        /**
         * Marks that no key is held. KeyCharacterMap.VIRTUAL_KEYBOARD is -1, which no key code
         * uses.
         */
        public static final int NO_KEY = KeyCharacterMap.VIRTUAL_KEYBOARD;

        public int lastKeyCode;
        public int flags;
        public int repeatCount;

        KeyState() {
            this.lastKeyCode = NO_KEY;
        }
    }

    /**
     * Turns key codes into KeyEvents while tracking modifier and lock state. Codes with the high
     * word set go to the reboot handler instead.
     */
    private static class KeyInjector extends InjectorBase {
        private final Logger logger;
        private final KeyState keyState;

        private RebootHandler rebootHandler;

        protected KeyInjector(final Logger logger, final KeyState keyState) {
            this.logger = logger;
            this.keyState = keyState;
        }

        private void addFlags(final int flags) {
            this.keyState.flags |= flags;
        }

        /**
         * Lock keys flip their lock bit on release only. One press and release toggles once, and
         * repeated downs of a held key do not toggle at all.
         */
        private void updateModifierState(final int action, final int scanCode) {
            if (KeyEvent.ACTION_UP != action) {
                return;
            }
            int shift = 0;
            switch (scanCode) {
                case 143: // KEYCODE_NUM_LOCK
                    shift = KeyEvent.META_NUM_LOCK_ON;
                    break;
                case 115: // KEYCODE_CAPS_LOCK
                    shift = KeyEvent.META_CAPS_LOCK_ON;
                    break;
                case 116: // KEYCODE_SCROLL_LOCK
                    shift = KeyEvent.META_SCROLL_LOCK_ON;
                    break;
                default:
                    return;
            }
            toggleFlags(shift);
        }

        /**
         * Down sets the side bit and the combined bit. Up clears the side bit, and clears the
         * combined bit only when neither side is still held. SYM and FUNCTION have no combined bit
         * and an empty mask, so only their own bit changes.
         */
        private void updateKeyModifiers(final int action, final int scanCode) {
            int shift = 0;
            // combined modifier flag, cleared on release once neither side is held
            int state = 0;
            int mask = 0;
            switch (scanCode) {
                case 58: // KEYCODE_ALT_RIGHT
                    shift = KeyEvent.META_ALT_RIGHT_ON;
                    state = KeyEvent.META_ALT_ON;
                    mask = KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON;
                    break;
                case 63: // KEYCODE_SYM
                    shift = KeyEvent.META_SYM_ON;
                    break;
                case 113: // KEYCODE_CTRL_LEFT
                    shift = KeyEvent.META_CTRL_LEFT_ON;
                    state = KeyEvent.META_CTRL_ON;
                    mask = KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON;
                    break;
                case 114: // KEYCODE_CTRL_RIGHT
                    shift = KeyEvent.META_CTRL_RIGHT_ON;
                    state = KeyEvent.META_CTRL_ON;
                    mask = KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON;
                    break;
                case 117: // KEYCODE_META_LEFT
                    shift = KeyEvent.META_META_LEFT_ON;
                    state = KeyEvent.META_META_ON;
                    mask = KeyEvent.META_META_LEFT_ON | KeyEvent.META_META_RIGHT_ON;
                    break;
                case 118: // KEYCODE_META_RIGHT
                    shift = KeyEvent.META_META_RIGHT_ON;
                    state = KeyEvent.META_META_ON;
                    mask = KeyEvent.META_META_LEFT_ON | KeyEvent.META_META_RIGHT_ON;
                    break;
                case 119: // KEYCODE_FUNCTION
                    shift = KeyEvent.META_FUNCTION_ON;
                    break;
                case 59: // KEYCODE_SHIFT_LEFT
                    shift = KeyEvent.META_SHIFT_LEFT_ON;
                    state = KeyEvent.META_SHIFT_ON;
                    mask = KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
                    break;
                case 60: // KEYCODE_SHIFT_RIGHT
                    shift = KeyEvent.META_SHIFT_RIGHT_ON;
                    state = KeyEvent.META_SHIFT_ON;
                    mask = KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
                    break;
                case 57: // KEYCODE_ALT_LEFT
                    shift = KeyEvent.META_ALT_LEFT_ON;
                    state = KeyEvent.META_ALT_ON;
                    mask = KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON;
                    break;
                default:
                    return;
            }
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    addFlags(shift | state);
                    break;
                case KeyEvent.ACTION_UP:
                    clearFlags(shift);
                    // Example: left shift down, right shift down, left shift up leaves
                    // SHIFT_RIGHT_ON set, so SHIFT_ON stays on.
                    if ((this.keyState.flags & mask) == 0) {
                        clearFlags(state);
                    }
                    break;
            }
        }

        private void clearFlags(final int flags) {
            this.keyState.flags &= ~flags;
        }

        /**
         * Every action on the one handled code calls reboot, including a release. Handler
         * exceptions are logged and swallowed, and any other code is only logged.
         */
        private void handleReboot(final int action, final long eventTime, final int scanCode) {
            switch (scanCode) {
                case 786481:
                    try {
                        this.rebootHandler.reboot();
                    } catch (Exception e) {
                        logger.error("reboot failure", e);
                    }
                    break;
                default:
                    logger.error("unsupported hid scan code: " + scanCode);
            }
        }

        /**
         * Modifier state is updated before the event is built. A modifier's own down event
         * therefore already carries its bit, and its up event no longer does.
         */
        private void dispatchKey(final int action, final long eventTime, final int scanCode) {
            updateKeyModifiers(action, scanCode);
            updateModifierState(action, scanCode);
            // The scanCode argument is used as the Android key code. The hardware scan code field
            // stays 0 and the down time is -1.
            final KeyEvent event = new KeyEvent(-1, eventTime, action, scanCode, keyState.repeatCount,
                    keyState.flags, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 8, InputDevice.SOURCE_KEYBOARD);
            this.sink.sendKey(event);
        }

        /**
         * Repeated downs of the same code without an up count as auto-repeat, numbered 0, 1, 2 and
         * so on. Any other code restarts the count at 0.
         */
        private void keyDown(final long eventTime, final int scanCode) {
            if (this.keyState.lastKeyCode != scanCode) {
                this.keyState.repeatCount = 0;
                this.keyState.lastKeyCode = scanCode;
            } else {
                this.keyState.repeatCount++;
            }
            dispatchKey(KeyEvent.ACTION_DOWN, eventTime, scanCode);
        }

        /**
         * An up always ends the repeat run, even for a code other than the last one pressed.
         */
        private void keyUp(final long eventTime, final int scanCode) {
            this.keyState.repeatCount = 0;
            this.keyState.lastKeyCode = KeyState.NO_KEY;
            dispatchKey(KeyEvent.ACTION_UP, eventTime, scanCode);
        }

        /**
         * Character.toChars throws IllegalArgumentException for a negative or out-of-range code
         * point. The mapped events are sent exactly as the key character map produces them and
         * bypass keyState, so held modifiers and repeat counts do not apply.
         */
        private void injectCodePoint(final long eventTime, final int codePoint) {
            char[] chars = Character.toChars(codePoint);
            KeyEvent[] events = keyCharacterMap.getEvents(chars);
            // getEvents returns null when the virtual keyboard cannot type the characters.
            if (null == events) {
                logger.error("unable to map code point: " + codePoint);
                return;
            }
            for (KeyEvent event : events) {
                this.sink.sendKey(event);
            }
        }

        public void setRebootHandler(final RebootHandler handler) {
            this.rebootHandler = handler;
        }

        /**
         * Flips only the bits in flags and leaves the rest alone. For example, state 0b0110
         * toggled with 0b0100 gives 0b0010, and toggling again gives 0b0110.
         */
        private void toggleFlags(final int flags) {
            int obits = this.keyState.flags;
            int bits = obits;
            bits ^= flags;
            bits &= flags;
            obits &= ~flags;
            obits |= bits;
            this.keyState.flags = obits;
        }

        @Override
        protected void injectKey(final int eventAction, final long eventTime, final int scanCode) {
            // High-word codes are handled before the action is read, so the action value never
            // affects them.
            if (AudioFlags.isHighWordSet(scanCode)) {
                handleReboot(eventAction, eventTime, scanCode);
                return;
            }
            // Actions are 0 down, 2 up, 3 code point, and 4 press then release. Action 1 and any
            // other value are ignored.
            switch (eventAction) {
                case 0:
                    keyDown(eventTime, scanCode);
                    break;
                case 2:
                    keyUp(eventTime, scanCode);
                    break;
                case 3: // unicode code point
                    injectCodePoint(eventTime, scanCode);
                    break;
                case 4: // press and release
                    keyDown(eventTime, scanCode);
                    keyUp(eventTime, scanCode);
                    break;
            }
        }
    }

    /**
     * Single-pointer mouse that keeps the last position and the held buttons. On API 23 and later
     * it also emits separate button press and release events.
     */
    private static class MouseInjector extends InjectorBase {
        /**
         * Shared by every event: one pointer with id 0 and the mouse tool type.
         */
        private final static MotionEvent.PointerProperties[] POINTER_PROPERTIES = {
                new MotionEvent.PointerProperties()
        };
        static {
            POINTER_PROPERTIES[0].id = 0;
            POINTER_PROPERTIES[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        }

        private final KeyState keyState;

        /**
         * Set only when the first button goes down. A second button reuses it.
         */
        private long downTime;
        private int lastX;
        private int lastY;
        private int buttonState;

        public MouseInjector(final KeyState keyState) {
            this.keyState = keyState;
        }

        private MotionEvent.PointerCoords[] buildCoords() {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = lastX;
            coords.y = lastY;
            return new MotionEvent.PointerCoords[] { coords };
        }

        private boolean hasButtons() {
            return this.buttonState != 0;
        }

        private void setButton(final int button, final boolean down) {
            final int buttonBit = buttonToState(button);
            if (down) {
                this.buttonState |= buttonBit;
            } else {
                this.buttonState &= ~buttonBit;
            }
        }

        /**
         * Button numbers 0, 1 and 2 map to primary, back and tertiary. Other values map to 0,
         * which changes no state and sets no action button.
         */
        private static int buttonToState(final int button) {
            switch (button) {
                case 0:
                    return MotionEvent.BUTTON_PRIMARY;
                case 1:
                    return MotionEvent.BUTTON_BACK;
                case 2:
                    return MotionEvent.BUTTON_TERTIARY;
                default:
                    return 0;
            }
        }

        /**
         * Actions are 0 down, 1 hover or move, 2 up, and 5 wheel. Any other value returns before
         * an event is made, although the position has already been stored.
         */
        @Override
        protected void injectPointer(final int eventAction, final long eventTime, final int x, final int y, final int button) {
            int action = 0;
            int eventButton = 0;

            // a wheel event carries scroll deltas, not a position
            if (eventAction != 5) {
                this.lastX = x;
                this.lastY = y;
            }

            MotionEvent.PointerCoords[] coords = buildCoords();

            switch (eventAction) {
                case 5: // wheel scroll
                    if (y != 0) {
                        // Only the sign is used, one step per event, and a positive y gives
                        // VSCROLL -1. Vertical wins when both deltas are nonzero. Zero deltas
                        // still send a scroll, with no axis value.
                        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, y > 0 ? -1.0f : 1.0f);
                    } else if (x != 0) {
                        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, x > 0 ? -1.0f : 1.0f);
                    }
                    action = MotionEvent.ACTION_SCROLL;
                    break;
                case 1: // hover
                    // A hover becomes a drag while any button is held.
                    action = hasButtons() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE;
                    break;
                case 0: // down
                    action = MotionEvent.ACTION_DOWN;
                    eventButton = buttonToState(button);
                    // Keeps the first press's down time while other buttons stay held.
                    if (0 == this.buttonState) {
                        this.downTime = eventTime;
                    }
                    setButton(button, true);
                    break;
                case 2: // up
                    // The bit is cleared first so the check below sees only buttons still held. If
                    // another button is still held, the release becomes a move.
                    setButton(button, false);
                    action = hasButtons() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                    eventButton = buttonToState(button);
                    break;
                default:
                    return;
            }

            // Before API 23 there is no ACTION_BUTTON_PRESS or ACTION_BUTTON_RELEASE, so each
            // input becomes one event. A failure to set the action button is logged and the event
            // is still sent.
            if (Build.VERSION.SDK_INT < 23) {
                MotionEvent event = MotionEvent.obtain(
                        downTime, eventTime, action, 1, POINTER_PROPERTIES, coords,
                        keyState.flags, this.buttonState, 0.0f, 0.0f, 8, 0, InputDevice.SOURCE_MOUSE, 0);
                if (eventButton != 0) {
                    try {
                        ActionButtonCompat.setActionButton(event, eventButton);
                    } catch (Throwable throwable) {
                        logger.error("Failed to set action button, error:{}", throwable.toString());
                    }
                }
                // The sink takes the event; the base sink recycles it.
                this.sink.sendMotion(event);
                return;
            }

            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_HOVER_MOVE: {
                    MotionEvent event = MotionEvent.obtain(
                            downTime, eventTime, action, 1, POINTER_PROPERTIES, coords,
                            keyState.flags, this.buttonState, 0.0f, 0.0f, 8, 0, InputDevice.SOURCE_MOUSE, 0);
                    if (eventButton != 0) {
                        try {
                            ActionButtonCompat.setActionButton(event, eventButton);
                        } catch (Throwable throwable) {
                            logger.error("Failed to set action button, error:{}", throwable.toString());
                        }
                     }
                    this.sink.sendMotion(event);
                    break;
                }
                // Button release goes out before up, with buttonState already cleared. Only the
                // release carries the action button.
                case MotionEvent.ACTION_UP: {
                    MotionEvent event = MotionEvent.obtain(
                            this.downTime, eventTime, MotionEvent.ACTION_BUTTON_RELEASE, 1, POINTER_PROPERTIES, coords,
                            keyState.flags, this.buttonState, 0.0f, 0.0f, 8, 0, InputDevice.SOURCE_MOUSE, 0);
                    if (eventButton != 0) {
                        try {
                            ActionButtonCompat.setActionButton(event, eventButton);
                        } catch (Throwable throwable) {
                            logger.error("Failed to set action button, error:{}", throwable.toString());
                        }
                    }
                    this.sink.sendMotion(event);
                    event = MotionEvent.obtain(
                            downTime, eventTime, action, 1, POINTER_PROPERTIES, coords,
                            keyState.flags, this.buttonState, 0.0f, 0.0f, 8, 0, InputDevice.SOURCE_MOUSE, 0);
                    this.sink.sendMotion(event);
                    break;
                }
                // Down goes out before button press. buttonState already includes the new button
                // in both events.
                case MotionEvent.ACTION_DOWN: {
                    MotionEvent event = MotionEvent.obtain(
                            downTime, eventTime, action, 1, POINTER_PROPERTIES, coords,
                            keyState.flags, this.buttonState, 0.0f, 0.0f, 8, 0, InputDevice.SOURCE_MOUSE, 0);
                    this.sink.sendMotion(event);

                    event = MotionEvent.obtain(
                            downTime, eventTime, MotionEvent.ACTION_BUTTON_PRESS, 1, POINTER_PROPERTIES, coords,
                            keyState.flags, this.buttonState, 0.0f, 0.0f, 8, 0, InputDevice.SOURCE_MOUSE, 0);
                    if (eventButton != 0) {
                        try {
                            ActionButtonCompat.setActionButton(event, eventButton);
                        } catch (Throwable throwable) {
                            logger.error("Failed to set action button, error:{}", throwable.toString());
                        }
                     }
                    this.sink.sendMotion(event);
                    break;
                }
            }
        }

        /**
         * Relative moves accumulate from the last absolute position and pass button 0, so a
         * relative down or up acts on the primary button.
         */
        @Override
        protected void injectRelative(final int eventAction, final long eventTime, final int dx, final int dy) {
            injectPointer(eventAction, eventTime, this.lastX + dx, this.lastY + dy, 0);
        }
    }

    /**
     * Multi-touch injector for up to 16 pointers. Bit i of activePointers is set while pointer id
     * i is down.
     */
    private static class TouchInjector extends InjectorBase {
        private static final int MAX_POINTERS = 16;

        /**
         * Shared across instances; these properties never change after this block.
         */
        private static final PointerProperties[] pointerProperties = new PointerProperties[MAX_POINTERS];
        static {
            for (int i = 0; i < MAX_POINTERS; i++) {
                pointerProperties[i] = new PointerProperties();
                pointerProperties[i].id = i;
                pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            }
        }

        private final Logger logger;
        private final PointerCoords[] pointerCoords = new PointerCoords[MAX_POINTERS];

        private long downTime;
        private int activePointers;

        protected TouchInjector(final Logger logger) {
            for (int i = 0; i < pointerCoords.length; i++) {
                pointerCoords[i] = new PointerCoords();
            }
            this.logger = logger;
        }

        private int pointerCount() {
            return Integer.bitCount(activePointers);
        }

        private boolean isPointerDown(final int index) {
            return (activePointers & (1 << index)) != 0;
        }

        /**
         * Packs active pointers in ascending id order and returns the packed index of the target.
         * For example, with activePointers 0b1010 (ids 1 and 3) and target 3, the entries are ids
         * 1 and 3 and the result is 1. Array length must equal the active bit count. Coords are
         * copied so later updates do not alter a built event.
         */
        private int fillPointers(final PointerCoords[] coords, final PointerProperties[] properties, final int targetPointerIndex) {
            int pointerMask = activePointers;
            int pointerCount = coords.length;
            int targetTouch = 0;
            for (int i = 0; i < pointerCount; i++) {
                int pointer = Integer.numberOfTrailingZeros(pointerMask);
                if (pointer == targetPointerIndex) {
                    targetTouch = i;
                }
                coords[i] = new PointerCoords(pointerCoords[pointer]);
                properties[i] = pointerProperties[pointer];
                pointerMask &= ~(1 << pointer);
            }
            return targetTouch;
        }

        private boolean isSinglePointer(final int pointerIndex) {
            return activePointers == (1 << pointerIndex);
        }

        private void setPointerDown(final int pointerIndex, final boolean down) {
            int mask = 1 << pointerIndex;
            if (down) {
                activePointers |= mask;
            } else {
                activePointers &= ~mask;
            }
        }

        // the pointer index goes into the upper bits of the action
        private static int encodeAction(final int action, final int index) {
            // Example: ACTION_POINTER_DOWN (5) at packed index 1 gives 5 + 256 = 261.
            return action + (index << 8);
        }

        @Override
        protected void injectPointer(final int eventAction, final long eventTime,
                                     final int x, final int y, final int pointerId) {
            // This limit matches MAX_POINTERS and keeps 1 << pointerId within an int.
            if (pointerId < 0 || pointerId >= 16) {
                logger.error("pointer index limit exceeded: " + pointerId);
                return;
            }

            // Stored before the action checks, so an ignored move or up still updates this
            // pointer's last position.
            pointerCoords[pointerId].x = x;
            pointerCoords[pointerId].y = y;

            int action = MotionEvent.ACTION_UP;

            switch (eventAction) {
                case 2: // up
                    // An up or move for a pointer that is not down is dropped.
                    if (!isPointerDown(pointerId)) {
                        return;
                    }
                    action = isSinglePointer(pointerId) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
                    break;
                case 1: // move
                    if (!isPointerDown(pointerId)) {
                        return;
                    }
                    action = MotionEvent.ACTION_MOVE;
                    break;
                case 0: // down
                    // The first finger starts the gesture and sets its down time. A repeated down
                    // for a finger already down is sent as a move.
                    if (0 == activePointers) {
                        this.downTime = eventTime;
                        setPointerDown(pointerId, true);
                        action = MotionEvent.ACTION_DOWN;
                    } else {
                        if (!isPointerDown(pointerId)) {
                            setPointerDown(pointerId, true);
                            action = MotionEvent.ACTION_POINTER_DOWN;
                        } else {
                            action = MotionEvent.ACTION_MOVE;
                        }
                    }
                    break;
                default:
                    return;
            }

            // The lifting pointer is still in the mask here, so it appears in its own UP or
            // POINTER_UP event.
            int pointerCount = pointerCount();
            PointerCoords[] pointerCoords = new PointerCoords[pointerCount];
            PointerProperties[] pointerProperties = new PointerProperties[pointerCount];
            int touchIndex = fillPointers(pointerCoords, pointerProperties, pointerId);

            action = encodeAction(action, touchIndex);
            final MotionEvent event = MotionEvent.obtain(
                    this.downTime, eventTime, action, pointerCount, pointerProperties, pointerCoords,
                    0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

            // The bit is cleared only after the event is built, for the reason above.
            if (2 == eventAction) {
                setPointerDown(pointerId, false);
            }

            // Touch events go through dispatchMotion rather than sendMotion, and the sink takes
            // the event.
            this.sink.dispatchMotion(event);
        }
    }

    /**
     * Every hook defaults to a no-op, so a call of the wrong kind on an injector is silently
     * ignored.
     */
    private static abstract class InjectorBase {
        protected EventSink sink;

        public void setSink(final EventSink eventSink) {
            this.sink = eventSink;
        }

        protected void reset() { }

        protected void injectPointer(final int eventAction, final long eventTime, final int x, final int y, final int pointerId) {}
        protected void injectKey(final int eventAction, final long eventTime, final int scanCode) {}
        protected void injectRelative(final int eventAction, final long eventTime, final int dx, final int dy) {}
    }
}
