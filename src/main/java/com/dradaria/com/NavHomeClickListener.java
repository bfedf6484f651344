package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onNavHomeClick, holding a strong reference to the activity.
 */
final class NavHomeClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    NavHomeClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNavHomeClick(v);
    }
}
