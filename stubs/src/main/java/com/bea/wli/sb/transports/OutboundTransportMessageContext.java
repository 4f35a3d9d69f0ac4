/*
 * Stand-in for Service Bus's outbound transport message as its response came back.
 */
package com.bea.wli.sb.transports;

public interface OutboundTransportMessageContext {
    ResponseMetaData getResponseMetaData() throws TransportException;
}
