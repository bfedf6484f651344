/*
 * Checks two startup rules without a server. requiredUpdate reads the stored config and names an
 * update only for a version above the installed one. userScopeKey gives each signed-in user a
 * distinct key and returns to the signed-out key after clear. The requiredUpdate helper writes the
 * config and re-runs initialize, so each case is parsed fresh.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void requiredUpdateOnlyNamesANewerVersion() {
        int current = AppVersionInfo.versionCode(app);
        DradaRiaModels.AppUpdateInfo newer = updateFrom(current + 1);
        assertNotNull(newer);
        assertEquals("https://exemplo.com/app", newer.url);
        // Equal and lower versions both give null, as does a config with no update block.
        assertNull(updateFrom(current));
        assertNull(updateFrom(current - 1));
        assertNull(requiredUpdate("{\"site_url\":\"https://exemplo.com\"}"));
    }

    @Test
    public void userScopeKeyIsPerSignedInUser() {
        String signedOut = AuthSession.userScopeKey(app);
        AuthSession.save(app, result("7", "ana@gmail.com"));
        String ana = AuthSession.userScopeKey(app);
        AuthSession.save(app, result("8", "bia@gmail.com"));
        String bia = AuthSession.userScopeKey(app);
        // A result with no user id but an email still gets a key distinct from the others checked.
        AuthSession.save(app, result(null, "caio@gmail.com"));
        String caio = AuthSession.userScopeKey(app);
        AuthSession.clear(app);
        assertEquals(signedOut, AuthSession.userScopeKey(app));
        assertNotEquals(signedOut, ana);
        assertNotEquals(ana, bia);
        assertNotEquals(signedOut, caio);
        assertNotEquals(bia, caio);
        // Signing the same user in again restores the same key, so it depends on the user, not the
        // session.
        AuthSession.save(app, result("7", "ana@gmail.com"));
        assertEquals(ana, AuthSession.userScopeKey(app));
    }

    private DradaRiaModels.AppUpdateInfo updateFrom(int versionCode) {
        return requiredUpdate("{\"update\":{\"version_code\":" + versionCode + ",\"url\":\"https://exemplo.com/app\",\"required\":true}}");
    }

    private DradaRiaModels.AppUpdateInfo requiredUpdate(String config) {
        app.getSharedPreferences(ApiEndpointManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiEndpointManager.KEY_CONFIG, config).commit();
        // initialize re-reads the preferences, so the config just written is the one parsed.
        ApiEndpointManager.initialize(app);
        return ApiEndpointManager.requiredUpdate(app);
    }

    private static DradaRiaApi.AuthResult result(String userId, String email) {
        DradaRiaApi.AuthResult result = new DradaRiaApi.AuthResult();
        // The token is built from the email so each made-up result differs.
        result.token = "token-" + email;
        result.userId = userId;
        result.email = email;
        return result;
    }
}
