/*
 * Stand-in for Service Bus's outbound HTTP transport message: the response metadata it received.
 */
package com.bea.wli.sb.transports.http;

import com.bea.wli.sb.transports.OutboundTransportMessageContext;
import com.bea.wli.sb.transports.ResponseMetaData;
import com.bea.wli.sb.transports.TransportException;

public class HttpOutboundMessageContext implements OutboundTransportMessageContext {
    private final ResponseMetaData responseMetaData;

    public HttpOutboundMessageContext(ResponseMetaData responseMetaData) {
        this.responseMetaData = responseMetaData;
    }

    @Override
    public ResponseMetaData getResponseMetaData() throws TransportException {
        return responseMetaData;
    }
}
