package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateEighthClick, holding a strong reference to the activity.
 */
final class CreateEighthClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateEighthClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateEighthClick(v);
    }
}
