/*
 * On click, passes the dialog it was built with and the clicked view to the owner's
 * onPanelScrimClicked.
 */
package com.dradaria.com;

import android.app.Dialog;
import android.view.View;

final class PanelScrimClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;
    private final Dialog dialog;

    PanelScrimClickListener(NativePlayerSupport owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        owner.onPanelScrimClicked(dialog, v);
    }
}
