/*
 * Stand-in for Service Bus's sender of a message to a service's endpoint.
 */
package com.bea.wli.sb.transports;

public interface ServiceTransportSender extends TransportSender {
    TransportEndPoint getEndPoint();
}
