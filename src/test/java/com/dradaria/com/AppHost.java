package com.dradaria.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.backend.BackendServer;

/**
 * The start command's host (Robolectric stands in for the device; not a test, so the normal run
 * skips it): starts the backend stand-in, points the app at it, launches SplashActivity as the
 * launcher does, follows the route and writes target/screenshots/NAME.png of the screen reached.
 * Properties: host.port (backend port, default a free one), host.session=logged-in (register and
 * store a session first), host.update=true (the backend marks a blocking update), host.backend=down
 * (the backend stops before launch), host.name (default: the reached screen's class name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        BackendServer server = BackendServer.start(Integer.getInteger("host.port", 0));
        app.getSharedPreferences(ApiEndpointManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiEndpointManager.KEY_BASE_URL, server.baseUrl()).commit();
        ApiEndpointManager.initialize(app);
        if ("logged-in".equals(System.getProperty("host.session"))) {
            TestBackend.signIn("Visitante", "host" + System.currentTimeMillis() + "@gmail.com", "segredo1");
        }
        if (Boolean.getBoolean("host.update")) {
            server.setRequiredUpdate(AppVersionInfo.versionCode(app) + 1,
                    "Uma nova versão do DradaRia está disponível. Atualize para continuar assistindo.", server.baseUrl());
        }
        if ("down".equals(System.getProperty("host.backend"))) server.stop();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        for (Intent next; (next = nextStarted(screen, screen instanceof SplashActivity ? 15_000 : 3_000)) != null; ) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", System.getProperty("host.name", screen.getClass().getSimpleName()) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppHost: reached " + screen.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * Runs the main looper for up to waitMs of its clock, moved 20 ms per 20 ms of real time (frames
     * only as it moves, so endless animations can't hold it), until the screen starts another of the
     * app's screens.
     */
    private static Intent nextStarted(Activity screen, long waitMs) throws InterruptedException {
        for (long waited = 0; waited < waitMs; waited += 20, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
        }
        return null;
    }
}
