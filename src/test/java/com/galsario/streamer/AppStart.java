package com.galsario.streamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import backend.Backend;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The start: runs the app in its host, Robolectric, as a device would. It creates the
 * Application that the manifest names, launches the manifest's MAIN/LAUNCHER activity, does
 * the system's part for the app's own services, lets the main looper run, prints the texts on
 * the screen and writes target/screen.png. Not a test: README's start command runs main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.ServiceBinding.class)
public class AppStart {

    /** How long the app runs before the screen is read, in seconds of the main looper. */
    private static final long RUN_SECONDS = Long.getLong("start.seconds", 10);

    private static AppStart current;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        installAvcEncoder();
        Backend backend = Backend.start(Paths.get(System.getProperty("backend.data", "stubs/backend/backend.json")));
        System.setProperty("braravik.bestatus.url", backend.getUrl() + "/");
        System.out.println("Backend stand-in: " + backend.getUrl());
        String account = System.getProperty("start.account");
        if (account != null && !account.isEmpty()) {
            provision(app, backend.getUrl(), account);
        }
        // A device has an Android id from its first boot.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4a60");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("The manifest's MAIN/LAUNCHER activity is not in the build yet");
        }
        current = this;
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launcher: " + launcher.getName());
        Activity shown = Robolectric.buildActivity(launcher, launch).setup().get();
        for (long second = 0; second < RUN_SECONDS; second++) {
            startRequestedServices(app);
            shown = startRequestedActivities(app, shown);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        View decor = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getName());
        printTexts(decor);
        writeScreenshot(decor, new File("target/screen.png"));
        File log = ((StreamerApp) app).getLogFile();
        if (log.exists()) {
            Files.copy(log.toPath(), Paths.get("target/streamer.log"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Wrote target/streamer.log");
        }
    }

    /** Activities the app started are launched in turn, as the system would; the last one shows. */
    private Activity startRequestedActivities(Application app, Activity shown) throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
        }
        return shown;
    }

    /**
     * A device its administrator set up: past first-run setup, with the enterprise config file
     * that names the server and the account ("e-mail:password").
     */
    private static void provision(Application app, String server, String account) throws Exception {
        int colon = account.indexOf(':');
        JSONObject config = new JSONObject()
                .put("default_address", server)
                .put("default_username", account.substring(0, colon))
                .put("default_password", account.substring(colon + 1))
                .put("default_verify", false);
        Files.write(new File(app.getExternalFilesDir(null), BuildConfig.CONFIG_FILE_NAME).toPath(),
                config.toString().getBytes(StandardCharsets.UTF_8));
        ((StreamerApp) app).getPreferences().setFirstRun(false);
        System.out.println("Provisioned for " + account.substring(0, colon) + " at " + server);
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
     * The system's part of binding: the service the intent names is created on the first bind
     * and its onBind binder goes to the connection.
     */
    @Implements(Instrumentation.class)
    public static class ServiceBinding extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            ComponentName component = intent.getComponent();
            if (current == null || component == null
                    || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            try {
                return new ServiceConnectionDataWrapper(component, current.service(component, intent).get().onBind(intent));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Services the app started get their onStartCommand, created first where they are new. */
    private void startRequestedServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            service(intent.getComponent(), intent).withIntent(intent).startCommand(0, 1);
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

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writeScreenshot(View decor, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
