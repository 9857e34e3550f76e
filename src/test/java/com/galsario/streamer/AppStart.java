package com.galsario.streamer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, as a device would, against the backend
 * stand-in. It creates the Application that the manifest names, launches the manifest's
 * MAIN/LAUNCHER activity, does the system's part for the app's own services (DeviceHost), lets
 * the main looper run, prints the texts on the screen and writes target/screen.png and the app's
 * log. With start.account ("e-mail:password") the device is one its administrator set up with
 * the enterprise config file. Not a test: README's start command runs main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceHost.ServiceBinding.class)
public class AppStart {

    /** How long the app runs before the screen is read, in seconds of the main looper. */
    private static final long RUN_SECONDS = Long.getLong("start.seconds", 10);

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
        DeviceHost host = new DeviceHost();
        System.out.println("Application: " + host.app.getClass().getName());
        Backend backend = Backend.start(Paths.get(System.getProperty("backend.data", "stubs/backend/backend.json")));
        System.setProperty("braravik.bestatus.url", backend.getUrl() + "/");
        System.out.println("Backend stand-in: " + backend.getUrl());
        String account = System.getProperty("start.account");
        if (account != null && !account.isEmpty()) {
            host.provision(backend.getUrl(), account);
            System.out.println("Provisioned for " + account.substring(0, account.indexOf(':')) + " at " + backend.getUrl());
        }
        Activity shown = host.launch();
        System.out.println("Launcher: " + shown.getClass().getName());
        shown = host.run(shown, RUN_SECONDS);
        View decor = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getName());
        printTexts(decor);
        writeScreenshot(decor, new File("target/screen.png"));
        File log = ((StreamerApp) host.app).getLogFile();
        if (log.exists()) {
            Files.copy(log.toPath(), Paths.get("target/streamer.log"), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Wrote target/streamer.log");
        }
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
