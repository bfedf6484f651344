/*
 * Holds an error message and the callback it belongs to, so that running this Runnable later
 * delivers the message through onError.
 */
package com.dradaria.com;

final class ApiErrorTask implements Runnable {

    private final DradaRiaModels.DataCallback callback;
    private final String message;

    ApiErrorTask(DradaRiaModels.DataCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        callback.onError(message);
    }
}
