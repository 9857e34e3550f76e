package hidden.view;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;

/**
 * Stand-in for the hidden SurfaceControl display calls, which only a system build can reach:
 * a display is a token, and the calls on it change nothing.
 */
public final class SurfaceControl {
    private SurfaceControl() {
    }

    public static IBinder createDisplay(String name, boolean secure) {
        return new Binder();
    }

    public static void destroyDisplay(IBinder display) {
    }

    public static void openTransaction() {
    }

    public static void closeTransaction() {
    }

    public static void setDisplaySurface(IBinder display, Surface surface) {
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
    }

    public static void setDisplayProjection(IBinder display, int orientation, Rect layerStackRect, Rect displayRect) {
    }
}
