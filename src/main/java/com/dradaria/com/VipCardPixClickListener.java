package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardPixClick, passing the clicked view along unchanged.
 */
final class VipCardPixClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardPixClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardPixClick(v);
    }
}
