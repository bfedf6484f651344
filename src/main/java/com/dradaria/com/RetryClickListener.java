package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onRetryClick, holding a strong reference to the activity.
 */
final class RetryClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    RetryClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onRetryClick(v);
    }
}
