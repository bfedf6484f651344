package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onGridBackClick, holding a strong reference to the activity.
 */
final class GridBackClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    GridBackClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onGridBackClick(v);
    }
}
