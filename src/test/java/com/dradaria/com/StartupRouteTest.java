/*
 * Routes the splash screen through four cases against TestBackend's server. With no session it
 * goes to login, and with a required newer version it goes to the update screen. A saved session
 * leads home, and still does when the saved base address has nothing listening. route builds a
 * fresh splash each time and moves the looper clock until it starts its next screen.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.ServerSocket;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartupRouteTest {
    @Test
    public void splashRoutesByUpdateBackendAndSession() throws Exception {
        // With the choreographer paused, frames and delayed posts run only as waitInTime moves the
        // looper clock.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        BackendServer server = TestBackend.use();
        DradaRiaApi.AuthResult user = TestBackend.signIn("Rota Inicial", "rota.inicial@gmail.com", "segredo1");
        AuthSession.clear(app);
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());

        // Requires one version above the installed one; the finally block resets it so later
        // routes are not forced to update.
        server.setRequiredUpdate(AppVersionInfo.versionCode(app) + 1, "Atualize o app", server.baseUrl());
        try {
            Intent update = route();
            assertEquals(UpdateRequiredActivity.class.getName(), update.getComponent().getClassName());
            UpdateRequiredActivity screen = Robolectric.buildActivity(UpdateRequiredActivity.class, update).setup().get();
            screen.onBackPressed();
            // Back on the update screen must not close it.
            assertFalse(screen.isFinishing());
        } finally {
            server.setRequiredUpdate(0, null, null);
        }

        AuthSession.save(app, user);
        Intent home = route();
        assertEquals(DradaRiaActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(SplashActivity.EXTRA_KEEP_SPLASH, false));

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.getSharedPreferences(ApiEndpointManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiEndpointManager.KEY_BASE_URL, "http://127.0.0.1:" + closedPort).commit();
        // With a saved session, an unreachable base address still routes home.
        assertEquals(DradaRiaActivity.class.getName(), route().getComponent().getClassName());
    }

    private static Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.waitInTime("the splash's route", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The splash must finish after starting its route; getNextStartedActivity then removes
        // that intent.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
