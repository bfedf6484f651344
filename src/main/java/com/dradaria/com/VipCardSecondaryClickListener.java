package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardSecondaryClick, passing the clicked view along unchanged.
 */
final class VipCardSecondaryClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardSecondaryClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardSecondaryClick(v);
    }
}
