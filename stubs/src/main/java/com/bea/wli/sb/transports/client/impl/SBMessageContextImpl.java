/*
 * Stand-in for Service Bus's message context of a call through its client API: request headers and payload.
 */
package com.bea.wli.sb.transports.client.impl;

import java.util.Map;

public class SBMessageContextImpl {
    private Map requestHeaders;
    private final Object requestPayload;

    public SBMessageContextImpl(Object requestPayload) {
        this.requestPayload = requestPayload;
    }

    public Map getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Object getRequestPayload() {
        return requestPayload;
    }
}
