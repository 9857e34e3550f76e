package com.galsario.streamer.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import addons.KnoxAddonStandIn;
import addons.ZebraAddonStandIn;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.Point;
import com.galsario.streamer.DeviceHost;
import com.galsario.streamer.encoder.AvcCodecFactory;
import com.galsario.streamer.encoder.EncodeSizeCalculator;
import com.galsario.streamer.vdevice.RemoteAudioSink;
import com.galsario.streamer.vdevice.RemoteVideoSink;
import com.galsario.streamer.vdevice.VirtualDeviceListener;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.shadows.ShadowAudioRecord;
import com.galsario.streamer.vdevice.InputDispatcher;
import com.galsario.streamer.vdevice.InputEventSinkBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The device providers as StreamerService lists them, bound to the add-on stand-ins and to the
 * companion's own host service, and what ProviderManager picks from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApp.class)
public class DeviceProvidersTest {
    static final String KNOX_PACKAGE = "com.galsario.streamer.addon.knox";
    static final String ZEBRA_PACKAGE = "com.galsario.streamer.addon.zebra";

    Application app;
    Handler handler;
    ProviderManager manager;
    KnoxAddonStandIn knox = new KnoxAddonStandIn(540, 960);
    ZebraAddonStandIn zebra = new ZebraAddonStandIn();

    @Before
    public void setUp() {
        Runtime.getRuntime().loadLibrary("streamer-jni");
        app = RuntimeEnvironment.getApplication();
        handler = new Handler(Looper.getMainLooper());
        manager = new ProviderManager(app, handler, new EncodeSizeCalculator());
    }

    /** Installs a service that answers the bind action with the binder. */
    void offer(String packageName, String className, String action, IBinder binder) {
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(component), component, binder);
    }

    void offerCompanion() {
        IBinder host = Robolectric.buildService(PlatformHostService.class).create().get().onBind(new Intent());
        offer(app.getPackageName(), PlatformHostService.class.getName(), PlatformProvider.BIND_ACTION, host);
    }

    void offerKnox() {
        offer(KNOX_PACKAGE, KNOX_PACKAGE + ".AddonService", "com.galsario.streamer.addon.knox.BIND", knox);
    }

    void startProviders(DeviceProvider... providers) {
        manager.setProviders(providers);
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachCapabilityGoesToTheFirstBoundProviderThatHasIt() throws Exception {
        offer(ZEBRA_PACKAGE, ZEBRA_PACKAGE + ".AddonService", "com.galsario.streamer.zebra.BIND", zebra);
        offerCompanion();
        offerKnox();
        manager.setProviders(new ZebraPlatform(app, handler, manager), new PlatformProvider(app, handler, manager),
                new KnoxProvider(app, handler, manager, KNOX_PACKAGE));
        manager.start();
        assertNull("nothing is ready before the services connect", manager.getEventSink());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getEventSink() instanceof RemoteInputHandler);
        assertTrue(manager.getRebootHandler() instanceof DeviceNameControl);
        assertTrue("only the companion has audio", manager.getDisplayInfo() instanceof RemoteSubmixAudio);
    }

    @Test
    public void aProviderThatGoesAwayLeavesItsPlaceToTheNext() {
        offerCompanion();
        offerKnox();
        startProviders(new PlatformProvider(app, handler, manager), new KnoxProvider(app, handler, manager, KNOX_PACKAGE));
        assertTrue(manager.getEventSink() instanceof InputEventHandler);

        ServiceConnection companion = shadowOf(app).getBoundServiceConnections().get(0);
        companion.onServiceDisconnected(new ComponentName(app.getPackageName(), PlatformHostService.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getEventSink() instanceof InputEventDispatcher);
        assertTrue(manager.getRebootHandler() instanceof KnoxSystemControl);
        assertNull(manager.getDisplayInfo());
    }

    @Test
    public void theScreenIsCapturedIntoTheRendererAndItsSizeReported() throws Exception {
        DeviceHost.installAvcEncoder();
        offerKnox();
        startProviders(new KnoxProvider(app, handler, manager, KNOX_PACKAGE));
        manager.setStreamConfig(new AvcCodecFactory());

        VirtualDeviceListener mirror = manager.createMirror(0, 0);
        Point[] sizes = new Point[1];
        mirror.setSizeListener((screen, video) -> sizes[0] = new Point(screen));
        DeviceHost.nativeCall(new RemoteVideoSink(1L, mirror), "start");
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("the add-on captures into the renderer's surface", knox.surface);
        assertEquals(new Point(540, 960), sizes[0]);
    }

    @Test
    public void remoteAudioIsReadFromTheCompanionsSubmix() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        offerCompanion();
        startProviders(new PlatformProvider(app, handler, manager));
        RemoteAudioSink sink = new RemoteAudioSink(1L, manager.getDisplayInfo());

        DeviceHost.nativeCall(sink, "start");
        for (int i = 0; i < 50 && reads.get() < 3; i++) {
            Thread.sleep(20);
        }
        DeviceHost.nativeCall(sink, "stop");
        assertTrue(reads.get() >= 3);
    }

    @Test
    public void remoteTouchKeysAndRebootReachTheSelectedProvider() throws Exception {
        offerKnox();
        startProviders(new KnoxProvider(app, handler, manager, KNOX_PACKAGE));
        InputDispatcher dispatcher = new InputDispatcher();
        dispatcher.setEventSink(manager.getEventSink());
        dispatcher.setRebootHandler(manager.getRebootHandler());
        InputEventSinkBridge bridge = new InputEventSinkBridge(dispatcher);

        DeviceHost.nativeCall(bridge, "configure", 1080, 1920, 540, 960, 0);
        DeviceHost.nativeCall(bridge, "sendAbs", 1, 0, 100L, 100, 200, 0);
        DeviceHost.nativeCall(bridge, "sendAbs", 1, 2, 120L, 100, 200, 0);
        DeviceHost.nativeCall(bridge, "sendKey", 2, 4, 130L, KeyEvent.KEYCODE_A);
        DeviceHost.nativeCall(bridge, "sendKey", 2, 0, 140L, 0xC0031);

        assertEquals(2, knox.touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, knox.touches.get(0).getAction());
        assertEquals(200f, knox.touches.get(0).getX(), 0f);
        assertEquals(400f, knox.touches.get(0).getY(), 0f);
        assertEquals(MotionEvent.ACTION_UP, knox.touches.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_A, knox.keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, knox.keys.get(1).getAction());
        assertEquals(1, knox.reboots.size());
    }
}
