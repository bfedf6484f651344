package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onContinueClearClick, holding a strong reference to the activity.
 */
final class ContinueClearClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    ContinueClearClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onContinueClearClick(v);
    }
}
