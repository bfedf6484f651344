/*
 * Click listener that carries a catalog item and a TextView chosen at construction. A click passes
 * both, together with the clicked view, to onHeroDetailClick, so the TextView may differ from the
 * view clicked.
 */
package com.dradaria.com;

import android.view.View;
import android.widget.TextView;

final class HeroDetailClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;
    private final DradaRiaModels.CatalogItem item;
    private final TextView textView;

    HeroDetailClickListener(DradaRiaActivity activity, DradaRiaModels.CatalogItem item, TextView textView) {
        this.activity = activity;
        this.item = item;
        this.textView = textView;
    }

    @Override
    public void onClick(View v) {
        activity.onHeroDetailClick(item, textView, v);
    }
}
