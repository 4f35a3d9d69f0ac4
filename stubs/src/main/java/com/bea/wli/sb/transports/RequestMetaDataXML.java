/*
 * Stand-in for the XML form of Service Bus's request metadata: a copy of the headers it was made from.
 */
package com.bea.wli.sb.transports;

import java.util.Map;

public class RequestMetaDataXML {
    private final Map<String, Object> headers;

    public RequestMetaDataXML(Map<String, Object> headers) {
        this.headers = headers;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }
}
