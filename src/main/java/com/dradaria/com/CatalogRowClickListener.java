/*
 * Binds one home section to a click listener, so a click on any view it is set on reaches the
 * activity with that section and the clicked view.
 */
package com.dradaria.com;

import android.view.View;

final class CatalogRowClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;
    private final DradaRiaApi.HomeSection section;

    CatalogRowClickListener(DradaRiaActivity activity, DradaRiaApi.HomeSection section) {
        this.activity = activity;
        this.section = section;
    }

    @Override
    public void onClick(View v) {
        activity.onCatalogRowClick(section, v);
    }
}
