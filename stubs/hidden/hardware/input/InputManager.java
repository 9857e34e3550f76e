package hidden.hardware.input;

import android.view.InputEvent;

/**
 * Stand-in for the hidden android.hardware.input.InputManager API: injects through the
 * platform's own hidden method, which only a system app may call.
 */
public class InputManager {
    public boolean injectInputEvent(InputEvent event, int mode) {
        try {
            Object manager = android.hardware.input.InputManager.class.getMethod("getInstance").invoke(null);
            return (Boolean) manager.getClass().getMethod("injectInputEvent", InputEvent.class, int.class)
                    .invoke(manager, event, mode);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
