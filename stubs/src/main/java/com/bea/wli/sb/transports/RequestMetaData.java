/*
 * Stand-in for Service Bus's transport request metadata: the request headers, and their XML form.
 */
package com.bea.wli.sb.transports;

public class RequestMetaData {
    private final RequestHeaders headers;

    public RequestMetaData(RequestHeaders headers) {
        this.headers = headers;
    }

    public RequestHeaders getHeaders() {
        return headers;
    }

    public RequestMetaDataXML toXML() throws TransportException {
        return new RequestMetaDataXML(headers.toMap());
    }
}
