/*
 * Stand-in for Service Bus's transport response metadata: the response headers.
 */
package com.bea.wli.sb.transports;

public class ResponseMetaData {
    private final ResponseHeaders headers = new ResponseHeaders();

    public ResponseHeaders getHeaders() {
        return headers;
    }
}
