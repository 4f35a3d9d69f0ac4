/*
 * Stand-in for Service Bus's inbound transport message: request metadata, endpoint and payload.
 */
package com.bea.wli.sb.transports;

import com.bea.wli.sb.sources.Source;

public interface InboundTransportMessageContext {
    RequestMetaData getRequestMetaData();

    TransportEndPoint getEndPoint();

    Source getRequestPayload() throws TransportException;
}
