package hidden;

import hidden.hardware.input.InputManager;

/**
 * Stand-in for the hidden framework's input manager access, which only a system build can
 * compile against: hands out an InputManager that goes to the platform's own.
 */
public final class InputManagerProvider {
    private InputManagerProvider() {
    }

    public static InputManager getInputManager() {
        return new InputManager();
    }
}
