/*
 * Delivers a result to the callback's onSuccess when run. The result is held as a plain Object,
 * and no type check happens here.
 */
package com.dradaria.com;

final class ResponseSuccessObjectTask implements Runnable {

    private final DradaRiaModels.DataCallback callback;
    private final Object result;

    ResponseSuccessObjectTask(DradaRiaModels.DataCallback callback, Object result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.onSuccess(result);
    }
}
