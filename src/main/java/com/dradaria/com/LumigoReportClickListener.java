/*
 * Click adapter that passes each clicked view to onLumigoReportClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoReportClicked.
 */
final class LumigoReportClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoReportClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoReportClicked(v);
    }
}
