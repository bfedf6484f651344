/*
 * Routes clicks to the hero adapter instead of the activity: each click hands the captured catalog
 * item and the clicked view to onHeroItemClick.
 */
package com.dradaria.com;

import android.view.View;

final class HeroItemClickListener implements View.OnClickListener {

    private final DradaRiaActivity.HeroAdapter adapter;
    private final DradaRiaModels.CatalogItem item;

    HeroItemClickListener(DradaRiaActivity.HeroAdapter adapter, DradaRiaModels.CatalogItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.onHeroItemClick(item, v);
    }
}
