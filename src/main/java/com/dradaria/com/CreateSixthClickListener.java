package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateSixthClick, holding a strong reference to the activity.
 */
final class CreateSixthClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateSixthClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateSixthClick(v);
    }
}
