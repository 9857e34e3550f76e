package com.galsario.streamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device and system around the app, for the start and the tests: the device's Android id
 * and H.264 encoder, and the system's part for the app's own components. A started service gets
 * its onStartCommand, a bound one is created on the first bind and hands over its onBind binder,
 * and an activity the app starts is launched. Run with {@code @Config(shadows =
 * DeviceHost.ServiceBinding.class)}.
 */
public final class DeviceHost {
    private static DeviceHost current;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public DeviceHost() {
        current = this;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4a60");
        installAvcEncoder();
    }

    /** The device's H.264 encoder, which the screen stream is encoded with. */
    public static void installAvcEncoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /**
     * A device its administrator set up: past first-run setup, with the enterprise config file
     * that names the server and the account ("e-mail:password").
     */
    public void provision(String server, String account) throws Exception {
        int colon = account.indexOf(':');
        JSONObject config = new JSONObject()
                .put("default_address", server)
                .put("default_username", account.substring(0, colon))
                .put("default_password", account.substring(colon + 1))
                .put("default_verify", false);
        Files.write(new File(app.getExternalFilesDir(null), BuildConfig.CONFIG_FILE_NAME).toPath(),
                config.toString().getBytes(StandardCharsets.UTF_8));
        ((StreamerApp) app).getPreferences().setFirstRun(false);
    }

    /** Opens the manifest's MAIN/LAUNCHER activity. */
    public Activity launch() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("The manifest's MAIN/LAUNCHER activity is not in the build yet");
        }
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    /**
     * Lets the app run for the given seconds of main-looper time, doing the system's part as it
     * goes, and returns the activity on top.
     */
    public Activity run(Activity shown, long seconds) throws Exception {
        for (long second = 0; second < seconds; second++) {
            startRequestedServices();
            shown = startRequestedActivities(shown);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        startRequestedServices();
        return startRequestedActivities(shown);
    }

    /**
     * Lets the app run until the condition holds, for at most the given seconds of looper time;
     * the network and the app's worker threads run on real time meanwhile.
     */
    public Activity runUntil(Activity shown, BooleanSupplier done, long seconds) throws Exception {
        for (long second = 0; second < seconds * 5 && !done.getAsBoolean(); second++) {
            shown = run(shown, 1);
        }
        return shown;
    }

    /** The app's running service of the class, created if it was not. */
    public <T extends Service> T service(Class<T> type) throws ReflectiveOperationException {
        return type.cast(service(new ComponentName(app, type), new Intent(app, type)).get());
    }

    /** A call of the native core into a Java object, as it makes it: by name, private or not. */
    public static Object nativeCall(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Activity startRequestedActivities(Activity shown) throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        }
        return shown;
    }

    private void startRequestedServices() throws ReflectiveOperationException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                service(intent.getComponent(), intent).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private ServiceController<? extends Service> service(ComponentName component, Intent intent) throws ReflectiveOperationException {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            controller = Robolectric.buildService(type, intent).create();
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    /**
     * The system's part of binding: the app's service the intent names is created on the first
     * bind and its onBind binder goes to the connection.
     */
    @Implements(Instrumentation.class)
    public static class ServiceBinding extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            ComponentName component = intent.getComponent();
            if (current == null || component == null || !component.getPackageName().equals(current.app.getPackageName())) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            try {
                return new ServiceConnectionDataWrapper(component, current.service(component, intent).get().onBind(intent));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The platform's socket factory without certificate checks. Robolectric's TLS provider gives
     * sockets that the platform class can't take, so the JDK's TLS stands in, trusting any chain.
     */
    @Implements(SSLCertificateSocketFactory.class)
    public static class InsecureSocketFactory {
        @Implementation
        protected static SSLSocketFactory getInsecure(int handshakeTimeoutMillis, SSLSessionCache cache) throws GeneralSecurityException {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return tls.getSocketFactory();
        }
    }
}
