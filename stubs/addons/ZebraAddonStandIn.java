package addons;

import android.content.Intent;
import android.view.InputEvent;
import android.view.Surface;

import com.galsario.streamer.addon.remote.IAddonCallback;
import com.galsario.streamer.addon.remote.IRemoteAddon;
import com.galsario.streamer.addon.remote.IRemoteInput;
import com.galsario.streamer.addon.remote.IRemoteVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Zebra add-on service (a separate APK on the Zebra MX SDK): it reports itself
 * ready with video, input and reboot, and keeps what it is handed.
 */
public class ZebraAddonStandIn extends IRemoteAddon.Stub {
    public final List<InputEvent> events = new ArrayList<>();
    public final List<String> reboots = new ArrayList<>();
    public Surface surface;

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public void registerCallback(IAddonCallback callback) throws android.os.RemoteException {
        callback.onStateChanged(1, 1);
    }

    @Override
    public void unregisterCallback(IAddonCallback callback) {
    }

    @Override
    public Intent getConfigIntent() {
        return null;
    }

    @Override
    public List<String> getCapabilities() {
        return Arrays.asList("com.galsario.cap.video", "com.galsario.cap.injectevent", "com.galsario.cap.reboot");
    }

    @Override
    public IRemoteInput getSystemManager() {
        return input;
    }

    @Override
    public IRemoteVideo getVideoSource() {
        return video;
    }

    private final IRemoteInput.Stub input = new IRemoteInput.Stub() {
        @Override
        public int injectInputEvent(InputEvent event, int mode) {
            events.add(event);
            return 0;
        }

        @Override
        public void reboot(String reason) {
            reboots.add(reason);
        }
    };

    private final IRemoteVideo.Stub video = new IRemoteVideo.Stub() {
        @Override
        public void setDisplayProjection(int width, int height) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void setDisplaySurface(Surface displaySurface) {
            surface = displaySurface;
        }
    };
}
