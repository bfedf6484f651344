/*
 * Click listener for a top tab that keeps a Runnable and a label. A click passes both, with the
 * view, to onTopTabClick without running the task itself.
 */
package com.dradaria.com;

import android.view.View;

final class TopTabClickListener implements View.OnClickListener {

    private final DradaRiaActivity activity;
    private final Runnable task;
    private final String label;

    TopTabClickListener(DradaRiaActivity activity, Runnable task, String label) {
        this.activity = activity;
        this.task = task;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        activity.onTopTabClick(task, label, v);
    }
}
