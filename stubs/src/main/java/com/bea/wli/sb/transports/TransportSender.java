/*
 * Stand-in for Service Bus's sender of an outbound transport message: its request metadata.
 */
package com.bea.wli.sb.transports;

public interface TransportSender {
    RequestMetaData getMetaData() throws TransportException;
}
