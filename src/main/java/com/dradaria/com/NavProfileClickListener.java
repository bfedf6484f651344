package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onNavProfileClick, holding a strong reference to the activity.
 */
final class NavProfileClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    NavProfileClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNavProfileClick(v);
    }
}
