/*
 * Stand-in for Service Bus's transport endpoint of a service: its URIs and the service it belongs to.
 */
package com.bea.wli.sb.transports;

import java.net.URI;

import com.bea.wli.config.Ref;

public interface TransportEndPoint {
    URI[] getURI();

    Ref getServiceRef();
}
