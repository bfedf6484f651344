/*
 * Freezes one progress value at construction, so that running this Runnable later reports that
 * same value to the reporter's onWriteProgress method.
 */
package com.dradaria.com;

final class ProgressUpdateTask implements Runnable {

    private final DradaRiaApi.ProgressRequestBody.ProgressReporter reporter;
    private final int progress;

    ProgressUpdateTask(DradaRiaApi.ProgressRequestBody.ProgressReporter reporter, int progress) {
        this.reporter = reporter;
        this.progress = progress;
    }

    @Override
    public void run() {
        reporter.onWriteProgress(progress);
    }
}
