/*
 * Carries a response message, its JSON object, and the parser and callback meant for them, so
 * running this Runnable later hands all four to handleFailure. It has the same shape as
 * ResponseHandleTask and differs only in which handler method it calls.
 */
package com.dradaria.com;

import com.google.gson.JsonObject;

final class ResponseFailureTask implements Runnable {

    private final DradaRiaApi.ResponseCallback handler;
    private final String message;
    private final JsonObject json;
    private final DradaRiaApi.Parser parser;
    private final DradaRiaModels.DataCallback callback;

    ResponseFailureTask(DradaRiaApi.ResponseCallback handler, String message, JsonObject json,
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
        handler.handleFailure(message, json, parser, callback);
    }
}
