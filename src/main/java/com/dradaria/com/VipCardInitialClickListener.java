package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardInitialClick, passing the clicked view along unchanged.
 */
final class VipCardInitialClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardInitialClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardInitialClick(v);
    }
}
