package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardPaidClick, passing the clicked view along unchanged.
 */
final class VipCardPaidClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardPaidClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardPaidClick(v);
    }
}
