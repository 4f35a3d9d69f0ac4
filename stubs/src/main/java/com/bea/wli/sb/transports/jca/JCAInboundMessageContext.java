/*
 * Stand-in for Service Bus's inbound JCA transport message.
 */
package com.bea.wli.sb.transports.jca;

import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.transports.InboundTransportMessageContext;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportEndPoint;

public class JCAInboundMessageContext implements InboundTransportMessageContext {
    private final JCATransportEndpoint endPoint;
    private final RequestMetaData metaData = new RequestMetaData(new RequestHeaders());
    private final Source payload;

    public JCAInboundMessageContext(JCATransportEndpoint endPoint, Source payload) {
        this.endPoint = endPoint;
        this.payload = payload;
    }

    @Override
    public RequestMetaData getRequestMetaData() {
        return metaData;
    }

    @Override
    public TransportEndPoint getEndPoint() {
        return endPoint;
    }

    @Override
    public Source getRequestPayload() {
        return payload;
    }
}
