/*
 * Stand-in for Service Bus 12c's context of the response callback of a dispatch: its options and the
 * response.
 */
package com.bea.wli.sb.services.dispatcher.callback;

public class CallbackContext<T> {
    private final CallbackOptions options;
    private final T response;

    public CallbackContext(CallbackOptions options, T response) {
        this.options = options;
        this.response = response;
    }

    public CallbackOptions getOptions() {
        return options;
    }

    public T getResponse() {
        return response;
    }
}
