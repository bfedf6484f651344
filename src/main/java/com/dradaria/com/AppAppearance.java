package com.dradaria.com;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/** The saved night mode; the app is dark unless another mode was saved. */
final class AppAppearance {
    static final String PREFS = "dradaria_appearance";
    static final String KEY_NIGHT_MODE = "night_mode";

    private AppAppearance() {
    }

    static void applySaved(Application application) {
        int mode = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_YES);
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
