/*
 * Connects a SwipeRefreshLayout's refresh gesture to the activity, so each refresh triggers
 * reloadCurrent; this listener does not stop the refresh indicator itself.
 */
package com.dradaria.com;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class ReloadCurrentRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final DradaRiaActivity activity;

    ReloadCurrentRefreshListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.reloadCurrent();
    }
}
