package com.dradaria.com;

import android.view.View;

/**
 * Routes clicks to onCreateSeventhClick, holding a strong reference to the activity.
 */
final class CreateSeventhClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;

    CreateSeventhClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onCreateSeventhClick(v);
    }
}
