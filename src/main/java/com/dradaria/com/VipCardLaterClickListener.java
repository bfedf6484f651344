package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardLaterClick, passing the clicked view along unchanged.
 */
final class VipCardLaterClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardLaterClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardLaterClick(v);
    }
}
