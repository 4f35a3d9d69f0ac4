/*
 * Stand-in for Service Bus's JCA transport endpoint: the service it belongs to and the JCA resource it binds.
 */
package com.bea.wli.sb.transports.jca;

import java.net.URI;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportException;

public class JCATransportEndpoint implements TransportEndPoint {
    private final Ref serviceRef;
    private final Ref jcaRef;

    public JCATransportEndpoint(Ref serviceRef, Ref jcaRef) {
        this.serviceRef = serviceRef;
        this.jcaRef = jcaRef;
    }

    public Ref getJCARef() throws TransportException {
        if (jcaRef == null) {
            throw new TransportException("no JCA resource bound to " + serviceRef);
        }
        return jcaRef;
    }

    @Override
    public Ref getServiceRef() {
        return serviceRef;
    }

    @Override
    public URI[] getURI() {
        return new URI[] { URI.create("jca://" + serviceRef.getFullName()) };
    }
}
