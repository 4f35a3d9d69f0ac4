/*
 * Stand-in for Service Bus's outbound message of the SB transport: its sender, options and request metadata.
 */
package com.bea.wli.sb.transports.sb;

import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportOptions;

public class SBOutboundMessageContext {
    private final ServiceTransportSender sender;
    private final TransportOptions options;
    private final RequestMetaData requestMetaData;

    public SBOutboundMessageContext(ServiceTransportSender sender, TransportOptions options, RequestMetaData requestMetaData) {
        this.sender = sender;
        this.options = options;
        this.requestMetaData = requestMetaData;
    }
}
