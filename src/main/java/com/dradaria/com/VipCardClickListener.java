package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardClick, passing the clicked view along unchanged.
 */
final class VipCardClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardClick(v);
    }
}
