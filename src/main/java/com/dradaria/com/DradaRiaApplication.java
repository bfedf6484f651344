/*
 * Keeps process-wide state: the application context, a count of started activities used as a
 * foreground check, and a guard so the ad SDK is set up once. onCreate stores the context first,
 * then runs endpoint and appearance setup and registers lifecycle callbacks. These callbacks keep
 * the count and rebind the mini player overlay each time an AppCompatActivity resumes.
 */
package com.dradaria.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

public class DradaRiaApplication extends Application {
    private static Context appContext;
    /**
     * Goes up on each activity start and down on each stop, and never drops below zero.
     */
    private static int startedActivities;
    private static boolean nativeServicesInitialized;

    static Context context() {
        return appContext;
    }

    static boolean isAppForeground() {
        return startedActivities > 0;
    }

    /**
     * The synchronized flag lets the setup run at most once. A call made before onCreate returns
     * without setting the flag, so a later call can still run it.
     */
    static synchronized void initializeNativeServices() {
        if (nativeServicesInitialized || appContext == null) return;
        nativeServicesInitialized = true;
        // The completion listener ignores the status it receives.
        MobileAds.initialize(appContext, status -> {
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ApiEndpointManager.initialize(this);
        AppAppearance.applySaved(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity instanceof AppCompatActivity) {
                    NativePlayerSupport.rebindActiveMiniOverlay((AppCompatActivity) activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Clamped so a stop without a counted start can't make the count negative.
                startedActivities = Math.max(0, startedActivities - 1);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
