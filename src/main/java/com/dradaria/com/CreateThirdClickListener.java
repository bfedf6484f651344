package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateThirdClick, holding a strong reference to the activity.
 */
final class CreateThirdClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateThirdClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateThirdClick(v);
    }
}
