/*
 * Click listener fixed to one catalog item at construction; every click forwards that item and the
 * clicked view to the activity's onHeroClick.
 */
package com.dradaria.com;

import android.view.View;

final class HeroClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;
    private final DradaRiaModels.CatalogItem item;

    HeroClickListener(DradaRiaActivity activity, DradaRiaModels.CatalogItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.onHeroClick(item, v);
    }
}
