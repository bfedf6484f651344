package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onNavMoviesClick, holding a strong reference to the activity.
 */
final class NavMoviesClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    NavMoviesClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNavMoviesClick(v);
    }
}
