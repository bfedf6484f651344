/*
 * Runnable wrapper that calls loadTaskRunStep on the wrapped load task each time it is run.
 */
package com.dradaria.com;

final class LoadTaskRunner implements Runnable {

    private final DradaRiaActivity.LoadTask task;

    LoadTaskRunner(DradaRiaActivity.LoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loadTaskRunStep();
    }
}
