package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardPrimaryClick, passing the clicked view along unchanged.
 */
final class VipCardPrimaryClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardPrimaryClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardPrimaryClick(v);
    }
}
