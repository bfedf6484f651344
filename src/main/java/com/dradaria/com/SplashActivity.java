/*
 * Launch screen that shows a spinner, refreshes the remote endpoint configuration and then routes
 * the user onward. onCreate posts EndpointBootstrap, which calls ApiEndpointManager.refresh with
 * EndpointReady as its callback; EndpointReady then calls routeAfterRemoteConfig. That method
 * sends the user to a blocking update screen, to web mode, or through routeNext to the main or
 * login screen, and finishes the splash on each path.
 */
package com.dradaria.com;

import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends DradaRiaBaseActivity {

    /**
     * Set only on the route to DradaRiaActivity for a logged-in user.
     */
    static final String EXTRA_KEEP_SPLASH = "dradaria.keep_splash";

    private final DradaRiaApi api = new DradaRiaApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the check fails, the method returns before any layout is set or routing begins.
        if (!AppSecurity.ensureOfficialOrBlock(this)) {
            return;
        }
        setContentView(R.layout.activity_nx_splash);
        primeSplashSpinner();
        // Posting to the content view defers the refresh until after onCreate returns, so the
        // spinner is already running when the configuration work starts.
        findViewById(android.R.id.content).post(new EndpointBootstrap());
    }

    private void primeSplashSpinner() {
        SplashSpinnerView spinner = findViewById(R.id.nx_splash_spinner);
        if (spinner == null) return;
        spinner.startSpinning();
    }

    private final class EndpointBootstrap implements Runnable {
        @Override
        public void run() {
            ApiEndpointManager.refresh(SplashActivity.this, new EndpointReady());
        }
    }

    private final class EndpointReady implements Runnable {
        @Override
        public void run() {
            routeAfterRemoteConfig();
        }
    }

    private void routeAfterRemoteConfig() {
        DradaRiaModels.AppUpdateInfo requiredUpdate = ApiEndpointManager.requiredUpdate(this);
        if (requiredUpdate != null && requiredUpdate.shouldBlock()) {
            Intent intent = UpdateRequiredActivity.intent(this, requiredUpdate);
            // NEW_TASK with CLEAR_TASK empties the task, so Back cannot lead from the update
            // screen into the app; the web-mode route uses the same flags.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        // Web mode is checked only after the update gate, so a blocking update takes precedence.
        if (ApiEndpointManager.isWebModeEnabled()) {
            Intent intent = WebModeActivity.intent(this, ApiEndpointManager.webModeUrl());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        // Native services are started only on this path, not on the update or web-mode routes.
        DradaRiaApplication.initializeNativeServices();
        routeNext();
    }

    public void routeNext() {
        Intent intent;
        // Logged-in users go to the main screen with EXTRA_KEEP_SPLASH set, others go to login.
        // finish removes the splash from the back stack.
        if (AuthSession.isLoggedIn(this)) {
            intent = new Intent(this, DradaRiaActivity.class);
            intent.putExtra(EXTRA_KEEP_SPLASH, true);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Null data, a non-blocking result and an error all continue through routeNext; only a
     * blocking result opens UpdateRequiredActivity.
     */
    public void checkForRequiredUpdate() {
        api.appUpdateCheck(this, new DradaRiaModels.DataCallback<DradaRiaModels.AppUpdateInfo>() {
            @Override
            public void onSuccess(DradaRiaModels.AppUpdateInfo data) {
                if (data == null || !data.shouldBlock()) {
                    routeNext();
                    return;
                }
                startActivity(UpdateRequiredActivity.intent(SplashActivity.this, data));
                overridePendingTransition(0, 0);
                finish();
            }

            @Override
            public void onError(String message) {
                routeNext();
            }
        });
    }
}
