/*
 * Click adapter that passes each clicked view to onLumigoDownloadClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoDownloadClicked.
 */
final class LumigoDownloadClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoDownloadClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoDownloadClicked(v);
    }
}
