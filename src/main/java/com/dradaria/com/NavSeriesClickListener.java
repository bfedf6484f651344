package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onNavSeriesClick, holding a strong reference to the activity.
 */
final class NavSeriesClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    NavSeriesClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNavSeriesClick(v);
    }
}
