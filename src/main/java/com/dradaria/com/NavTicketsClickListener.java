package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onNavTicketsClick and keeps the activity reachable while attached.
 */
final class NavTicketsClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    NavTicketsClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNavTicketsClick(v);
    }
}
