package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateFifthClick, holding a strong reference to the activity.
 */
final class CreateFifthClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateFifthClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateFifthClick(v);
    }
}
