package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateFourthClick, holding a strong reference to the activity.
 */
final class CreateFourthClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateFourthClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateFourthClick(v);
    }
}
