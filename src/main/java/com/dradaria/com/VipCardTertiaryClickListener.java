package com.dradaria.com;

import android.view.View;

/**
 * Delegates clicks to onVipCardTertiaryClick, passing the clicked view along unchanged.
 */
final class VipCardTertiaryClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    VipCardTertiaryClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onVipCardTertiaryClick(v);
    }
}
