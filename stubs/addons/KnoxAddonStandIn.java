package addons;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.galsario.streamer.addon.knox.bean.CaptureSession;
import com.galsario.streamer.knox.IKnoxProvider;
import com.galsario.streamer.knox.KnoxAddon;
import com.galsario.streamer.knox.KnoxAddonCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Knox add-on service (a separate APK on the Knox SDK): it reports itself
 * supported and licensed, captures at the size it is given, and keeps the input events, surfaces
 * and reboots it is handed.
 */
public class KnoxAddonStandIn extends KnoxAddon.Stub {
    /** The status bits a licensed add-on reports. */
    public static final int READY = 0x2a;

    public final List<MotionEvent> touches = new ArrayList<>();
    public final List<KeyEvent> keys = new ArrayList<>();
    public final List<String> reboots = new ArrayList<>();
    public Surface surface;
    private final int width;
    private final int height;

    public KnoxAddonStandIn(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void registerCallback(KnoxAddonCallback callback) throws android.os.RemoteException {
        callback.onResult(READY, 0);
    }

    @Override
    public void unregisterCallback(KnoxAddonCallback callback) {
    }

    @Override
    public IKnoxProvider getKnoxStatus() {
        return provider;
    }

    private final IKnoxProvider.Stub provider = new IKnoxProvider.Stub() {
        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public void reboot(String reason) {
            reboots.add(reason);
        }

        @Override
        public CaptureSession startCapture(int w, int h) {
            CaptureSession session = new CaptureSession();
            session.width = width;
            session.height = height;
            return session;
        }

        @Override
        public void attachSurface(Surface attached) {
            surface = attached;
        }

        @Override
        public void detachSurface(Surface detached) {
            surface = null;
        }

        @Override
        public void stop() {
        }

        @Override
        public void dispatchTouchEvent(MotionEvent event, boolean sync) {
            touches.add(MotionEvent.obtain(event));
        }

        @Override
        public void dispatchKeyEvent(KeyEvent event, boolean sync) {
            keys.add(new KeyEvent(event));
        }
    };
}
