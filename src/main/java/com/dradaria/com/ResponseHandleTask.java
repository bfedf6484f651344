/*
 * Carries a response message, its JSON object, and the parser and callback meant for them, so
 * running this Runnable later hands all four to handleResponse. It has the same shape as
 * ResponseFailureTask and differs only in which handler method it calls.
 */
package com.dradaria.com;

import com.google.gson.JsonObject;

final class ResponseHandleTask implements Runnable {

    private final DradaRiaApi.ResponseCallback handler;
    private final String message;
    private final JsonObject json;
    private final DradaRiaApi.Parser parser;
    private final DradaRiaModels.DataCallback callback;

    ResponseHandleTask(DradaRiaApi.ResponseCallback handler, String message, JsonObject json,
                       DradaRiaApi.Parser parser, DradaRiaModels.DataCallback callback) {
        this.handler = handler;
        this.message = message;
        this.json = json;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The arguments go in the order the constructor received them, and the handler alone
        // decides what they mean.
        handler.handleResponse(message, json, parser, callback);
    }
}
