package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateFirstClick, holding a strong reference to the activity.
 */
final class CreateFirstClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateFirstClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateFirstClick(v);
    }
}
