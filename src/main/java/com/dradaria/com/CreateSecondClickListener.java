package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateSecondClick and keeps the activity reachable while attached.
 */
final class CreateSecondClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateSecondClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateSecondClick(v);
    }
}
