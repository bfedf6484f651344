package com.dradaria.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.backend.BackendServer;

/**
 * Test support: one backend stand-in per test JVM, the app pointed at it through its base-address
 * setting, and a wait that runs the main looper while the app's HTTP calls come back.
 */
final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    /** Starts the stand-in once and points this test's application at it. */
    static synchronized BackendServer use() {
        try {
            if (server == null) server = BackendServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(ApiEndpointManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiEndpointManager.KEY_BASE_URL, server.baseUrl()).commit();
        ApiEndpointManager.initialize(context);
        // No test casts beyond this machine: the TV probe, SSDP search and relay stay on loopback.
        context.getSharedPreferences(DlnaCastManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(DlnaCastManager.KEY_TV_ADDRESS, "127.0.0.1:9")
                .putString(DlnaCastManager.KEY_SSDP_ADDRESS, "127.0.0.1:9")
                .putString(LocalVideoProxyServer.KEY_RELAY_HOST, "127.0.0.1").commit();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given real time, so that answers already on their way come back. */
    static void runFor(String what, long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(what, () -> System.currentTimeMillis() > end);
    }

    /** As waitFor, with the looper's clock moving as it waits: delayed posts and paused-choreographer frames run. */
    static void waitInTime(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Runs one API call and waits for its answer; an error answer fails the test with its message. */
    static <T> T call(Consumer<DradaRiaModels.DataCallback<T>> request) {
        Object[] out = new Object[2];
        request.accept(new DradaRiaModels.DataCallback<T>() {
            @Override public void onSuccess(T data) { out[0] = data; out[1] = ""; }
            @Override public void onError(String message) { out[1] = message; }
        });
        waitFor("api call", () -> out[1] != null);
        if (!"".equals(out[1])) throw new AssertionError("api call failed: " + out[1]);
        @SuppressWarnings("unchecked") T data = (T) out[0];
        return data;
    }

    /** Registers a new account on the stand-in and stores its session, as a finished login does. */
    static DradaRiaApi.AuthResult signIn(String name, String email, String password) {
        DradaRiaApi.AuthResult result = call(c -> new DradaRiaApi().register(name, email, password, c));
        AuthSession.save(RuntimeEnvironment.getApplication(), result);
        return result;
    }
}
