/*
 * Click listener bound to one streaming spec; every click forwards that spec and the clicked view
 * to the activity's onStreamingRowClick method.
 */
package com.dradaria.com;

import android.view.View;

final class StreamingRowClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;
    private final DradaRiaActivity.StreamingSpec spec;

    StreamingRowClickListener(DradaRiaActivity activity, DradaRiaActivity.StreamingSpec spec) {
        this.activity = activity;
        this.spec = spec;
    }

    @Override
    public void onClick(View v) {
        activity.onStreamingRowClick(spec, v);
    }
}
