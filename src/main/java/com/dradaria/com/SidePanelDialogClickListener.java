/*
 * Stateless click listener that passes the clicked view to the static onSidePanelDialogClicked.
 */
package com.dradaria.com;

import android.view.View;

final class SidePanelDialogClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        NativePlayerSupport.onSidePanelDialogClicked(v);
    }
}
