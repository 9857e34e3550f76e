package compat.input;

import android.view.MotionEvent;

/**
 * MotionEvent.setActionButton is a hidden method: it is reached by reflection, and an event stays
 * as it is where it can't be.
 */
public final class ActionButtonCompat {
    private ActionButtonCompat() {
    }

    public static void setActionButton(MotionEvent event, int button) {
        try {
            MotionEvent.class.getMethod("setActionButton", int.class).invoke(event, button);
        } catch (ReflectiveOperationException ignored) {
            // the platform has no action button
        }
    }
}
